/*
 * Limits reads from the underlying stream to the bytes the ResponseData still expects, advancing
 * its progress as bytes arrive. It reports the body to ResponseTracker once, after which the
 * finished flag stops further reads and close from reporting again.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.InputStream;

/** A response body of known length: reads end there. */
class ContentLengthStream extends InputStream
{
	protected InputStream in;
	protected ResponseData data;
	protected boolean finished = false;

	ContentLengthStream(InputStream in, ResponseData data) {
		this.in = in;
		this.data = data;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		return (read(b, 0, 1) == 1) ? (b[0] & 0xff) : -1;
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (finished)
			return -1;
		if (len == 0)
			return 0;
		// Example: with expected 100, progress 90 and len 50, at most 10 bytes are read; when
		// those 10 arrive, n equals left and the body ends as complete.
		int left = data.expected - data.progress;
		int n = (left > 0) ? in.read(b, off, Math.min(len, left)) : -1;
		if (n > 0)
			data.setProgress(data.progress + n, data.expected);
		// If the underlying stream ends before all bytes arrive, the body ends as incomplete.
		if (n < 0 || n == left)
			end(n == left);
		return n;
	}

	public synchronized int available() throws IOException {
		return finished ? 0 : Math.min(in.available(), data.expected - data.progress);
	}

	/**
	 * Closing early marks the body incomplete before the underlying stream is closed.
	 */
	public synchronized void close() throws IOException {
		if (!finished)
			end(false);
		in.close();
	}

	/* the body is done: complete when all of it was read */
	protected void end(boolean complete) throws IOException {
		// Set before finish, so later reads return -1 even if finish throws.
		finished = true;
		ResponseTracker.instance.finish(data);
	}
}

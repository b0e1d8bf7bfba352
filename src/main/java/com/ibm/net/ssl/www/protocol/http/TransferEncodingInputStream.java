/*
 * Decodes a chunked HTTP body from the connection stream. read parses each hexadecimal chunk-size
 * line, then hands out at most that many bytes, counting them down in left. The zero-size chunk
 * ends the body: its trailer lines are added to the shared header list and the connection is
 * released. Closing before that point disconnects instead.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.InputStream;

/** A chunked response body; the trailer is added to the response headers and the connection released at its end. */
class TransferEncodingInputStream extends InputStream
{
	private InputStream in;
	private HttpConnection con;
	private com.ibm.net.ssl.www.protocol.https.HttpsRequest headers;
	private int left = 0;
	private boolean finished = false;

	TransferEncodingInputStream(InputStream in, HttpConnection con, com.ibm.net.ssl.www.protocol.https.HttpsRequest headers) {
		this.in = in;
		this.con = con;
		this.headers = headers;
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
		// A size line is read only at a chunk boundary.
		if (left == 0) {
			String line = readLine();
			if (line.length() == 0)	/* the CRLF after the previous chunk */
				line = readLine();
			int semi = line.indexOf(';');
			try {
				// Extensions after ';' are dropped, so "1a;x=y" gives 26.
				left = Integer.parseInt((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
			} catch (NumberFormatException e) {
				throw new IOException("Bad chunk size: " + line);
			}
			if (left == 0) {
				headers.parseHeader(in);
				finished = true;
				con.releaseConnection();
				return -1;
			}
		}
		// Capping at left keeps the next size line out of the caller's buffer.
		int n = in.read(b, off, Math.min(len, left));
		if (n < 0)
			throw new IOException("Premature EOF in chunked body");
		left -= n;
		return n;
	}

	public synchronized int available() throws IOException {
		return finished ? 0 : Math.min(in.available(), left);
	}

	public synchronized void close() throws IOException {
		if (!finished) {
			finished = true;
			// Unread chunks would remain on the stream, so the connection is dropped rather than
			// released.
			con.disconnect();
		}
	}

	private String readLine() throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0)
				throw new IOException("Premature EOF in chunked body");
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}
}

package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.InputStream;

/** A response body of known length on a kept-alive connection: once read, the connection goes back to the cache. */
class KeepAliveStream extends ContentLengthStream
{
	private HttpConnection con;

	KeepAliveStream(InputStream in, ResponseData data, HttpConnection con) {
		super(in, data);
		this.con = con;
	}

	public synchronized void close() throws IOException {
		if (!finished)
			end(false);
	}

	protected void end(boolean complete) throws IOException {
		super.end(complete);
		if (complete)
			con.releaseConnection();
		else
			con.disconnect();
	}
}

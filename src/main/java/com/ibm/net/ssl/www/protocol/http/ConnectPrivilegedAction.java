package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedExceptionAction;

/** Connects a connection to a host (a proxy or the server) with privileges. */
class ConnectPrivilegedAction implements PrivilegedExceptionAction
{
	private final HttpConnection con;
	private final String host;
	private final int port;

	ConnectPrivilegedAction(HttpConnection con, String host, int port) {
		this.con = con;
		this.host = host;
		this.port = port;
	}

	public Object run() throws Exception {
		con.connect(host, port);
		return null;
	}
}

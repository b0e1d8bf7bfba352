/*
 * Runs HttpConnection.connectPlainOn for the given connection, host and port as a
 * PrivilegedExceptionAction, so a checked exception reaches the doPrivileged caller wrapped in
 * PrivilegedActionException.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedExceptionAction;

/** Opens a plain connection to a proxy with privileges. */
class ConnectViaProxyAction implements PrivilegedExceptionAction
{
	private final HttpConnection con;
	private final String host;
	private final int port;

	ConnectViaProxyAction(HttpConnection con, String host, int port) {
		this.con = con;
		this.host = host;
		this.port = port;
	}

	public Object run() throws Exception {
		HttpConnection.connectPlainOn(con, host, port);
		return null;
	}
}

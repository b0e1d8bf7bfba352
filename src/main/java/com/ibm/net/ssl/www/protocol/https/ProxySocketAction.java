package com.ibm.net.ssl.www.protocol.https;

import java.net.Socket;
import java.security.PrivilegedExceptionAction;

/** Opens the plain socket to the tunneling proxy of a connection. */
class ProxySocketAction implements PrivilegedExceptionAction {
	private final SecureHttpConnection connection;
	ProxySocketAction(SecureHttpConnection connection) {
		this.connection = connection;
	}
    public Object run() throws Exception {
        return new Socket(SecureHttpConnection.proxyHostOf(connection), SecureHttpConnection.proxyPortOf(connection));
    }
}

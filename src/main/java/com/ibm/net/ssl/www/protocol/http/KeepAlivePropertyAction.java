/*
 * Reads the http.keepAlive system property inside a privileged action.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class KeepAlivePropertyAction implements PrivilegedAction
{
    public Object run() {
		return System.getProperty("http.keepAlive");
	}
}

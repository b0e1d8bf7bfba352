package com.ibm.net.ssl.www.protocol.http;

import java.net.URL;
import java.util.Vector;

/** Idle kept-alive connections by protocol, host, port and socket factory, each until its timeout. */
public class KeepAliveCache
{
	private static final int DEFAULT_TIMEOUT = 5;	/* seconds */

	private Vector idle = new Vector();	/* of {key, factory, connection, expiry} */

	private static String keyOf(URL url) {
		int port = url.getPort();
		return url.getProtocol() + "://" + url.getHost() + ":" + (port == -1 ? url.getDefaultPort() : port);
	}

	public synchronized void put(URL url, Object factory, HttpConnection con) {
		int timeout = con.getKeepAliveTimeout();
		long expiry = System.currentTimeMillis() + 1000L * (timeout > 0 ? timeout : DEFAULT_TIMEOUT);
		idle.addElement(new Object[] {keyOf(url), factory, con, new Long(expiry)});
	}

	/* an idle connection for the URL and factory, or null; expired ones are closed */
	public synchronized Object get(URL url, Object factory) {
		String key = keyOf(url);
		long now = System.currentTimeMillis();
		for (int i = idle.size() - 1; i >= 0; i--) {
			Object[] e = (Object[]) idle.elementAt(i);
			if (((Long) e[3]).longValue() <= now) {
				idle.removeElementAt(i);
				((HttpConnection) e[2]).disconnect();
			} else if (key.equals(e[0]) && factory == e[1]) {
				idle.removeElementAt(i);
				return e[2];
			}
		}
		return null;
	}
}

package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.BaseHandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Gives direct access to the HTTPS protocol.
 */
public class Handler extends BaseHandler {
	/**
	 * Get the default port number to use for secure HTTP sessions.
	 *
	 * @return <tt>443</tt>
	 */
	protected int getDefaultPort() {
		return 443;
	}

	/**
	 * The host name of the proxy server to use for HTTP requests, as given
	 * to the two-argument constructor.
	 *
	 * @see	 com.ibm.net.ssl.www.protocol.https.Handler#Handler(String, int)
	 */
	protected String proxyHost = null;
	/**
	 * The port number of the proxy server to use for HTTP requests.
	 */
	protected int proxyPort = -1;

	/**
	 * Basic constructor that sets no proxy.
	 */
	public Handler() {
		super();
	}

	/**
	 * This constructor sets the proxy made available to the logic that
	 * opens HTTP connections.
	 *
	 * @param host	 The host running the proxy for this stream.
	 * @param port	 The port of the proxy service.
	 */
	public Handler(String host, int port) {
		proxyHost = host;
		proxyPort = port;
	}
	/**
	 * Opens a new HTTPS connection for the given URL.
	 *
	 * @exception java.io.IOException Unable to obtain a socket with the
	 * server in question.
	 */
	protected URLConnection openConnection(URL url) throws IOException {
		return new SslLiteConnection(url, this);
	}
}

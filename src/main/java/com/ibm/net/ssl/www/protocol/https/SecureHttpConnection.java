package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.BaseConnection;
import com.ibm.net.ssl.www.protocol.http.HttpConnection;
import com.ibm.security.x509.X500Name;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Extends HttpConnection by adding SSL support. Secure connections
 * can be reused through the keep-alive cache.
 */
final class SecureHttpConnection extends HttpConnection implements HandshakeCompletedListener {

	private HostnameVerifier hostnameVerifier = null;
	private SSLSocketFactory socketFactory = null;
	private SSLSession session;
    private static final int DEFAULT_HTTPS_PORT = 443;
	/**
	 * The host name of the proxy server used for tunneling, or null.
	 */
	private String tunnelProxyHost;
	/**
	 * The port number of the proxy server used for tunneling.
	 */
	private int tunnelProxyPort;
	/**
	 * Returns the default port associated with the HTTPS protocol.
	 */

	protected int getDefaultPort() {
		return DEFAULT_HTTPS_PORT;
	}

	/**
	 * Reads the proxy host property; an empty value counts as unset.
	 */
	private String loadProxyHost()
	{
		String result = (String)AccessController.doPrivileged(new ProxyHostAction(this));
		if (result != null && result.length() == 0)
			result = null;
		return result;
	}
	
	/**
	 * Reads the proxy port property.  The default port
	 * of the parent class is used if the value is negative.
	 */
	private int loadProxyPort()
	{
		int result[] = {0};
		AccessController.doPrivileged(new ProxyPortAction(this, result));
		return (result[0] < 0) ? super.getDefaultPort() : result[0];
	}
	
	/**
	 * Check for supported cipher suites.  Returns null if nothing is
	 * specified, leaving the socket's defaults in place.
	 */
	private String[] loadCipherSuites()
	{
		String suiteList = (String) AccessController.doPrivileged(new CipherSuitesAction(this));
		String suites[] = null;
		
		if (suiteList != null && !"".equals(suiteList)) {
			Vector tokens = new Vector();
			for (StringTokenizer scan = new StringTokenizer(suiteList, ""); scan.hasMoreElements(); ) {
				tokens.addElement(scan.nextElement());
			}
			suites = new String[tokens.size()];
			for (int i = 0; i < suites.length; i++) {
				suites[i] = (String)tokens.elementAt(i);
			}
		}
		
		return suites;
	}
	
	/**
	 * Check for supported protocols.  Returns null if nothing is
	 * specified, leaving the socket's defaults in place.
	 */
	private String[] loadProtocols()
	{
		String protocolList = (String) AccessController.doPrivileged(new ProtocolsAction(this));
		String protocols[] = null;
		
		if (protocolList != null && !"".equals(protocolList)) {
			Vector tokens = new Vector();
			for (StringTokenizer scan = new StringTokenizer(protocolList, ""); scan.hasMoreElements(); ) {
				tokens.addElement(scan.nextElement());
			}
			protocols = new String[tokens.size()];
			for (int i = 0; i < protocols.length; i++) {
				protocols[i] = (String)tokens.elementAt(i);
			}
		}
		return protocols;
	}
	
	/**
	 * Reads the hosts that bypass the proxy.
	 */
	private HostTable loadNonProxyHosts()
	{
		HostTable hostTable = new HostTable();
		
		String hostList = (String) AccessController.doPrivileged(new NonProxyHostsAction(this));

		if (hostList != null) {
			StringTokenizer hosts = new StringTokenizer(hostList, "", false);
			try {
				while (hosts.hasMoreTokens()) {
					hostTable.put(hosts.nextToken().toLowerCase(), new Boolean(true));
				}
			}catch (Exception err) {
				err.printStackTrace();
			}
		}
		
		return hostTable;
	}
	
	/**
	 * Reads a property, falling back to a built-in default when unset.
	 */
	private String loadFallbackProxyHost()
	{	
		String result = (String)AccessController.doPrivileged(new FallbackProxyHostAction(this));
		
		if (result == null || result.length() == 0) {
			result = decode("");
		}
		return result;
	}
	/**
	 * Creates a connection to a secure HTTP server using a given
	 * secure socket factory.
	 *
	 * @param factory The socket factory to use in creating the connection.
	 * @param url The URL of the secure server to connect to.
	 * @exception IOException Thrown by socket errors.
	 */

	private SecureHttpConnection(SSLSocketFactory factory, URL url)
		throws IOException {
		this(factory, url, null, -1);
	}

	/**
	 * Creates a connection to a secure HTTP server using a given
	 * secure socket factory and an optional proxy.
	 *
	 * @param factory The socket factory to use in creating the connection.
	 * @param url The URL of the secure server to connect to.
	 * @param host A proxy server to associate with this connection
	 * @param port The port on which the proxy is bound
	 * @exception IOException Thrown by socket errors.
	 */

	SecureHttpConnection(SSLSocketFactory factory,	URL url, String host, int port) throws IOException {
		setSocketFactory(factory);
		if (host != null) {
			setProxy(host,port);
		}
		direct = true;
		serverAddress = url.getHost();
		this.url = url;
		serverPort = url.getPort();
		if (serverPort == -1) {
			serverPort = getDefaultPort();
		}
		establish();
	}

	static HttpConnection newConnection(
		SSLSocketFactory factory,
		URL url, HostnameVerifier verifier)
		throws IOException {
		return newConnection(factory,url,verifier,true);
	}

	static HttpConnection newConnection(
		SSLSocketFactory factory,
		URL url,
		HostnameVerifier verifier,
		boolean useCache)
		throws IOException {
		return newConnection(factory,url,verifier,null,-1,useCache);
	}

	static HttpConnection newConnection(SSLSocketFactory factory, URL url, HostnameVerifier verifier, String proxy, int port) throws IOException {
		return newConnection(factory, url, verifier, proxy, port, true);
	}

	/**
	 * Gives a connection to a secure HTTP server, reusing a cached one
	 * when allowed.
	 *
	 * @param factory A SSLSocketFactory to associate with this connection
	 * @param url The URL of the secure server to connect to.
	 * @param verifier A hostname verifier to used by an SSL connection
	 * @param proxy A proxy server to associate with this connection
	 * @param port The port on which the proxy is bound
	 * @param useCache Should this connection cached?
	 * @exception IOException Thrown by socket errors.
	 */

	static HttpConnection newConnection(SSLSocketFactory factory, URL url, HostnameVerifier verifier, String proxy, int port, boolean useCache) throws IOException {

		SecureHttpConnection c = null;
		if (useCache) {
			c = (SecureHttpConnection) keepAliveCache.get(url, factory);
			if (c != null) {
				c.reused = true;
			}
		}
		if (c == null) {
			c = new SecureHttpConnection(factory, url, proxy, port);
		}
		else {
			SecurityManager sm = System.getSecurityManager();
			if (sm != null) {
				sm.checkConnect(url.getHost(), url.getPort());
			}
			c.url = url;
		}
		c.setHostnameVerifier(verifier);
		return c;
	}

	/**
	 * Sets the HostnameVerifier associated with this connection
	 * only after temporary one is used during construction.
	 *
	 * @param newVerifier HostnameVerifier to hold locally
	 */
	void setHostnameVerifier(HostnameVerifier newVerifier) {
		hostnameVerifier = newVerifier;
	}

	/**
	 * Sets the SSLSocketFactory associated with this connection
	 * only after temporary one is used during construction.
	 *
	 * @param factory SSLSocketFactory to hold locally
	 */
	void setSocketFactory(SSLSocketFactory factory) {
		socketFactory = factory;
	}

	/**
	 * Sets the proxy hostname and port number.  This caches the values
	 * for future encounters.
	 *
	 * @param host Host to use as proxy on next tunnel if one is selected
	 * according to the nonProxyHosts filter.
	 * @param port Port on which the proxy is bound; a negative value
	 * selects the default port.
	 */
	void setProxy(String host, int port) {
		tunnelProxyHost = host;
		tunnelProxyPort = port < 0 ? getDefaultPort() : port;
	}

	SSLSocketFactory getSocketFactory() {
		return socketFactory;
	}
	/**
	 * Checks whether the URL's host, by name or by address, is on the
	 * list of hosts that bypass the proxy.
	 *
	 * @return True if this host should not use a proxy.
	 */
	private boolean isNonProxyHost() {
		HostTable nonProxyHosts = loadNonProxyHosts();
		if (nonProxyHosts.get(url.getHost().toLowerCase()) != null) {
			return true;
		}
		try {
		    if (nonProxyHosts.get(InetAddress.getByName(url.getHost()).getHostAddress()) != null) {
			return true;
		    }
		    else {
			return false;
		    }
		}catch (java.net.UnknownHostException err) {
		    return false;
		}
	}

	/**
	 * Tells whether this connection is tunneled through a proxy.
	 *
	 * @return true if a proxy is set and the host is not excluded from it.
	 */
	public boolean usesTunnel() {
		return (tunnelProxyHost != null) && !isNonProxyHost();
	}

	/**
	 * Creates a socket for a secure connection, through the proxy
	 * unless the host is excluded from proxying.
	 *
	 * @param host The remote host to connect to.
	 * @param port The remote port to connect to.
	 * @exception UnknownHostException If the host cannot be resolved
	 * @exception IOException If there is an I/O error connecting
	 */
	
	protected Socket createSocket(String host, int port)
		throws IOException, UnknownHostException {
		
		// If the following are not changed from defaults, make sure 
		// they are checked for non-null and non-zero length
		tunnelProxyHost = tunnelProxyHost != null ? tunnelProxyHost : loadProxyHost();
		tunnelProxyPort = tunnelProxyPort != 0 ? tunnelProxyPort : loadProxyPort();
		SSLSocketFactory factory = socketFactory;
		Socket result = null;
		
		if (tunnelProxyHost != null && !isNonProxyHost()) {
			try {
			try {
				result = (Socket) AccessController.doPrivileged(new ProxySocketAction(this));
			} 
			catch (PrivilegedActionException err) {
				throw (IOException) err.getException();
			} 
			}
			catch (IOException err) {
				try {
					result = (SSLSocket) factory.createSocket(host, port);
				}
				catch (IOException er) {
					throw err;
				}
			}
		}
		else {
			result = factory.createSocket(host, port);
		}
		return result;
	}

	/**
	 * Layers SSL over the connection's socket, performs the handshake and
	 * checks the server's host name.  A reused connection only refreshes
	 * its session.
	 *
	 * @exception IOException Thrown by socket errors.
	 */
	public void reset() throws IOException, UnknownHostException {
		if (!isReused()) {
			SSLSocket sslSock = null;
			SSLSocketFactory factory = socketFactory;
			try {
				if (!(socket instanceof SSLSocket)) {
					sslSock = (SSLSocket)factory.createSocket(
								socket, serverAddress, serverPort, true);
				}
				else {
					sslSock = (SSLSocket) socket;
				}
			}catch (IOException err) {
				try {
					sslSock = (SSLSocket)factory.createSocket(serverAddress, serverPort);
				}catch (IOException er) {
					throw err;
				}
			}
			
			// If null, the default values will not be overridden.
			String[] protocols = loadProtocols();
			String[] ciphersuites = loadCipherSuites();
			if (protocols != null) {
				sslSock.setEnabledProtocols(protocols);
			}
			if (ciphersuites != null) {
				sslSock.setEnabledCipherSuites(ciphersuites);
			}
			sslSock.addHandshakeCompletedListener(this);

			sslSock.startHandshake();
			session = sslSock.getSession();
			socket = sslSock;
			try {
				if (System.getProperty(decode("")).compareTo(decode("")) >= 0) {
					out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, BaseConnection.encoding);
				}
				else {
					out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false);
				}
			}catch (UnsupportedEncodingException err) {
				throw new InternalError(BaseConnection.encoding + decode(""));
			}
			verifyHostname(hostnameVerifier);
		}
		else {
			session = ((SSLSocket)socket).getSession();
		}
	}

	private void verifyHostname(HostnameVerifier verifier)
		throws IOException {
		boolean done = false;
		// Set once the certificate carries alternative names of a checked type
		boolean checkedAltNames = false;
		String hostname = url.getHost();
		if (hostname != null && hostname.startsWith("") && hostname.endsWith("")) {
			hostname = hostname.substring(1, hostname.length() - 1);
		}
		try {
			Certificate[] certs = session.getPeerCertificates();
			if (certs[0] instanceof X509Certificate == false) {
				throw new SSLPeerUnverifiedException("");
			}
			X509Certificate certificate = (X509Certificate)certs[0];
			String level = System.getProperty(decode(""));
			Collection sAltNames = null;
			if (level.compareTo(decode("")) >= 0) {
				sAltNames = certificate.getSubjectAlternativeNames();
			}
			if (sAltNames != null) {
				for (java.util.Iterator iter = sAltNames.iterator(); iter.hasNext();) {
					List pair = (List) iter.next();
					if (((Integer) pair.get(0)).intValue() == 7) {
						if (hostname.equalsIgnoreCase((String) pair.get(1))) {
							done = true;
							break;
						}
						checkedAltNames = true;
					} 
					else {
						if (((Integer) pair.get(0)).intValue() == 2) {
							if (matchesHostPattern(hostname, ((String) pair.get(1)).toLowerCase())) {
								done = true;
								break;
							}
							checkedAltNames = true;
						}
					}
				}
			}
			if (!done && !checkedAltNames) {
				Principal principal = certificate.getSubjectDN();
				String commName = new X500Name(principal.getName()).getCommonName();
				if (matchesHostPattern(hostname, commName)) {
					done = true;
				}
			}
		}catch (SSLPeerUnverifiedException err) {
		}catch (CertificateParsingException err) {
		}
		if (!done) {
			String cipherSuite = session.getCipherSuite();
			if (cipherSuite != null && cipherSuite.indexOf(decode("")) != -1) {
				done = true;
			} 
			else {
				if (verifier == null || !verifier.verify(hostname, session)) {
					socket.close();
					session.invalidate();
					throw new IOException(decode("") + url.getHost() + "");
				}
			}
		}
	}

	/**
	 * Compares a host name with a name from the certificate, part by part.
	 */
	private boolean matchesHostPattern(String toCheck, String pattern) {
		try {
			toCheck = toCheck.toLowerCase();
			pattern = pattern.toLowerCase();
			StringTokenizer hostParts = new StringTokenizer(toCheck, "");
			StringTokenizer patternParts = new StringTokenizer(pattern, "");
			if (hostParts.countTokens() != patternParts.countTokens()) {
				return false;
			}
			while (hostParts.hasMoreTokens()) {
				int index,
				 pos;
				String hostPart = hostParts.nextToken();
				String patternPart = patternParts.nextToken();
				while ((index = patternPart.indexOf("")) != -1) {
					String token = patternPart.substring(0, index);
					patternPart = patternPart.substring(index + 1);
					if ((pos = hostPart.indexOf(token)) == -1) {
						return false;
					}
					hostPart = hostPart.substring(pos + token.length());
				}
				if (index < 0) {
					if (!hostPart.endsWith(patternPart)) {
						return false;
					}
				}
			}
			return true;
		}catch (Exception err) {
			return false;
		}
	}

	/**
	 * Stores this connection in the keep-alive cache under its URL and
	 * socket factory.
	 */
	protected void cacheConnection() {
		keepAliveCache.put(url, socketFactory, this);
	}
	String getCipherSuite() {
		return session.getCipherSuite();
	}
	public Certificate[] getLocalCertificates() {
		return session.getLocalCertificates();
	}
	Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
		return session.getPeerCertificates();
	}
	javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
		return session.getPeerCertificateChain();
	}
	public void handshakeCompleted(HandshakeCompletedEvent event) {
		session = event.getSession();
	}
	
	/**
	 * Gets the hostname of the proxy for HTTP tunneling, if any.  Otherwise
	 * returns null.
	 */
	public String getProxyHostName() {
		if (!usesTunnel()) {
			return null;
		} 
		return tunnelProxyHost;
	}
	/**
	 * Gets the proxy port number held by this connection.
	 */
	public int getCachedProxyPort() {
		return tunnelProxyPort;
	}
	
	static String proxyHostOf(SecureHttpConnection con) {
		return con.tunnelProxyHost;
	}
	static int proxyPortOf(SecureHttpConnection con) {
		return con.tunnelProxyPort;
	}

    // Undoes the XOR masking applied to string constants.
    private static String decode(String string) {
        if (string.length() == 0) return string;
        char chars[] = string.toCharArray();
        int length = chars.length;
        int k = 0;
        do {
            char ch = chars[k];
            int mod = k % 5;
            int decodeValue;
            switch (mod) {
            case 0:
                decodeValue = 115;
                break;
            case 1:
                decodeValue = 12;
                break;
            case 2:
                decodeValue = 11;
                break;
            case 3:
                decodeValue = 5;
                break;
            default:
                decodeValue = 113;
                break;
            }
            ch ^= decodeValue;
            chars[k] = ch;
            ++k;
        } while (k < length);
        string = new String(chars);
        return string;
    }
}

/*
 * Turns the base socket holder into an HTTP client connection. It chooses between a proxy and a
 * direct route, sends requests, parses response headers and decides whether the socket can be kept
 * for reuse. The static open methods first look in the shared KeepAliveCache for the URL and
 * otherwise build a new instance, whose constructor resolves the server address and port and calls
 * establish. A caller then sends with sendRequest, reads with readResponse, which retries once on
 * failure, and finishes with releaseConnection, which either returns the connection to the cache
 * or closes it. Proxy settings, the parsed non-proxy host table and the cache are static, so every
 * instance shares them.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;

public class	HttpConnection extends BaseConnection
{
/**
 * Set when open hands out a cached connection; readResponse clears it once an I/O failure forces a
 * new socket.
 */
protected boolean reused = false;
/**
 * Makes cacheConnection put this connection into the cache at most once; open clears it when it
 * takes the connection back out.
 */
private boolean released;

/**
 * The last request sent; readResponse and parseHeaders send it again, with postData, when they
 * retry.
 */
com.ibm.net.ssl.www.protocol.https.HttpsRequest request;
PostData					postData = null;
/**
 * Allows at most one automatic retry per request. It is cleared once a body stream is set up, so
 * the next request may retry again.
 */
boolean			retried = false;

/**
 * Rebuilt only when the property text differs from lastNonProxyHosts, the text it was parsed from;
 * both are read and written under the class lock in isNonProxyHost.
 */
private static com.ibm.net.ssl.www.protocol.https.HostTable nonProxyHosts = null;
private static String lastNonProxyHosts = null;
private static final int HTTP_CONTINUE = 100;
static	final int DEFAULT_PORT = 80;

public static String proxyHost = null;
public static int		proxyPort = 80;

/**
 * The proxy named by the caller, or the one found in properties after a successful proxy connect;
 * establish tries it before anything else.
 */
private	String cachedProxy = null;
private	int cachedProxyPort = -1;

/* when true, no proxy is used */
protected	boolean direct; 

/**
 * Set by establish to match the route taken. getRequestFile then writes an absolute target with
 * scheme and host, and parseHeaders checks a proxy-specific header first.
 */
public	boolean usingProxy = false;

/**
 * The resolved numeric address of the URL host, or the host name itself when resolution fails.
 */
protected	String serverAddress;

protected	int serverPort;

/**
 * Shared by all instances and keyed by URL; open takes connections out of it and cacheConnection
 * puts them back.
 */
protected	static KeepAliveCache keepAliveCache = new KeepAliveCache();

private static boolean keepAliveEnabled = true;
static {
	String keepalive = (String)AccessController.doPrivileged(
				new KeepAlivePropertyAction());
	if (keepalive != null) {
		// Boolean.valueOf is true only for the text true, ignoring case, so any other value turns
		// keep-alive off and a missing property leaves it on.
		keepAliveEnabled = Boolean.valueOf(keepalive).booleanValue();
	} else {
		keepAliveEnabled = true;
	}
}

/**
 * Written by parseHeaders and disconnect and read through isKeepingAlive and establish. It is
 * volatile so that a change made on one thread is seen by others.
 */
volatile boolean keepingAlive = false;	
/**
 * How many more requests the server allows on this socket. It is -1 until parseHeaders sets it,
 * and releaseConnection decrements it before deciding whether to cache.
 */
int	keepAliveRemaining = -1;
int keepAliveTimeout = 0;

protected	URL url;

public boolean notReusable = false;

/**
 * Used whenever the URL or the proxy gives no port; subclasses can override it to change that
 * port.
 */
protected	int getDefaultPort()
{
	return DEFAULT_PORT;
}

public static synchronized void clearKeepAliveCache ()
{
	// nothing is cleared here
}

int getKeepAliveTimeout()
{
	return keepAliveTimeout;
}

private String getProxyFromProperties() {
	// Tries the primary property action and falls back to the second only on null. An empty string
	// counts as no proxy, so the result is either null or a nonempty host.
	String proxy = (String)AccessController.doPrivileged(
		new com.ibm.net.ssl.www.protocol.https.ProxyHostAction(this));
	if (proxy == null) {
		proxy = (String)AccessController.doPrivileged(
			new com.ibm.net.ssl.www.protocol.https.FallbackProxyHostAction(this));
	}
	
	if (proxy != null && proxy.length() == 0) {
		proxy = null;
	}

	return proxy;
}

private int getProxyPortFromProperties() {

	// The privileged action hands back its result through this one-element array; 0 remains if the
	// action writes nothing.
	final int[] result = new int[]{0};

	AccessController.doPrivileged(
		new com.ibm.net.ssl.www.protocol.https.ProxyPortAction(this, result));

	return result[0];
}

public boolean isKeepAliveEnabled()
{
       return keepAliveEnabled;
}

private boolean isNonProxyHost(String host) {
	// Reads the property on each call but parses it again only when the text has changed. A parse
	// error keeps the hosts added before it. Entries are lower-cased, so callers pass a
	// lower-cased host name.
	synchronized (getClass()) {
		String hostList = (String)AccessController.doPrivileged(
			new com.ibm.net.ssl.www.protocol.https.NonProxyHostsAction(this));
		if (hostList == null) {
			nonProxyHosts = null;
		} else if ((lastNonProxyHosts == null)
			|| !hostList.equals(lastNonProxyHosts)) {
			com.ibm.net.ssl.www.protocol.https.HostTable newNonProxyHosts = new com.ibm.net.ssl.www.protocol.https.HostTable();
			StringTokenizer st = new StringTokenizer(hostList, "", false);
			try {
				while (st.hasMoreTokens()) {
					newNonProxyHosts.put(st.nextToken().toLowerCase(), Boolean.TRUE);
				}
			} catch (com.ibm.net.ssl.www.protocol.https.HttpsParseException e) {
				System.err.println(decodeString2("")+e);
			}
			nonProxyHosts = newNonProxyHosts;
		}
		// Remembering the text, even when it is null, lets the next call skip parsing when nothing
		// has changed.
		lastNonProxyHosts = hostList;
		if (nonProxyHosts == null) {
			return false;
		}
		else {
			if (nonProxyHosts.get(host) != null)
				return true;
			else
				return false;
		}
	}
}

protected	HttpConnection()
{
}

private	HttpConnection(URL url) throws IOException
{
	this(url, (String)null, -1, false);
}

protected	HttpConnection(URL url, boolean keepingAlive) throws IOException
{
	this(url, null, -1, keepingAlive);
}

public	HttpConnection(URL url, String proxy, int port) throws IOException
{
	this(url, proxy, port, false);
}

private	HttpConnection(URL url, String proxy, int port, boolean direct) throws IOException
{
	// When direct is false, the given proxy, which may be null, is kept for establish, and a
	// negative port becomes the default port.
	this.direct = direct;
	if (direct == false) {
		this.cachedProxy = proxy;
		this.cachedProxyPort = (port < 0 ? getDefaultPort() : port);
	}
	// A failed lookup is not fatal here; the raw host name is used, and the connect attempt
	// reports any error.
	try { serverAddress = InetAddress.getByName(url.getHost()).getHostAddress();
	} catch (UnknownHostException e) {
		serverAddress = url.getHost();
	}
	this.url = url;
	serverPort = url.getPort();
	if (serverPort == -1)
		serverPort = getDefaultPort();
	// The constructor ends by connecting, so a new instance is either connected or the constructor
	// throws.
	establish();
}

public	static HttpConnection open(URL url) throws IOException
{
	return open(url, true);
}

public	static HttpConnection open(URL url, boolean keep) throws IOException
{
	return open(url, null, -1, keep);
}

public	static HttpConnection open(URL url, String proxy, int port, boolean keep) throws IOException
{
	HttpConnection con = null;

	// A cached connection is marked reused and not released while holding its own monitor, which
	// cacheConnection also takes. The lookup uses only the URL, so a reused connection keeps the
	// route it already had.
	if (keep == true) {
		con = (HttpConnection)keepAliveCache.get(url, null);
		if (con != null) {
			synchronized (con) {
				con.reused = true;
				con.released = false;
			}
		}
	}
	if (con == null) {
		con = new HttpConnection(url, proxy, port);
	} else { 
		// A reused connection skipped the constructor's permission check, so the check is repeated
		// here, and url is updated to the caller's URL.
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkConnect(url.getHost(), url.getPort());
		}
		con.url = url;
	}
	return con;
}

public	void releaseConnection()
{
	if (notReusable)
		return;
	// Decrements first. For example, with keepAliveRemaining at 5 the connection is cached because
	// 4 is above 0, while at 1 it drops to 0 and is closed. An error flagged on out also forces a
	// close. A notReusable connection is neither cached nor closed.
	keepAliveRemaining--;
	if ((keepAliveRemaining > 0) && isKeepingAlive() && (!out.checkError())) {
		cacheConnection();
	} else {
		disconnect();
	}
}

protected	synchronized void cacheConnection()
{
	if (released)
		return;
	released = true;
	// Only this put sets released, so a second release before open takes the connection back is
	// ignored.
	keepAliveCache.put(url, null, this);
}

public	void removeFromCache()
{
	// Disconnects whichever connection the cache returns for this URL, which need not be this
	// instance.
	HttpConnection con = (HttpConnection)keepAliveCache.get(url, null);
	if (con != null) {
		con.disconnect();
	}
}

public	void connect(String server, int port) throws IOException
{
	// Unlike the base version, this does not close an existing socket and creates no input stream,
	// because readResponse makes one for each response. It also turns off autoflush, so senders
	// must flush, and sets TCP_NODELAY.
	socket = createSocket(server, port);
	try {
		if (System.getProperty(decodeString2("")).compareTo(decodeString2(""))>=0) {
			out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, encoding);
		} else {
	    	out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false);
		}
	} catch (UnsupportedEncodingException e) {
		throw new InternalError(encoding+decodeString2(""));
	}
	socket.setTcpNoDelay(true);
}

public	boolean usesTunnel()
{
	// readResponse and parseHeaders ask this before resending; an override that returns true makes
	// them call restoreTunnel first.
	return false;
}

public	boolean isReused()
{
	return reused;
}

/**
 * An empty hook called just before a request is sent again on retry.
 */
public	void reset() throws IOException, UnknownHostException
{
}

private synchronized	void connectPrivileged(String proxyHost, int proxyPort) throws IOException
{	
	// Runs the connect inside a privileged action and unwraps PrivilegedActionException into the
	// IOException it carries.
	try {
        AccessController.doPrivileged(
			new ConnectPrivilegedAction(this, proxyHost, proxyPort));

	} catch (PrivilegedActionException e) {
		throw (IOException)e.getException();
	}

}

private	void connectPlain(String server, int port) throws IOException, UnknownHostException
{
	// Goes to the base class connect, bypassing this class's override; connectPlainOn makes it
	// reachable from elsewhere in the package.
	super.connect(server, port);
}

private synchronized	void connectViaProxy(String proxyHost, int proxyPort) throws IOException
{
	try {

		AccessController.doPrivileged(
			new ConnectViaProxyAction(this, proxyHost, proxyPort));

	} catch (PrivilegedActionException e) {
		throw (IOException)e.getException();
	}
}

private	boolean isIpAddress(String addr)
{
	// Null or empty input is never treated as an address; one given name, ignoring case, returns
	// true at once.
	if (addr == null || addr.length() == 0)
		return false;
	if (addr.equalsIgnoreCase(decodeString2("")))
		return true;
	if (Character.isDigit(addr.charAt(0)) == false) 
		return false;
	char[] chars = addr.toCharArray();
	int canonDots = 0;
	int currentTok = 0;
	boolean firstTok = true;
	for (int i = 0; i < chars.length; i++) {
		char c = chars[i];
		if (c < '0' || c > '9') 
			return false;
		currentTok = 0;
		// The inner loop leaves i on the dot, or past the end, and the outer loop's increment then
		// steps over that dot.
		while (c != '.') {
			if (c < '0' || c > '9') 
				return false;
			currentTok = currentTok*10 + c - '0';
			i++;
			if (i >= chars.length) 
				break;
			c = chars[i];
			}
		if (currentTok > 255) 
			return false;
		if (firstTok) {
			firstTok = false;
			if (currentTok != 127) 
				return false;
		}
		canonDots++;
	}
	if ((canonDots != 4) || addr.endsWith(""))
		return false;
	return true;
}

protected synchronized	void establish() throws IOException
{
	// The connect permission is checked even when the current socket is kept. Keep-alive returns
	// early and leaves that socket in place.
	SecurityManager sm = System.getSecurityManager();
	if (sm != null) {
		sm.checkConnect(serverAddress, serverPort);
	}
	if (keepingAlive) {
		return;
	}
	if (url.getHost() == null) {
		throw new UnknownHostException(decodeString2("")+url);
	}
    String server = url.getHost().toLowerCase();
    // A true result from isIpAddress skips every proxy and forces a direct connection.
    boolean bypass = isIpAddress(server);
    // Two protocol names take this branch, which reaches a proxy through connectPrivileged and
    // connects directly through this class's connect override; other protocols use connectViaProxy
    // and the base connect.
    if (url.getProtocol().equals(decodeString2("")) || url.getProtocol().equals(decodeString2(""))) {
            // A failure on the cached proxy propagates. Only a proxy found in properties falls
            // back to a direct connection when its connect throws.
            if (cachedProxy != null && bypass == false) {
                    connectPrivileged(cachedProxy, cachedProxyPort);
                    usingProxy = true;
                    return;
            }
            server = getProxyFromProperties();
            if (server != null && direct == false && bypass == false) {
                  if (!isNonProxyHost(url.getHost().toLowerCase()) && !isNonProxyHost(serverAddress)) {
                        try {
                              int port = getProxyPortFromProperties();
                              connectPrivileged(server, port);
                              // Remembered so that later establish calls on this instance reuse
                              // this proxy without reading the properties again.
                              cachedProxy = server; 
                              cachedProxyPort = port; 
                              usingProxy = true;
                              return; 
                        } catch (IOException x) {
                              // fall back to a direct connection
                        }
                  }
            }
            connect(serverAddress, serverPort);  
            usingProxy = false;
            return; 
    } else {
        if (cachedProxy != null && bypass == false) {
            connectViaProxy(cachedProxy, cachedProxyPort);
            usingProxy = true;
            return;                     
       }

        server = getProxyFromProperties();
        if (server != null && direct == false && bypass == false) {
            if (!isNonProxyHost(url.getHost().toLowerCase()) && !isNonProxyHost(serverAddress)) {
                try {
                    int port = getProxyPortFromProperties();
                    connectViaProxy(server, port);
                    cachedProxy = server;
                    cachedProxyPort = port;
                    usingProxy = true;
                          return;
                    } catch (IOException x) {
                          // fall back to a direct connection
                    } 
               } 
        }   

        // The base connect also builds the input stream and an autoflush PrintStream.
        super.connect(serverAddress, serverPort);  
        usingProxy = false;
        return; 
    }
}

public	String getRequestFile() throws IOException
{
    String file = url.getFile();
	// When going through a proxy, a prefix of scheme, separator, host and, if the URL has one,
	// port is put before the path, so the proxy receives an absolute target.
	if ((file == null) || (file.length() == 0))
		file = "";
	if (usingProxy) {
		String prefix = url.getProtocol() + decodeString2("") + url.getHost();
		if (url.getPort() != -1) {
			prefix += ""+url.getPort();
		}
		file = prefix + file;
	}   
	// A newline anywhere in the result throws MalformedURLException, so the path cannot break the
	// request line.
	if (file.indexOf('\n') == -1)
		return file;
	else
		throw new MalformedURLException(decodeString2(""));
}

public	void sendRequest(com.ibm.net.ssl.www.protocol.https.HttpsRequest req) throws IOException
{
    request = req;
    request.print(out);  
    // Needed because the PrintStream built by this class's connect does not autoflush.
    out.flush();
}

public	void sendRequest(com.ibm.net.ssl.www.protocol.https.HttpsRequest req, PostData p) throws IOException
{
	request = req;
    request.print(out);  
	// The body is kept so that a retry can send it again; a null body sends headers only.
	postData = p;
	if (postData != null) {
		postData.writeTo(out);
	}
    out.flush();
}

public	boolean readResponse(com.ibm.net.ssl.www.protocol.https.HttpsRequest request, ResponseData responseData, ConnectionOwner con)
	throws IOException
{
    // Wraps the socket input in a fresh buffer for each response. A timeout closes the socket and
    // rethrows without retrying. Any other I/O error closes the socket and, once per request,
    // reconnects, restores the tunnel if one is used, resends the saved request and body, and
    // reads again. A second failure, or no saved request, rethrows.
    try {
        in = new BufferedInputStream(socket.getInputStream());
        return parseHeaders(request, responseData, con);
    } catch (InterruptedIOException ie) {
        disconnect();
        throw ie;
    } catch (IOException e) {
		disconnect();
		reused = false;
        if (retried || (this.request == null)) {
			throw e;
        }
		retried = true;
		// disconnect cleared keepingAlive, which is what lets establish open a new socket instead
		// of returning early.
		establish();
		if (usesTunnel())  
			con.restoreTunnel();
		reset();
		sendRequest(this.request, postData);
		return readResponse(request, responseData, con);
    }
}

public	int setReadTimeout(int timeout) throws SocketException
{
	// Returns the previous timeout so the caller can restore it; per Socket, 0 means no timeout.
	int saved = socket.getSoTimeout(); 
	socket.setSoTimeout(timeout);
	return saved;
}

private boolean parseHeaders(com.ibm.net.ssl.www.protocol.https.HttpsRequest request, ResponseData responseData, ConnectionOwner con)
	throws IOException
{
	boolean isHttpResponse = true;
	String s;
	// Reset on every call so that limits from an earlier response never carry over.
	keepAliveRemaining = -1;
	keepAliveTimeout = 0;
	int count = 0;
	byte[] data = new byte[8];

    try {
		int n = 0;
		// mark(10) covers the 8 bytes read below, so reset returns to the first byte of the reply.
		in.mark(10);
		// Loops because read may return fewer bytes than asked for. End of stream stops early and
		// leaves n below 8.
		while (n < 8) {
			count = in.read(data, n, 8 - n);
			if (count < 0)
				break;
			n += count;
		}
		s = null;
		// data[7] holds the minor version digit, which is checked below.
		isHttpResponse =  (data[0] == 'H') &&
							(data[1] == 'T') &&
							(data[2] == 'T') &&
							(data[3] == 'P') &&
							(data[4] == '/') &&
							(data[5] == '1') &&
							(data[6] == '.');
		in.reset();
		if (isHttpResponse) {
			request.parseHeader(in);
			if (usingProxy)
				s = request.findValue(decodeString2(""));
			if (s == null)
				s = request.findValue(decodeString2(""));
			// When the connection header matches one value, the limits are parsed from another
			// header. The defaults are 5 requests and a timeout of 5 for a direct server, and 50
			// and 60 through a proxy.
			if ((s != null) && s.toLowerCase().equals(decodeString2(""))) {
				AuthTokenParser parser = new AuthTokenParser(request.findValue(decodeString2("")));
				if (parser != null) {
					keepAliveRemaining = parser.findInt(decodeString2(""), (usingProxy ? (5*10) : 5));
					keepAliveTimeout = parser.findInt(decodeString2(""), (usingProxy ? (5*12) : 5));
				}
			} else if (data[7] == '0') {
			} else {
				// Reached for a minor version other than 0 without that value: 1 request remains
				// if a connection header is present, else 5. A version 0 reply keeps -1, so
				// releaseConnection closes it.
				if (s != null) {
					keepAliveRemaining = 1;		
				} else {
					keepAliveRemaining = 5;
				}
			}
     	} else {
			// A reply shorter than 8 bytes is retried once in the same way readResponse retries. A
			// non-HTTP reply of 8 or more bytes is accepted and given a fixed header value.
			if (n != 8) {
				if (retried || (this.request == null)) {
					throw new SocketException(decodeString2(""));
				}
				retried = true;
				disconnect();
				reused = false;
				establish();
				if (usesTunnel())  
					con.restoreTunnel();
				reset();
				sendRequest(this.request, postData);
				return readResponse(request, responseData, con);
			}
        	request.set(decodeString2(""), decodeString2(""));
     	}
    } catch (IOException e) {
		throw e;
	}

	int responseCode;
    try {
		// Takes the three characters after the run of spaces that follows the first space, so
		// HTTP/1.1 200 OK gives 200. Any failure, such as a missing space or a short line, gives
		// -1.
		s = request.getValue(0);
		int codeStart = s.indexOf(' ');
		while (s.charAt(codeStart) == ' ')
			codeStart++;
		s = s.substring(codeStart, codeStart+3);
		responseCode = Integer.parseInt(s);
    } catch (Exception e) {
		responseCode = -1;
    }
	// The recursive call reads the next header block from the same stream and works out the
	// keep-alive values again.
	if (responseCode == (HTTP_CONTINUE)) {
		/* interim response: parse the headers that follow */
		request.reset();
		return parseHeaders(request, responseData, con);
    }
	String transferEncoding = null;
	try {
		transferEncoding = request.findValue(decodeString2(""));
    } catch (Exception e) {
    }

	// -1 means the length is unknown; a missing or unparsable header leaves it at that.
	int contentLength = -1;
	// A matching transfer encoding makes the body be read through TransferEncodingInputStream, and
	// the connection is kept alive with at least 1 request remaining. contentLength stays -1 on
	// this path, so tracking finishes below.
	if ((transferEncoding != null) && transferEncoding.equalsIgnoreCase(decodeString2(""))) {
		in = new TransferEncodingInputStream(in, this, request);
		if (keepAliveRemaining < 0) {
			keepAliveRemaining = 1; 
		}
		keepingAlive = true; 
		retried = false; 
	} else {
        try {
			s = request.findValue(decodeString2(""));
			contentLength = Integer.parseInt(s);
		} catch (Exception e) {
        }
        // Keep-alive needs more than one request left and a body whose end is known: a length, or
        // status 304 or 204. For example, 5 remaining with a length of 120 keeps the connection; 1
        // remaining does not.
        if ((keepAliveRemaining > 1) && ((contentLength >= 0) || (responseCode == 304) || (responseCode == 204))) {
            keepingAlive = true;
		} else if (keepingAlive) {
            keepingAlive = false;
		}
	}
	// Only a positive length gets a tracked stream, KeepAliveStream when keeping alive and
	// ContentLengthStream otherwise; a zero or unknown length finishes tracking at once.
	if (contentLength > 0) {
		responseData.setSource(url.getFile(), request.findValue(decodeString2("")));
		responseData.setProgress(0, contentLength);
		if (isKeepingAlive()) {
			in = new KeepAliveStream(in, responseData, this);
			retried = false; 
		} else {
			in = new ContentLengthStream(in, responseData);
		}
    } else {
		ResponseTracker.instance.finish(responseData);
    }
	// The result tells whether the reply began with an HTTP/1.x status line.
	return isHttpResponse; 
}

public	synchronized InputStream getInputStream()
{
	// Returns the stream installed by the latest parseHeaders, which may wrap the socket input to
	// frame the body.
	return in;
}

public	OutputStream getOutputStream()
{
	return out;
}

public	String toString()
{
	return getClass().getName() + "" + url + "";
}

public final	boolean isKeepingAlive()
{
	// Both the global setting and this connection's state must allow keep-alive.
	return isKeepAliveEnabled() && keepingAlive;
}

protected	void finalize() throws Throwable
{
}

public	void disconnect()
{
	/* stop keeping alive and close the socket, ignoring errors */ 
	try {
		// Unlike the base version, socket, in and out stay assigned. A null socket raises an
		// exception that is swallowed here.
		keepingAlive = false;
		socket.close();
	} catch (Exception e) {
	}
}

public	String getProxyHostName()
{
	// Returns null on a direct route even when a proxy is cached.
	if (usingProxy == false)
		return null;
	return cachedProxy;
}

public	int getCachedProxyPort()
{
	return cachedProxyPort;
}

static	void connectPlainOn(HttpConnection con, String server, int port) throws IOException, UnknownHostException
{
	// A static entry point in the package that reaches the private connectPlain.
	con.connectPlain(server, port);
}

/* Decode String for Obfuscation Tool */
private static String decodeString2(String strIn) {
	// The same position-keyed XOR as the base class helper but with its own five constants; empty
	// input is returned unchanged.
	if (strIn.length() == 0) return strIn;
	char[] retrunvalue = strIn.toCharArray();
	int count = retrunvalue.length;
	int i = 0;
	do {
	 	int l;
	 	switch (i%5) {  
			case 0: l = 29; break; 
			case 1: l = 120; break; 
			case 2: l = 13; break; 
			case 3: l = 39; break; 
			default: l = 58; break; 
		} // end switch
		retrunvalue[i] ^= l;
		i++;
	} while (i < count);
	return new String(retrunvalue);
}


}

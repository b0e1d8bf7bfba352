package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.util.HashMap;

/**
 * An abstract base class providing common functions for deriving the information needed
 *  to authenticate to a web server given the web pages being served (challenged). Key
 *  elements of each authentication are held in classes derived from this one. The
 *  utility methods of this abstract class rely on the methods implemented by its
 *  derivatives.
 *
 */
abstract class AuthInfo implements Cloneable {
	/**
	* The marker kept in {@link #requestorType} for authentication to a server.
	*/
	static final char SERVER_AUTHENTICATION = 's';
	/**
	* The marker kept in {@link #requestorType} for authentication to a proxy.
	*/
	static final char PROXY_AUTHENTICATION = 'p';
    	/**
	* The Java version, compared against fixed version strings to choose how URLs are read.
	*/
	static String javaVersion = System.getProperty(decodeString(""));

	/**
	* The Authorization Cache Table
	*/
	private static AuthCache cache = new AuthCache();

	/**
	* Whether key-based locking of cache lookups is enabled.
	*/
	static boolean locksEnabled =
		((Boolean) AccessController.doPrivileged(
			new BooleanPropertyAction())
		).booleanValue();

	/**
	* A table of keyed locks.
	*/
	private static HashMap pendingKeys = new HashMap();

	/**
	* Lock a table entry. Either this thread records itself as the holder of the key,
	* or it waits until the thread holding the key has released it.
	* @param key  the key to act on.
	* @return boolean flag: true if another thread held the key and this thread waited
	*         for it to be released, false otherwise.
	**/
	private static boolean acquireKeyLock (String key) {
		if (!locksEnabled)
			return false;
		synchronized (pendingKeys) {
			// Record the request if this is the first.
			Thread current = Thread.currentThread();
			Thread holder;
			if ((holder = (Thread) pendingKeys.get(key)) == null) {
				pendingKeys.put(key, current);
				return false;
			}
			if (holder == current)
				return false;
			// Wait for the holding thread to finish its request.
			while (pendingKeys.containsKey(key)) {
				try {
					pendingKeys.wait();
				}
				catch (java.lang.InterruptedException e) {
					// Interruption is ignored; keep waiting.
				}
			}
			return true;
		}
	}

	/**
	* Unlock a table entry. This is called to to identify the loss of the current
	* holder of the authorization lock on this key.
	*
	* @param key  the key to act on.
	**/
	private static void releaseKeyLock (String key) {
		synchronized (pendingKeys) {
			pendingKeys.remove(key);
			pendingKeys.notifyAll();
		}
	}

	/**
	* Clear this cache.
	*/
	static void clearCache() {
		cache.clear();
	}

	/**
	* Whether this authenticates to a server or to a proxy.
	*/
	char requestorType;

	/**
	* The type of authentication.
	*/
	char authType;

	/**
	* The web server protocol identifier.
	*/
	String protocol;

	/**
	* The web server hostname.
	*/
	String host;

	/**
	 * The TCP port on the host server expected to return the content for a URL.
	 */
	int port;

	/**
	 * The realm value associated with the server. May be null.
	 */
	String realm;

	/**
	 * The path component of the URL from the content is being obtained.
	 */
	String path;

	/**
	 * Clone a class instance. The super clone member is called.
	 * @return the clone if clone was possible, null otherwise.
	 */
	public Object clone () {
		try {
			return super.clone();
			}
		catch (java.lang.CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Create a record of a type given by authType.
	 * @param authType character constant (e.g <code>Basic</code> identifying the type of
	 *                  authentication to be performed.
	 * @param host the hostname against which the authentication is valid.
	 * @param port the TCP port on which the hostname will return page authorized
	 *             by this authentication.
	 * @param realm the realm value (returned after successful authentication used
	 *              to further define the spaces for the supplied authorization.
	 */
	AuthInfo (char requestorType, char authType, String host, int port, String realm) {
		this.requestorType = requestorType;
		this.authType = authType;
		this.protocol = "";
		this.host = host.toLowerCase();
		this.port = port;
		this.realm = realm;
		this.path = null;
	}


	/**
	 * Create a record of a type given by authType.
	 * @param authType character constant (e.g <code>Basic</code> identifying the type of
	 *                  authentication to be performed.
	 * @param url target URL of the request.
	 * @param realm the realm value (returned after successful authentication used
	 *              to further define the spaces for the supplied authorization.
	 */
	AuthInfo (char requestorType, char authType, URL url, String realm) {
		String file;
		if (javaVersion.compareTo(decodeString("")) >= 0)
			file = url.getPath();
		else
			file = stripQuery(url.getFile());
		this.requestorType = requestorType;
		this.authType = authType;
		this.protocol = url.getProtocol().toLowerCase();
		this.host = url.getHost().toLowerCase();
		this.port = url.getPort();
		if (this.port == -1 &&
			javaVersion.compareTo(decodeString("")) >= 0)
			this.port = url.getDefaultPort();
		this.realm = realm;
		if (file.length() == 0) {
			this.path = file;
		}
		else {
			this.path = directoryOf(file);
		}
	}

	/**
	 * If the last '.' comes after the last '/', return everything up to and
	 * including the last '/'; otherwise return the path unchanged.
	 */
	static String directoryOf (String file) {
		int slash = file.lastIndexOf('/');
		int dot = file.lastIndexOf('.');
		if (slash != -1) {
			if (slash < dot)
				return file.substring(0, slash + 1);
			else
				return file;
		}
		return file;
	}

	/**
	 * Lookup the cache for the AuthInfo by URL.
	 * @param url the target URL.
	 */
	static AuthInfo findByUrl (URL url) {
		int port = url.getPort();
		if (port == -1 && javaVersion.compareTo(decodeString("")) >= 0)
			port = url.getDefaultPort();
		String key = decodeString("") + url.getProtocol().toLowerCase() +
			     "" + url.getHost().toLowerCase() +
			     "" + port;
		return findByKeyAndPath(key, url);
	}


	/**
	* Lookup the cache for the AuthInfo by URL, realm, and authType.
	* @param url the target URL.
	* @param realm  the realm value (returned after successful authentication) used
	*              to further define the spaces for the supplied authorization.
	* @param authType character constant (e.g <code>Basic</code> identifying the type of
	*                  authentication to be performed.
	* @return AuthInfo object.
	*/
	static AuthInfo findByUrlAndType (URL url, String realm, char authType) {
		int port = url.getPort();
		if (port == -1 && javaVersion.compareTo(decodeString("")) >= 0)
			port = url.getDefaultPort();
		String key = decodeString("") +
			authType + "" +
		 	url.getProtocol().toLowerCase() + "" +
		 	url.getHost().toLowerCase() + "" +
			port + "" +
			realm;
		AuthInfo ret = findByKeyAndPath(key, null);
		if (ret == null) {
			if (acquireKeyLock(key)) {
				ret = findByKeyAndPath(key, null);
			}
		}
		return ret;
	}

	/**
	 * Lookup the cache for the AuthInfo by key and path.
	 */
	static AuthInfo findByKeyAndPath (String key, URL url) {
		if (url == null)
			return cache.find(key, null);
		String path;
		if (javaVersion.compareTo(decodeString("")) >= 0)
			path = url.getPath();
		else
			path = stripQuery(url.getFile());
		return cache.find(key, path);
	}

	/**
	* Strip off any query or anchor part that may be present in the URL.
	* @return a string with no query or anchor part.
	*
	*/
	private static String stripQuery(String url) {
	        String noAnchor = url;
		int anchor = url.indexOf('#');
		if (anchor >= 0)
			// The reference identifies an anchor part.
			noAnchor = url.substring(0, anchor);
		String ret;
		int qmark = noAnchor.lastIndexOf('?');
		if (qmark != -1)
			ret = noAnchor.substring(0, qmark);
		else
			ret = noAnchor;
		return ret;
	}

	/**
	 * Lookup the cache for the AuthInfo by host and port.
	 */
	static AuthInfo findByHostPort (String host, int port) {
		String key = decodeString("") + host.toLowerCase() +
			"" + port;
		return cache.find(key, null);
	}

	/**
	* Lookup the cache for the AuthInfo by host, port and authType.
	* @param host the target host name.
	* @param port  the target port number.
	* @param realm  the realm value (returned after successful authentication) used
	*              to further define the spaces for the supplied authorization.
	* @param authType character constant (e.g <code>Basic</code> identifying the type of
	*                  authentication to be performed.
	* @return AuthInfo object.
	*/
	static AuthInfo findByHostPortPath (String host, int port, String realm, char authType) {
		String key = decodeString("") + authType + decodeString("") + host.toLowerCase() +
		 		"" + port + "" + realm;
		AuthInfo ret = cache.find(key, null);
		if (ret == null) {
			if (acquireKeyLock(key)) {
				ret = cache.find(key, null);
			}
		}
		return ret;
	}

	/**
	 * Register this authorization request. An entry is placed onto the cache based
	 * on a key value that is derived from the requestorType, authType, protocol, host, port
	 * and realm.
	 */
	void register () {
		cache.put(buildCacheKey(true), this);

		if (isPathScoped())
			cache.put(buildCacheKey(false), this);
		unlock();
	}

	/**
	* Unlock the table entry previously locked by this thread.
	*/
	void unlock () {
		if (!locksEnabled)
			return;
		synchronized (pendingKeys) {
			releaseKeyLock(buildCacheKey(true));
		}
	}

	/**
	 * This method causes a request to remove this AuthInfo from the cache.
	 */
	void removeFromCache () {
		cache.remove(buildCacheKey(true), this);

		if (isPathScoped())
			cache.remove(buildCacheKey(false), this);
	}

	/*
	 * @return whether this instance should be cached as path-specific or not. Must be
	 *         implemented by classes derived from this.
	 */
	abstract boolean isPathScoped();

	/*
	 * @return  the default name of the authorization scheme. Must be implemented by
	 *          classes derived from this.
	 */
	abstract String getAuthScheme();
	
	/**
	 * return the data (HTTP request header content) specific to this authorization scheme
	 * if the HTTP request is for the specified URL with the indicated HTTP command.
	 * @param url the URL for which the request is being performed
	 * @param method the type of request to be made (GET, PUT, etc).
	 */
	abstract String buildAuthHeader(URL url, String method);

	/**
	 * Handle a challenge for a web server.
	 *
	 * @param conn  The HTTP connection to use for the request.
	 * @param parser The parsed challenge tokens.
	 * @param value  The challenge value received from the web server.
	 * @return boolean, true if challenge was handled successfully. 
	 */
	abstract boolean handleChallenge (HttpUrlConnection conn, AuthTokenParser parser, String value);

	/**
	 * parse the authentication information to be used for the subsequent authorization request.
	 * @param value  the authentication information value received from the web server.
	 */
	abstract boolean parseAuthInfo(String value); // Can be No-op.

	/**
	 * Verify the authentication information returned by the server for a prior request.
	 */
	abstract void verifyAuthInfo(String value, String command, URL url) throws IOException;  // Can be No-op.

	/**
	 * build the authorization caching key from the requestorType, authType,
	 * protocol, host, port and realm
	 * @param includeRealm indicates if authType and realm values are to be included in key building
	 */
	String buildCacheKey (boolean includeRealm) {
		if (includeRealm)
			return requestorType + "" + authType + "" + protocol + "" + host + "" + port + "" + realm;
		else
			return requestorType + "" + protocol + "" + host + "" + port;
	}

	// XOR each character with a five-value repeating key.
	private static String decodeString (String s) {
		if (s.length() == 0) return s;
		char[] ac = s.toCharArray();
		int len = ac.length;
		int i = 0;
		do {
			char c = ac[i];
			switch (i % 5) {
			case 0:
				ac[i] = (char)(c ^ 0x6b);
				break;

			case 1:
				ac[i] = (char)(c ^ 0x52);
				break;

			case 2:
				ac[i] = (char)(c ^ 0x3c);
				break;

			case 3:
				ac[i] = (char)(c ^ 0x59);
				break;

			default:
				ac[i] = (char)(c ^ 0x28);
				break;
			}
			i++;
		} while (i < len);
		return new String(ac);
	}
}

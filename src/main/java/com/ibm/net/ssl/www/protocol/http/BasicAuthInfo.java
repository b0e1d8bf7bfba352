package com.ibm.net.ssl.www.protocol.http;

import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.AccessController;
import java.util.Arrays;

/**
 * An class representing the information needed
 *  to authenticate to a web server given the web pages being served (challenged). This
 *  class uses the RFC 2617 format authentication data defined as "Basic".
 *
 */
class BasicAuthInfo extends AuthInfo {
	/**
	* This character constant identifies the basic authorization requested.
	*/
	static final char BASIC_TAG = 'B';

	/**
	* The encoded authentication header for basic challenge type.
	*/
	String authHeader;

	static Class helperClass;

	/**
	 * Create a basic authentication record.
	 * @param credentials the caller-supplied user name and password.
	 */
	public BasicAuthInfo (boolean proxy, String host, int port, String realm, PasswordAuthentication credentials) {
		super(proxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, BASIC_TAG, host, port, realm);
		byte[] userByte;
		byte[] passByte;
		String userPart = credentials.getUserName() + "";
		try {
			userByte = userPart.getBytes(decodeString3(""));
		}
		catch (java.lang.Exception e) {
			userByte = userPart.getBytes();
		}
		char password[] = credentials.getPassword();
		passByte = new byte[password.length];
		for (int i=0; i<password.length; i++)
			passByte[i] = (byte) password[i];
		byte[] concatenated = new byte[userByte.length + passByte.length];
		System.arraycopy(userByte, 0, concatenated, 0, userByte.length);
		System.arraycopy(passByte, 0, concatenated, userByte.length, passByte.length);
		Base64Encoder encoder = new Base64Encoder();
		authHeader = decodeString3("")
			+ encoder.encodeToString(concatenated);
		Arrays.fill(password, ' ');
		Arrays.fill(passByte, (byte) 0);
		Arrays.fill(concatenated, (byte) 0);
	}

	/**
	 * Create a basic authentication record.
	 * @param headerValue the already encoded credentials.
	 */
	public BasicAuthInfo (boolean proxy, String host, int port, String realm, String headerValue) {
		super(proxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, BASIC_TAG, host, port, realm);
		authHeader = decodeString3("") + headerValue;
	}

	/**
	 * Create a basic authentication record.
	 * @param credentials the caller-supplied user name and password.
	 */
	public BasicAuthInfo (boolean proxy, URL url, String realm, PasswordAuthentication credentials) {
		super(proxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, BASIC_TAG, url, realm);
		byte[] userByte;
		byte[] passByte;
		String userPart = credentials.getUserName() + "";
		try {
			userByte = userPart.getBytes(decodeString3(""));
		}
		catch (java.lang.Exception e) {
			userByte = userPart.getBytes();
		}
		char password[] = credentials.getPassword();
		passByte = new byte[password.length];
		for (int i=0; i<password.length; i++)
			passByte[i] = (byte) password[i];
		byte[] concatenated = new byte[userByte.length + passByte.length];
		System.arraycopy(userByte, 0, concatenated, 0, userByte.length);
		System.arraycopy(passByte, 0, concatenated, userByte.length, passByte.length);
		Base64Encoder encoder = new Base64Encoder();
		authHeader = decodeString3("")
			+ encoder.encodeToString(concatenated);
		Arrays.fill(password, ' ');
		Arrays.fill(passByte, (byte) 0);
		Arrays.fill(concatenated, (byte) 0);
	}

	/**
	 * Create a basic authentication record.
	 * @param headerValue the already encoded credentials.
	 */
	public BasicAuthInfo (boolean proxy, URL url, String realm, String headerValue) {
		super(proxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, BASIC_TAG, url, realm);
		authHeader = decodeString3("") + headerValue;
	}

	boolean isPathScoped () {
		return true;
	}

	/*
	 * @return  the default name of the authorization scheme
	 */
	String getAuthScheme () {
		if (requestorType == SERVER_AUTHENTICATION) {
			return decodeString3("");
		}
		return decodeString3("");
	}

	/**
	 * handles a challenge which requires the "Basic" scheme (only)
	 * to be used.
	 * @param conn  The HTTP connection to use for the request.
	 * @param parser the AuthTokenParser which has already parsed the challenge.
	 * @param value  The challenge value received from the web server.
	 * @return true, after the "Basic" authorization data was set on the connection.
	 */
	boolean handleChallenge (HttpUrlConnection conn, AuthTokenParser parser, String value) {
		conn.setAuthHeader(getAuthScheme(), buildAuthHeader (null, null));
		return true;
	}

	/**
	 * return the data (HTTP request header content) specific to this authorization scheme
	 * if the HTTP request is for the specified URL with the indicated HTTP command.
	 * @param url the URL for which the request is being performed
	 * @param method the type of request to be made (GET, PUT, etc).
	 */
	String buildAuthHeader(URL url, String method) {
		return authHeader;
	}

	/**
	 * parse the authentication information to be used for the subsequent authorization request [no-op for Basic scheme].
	 * @param value  the authentication information value received from the web server.
	 */
	boolean parseAuthInfo(String value) {
		return false;
	}

	/**
	 * verify the authentication information received for the prior "Basic" authorization request.
	 */
	void verifyAuthInfo(String value, String command, URL url) {
		return;
	}

	/**
	 * Compute the common prefix of two paths, up to and including the last shared "/".
	 * Both paths are first passed through invokeReflective; if that fails they are
	 * used as given.
	 * @return The common prefix of fileA and fileB.
	 */
	static String commonPathPrefix (String  fileA, String fileB) {
		int firstCommonPrefixIndex = 0;
		try { //run-time insulation
			String convertedA = invokeReflective(fileA).toString();
			fileB = invokeReflective(fileB).toString();
			fileA = convertedA;
			}
		catch (java.lang.Exception e) { } // keep the paths as given
		int nextIndex;
		// Advance from one "/" to the next while the prefixes still match.
		for (; firstCommonPrefixIndex < fileB.length(); firstCommonPrefixIndex = nextIndex) {
			nextIndex = fileB.indexOf('/', firstCommonPrefixIndex + 1);
			if (nextIndex == -1 || !fileB.regionMatches(0, fileA, 0, nextIndex + 1))
				return fileB.substring(0, firstCommonPrefixIndex + 1);
		}
		return fileA;
	}

	/**
	* Loads two classes by name and runs a ReflectiveInvoker for them on the given
	* data with privileges.
	* @return the result, or null if the call failed.
	*/
	static Object invokeReflective (String data) {
		try {
			Class targetClass = Class.forName (decodeString3(""));
			if (helperClass == null)
				helperClass = loadClass (decodeString3(""));
			return AccessController.doPrivileged(new ReflectiveInvoker (targetClass, helperClass, data));
		} catch (Exception e) {
			return null;
		}
	}

	static Class loadClass (String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// XOR each character with a five-value repeating key.
	private static String decodeString3 (String s) {
		if (s.length() == 0) return s;
		char[] ac = s.toCharArray();
		int len = ac.length;
		int i = 0;
		do {
			char c = ac[i];
			switch (i % 5) {
			case 0:
				ac[i] = (char)(c ^ 0x11);
				break;

			case 1:
				ac[i] = (char)(c ^ 0xe);
				break;

			case 2:
				ac[i] = (char)(c ^ 0x14);
				break;

			case 3:
				ac[i] = (char)(c ^ 0x4f);
				break;

			default:
				ac[i] = (char)(c ^ 0x1e);
				break;
			}
			i++;
		} while (i < len);
		return new String(ac);
	}
}

package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A class that contains methods for computing the data for a Digest authorization
 *  header. This header must be compatible with the challenge received previously
 *  for the same URL.
 *
 */
class DigestAuthInfo extends AuthInfo {
	/**
	* This character constant identifies the digest authorization requested.
	*/
	static final char DIGEST_TAG = 'D';

	/**
	* The caller entered username and password.
	*/
	PasswordAuthentication credentials;

	/**
	* The authorization scheme name as provided in the settings.
	*/
	private String schemeName;

	/**
	* The digest authorization response values.
	*/
	AuthParams authParams;

	/**
	* The HEX digit definitions for computing the response value.
	*/
	private static final char[] HEX_DIGITS =
			{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
			 'a', 'b', 'c', 'd', 'e', 'f'};

	/**
	* NonceCount required 8 characters. These are used to pad.
	*/
	private static final String[] NONCE_COUNT_PADDING = {decodeString4(""), decodeString4(""),
							     decodeString4(""), decodeString4(""), decodeString4(""), decodeString4(""),
							     decodeString4(""), ""};

	/**
	 * Create a digest authentication record for an HTTP request to be performed.
	 * The username, password, realm, and method are stored. These used to create the
	 * encoded digest when the request is actually made.
	 * @param proxy true to use PROXY_AUTHENTICATION, false to use SERVER_AUTHENTICATION.
	 * @param url the URL that is to be requested (including hostname and port value).
	 * @param realm the realm value returning in a prior challenge for the same URL.
	 * @param schemeName the Digest scheme name (as provided by th caller in the setting).
	 * @param credentials The caller-specified username and password.
	 * @param params values returned in the challenge from the server
	 *               for the same URL.
	 */
	public DigestAuthInfo(boolean proxy, URL url, String realm, String schemeName,
	       PasswordAuthentication credentials,
	       AuthParams params) {
		super(proxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, DIGEST_TAG, url, realm);
		this.schemeName = schemeName;
		this.credentials = credentials;
		authParams = params;
	}

	/**
	 * Create a digest authentication record for an HTTP request to be performed.
	 * The username, password, realm, and method are stored. These used to create the
	 * encoded digest when the request is actually made.
	 * @param proxy true to use PROXY_AUTHENTICATION, false to use SERVER_AUTHENTICATION.
	 * @param host the host name of the server for which the authorization is being created.
	 * @param port the port of the server for which the authorization is being created.
	 * @param realm the realm value returning in a prior challenge for the same URL.
	 * @param schemeName the Digest scheme name (as provided by th caller in the setting).
	 * @param credentials The caller-specified username and password.
	 * @param params values returned in the challenge from the server
	 *               for the same URL.
	 */
	public DigestAuthInfo(boolean proxy, String host, int port, String realm, String schemeName,
	       PasswordAuthentication credentials,
	       AuthParams params) {
		super(proxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, DIGEST_TAG, host, port, realm);
		this.schemeName = schemeName;
		this.credentials = credentials;
		authParams = params;
	}

	boolean isPathScoped () {
		return true;
	}

	/*
	 * @returns  the default name of the authorization scheme
	 */
	String getAuthScheme () {
		if (requestorType == SERVER_AUTHENTICATION) {
			return decodeString4("");
		}
		return decodeString4("");
	}

	/**
	 * return the data (HTTP request header content) specific to this authorization scheme
	 * if the HTTP request is for the specified URL with the indicated HTTP command.
	 * @param url the URL for which the request is being performed
	 * @param method the type of request to be made (GET, PUT, etc).
	 */
	String buildAuthHeader(URL url, String method) {
		return computeResponseHeader(url.getFile(), method);
	}

	/**
	 * Parse the authentication information to be used for the subsequent authorization request.
	 * @param value  the authentication information value received from the web server.
	 */
	boolean parseAuthInfo(String value) {
		AuthTokenParser parser = new AuthTokenParser(value);
		String token = parser.getValue(decodeString4(""));
		boolean ret = true;
		if ((token != null && token.equals(decodeString4(""))) &&
			// Pass the received value on to the parameters.
			(token = parser.getValue(decodeString4(""))) != null && !"".equals(token)) {
			authParams.setNonce(token);
		}
		else
			ret = false;
		return ret;
	}

	/**
	 * Strip off any query or anchor part that may be present in the URL.
	 *
	 * @return a string with no query or anchor part.
	 */
	private String stripQuery(String url) {
	        String noAnchor = url;
		int anchor = url.indexOf('#');
		if (anchor >= 0)
			// The reference identifies an anchor part.
			noAnchor = url.substring(0, anchor);
		String ret;
		int qmark = noAnchor.indexOf('?');
		if (qmark != -1)
			ret = noAnchor.substring(0, qmark);
		else
			ret = noAnchor;
		return ret;
	}

	/**
	 * Handle a challenge for a web server.
	 *
	 * @param conn  The HTTP connection to use for the request.
	 * @param parser The parsed challenge tokens.
	 * @param value  The challenge value received from the web server.
	 */
	boolean handleChallenge (HttpUrlConnection conn, AuthTokenParser parser, String value) {
		authParams.setNonce(parser.getValue(decodeString4("")));
		authParams.setOpaque(parser.getValue(decodeString4("")));
		authParams.setAlgorithm(parser.getValue(decodeString4("")));
		String pathInfo;
		    if(System.getProperty(decodeString4("")).compareTo(decodeString4("")) >= 0) {
			pathInfo = conn.getURL().getPath();
		} else {
			pathInfo = stripQuery(conn.getURL().getFile());
		}
		if ((AuthParams.nonceOf(authParams) != null) && (schemeName != null) &&
			(credentials != null) && (realm != null)) {
			// Force default capitalization of the scheme name.
			if (schemeName.length() >= 1) {
				    schemeName = Character.toUpperCase(schemeName.charAt(0)) + schemeName.substring(1).toLowerCase();
			}
			String qop = parser.getValue(decodeString4(""));
			if ((qop == null) || "".equals(qop))
				// Fall back to the default value.
				qop = decodeString4("");
			authParams.setQop(qop);
			if (authParams.hasQop())
				authParams.nextCnonce();
			String header = computeResponseHeader(pathInfo, conn.currentMethod());
			if (header != null) {
				conn.setAuthHeader(getAuthScheme(), header);
				return true;
			}
		}
		return false;
	}

	/**
	 * Compute the value of a digest authentication response header.
	 * @return the header value, or null if the digest algorithm is not available.
	 */
	private String computeResponseHeader(String url, String method) {
		char[] password = credentials.getPassword();
		String responseValue;
		boolean qop = authParams.hasQop();
		String opaqueValue = authParams.getOpaque();
		String cnonceValue = authParams.getCnonce();
		String nonceValue = authParams.getNonce();
		String algorithm = authParams.getAlgorithm();
		String nonceCountStr = null;
		int nonceCount = authParams.getNonceCount();
		if (nonceCount != -1) {
			// Format the count as lower case hex.
			nonceCountStr = Integer.toHexString(nonceCount).toLowerCase();
			int len;
			if ((len = nonceCountStr.length()) < 8) {
				// pad to eight characters
				nonceCountStr = NONCE_COUNT_PADDING[len] + nonceCountStr;
			}
		}
		try {
			responseValue =
				computeDigest(true, credentials.getUserName(),
				password, realm, method, url, nonceValue, cnonceValue, nonceCountStr);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		String header = schemeName + decodeString4("") +
			credentials.getUserName() + decodeString4("") +
			realm + decodeString4("") +
			nonceValue + decodeString4("") +
			url + decodeString4("") +
			responseValue + decodeString4("") +
			algorithm;
		if (opaqueValue != null)
			header += decodeString4("") + opaqueValue;
		if (cnonceValue != null)
			header  = header + decodeString4("") + nonceCountStr +
				decodeString4("") + cnonceValue;
		if (qop)
			header += decodeString4("");
		header += "";
		return header;
	}

	/**
	 * Verify the response digest in the authentication information received from the
	 * server against the one computed here, and pass any further value it supplies on
	 * to the parameters.
	 * @param hdrValue  the received authentication information value.
	 * @param method the HTTP request method used for the previous command.
	 * @param url the URL used with the preceding HTTP command.
	 * @exception ProtocolException thrown when the value is missing, does not match, or
	 *            the digest algorithm is not available.
	 */
	public void verifyAuthInfo(String hdrValue, String method, URL url)
			throws IOException {
		String file = url.getFile(); // digest-uri-value
		char[] password = credentials.getPassword();
		String username = credentials.getUserName();
		boolean qop = authParams.hasQop();
		String opaque = authParams.getOpaque();
		String cnonce = AuthParams.cnonceOf(authParams);
		String nonce = authParams.getNonce();
		String algorithm = authParams.getAlgorithm();
		String nonceCountStr = null;
		int nonceCount = authParams.getNonceCount();
		if (hdrValue == null) {
			throw new ProtocolException(decodeString4(""));
		}
		if (nonceCount != -1) {
			nonceCountStr = Integer.toHexString(nonceCount).toLowerCase();
			int len;
			if ((len = nonceCountStr.length()) < 8) {
				nonceCountStr = NONCE_COUNT_PADDING[len] + nonceCountStr;
			}
		}
		try {
			String responseValue =
				computeDigest(false, username,
				password, realm, method, file, nonce, cnonce, nonceCountStr);
			AuthTokenParser values = new AuthTokenParser(hdrValue);
			String value = values.getValue(decodeString4(""));
			if (value == null) {
				throw new ProtocolException(decodeString4(""));
			}
			if (!value.equals(responseValue))
			{
				throw new ProtocolException(decodeString4(""));
			}
			    if ((value = values.getValue(decodeString4(""))) != null &&
				    !"".equals(value))
				// Pass the received value on to the parameters.
				authParams.setNonce(value);
		} catch (NoSuchAlgorithmException e) {
			throw new ProtocolException(decodeString4(""));
		}
	}

	/**
	 * Create the digest.
	 */
	private String computeDigest (boolean request,
			String username,
			char[] password,
			String realm,
			String method,
			String digestUriValue,
			String nonce,
			String cnonceValue,
			String nonceCount)
			throws NoSuchAlgorithmException
	{
		String algorithm = authParams.getAlgorithm();
		String secret;
		String data;
		boolean reuseSecret = algorithm.equalsIgnoreCase(decodeString4(""));
		MessageDigest digester =
			MessageDigest.getInstance(reuseSecret ?  decodeString4("") : algorithm);
		if (reuseSecret) {
			secret = authParams.getCachedSecret();
			if (secret == null) {
				String credentialsHash = hexDigest(username + ""
					+ realm + "", password, digester);
				secret = hexDigest(credentialsHash + ""
					+ nonce + ""
					+ cnonceValue,
					null,
					digester);
				authParams.setCachedSecret(secret);
			}
		} else {
			secret = hexDigest(username + ""
				+ realm + "",
				password,
				digester);
		}
		String a2;
		if (request) {
			a2 = method + "" + digestUriValue;
		} else {
			a2 = "" + digestUriValue;
		}
		String ha2 = hexDigest(a2, null, digester);
		if (authParams.hasQop()) {
			data = secret + "" + nonce + ""
				+ nonceCount + ""
				+ cnonceValue + decodeString4("")
				+ ha2;
		} else {
			data = secret + "" + nonce + "" + ha2;
		}
		return hexDigest(data, null, digester);
	}

	/**
	 * Combine a string with a character array, hash using the setup MessageDigest assuming it has been
	 * reset.
	 */
	private String hexDigest(String text, char[] chars, MessageDigest md) {
		try {
			md.update(text.getBytes(decodeString4("")));
		} catch (java.lang.Exception e) {
			md.update(text.getBytes());
		}
		if (chars != null) { // Assume we want to convert the char array.
			byte[] charBytes = new byte[chars.length];
			for (int i = 0; i < chars.length; i++)
				charBytes[i] = (byte) chars[i];
			md.update(charBytes);
			Arrays.fill(charBytes, (byte) 0);
		}
		byte[] digest = md.digest();
		StringBuffer ret = new StringBuffer(digest.length * 2);
		for (int i = 0; i < digest.length; i++) {
			int nibble = ((digest[i] >>> 4) & 0xf);
			ret.append(HEX_DIGITS[nibble]);
			nibble = (digest[i] & 0xf);
			ret.append(HEX_DIGITS[nibble]);
		}
		return ret.toString();
	}

	// XOR each character with a five-value repeating key.
	private static String decodeString4 (String s) {
		if (s.length() == 0) return s;
		char[] ac = s.toCharArray();
		int len = ac.length;
		int i = 0;
		do {
			char c = ac[i];
			switch (i % 5) {
			case 0:
				ac[i] = (char)(c ^ 0x23);
				break;

			case 1:
				ac[i] = (char)(c ^ 0x22);
				break;

			case 2:
				ac[i] = (char)(c ^ 0x38);
				break;

			case 3:
				ac[i] = (char)(c ^ 0x11);
				break;

			default:
				ac[i] = (char)(c ^ 0x5c);
				break;
			}
			i++;
		} while (i < len);
		return new String(ac);
	}
}

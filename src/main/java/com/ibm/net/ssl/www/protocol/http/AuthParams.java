package com.ibm.net.ssl.www.protocol.http;

import java.security.SecureRandom;
import java.util.StringTokenizer;

/** The Digest parameters of a challenge, the client nonce and the nonce count. */
class AuthParams
{
	private static SecureRandom random = new SecureRandom();

	private String nonce;
	private String opaque;
	private String algorithm;
	private String cnonce;
	private String cachedSecret;	/* H(A1) for MD5-sess */
	private boolean qop = false;
	private int nonceCount = 0;

	static String nonceOf(AuthParams params) {
		return params.nonce;
	}

	static String cnonceOf(AuthParams params) {
		return params.cnonce;
	}

	synchronized void setNonce(String nonce) {
		if (nonce != null && !nonce.equals(this.nonce)) {
			nonceCount = 0;
			cachedSecret = null;
		}
		this.nonce = nonce;
	}

	String getNonce() {
		return nonce;
	}

	void setOpaque(String opaque) {
		this.opaque = opaque;
	}

	String getOpaque() {
		return opaque;
	}

	void setAlgorithm(String algorithm) {
		this.algorithm = (algorithm == null) ? "MD5" : algorithm;
	}

	String getAlgorithm() {
		return algorithm;
	}

	/* qop is used when the server offers "auth" */
	synchronized void setQop(String value) {
		qop = false;
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ", ");
			while (st.hasMoreTokens()) {
				if (st.nextToken().equalsIgnoreCase("auth"))
					qop = true;
			}
		}
	}

	boolean hasQop() {
		return qop;
	}

	synchronized void nextCnonce() {
		cnonce = Long.toHexString(random.nextLong());
		nonceCount = 0;
		cachedSecret = null;
	}

	/* the client nonce for a new request, which counts it; null without qop */
	synchronized String getCnonce() {
		if (!qop)
			return null;
		nonceCount++;
		return cnonce;
	}

	/* the count of the last request; -1 without qop */
	synchronized int getNonceCount() {
		return qop ? nonceCount : -1;
	}

	String getCachedSecret() {
		return cachedSecret;
	}

	void setCachedSecret(String secret) {
		cachedSecret = secret;
	}
}

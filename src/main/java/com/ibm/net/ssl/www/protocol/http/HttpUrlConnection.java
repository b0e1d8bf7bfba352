package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * The URLConnection that the AuthInfo classes talk to: it holds the
 * authentication in use for the server and for the proxy, answers their
 * challenges from the credential cache or the Authenticator, and lets the
 * AuthInfo set its header on the request being sent.
 */
public abstract class HttpUrlConnection extends URLConnection
{
	/* the state of a multi-round scheme (NTLM) for the challenge being answered */
	protected Object authSequence;

	private AuthInfo serverAuth;
	private AuthInfo proxyAuth;

	protected HttpUrlConnection(URL url) {
		super(url);
	}

	/* the method of the request being sent */
	protected abstract String currentMethod();

	/* sets an authentication header on the request being sent */
	protected abstract void setAuthHeader(String name, String value);

	protected void setAuthProperty(String name, String value) {
		setAuthHeader(name, value);
	}

	/**
	 * Adds the authentication already in use, or cached, for the server or for
	 * the proxy at host:port, to the request about to be sent.
	 */
	protected void setCachedAuth(boolean proxy, String host, int port) {
		AuthInfo info = proxy ? proxyAuth : serverAuth;
		if (info == null)
			info = proxy ? AuthInfo.findByHostPort(host, port) : AuthInfo.findByUrl(url);
		if (info != null && info.isPathScoped()) {
			setAuthHeader(info.getAuthScheme(), info.buildAuthHeader(url, currentMethod()));
			if (proxy)
				proxyAuth = info;
			else
				serverAuth = info;
		}
	}

	/**
	 * Answers a challenge of the server (401) or of the proxy at host:port (407).
	 * @return true when the request is to be sent again.
	 */
	protected boolean authenticate(boolean proxy, String challenge, String host, int port) {
		if (challenge == null)
			return false;
		String type = challenge.trim();
		int sp = type.indexOf(' ');
		if (sp > 0)
			type = type.substring(0, sp);
		AuthTokenParser parser = new AuthTokenParser(challenge);
		AuthInfo info = proxy ? proxyAuth : serverAuth;
		if (info != null) {
			/* a further NTLM round or a stale Digest nonce goes on; anything else means the credentials failed */
			boolean goOn = (info instanceof ProxyNtlmAuthentication) ? (sp > 0) : info.parseAuthInfo(challenge);
			if (!goOn) {
				info.removeFromCache();
				info = null;
			}
		}
		if (info == null) {
			authSequence = null;
			String realm = parser.getValue("realm");
			if (realm == null)
				realm = "";
			char tag;
			if (type.equalsIgnoreCase("Basic"))
				tag = BasicAuthInfo.BASIC_TAG;
			else if (type.equalsIgnoreCase("Digest"))
				tag = DigestAuthInfo.DIGEST_TAG;
			else if (type.equalsIgnoreCase("NTLM"))
				tag = ProxyNtlmAuthentication.defaultScheme;
			else
				return false;
			if (!proxy) {
				host = url.getHost();
				port = (url.getPort() == -1) ? url.getDefaultPort() : url.getPort();
			}
			info = proxy ? AuthInfo.findByHostPortPath(host, port, realm, tag) : AuthInfo.findByUrlAndType(url, realm, tag);
			if (info != null && !proxy && tag == BasicAuthInfo.BASIC_TAG)
				info.path = BasicAuthInfo.commonPathPrefix(info.path, url.getPath());
			if (info == null) {
				InetAddress addr = null;
				try {
					addr = InetAddress.getByName(host);
				} catch (UnknownHostException e) {
				}
				PasswordAuthentication pw = Authenticator.requestPasswordAuthentication(host, addr, port,
					url.getProtocol(), realm, type, url,
					proxy ? Authenticator.RequestorType.PROXY : Authenticator.RequestorType.SERVER);
				if (pw == null)
					return false;
				if (tag == BasicAuthInfo.BASIC_TAG)
					info = proxy ? new BasicAuthInfo(true, host, port, realm, pw) : new BasicAuthInfo(false, url, realm, pw);
				else if (tag == DigestAuthInfo.DIGEST_TAG)
					info = proxy ? new DigestAuthInfo(true, host, port, realm, type, pw, new AuthParams())
						: new DigestAuthInfo(false, url, realm, type, pw, new AuthParams());
				else
					info = proxy ? new ProxyNtlmAuthentication(true, host, port, pw) : new ProxyNtlmAuthentication(false, url, pw);
			}
		}
		if (!info.handleChallenge(this, parser, challenge))
			return false;
		info.register();
		if (proxy)
			proxyAuth = info;
		else
			serverAuth = info;
		return true;
	}

	/* checks the server's Authentication-Info against the authentication in use */
	protected void checkAuthInfo(String value) throws IOException {
		if (serverAuth != null && value != null)
			serverAuth.verifyAuthInfo(value, currentMethod(), url);
	}
}

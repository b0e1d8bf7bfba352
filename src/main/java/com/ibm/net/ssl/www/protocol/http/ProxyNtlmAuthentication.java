/*
 * Holds NTLM credentials for a server or proxy and answers authentication challenges on an
 * HttpUrlConnection. Both constructors pass the requestor type to AuthInfo and split the user name
 * into domain and user, and resolveHostName keeps only the first label of the host name.
 * handleChallenge creates or reuses the connection's NTLMAuthSequence, hands it the token that
 * follows the scheme prefix, and sets the resulting header as an auth property. It returns false
 * while ntlmSupported has its initial value of false.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.AccessController;

/** NTLM authentication for servers and proxies. */
class ProxyNtlmAuthentication extends AuthInfo {

    static boolean ntlmSupported = false;

    static boolean ntlmPreferred = true;

    /**
     * Domain used when the user name has no backslash; it is read once under doPrivileged when the
     * class loads.
     */
    private static String defaultDomain = (String) AccessController.doPrivileged(new ProxyConfigAction());

    private String shortHostName;

    PasswordAuthentication credentials;

    String userName;

    String domain;

    String password;

    /**
     * Example: a host name "a.b.c" becomes "a"; a name with no dot is kept whole.
     */
    private void resolveHostName() {
      shortHostName = (String) AccessController.doPrivileged(new HostNameAction(this));
      int dot = shortHostName.indexOf('.');
      if (dot != -1)
        shortHostName = shortHostName.substring(0, dot);
    }

    public ProxyNtlmAuthentication(boolean isProxy, URL url, PasswordAuthentication pw) {
        super(isProxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, defaultScheme, url, "");
        setCredentials(pw);
    }

    private void setCredentials(PasswordAuthentication pw) {
        credentials = pw;
        if (pw != null) {
            String userNameDomain = pw.getUserName();
            int i = userNameDomain.indexOf('\\');
            if (i == -1) {
                userName = userNameDomain;
                domain = defaultDomain;
            } else {
                domain = userNameDomain.substring(0,i).toUpperCase();
                userName = userNameDomain.substring(i+1);
            }
            password = new String(pw.getPassword());
        } else {
            userName = null;
            domain = null;
            password = null;
        }
        resolveHostName();
    }

    public ProxyNtlmAuthentication(boolean isProxy, String host, int port, PasswordAuthentication pw) {
        super(isProxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, defaultScheme, host, port, "");
        setCredentials(pw);
    }

    /**
     * Returns false, so these credentials are not limited to a path.
     */
    boolean isPathScoped() {
        return false;
    }

    static boolean isNtlmSupported() {
        return ntlmSupported;
    }

    static boolean isNtlmPreferred() {
        return ntlmPreferred;
    }

    String getAuthScheme() {
        return (requestorType == SERVER_AUTHENTICATION) ? (unscrambleString("")) : (unscrambleString(""));
    }

    /**
     * Throws unconditionally; the header for this scheme is set in handleChallenge.
     */
    String buildAuthHeader(URL url, String method) {
        throw new RuntimeException(unscrambleString(""));
    }

    boolean parseAuthInfo(String value) {
        return false;
    }

    /**
     * Synchronized because it reads and may set conn.authSequence, which keeps the NTLM handshake
     * state for later challenges on the same connection. A challenge longer than NTLM_token_length
     * loses its first NTLM_token_prefix_length chars, so an 8-char challenge passes its last 3; a
     * shorter one passes null. An IOException from the sequence gives false.
     */
    synchronized boolean handleChallenge(HttpUrlConnection conn, AuthTokenParser  parser, String challenge) {
        try {
            if (!isNtlmSupported())
              return false;
            NTLMAuthSequence ntlm = (NTLMAuthSequence)conn.authSequence;
            if (ntlm == null) {
              ntlm = new NTLMAuthSequence(this.userName, this.password, this.domain);
              conn.authSequence = ntlm;
            }
            StringBuffer resp = new StringBuffer(unscrambleString(""));
            String toAuth = null;
            if (challenge.length()>NTLM_token_length)
                toAuth = challenge.substring(NTLM_token_prefix_length);
            resp.append(ntlm.getAuthHeader(toAuth));
            conn.setAuthProperty(getAuthScheme(), resp.toString());
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public void verifyAuthInfo(String value, String command, URL url) throws IOException {
    }

    private static final int NTLM_token_prefix_length = 5;

    private static final int NTLM_token_length = 6;

    static char defaultScheme = 'N';

    /** Decodes an obfuscated string literal. */
    private static String unscrambleString(String toUnscramble) {
        // The early return keeps the do-while from reading c[0] of an empty array.
        if (toUnscramble.length() == 0) return toUnscramble;
        char[] c = toUnscramble.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 99;
                    break;
            }
            c[i] = (char) (c[i] ^ key);
            i++;
        } while (i < c.length);
        return new String(c);
    }
}

/*
 * Looks up one system property under privilege on behalf of an HTTP connection. The key is
 * unmasked by decode before the lookup. SecureHttpConnection.loadFallbackProxyHost replaces a null
 * or empty result with a built-in default, so no defaulting happens in this class.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.HttpConnection;

import java.security.PrivilegedAction;

public class FallbackProxyHostAction implements PrivilegedAction {
	private final HttpConnection connection;
	public FallbackProxyHostAction(HttpConnection connection) {
		this.connection = connection;
	}
    /**
     * Hands back the property value exactly as System.getProperty returns it, leaving null and
     * empty handling to the caller.
     */
    public Object run() {            
        return System.getProperty(decode(""));            
    }

    // Undoes the XOR masking applied to string constants.
    private static String decode(String string) {
        if (string.length() == 0) return string;
        char chars[] = string.toCharArray();
        int length = chars.length;
        int k = 0;
        do {
            char ch = chars[k];
            // Index 9 gives 9 % 5 = 4, which falls to the default branch and the mask 2.
            int mod = k % 5;
            int decodeValue;
            switch (mod) {
            case 0:
                decodeValue = 67;
                break;
            case 1:
                decodeValue = 48;
                break;
            case 2:
                decodeValue = 93;
                break;
            case 3:
                decodeValue = 74;
                break;
            default:
                decodeValue = 2;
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

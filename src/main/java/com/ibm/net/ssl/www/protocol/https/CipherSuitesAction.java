/*
 * Reads one system property inside a privileged block so a secure connection can learn which
 * cipher suites to enable. The property key is kept masked and is unmasked by decode just before
 * the lookup. SecureHttpConnection.loadCipherSuites runs this action through
 * AccessController.doPrivileged and splits the returned string into an array; a null or empty
 * value leaves the socket's own defaults in place.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class CipherSuitesAction implements PrivilegedAction {
	private final SecureHttpConnection connection;
	CipherSuitesAction(SecureHttpConnection connection) {
		this.connection = connection;
	}
    public Object run() {            
        return System.getProperty(decode(""));            
    }

    // Undoes the XOR masking applied to string constants.
    private static String decode(String string) {
        // An empty input is returned at once, because the do-while below would otherwise read
        // chars[0] of an empty array.
        if (string.length() == 0) return string;
        char chars[] = string.toCharArray();
        int length = chars.length;
        int k = 0;
        do {
            char ch = chars[k];
            // The mask repeats every five characters: index 7 gives 7 % 5 = 2, so that character
            // is XORed with 47.
            int mod = k % 5;
            int decodeValue;
            switch (mod) {
            case 0:
                decodeValue = 44;
                break;
            case 1:
                decodeValue = 126;
                break;
            case 2:
                decodeValue = 47;
                break;
            case 3:
                decodeValue = 43;
                break;
            default:
                decodeValue = 91;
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

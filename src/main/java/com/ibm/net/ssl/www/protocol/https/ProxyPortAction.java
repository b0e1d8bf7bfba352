/*
 * Sets a proxy port from system properties under privilege and writes it into a one-element array
 * supplied by the caller, because run returns null. loadProxyPort passes {0} and substitutes the
 * parent's default port when the stored value is negative. createSocket calls it only while
 * tunnelProxyPort is 0.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.HttpConnection;

import java.security.PrivilegedAction;

public class ProxyPortAction implements PrivilegedAction {
	/**
	 * Shared with the caller, and only element 0 is written, so the array must have a length of at
	 * least one.
	 */
	private final int[] portHolder;
	private final HttpConnection connection;
	public ProxyPortAction(HttpConnection connection, int[] portHolder) {
		this.connection = connection;
		this.portHolder = portHolder;
	}
    public Object run() {            
        // When the checked property is unset the array stays untouched, so the caller's initial
        // value (0 from loadProxyPort) survives.
        if (System.getProperty(decode("")) != null) {
            // Integer.getInteger yields 80 when the property is missing or is not a parseable
            // integer. A negative parsed value passes through here and is replaced later by
            // loadProxyPort.
            portHolder[0]= Integer.getInteger(decode(""), 80);
        }
        return null;            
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
                decodeValue = 73;
                break;
            case 1:
                decodeValue = 117;
                break;
            case 2:
                decodeValue = 70;
                break;
            case 3:
                decodeValue = 93;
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

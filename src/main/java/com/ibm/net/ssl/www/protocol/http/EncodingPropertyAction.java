/*
 * A PrivilegedAction that returns a system property whose name is produced by decode from a
 * constant.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class EncodingPropertyAction implements PrivilegedAction {

    public Object run() {            
        return System.getProperty(decode(""));            
    }

    // Undoes the XOR masking applied to string constants.
    private static String decode(String string) {
        // Returns an empty input before the do-while below, which would otherwise read chars[0] of
        // an empty array.
        if (string.length() == 0) return string;
        char chars[] = string.toCharArray();
        int length = chars.length;
        int k = 0;
        do {
            char ch = chars[k];
            // Each character is XORed with one of five values chosen by index modulo 5; for
            // example, index 4 takes the default 115, and index 10 wraps to 11.
            int mod = k % 5;
            int decodeValue;
            switch (mod) {
            case 0:
                decodeValue = 11;
                break;
            case 1:
                decodeValue = 92;
                break;
            case 2:
                decodeValue = 31;
                break;
            case 3:
                decodeValue = 17;
                break;
            default:
                decodeValue = 115;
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

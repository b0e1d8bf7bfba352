/*
 * A PrivilegedAction that returns a system property whose name is produced by decodeString from a
 * constant.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class TrustManagerDebugAction implements PrivilegedAction {

    public Object run() {
        return System.getProperty(decodeString(""));
    }

    // Reverses the XOR obfuscation applied to string constants
    private static String decodeString(String to_decode) {
        // An empty input is returned as is, before any array work.
        if (to_decode.length() == 0) return to_decode;
        String last_data;
        char key;
        char[] this_string = to_decode.toCharArray();
        boolean first = true;
        int string_length = this_string.length;
        if (string_length > 1)
            first = false;
        else
            first = true;
        // The key cycles through five values by index modulo 5; for example, index 7 gives 7 % 5 =
        // 2 and key 'h'. A one-character input starts with first set, so the loop runs once, and
        // first is then cleared, so each character is XORed exactly once.
        for (int c = 0; first == true || c < string_length; c++) {
            switch (c % 5) {
                case 0:
                    key = 'I';
                    break;
                case 1:
                    key = 'p';
                    break;
                case 2:
                    key = 'h';
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = '\004';
                    break;
            }

            this_string[c] = (char) (key ^ this_string[c]);
            if (string_length == 0)
                first = true;
            else
                first = false;
        }

        last_data = new String(this_string);
        return last_data;
    }
}

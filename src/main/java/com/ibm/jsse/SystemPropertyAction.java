/*
 * Returns one system property from run(), or null when it is unset. As a PrivilegedAction it can
 * be passed to AccessController.doPrivileged, so the lookup is checked against this code's
 * permissions.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction
{

    SystemPropertyAction()
    {
    }

    public Object run()
    {
        return System.getProperty(decodeString(""));
    }

    // XORs each character with a five-character repeating key
    private static String decodeString(String original) {
        // The guard keeps the do-while from reading oc[0] of an empty string.
        if (original.length() == 0) return original;
        char[] oc = original.toCharArray();
        int len = oc.length;
        int pos = 0;
        do {
            int letter = oc[pos];

            switch (pos % 5) {
            case 0 : letter ^= 'T'; break;
            case 1 : letter ^= 'L'; break;
            case 2 : letter ^= 29; break;
            case 3 : letter ^= 'E'; break;
            default : letter ^= '['; break;
            }

            oc[pos] = (char) letter;
            pos++;
        } while (pos < len);
        return new String(oc);
    }
}

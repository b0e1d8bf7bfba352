/*
 * Reads four system properties and stores them in the caller's HashMap. As a
 * PrivilegedExceptionAction it can run under AccessController.doPrivileged, so the reads are
 * checked against this code's permissions rather than its callers'.
 */
package com.ibm.jsse;

import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;

class SystemPropertiesAction implements PrivilegedExceptionAction
{

    private final HashMap properties;

    SystemPropertiesAction(HashMap map)
    {
        // Keeps the caller's map itself, so run() writes into it and the caller reads the results
        // there.
        properties = map;
    }

    public Object run() throws Exception
    {
        properties.put(decodeString(""), System.getProperty(decodeString(""), ""));
        // There is no default here, so this entry is null when the property is unset, which
        // HashMap accepts.
        properties.put(decodeString(""), System.getProperty(decodeString("")));
        // Falls back to the platform's default key store type.
        properties.put(decodeString(""), System.getProperty(decodeString(""), KeyStore.getDefaultType()));
        properties.put(decodeString(""), System.getProperty(decodeString(""), ""));
        // The results travel in the map, not in the return value.
        return null;
    }

    // XORs each character with a five-character repeating key
    private static String decodeString(String original) {
        if (original.length() == 0) return original;
        char[] oc = original.toCharArray();
        int len = oc.length;
        int pos = 0;
        do {
            int letter = oc[pos];

            switch (pos % 5) {
            case 0 : letter ^= 'N'; break;
            case 1 : letter ^= 3; break;
            case 2 : letter ^= '\n'; break;
            case 3 : letter ^= 'z'; break;
            default : letter ^= '&'; break;
            }

            oc[pos] = (char) letter;
            pos++;
        } while (pos < len);
        return new String(oc);
    }
}

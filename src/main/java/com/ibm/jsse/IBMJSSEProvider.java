/*
 * Defines a JSSE security provider that can put itself first in the platform's provider list. The
 * static block sets the verbose flag once, at class load, from a privileged PropertyAction read.
 * The constructor registers itself through IBMProviderRegistrationAction under doPrivileged.
 * install() and setInstalled() share the installed flag.
 */
package com.ibm.jsse;

import java.security.AccessController;
import java.security.Provider;
import java.security.Security;

public final class IBMJSSEProvider extends Provider {

	private static boolean verbose = false, installed = false;

	static {
	    String verboseProp = (String) AccessController.doPrivileged(new PropertyAction());
        if (verboseProp != null)
            verbose = verboseProp.equalsIgnoreCase(decodeString(""));
    }

    static final long serialVersionUID = 5928642701023786913L;

    public IBMJSSEProvider() {
        super(decodeString(""), 1.42, decodeString(""));

        AccessController.doPrivileged(new IBMProviderRegistrationAction(this));

        if (verbose)
            System.out.println(decodeString(""));
    }

	/*
	 * Add the IBMJSSEProvider to the list of registered Providers.
	 */
	public static synchronized void install() {
		if (! installed) {
            // Position 1 is the most preferred slot, and the providers already there shift down
            // one place.
            Security.insertProviderAt(new IBMJSSEProvider(), 1);
        }
	}

	/**
	 * Sets the flag that install() tests and returns the argument unchanged.
	 */
	static boolean setInstalled(boolean inst) {
		installed = inst;
		return inst;
	}

    // XORs each character with a five-character repeating key
    private static String decodeString(String original) {
        // The early return is needed because the do-while body runs before its test, so an empty
        // array would index oc[0] and throw.
        if (original.length() == 0) return original;
        char[] oc = original.toCharArray();
        int len = oc.length;
        int pos = 0;
        do {
            int letter = oc[pos];

            // The position picks the key character, e.g. pos 7 gives 7 % 5 = 2, the third one. XOR
            // is its own inverse, so the same call encodes and decodes.
            switch (pos % 5) {
            case 0 : letter ^= 'A'; break;
            case 1 : letter ^= '='; break;
            case 2 : letter ^= '?'; break;
            case 3 : letter ^= 'T'; break;
            default : letter ^= 'P'; break;
            }

            oc[pos] = (char) letter;
            pos++;
        } while (pos < len);
        return new String(oc);
    }

}

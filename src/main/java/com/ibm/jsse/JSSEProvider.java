/*
 * Defines a second JSSE provider class built the same way as IBMJSSEProvider. It sets verbose at
 * class load from a privileged PropertyAction read. It registers itself through
 * IBMProviderRegistrationAction when constructed. install() inserts a new instance at the top of
 * the provider list unless the installed flag, set only through setInstalled, is true.
 */
package com.ibm.jsse;

import java.security.AccessController;
import java.security.Provider;
import java.security.Security;

public final class JSSEProvider extends Provider 
{
	private static boolean verbose = false, installed = false;
	
	static
	{
		String verboseProp = (String)AccessController.doPrivileged(new PropertyAction());
		if (verboseProp != null)
		  verbose = verboseProp.equalsIgnoreCase(decodeString(""));
	}
	
	static final long serialVersionUID = 9186442100988131311L;
	
	public JSSEProvider() 
	{
		super(decodeString(""), 1.42, decodeString(""));
		
		AccessController.doPrivileged(new IBMProviderRegistrationAction(this));

        if (verbose)
          System.out.println(decodeString(""));
	}

    /**
     * Add the JSSEProvider to the list of registered Providers.
     */ 
	public static synchronized void install()
	{
		if (!installed)
    {
      // Position 1 is the most preferred slot, and the providers already there shift down one
      // place.
      Security.insertProviderAt(new JSSEProvider(), 1);
    }
	}

	static boolean setInstalled(boolean inst)
	{
	// Sets the flag that install() tests and returns the argument unchanged.
	installed = inst;	
	return inst;
	}

    // XORs each character with a five-character repeating key
    private static String decodeString(String original) {
        // The do-while body runs before its test, so without this guard an empty string would
        // index oc[0] and throw.
        if (original.length() == 0) return original;
        char[] oc = original.toCharArray();
        int len = oc.length;
        int pos = 0;
        do {
            int letter = oc[pos];

            // Same scheme as the other decoders but with its own key: pos % 5 picks the key
            // character, e.g. pos 6 uses the second.
            switch (pos % 5) {
            case 0 : letter ^= ' '; break;
            case 1 : letter ^= '%'; break;
            case 2 : letter ^= 22; break;
            case 3 : letter ^= '-'; break;
            default : letter ^= 'W'; break;
            }

            oc[pos] = (char) letter;
            pos++;
        } while (pos < len);
        return new String(oc);
    }
}

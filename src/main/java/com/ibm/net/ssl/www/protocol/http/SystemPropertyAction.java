/*
 * A privileged action that returns one system property, or null when it is unset; BaseConnection's
 * static initializer runs it under AccessController to choose its stream encoding.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction
{
    public Object run() {
		return System.getProperty(decodeString(""));
	}
	/* Decode String for Obfuscation Tool */

	private static String decodeString(String strIn) {
		if (strIn.length() == 0) return strIn;
		char[] retrunvalue = strIn.toCharArray();
		int count = retrunvalue.length;
		int i = 0;
		do {
			int l;
			switch (i%5) {  
				case 0: l = 84;   break; 
				case 1: l = 43;   break; 
				case 2: l = 39;   break;
				case 3: l = 91;   break;
				default: l = 7; break; 
			} // end switch
			retrunvalue[i] ^= l;
			i++;
		} while (i < count);
		return new String(retrunvalue);
	}
}

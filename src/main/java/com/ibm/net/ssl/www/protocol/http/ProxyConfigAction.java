/*
 * A privileged action that reads system properties to decide whether proxy NTLM support is on and
 * preferred. It writes the result into ProxyNtlmAuthentication's static flags. Support is switched
 * on for one operating system prefix paired with any of three architectures and switched off when
 * a version property compares below a threshold; preference is switched off when a given property
 * is set. Only when both flags remain true does it load a native library and return a property
 * value or a default.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class ProxyConfigAction implements PrivilegedAction
{
    public Object run() {
		String osName = System.getProperty(decodeString(""));
		String osArch = System.getProperty(decodeString(""));

		if ((osName.toUpperCase().startsWith(decodeString(""))) && ((osArch.equals(decodeString(""))) || (osArch.equals(decodeString(""))) || (osArch.equals(decodeString(""))))) {
	    	ProxyNtlmAuthentication.ntlmSupported = true;
		}
		// Each stage returns null once a flag is false, so the later checks, including the library
		// load, run only while the earlier ones pass.
		if (!ProxyNtlmAuthentication.ntlmSupported) {
	    	return null;
		}


		if (System.getProperty(decodeString("")).compareTo(decodeString(""))<0) {
	    	ProxyNtlmAuthentication.ntlmSupported = false;
		}
		if (!ProxyNtlmAuthentication.ntlmSupported) {
	    	return null;
		}

		String p = System.getProperty(decodeString(""));
		if (p != null) {
	    	ProxyNtlmAuthentication.ntlmPreferred = false;
		}
		if (!ProxyNtlmAuthentication.ntlmPreferred) {
	    	return null;
		}
		// loadLibrary throws UnsatisfiedLinkError when the library cannot be found, and that error
		// propagates out of run.
		System.loadLibrary(decodeString("")); 
		p = System.getProperty(decodeString(""));
		if (p == null) {
	    	return decodeString("");
		} else {
	    	return p;
		}
	}
	/* Decode String for Obfuscation Tool */

	private static String decodeString(String strIn) {
		// XORs each character with one of five constants chosen by its position modulo 5; empty
		// input is returned unchanged.
		if (strIn.length() == 0) return strIn;
		char[] retrunvalue = strIn.toCharArray();
		int count = retrunvalue.length;
		int i = 0;
		do {
			int l;
			switch (i%5) {  
				case 0: l = 27;   break; 
				case 1: l = 62;   break; 
				case 2: l = 57;   break;     
				case 3: l = 106;   break; 
				default: l = 57; break; 
			} // end switch
			retrunvalue[i] ^= l;
			i++;
		} while (i < count);
		return new String(retrunvalue);
	}
}

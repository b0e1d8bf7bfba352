package com.ibm.jsse;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.HashMap;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager factory that, when initialized without a key store,
 * loads a default key store from the configured properties or from
 * one of two default file locations.
 */

public final class CustomTrustManagerFactory extends TrustManagerFactorySpi {


    // the underlying KeyStoreTrustManager
    private X509TrustManager trustManager;


    /**
     * If debugging is enabled.
     */
    private static boolean debug;

    /*
     * Determine if debugging is enabled.
     */
    static {
        // will return null if not set.
        String property = (String)AccessController.doPrivileged(
		new SystemPropertyAction());
	if (property != null) {
            debug = property.equalsIgnoreCase(decodeString(""));
        }
    }

    /**
     * Initialize this TrustManagerFactory.
     *
     * @param ks the KeyStore that provides the certificate
     *           information for this TrustManagerFactory; if null,
     *           the default key store is loaded.
     *
     * @exception KeyStoreException if thrown by subclass.
     */
    protected void engineInit(KeyStore ks) throws KeyStoreException {
	if (ks == null) {
	    try {
		ks = loadKeyStore();
	    } catch (Exception e) {
		if (debug) {
                    System.out.println(decodeString("") + e.getMessage());
                }
		throw new RuntimeException(e.getMessage());
	    }
	}
	trustManager = new KeyStoreTrustManager(ks);
    }

    /**
     * Not supported: always throws.
     *
     * @param spec an object that provides provider specific parameters.
     *
     * @exception InvalidAlgorithmParameterException always.
     */
    protected void engineInit(ManagerFactoryParameters spec)
                                           throws InvalidAlgorithmParameterException {
	throw new InvalidAlgorithmParameterException(decodeString(""));
    }

    /**
     * Get the current Trust Manager.
     *
     * @return the current Trust Manager.
     */
    protected TrustManager [] engineGetTrustManagers () {
	return new TrustManager [] {trustManager};
    }


    //
    // Privileged file helper methods.
    //

    static boolean fileExists(File file) {
	return (Boolean)AccessController.doPrivileged(
	    new FileExistsAction(file));
    }

    static String fileToUrlString(File file) throws Exception {
	return (String)AccessController.doPrivileged(
	    new FileToUrlAction(file));
    }

    static InputStream openUrlStream(URL url) throws Exception {
	return (InputStream)AccessController.doPrivileged(
	    new OpenUrlStreamAction(url));
    }

    static KeyStore loadKeyStore() throws Exception {
	InputStream inStream = null;
	URL url = null;
	KeyStore ks = null;
	HashMap properties = new HashMap();
	String fileSep = File.separator;
	AccessController.doPrivileged(
	    new SystemPropertiesAction(properties));

	String storeLocation = (String)properties.get(decodeString(""));

	/*
	 * No location configured: look for the default key store file
	 * in two directories below the configured base directory.
	 */
	if (storeLocation.length() == 0 ) {
	    String jsseDir = (String)properties.get(decodeString(""));

	    File firstCandidate = new File(jsseDir + fileSep + decodeString("") + 
		    fileSep + decodeString("") + 
		    fileSep + decodeString(""));
	    if (fileExists(firstCandidate))
	    {
		storeLocation = firstCandidate.getPath();
	    }
	    else 
	    {
		File secondCandidate = new File(jsseDir + fileSep + decodeString("") + 
			fileSep +  decodeString("") + 
			fileSep + decodeString(""));
		if(fileExists(secondCandidate)) 
		{
		    storeLocation = secondCandidate.getPath();
		} 
		else 
		{
		    throw new Exception(decodeString("") + secondCandidate);
		}
	    } 
	}

	// The location is either a URL or a file path.
	try 
	{
	    url = new URL(storeLocation);
	}
	catch (MalformedURLException mue) 
	{
	    File file = new File(storeLocation);
	    if(fileExists(file)) 
	    {
		url = new URL(decodeString("") + fileToUrlString(file));
	    } 
	    else 
	    {
		throw new Exception(decodeString("") + file);
	    }
	}
	inStream = openUrlStream(url);

	/* Load the keystore. */
	char passPhrase[] = null;
	String keyStoreType = (String)properties.get(decodeString(""));

	if (debug) 
	{
	    System.out.println(decodeString("") + storeLocation);
	    System.out.println(decodeString("") + keyStoreType);
	}
	if (keyStoreType.length() != 0) 
	{
	    if (debug) 
	    {
		System.out.println(decodeString(""));
	    }
	    ks = KeyStore.getInstance(keyStoreType);

	    String pass = 
		(String)properties.get(decodeString(""));
	    if (pass.length() != 0) passPhrase = pass.toCharArray();
	    ks.load(inStream, passPhrase);

	    // clear password from heap immediately
	    if (passPhrase != null) {
		for (int i = 0; i < passPhrase.length; i++)
		{
		    passPhrase[i] = 0;
		}
	    }
	}

	if (inStream != null) 
	{
		inStream.close();
	}

	return ks;
    }

    // Decodes an obfuscated string literal (XOR with a repeating 5-value key).
        private static String decodeString(String str) {
        if (str.length() == 0) return str;
        char chars[] = str.toCharArray();
        int loop = 0;
        do {
                char ch = chars[loop];
                int key;
                switch(loop % 5) {
                case 0:
                    key = 116;
                    break;

                case 1:
                    key = 33;
                    break;

                case 2:
                    key = 43;
                    break;

                case 3:
                    key = 108;
                    break;

                default:
                    key = 66;
                    break;
                }
                chars[loop] = (char)(ch ^ key);
                loop++;
        } while(loop < chars.length);
        return new String(chars);
    }
}

/*
 * Implements SSLContextSpi on top of one JsseContext held in config. engineInit fills it with key
 * managers, trust managers and randomness, and loadKeyStore adds key stores of several kinds to
 * it. Socket factories receive the object returned by config.clone(), while the two session
 * contexts are handed out as config's own fields. SSLEngine creation throws
 * UnsupportedOperationException, and a privileged PropertyAction read sets verbose once at class
 * load.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLContextImpl extends SSLContextSpi {

	/**
	 * Every engine method works on this one context, and it is assigned only by the constructors.
	 */
	JsseContext config;

	private static boolean verbose = false;

	static {
	    String verboseProp = (String) AccessController.doPrivileged(new PropertyAction());
        if (verboseProp != null)
            verbose = verboseProp.equalsIgnoreCase(decodeString(""));
    }

    public SSLContextImpl() {
        super();
        config = new JsseContext();
    }

	public SSLContextImpl(int forceVersion) { 
		super();
		// forceVersion is passed straight to JsseContext, which decides how it is used.
		config = new JsseContext(forceVersion);
	}

	protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random)
		throws KeyManagementException
	{
		// A TrustManagerFactory initialized with a null KeyStore supplies the default trust
		// managers. Any failure there is swallowed, leaving tm null for config.init.
		if (tm == null) { // fall back to the default trust managers
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(decodeString(""));
				tmf.init((KeyStore)null);
				tm = tmf.getTrustManagers();
			}
			catch (Exception e) { /* falls through to tm = null */ }
		}

		config.init(km, tm, random);
	}

    /*
     * Load a key store of the given type from the given path into the context.
     */
	protected void loadKeyStore(String type, String url, String password) throws KeyManagementException {
		File file;
		FileInputStream inputStream = null;
		try {
			// Dispatches on type. The first two kinds read the whole file into memory and parse
			// the bytes, while the third and fourth hand the path to a class that opens it itself.
			// Only the second and third use password.
			if(type.equals(decodeString(""))) {
				file = new File(url);
				// The buffer is sized from File.length() cast to int.
				byte[] encoded = new byte[(int)file.length()];
				inputStream = new FileInputStream(file);
				inputStream.read(encoded);
				com.ibm.sslite.SslLiteKeyStore keyStore = new com.ibm.sslite.SslLiteKeyStore();
				keyStore.loadEntries(encoded);
				config.addKeyStore(keyStore);
			} else if(type.equals(decodeString(""))) {
				file = new File(url);
				byte[] encoded = new byte[(int)file.length()];
				inputStream = new FileInputStream(file);
				inputStream.read(encoded);
				com.ibm.sslite.PasswordKeyStore keyStore = new com.ibm.sslite.PasswordKeyStore();
				keyStore.loadEntries(encoded, password);
				config.addKeyStore(keyStore);
			}  else if(type.equals(decodeString(""))) {
				com.ibm.sslite.FileKeyStore keyStore = new com.ibm.sslite.FileKeyStore(url);
				keyStore.open(password);
				config.addKeyStore(keyStore);
			} else if(type.equals(decodeString("")))
			{
				com.ibm.sslite.KeyFileLoader loader = new com.ibm.sslite.KeyFileLoader(url); 
				loader.load();
				config.addKeyStore(loader);
			} else if(!type.equals("")) {
				throw new KeyManagementException(decodeString("") + type);
			} else throw new KeyManagementException(decodeString(""));
			
			/* close up a possibly opened stream */
			if(inputStream != null) {
				try {
					inputStream.close();
				}
				catch(Throwable t) {	}
			}
		}
		catch(NullPointerException e) {
			// Each failure becomes a KeyManagementException, and the message built depends on
			// whether the cause carries one.
			if(e.getMessage() != null) {
				throw new KeyManagementException(decodeString("")
						+ e.getMessage() + decodeString(""));
			}
			throw new KeyManagementException(decodeString(""));
		}
		catch(FileNotFoundException e) {
			// This handler has to come before the IOException one because FileNotFoundException is
			// a subclass. In the other order the compiler rejects it as unreachable.
			if(e.getMessage() != null) 
				throw new KeyManagementException(decodeString("") + e);
			else 
				throw new KeyManagementException(decodeString("") + url + decodeString(""));
		}
		catch(IOException e) {
			if(e.getMessage() != null)
				throw new KeyManagementException(decodeString("") + e + decodeString("")+ url);
			else 
				throw new KeyManagementException(decodeString("")+ url);
		}
		catch(com.ibm.sslite.SslLiteAlertException e) {
			throw new KeyManagementException(decodeString("") + e);
		}
		catch(KeyManagementException e) {
			// Also catches the KeyManagementExceptions thrown inside the try, including the two
			// for unknown or empty types, and throws a new one with a prefixed message.
			if(e.getMessage() != null) {
				throw new KeyManagementException(decodeString("")
						+ e.getMessage());
			}
			throw new KeyManagementException(decodeString(""));
		}
	}
	
	protected SSLSocketFactory engineGetSocketFactory() {
		try {
			// Each factory is given the result of config.clone() rather than config itself. On
			// CloneNotSupportedException the trace is printed and null is returned.
			return new JSSESocketFactory((JsseContext)config.clone());
		} catch(CloneNotSupportedException e) { 
			e.printStackTrace();
			return null;
		}
	}

	protected SSLServerSocketFactory engineGetServerSocketFactory() {
		try {
			return new JSSEServerSocketFactory((JsseContext)config.clone());
		} catch(CloneNotSupportedException e) { 
			e.printStackTrace(); 
			return null;
		}
	}

	/*
	 * This provider's connections are sockets; it makes no SSLEngine.
	 */
	protected SSLEngine engineCreateSSLEngine() {
		throw new UnsupportedOperationException();
	}

	protected SSLEngine engineCreateSSLEngine(String host, int port) {
		throw new UnsupportedOperationException();
	}

	protected SSLSessionContext engineGetClientSessionContext() { 
		// Returns config's field directly, so every caller gets the same session context object
		// the context holds.
		return config.clientSessionContext; 
	}

	protected SSLSessionContext engineGetServerSessionContext() { 
		return config.serverSessionContext; 
	}

	protected final static int VERSION_UNSET = 0;
	protected static final int SESSION_TIMEOUT = 20, CLIENT_CACHE_SIZE = 30, SERVER_CACHE_SIZE = 31, MIN_CACHE_SIZE = 10;

    // XORs each character with a five-character repeating key
    private static String decodeString ( String in ) {
        if (in.length() == 0) return in;
        char[] cha = in.toCharArray();
        int len = cha.length;
        int pos = 0;
        do {
            char clid1 = cha[ pos ];
            // pos % 5 selects one of five key characters. Empty input has already returned at the
            // guard, which is needed because the do-while would otherwise read cha[0].
            switch (pos % 5) {
            case 0 :
                clid1 ^= 19;
                break;
            case 1 :
                clid1 ^= '.';
                break;
            case 2 :
                clid1 ^= 'O';
                break;
            case 3 :
                clid1 ^= 21;
                break;
            default :
                clid1 ^= '_';
            }
            cha[ pos ] = clid1;
            pos++;
        } while (pos < len);
        return new String( cha );
    }
}

package com.ibm.jsse;

import com.ibm.security.x509.X500Name;
import com.ibm.sslite.PrivateKeyOperations;
import com.ibm.sslite.SessionContext;
import com.ibm.sslite.SslEngineBase;
import com.ibm.sslite.SslLiteAlertException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

final class ManagerAdapter extends SessionContext
{
	private X509KeyManager keyManager;
	private X509TrustManager trustManager;
	private SecureRandom random;
    private static boolean debug = false;

    
    static
    {
        String debugProperty = (String) AccessController.doPrivileged
                            (new PropertyAction());
                            
        if(debugProperty != null) {
            debug = debugProperty.equalsIgnoreCase(decrypt(""));
        }
    }
    
	ManagerAdapter(X509KeyManager keyManager, X509TrustManager trustManager, SecureRandom random)
	{
		this.keyManager = keyManager;
		this.trustManager = trustManager;
		this.random = random;
	}
	
	
	/**
	 * Convert an internal certificate chain representation to an array of
	 * certificates.
	 *
	 * @param chain The certificate chain to convert.
	 * @return The converted X.509 certificate chain.
	 */
	X509Certificate[] toX509Certificates(SslEngineBase chain)
	{
		X509Certificate[] certs;
		int count = 0;
		SslEngineBase current;
		SslEngineBase next;
				
		// Count the number of certificates in the chain
		if((chain != null))
		{
			count = 1;
			current = chain;
			while((next = current.getNext()) != null && current != next)
			{
				count++;
				current = next;
			}
			
			// Convert the bytes in each certificate into a usable X509 certificate
			certs = new X509Certificate[count];
			try
			{
				CertificateFactory x509Factory =
					CertificateFactory.getInstance(decrypt(""));
				for(int i = 0; i < count; i++)
				{
					certs[i] = (X509Certificate) x509Factory.generateCertificate
							(new ByteArrayInputStream(chain.getEncoded()));
					chain = chain.getNext();
				}
			}
			catch (Exception e)
			{
				certs = null;
			}
		}
		else certs = null;
		
		return certs;
	}	
	
	
	/**
	 * Convert an internal certificate chain representation to an array of
	 * certificates.
	 *
	 * @param chain The certificate chain to convert.
	 * @return The converted X.509 certificate chain.
	 */
	Certificate[] toCertificates(SslEngineBase chain)
	{
		Certificate[] certs;
		int count = 0;
		SslEngineBase current;
		SslEngineBase next;
				
		// Count the number of certificates in the chain
		if((chain != null))
		{
			count = 1;
			current = chain;
			while((next = current.getNext()) != null && current != next)
			{
				count++;
				current = next;
			}
			
			// Convert the bytes in each certificate into a usable X509 certificate
			certs = new Certificate[count];
			try
			{
				for(int i = 0; i < count; i++)
				{
					certs[i] = (X509Certificate) 
                             CertificateFactory.getInstance(decrypt(""))
                             .generateCertificate(new ByteArrayInputStream(chain.getEncoded()));
                    
					chain = chain.getNext();
				}
			}
			catch (CertificateException e)
			{
				certs = null;
			}
		}
		else certs = null;
		
		return certs;
	}


	/**
	 * Loads a certificate chain (including the private key) for an alias from
	 * the KeyManager.  If the private key's encoding format is one of the
	 * recognized formats, the encoded key is used directly; otherwise the key
	 * is wrapped in a PrivateKeyOperations chain.
	 *
	 * @param alias  The key entry to select.
	 * @return The newly loaded certificate chain, or null if it cannot be built.
	 */
	SslEngineBase loadAliasChain(String alias)
	{
        String[] keyTypes = new String[] {decrypt(""), decrypt("")};
		int index;
		SslEngineBase chain = null;
		SslEngineBase newCert;	        
        X509Certificate[] certChain = keyManager.getCertificateChain(alias);
        PrivateKey privateKey = keyManager.getPrivateKey(alias);
		
	    try
		{	    
            if (certChain == null || privateKey == null) return null;
            
            try {
                if (privateKey.getFormat().equals(decrypt("")) ||
                    privateKey.getFormat().equals(decrypt("")) ) 
                {
                    for(index = 0; index < certChain.length; index++)
                    {
                        if(index == 0)   // The leaf node contains the private key
                        {
                            chain = new SslEngineBase(certChain[0].getEncoded(), 
                                                      privateKey.getEncoded(), null);
                        }
                        else
                        {
                            newCert = new SslEngineBase(certChain[index].getEncoded(), 
                                                   null);

                            if(newCert.appendTo(chain, false) == false) {
                                // invalid certificate chain
                                return null;
                            }
                        }
                    }
                    return chain;
                }
            }
            catch (Exception e) { }
            
            
    		for(index = 0; index < certChain.length; index++)
    		{
    		    if(index == 0)   // The leaf node contains the private key
    		    {
                    chain = new PrivateKeyOperations(certChain[0].getEncoded(), 
                                                     null, privateKey, keyTypes);
    		    } 
    		    else
    		    {
    		        newCert = new SslEngineBase(certChain[index].getEncoded(), null);
                    if( newCert.appendTo(chain, false) == false ) 
                        return null;
    		    }
    		}
		}
		catch (Exception e)
		{
			return null;
		}

		return chain;
	}
	

	/**
	 * Generates some random bytes.
	 *
	 * @param length The number of bytes to generate in the random array.
	 * @return The random bytes, or null if no random source is set.
	 */
	public byte[] randomBytes(int length)
	{
		byte[] rndBytes;
        if (random == null)
        {
            return null;
        }
        
        rndBytes = new byte[length];
		random.nextBytes(rndBytes);
        return rndBytes;
	}
	
	
	/**
	 * Chooses a certificate chain that matches one of the issuer/CA
	 * indicated in the DistinguishedNames buffer supplied.
	 *
	 * @param distinguishedNames Names of the issuers found during the handshake.
	 * @param index The offset into the array where the names start.
	 * @param length The length of the names in the array.
	 * @param keyType The type of key that is required.
	 * @param serverDecision True to choose a server alias, false to choose a client alias.
	 * @return The certificate chain or null if none found.
	 */
	public SslEngineBase[] chooseAliases(byte[] distinguishedNames, int index, 
			int length, int keyType, boolean serverDecision)
	{

        if (keyManager == null) return null;

		int nameLength;
		int offset = 0;
		byte[] issuerBuffer;
		X500Name issuer = null;
		X500Name[] issuers = null;
		String[] keyTypes = null;

		List issuerList = new ArrayList();
		if(distinguishedNames != null && length > 0)
		{
			do
			{
				nameLength = readUnsignedShort(distinguishedNames, offset + index);
				offset += 2;
				
				if(length - offset < nameLength || nameLength < 0)
					break;

				System.arraycopy(distinguishedNames, offset + index, issuerBuffer = new byte[nameLength], 0, nameLength);
				offset += nameLength;
				try
				{
					issuer = new X500Name(issuerBuffer);
                    if (debug) System.out.println(decrypt("") + issuer);
				}
				catch (IOException e)
				{
                    if (debug) {
                        System.out.println(decrypt(""));
                    }
					throw new SslLiteAlertException(2);
				}
				issuerList.add(issuer);
			}
			while(offset + 5 < length);
			if(offset != length)
			{
                if (debug) {
                    System.out.println(decrypt(""));
                }
				throw new SslLiteAlertException(2);
			}
			issuers = (X500Name[]) issuerList.toArray(new X500Name[issuerList.size()]);
		}
	
        keyTypes = new String[1];
        keyTypes[0] = (keyType == 1) ? decrypt("") :
                                       decrypt("");
    
        
		String alias = (serverDecision) ? keyManager.chooseServerAlias(keyTypes[0], issuers, null) :  
		                                  keyManager.chooseClientAlias(keyTypes, issuers, null);

		SslEngineBase[] certificates = new SslEngineBase[1];
		certificates[0] = loadAliasChain( alias );
		
		return certificates;
	}

	
	/**
	 * Chooses a certificate chain that has the specified key type.
	 *
	 * @param keyType The type of key that is required.
	 * @param isDHKey2KeyEnc Not used here.
	 * @param serverDecision True to choose a server alias, false to choose a client alias.
	 * @return The certificate chain or null if none found.
	 */
	public SslEngineBase chooseAlias(
			int keyType,
			boolean isDHKey2KeyEnc,
			boolean serverDecision)
	{
	    
        if (keyManager == null) return null;
	    
        String serverKeyType = (keyType == 1)?decrypt(""):
                                         decrypt("");
    
        String[] clientKeyTypes = new String[1];
    
        clientKeyTypes[0] = (keyType == 1)?decrypt(""):
                                     decrypt("");

		String alias = (serverDecision) ? keyManager.chooseServerAlias(serverKeyType, null, null) :
		                                  keyManager.chooseClientAlias(clientKeyTypes, null, null);

		return loadAliasChain(alias);
	}
	
	
	/**
	 * Verifies a certificate chain using the trust manager.
	 *
	 * @param chain The certificate chain to verify.
	 * @param serverChain True to check the chain as a server chain, false to check it as a client chain.
	 * @return True if the certificate chain is verified, false otherwise.
	 */
	public boolean verifyChain(SslEngineBase chain, boolean serverChain)
	{
	    if (trustManager == null) return false;
	    
		X509Certificate[] certs = toX509Certificates(chain);
		
		try
		{
			if(serverChain)
			{
				trustManager.checkServerTrusted(certs, decrypt(""));
			}
			else
			{
				trustManager.checkClientTrusted(certs, decrypt(""));
			}
		}
		catch (Exception e)
		{
            return false;
		}

		return true;
	}
	
	
	/**
	 * Gets all the accepted issuer certificates from the trust manager.
	 *
	 * @return The encoded issuers.
	 */
	public byte[] encodeAcceptedIssuers()
	{
	    if (trustManager == null) return null;

		X509Certificate[] acceptedIssuers = trustManager.getAcceptedIssuers();
		SessionContext context = new SessionContext();
		
		for(int i = 0; i < acceptedIssuers.length; i++)
		{		
		    try {
				SslEngineBase entry =
						context.createEntry(
								new SslEngineBase(
										acceptedIssuers[i].getEncoded(),
										null),
								null);
				context.addEntry(entry, 1);
			} catch (Exception e) { }
		}
		
		return context.encodeAcceptedIssuers();
	}
	
    /**
     * Read an unsigned short from an array.
     *
     * @param buffer The array to extract the short from.
     * @param index The start of the short in the array.
     * @return The short value as an integer.
     */
    static final int readUnsignedShort(byte[] buffer, int index)
    {
        return ((buffer[index] & 0xff) << 8) | (buffer[index + 1] & 0xff);
    }

    /**
     * Decodes an obfuscated string constant.
     *
     * @param pwd the obfuscated string to be decoded.
     */
    private static String decrypt( String pwd ){
        if (pwd.length() == 0) return pwd;
        char key;
        char chars[] = pwd.toCharArray();
        for (int i = 0, count =chars.length; 
                true; 
                i++, count--) 
        {
            // XORing the character.
            switch (i%5) {
                case 0 : key = (char) 9;  break;
                case 1 : key = (char) 74; break;
                case 2 : key = (char) 55; break;
                case 3 : key = (char) 15; break;
                default: key = (char) 41; break;    
            }
            chars[i] = (char)(chars[i] ^ key);
            
            // the looping exit condition.
            if (count == 1)
                break;
        }
        return new String(chars);
    }
}

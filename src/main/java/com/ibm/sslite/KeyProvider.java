package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

//=============================================================================
/**
 *  A store over a java.security.KeyStore: its key entries become chains
 *  whose keys are read from the KeyStore when first used, its certificate
 *  entries trusted certificates.
 */
public class KeyProvider extends KeyStoreBase
{
    /** The name of the JCA provider that holds the keys. */
    String providerName;

    private KeyStore keyStore;

    /**
     * Reads a key store file of the platform's default type (PKCS#12).
     */
    void load( InputStream in, String password ) throws IOException
    {
        char[] secret = password == null ? null : password.toCharArray();
        try
        {
            KeyStore store = KeyStore.getInstance( KeyStore.getDefaultType() );
            store.load( in, secret );
            loadKeyStore( store, secret, null );
        }
        catch ( GeneralSecurityException e )
        {
            throw new SslLiteAlertException( SslLiteAlertException.CODE_M );
        }
    }

    /**
     * Takes the entries of a loaded key store.
     *
     * @param password     the password of its keys
     * @param jceProvider  the provider through which the keys sign, or
     *                     null for the key store's
     */
    public void loadKeyStore( KeyStore store, char[] password,
                              String jceProvider )
    throws GeneralSecurityException
    {
        keyStore = store;
        providerName = store.getProvider().getName();
        String[] providers =
            jceProvider == null ? null : new String[] { jceProvider };

        Enumeration aliases = store.aliases();
        while ( aliases.hasMoreElements() )
        {
            String alias = (String) aliases.nextElement();
            if ( store.isKeyEntry( alias ) )
            {
                Certificate[] chain = store.getCertificateChain( alias );
                PrivateKeyOperations leaf = new PrivateKeyOperations(
                    chain[ 0 ].getEncoded(), alias, null, providers );
                leaf.store = this;
                leaf.keyHandle = password;
                for ( int i = 1; i < chain.length; i++ )
                    new SslEngineBase( chain[ i ].getEncoded(), null )
                        .appendTo( leaf, false );
                addEntry( leaf, 0 );
            }
            else
            {
                addEntry( createEntry( new SslEngineBase(
                    store.getCertificate( alias ).getEncoded(), null ),
                    alias ), 1 );
            }
        }
    }

    /**
     * @param keyHandle  the key's password
     * @param alias      the key's alias
     * @return the key, or null if the store cannot give it
     */
    PrivateKey getPrivateKey( Object keyHandle, String alias )
    {
        try
        {
            return (PrivateKey) keyStore.getKey( alias, (char[]) keyHandle );
        }
        catch ( GeneralSecurityException e )
        {
            return null;
        }
    }
}

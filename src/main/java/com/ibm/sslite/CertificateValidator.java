package com.ibm.sslite;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Enumeration;

//=============================================================================
/**
 *  Decides whether a peer's certificate chain ends at a trusted certificate.
 */
public class CertificateValidator extends KeyStoreBase
{
    /**
     * Trusts the certificate entries of the given key store.
     *
     * @param keyStore  the store
     * @param alias     the one entry to load, or null for all
     */
    public void loadKeyStore( KeyStore keyStore, String alias )
    throws GeneralSecurityException
    {
        Enumeration aliases = keyStore.aliases();
        while ( aliases.hasMoreElements() )
        {
            String name = (String) aliases.nextElement();
            if ( keyStore.isCertificateEntry( name ) &&
                    ( alias == null || alias.equals( name ) ) )
                addEntry( createEntry( new SslEngineBase(
                    keyStore.getCertificate( name ).getEncoded(), null ),
                    name ), 1 );
        }
    }

    /**
     * @param certificate  the leaf of a linked chain
     * @param serverMode   true if the chain is a server's
     * @return true if the chain ends at a trusted certificate
     */
    public boolean isTrusted( ChainCertificate certificate,
                              boolean serverMode )
    {
        return verifyChain( certificate, serverMode );
    }
}

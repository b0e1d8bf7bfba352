package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

//=============================================================================
/**
 *  A node of a certificate chain: one DER-encoded certificate, optionally
 *  its PKCS#8-encoded private key, and a link to the next certificate
 *  toward the root.
 */
public class SslEngineBase
{
    byte[] encoded;
    byte[] keyBytes;
    String label;
    SslEngineBase nextCert;

    /** The kind of entry; 0 for a certificate. */
    int entryType;

    /** The use a key store gave the entry; 1 for a trusted certificate. */
    int mark;

    Vector keys = new Vector();
    private X509Certificate certificate;

    //=========================================================================
    //
    //  Constructors
    //
    //=========================================================================
    public SslEngineBase( byte[] cert, byte[] pkcs8Key, String label )
    {
        this.encoded = cert;
        this.keyBytes = pkcs8Key;
        this.label = label;
    }

    public SslEngineBase( byte[] cert, String label )
    {
        this( cert, null, label );
    }

    //=========================================================================
    //
    //  Chain navigation
    //
    //=========================================================================
    public SslEngineBase next()
    {
        return nextCert;
    }

    public SslEngineBase getNext()
    {
        return nextCert;
    }

    public byte[] getEncoded()
    {
        return encoded;
    }

    /**
     * Appends this certificate to the end of the given chain, as the issuer
     * of its last certificate.
     *
     * @param chain   the chain to extend
     * @param verify  true to check the last certificate's signature too
     * @return false if this certificate did not issue the last one
     * @throws CertificateChainException if the signature does not verify
     */
    public boolean appendTo( SslEngineBase chain, boolean verify )
    {
        SslEngineBase last = chain;
        while ( last.nextCert != null )
            last = last.nextCert;

        if ( !last.namesIssuer( this ) )
            return false;
        if ( verify && !last.signedBy( this ) )
            throw new CertificateChainException( 10 );

        last.nextCert = this;
        return true;
    }

    //=========================================================================
    //
    //  Package methods
    //
    //=========================================================================
    X509Certificate certificate()
    {
        if ( certificate == null )
        {
            try
            {
                certificate = (X509Certificate) CertificateFactory
                    .getInstance( "X.509" ).generateCertificate(
                        new ByteArrayInputStream( encoded ) );
            }
            catch ( CertificateException e )
            {
                throw new CertificateChainException( 23 );
            }
        }
        return certificate;
    }

    /**
     * @return true if this certificate names the other's subject as issuer
     */
    boolean namesIssuer( SslEngineBase issuer )
    {
        return certificate().getIssuerX500Principal().equals(
            issuer.certificate().getSubjectX500Principal() );
    }

    boolean signedBy( SslEngineBase issuer )
    {
        try
        {
            certificate().verify( issuer.certificate().getPublicKey() );
            return true;
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    byte[] encodeCertificate()
    {
        return encoded;
    }

    KeyEntry[] getKeys()
    {
        KeyEntry[] result = new KeyEntry[ keys.size() ];
        keys.copyInto( result );
        return result;
    }
}

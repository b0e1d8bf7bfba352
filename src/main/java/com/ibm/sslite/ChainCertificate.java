package com.ibm.sslite;

//=============================================================================
/**
 *  A certificate of a peer's chain, linked to the certificates it issued.
 */
public class ChainCertificate extends SslEngineBase
{
    public ChainCertificate( byte[] cert, String label )
    {
        super( cert, label );
    }

    /**
     * Links this certificate as the issuer at the end of the subject's chain.
     *
     * @throws CertificateChainException (reason 2) if it is not the issuer
     */
    public void linkCertificate( ChainCertificate subject, boolean verify )
    {
        if ( !appendTo( subject, verify ) )
            throw new CertificateChainException( 2 );
    }
}

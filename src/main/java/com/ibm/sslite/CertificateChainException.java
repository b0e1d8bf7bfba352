package com.ibm.sslite;

//=============================================================================
/**
 *  Thrown when a certificate chain cannot be built: reason 2 when a
 *  certificate did not issue the next, 10 when a signature does not
 *  verify, 23 when a certificate cannot be parsed.
 */
public class CertificateChainException extends SslLiteException
{
    public CertificateChainException( int reason )
    {
        super( reason );
    }
}

package com.ibm.sslite;

//=============================================================================
/**
 *  A private key (PKCS#8) and the certificate (DER) it belongs to.
 */
public class KeyEntry
{
    byte[] certificate;
    byte[] keyBytes;

    /** True if serialize() keeps this key. */
    boolean persistent;

    public KeyEntry( byte[] certificate, byte[] pkcs8Key )
    {
        this.certificate = certificate;
        this.keyBytes = pkcs8Key;
    }

    /**
     * @return a DER SEQUENCE of the certificate and the key
     */
    byte[] encodeKey()
    {
        return BinaryCodec.sequence( certificate, keyBytes );
    }
}

package com.ibm.sslite;

import java.security.MessageDigest;

//=============================================================================
/**
 *  The Windows certificate store, read through MSCAPI's native library;
 *  its keys stay in the store and sign there (NativeSignatureEngine).
 */
public class KeyFileLoader extends KeyStoreBase
{
    private static final int MAX_CERTS = 256;
    private static final int KEY_MATERIAL_LENGTH = 48;

    /**
     * @param url  names the store for the caller; MSCAPI reads the
     *             current user's store
     */
    public KeyFileLoader( String url )
    {
    }

    /**
     * Adds the certificates of the store, which MSCAPI returns as
     * consecutive DER certificates.
     *
     * @throws SslLiteAlertException if the native library is absent or
     *         the store cannot be read
     */
    public void load()
    {
        if ( MSCAPI.loadFailed )
            throw new SslLiteAlertException( SslLiteAlertException.CODE_O );
        try
        {
            byte[] certs = MSCAPI.queryCerts( MAX_CERTS );
            for ( int offset = 0; offset < certs.length; )
            {
                int end = BinaryCodec.endOf( certs, offset );
                byte[] cert = new byte[ end - offset ];
                System.arraycopy( certs, offset, cert, 0, cert.length );
                addEntry( new NativeSignatureEngine( this, cert, null,
                              new byte[][] { cert } ), 0 );
                offset = end;
            }
        }
        catch ( Exception e )
        {
            throw new SslLiteAlertException( SslLiteAlertException.CODE_M );
        }
    }

    /**
     * Signs a digest with the key of the store's certificate.
     *
     * @param algorithm  the CryptoAPI hash algorithm (CALG_...)
     */
    static byte[] sign( byte[] digest, int offset, int length,
                        NativeSignatureEngine key, int algorithm )
    throws Exception
    {
        return MSCAPI.sign( thumbprint( key ), key.keyName, algorithm,
                            digest, offset, length );
    }

    static byte[] generateKeyMaterial( NativeSignatureEngine key )
    throws Exception
    {
        return MSCAPI.generateRandom( key.keyName, KEY_MATERIAL_LENGTH );
    }

    /**
     * @return the SHA-1 hash of the certificate in hexadecimal, by which
     *         the store finds it
     */
    private static String thumbprint( NativeSignatureEngine key )
    throws Exception
    {
        byte[] hash = MessageDigest.getInstance( "SHA-1" ).digest(
            key.certChain[ 0 ] );
        StringBuffer hex = new StringBuffer();
        for ( int i = 0; i < hash.length; i++ )
            hex.append( Integer.toHexString( (hash[ i ] & 0xff) | 0x100 )
                        .substring( 1 ) );
        return hex.toString();
    }
}

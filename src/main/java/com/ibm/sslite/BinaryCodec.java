package com.ibm.sslite;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

//=============================================================================
/**
 *  Byte-level helpers: text, integers, DER framing and digests.
 */
final class BinaryCodec
{
    /** MD5 then SHA-1 of the same data, as TLS 1.0 signs with RSA. */
    static final int COMBINED = ProtocolRecord.DIGEST_MD5_SHA1;

    private BinaryCodec()
    {
    }

    static byte[] toBytes( String s )
    {
        try
        {
            return s.getBytes( "UTF-8" );
        }
        catch ( UnsupportedEncodingException e )
        {
            throw new SslLiteException( SslLiteException.CODE_B );
        }
    }

    static void putInt( int value, byte[] buffer, int offset )
    {
        buffer[ offset ] = (byte) (value >> 24);
        buffer[ offset + 1 ] = (byte) (value >> 16);
        buffer[ offset + 2 ] = (byte) (value >> 8);
        buffer[ offset + 3 ] = (byte) value;
    }

    static int getInt( byte[] buffer, int offset )
    {
        return ((buffer[ offset ] & 0xff) << 24) |
               ((buffer[ offset + 1 ] & 0xff) << 16) |
               ((buffer[ offset + 2 ] & 0xff) << 8) |
               (buffer[ offset + 3 ] & 0xff);
    }

    /**
     * @return the offset of the contents of the DER element at offset
     */
    static int contentsOf( byte[] der, int offset )
    {
        int length = der[ offset + 1 ] & 0xff;
        return offset + 2 + (length > 0x7f ? length & 0x7f : 0);
    }

    /**
     * @return the offset just past the DER element that starts at offset
     */
    static int endOf( byte[] der, int offset )
    {
        int start = contentsOf( der, offset );
        int length = der[ offset + 1 ] & 0xff;
        if ( length > 0x7f )
        {
            length = 0;
            for ( int i = offset + 2; i < start; i++ )
                length = (length << 8) | (der[ i ] & 0xff);
        }
        return start + length;
    }

    /**
     * @return a DER SEQUENCE holding the two DER elements
     */
    static byte[] sequence( byte[] first, byte[] second )
    {
        int length = first.length + second.length;
        int n = length < 0x80 ? 0 : length < 0x100 ? 1 : length < 0x10000 ? 2 : 3;
        byte[] result = new byte[ 2 + n + length ];
        result[ 0 ] = 0x30;
        result[ 1 ] = (byte) (n == 0 ? length : 0x80 | n);
        for ( int i = 0; i < n; i++ )
            result[ 2 + i ] = (byte) (length >> (8 * (n - 1 - i)));
        System.arraycopy( first, 0, result, 2 + n, first.length );
        System.arraycopy( second, 0, result, 2 + n + first.length,
                          second.length );
        return result;
    }

    /**
     * Digests data: MD5, SHA-1, or both concatenated (COMBINED).
     *
     * @param mode      DIGEST_MD5, DIGEST_SHA1 or DIGEST_MD5_SHA1
     * @param reserved  0
     * @param out       the buffer for the digest, or null for a new one
     */
    static byte[] hash( int mode, int reserved, byte[] data, int offset,
                        int length, byte[] out, int outOffset )
    {
        try
        {
            byte[] md5 = new byte[ 0 ], sha1 = new byte[ 0 ];
            if ( (mode & ProtocolRecord.DIGEST_MD5) != 0 )
            {
                MessageDigest md = MessageDigest.getInstance( "MD5" );
                md.update( data, offset, length );
                md5 = md.digest();
            }
            if ( (mode & ProtocolRecord.DIGEST_SHA1) != 0 )
            {
                MessageDigest md = MessageDigest.getInstance( "SHA-1" );
                md.update( data, offset, length );
                sha1 = md.digest();
            }
            if ( out == null )
            {
                out = new byte[ md5.length + sha1.length ];
                outOffset = 0;
            }
            System.arraycopy( md5, 0, out, outOffset, md5.length );
            System.arraycopy( sha1, 0, out, outOffset + md5.length,
                              sha1.length );
            return out;
        }
        catch ( NoSuchAlgorithmException e )
        {
            throw new SslLiteAlertException( SslLiteAlertException.CODE_L );
        }
    }
}

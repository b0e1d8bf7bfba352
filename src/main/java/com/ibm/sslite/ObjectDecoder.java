package com.ibm.sslite;

import java.util.Vector;

//=============================================================================
/**
 *  Reads back what SslLiteKeyStore.serialize() writes: the DER certificates,
 *  the marker 0x0000A180, then the keys (KeyEntry.encodeKey), up to the
 *  first byte that starts no DER SEQUENCE.
 */
final class ObjectDecoder
{
    static final int KEYS_MARKER = 41344;

    private ObjectDecoder()
    {
    }

    /**
     * @return ProtocolRecord and KeyEntry objects, or null if the data is
     *         not in that form
     */
    static Object[] decodeObjects( byte[] data )
    {
        Vector objects = new Vector();
        try
        {
            int offset = 0;
            while ( data[ offset ] == 0x30 )
            {
                int end = BinaryCodec.endOf( data, offset );
                objects.addElement(
                    new ProtocolRecord( slice( data, offset, end ), null ) );
                offset = end;
            }
            if ( BinaryCodec.getInt( data, offset ) != KEYS_MARKER )
                return null;

            for ( offset += 4;
                  offset < data.length && data[ offset ] == 0x30; )
            {
                int end = BinaryCodec.endOf( data, offset );
                int certStart = BinaryCodec.contentsOf( data, offset );
                int certEnd = BinaryCodec.endOf( data, certStart );
                objects.addElement( new KeyEntry(
                    slice( data, certStart, certEnd ),
                    slice( data, certEnd, end ) ) );
                offset = end;
            }
        }
        catch ( RuntimeException e )
        {
            return null;
        }
        Object[] result = new Object[ objects.size() ];
        objects.copyInto( result );
        return result;
    }

    private static byte[] slice( byte[] data, int start, int end )
    {
        byte[] result = new byte[ end - start ];
        System.arraycopy( data, start, result, 0, result.length );
        return result;
    }
}

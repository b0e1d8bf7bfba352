/*
 * Keystore that rebuilds its entries from one encoded byte array and writes them back to one.
 * Loading decodes the array into objects, adds every certificate record and then every key.
 * Serialization writes a fixed leading block, each record's certificate, a keys marker, and then
 * each record's persistent keys. Both operations run synchronized on the keystore, and key pairs
 * cannot be added directly.
 */
package com.ibm.sslite;

//=============================================================================
/**
 *  A keystore holding certificates and keys that are loaded from and
 *  serialized to a byte array.
 */
public class SslLiteKeyStore extends KeyStoreBase
{
    /**
     * Computed once at class initialization and written at the start of every serialized array.
     */
    private static final byte[] encodedData =
        BinaryCodec.toBytes( decodeString( "" ) );


    
    //=========================================================================
    //
    //  Public instance methods
    //
    //=========================================================================

    /**
     * Not supported by this keystore; always throws.
     */
    public void addKeyPair( String alias, byte[] modulus, byte[] privateExp )
    {
        // Always rejected with CODE_L.
        throw new SslLiteAlertException( SslLiteAlertException.CODE_L );
    }
    
    //=========================================================================
    //
    //  Public instance methods
    //
    //=========================================================================

    /**
     * Accepts only entries of type 0; the created entry is marked with 1.
     */
    public ProtocolRecord createEntry( ProtocolRecord certEntry, String name )
    {
        // Any entry type other than 0 is rejected with CODE_L before the parent creates the entry.
        if ( certEntry.entryType != 0 ||
                certEntry.entryType == 5 )
        {
            throw new SslLiteAlertException( SslLiteAlertException.CODE_L );
        }

        ProtocolRecord certificate = super.createEntry( certEntry, name );
        certificate.mark = 1;
        return certificate;
    }

    
    //=========================================================================
    //
    //  loadEntries ()
    //
    //  Decodes the given data and adds the certificates and keys it holds.
    //
    //=========================================================================
    public synchronized void loadEntries( byte[] data )
    throws SslLiteAlertException
    {
        // A null result means the data could not be decoded and is reported as CODE_M. Elements
        // that are null or of other types are skipped in both loops.
        Object[] elements = ObjectDecoder.decodeObjects( data );
        if ( elements == null )
            throw new SslLiteAlertException( SslLiteAlertException.CODE_M );

        int length = elements.length;
        Object element;
        int i;

        // Load certificates first.
        for ( i = 0; i < length; i++ )
        {
            // An unsupported certificate type throws from createEntry here and is not caught, so
            // loading stops part-way, keeping the certificates already added.
            if ( ((element = elements[ i ]) != null) &&
                    (element instanceof ProtocolRecord) )
                addEntry( createEntry( (ProtocolRecord) element, null ), 1 );
        }

        // Then load keys; errors on single keys are ignored.
        for ( i = 0; i < length; i++ )
        {
            if ( ((element = elements[ i ]) != null) &&
                    (element instanceof KeyEntry) )
            {
                try
                {
                    // Key failures are caught one at a time, so a bad key does not stop the
                    // remaining keys from loading; keys are added only after all certificates.
                    addKey( (KeyEntry) element, true );
                }
                catch ( SslLiteAlertException e )
                {
                }
            }
        }
    }
    

    //=========================================================================
    //
    //  serialize ()
    //
    //=========================================================================
    public synchronized byte[] serialize()
    throws SslLiteAlertException
    {
        // Starts at 3 KB per record; when the next chunk would not fit, the buffer grows by 10 KB.
        byte[] byteBuffer = new byte[ 3 * 1024 * count ];
        byte[] byteData = encodedData;
        KeyEntry[] keyEntries = null;
        int     byteLength = 0,
                totalLength = 0,
                k = 0;
        int     i = -1,
                j = 0;

        while ( true )
        {
            byteLength = (byteData == null) ? 0 : byteData.length;
            // Once every record has been reached (i >= count), each pass reallocates to exactly
            // the bytes so far plus the chunk plus 10, so the final array ends with 10 bytes after
            // the data.
            if ( (totalLength + byteLength) >= byteBuffer.length ||
                    i >= count )
            {
                byte[] grown = new byte[
                    (i < count) ? byteBuffer.length + 1024 * 10 :
                    totalLength + byteLength + 10 ];
                System.arraycopy(
                    byteBuffer, 0, grown, 0, totalLength );
                byteBuffer = grown;
            }

            if ( byteLength > 0 )
            {
                System.arraycopy(
                    byteData, 0, byteBuffer, totalLength, byteData.length );
            }
            totalLength += byteLength;

            // Certificates first, then a marker, then the keys of each record
            if ( j < count )
            {
                // Each pass appends the chunk prepared in the previous pass, so the certificate
                // fetched here is copied at the top of the next pass.
                byteData = records[ j++ ].encodeCertificate();
                continue;
            }

            if ( i < 0 )
            {
                // Written once, between the last certificate and the first key; i moving from -1
                // to 0 marks the change of phase.
                BinaryCodec.putInt( ObjectDecoder.KEYS_MARKER, byteBuffer, totalLength );
                totalLength += 4;
                i = 0;
            }

            if ( i >= count &&
                    (keyEntries == null || k >= keyEntries.length) )
            {
                // Because the final array is sized to the data length plus 10, this '1' lands two
                // bytes after the data. For example, 500 data bytes give a 510-byte array with '1'
                // at index 502.
                byteBuffer[ byteBuffer.length - 8 ] = (byte) '1';
                break;
            }

            byteData = null;
            // When the current record's keys run out, the next record's keys are fetched and i
            // advances; a null result from getKeys leaves nothing to write for that record.
            if ( keyEntries == null || k >= keyEntries.length )
            {
                k = 0;
                keyEntries = records[ i ].getKeys();
                i++;
            }

            if ( keyEntries != null && k < keyEntries.length )
            {
                // Keys not marked persistent are skipped and never written.
                if ( keyEntries[ k ].persistent )
                    byteData = keyEntries[ k++ ].encodeKey();
                else
                    k++;
            }
        }

        return byteBuffer;
    }

    
    /**
     * XORs each character with one of five constants chosen by its index modulo 5; empty input is
     * returned unchanged.
     */
    private static String decodeString(String in_str)
    {
        if (in_str.length() == 0) return in_str;
        char[] in_array = in_str.toCharArray();
        finish:
        {
            int i = 0, array_len = in_array.length;
            // The first character is decoded before the end check
            boolean checkEnd = array_len > 1;
            do
            {
                if (checkEnd && i >= array_len)
                    break finish;
                checkEnd = true;
                switch (i % 5)
                {
                    case 0:
                        in_array[i] = (char)(in_array[i] ^ 0x53);
                        break;

                    case 1:
                        in_array[i] = (char)(in_array[i] ^ 0x7f);
                        break;

                    case 2:
                        in_array[i] = (char)(in_array[i] ^ 0x30);
                        break;

                    case 3:
                        in_array[i] = (char)(in_array[i] ^ 0x4b);
                        break;

                    default:
                        in_array[i] = (char)(in_array[i] ^ 0x49);
                        break;
                }
                i++;
            } while (array_len != 0);
        }
        return new String(in_array);
    }
}

/*
 * Output stream handed out by an SslLiteConnection and built on the descriptor of the connection's
 * raw output stream. Writes go straight to that raw stream when the connection is in pass-through
 * mode, and through the connection's writeRecord otherwise. Flush always goes to the raw stream.
 * Closing only detaches this wrapper and notifies the connection, after which flush and write
 * throw IOException.
 */
package com.ibm.sslite;

import java.io.FileOutputStream;
import java.io.IOException;

//=============================================================================
//
//  class SslLiteOutputStream
//
//=============================================================================
final class SslLiteOutputStream extends FileOutputStream
{
    private SslLiteConnection connection;
    private byte[] singleByte = new byte[ 1 ];

    //=========================================================================
    //
    //  CONSTRUCTOR
    //
    //=========================================================================
    SslLiteOutputStream( SslLiteConnection c )
    throws IOException
    {
        // Requires c.outputStream to be a FileOutputStream; any other type makes the cast throw
        // ClassCastException.
        super( ((FileOutputStream) c.outputStream).getFD() );
        connection = c;
        singleByte = new byte[ 1 ];
    }

    //=========================================================================
    //
    //  PUBLIC INSTANCE METHODS
    //
    //=========================================================================
    public void close()
    throws IOException
    {
        SslLiteConnection c = connection;

        if ( c != null )
        {
            // Clearing the field first makes repeated close calls do nothing after the first
            // notification.
            connection = null;
            // The underlying descriptor stays open; only the connection
            // is notified.
            c.streamClosed();
        }
    }

    public void flush()
    throws IOException
    {
        SslLiteConnection c = connection;
        
        if ( c == null )
            throw new IOException( decodeString8( "" ) );

        // Flushes the connection's raw output stream directly; writeRecord is not involved.
        c.outputStream.flush();
    }

    /**
     * Synchronized because every caller shares the one-byte buffer. Only the low 8 bits are kept,
     * so 0x1FF writes 0xFF.
     */
    public synchronized void write( int b )
    throws IOException
    {
        singleByte[ 0 ] = (byte) b;
        write( singleByte, 0, 1 );
    }

    public void write( byte[] b )
    throws IOException
    {
        write( b, 0, b.length );
    }
    public void write( byte[] b, int offset, int length )
    throws IOException
    {
        SslLiteConnection c = connection;

        if ( c == null )
            throw new IOException( decodeString8( "" ) );

        // The mode is read on every write, so a change to passThrough takes effect from the next
        // call.
        if ( c.passThrough )
            c.outputStream.write( b, offset, length );
        else
            c.writeRecord( 23, b,
                 offset, length, 1 );
    }

    //=========================================================================
    //
    //  INTERNAL:
    //
    //=========================================================================
    protected void finalize()
    {
        // Intentionally empty.
    }

    /**
     * XORs each character with one of five constants chosen by its index modulo 5; empty input is
     * returned unchanged.
     */
    private static String decodeString8(String in_str)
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
                        in_array[i] = (char)(in_array[i] ^ 0x39);
                        break;

                    case 1:
                        in_array[i] = (char)(in_array[i] ^ 0x57);
                        break;

                    case 2:
                        in_array[i] = (char)(in_array[i] ^ 0x5f);
                        break;

                    case 3:
                        in_array[i] = (char)(in_array[i] ^ 0x49);
                        break;

                    default:
                        in_array[i] = (char)(in_array[i] ^ 0x4a);
                        break;
                }
                i++;
            } while (array_len != 0);
        }
        return new String(in_array);
    }
}

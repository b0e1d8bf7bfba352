/*
 * Input stream handed out by an SslLiteConnection. It is built on the file descriptor of the
 * connection's raw input stream, but every read and available call is delegated to the connection,
 * which supplies the data. Closing only detaches this wrapper and notifies the connection; after
 * that, reads and available throw IOException.
 */
package com.ibm.sslite;

import java.io.FileInputStream;
import java.io.IOException;

//=============================================================================
//
//  class SslLiteInputStream
//
//=============================================================================
final class SslLiteInputStream extends FileInputStream
{
    private byte[] singleByte;
    private SslLiteConnection connection;
    

    //=========================================================================
    //
    //  CONSTRUCTOR
    //
    //=========================================================================
    SslLiteInputStream( SslLiteConnection c )
    throws IOException
    {
        // The cast requires c.inputStream to be a FileInputStream; any other type makes the
        // constructor fail with ClassCastException. The reads below never use this descriptor
        // directly.
        super( ((FileInputStream) c.inputStream).getFD() );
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
        // Copying the field to a local and clearing it makes a second close a no-op, so
        // streamClosed is called at most once per stream.
        SslLiteConnection c = connection;

        if ( c != null )
        {
            connection = null;
            // The underlying descriptor stays open; only the connection
            // is notified.
            c.streamClosed();
        }
    }

    public int read( byte[] b )
    throws IOException
    {
        return read( b, 0, b.length );
    }
    
    /**
     * Synchronized because all callers share the one-byte buffer. The byte is masked to 0..255, so
     * a stored byte of -1 returns 255 and cannot be confused with end of stream.
     */
    public synchronized int read()
    throws IOException
    {
        return read( singleByte, 0, 1 ) == -1 ? -1 : singleByte[ 0 ] & 0xFF;
    }

    public int read( byte[] b, int off, int len )
    throws IOException
    {
        SslLiteConnection c = connection;

        if ( c == null )
            throw new IOException( decodeString( "" ) );

        // Return values, including -1 at end of stream, come straight from the connection.
        return c.readData( b, off, len );
    }

    public int available()
    throws IOException
    {
        SslLiteConnection c = connection;

        if ( c == null )
            throw new IOException( decodeString( "" ) );

        return c.availableData();
    }

    /**
     * Skips by reading single bytes until n bytes are consumed or the stream ends, and returns the
     * count; an n of zero or less returns 0 without reading.
     */
    public synchronized long skip( long n )
    throws IOException
    {
        long totalRead = 0;

        while ( totalRead < n )
        {
            if ( read() < 0 )
                break;
            
            totalRead++;
        }

        return totalRead;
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
                        in_array[i] = (char)(in_array[i] ^ 0x14);
                        break;

                    case 1:
                        in_array[i] = (char)(in_array[i] ^ 0x32);
                        break;

                    case 2:
                        in_array[i] = (char)(in_array[i] ^ 0x36);
                        break;

                    case 3:
                        in_array[i] = (char)(in_array[i] ^ 2);
                        break;

                    default:
                        in_array[i] = (char)(in_array[i] ^ 0x1b);
                        break;
                }
                i++;
            } while (array_len != 0);
        }
        return new String(in_array);
    }
}

package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;

/*
 * SSL-level input stream, reading application data through
 * the connection.
 */

final class SslInputStream extends InputStream
{

    // reused for single-byte reads
    private byte singleByte [];


    private SslLiteConnection connection;


    SslInputStream (SslLiteConnection c) throws IOException
    {
	connection = c;
	singleByte = new byte [1];
    }


   /*
    * Closes the stream and releases the connection.
    */
    public void close () throws IOException
    {
	SslLiteConnection conn;

	if ((conn = connection) != null) {
	    connection = null;
	    conn.release ();
	}
    }

   /*
    * Reads up to b.length bytes of application data.
    *
    * @return number of bytes read, or -1 on EOF
    * @exception IOException on communication errors
    */
    public int read (byte b [])
	throws IOException
    {
	return read (b, 0, b.length);
    }


   /*
    * Returns next byte of application data.
    *
    * @return next byte of data, 0..255, or -1 on EOF
    * @exception IOException on communication errors
    */
    public synchronized int read () throws IOException
    {
	if (read (singleByte, 0, 1) == -1)
	    return -1;
	return singleByte [0] & 0xff;
    }


   /*
    * Reads up to N bytes of application data, returning the
    * actual number read or -1 on EOF.
    *
    * @param b buffer receiving the data
    * @param off offset within buffer where data starts
    * @param len size of data buffer
    * @return number of bytes read
    * @exception IOException on all errors, including a closed stream
    */
    public int read (byte b [], int off, int len)
	throws IOException
    {
	SslLiteConnection conn;

	if ((conn = connection) == null)
	    throw new IOException (xorDecode (""));
	return conn.receive (b, off, len);
    }


   /*
    * Reports the number of bytes the connection says are ready.
    */
    public int available () throws IOException
    {
	SslLiteConnection	conn;

	if ((conn = connection) == null)
	    throw new IOException (xorDecode (""));
	return conn.available ();
    }

   /*
    * Skips by reading one byte at a time.
    */
    public synchronized long skip (long nbytes) throws IOException
    {
	long skipped = 0;

	while (skipped < nbytes  &&  read () >= 0)
	    skipped++;
	return skipped;
    }



   /*
    * Intentionally does nothing.
    */
    protected void finalize ()
    {
    }


   /*
    * Decodes a string literal kept XOR-scrambled in the class file.
    */
    private static String xorDecode (String str)
    {
	char cs [] = str.toCharArray ();

	for (int i = 0; i < cs.length; i++) {
	    int key;

	    switch (i % 5) {
		case 0:  key = 34; break;
		case 1:  key = 32; break;
		case 2:  key = 102; break;
		case 3:  key = 11; break;
		default: key = 37; break;
	    }
	    cs [i] = (char) (cs [i] ^ key);
	}
	return new String (cs);
    }
}

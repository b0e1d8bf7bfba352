package com.ibm.sslite;

import java.io.IOException;
import java.io.OutputStream;

/*
 * SSL-level output stream, sending application data either
 * straight to the raw output or as records through the connection.
 */

final class SslOutputStream extends OutputStream
{
    // reused for single-byte writes
    private byte singleByte [] = new byte [1];
    private SslLiteConnection connection;

    SslOutputStream (SslLiteConnection c) throws IOException
    {
	connection = c;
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
    * Flushes the connection's raw output stream.
    */
    public void flush () throws IOException
    {
	SslLiteConnection conn;

	if ((conn = connection) == null)
	    throw new IOException (xorDecode (""));
	conn.rawOutput.flush ();
    }

   /*
    * Sends a single byte of application data.
    */
    public synchronized void write (int b) throws IOException
    {
	singleByte [0] = (byte) b;
	write (singleByte, 0, 1);
    }


   /*
    * Sends all bytes of the buffer as application data.
    *
    * @param b buffer with data
    */
    public void write (byte b [])
	throws IOException
    {
	write (b, 0, b.length);
    }


   /*
    * Sends N bytes of application data, raw if the connection is
    * in raw mode, else as an application data record (type 23).
    *
    * @param b buffer with data
    * @param off starting offset of data in buffer
    * @param len size of data
    */
    public void write (byte b [], int off, int len)
	throws IOException
    {
	SslLiteConnection conn;

	if ((conn = connection) == null)
	    throw new IOException (xorDecode (""));
	if (conn.rawMode)
	    conn.rawOutput.write (b, off, len);
	else
	    conn.send (23,
	    	b, off, len, 1);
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
		case 0:  key = 26; break;
		case 1:  key = 70; break;
		case 2:  key = 18; break;
		case 3:  key = 93; break;
		default: key = 113; break;
	    }
	    cs [i] = (char) (cs [i] ^ key);
	}
	return new String (cs);
    }
}

/*
 * Presents a TLS connection's decrypted input as a FileInputStream bound to the raw socket's file
 * descriptor. The engine is made lazily: the first read, available or skip calls openStream.
 * openStream asks the JsseSocket to build its engine, and all reads then go through the engine's
 * input stream. The three-argument read retries zero-byte results and, when verbose, prints each
 * chunk as a hex dump. close() shuts the whole JsseSocket.
 */
package com.ibm.jsse;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;

final class SocketInputStream extends FileInputStream 
{

	InputStream delegate;
	JsseSocket connection;

    private final byte singleByte[] = new byte[1];

    /**
     * The field below has no initializer, so the value set here stands. Adding = false would reset
     * it, because static initializers run in text order.
     */
    static
    {
        String verboseProp = (String)
            AccessController.doPrivileged(new PropertyAction());
        if (verboseProp != null)
          verbose = verboseProp.equalsIgnoreCase(decodeString(""));
    }
    private static boolean verbose;


	SocketInputStream(JsseSocket connection) throws IOException {
		// The socket's stream must be a FileInputStream or this cast throws ClassCastException,
		// and only its descriptor is taken.
		super(((FileInputStream)connection.socket.getInputStream()).getFD());
		this.connection=connection;
		
	}
	
	/**
	 * Must run before delegate is used, which is why each read path and available() first checks
	 * delegate for null.
	 */
	private void openStream() throws IOException 
	{
		connection.createEngine();
		delegate = connection.engine.getInputStream();
	}
	
	public int read() throws IOException {
		if(delegate ==null)
			openStream();
	
		// Masking with 0xFF turns a signed byte such as -1 into 255, which keeps -1 free to mean
		// end of stream.
		if (read(singleByte, 0, 1) <= 0)
			return -1;
		else
			return singleByte[0] & 0xFF;
	}

	
	
	public int read(byte[] buff) throws IOException {
		if(delegate ==null)
			openStream();
		
		// Goes straight to the delegate, skipping the retry loop and the hex dump of the
		// three-argument read.
		return delegate.read(buff, 0, buff.length);
	}

	public int read(byte[] buff, int off, int len) throws IOException {
		if(delegate ==null)
			openStream();
		
		for(int bytes = 0;;) 
		{
			bytes = delegate.read(buff, off, len);
			if(verbose)
			{
                if(bytes != -1)
				{
					System.out.println(decodeString("") + bytes);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					HexDumpEncoder hde = new HexDumpEncoder();
					hde.encodeBuffer( new ByteArrayInputStream( buff, off, bytes ),baos);
					System.out.println(baos.toString(decodeString("")));
                } else
					System.out.println(decodeString(""));
			}

            // Zero is returned only when zero bytes were asked for. For example, len 10 with a 0
            // result loops again, while -1 or a positive count is returned at once.
            if(len == 0 && bytes == 0)
				return 0;
			if(bytes == 0 && verbose)
				System.out.println(decodeString(""));
			if(bytes != 0)
				return bytes;
		}
	}


	public int available() throws IOException
	{
		if(delegate == null)
			openStream();
		return delegate.available();
	}

	public void close() throws IOException
	{
		// Closes the whole connection, not just this stream.
		connection.close();
	}
	
	public long skip (long n) throws IOException
	{
		long skipped = 0L;
		do
		{
			// Reads one byte at a time through read(). An n of zero or less returns 0, and end of
			// stream stops early with the count so far.
			if (skipped >= n)
				break;
			int b = read();
			if (b < 0)
				break;
			skipped++;
		} while (true);
		return skipped;
	}

	/**
	 * The empty body replaces FileInputStream's finalizer, which closes the stream; here close()
	 * would close the connection.
	 */
	protected void finalize()
	{}


    // XORs each character with a five-character repeating key
    private static String decodeString ( String in )
    {
        if (in.length() == 0) return in;
        char[] cha = in.toCharArray();
        int len = cha.length;
        int pos = 0;
        do
        {
            char clid1 = cha[ pos ];
            switch (pos % 5)
            {
            case 0 :
                clid1 ^= 'r';
                break;
            case 1 :
                clid1 ^= 'S';
                break;
            case 2 :
                clid1 ^= '?';
                break;
            case 3 :
                clid1 ^= '?';
                break;
            default :
                clid1 ^= '{';
            }
            cha[ pos ] = clid1;
            pos++;
        } while (pos < len);
        return new String( cha );
    }

}

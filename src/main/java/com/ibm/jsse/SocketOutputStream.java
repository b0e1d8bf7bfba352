/*
 * Presents a TLS connection's encrypting output as a FileOutputStream bound to the raw socket's
 * file descriptor. The first write or flush calls openStream, which has the JsseSocket build its
 * engine and then sends all data through the engine's output stream. Only the three-argument write
 * prints a hex dump when verbose, and close() shuts the whole JsseSocket.
 */
package com.ibm.jsse;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;

final class SocketOutputStream extends FileOutputStream 
{

	OutputStream delegate;
	JsseSocket connection;

    private final byte singleByte[] = new byte[1];

    /**
     * The field below has no initializer, so the value set here stands. An initializer would run
     * after this block and overwrite it.
     */
    static
    {
	    String verboseProp = (String) AccessController.doPrivileged(new PropertyAction());
		if (verboseProp != null)
			verbose = verboseProp.equalsIgnoreCase(decodeString(""));
    }
    private static boolean verbose;


	SocketOutputStream(JsseSocket connection) throws IOException {
		// The socket's stream must be a FileOutputStream or this cast throws ClassCastException.
		super(((FileOutputStream)connection.socket.getOutputStream()).getFD());
		this.connection=connection;
		
	}
	private void openStream() throws IOException 
	{
		connection.createEngine();
		delegate = connection.engine.getOutputStream();
	}


	public void write(int b) throws IOException {
		if(delegate==null)
			openStream();
		
		// Single bytes reuse the singleByte buffer and skip the hex dump.
		singleByte[0] = (byte)b;
		
		delegate.write(singleByte, 0, 1);
	}
	
	public void write(byte[] buff) throws IOException {
		if(delegate==null)
			openStream();

		// Goes straight to the delegate, so this overload is never logged.
		delegate.write(buff,0,buff.length);
	}
	
	public void write(byte[] buff, int off, int len) throws IOException {
		if(delegate==null)
			openStream();
		
		// When verbose, the length and a hex dump of buff from off for len bytes print before the
		// bytes reach the delegate.
		if(verbose)
		{
		  System.out.println(decodeString("") + len);
		  ByteArrayOutputStream baos = new ByteArrayOutputStream();
		  HexDumpEncoder hde = new HexDumpEncoder();
		  hde.encodeBuffer( new ByteArrayInputStream( buff, off, len ),baos);
		  System.out.println(baos.toString(decodeString("")));
        }
        
        delegate.write(buff,off,len);
	}
	
	public void flush() throws IOException {
		if(delegate==null) {
			// Flushing before any write still creates the engine.
			openStream();
		}

		delegate.flush();
	}
	
	public void close() throws IOException {
		// Closes the whole connection, not just this stream.
		connection.close();
	}


	/**
	 * The empty body replaces FileOutputStream's finalizer, whose cleanup would otherwise reach
	 * this class's close() and the connection.
	 */
	protected void finalize()	{}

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
                clid1 ^= 18;
                break;
            case 1 :
                clid1 ^= '9';
                break;
            case 2 :
                clid1 ^= '\026';
                break;
            case 3 :
                clid1 ^= 'H';
                break;
            default :
                clid1 ^= '2';
            }
            cha[ pos ] = clid1;
            pos++;
        } while (pos < len);
        return new String( cha );
    }

}

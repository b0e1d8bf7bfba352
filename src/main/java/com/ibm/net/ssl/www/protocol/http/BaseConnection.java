/*
 * Holds one plain TCP socket, a buffered PrintStream for writing and a BufferedInputStream for
 * reading. It also picks, when the class loads, the character encoding used for that PrintStream.
 * connect replaces any existing socket with one from createSocket, which subclasses may override,
 * and then wraps the socket's streams. disconnect closes the socket and drops both streams, and
 * isConnected only tests whether a socket is held. The encoding comes from a system property read
 * through SystemPropertyAction under AccessController. A built-in value is used instead when that
 * property is missing or isEncodingValid rejects it.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.util.Arrays;

public	class	BaseConnection
{
protected Socket socket = null;

public PrintStream out;

public InputStream in;

protected static int defaultTimeout = -1; 

protected static int defaultLimit = -1; 

protected static String encoding;
static {
	String enc = (String)AccessController.doPrivileged(
		new SystemPropertyAction());

	// A null property, a rejected encoding or any exception from the check all leave the built-in
	// value in place, so encoding is never null after this block.
	encoding = (enc == null)? decodeString(""): enc;
	try {
		if (!isEncodingValid(encoding)) {
			encoding = decodeString("");
		}
	} catch (Exception e) {
		encoding = decodeString("");
	}
}

/**
 * Converts a sample string with the named encoding's CharToByteConverter and accepts the encoding
 * only if the bytes equal the expected array. A converter lookup failure propagates, and the
 * static block treats it as invalid.
 */
private static boolean isEncodingValid(String enc) throws Exception {
	char sample[] = decodeString("").toCharArray();
	byte[] expected = new byte[] {};
	CharToByteConverter converter = CharToByteConverter.getConverter(enc);
	byte[] actual = converter.convertAll(sample);

	return java.util.Arrays.equals(actual, expected);
}

public	void connect(String host, int port) throws IOException, UnknownHostException
{
	// Calling connect while already connected closes the old socket first, so one instance never
	// holds two sockets.
	if (socket != null) {
		disconnect();
		}
	socket = createSocket(host, port);
	try {
		// The PrintStream constructor that takes an encoding name is used only when a system
		// property compares at or above a given value; otherwise the platform default charset
		// applies. The true flag turns on autoflush.
		if (System.getProperty(decodeString("")).compareTo(decodeString(""))>=0) {
			out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), true, encoding);
		} else {
			out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), true);
		}
	} catch (UnsupportedEncodingException e) {
		// An encoding that passed validation but is refused here is reported as an internal error,
		// not as an I/O failure.
		throw new InternalError(encoding+decodeString(""));
	}
	in = new BufferedInputStream(socket.getInputStream());
	}

protected	Socket createSocket(String host, int port) throws IOException, UnknownHostException
{
	return new Socket(host, port);
}

protected	InetAddress getLocalInetAddress() throws IOException
{
	// Throws IOException instead of returning null when no socket is open.
	if (socket == null)
		throw new IOException(decodeString(""));
	return socket.getLocalAddress();
}

public	void disconnect() throws IOException
{
	// Does nothing when already disconnected. Afterwards in and out are null, so they must not be
	// used until connect runs again.
	if (isConnected() == false)
		return; 
	socket.close();
	socket = null;
	in = null;
	out = null;
}

public	boolean isConnected()
{
	return (socket!=null);
}

public	BaseConnection(String host, int port) throws IOException
{
	// Connects at once, so construction fails with IOException if the host cannot be reached.
	connect(host, port);
}

public	BaseConnection()
{
	super();
}

/* Decode String for Obfuscation Tool */
private static String decodeString(String strIn) {
	// XORs each character with one of five constants chosen by its position modulo 5, so applying
	// it twice gives back the input. Empty input is returned unchanged.
	if (strIn.length() == 0) return strIn;
	char[] retrunvalue = strIn.toCharArray();
	int count = retrunvalue.length;
	int i = 0;
	do {
	 	int l;
	 	switch (i%5) {  
			case 0: l = 9;   break; 
			case 1: l = 17;   break; 
			case 2: l = 29;   break; 
			case 3: l = 27;   break; 
			default: l = 123; break; 
		} // end switch
		retrunvalue[i] ^= l;
		i++;
	} while (i < count);
	return new String(retrunvalue);
}

}

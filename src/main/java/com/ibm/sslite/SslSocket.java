package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/*
* java.net.Socket wrapper which adds SSL/TLS protocol handling.
*/
public class SslSocket
extends Socket
{

    // connection state

    private ConnectionEngine engine;
    private Socket baseSocket;
    private boolean closing = false;

    private boolean sslEnabled;

    Object correlator;
    int originalTimeout, currentTimeout;
    private boolean sharedState;

    public static final boolean ENABLED = true;
    public static final boolean DISABLED = false;
    public static final int MODE_DEFAULT = 1;


    private void init (
    	Socket		baseSocket,
	boolean		serverKind,
	SslLiteParams	params,
	boolean		secMode, 	// true if user asks for
					// SSL/TLS socket
	int		port,		// passed to the plain engine
	Object		correlator	// returned by getCorrelator
    ) throws IOException, SslLiteAlertException
    {
	if (params == null)
	    throw new SslLiteAlertException (SslLiteAlertException.CODE_L);

	this.sslEnabled = secMode;
	this.baseSocket = baseSocket;
	this.correlator = correlator;
	this.sharedState = params.sharedState;

	originalTimeout = getSoTimeout ();
	setSoTimeout (500);
	currentTimeout = originalTimeout;

	if (secMode == DISABLED)
	    engine = new PlainConnectionEngine (
		this, serverKind, params, port, !sharedState);
	else
	    engine = new TlsConnectionEngine (this, serverKind, params,
		!sharedState);
    }


   /*
    * Either restores the original read timeout (partial) or closes
    * the underlying socket.
    */
    final void shutdownSocket (boolean partial) throws IOException
    {
	if (partial)
	    setSoTimeout (originalTimeout);
	else if (this == baseSocket)
	    super.close ();
	else
	    baseSocket.close ();
    }

    final OutputStream getRawOutputStream () throws IOException
    {
	return (this == baseSocket)
	    ? super.getOutputStream ()
	    : baseSocket.getOutputStream ();
    }

    final InputStream getRawInputStream () throws IOException
    {
        return (this == baseSocket)
	    ? super.getInputStream ()
	    : baseSocket.getInputStream ();
    }

   /**
    * Creates an outbound SSL socket.
    * This constructor creates a socket and connects it to the
    * specified remote address on the specified remote port into
    * which records can be sent and received.  If no stream socket
    * could be created, an exception describing the problem is thrown.
    *
    * @param address the destination address
    * @param port the port to connect to
    * @param params parameters used for this connection
    * @param SSL true if the new socket should speak SSL/TLS.
    * @see Socket#Socket (java.net.InetAddress, int)
    * @see #applyParams
    */
    public SslSocket (
	InetAddress	address,
	int		port,
	SslLiteParams	params,
	boolean		SSL,
	Object		correlator	// returned by getCorrelator
    )   throws IOException, UnknownHostException, SslException
    {
	super (address, port);
        init (this, false, params, SSL, port, correlator);
    }


   /**
    * Creates an outbound SSL socket.
    * This constructor creates a socket and connects it to the
    * specified remote address on the specified remote port into
    * which records can be sent and received.  If no stream socket
    * could be created, an exception describing the problem is thrown.
    *
    * @param address the destination address
    * @param port the port to connect to
    * @param localAddr the address of the network interface to use
    * @param localPort the local port to use
    * @param params parameters used for this connection
    * @param SSL true if the new socket should speak SSL/TLS.
    * @see Socket#Socket (java.net.InetAddress, int, java.net.InetAddress, int)
    * @see #applyParams
    */
    public SslSocket (
	InetAddress	address,
	int		port,
	InetAddress	localAddr,
	int		localPort,
	SslLiteParams	params,
	boolean		SSL,
	Object		correlator	// returned by getCorrelator
    )   throws IOException, UnknownHostException, SslException
    {
	super (address, port, localAddr, localPort);
	init (this, false, params, SSL, port, correlator);
    }

   /**
    * Creates an outbound SSL socket.
    * This constructor creates a socket and connects it to the
    * specified remote address on the specified remote port into
    * which records can be sent and received.  If no stream socket
    * could be created, an exception describing the problem is thrown.
    *
    * @param host the destination address as a host name
    * @param port the port to connect to
    * @param params parameters used for this connection
    * @param SSL true if the new socket should speak SSL/TLS.
    * @see Socket#Socket (java.lang.String, int)
    * @see #applyParams
    */
    public SslSocket (
	String		host,
	int		port,
	SslLiteParams	params,
	boolean		SSL,
	Object		correlator	// returned by getCorrelator
    )   throws UnknownHostException, IOException, SslException
    {
	super (host, port);
	init (this, false, params, SSL, port, correlator);
    }



   /**
    * Creates an outbound SSL socket.
    * This constructor creates a socket and connects it to the
    * specified remote host and port into which records can be sent
    * and received.  If no stream socket could be created, an
    * exception describing the problem is thrown.
    *
    * @param host the destination address as a host name
    * @param port the port to connect to
    * @param localAddr the address of the network interface to use
    * @param localPort the local port to use
    * @param params parameters used for this connection
    * @param SSL true if the new socket should speak SSL/TLS.
    * @see Socket#Socket (java.lang.String, int, java.net.InetAddress, int)
    * @see #applyParams
    */
    public SslSocket (
	String		host,
	int		port,
	InetAddress	localAddr,
	int		localPort,
	SslLiteParams	params,
	boolean		SSL,
	Object		correlator	// returned by getCorrelator
    )   throws IOException, UnknownHostException, SslException
    {
	super (host, port, localAddr, localPort);
	init (this, false, params, SSL, port, correlator);
    }


   /**
    * Wraps an existing socket.
    *
    * @param link the already connected socket to layer over
    * @param serverMode true if this end acts as the server
    * @param params parameters used for this connection
    * @param SSL true if the new socket should speak SSL/TLS.
    * @see #applyParams
    */
    public SslSocket (
	Socket		link,
	boolean		serverMode,
	SslLiteParams	params,
	boolean		SSL,
	Object		correlator	// returned by getCorrelator
    ) throws IOException, SslException
    {
        init (link, serverMode, params, SSL, link.getPort (), correlator);
    }



   /**
    * Hands the given parameters to the connection engine.
    *
    * @param params holds the parameter constraints
    * @throws SslLiteAlertException if params is null
    * @throws IOException on other I/O errors
    */
   public void applyParams (SslLiteParams params)
       throws IOException
    {
	if (params == null) {
	    throw new SslLiteAlertException (SslLiteAlertException.CODE_L);
	}

	engine.paramHandler.apply (params);
    }



   /**
    * If the engine is in state 4, closes the underlying socket;
    * otherwise asks the engine to shut the connection down.
    *
    * @exception IOException May pass on I/O errors reported by the
    *  underlying transport
    */
    public void close () throws IOException
    {
	closing = true;

	// engine is still null while inside the super() constructor

	if (engine == null) {
	    return;
	}

	if (engine.state == 4) {
	    if (this == baseSocket) 
		super.close ();
	    else 
		baseSocket.close ();
	} else {
	    engine.shutdown ();
	}
    }



   /**
    * Returns an output stream for this socket.  The stream may be used
    * to send data to the peer for whom this socket is connected.
    *
    * @return an output stream suitable for sending records
    */
    public OutputStream getOutputStream () throws IOException
    {
	return engine.openOutput ();
    }

   /**
    * Returns an input stream for this socket. The stream may be used
    * to receive data from the peer for whom this socket is connected.
    *
    * @return an input stream suitable for receiving records
    */
    public InputStream getInputStream () throws IOException
    {
	return engine.openInput ();
    }

   /**
    * Returns a status indicating whether SSL has been enabled/disabled
    * on the socket.
    *
    * @return true if SSL/TLS has been enabled
    */
    public boolean isSecure ()
    {
	return sslEnabled;
    }

   /**
    * Returns the IP address to which the socket is connected.
    */
    public InetAddress getInetAddress ()
    {
	return (this == baseSocket)
	    ? super.getInetAddress ()
	    : baseSocket.getInetAddress ();
    }

   /**
    * Returns the local IP address to which the socket is bound.
    */
    public InetAddress getLocalAddress ()
    {
	return (this == baseSocket)
	    ? super.getLocalAddress ()
	    : baseSocket.getLocalAddress ();
    }

   /**
    * Returns the port number on the remote endpoint to which the
    * socket is connected.
    */
    public int getPort ()
    {
	return (this == baseSocket)
	    ? super.getPort ()
	    : baseSocket.getPort ();
    }

   /**
    * Returns the local port to which the socket is bound.
    */
    public int getLocalPort ()
    {
	return (this == baseSocket)
	    ? super.getLocalPort ()
	    : baseSocket.getLocalPort ();
    }

   /**
    * Modifies the time, in ms, to block waiting for a read.
    *
    * @param msec timeout
    * @throws SocketException if it can't be made effective
    * @see Socket#setSoTimeout
    */
    public synchronized void setSoTimeout (int msec)
	throws SocketException
    {
	if (baseSocket == this)
	    super.setSoTimeout (msec);
	else
	    baseSocket.setSoTimeout (msec);
	currentTimeout = msec;
    }

   /**
    * Returns the time, in ms, to block waiting for a read.
    *
    * @return current timeout value
    * @throws SocketException if it can't be read
    * @see Socket#getSoTimeout
    */
    public synchronized int getSoTimeout () throws SocketException
    {
	return (this == baseSocket)
	    ? super.getSoTimeout ()
	    : baseSocket.getSoTimeout ();
    }

   /**
    * Enables/disables SO_LINGER with the specified linger time in
    * seconds.
    *
    * @param on false to disable the option, or true to enable it
    * @param seconds used as the linger time
    * @throws SocketException if it can't be made effective
    * @see Socket#setSoLinger
    */
    public void setSoLinger (boolean on, int seconds)
	throws SocketException
    {
	if (baseSocket == this)
	    super.setSoLinger (on, seconds);
	else
	    baseSocket.setSoLinger (on, seconds);
    }

   /**
    * Returns the SO_LINGER linger time of the socket in seconds.
    *
    * @return current linger time
    * @throws SocketException if it can't be read
    * @see Socket#getSoLinger
    */
    public int getSoLinger () throws SocketException
    {
	return (this == baseSocket)
	    ? super.getSoLinger ()
	    : baseSocket.getSoLinger ();
    }

   /**
    * Enables/disables TCP_NODELAY.
    *
    * @param on false to disable the option, or true to enable it
    * @throws SocketException if it can't be made effective
    * @see Socket#setTcpNoDelay
    */
    public void setTcpNoDelay (boolean on)
	throws SocketException
    {
	if (baseSocket == this)
	    super.setTcpNoDelay (on);
	else
	    baseSocket.setTcpNoDelay (on);
    }

   /**
    * Returns the setting for the TCP_NODELAY option on this socket.
    *
    * @return true if the option is enabled
    * @throws SocketException if it can't be read
    * @see Socket#getTcpNoDelay
    */
    public boolean getTcpNoDelay () throws SocketException
    {
	return (this == baseSocket)
	    ? super.getTcpNoDelay ()
	    : baseSocket.getTcpNoDelay ();
    }

   /**
    * Returns a printable representation of the object.
    *
    * @return a string summarizing the underlying socket.
    */
    public String toString ()
    {
	String s = xorDecode ("");
	s += (this == baseSocket) ? super.toString () : baseSocket.toString ();
	s += "";
	return s;
    }


   /**
    * Provides session information if available.
    *
    * @return information about the cryptographic parameters
    * and identities used by this session, if available
    */
    public SessionInfo getSession ()
    {
	return engine.sessionInfo ();
    }

   /**
    * Returns the name of the protocol version used by this socket.
    *
    * @return name of protocol version
    */
    public String getProtocolName ()
    {
	return (engine.state == 4)
	   ? xorDecode ("")
	   : SslLiteParams.formatVersion (
		engine.sessionInfo ().protocolVersion);
    }


   /**
    * Returns a fixed description string.
    *
    * @return description of socket type
    */
    public String describe ()
    {
	return xorDecode ("");
    }


   /**
    * Returns the record object used by this connection for
    * outbound records, or null if the engine is in state 4.
    *
    * @return the record-oriented encryption object
    */
    public ProtocolRecord getOutboundCipher ()
    {
	return (engine.state == 4)
	    ? null
	    : engine.sessionInfo ().outboundRecord;
    }

   /**
    * Returns the record object used by this connection for
    * inbound records, or null if the engine is in state 4.
    *
    * @return the record-oriented encryption object
    */
    public ProtocolRecord getInboundCipher ()
    {
	return (engine.state == 4)
	    ? null
	    : engine.sessionInfo ().inboundRecord;
    }

    public Object getCorrelator ()
    {
	return correlator;
    }


   /**
    * Sets bitfield of options.  Only MODE_DEFAULT is accepted;
    * any other bit, or MODE_DEFAULT on a restricted engine, throws.
    * @param bitfield of options to use
    */
    public void setOptions (int bitfield)
    {
	// MODE_DEFAULT is not allowed on a restricted engine

	if ((bitfield & ~MODE_DEFAULT) != 0
		|| (engine.restricted
		    && (bitfield & MODE_DEFAULT) != 0))
	{
	    throw new SslLiteAlertException (SslLiteAlertException.CODE_L);
	}
	engine.options = bitfield;
    }

   /**
    * Returns the socket's bitfield of options.
    * @return current options bitfield
    */
    public int getOptions ()
    {
	return engine.options;
    }

   /**
    * Gets the value of the SO_RCVBUF option for this Socket,
    * that is the buffer size used by the platform for input
    * on this Socket.
    *
    * @return the value of the SO_RCVBUF option for this Socket.
    */
    public int getReceiveBufferSize() throws SocketException
    {
	return (this == baseSocket)
	    ? super.getReceiveBufferSize ()
	    : baseSocket.getReceiveBufferSize ();
    }

   /**
    * Gets the value of the SO_SNDBUF option for this Socket,
    * that is the buffer size used by the platform for output
    * on this Socket.
    *
    * @return the value of the SO_SNDBUF option for this Socket.
    */
    public int getSendBufferSize() throws SocketException
    {
	return (this == baseSocket)
	    ? super.getSendBufferSize ()
	    : baseSocket.getSendBufferSize ();
    }

   /**
    * Sets the SO_RCVBUF option to the specified value for this Socket.
    * The SO_RCVBUF option is used by the platform's networking code 
    * as a hint for the size to set the underlying network I/O buffers.
    *
    * @param size the size to which to set the receive buffer size.
    * @see #getReceiveBufferSize
    */
    public void setReceiveBufferSize(int size) throws SocketException
    {
        if (this == baseSocket)
	    super.setReceiveBufferSize (size);
	else
	    baseSocket.setReceiveBufferSize (size);
    }

   /**
    * Sets the SO_SNDBUF option to the specified value for this Socket.
    * The SO_SNDBUF option is used by the platform's networking code 
    * as a hint for the size to set the underlying network I/O buffers.
    *
    * @param size the size to which to set the send buffer size.
    * @see #getSendBufferSize
    */
    public void setSendBufferSize(int size) throws SocketException
    {
        if (this == baseSocket)
	    super.setSendBufferSize (size);
	else
	    baseSocket.setSendBufferSize (size);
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
		case 0:  key = 76; break;
		case 1:  key = 93; break;
		case 2:  key = 31; break;
		case 3:  key = 92; break;
		default: key = 115; break;
	    }
	    cs [i] = (char) (cs [i] ^ key);
	}
	return new String (cs);
    }
}

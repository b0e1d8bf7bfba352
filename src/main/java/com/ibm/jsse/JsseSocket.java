package com.ibm.jsse;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * An SSL socket layered over a plain socket.  Socket options and state
 * go to the SSL connection once it has been created, otherwise to the
 * underlying socket.
 */

final class JsseSocket extends SSLSocket {
    // Messages indexed by alert code minus one
    static final String[] alertMessages = {
        null, null, null, null, null, null, null, null, null, decodeString(""),
        null, null, null, null, null, null, null, null, null, decodeString(""),
        decodeString(""), decodeString(""), null, null, null, null, null,
        null, null, decodeString(""), null, null, null, null, null, null, null,
        null, null, decodeString(""), decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""), decodeString(""),
        decodeString(""), null, null, null, null, null, null, null, null,
        decodeString(""), null, null, null, null, null, null, null, null, null,
        decodeString(""), decodeString(""), null,
        null, null, null, null, null, null, null, decodeString(""), null, null, null, null,
        null, null, null, null, null, decodeString("")
    };

    com.ibm.sslite.SslConnection engine;
    Socket socket;
    private JsseContext config;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Vector handshakeListeners;
    boolean useClientMode = true;
    boolean enableSessionCreation = true;
    boolean autoClose = true;
    String authType;  // of the suite being negotiated, for the trust checks
    SslSessionInfo session;  // current/last completed handshake for this socket
    static final byte STATE_NEW = 0;
    static final byte STATE_CONNECTED = 1;
    static final byte STATE_CLOSED = 2;
    private byte state;

    // Called when a handshake completes: refreshes the socket "session"
    // value if necessary and notifies the registered handshakeListeners.
    //
    // Always returns true.

    boolean notifyHandshakeCompleted(com.ibm.sslite.SslSessionState sessionState) {
        if ((session == null) || (session.sessionState != sessionState)) {
            JsseSessionContext sessionContext = useClientMode ? config.clientSessionContext : config.serverSessionContext;
            session = sessionContext.createSession(sessionState, config);
        }
        int numListeners = (handshakeListeners == null) ? 0 :
                                              handshakeListeners.size();

        if (numListeners > 0) {
            HandshakeCompletedEvent	event;
            event = new HandshakeCompletedEvent(this, session);

            for (int i = 0; i < numListeners; i++) {
                HandshakeCompletedListener listener;
                listener = (HandshakeCompletedListener)handshakeListeners.elementAt(i);
                listener.handshakeCompleted(event);
            }
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////

    /**
     * Constructs an SSL socket on top of an existing socket.
     *
     * @param socket the underlying socket
     * @param config SSL configuration options
     * @param useClientMode true if this end operates in client mode
     * @param enableSessionCreation true if new sessions may be created
     */
    JsseSocket(Socket socket, JsseContext config,
                boolean useClientMode, boolean enableSessionCreation)

                throws IOException {

        this.socket = socket;
        this.config = config;
        this.useClientMode = useClientMode;
        this.enableSessionCreation = enableSessionCreation;

    }

    /**
     * Constructs an SSL socket on top of an existing socket.  Depending
     * on a system property, an unconnected socket is rejected.
     *
     * @param socket the underlying socket
     * @param autoClose if true, close() also closes the underlying socket
     * @param config SSL configuration options
     * @exception SocketException if the socket is rejected as unconnected
     */
    JsseSocket(Socket socket, String host, int port, JsseContext config,
            boolean autoClose)

                throws IOException {

        String version;

        version = System.getProperty(decodeString(""));

        if (version.compareTo(decodeString("")) >= 0
                && !socket.isConnected()) {
            throw new SocketException(decodeString(""));
        }
        this.socket = socket;
        this.config = config;
        this.autoClose = autoClose;
    }

    JsseSocket(String host, int port, JsseContext config)
                throws IOException, UnknownHostException
    {
        socket = new Socket (host, port);
	    this.config = config;
    }

    JsseSocket(InetAddress address, int port, JsseContext config)
                throws IOException, UnknownHostException
    {
        socket = new Socket (address, port);
	    this.config = config;
    }

    JsseSocket(String host, int port, InetAddress clientAddress,
        int clientPort, JsseContext config)
                throws IOException, UnknownHostException
    {
        socket = new Socket (host, port, clientAddress, clientPort);
	    this.config = config;
    }

    JsseSocket(InetAddress address, int port, InetAddress clientAddress,
        int clientPort, JsseContext config)
                throws IOException, UnknownHostException
    {
        socket = new Socket (address, port, clientAddress, clientPort);
	    this.config = config;
    }

    /**
     * Constructs an SSL socket over a new, unconnected socket.
     */
    JsseSocket(JsseContext config)
    {
        socket = new Socket ();
	    this.config = config;
    }

    synchronized void createEngine() throws IOException {
        if (engine == null) {
            try {
                engine = new com.ibm.sslite.SslConnection(socket, !autoClose, config, !useClientMode, this);
            } catch (com.ibm.sslite.SslException e) {
                if (e.reason == 1 || e.reason == 2)
                    throw new SSLHandshakeException ((e.alert >= 1 && e.alert <= alertMessages.length) ? alertMessages[e.alert-1] : decodeString(""));
                if (e.reason == 4)
                    throw new SSLProtocolException (decodeString(""));
                throw new SSLProtocolException (decodeString(""));
            }
        }
    }


    /**
     * Closes this SSL socket.  Without an SSL connection, the underlying
     * socket is closed only if autoClose was set.
     *
     * @exception IOException if closing fails
     * @see JsseSocket#getInputStream
     * @see JsseSocket#getOutputStream
     */
    public synchronized void close() throws IOException {
        if (engine != null)
            engine.close();
        else if (autoClose)
            socket.close();
    }


    /** Returns a list of the cipher suites which are supported
     *  on the socket. 
     */
    public String[] getSupportedCipherSuites() {
        return config.getSupportedSuites();
    }

    /** Returns a list of the cipher suites which are currently enabled
     *  on the socket. 
     */
    public String[] getEnabledCipherSuites() {
        return config.getCipherSuites();
    }

    /** Sets the cipher suites enabled for use on this socket. */
    public void setEnabledCipherSuites(String[] values) {
        if (values == null)
            throw new IllegalArgumentException (decodeString(""));
        config.setEnabledSuites(values);
    }

    /** Returns a list of the names of the protocols of the socket. */
    public String[] getSupportedProtocols() {
        return config.getSupportedLevelNames();
    }

    /** Returns a list of the names of the protocols of the socket. */
    public String[] getEnabledProtocols() {
        return config.getEnabledLevelNames();
    }

    /** Sets the protocols enabled for use on this socket. */
    public void setEnabledProtocols(String[] protocols)
                throws IllegalArgumentException {
        if (protocols == null)
            throw new IllegalArgumentException (decodeString(""));
        config.setLevelsFromNames(protocols);
    }

    /**
     * Controls whether client authentication is requested.
     *
     * @param setting true iff client authentication is desired.
     * @see #getWantClientAuth()
     */
    public void setWantClientAuth(boolean setting) {
        config.setWantClientAuth(setting);
    }


    /**
     * Returns true if client authentication will be requested
     * during an SSL handshake.
     *
     * @see #setWantClientAuth(boolean)
     */
    public boolean getWantClientAuth() {
        return config.isWantClientAuth();
    }


    /**
     * Returns the SSL session being used on this socket, creating the
     * SSL connection first if needed; an invalid session if that fails.
     */
    public synchronized SSLSession getSession() {
        try {
            createEngine();
        } catch (IOException x) {
            if (session == null)
                return com.ibm.sslite.SslLiteParams.platform().createSSLEngine().getSession();
        }
        return session;
    }


    /**
     * Adds a listener to the socket, returning information on
     * the session once the SSL handshaking completes.
     *
     * @param listener to be called back after SSL handshaking completes
     */
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (listener == null)
            throw new IllegalArgumentException (decodeString(""));
        if (handshakeListeners == null)
            handshakeListeners = new Vector(1, 2);
        handshakeListeners.addElement(listener);
    }

    /**
     * Removes a listener associated with this socket.
     *
     * @param listener earlier registered completion listener
     * @exception IllegalArgumentException when no such listener exists
     * @see JsseSocket#addHandshakeCompletedListener
     */

    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (handshakeListeners == null)
            throw new IllegalArgumentException (decodeString(""));
        if (!handshakeListeners.removeElement(listener))
            throw new IllegalArgumentException (decodeString(""));
        if (handshakeListeners.isEmpty())
            handshakeListeners = null;
    }

    /**
     * Starts SSL handshaking on this socket.  The first call creates the
     * SSL connection; later calls handshake again on that connection.
     *
     * @exception IOException on error
     */
    public synchronized void startHandshake() throws IOException {
        if (engine == null) {
            createEngine();
            return;
        } 
        engine.renegotiate(config);
    }


    /**
     * Controls whether this end of the socket connection is in client
     * mode.  Can only be changed before the SSL connection is created.
     *
     * @param mode true iff this socket should be in SSL client mode.
     * @exception IllegalArgumentException if the SSL connection exists
     * @see #getUseClientMode()
     */
    public synchronized void setUseClientMode(boolean mode) {
        if (engine == null) {
            useClientMode = mode;
        } else {
            throw new IllegalArgumentException (decodeString(""));
        }
    }

    /**
     * Returns true iff this end of the SSL connection operates in
     * client mode.
     *
     * @return true iff this socket is in client mode.
     * @see #setUseClientMode(boolean)
     */
    public synchronized boolean getUseClientMode() {
        return useClientMode;
    }

    /**
     * Controls whether clients must authenticate themselves.
     *
     * @param reqsAuth true iff clients must authenticate themselves.
     * @see #getNeedClientAuth()
     */
    public synchronized void setNeedClientAuth(boolean reqsAuth) {
        config.setNeedClientAuth(reqsAuth);
    }


    /**
     * Returns true iff clients are required to authenticate themselves
     * as part of the SSL handshake.
     *
     * @return true iff client authentication is required.
     * @see #setNeedClientAuth(boolean)
     */
    public synchronized boolean getNeedClientAuth() {
        return config.isNeedClientAuth();
    }

    /**
     * Controls creation of new sessions.
     *
     * @param allowCreate
     *    true - allow session creation
     *    false - disallow new session creation
     */
    public synchronized void setEnableSessionCreation(boolean allowCreate) {
        enableSessionCreation = allowCreate;
    }

    /**
     * Returns whether new sessions may be created.
     *
     * @return true if session creation is permitted
     */
    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }


    ////////////////////////////////////////////////////////////////

    /**
     * Returns an input stream which returns data from this socket.
     *
     * @return an input stream used to read from the socket.
     * @exception IOException if an IO error occurs.
     */
    public synchronized InputStream getInputStream() throws IOException {
	if (inputStream == null) {
	    if (socket.getInputStream() instanceof FileInputStream) {
        	try {
        	    return inputStream = new SocketInputStream(this);
        	} catch (Throwable t) {
        	    // ignored
        	}
            } 
            inputStream = new GenericSocketInputStream(this);
	} 
        return inputStream;
    }

    /**
     * Returns an output stream which sends data through this socket.
     *
     * @return an output stream used to write to the socket.
     */
    public synchronized OutputStream getOutputStream() throws IOException {
	if (outputStream == null) {
	    if (socket.getOutputStream() instanceof FileOutputStream) {
        	try {
        	    return outputStream = new SocketOutputStream(this);
        	} catch (Throwable t) {
        	    // ignored
        	}
            }
            outputStream = new GenericSocketOutputStream(this);
	}
	return outputStream;
    }


    ////////////////////////////////////////////////////////////////////
    //
    // Socket options and state: handled by the SSL connection once it
    // exists, otherwise by the underlying socket.
    //

    public synchronized void setSoTimeout(int timeoutMillis) throws SocketException {
	if (engine != null)
            engine.setSoTimeout(timeoutMillis);
	else
	    socket.setSoTimeout(timeoutMillis);
    }

    public synchronized int getSoTimeout() throws SocketException {
        return (engine != null) ? engine.getSoTimeout() : socket.getSoTimeout();
    }

    public boolean getTcpNoDelay() throws SocketException {
        return (engine != null) ? engine.getTcpNoDelay() : socket.getTcpNoDelay();
    }

    public void setTcpNoDelay(boolean tcpNoDelay) throws SocketException {
	if (engine != null) 
            engine.setTcpNoDelay(tcpNoDelay);
	else
	    socket.setTcpNoDelay(tcpNoDelay);
    }

    public void setSoLinger(boolean onOff, int timeoutSeconds)
                                throws SocketException {
	if (engine != null) 
            engine.setSoLinger(onOff, timeoutSeconds);
	else
	    socket.setSoLinger(onOff, timeoutSeconds);
    }

    public int getSoLinger() throws SocketException {
        return (engine != null) ? engine.getSoLinger() : socket.getSoLinger();
    }

    public InetAddress getInetAddress() {
        return (engine != null) ? engine.getInetAddress() : socket.getInetAddress();
    }

    public InetAddress getLocalAddress() {
        return (engine != null) ? engine.getLocalAddress() : socket.getLocalAddress();
    }

    public int getPort() {
        return (engine != null) ? engine.getPort() : socket.getPort();
    }

    public int getLocalPort() {
        return (engine != null) ? engine.getLocalPort() : socket.getLocalPort();
    }

    public boolean getKeepAlive() throws SocketException {
        return (engine != null) ? engine.getKeepAlive() : socket.getKeepAlive();
    }

    public int getReceiveBufferSize() throws SocketException {
        return (engine != null) ? engine.getReceiveBufferSize() : socket.getReceiveBufferSize();
    }

    public int getSendBufferSize() throws SocketException {
        return (engine != null) ? engine.getSendBufferSize() : socket.getSendBufferSize();
    }

    public void setKeepAlive(boolean keepAlive) throws SocketException {
	if (engine != null) 
            engine.setKeepAlive(keepAlive);
	else
	    socket.setKeepAlive(keepAlive);
    }

    public void setReceiveBufferSize(int size) throws SocketException {
	if (engine != null) 
            engine.setReceiveBufferSize(size);
	else
	    socket.setReceiveBufferSize(size);
    }

    public void setSendBufferSize(int size) throws SocketException {
	if (engine != null) 
            engine.setSendBufferSize(size);
	else
	    socket.setSendBufferSize(size);
    }

    public void shutdownInput() throws IOException {
        throw new UnsupportedOperationException (decodeString(""));
    }

    public void shutdownOutput() throws IOException {
        throw new UnsupportedOperationException (decodeString(""));
    }

    public void bind(SocketAddress address) throws IOException {
	if (engine != null) 
            engine.bind(address);
	else
	    socket.bind(address);
    }

    public void connect(SocketAddress address) throws IOException {
	connect(address, 0);
    }

    public void connect(SocketAddress address, int timeoutMillis) throws IOException {
	if (! (address instanceof InetSocketAddress)) throw new SocketException (decodeString(""));
	if (engine != null) 
            engine.connect(address, timeoutMillis);
	else
	    socket.connect(address, timeoutMillis);
    }

    public SocketChannel getChannel() {
        return (engine != null) ? engine.getChannel() : socket.getChannel();
    }

    public SocketAddress getLocalSocketAddress() {
        return (engine != null) ? engine.getLocalSocketAddress() : socket.getLocalSocketAddress();
    }

    public boolean getOOBInline() throws SocketException {
	throw new SocketException(decodeString(""));
    }

    public void setOOBInline(boolean flag) throws SocketException {
	throw new SocketException(decodeString(""));
    }

    public void sendUrgentData(int data) throws SocketException {
	throw new SocketException(decodeString(""));
    }

    public SocketAddress getRemoteSocketAddress() {
        return (engine != null) ? engine.getRemoteSocketAddress() : socket.getRemoteSocketAddress();
    }

    public boolean getReuseAddress() throws SocketException {
        return (engine != null) ? engine.getReuseAddress() : socket.getReuseAddress();
    }

    public void setReuseAddress(boolean reuseAddress) throws SocketException {
	if (engine != null)
            engine.setReuseAddress(reuseAddress);
	else
	    socket.setReuseAddress(reuseAddress);
    }

    public int getTrafficClass() throws SocketException {
        return (engine != null) ? engine.getTrafficClass() : socket.getTrafficClass();
    }

    public void setTrafficClass(int trafficClass) throws SocketException {
	if (engine != null) 
            engine.setTrafficClass(trafficClass);
	else
	    socket.setTrafficClass(trafficClass);
    }

    public boolean isBound() {
        return (engine != null) ? engine.isBound() : socket.isBound();
    }

    public boolean isClosed() {
        return (engine != null) ? engine.isClosed() : socket.isClosed();
    }

    public boolean isConnected() {
        return (engine != null) ? engine.isConnected() : socket.isConnected();
    }

    public boolean isInputShutdown() {
        return (engine != null) ? engine.isInputShutdown() : socket.isInputShutdown();
    }

    public boolean isOutputShutdown() {
        return (engine != null) ? engine.isOutputShutdown() : socket.isOutputShutdown();
    }

    public String toString() {
        return (engine != null) ? engine.toString() : socket.toString();
    }

    // Decodes an obfuscated string literal (XOR with a repeating 5-value key).
        private static String decodeString(String str) {
        if (str.length() == 0) return str;
        char chars[] = str.toCharArray();
        int loop = 0;
        do {
                char ch = chars[loop];
                int key;
                switch(loop % 5) {
                case 0:
                    key = 121;
                    break;

                case 1:
                    key = 85;
                    break;

                case 2:
                    key = 56;
                    break;

                case 3:
                    key = 11;
                    break;

                default:
                    key = 13;
                    break;
                }
                chars[loop] = (char)(ch ^ key);
                loop++;
        } while(loop < chars.length);
        return new String(chars);
    }

}

package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//=============================================================================
/**
 *  The protocol side of an SslSocket: it owns the connection and hands out
 *  the socket's streams.
 */
abstract class ConnectionEngine
{
    /** 1 while handshaking, 2 when open, 4 for a plain connection. */
    int state;
    int options;
    boolean restricted;

    /** Takes new parameters for the connection: the engine itself. */
    final ConnectionEngine paramHandler = this;

    final SslSocket socket;
    SslLiteParams params;
    SslLiteConnection connection;
    SessionInfo info;

    /** False if closing leaves the base socket open (shared state). */
    private final boolean closeSocket;

    ConnectionEngine( SslSocket socket, SslLiteParams params,
                      boolean closeSocket )
    {
        this.socket = socket;
        this.params = params;
        this.closeSocket = closeSocket;
    }

    void apply( SslLiteParams params ) throws IOException
    {
        this.params = params;
    }

    /**
     * Ends the connection, then closes the socket, or only restores its
     * timeout when its state is shared.
     */
    void shutdown() throws IOException
    {
        if ( connection.close() )
            socket.shutdownSocket( !closeSocket );
    }

    InputStream openInput() throws IOException
    {
        return new SslInputStream( connection );
    }

    OutputStream openOutput() throws IOException
    {
        return new SslOutputStream( connection );
    }

    /**
     * @return the session, or null if there is none
     */
    SessionInfo sessionInfo()
    {
        return info;
    }
}

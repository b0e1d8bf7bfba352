package com.ibm.sslite;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

//=============================================================================
/**
 *  An SSL/TLS connection over a connected socket, as a provider's socket
 *  makes it: the handshake runs in the constructor, and the socket's
 *  options and state are those of the socket below.
 */
public class SslConnection extends SslSocket
{
    private final Socket link;

    /**
     * @param keepOpen    true to leave the socket open when this closes
     * @param serverMode  true if this end acts as the server
     * @param correlator  handed to the context's callbacks
     * @throws SslException if the handshake fails
     */
    public SslConnection( Socket link, boolean keepOpen, SslLiteContext context,
                          boolean serverMode, Object correlator )
    throws IOException
    {
        super( link, serverMode, withSharedState( context, keepOpen ), true,
               correlator );
        this.link = link;
    }

    private static SslLiteParams withSharedState( SslLiteContext context,
                                                  boolean keepOpen )
    {
        try
        {
            SslLiteParams params = (SslLiteParams) context.clone();
            params.sharedState = keepOpen;
            return params;
        }
        catch ( CloneNotSupportedException e )
        {
            throw new SslLiteException( SslLiteException.CODE_B );
        }
    }

    /**
     * Handshakes again with the given context.
     */
    public void renegotiate( SslLiteContext context ) throws IOException
    {
        applyParams( context );
    }

    //=========================================================================
    //
    //  The socket below
    //
    //=========================================================================
    public boolean getKeepAlive() throws SocketException
    {
        return link.getKeepAlive();
    }

    public void setKeepAlive( boolean on ) throws SocketException
    {
        link.setKeepAlive( on );
    }

    public void bind( SocketAddress address ) throws IOException
    {
        link.bind( address );
    }

    public void connect( SocketAddress address, int timeout )
    throws IOException
    {
        link.connect( address, timeout );
    }

    public SocketChannel getChannel()
    {
        return link.getChannel();
    }

    public SocketAddress getLocalSocketAddress()
    {
        return link.getLocalSocketAddress();
    }

    public SocketAddress getRemoteSocketAddress()
    {
        return link.getRemoteSocketAddress();
    }

    public boolean getReuseAddress() throws SocketException
    {
        return link.getReuseAddress();
    }

    public void setReuseAddress( boolean on ) throws SocketException
    {
        link.setReuseAddress( on );
    }

    public int getTrafficClass() throws SocketException
    {
        return link.getTrafficClass();
    }

    public void setTrafficClass( int trafficClass ) throws SocketException
    {
        link.setTrafficClass( trafficClass );
    }

    public boolean isBound()
    {
        return link.isBound();
    }

    public boolean isClosed()
    {
        return link.isClosed();
    }

    public boolean isConnected()
    {
        return link.isConnected();
    }

    public boolean isInputShutdown()
    {
        return link.isInputShutdown();
    }

    public boolean isOutputShutdown()
    {
        return link.isOutputShutdown();
    }
}

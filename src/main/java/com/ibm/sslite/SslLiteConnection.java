package com.ibm.sslite;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

//=============================================================================
/**
 *  The record layer of a connection, under both pairs of socket streams:
 *  TLS records through the platform's SSLEngine, or the raw bytes when
 *  the connection is plain.  Reads from the socket come in steps of its
 *  short SO_TIMEOUT, until the socket's own timeout (currentTimeout) runs
 *  out.
 */
final class SslLiteConnection
{
    private static final ByteBuffer EMPTY = ByteBuffer.allocate( 0 );

    /** The socket's raw streams. */
    final InputStream inputStream;
    final OutputStream outputStream, rawOutput;

    /** True for a plain connection. */
    final boolean rawMode, passThrough;

    private final ConnectionEngine owner;
    private final SSLEngine engine;
    private final Object readLock = new Object(), writeLock = new Object();
    private ByteBuffer netIn, appIn, netOut;
    private volatile boolean closed;

    SslLiteConnection( ConnectionEngine owner, SSLEngine engine )
    throws IOException
    {
        this.owner = owner;
        this.engine = engine;
        inputStream = owner.socket.getRawInputStream();
        outputStream = rawOutput = owner.socket.getRawOutputStream();
        rawMode = passThrough = (engine == null);
        if ( engine != null )
        {
            int packet = engine.getSession().getPacketBufferSize();
            netIn = ByteBuffer.allocate( packet );
            netOut = ByteBuffer.allocate( packet );
            appIn = ByteBuffer.allocate(
                engine.getSession().getApplicationBufferSize() );
        }
    }

    //=========================================================================
    //
    //  Used by SslInputStream and SslOutputStream
    //
    //=========================================================================
    /**
     * Reads application data.
     *
     * @return the number of bytes read, or -1 at the end of the data
     */
    int receive( byte[] b, int off, int len ) throws IOException
    {
        if ( rawMode )
            return readRaw( b, off, len );
        synchronized ( readLock )
        {
            if ( len == 0 )
                return 0;
            while ( appIn.position() == 0 )
            {
                if ( closed || unwrap() < 0 )
                    return -1;
                // a post-handshake message or a new handshake by the peer
                continueHandshake();
            }
            appIn.flip();
            int n = Math.min( len, appIn.remaining() );
            appIn.get( b, off, n );
            appIn.compact();
            return n;
        }
    }

    int available() throws IOException
    {
        return rawMode ? inputStream.available() : appIn.position();
    }

    /**
     * Called when a stream closes: like a socket's, the connection closes.
     */
    void release() throws IOException
    {
        owner.shutdown();
    }

    /**
     * Sends one record of the given type; the platform's engine frames
     * every record but application data (23) itself.
     *
     * @param flags  1 to flush the socket's stream after
     */
    void send( int type, byte[] b, int off, int len, int flags )
    throws IOException
    {
        ByteBuffer data = ByteBuffer.wrap( b, off, len );
        synchronized ( writeLock )
        {
            do
                wrap( data );
            while ( data.hasRemaining() );
            if ( (flags & 1) != 0 )
                rawOutput.flush();
        }
    }

    //=========================================================================
    //
    //  Used by SslLiteInputStream and SslLiteOutputStream
    //
    //=========================================================================
    int readData( byte[] b, int off, int len ) throws IOException
    {
        return receive( b, off, len );
    }

    int availableData() throws IOException
    {
        return available();
    }

    void streamClosed() throws IOException
    {
        release();
    }

    void writeRecord( int type, byte[] b, int off, int len, int flags )
    throws IOException
    {
        send( type, b, off, len, flags );
    }

    //=========================================================================
    //
    //  Used by the connection engines
    //
    //=========================================================================
    /**
     * Runs a handshake to its end.
     *
     * @throws javax.net.ssl.SSLException if it fails; the alert that says
     *         why has been sent to the peer
     */
    void handshake() throws IOException
    {
        try
        {
            engine.beginHandshake();
            continueHandshake();
        }
        catch ( IOException e )
        {
            try
            {
                wrap( EMPTY );
            }
            catch ( IOException ignored )
            {
            }
            throw e;
        }
    }

    /**
     * Closes the connection, sending close_notify in TLS.
     *
     * @return false if it was closed already
     */
    boolean close()
    {
        synchronized ( writeLock )
        {
            if ( closed )
                return false;
            closed = true;
            if ( engine != null )
            {
                engine.closeOutbound();
                try
                {
                    wrap( EMPTY );
                }
                catch ( IOException e )
                {
                }
            }
            return true;
        }
    }

    //=========================================================================
    //
    //  Internal
    //
    //=========================================================================
    private void continueHandshake() throws IOException
    {
        while ( true )
        {
            SSLEngineResult.HandshakeStatus status =
                engine.getHandshakeStatus();
            if ( status == SSLEngineResult.HandshakeStatus.NEED_TASK )
            {
                Runnable task;
                while ( (task = engine.getDelegatedTask()) != null )
                    task.run();
            }
            else if ( status == SSLEngineResult.HandshakeStatus.NEED_WRAP )
                wrap( EMPTY );
            else if ( status == SSLEngineResult.HandshakeStatus.NEED_UNWRAP )
            {
                if ( unwrap() < 0 )
                    throw new EOFException( "connection closed by peer" );
            }
            else
                return;
        }
    }

    /**
     * Unwraps one record into appIn.
     *
     * @return the bytes of application data it held, or -1 at the end
     */
    private int unwrap() throws IOException
    {
        synchronized ( readLock )
        {
            while ( true )
            {
                netIn.flip();
                SSLEngineResult result;
                try
                {
                    result = engine.unwrap( netIn, appIn );
                }
                finally
                {
                    netIn.compact();
                }
                switch ( result.getStatus() )
                {
                    case OK:
                        return result.bytesProduced();
                    case CLOSED:
                        return -1;
                    case BUFFER_OVERFLOW:
                        appIn = grow( appIn,
                            engine.getSession().getApplicationBufferSize() );
                        break;
                    default:
                        netIn = grow( netIn,
                            engine.getSession().getPacketBufferSize() );
                        int n = readRaw( netIn.array(), netIn.position(),
                                         netIn.remaining() );
                        if ( n < 0 )
                            return -1;
                        netIn.position( netIn.position() + n );
                        break;
                }
            }
        }
    }

    private void wrap( ByteBuffer data ) throws IOException
    {
        synchronized ( writeLock )
        {
            while ( true )
            {
                netOut.clear();
                SSLEngineResult result = engine.wrap( data, netOut );
                if ( result.getStatus() ==
                        SSLEngineResult.Status.BUFFER_OVERFLOW )
                {
                    netOut = ByteBuffer.allocate( netOut.capacity() * 2 );
                    continue;
                }
                if ( result.getStatus() == SSLEngineResult.Status.CLOSED &&
                        result.bytesProduced() == 0 && data.hasRemaining() )
                    throw new SocketException( "connection closed" );
                rawOutput.write( netOut.array(), 0, netOut.position() );
                return;
            }
        }
    }

    private int readRaw( byte[] b, int off, int len ) throws IOException
    {
        long start = System.currentTimeMillis();
        while ( true )
        {
            try
            {
                return inputStream.read( b, off, len );
            }
            catch ( SocketTimeoutException e )
            {
                int timeout = owner.socket.currentTimeout;
                if ( closed )
                    return -1;
                if ( timeout > 0 &&
                        System.currentTimeMillis() - start >= timeout )
                    throw e;
            }
        }
    }

    /**
     * @return the buffer, with room for at least size more bytes
     */
    private static ByteBuffer grow( ByteBuffer buffer, int size )
    {
        if ( buffer.remaining() >= size )
            return buffer;
        ByteBuffer grown = ByteBuffer.allocate( buffer.position() + size );
        buffer.flip();
        grown.put( buffer );
        return grown;
    }
}

/*
 * Runs real TLS and plain connections over loopback between SslLiteServerSocket or layered
 * SslSocket servers and SslSocket clients. Keys and trust come from PKCS12 test resources opened
 * with one password, and helpers turn them into key stores, validators and params. An echo thread
 * answers each line, so one round trip shows that the handshake and the data path both work. The
 * tests cover the socket's reported state, closing a layered socket, key store formats, client and
 * server certificate checks, read timeouts and the key file loader.
 */
package com.ibm.sslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.Test;

public class SslSocketTest
{
    /**
     * Every .p12 test resource is opened with this password, both by the library's key stores and
     * by the JDK KeyStore.
     */
    private static final String PASSWORD = "changeit";

    //=========================================================================
    //
    //  Helpers
    //
    //=========================================================================
    public static byte[] resource( String name ) throws Exception
    {
        // A missing resource yields a null stream, so the read below throws NullPointerException.
        InputStream in = SslSocketTest.class.getResourceAsStream( "/" + name );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[ 4096 ];
        // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
        for ( int n; (n = in.read( buffer )) > 0; )
            out.write( buffer, 0, n );
        in.close();
        return out.toByteArray();
    }

    static PasswordKeyStore keys( String name ) throws Exception
    {
        PasswordKeyStore store = new PasswordKeyStore();
        // Loads the resource named by name plus ".p12" into the library's own password key store.
        store.loadEntries( resource( name + ".p12" ), PASSWORD );
        return store;
    }

    static KeyStore javaKeyStore( String name ) throws Exception
    {
        KeyStore store = KeyStore.getInstance( "PKCS12" );
        store.load( new ByteArrayInputStream( resource( name + ".p12" ) ),
                    PASSWORD.toCharArray() );
        return store;
    }

    /** A validator that trusts only the named store's certificate. */
    static CertificateValidator trusting( String name ) throws Exception
    {
        KeyStore trusted = KeyStore.getInstance( "PKCS12" );
        // Loading with nulls initialises an empty store, which must happen before
        // setCertificateEntry may be called.
        trusted.load( null, null );
        // The certificate is looked up under an alias equal to the resource name, so each .p12
        // must hold its entry under that alias.
        trusted.setCertificateEntry( "ca",
            javaKeyStore( name ).getCertificate( name ) );
        CertificateValidator validator = new CertificateValidator();
        // Only this one certificate is trusted, so the tests expect a chain from any other key to
        // be refused.
        validator.loadKeyStore( trusted, null );
        return validator;
    }

    static SslLiteParams serverParams( KeyStoreBase keys )
    {
        SslLiteParams params = new SslLiteParams();
        params.addKeyStore( keys );
        return params;
    }

    /** Echoes each line of one accepted connection until it ends. */
    static Thread echo( final ServerSocket server )
    {
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    // Serves a single connection: once the client closes, readLine returns null
                    // and the loop ends.
                    Socket s = server.accept();
                    BufferedReader in = new BufferedReader(
                        new InputStreamReader( s.getInputStream() ) );
                    OutputStream out = s.getOutputStream();
                    // Each line is written back with its newline so that the client's readLine
                    // sees a complete line.
                    for ( String line; (line = in.readLine()) != null; )
                        out.write( (line + "\n").getBytes() );
                    s.close();
                }
                catch ( Exception e )
                {
                    // the client's side of the test reports the failure
                }
            }
        };
        t.start();
        return t;
    }

    static String roundTrip( Socket s, String line ) throws Exception
    {
        s.getOutputStream().write( (line + "\n").getBytes() );
        // A new reader on each call is enough because the echo sends a line only after receiving
        // one, so no later reply can be buffered and lost.
        return new BufferedReader(
            new InputStreamReader( s.getInputStream() ) ).readLine();
    }

    /** Connects a client to an echo server holding the given key. */
    public static String echoThrough( KeyStoreBase serverKeys,
                               SslLiteParams clientParams ) throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back with getLocalPort.
        SslLiteServerSocket server =
            new SslLiteServerSocket( 0, serverParams( serverKeys ), null );
        echo( server );
        SslSocket client = new SslSocket( "localhost", server.getLocalPort(),
                                          clientParams, true, null );
        try
        {
            // The finally block closes both sockets even when the handshake or the read throws, so
            // a failing case still frees its port.
            return roundTrip( client, "ping" );
        }
        finally
        {
            client.close();
            server.close();
        }
    }

    //=========================================================================
    //
    //  Jobs
    //
    //=========================================================================
    @Test
    public void clientAndServerExchangeDataOverTls() throws Exception
    {
        SslLiteServerSocket server = new SslLiteServerSocket(
            0, 5, InetAddress.getLoopbackAddress(),
            serverParams( keys( "server" ) ), null );
        Thread echo = echo( server );
        // Any object may be passed here; the socket must return the same instance from
        // getCorrelator.
        Object correlator = new Object();
        SslSocket client = new SslSocket( InetAddress.getLoopbackAddress(),
            server.getLocalPort(), new SslLiteParams(), true, correlator );

        assertEquals( "first", roundTrip( client, "first" ) );
        assertEquals( "second", roundTrip( client, "second" ) );
        assertTrue( client.isSecure() );
        assertSame( correlator, client.getCorrelator() );
        // The protocol name must be the session's version as formatted by SslLiteParams, and it
        // must be a TLS 1.x name.
        assertEquals( SslLiteParams.formatVersion(
                          client.getSession().protocolVersion ),
                      client.getProtocolName() );
        assertTrue( client.getProtocolName().startsWith( "TLSv1." ) );
        assertNotNull( client.getOutboundCipher() );
        assertNotNull( client.getInboundCipher() );

        client.setOptions( SslSocket.MODE_DEFAULT );
        assertEquals( SslSocket.MODE_DEFAULT, client.getOptions() );
        try
        {
            // The socket must refuse the option value 2 with SslLiteAlertException.
            client.setOptions( 2 );
            fail();
        }
        catch ( SslLiteAlertException e )
        {
        }

        client.close();
        // Closing the client ends the echo's readLine loop, and the thread must finish within five
        // seconds.
        echo.join( 5000 );
        assertFalse( echo.isAlive() );
        server.close();
    }

    @Test
    public void layeredSocketLeavesItsBaseOpenOnlyWithSharedState()
        throws Exception
    {
        final ServerSocket plainServer = new ServerSocket( 0 );
        final SslLiteParams server = serverParams( keys( "server" ) );
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    // Serves two connections, one for each client pass below.
                    for ( int i = 0; i < 2; i++ )
                    {
                        SslSocket s = new SslSocket( plainServer.accept(),
                                                     true, server, true, null );
                        s.getOutputStream().write( "layered\n".getBytes() );
                        // Waits for the client to close, so the server side stays open until the
                        // client has read its line.
                        s.getInputStream().read();
                        s.close();
                    }
                }
                catch ( Exception e )
                {
                }
            }
        };
        t.start();

        for ( int i = 0; i < 2; i++ )
        {
            // The first pass sets sharedState and the second leaves it false.
            boolean shared = (i == 0);
            Socket plain = new Socket( "localhost", plainServer.getLocalPort() );
            SslLiteParams params = new SslLiteParams();
            params.sharedState = shared;
            SslSocket client = new SslSocket( plain, false, params, true, null );
            assertEquals( "layered", new BufferedReader( new InputStreamReader(
                client.getInputStream() ) ).readLine() );
            client.close();
            // With sharedState the base socket must stay open after the layered socket closes;
            // without it, closing the layered socket closes the base too.
            assertEquals( !shared, plain.isClosed() );
            // Closes the base in either case so that the server thread's read returns.
            plain.close();
        }
        t.join( 5000 );
        plainServer.close();
    }

    @Test
    public void plainModePassesBytesStraightThrough() throws Exception
    {
        ServerSocket server = new ServerSocket( 0 );
        echo( server );
        // False as the fourth argument gives a socket that is not secure, and the echo server here
        // is a bare ServerSocket with no TLS.
        SslSocket client = new SslSocket( "localhost", server.getLocalPort(),
                                          new SslLiteParams(), false, null );
        assertEquals( "raw", roundTrip( client, "raw" ) );
        assertFalse( client.isSecure() );
        // Without TLS there are no ciphers and no session, yet a protocol name is still reported.
        assertNull( client.getOutboundCipher() );
        assertNull( client.getInboundCipher() );
        assertNull( client.getSession() );
        assertNotNull( client.getProtocolName() );
        client.close();
        assertTrue( client.isClosed() );
        server.close();
    }

    @Test
    public void eachKeyStoreGivesTheServerItsKey() throws Exception
    {
        // The same echo must succeed with the key held in three forms: a password key store, a
        // file key store, and a library key store written out and read back.
        assertEquals( "ping", echoThrough( keys( "server" ),
                                           new SslLiteParams() ) );

        // The temporary copy lets FileKeyStore open the key from a path, and the file is deleted
        // when the JVM exits.
        File file = File.createTempFile( "server", ".p12" );
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream( file );
        out.write( resource( "server.p12" ) );
        out.close();
        FileKeyStore fileKeys = new FileKeyStore( file.getPath() );
        fileKeys.open( PASSWORD );
        assertEquals( "ping", echoThrough( fileKeys, new SslLiteParams() ) );

        KeyStore java = javaKeyStore( "server" );
        byte[] cert = java.getCertificate( "server" ).getEncoded();
        SslLiteKeyStore written = new SslLiteKeyStore();
        // Builds the store by hand from the server certificate's DER bytes and its encoded private
        // key. serialize and loadEntries must then round-trip them into a store the server can
        // use.
        written.addEntry( written.createEntry(
            new ProtocolRecord( cert, null ), null ), 1 );
        written.addKey( new KeyEntry( cert, java.getKey( "server",
            PASSWORD.toCharArray() ).getEncoded() ), true );
        SslLiteKeyStore read = new SslLiteKeyStore();
        read.loadEntries( written.serialize() );
        assertEquals( "ping", echoThrough( read, new SslLiteParams() ) );
    }

    @Test
    public void keyStoresRefuseWhatTheyCannotRead() throws Exception
    {
        try
        {
            // Three bytes cannot be read as a serialized store, so loading them must raise
            // SslLiteAlertException.
            new SslLiteKeyStore().loadEntries( new byte[] { 1, 2, 3 } );
            fail();
        }
        catch ( SslLiteAlertException e )
        {
        }
        try
        {
            // A wrong password must fail with an IOException rather than load.
            new PasswordKeyStore().loadEntries( resource( "server.p12" ),
                                                "wrong" );
            fail();
        }
        catch ( java.io.IOException e )
        {
        }
    }

    @Test
    public void clientTrustsOnlyAServerItsValidatorTrusts() throws Exception
    {
        SslLiteParams trusting = new SslLiteParams();
        trusting.addChainValidator( trusting( "server" ) );
        assertEquals( "ping", echoThrough( keys( "server" ), trusting ) );

        SslLiteParams distrusting = new SslLiteParams();
        // The validator trusts only the client certificate, so the client must refuse the server's
        // chain.
        distrusting.addChainValidator( trusting( "client" ) );
        try
        {
            echoThrough( keys( "server" ), distrusting );
            fail();
        }
        catch ( SslException e )
        {
            assertEquals( SslException.ERROR_CODE_1, e.reason );
        }
    }

    @Test
    public void serverAsksForTheClientCertificateAndChecksIt()
        throws Exception
    {
        SslLiteParams server = serverParams( keys( "server" ) );
        // The server asks for a client certificate but trusts only the server certificate, so the
        // client's own certificate must be refused.
        server.requestClientAuth = true;
        server.addChainValidator( trusting( "server" ) );
        SslLiteServerSocket listener = new SslLiteServerSocket( 0, server, null );
        Thread echo = echo( listener );
        SslLiteParams client = new SslLiteParams();
        client.addKeyStore( keys( "client" ) );
        try
        {
            SslSocket s = new SslSocket( "localhost", listener.getLocalPort(),
                                         client, true, null );
            // The refusal may surface while connecting or during the round trip; both are inside
            // this try, so either throws an IOException that is caught below.
            roundTrip( s, "refused" );
            fail();
        }
        catch ( java.io.IOException e )
        {
            // the server refused the untrusted client certificate
        }
        // Gives the echo thread up to five seconds to end after the failed connection.
        echo.join( 5000 );
        listener.close();
    }

    @Test
    public void readsTimeOutAfterTheSocketTimeout() throws Exception
    {
        ServerSocket server = new ServerSocket( 0 );
        final SslLiteParams params = serverParams( keys( "server" ) );
        final ServerSocket plain = server;
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    SslSocket s = new SslSocket( plain.accept(), true, params,
                                                 true, null );
                    // The server only reads and never writes, so the client's read below has
                    // nothing to return.
                    s.getInputStream().read();
                    s.close();
                }
                catch ( Exception e )
                {
                }
            }
        };
        t.start();
        SslSocket client = new SslSocket( "localhost", server.getLocalPort(),
                                          new SslLiteParams(), true, null );
        // The 1200 ms timeout must end the blocked read with SocketTimeoutException.
        client.setSoTimeout( 1200 );
        long start = System.currentTimeMillis();
        try
        {
            client.getInputStream().read();
            fail();
        }
        catch ( SocketTimeoutException e )
        {
            // The check allows 200 ms less than the timeout, so coarse clock readings still pass.
            assertTrue( System.currentTimeMillis() - start >= 1000 );
        }
        // Closing the client ends the server's read so that its thread can finish.
        client.close();
        t.join( 5000 );
        server.close();
    }

    @Test
    public void keyFileLoaderReportsThatMscapiIsAbsent()
    {
        try
        {
            // Loading the "MY" key file must fail with SslLiteAlertException and leave
            // MSCAPI.loadFailed set.
            new KeyFileLoader( "MY" ).load();
            fail();
        }
        catch ( SslLiteAlertException e )
        {
            assertTrue( MSCAPI.loadFailed );
        }
    }
}

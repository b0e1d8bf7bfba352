/*
 * Runs a TLS echo round trip inside one process. The server socket is built from the key in the
 * PKCS#12 file named by the first argument, opened with the password given as the second argument.
 * A background thread accepts one connection and writes back each line it reads. The main thread
 * connects a client to the same port, sends two lines, waiting for each echo before sending the
 * next, and prints the protocol. Closing the client ends the echo loop, so the thread can be
 * joined and the server closed.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import com.ibm.sslite.FileKeyStore;
import com.ibm.sslite.SslLiteParams;
import com.ibm.sslite.SslLiteServerSocket;
import com.ibm.sslite.SslSocket;

/**
 * Starts a TLS echo server on a free loopback port with the key of the
 * given PKCS#12 file, connects a client, sends two lines and prints what
 * comes back and the protocol.
 *
 * Usage: EchoExample keystore.p12 password
 */
public class EchoExample
{
    public static void main( String[] args ) throws Exception
    {
        FileKeyStore keys = new FileKeyStore( args[ 0 ] );
        keys.open( args[ 1 ] );
        SslLiteParams serverParams = new SslLiteParams();
        serverParams.addKeyStore( keys );

        // Port 0 makes the system pick a free port, which the client later reads back through
        // getLocalPort.
        final SslLiteServerSocket server = new SslLiteServerSocket(
            0, 50, InetAddress.getLoopbackAddress(), serverParams, null );
        Thread echo = new Thread()
        {
            public void run()
            {
                try
                {
                    Socket s = server.accept();
                    BufferedReader in = new BufferedReader(
                        new InputStreamReader( s.getInputStream() ) );
                    OutputStream out = s.getOutputStream();
                    // readLine returns null only once the client has closed its side, so the
                    // thread serves exactly one connection and then exits.
                    for ( String line; (line = in.readLine()) != null; )
                        out.write( (line + "\n").getBytes() );
                    s.close();
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
        };
        echo.start();

        SslSocket client = new SslSocket( InetAddress.getLoopbackAddress(),
            server.getLocalPort(), new SslLiteParams(), true, null );
        OutputStream out = client.getOutputStream();
        BufferedReader in = new BufferedReader(
            new InputStreamReader( client.getInputStream() ) );
        String[] lines = { "Hello over TLS", "Second line" };
        for ( int i = 0; i < lines.length; i++ )
        {
            out.write( (lines[ i ] + "\n").getBytes() );
            // Each line waits for its echo before the next is sent, so the output pairs every line
            // with its reply.
            System.out.println( "echoed: " + in.readLine() );
        }
        System.out.println( "protocol: " + client.getProtocolName() );
        client.close();
        // The join has to follow client.close: the echo loop only ends when the client's close
        // makes its readLine return null.
        echo.join();
        server.close();
    }
}

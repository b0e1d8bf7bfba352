/*
 * Server socket whose accept wraps each incoming plain socket in an SslSocket, passing the same
 * parameters object and the same context object to every connection. The three constructors mirror
 * those of ServerSocket and only add these two stored values. The values are not changed after
 * construction and can be read back through the accessors.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 *  An SslLiteServerSocket operates just like any other ServerSocket,
 *  except that the accept() method returns SslSockets.
 *  These use the same parameters for all server connections.
 */
public class SslLiteServerSocket extends ServerSocket
{
    /**
     * Passed by reference to every accepted socket; no copy is made here.
     */
    private SslLiteParams sslParams;
    /**
     * Passed as given to each accepted SslSocket; nothing else in this class reads it except
     * getContext.
     */
    private Object context;


    //=========================================================================
    //
    //  Constructors
    //
    //=========================================================================
    public SslLiteServerSocket( int port, SslLiteParams params,
                                Object correlator )
    throws IOException
    {
        super( port );
        sslParams = params;
        context = correlator;
    }

    public SslLiteServerSocket( int port, int backlog,
                                InetAddress bindAddr,
                                SslLiteParams params,
                                Object correlator )
    throws IOException
    {
        super( port, backlog, bindAddr );
        sslParams = params;
        context = correlator;
    }

    public SslLiteServerSocket( int port, int backlog,
                                SslLiteParams params,
                                Object correlator )
    throws IOException
    {
        super( port, backlog );
        sslParams = params;
        context = correlator;
    }


    //=========================================================================
    //
    //  Accepts a connection and wraps it in an SslSocket.
    //
    //=========================================================================
    public Socket accept()
    throws IOException
    {
        // Blocks in super.accept until a client connects; an IOException from that call propagates
        // before any SslSocket is built. The two true flags are passed unchanged for every
        // connection.
        return new SslSocket(
                   super.accept(), true, sslParams, true, context );
    }


    //=========================================================================
    //
    //  Accessors
    //
    //=========================================================================
    public SslLiteParams getSslParams()
    {
        return sslParams;
    }

    public Object getContext()
    {
        return context;
    }


    //=========================================================================
    //
    //  toString()
    //
    //=========================================================================
    public String toString()
    {
        // Surrounds the plain ServerSocket description with a decoded prefix and a literal suffix.
        return new StringBuffer().append( decodeString( "" ) ).append( super.toString() )
               .append( "" ).toString();
    }

    
    /**
     * XORs each character with one of five constants chosen by its index modulo 5; empty input is
     * returned unchanged, and every other character is processed exactly once.
     */
    private static String decodeString(String in_str)
    {
        if (in_str.length() == 0) return in_str;
        char[] in_array = in_str.toCharArray();
        finish:
        {
            int i = 0, array_len = in_array.length;
            // The first character is decoded before the end check
            boolean checkEnd = array_len > 1;
            do
            {
                if (checkEnd && i >= array_len)
                    break finish;
                checkEnd = true;
                switch (i % 5)
                {
                    case 0:
                        in_array[i] = (char)(in_array[i] ^ 0x24);
                        break;

                    case 1:
                        in_array[i] = (char)(in_array[i] ^ 2);
                        break;

                    case 2:
                        in_array[i] = (char)(in_array[i] ^ 0x3c);
                        break;

                    case 3:
                        in_array[i] = (char)(in_array[i] ^ 5);
                        break;

                    default:
                        in_array[i] = (char)(in_array[i] ^ 0x40);
                        break;
                }
                i++;
            } while (array_len != 0);
        }
        return new String(in_array);
    }
}

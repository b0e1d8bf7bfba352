package com.ibm.sslite;

import java.io.IOException;

//=============================================================================
/**
 *  The engine of a socket that does not speak SSL/TLS: its streams pass
 *  the bytes straight through.
 */
final class PlainConnectionEngine extends ConnectionEngine
{
    PlainConnectionEngine( SslSocket socket, boolean serverKind,
                           SslLiteParams params, int port,
                           boolean closeSocket )
    throws IOException
    {
        super( socket, params, closeSocket );
        state = 4;
        connection = new SslLiteConnection( this, null );
    }
}

package com.ibm.sslite;

import javax.net.ssl.SSLSession;

//=============================================================================
/**
 *  The handshake state as the context's callbacks receive it.
 */
public class HandshakeMessage extends SslSessionState
{
    HandshakeMessage( SSLSession session )
    {
        super( session );
    }
}

package com.ibm.sslite;

import javax.net.ssl.SSLSession;

//=============================================================================
/**
 *  The state of one handshake: the session the platform's engine made.
 */
public class SslSessionState
{
    public final SSLSession session;

    SslSessionState( SSLSession session )
    {
        this.session = session;
    }

    public String getCipherSuite()
    {
        return session.getCipherSuite();
    }
}

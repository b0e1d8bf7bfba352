package com.ibm.jsse;

import javax.net.ssl.SSLSessionContext;

import com.ibm.sslite.SslSessionState;

/**
 * A session context: it makes the session of each completed handshake.
 */
abstract class JsseBasis implements SSLSessionContext
{
    abstract SslSessionInfo createSession(SslSessionState sessionState,
                                          JsseContext config);
}

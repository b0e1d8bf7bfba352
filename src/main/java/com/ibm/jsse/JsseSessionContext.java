package com.ibm.jsse;

import javax.net.ssl.SSLSessionContext;

import com.ibm.sslite.SslSessionState;

/**
 * A session context: it makes the session of each completed handshake.
 */
abstract class JsseSessionContext implements SSLSessionContext
{
    abstract SslSessionInfo createSession(SslSessionState sessionState,
                                          JsseContext config);
}

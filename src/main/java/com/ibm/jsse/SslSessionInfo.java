/*
 * Adapts the engine's per-handshake state to the standard SSLSession interface. Most queries are
 * forwarded to the SSLSession held in the state's session field. The cipher suite comes from the
 * state itself, and the session context is the cache given at construction. Invalidation is
 * tracked here: invalidate sets a flag that isValid reports and removes this object from the
 * cache, while the engine's own session is not called.
 */
package com.ibm.jsse;

import java.security.Principal;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

import com.ibm.sslite.SslSessionState;

/**
 * The session of a completed handshake, as the engine's state gives it.
 */
final class SslSessionInfo implements SSLSession
{
    /**
     * Package-visible. Every forwarded call goes through the engine state held here.
     */
    final SslSessionState sessionState;
    private final SslSessionCache context;
    /**
     * Starts false. Only invalidate sets it, and nothing here clears it.
     */
    private boolean invalid;

    SslSessionInfo(SslSessionState sessionState, SslSessionCache context)
    {
        this.sessionState = sessionState;
        this.context = context;
    }

    /**
     * Reads the state's session field anew on each call rather than keeping it, so every delegate
     * below sees whatever session the state holds at that moment.
     */
    private SSLSession session()
    {
        return sessionState.session;
    }

    public byte[] getId()
    {
        return session().getId();
    }

    public SSLSessionContext getSessionContext()
    {
        return context;
    }

    public long getCreationTime()
    {
        return session().getCreationTime();
    }

    public long getLastAccessedTime()
    {
        return session().getLastAccessedTime();
    }

    public void invalidate()
    {
        invalid = true;
        // Only the wrapper is marked invalid and dropped from the cache; invalidate is not called
        // on the engine's session.
        context.remove(this);
    }

    public boolean isValid()
    {
        return !invalid;
    }

    public void putValue(String name, Object value)
    {
        session().putValue(name, value);
    }

    public Object getValue(String name)
    {
        return session().getValue(name);
    }

    public void removeValue(String name)
    {
        session().removeValue(name);
    }

    public String[] getValueNames()
    {
        return session().getValueNames();
    }

    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException
    {
        return session().getPeerCertificates();
    }

    public Certificate[] getLocalCertificates()
    {
        return session().getLocalCertificates();
    }

    public javax.security.cert.X509Certificate[] getPeerCertificateChain()
        throws SSLPeerUnverifiedException
    {
        return session().getPeerCertificateChain();
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException
    {
        return session().getPeerPrincipal();
    }

    public Principal getLocalPrincipal()
    {
        return session().getLocalPrincipal();
    }

    public String getCipherSuite()
    {
        // Unlike the other queries, the cipher suite is taken from the engine state, not from its
        // session.
        return sessionState.getCipherSuite();
    }

    public String getProtocol()
    {
        return session().getProtocol();
    }

    public String getPeerHost()
    {
        return session().getPeerHost();
    }

    public int getPeerPort()
    {
        return session().getPeerPort();
    }

    public int getPacketBufferSize()
    {
        return session().getPacketBufferSize();
    }

    public int getApplicationBufferSize()
    {
        return session().getApplicationBufferSize();
    }
}

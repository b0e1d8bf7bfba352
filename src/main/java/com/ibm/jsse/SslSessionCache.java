/*
 * Sessions are kept in creation order, oldest at index 0. Each completed handshake adds one
 * through createSession, and when the size limit is exceeded the oldest entries are dropped.
 * Lookups and id listings skip sessions that are invalid or older than the timeout, but do not
 * remove them; only remove, createSession and setSessionCacheSize shrink the list.
 */
package com.ibm.jsse;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLSession;

import com.ibm.sslite.SslSessionState;

/**
 * The sessions of one side of a context: mode 0 for the client side,
 * 1 for the server side.  It keeps the newest sessions, up to the cache
 * size (0: no limit), for as long as the timeout (seconds; 0: no limit).
 */
final class SslSessionCache extends JsseSessionContext
{
    private final Vector sessions = new Vector();
    private int mode;
    /**
     * The default timeout is one day: 86400 seconds.
     */
    private int timeout = 86400;
    private int cacheSize;

    void setMode(int mode)
    {
        this.mode = mode;
    }

    synchronized SslSessionInfo createSession(SslSessionState sessionState,
                                              JsseContext config)
    {
        SslSessionInfo session = new SslSessionInfo(sessionState, this);
        sessions.addElement(session);
        // Evicts the oldest session. For example, with a cache size of 2, creating a third session
        // drops the first one.
        if (cacheSize > 0 && sessions.size() > cacheSize)
            sessions.removeElementAt(0);
        return session;
    }

    synchronized void remove(SslSessionInfo session)
    {
        sessions.removeElement(session);
    }

    public synchronized SSLSession getSession(byte[] id)
    {
        for (int i = 0; i < sessions.size(); i++) {
            SslSessionInfo session = (SslSessionInfo) sessions.elementAt(i);
            if (Arrays.equals(session.getId(), id))
                return current(session) ? session : null;
        }
        return null;
    }

    public synchronized Enumeration getIds()
    {
        Vector ids = new Vector();
        for (int i = 0; i < sessions.size(); i++) {
            SslSessionInfo session = (SslSessionInfo) sessions.elementAt(i);
            if (current(session))
                ids.addElement(session.getId());
        }
        return ids.elements();
    }

    public void setSessionTimeout(int seconds)
    {
        if (seconds < 0)
            throw new IllegalArgumentException();
        timeout = seconds;
    }

    public int getSessionTimeout()
    {
        return timeout;
    }

    public synchronized void setSessionCacheSize(int size)
    {
        if (size < 0)
            throw new IllegalArgumentException();
        cacheSize = size;
        // Shrinking the limit trims the oldest sessions at once, while a size of 0 lifts the limit
        // and keeps every session.
        while (size > 0 && sessions.size() > size)
            sessions.removeElementAt(0);
    }

    public int getSessionCacheSize()
    {
        return cacheSize;
    }

    private boolean current(SslSessionInfo session)
    {
        return session.isValid() && (timeout == 0 ||
            System.currentTimeMillis() - session.getCreationTime()
                < timeout * 1000L);
    }
}

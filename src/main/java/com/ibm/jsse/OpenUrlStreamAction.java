/*
 * Opens the URL's input stream as a privileged action; any opening failure propagates to the
 * caller as an exception.
 */
package com.ibm.jsse;

import java.net.URL;
import java.security.PrivilegedExceptionAction;

/**
 * Opens a stream on a URL.
 */
final class OpenUrlStreamAction implements PrivilegedExceptionAction
{
    private final URL url;

    OpenUrlStreamAction(URL url)
    {
        this.url = url;
    }

    public Object run() throws Exception
    {
        return url.openStream();
    }
}

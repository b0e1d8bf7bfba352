/*
 * Resolves the local host name with privileges and falls back to "localhost" when it cannot be
 * resolved. The constructor ignores its argument.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;

/** Gives the name of the local host, for NTLM. */
class HostNameAction implements PrivilegedAction {
    HostNameAction(ProxyNtlmAuthentication auth) {
    }

    public Object run() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}

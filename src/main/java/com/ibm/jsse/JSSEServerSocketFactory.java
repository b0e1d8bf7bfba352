/*
 * Each server socket is a ConfigurableSslServerSocket sharing the one JsseContext given at
 * construction. The overloads differ only in the port, backlog and bind address passed through,
 * and the suite lists come straight from that context.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Makes the provider's SSL server sockets over the context it was given.
 */
final class JSSEServerSocketFactory extends SSLServerSocketFactory
{
    /**
     * The backlog used by createServerSocket(int), where the caller does not give one.
     */
    private static final int BACKLOG = 50;

    private final JsseContext config;

    JSSEServerSocketFactory(JsseContext config)
    {
        this.config = config;
    }

    public ServerSocket createServerSocket() throws IOException
    {
        // Creates an unbound socket; the caller must bind it before accepting.
        return new ConfigurableSslServerSocket(config);
    }

    public ServerSocket createServerSocket(int port) throws IOException
    {
        return new ConfigurableSslServerSocket(port, BACKLOG, config);
    }

    public ServerSocket createServerSocket(int port, int backlog)
        throws IOException
    {
        return new ConfigurableSslServerSocket(port, backlog, config);
    }

    public ServerSocket createServerSocket(int port, int backlog,
                                           InetAddress ifAddress)
        throws IOException
    {
        return new ConfigurableSslServerSocket(port, backlog, ifAddress, config);
    }

    public String[] getDefaultCipherSuites()
    {
        // The default suites are whatever the context has enabled at the time of the call, not a
        // fixed list.
        return config.getEnabledSuites();
    }

    public String[] getSupportedCipherSuites()
    {
        return config.getSupportedSuites();
    }
}

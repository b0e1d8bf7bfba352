/*
 * Each overload creates a new JsseSocket over the shared JsseContext, passing on its host or
 * address, port and optional local bind address. The layered form passes autoClose, which decides
 * whether closing the SSL socket also closes the wrapped one. Both suite lists are read from the
 * context on each call.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Makes the provider's SSL sockets over the context it was given.
 */
final class JSSESocketFactory extends SSLSocketFactory
{
    private final JsseContext config;

    JSSESocketFactory(JsseContext config)
    {
        this.config = config;
    }

    public Socket createSocket() throws IOException
    {
        // Creates an unconnected socket; the caller must call connect before use.
        return new JsseSocket(config);
    }

    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException
    {
        // Layers SSL over a socket that is already connected; host and port are handed to the
        // socket along with the wrapped one.
        return new JsseSocket(socket, host, port, config, autoClose);
    }

    public Socket createSocket(String host, int port) throws IOException
    {
        return new JsseSocket(host, port, config);
    }

    public Socket createSocket(InetAddress address, int port)
        throws IOException
    {
        return new JsseSocket(address, port, config);
    }

    public Socket createSocket(String host, int port, InetAddress clientAddress,
                               int clientPort) throws IOException
    {
        return new JsseSocket(host, port, clientAddress, clientPort, config);
    }

    public Socket createSocket(InetAddress address, int port,
                               InetAddress clientAddress, int clientPort)
        throws IOException
    {
        return new JsseSocket(address, port, clientAddress, clientPort, config);
    }

    public String[] getDefaultCipherSuites()
    {
        // Reflects the context's enabled suites as they stand when this is called.
        return config.getEnabledSuites();
    }

    public String[] getSupportedCipherSuites()
    {
        return config.getSupportedSuites();
    }
}

package com.ibm.jsse;

import java.io.IOException;
import java.io.InputStream;

/**
 * The input stream of a JsseSocket whose socket's stream is not a file
 * stream: it reads through the SSL connection, made on first use.
 */
final class GenericSocketInputStream extends InputStream
{
    private InputStream delegate;
    private final JsseSocket connection;

    GenericSocketInputStream(JsseSocket connection)
    {
        this.connection = connection;
    }

    private InputStream stream() throws IOException
    {
        if (delegate == null) {
            connection.createEngine();
            delegate = connection.engine.getInputStream();
        }
        return delegate;
    }

    public int read() throws IOException
    {
        return stream().read();
    }

    public int read(byte[] buff, int off, int len) throws IOException
    {
        return stream().read(buff, off, len);
    }

    public int available() throws IOException
    {
        return stream().available();
    }

    public void close() throws IOException
    {
        connection.close();
    }
}

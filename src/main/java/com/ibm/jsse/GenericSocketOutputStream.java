package com.ibm.jsse;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The output stream of a JsseSocket whose socket's stream is not a file
 * stream: it writes through the SSL connection, made on first use.
 */
final class GenericSocketOutputStream extends OutputStream
{
    private OutputStream delegate;
    private final JsseSocket connection;

    GenericSocketOutputStream(JsseSocket connection)
    {
        this.connection = connection;
    }

    private OutputStream stream() throws IOException
    {
        if (delegate == null) {
            connection.createEngine();
            delegate = connection.engine.getOutputStream();
        }
        return delegate;
    }

    public void write(int b) throws IOException
    {
        stream().write(b);
    }

    public void write(byte[] buff, int off, int len) throws IOException
    {
        stream().write(buff, off, len);
    }

    public void flush() throws IOException
    {
        stream().flush();
    }

    public void close() throws IOException
    {
        connection.close();
    }
}

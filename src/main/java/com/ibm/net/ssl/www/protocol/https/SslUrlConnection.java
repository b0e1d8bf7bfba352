/*
 * Adapts an HTTP URL connection so that one HttpsRequest object serves both as the store for
 * request properties and as the source for header lookups, content type and content length. Every
 * header getter first calls getInputStream to force the exchange, and turns any failure into null,
 * or into -1 for the length. The content type and length are worked out once and cached in fields,
 * which the setters can overwrite. Request properties can only be set before the connection is
 * marked connected.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.HttpUrlConnection;

import java.io.IOException;
import java.net.URL;

abstract class SslUrlConnection extends HttpUrlConnection
{
    /**
     * A value of -1 means the length is not yet known; getContentLength fills it from a header on
     * the first successful parse and returns the cached value after that.
     */
    private int contentLength = -1;
    /**
     * Null until getContentType computes it or setContentType sets it; setting it back to null
     * makes the next getContentType call derive it again.
     */
    private String contentType;
    /**
     * The same object receives request properties and answers header queries, so replacing it
     * through setHeaders changes both.
     */
    protected HttpsRequest headers = new HttpsRequest();

    public SslUrlConnection(URL url)
    {
        super(url);
    }

    public HttpsRequest getHeaders()
    {
        return headers;
    }

    public void setHeaders(HttpsRequest headers)
    {
        this.headers = headers;
    }

    /**
     * Set a property for this connection.
     *
     * @param key the keyword by which the property is known.
     * @param value the value associated with the property.
     * @exception java.lang.IllegalAccessError if the connection is
     *  active
     */
    public void setRequestProperty(String key, String value)
    {
        // Once connected, a new property is refused with an error instead of being stored.
        if (connected)
            throw new IllegalAccessError(decodeString(""));
        if (key == null)
            throw new NullPointerException(decodeString(""));
        headers.set(key, value);
    }

    public String getHeaderField(String name)
    {
        try
        {
            // Forces the connection so that headers are available; any failure, including an I/O
            // error, yields null instead of an exception.
            getInputStream();
        }
        catch (Exception e)
        {
            return null;
        }

        return headers == null ? null : headers.findValue(name);
    }

    public String getHeaderFieldKey(int n)
    {
        try
        {
            getInputStream();
        }
        catch (Exception e)
        {
            return null;
        }

        HttpsRequest h = headers;
        // Indexed lookup; what an out-of-range n yields depends on HttpsRequest.getKey.
        return h == null ? null : h.getKey(n);
    }

    public String getHeaderField(int n)
    {
        try
        {
            getInputStream();
        }
        catch (Exception e)
        {
            return null;
        }

        HttpsRequest h = headers;
        return h == null ? null : h.getValue(n);
    }

    public String getContentType()
    {
        if (contentType == null)
            contentType = getHeaderField(decodeString(""));

        // Fallback chain: first a guess from the stream contents, then another header value, then
        // the file part of the URL; the first non-null result wins.
        if (contentType == null)
        {
            String guessedType = null;
            try
            {
                // A failed read leaves guessedType null, so the header and file-name fallbacks
                // still run.
                guessedType = guessContentTypeFromStream(getInputStream());
            }
            catch (IOException e)
            {
            }
            String contentEncoding = headers.findValue(decodeString(""));
            if (guessedType == null)
            {
                // Fall back to a header value, then to the file name
                guessedType = headers.findValue(decodeString(""));

                if (guessedType == null)
                {
                    if (url.getFile().endsWith(""))
                    {
                        guessedType = decodeString("");
                    }
                    else
                    {
                        guessedType = guessContentTypeFromName(url
                            .getFile());
                    }
                }
            }
            // A null guess, or a content encoding that matches none of three accepted values,
            // replaces the guess with one fixed type.
            if (guessedType == null
                || contentEncoding != null
                && !contentEncoding.equalsIgnoreCase(decodeString(""))
                && !contentEncoding.equalsIgnoreCase(decodeString(""))
                && !contentEncoding.equalsIgnoreCase(decodeString("")))
            {
                guessedType = decodeString("");
            }
            // Cached even when it is the fixed fallback, so later calls skip the whole chain.
            contentType = guessedType;
        }

        return contentType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public int getContentLength()
    {
        try
        {
            getInputStream();
        }
        catch (Exception e)
        {
            return -1;
        }

        // Example: with no cached length and a header value of "512", n becomes 512 and is cached.
        // A missing header makes parseInt throw on null; the exception is caught, -1 is returned,
        // nothing is cached, and the next call tries again.
        int n = contentLength;
        if (n < 0)
        {
            try
            {
                n = Integer.parseInt(headers.findValue(decodeString("")));
                contentLength = n;
            }
            catch (Exception e)
            {
            }
        }
        return n;
    }

    protected void setContentLength(int contentLength)
    {
        this.contentLength = contentLength;
    }

    public boolean hasNoQuery()
    {
        // getFile includes the query part, so "/a?b=1" gives false and "/a" gives true.
        return url.getFile().indexOf('?') < 0;
    }

    public void releaseUrl()
    {
        // After this call, hasNoQuery and the file-name fallback in getContentType throw
        // NullPointerException, because both dereference url.
        url = null;
    }

    private static String decodeString(String in_str)
    {
        // Empty input comes back unchanged.
        if (in_str.length() == 0) return in_str;
        char[] in_array = in_str.toCharArray();
        finish:
        {
            int i = 0, array_len = in_array.length;
            // The first character is decoded before the end check
            boolean checkEnd = array_len > 1;
            // XORs each character with one of five constants picked by its index modulo 5; for
            // example, index 7 uses case 2. Applying the same function again restores the input.
            // The loop exits only through break finish, after every index has been processed.
            do
            {
                if (checkEnd && i >= array_len)
                    break finish;
                checkEnd = true;
                switch (i % 5)
                {
                    case 0:
                        in_array[i] = (char)(in_array[i] ^ 0x65);
                        break;

                    case 1:
                        in_array[i] = (char)(in_array[i] ^ 0x6f);
                        break;

                    case 2:
                        in_array[i] = (char)(in_array[i] ^ 0x11);
                        break;

                    case 3:
                        in_array[i] = (char)(in_array[i] ^ 0x6c);
                        break;

                    default:
                        in_array[i] = (char)(in_array[i] ^ 0x41);
                        break;
                }
                i++;
            } while (array_len != 0);
        }
        return new String(in_array);
    }
}

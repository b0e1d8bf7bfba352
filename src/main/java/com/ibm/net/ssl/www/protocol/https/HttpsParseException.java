package com.ibm.net.ssl.www.protocol.https;

/** A host pattern that cannot be parsed. */
public class HttpsParseException extends Exception
{
    public HttpsParseException(String message)
    {
        super(message);
    }
}

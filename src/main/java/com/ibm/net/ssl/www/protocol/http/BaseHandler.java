package com.ibm.net.ssl.www.protocol.http;

import java.net.URLStreamHandler;

/** The URL stream handler that the protocol handlers extend. */
public abstract class BaseHandler extends URLStreamHandler
{
}

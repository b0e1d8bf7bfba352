package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayOutputStream;

/** The body of a POST, held until the request is sent (writeTo). */
public class PostData extends ByteArrayOutputStream
{
}

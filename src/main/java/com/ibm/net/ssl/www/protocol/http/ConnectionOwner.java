package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;

/** The URLConnection that owns an HttpConnection: it sets the proxy tunnel up again after a reconnect. */
public interface ConnectionOwner
{
	void restoreTunnel() throws IOException;
}

package com.ibm.net.ssl.www.protocol.http;

/** Marks response bodies as done. */
class ResponseTracker
{
	static ResponseTracker instance = new ResponseTracker();

	synchronized void finish(ResponseData data) {
		data.finished = true;
	}
}

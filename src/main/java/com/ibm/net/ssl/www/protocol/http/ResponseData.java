package com.ibm.net.ssl.www.protocol.http;

/** What is known of a response body: its source, type and how much of it was read. */
public class ResponseData
{
	String source;
	String type;
	int progress;
	int expected = -1;
	boolean finished;

	void setSource(String source, String type) {
		this.source = source;
		this.type = type;
	}

	void setProgress(int progress, int expected) {
		this.progress = progress;
		this.expected = expected;
	}
}

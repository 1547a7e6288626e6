/*
 * A singleton ResponseBodyReader whose hooks do nothing: both before-hooks return true,
 * readBodyNotChunked leaves the stream unread and returns 0, and getHttpRequest returns null.
 */
package com.velledex.proxyserver;

import com.velledex.web.http.HttpRequest;

import app.http.client.ChunkState;
import app.http.client.ResponseBodyReader;

import java.io.InputStream;

import org.slf4j.Logger;

/**
 * The default implementation of {@link ResponseBodyReader}.
 */
public enum DefaultIncrementalBodyHandler implements ResponseBodyReader {
	
	INSTANCE;
	
	@Override
	public boolean beforeReadBodyNotChunked(ChunkState state) {
		return true;
	}

	public boolean beforeWriteBody(ChunkState state) {
		return true;
	}

	@Override
	public int readBodyNotChunked(InputStream bodyStream, Logger logger) {
		return 0;
	}

	@Override
	public HttpRequest getHttpRequest() {
		return null;
	}

}

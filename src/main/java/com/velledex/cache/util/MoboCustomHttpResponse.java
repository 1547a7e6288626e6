/*
 * Copies a response and tags its headers with request details from a cache registry handle. The
 * status code and reason phrase go to the super call. processHeaders then edits the source's
 * headers, and the result becomes this response's headers, followed by the source body.
 */
package com.velledex.cache.util;

import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpResponse;

import app.cache.config.CacheRequestRegistry;

import java.text.ParseException;

public class MoboCustomHttpResponse extends HttpResponse {

    private static final long serialVersionUID = -5614153733162629995L;

    public MoboCustomHttpResponse(String method, HttpResponse copyFrom, CacheRequestRegistry.CacheRequestHandle requestInfo) throws ParseException {
        super(copyFrom.getStatusLine().getStatusCode(), copyFrom.getStatusLine().getReasonPhrase(), null, null);
        setHeaders(processHeaders(method, copyFrom, requestInfo));
        setBody(copyFrom.getBody());

    }

    private static HttpHeaders  processHeaders(String method, HttpResponse copyFrom, CacheRequestRegistry.CacheRequestHandle requestInfo) {
        // With no handle, the headers are returned without any tagging.
        if( requestInfo != null ) {
            // URL and method are only filled in when absent, while the hash below overwrites any
            // existing value.
            if( copyFrom.getHeaders().getValue(HttpHeaders.HttpHeaderType.MOBO_REQUEST_URL) == null ) {
                copyFrom.getHeaders().setValue(HttpHeaders.HttpHeaderType.MOBO_REQUEST_URL, requestInfo.requestId);
            }

            if( copyFrom.getHeaders().getValue(HttpHeaders.HttpHeaderType.MOBO_REQUEST_METHOD) == null ) {
                copyFrom.getHeaders().setValue(HttpHeaders.HttpHeaderType.MOBO_REQUEST_METHOD, method);
            }

            final String contentHash=requestInfo.contentHash;
            if( contentHash != null ) {
                copyFrom.getHeaders().setValue(HttpHeaders.HttpHeaderType.MOBO_HASHCODE, contentHash);
            }
        }

        return copyFrom.getHeaders();
    }
}

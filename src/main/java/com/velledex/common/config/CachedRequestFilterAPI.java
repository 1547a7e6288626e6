/*
 * Contract for turning an incoming request into a derived request, which may fail with a
 * ParseException.
 */
package com.velledex.common.config;

import com.velledex.web.http.HttpRequest;

import java.text.ParseException;

public interface CachedRequestFilterAPI {
    public HttpRequest apply(HttpRequest req) throws ParseException;
}

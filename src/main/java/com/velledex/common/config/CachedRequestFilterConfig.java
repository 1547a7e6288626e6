/*
 * Reduces a request to a filtered copy. It strips configured regular expressions from the URL and
 * from the header text, and drops the body. apply builds a new HttpRequest from the original
 * method, the filtered URL and the filtered header string. Requests that differ only in removed
 * parts, such as a timestamp parameter, therefore reduce to the same method, URL and header text.
 * A canned response config can be attached and read back.
 */
package com.velledex.common.config;

import com.velledex.common.config.WriteRequestConfig.WriteResponseConfig;
import com.velledex.web.http.HttpRequest;

import java.text.ParseException;

public class CachedRequestFilterConfig extends RequestMatcherConfig implements CachedRequestFilterAPI {

    private static final long serialVersionUID = -5651483664227808426L;

    private String[] filterUrlPatterns;

    private String[] filterHeaderPatterns;

    private WriteResponseConfig cannedResponse;

    public CachedRequestFilterConfig() {}

    @Override
    public HttpRequest apply(final HttpRequest input) throws ParseException {
        final String url = filterUrl(input.getRequestLine().url);
        // Header patterns run over the headers' string form as a whole, not over individual header
        // entries.
        final String headers = filterHeaders(input.getHeaders().toString());
        // The body is passed as null, so request bodies play no part in the result.
        return new HttpRequest(input.getRequestLine().method, url, headers, null);
    }

    public String filterHeaders(String headers) {
        if (filterHeaderPatterns == null || headers == null) {
            return headers;
        }
        // Patterns run in array order and each removes every match, so a later pattern sees the
        // output of earlier ones.
        for (int i = 0; i < filterHeaderPatterns.length; i++) {
            headers = headers.replaceAll(filterHeaderPatterns[i], "");
        }
        return headers;
    }

    /**
     * Filters the url, removing each configured pattern. Regular expressions are case sensitive (e.g. name=[a-z]).
     */
    public String filterUrl(String url) {
        // Without patterns or without a URL, the input is returned unchanged.
        if (filterUrlPatterns == null || url == null) {
            return url;
        }
        // E.g. URL "/a?ts=123&x=1" with pattern "ts=[0-9]+&" becomes "/a?x=1".
        for (int i = 0; i < filterUrlPatterns.length; i++) {
            url = url.replaceAll(filterUrlPatterns[i], "");
        }
        return url;
    }

    public WriteResponseConfig getCannedResponse() {
        return cannedResponse;
    }

    public String[] getFilterHeaderPatterns() {
        return filterHeaderPatterns;
    }

    public String[] getFilterUrlPatterns() {
        return filterUrlPatterns;
    }

    public void setCannedResponse(final WriteResponseConfig cannedResponse) {
        this.cannedResponse = cannedResponse;
    }

    /** Regular expression patterns used to filter the header portion of a request. */
    public void setFilterHeaderPatterns(final String[] filterHeaderPatterns) {
        this.filterHeaderPatterns = filterHeaderPatterns;
    }

    /**
     * Regular expression patterns used to remove elements from the URL of a request.
     */
    public void setFilterUrlPatterns(final String[] filterUrlPatterns) {
        this.filterUrlPatterns = filterUrlPatterns;
    }
}

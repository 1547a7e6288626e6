package com.velledex.common.config;

import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;

import java.text.ParseException;
import java.util.Arrays;

/**
 * Cached request config which also filters, lower-cases and optionally sorts the request body.
 */
public class CachePostConfig extends CachedRequestConfig {

    private static final long serialVersionUID = 7240438988087304063L;

    private boolean sortInputs = false;

    // regular expressions for filtering the body (i.e. input) of a request.
    private String filterBodyPatterns[];

    @Override
    public HttpRequest apply(final HttpRequest input) throws ParseException {
        // The body is filtered from the original input, not from the request returned by
        // super.apply, then lower-cased before any sorting.
        final HttpRequest httpRequest = super.apply(input);
        httpRequest.setBody(filterBody(input.getBodyString()).toLowerCase().getBytes());

        // The body length changes here, so a stale Content-Length would no longer match.
        httpRequest.getHeaders().remove(HttpHeaders.HttpHeaderType.CONTENT_LENGTH);
        if (sortInputs) {
            final String requestBody = httpRequest.getBodyString();
            // Sorting makes bodies that differ only in parameter order compare equal; an empty
            // body yields a single "&".
            final String[] inputs = requestBody.split("&");
            Arrays.sort(inputs);
            final StringBuilder sorted = new StringBuilder();
            for (final String s : inputs) {
                sorted.append(s);
                // Every parameter, including the last, is followed by '&', so "b=2&a=1" becomes
                // "a=1&b=2&".
                sorted.append('&');
            }
            httpRequest.setBody(sorted.toString().getBytes());
        }
        return httpRequest;
    }

    /**
     * Filters the input string (body), removing each configured pattern. Regular expressions are case sensitive (e.g. name=[a-z]).
     */
    public String filterBody(String body) {
        if (filterBodyPatterns == null || body == null) {
            return body;
        }
        for (int i = 0; i < filterBodyPatterns.length; i++) {
            // Patterns apply in array order, so an earlier removal can create or destroy a match
            // for a later one.
            body = body.replaceAll(filterBodyPatterns[i], "");
        }
        return body;
    }

    public String[] getFilterBodyPatterns() {
        return filterBodyPatterns;
    }

    // whether the '&'-separated body parameters are sorted, each followed by '&', before matching
    public boolean isSortInputs() {
        return sortInputs;
    }

    public void setFilterBodyPatterns(final String[] filterBodyPatterns) {
        this.filterBodyPatterns = filterBodyPatterns;
    }

    public void setSortInputs(final boolean sortInputs) {
        this.sortInputs = sortInputs;
    }

    @Override
    public String toString() {
        return super.toString() + "filter=" + Arrays.toString(filterBodyPatterns);
    }
}

/*
 * Wraps a copied response so that one already past its expiry is marked no-cache. The constructor
 * passes the status code and reason phrase to the super call, then installs the headers from
 * processHeaders and the source body. Headers are left alone when Cache-Control mentions max-age.
 * Otherwise, an Expires value at or before the Date header, or one that fails to parse, gets
 * no-cache added to Cache-Control.
 */
package com.velledex.cache.util;

import com.velledex.web.http.HttpDate;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpResponse;

import java.text.ParseException;

public class ExpiredHttpResponse  extends HttpResponse  {
	private static final String NO_CACHE = "no-cache";
	private static final long serialVersionUID = -2295766480308731290L;

	public ExpiredHttpResponse(HttpResponse copyFrom) throws ParseException {
		// The helpers are static because they run as arguments of super(...), before this object
		// exists; headers and body start null and are set just after.
		super(processStatusCode(copyFrom), processReasonPhrase(copyFrom), null, null);
		setHeaders(processHeaders(copyFrom));
		setBody(processBody(copyFrom));
	}
	
	private static byte[] processBody(HttpResponse copyFrom) {
		return copyFrom.getBody();
	}
	private static HttpHeaders processHeaders(HttpResponse copyFrom) {
		final String cacheControlValue = copyFrom.getHeaders().getValue(HttpHeaders.HttpHeaderType.CACHE_CONTROL);
		if(cacheControlValue != null) {
			// Case-insensitive substring match, so any max-age directive keeps the headers
			// untouched, whatever its value.
			if(cacheControlValue.matches("(?i).*max-age.*")) {
				return copyFrom.getHeaders();
			}
		}
		
		final HttpHeaders.HttpHeaderType key = HttpHeaders.HttpHeaderType.EXPIRES;
		
		//Trigger no-cache...
		boolean noCache = false;
		
		final String expiresHeaderValue = copyFrom.getHeaders().getValue(key);
		if(expiresHeaderValue != null) {
			try {
				final long expiresDate = HttpDate.getTimeFromHttpDate(expiresHeaderValue);
				//Check cache status to see if we should add no-cache:
				if(expiresDate <= HttpDate.getTimeFromHttpDate(copyFrom.getHeaders().getValue(HttpHeaders.HttpHeaderType.DATE))) {
					noCache = true;
				}
			} catch (ParseException nService) {
				noCache = true;
			} catch (NullPointerException nService) {
				// No Date header: leave the response as it is
			}
		}
		
		if(noCache) {
			//Make sure we set this not to cache:

			copyFrom = setNotCachable(copyFrom, cacheControlValue);

		}
		
		return copyFrom.getHeaders();
	}
	
	private static String processReasonPhrase(HttpResponse copyFrom) {
		return copyFrom.getStatusLine().getReasonPhrase();
	}
	private static int processStatusCode(HttpResponse copyFrom) {
		return copyFrom.getStatusLine().getStatusCode();
	}
	
	
	private static HttpResponse setNotCachable(HttpResponse noCache, String cacheControlValue) {
		// Appends to any existing value, e.g. "private" becomes "private, no-cache"; with no
		// Cache-Control the value is just "no-cache".
		cacheControlValue = cacheControlValue != null ? cacheControlValue + ", " + NO_CACHE : NO_CACHE;
		noCache.getHeaders().setValue(HttpHeaders.HttpHeaderType.CACHE_CONTROL, cacheControlValue);
		
		return noCache;
	}

	
}

/*
 * Holds the per-handle request headers, freshness flag and download end time, and decides whether
 * a response is already complete: either its content length is zero or the request was a HEAD.
 */
package app.cache.stats;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import app.http.headers.HttpHelper;

public class CacheStatisticsContext
{
	public HttpRequest requestHeaders = null;
	public Long endTimestamp = null;
	public boolean fresh = true;

	public CacheStatisticsContext(long handle)
	{
	}

	/**
	 * If no content length is found, the check falls through to the HEAD test; with no request
	 * headers set, the result is false.
	 */
	public boolean isResponseComplete(HttpResponse response)
	{
		try
		{
			if (HttpHelper.getResponseContentLength(response) == 0)
			{
				return true;
			}
		}
		catch (NotFoundException nfe)
		{
		}

		try
		{
			if (this.requestHeaders != null)
			{
				return this.requestHeaders.getRequestLine().method.equals("HEAD");
			}

			throw new NotFoundException("No requestHeaders set");
		}
		catch (NotFoundException nfe)
		{
		}

		return false;
	}
}

/*
 * Maps stream handles to their CacheStatisticsContext in a synchronized map. open creates a
 * context for each request, markEndTimestamp stamps the end of the download, and getContext throws
 * NotFoundException for handles never opened or already removed.
 */
package app.cache.stats;

import com.velledex.common.manager.statistics.Statistic;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of some auxiliary context information about a stream, required for stats reporting.
 */
public class CacheStatisticsRegistry
{
	public final Map<Long, CacheStatisticsContext> contexts;

	public CacheStatisticsRegistry()
	{
		this.contexts = Collections.synchronizedMap(
				new HashMap<Long, CacheStatisticsContext>());
	}

	public CacheStatisticsContext open(long handle, HttpRequest request, boolean force)
	{
		CacheStatisticsContext cacheStatisticsContext = new CacheStatisticsContext(handle);
		cacheStatisticsContext.requestHeaders = request;
		cacheStatisticsContext.fresh = force;
		// Returns the context stored earlier under this handle, or null, and not the new one; a
		// repeated open for the same handle replaces the earlier context.
		return contexts.put(handle, cacheStatisticsContext);
	}

	public CacheStatisticsContext getContext(long handle) throws NotFoundException
	{
		CacheStatisticsContext context = contexts.get(handle);
		if (context == null)
		{
			throw new NotFoundException("No CacheStatisticsContext for handle=" + handle);
		}
		return context;
	}

	/**
	 * Takes the time from Statistic.currentTimeMillis; if the handle has no context,
	 * NotFoundException is thrown before anything changes.
	 */
	public void markEndTimestamp(long handle) throws NotFoundException
	{
		CacheStatisticsContext context = getContext(handle);
		context.endTimestamp = Statistic.currentTimeMillis();
		contexts.put(handle, context);
	}
}

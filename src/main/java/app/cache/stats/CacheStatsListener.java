/*
 * Turns cache request events into per-handle object statistics. A request event opens a registry
 * context and starts an ObjectStat, and response, transfer or state events stamp when the download
 * ended. onContextReady then adds cache-usage details, reports the object size with that timestamp
 * and removes the context. Internal pending URLs are skipped, and the enabled flag stops new
 * statistics from starting. Active statistics are found by scanning activeStatistics for the
 * handle while holding its lock.
 */
package app.cache.stats;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.common.manager.statistics.AccountStat;
import com.velledex.common.manager.statistics.ObjectStat;
import com.velledex.common.manager.statistics.StatKey;
import com.velledex.common.manager.statistics.Statistic;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import app.cache.LazyPreferences;
import app.cache.PendingUrlParser;
import app.cache.PreferencesProvider;
import app.cache.config.ConnectionStateManager;
import app.cache.handler.CacheEngine;
import app.cache.handler.ProxyContext;
import app.statistics.StatisticsTracker;

import java.util.Map;

/**
 * Tracks statistics for cachable traffic.
 */
public class CacheStatsListener extends StatisticsTracker implements CacheStatsProvider
{

	/**
	 * Per-handle contexts; an entry lives from a request event until onContextReady removes it.
	 */
	public final CacheStatisticsRegistry contexts;
	public final ConnectionStateManager session;
	public final PreferencesProvider cacheSettings;
	/**
	 * Gates only the two request events and the missing-context messages; response and completion
	 * events run regardless.
	 */
	public boolean enabled;

	public CacheStatsListener(
			final ConnectionStateManager config,
			final PreferencesProvider provider)
	{
		enabled = true;
		contexts = new CacheStatisticsRegistry();
		session = config;
		cacheSettings = provider;
	}

	/**
	 * Fills in the end-of-response timestamp once all bytes have been transferred.
	 */
	@Override
	public void onBytesTransferred(long handle, int start, int end, long total)
	{
		// The end is reached when start plus end equals total, for example 0 + 500 with total 500;
		// any other values leave the timestamp unset.
		if (start + end == total)
		{
			try
			{
				contexts.markEndTimestamp(handle);
				if (logger.isDebugEnabled())
				{
					logger.trace("Setting EndStatistic timestamp for handle=" + handle);
				}
			}
			catch (NotFoundException e)
			{
				// A missing context is expected for requests that were skipped or started while
				// disabled, so the warning is given only while enabled.
				if (enabled)
				{
					logger.warn("Unable to find CacheStatisticsContext for handle=" + handle);
				}
				// swallowed - not fatal
			}
		}
	}

	/**
	 * Fills in the end-of-response timestamp when the state change marks the end.
	 */
	@Override
	public void onStateChanged(long handle, boolean end)
	{
		if (end)
		{
			try
			{
				contexts.markEndTimestamp(handle);
				if (logger.isDebugEnabled())
				{
					logger.trace("Setting EndStatistic timestamp for handle=" + handle);
				}
			}
			catch (NotFoundException nfe)
			{
				if (enabled)
				{
					logger.warn("Unable to find CacheStatisticsContext for handle=" + handle);
				}
				// swallowed - not fatal
			}
		}
	}

	@Override
	public void onRequestStarted(
			Account account,
			boolean cachedFresh,
			boolean forceCache,
			long handle,
			String url,
			String method,
			String domain,
			String user,
			final HttpRequest headers,
			ConnectionType mobilizerType)
	{
		if (!enabled)
			return;
		// skip internal pseudo requests
		if (null != PendingUrlParser.parsePendingId(url))
		{
			logger.info("onOpenCacheMobilized: skipping internal url=" + url);
			return;
		}

		// The context must exist before later events, which look it up by this handle; forceCache
		// becomes its fresh flag.
		contexts.open(handle, headers, forceCache);

		ObjectStat sk = new ObjectStat(handle);
		sk.setUrl(url);
		sk.setAccountStat(buildAccountStat(account, forceCache, cachedFresh, method, domain, user, mobilizerType));
		startStatistic(sk);
	}

	@Override
	public void onRequestReceived(
			long handle,
			String url,
			String method,
			String domain,
			String user,
			final HttpRequest headers,
			ConnectionType mobilizerType)
	{
		if (!enabled)
			return;
		// skip internal pseudo requests
		if (null != PendingUrlParser.parsePendingId(url))
		{
			logger.info("onOpenCacheMobilized: skipping internal url=" + url);
			return;
		}

		Account account;
		try
		{
			account = session.account;
			// With no account on the session there is no statistic; the thrown exception only
			// leads to the early return.
			if (account == null)
				throw new NotFoundException("Non-mobolized account doesn't exist");
		}
		catch (NotFoundException e)
		{
			return;
		}

		// Opened with fresh set to false, so for these requests onContextReady always enters the
		// cache-mode block.
		contexts.open(handle, headers, false);

		ObjectStat sk = new ObjectStat(handle);
		sk.setUrl(url);
		sk.setAccountStat(
				buildAccountStat(account, Boolean.TRUE, Boolean.FALSE, method, domain, user, mobilizerType));
		startStatistic(sk);
	}

	@Override
	public void onResponseReceived(long handle, HttpResponse responseHeaders)
	{
		// A null response counts as status 0, which skips the 304 path.
		int statusCode = (responseHeaders == null ? 0 : responseHeaders.getStatusLine().getStatusCode());

		// On a 304, the first active ObjectStat for this handle that has an AccountStat is marked
		// as having used the cache.
		if (statusCode == 304)
		{
			// a 304 answer means the cached copy is used
			synchronized (activeStatistics)
			{
				for (String key : activeStatistics.keySet())
				{
					Statistic activeStatistic = activeStatistics.get(key);
					if (activeStatistic == null)
						continue;
					StatKey statKey = activeStatistic.getStatKey();
					if (statKey != null && statKey instanceof ObjectStat)
					{
						ObjectStat theStatKey = (ObjectStat) statKey;
						if (theStatKey.getHInternetHandle() == handle)
						{
							AccountStat stats = theStatKey.getAccountStat();

							if (stats != null)
							{
								stats.setUsedCache(Boolean.TRUE);
								break;
							}
						}
					}
				}
			}
		}

		// mark end timestamp, which indicates end of response download.
		try
		{
			CacheStatisticsContext context = contexts.getContext(handle);
			// Complete means a zero content length or a HEAD request; otherwise the end time comes
			// later from a transfer or state event.
			if (context.isResponseComplete(responseHeaders))
			{
				contexts.markEndTimestamp(handle);
				if (logger.isDebugEnabled())
				{
					logger.trace("Setting EndStatistic timestamp for handle=" + handle);
				}
			}
		}
		catch (NotFoundException e)
		{
			if (enabled)
			{
				logger.warn("Unable to find CacheStatisticsContext for handle=" + handle);
			}
			// swallowed - not fatal
		}
	}

	@Override
	public void onResponseCached(long handle, String url, HttpResponse responseHeaders)
	{
		// mark end timestamp, which indicates end of response download.
		try
		{
			CacheStatisticsContext context = contexts.getContext(handle);
			if (context.isResponseComplete(responseHeaders))
			{
				contexts.markEndTimestamp(handle);
				if (logger.isDebugEnabled())
				{
					logger.trace("Setting EndStatistic timestamp for handle=" + handle);
				}
			}
		}
		catch (NotFoundException e)
		{
			// not fatal.
			if (enabled)
			{
				logger.info("Unable to find CacheStatisticsContext for handle=" + handle);
			}
		}
	}

	@Override
	public void onContextReady(
			ProxyContext context,
			long handle,
			long uncompressedBytes,
			boolean usedInternetCache,
			boolean usedIntranetCache,
			boolean usedVerifiedForAccount)
	{
		// Starts from the uncompressed body size; the header length is added only when the
		// response was verified for the account, e.g. 1000 body bytes plus 250 header characters
		// gives 1250.
		long objectSize = uncompressedBytes;

		// Add header length to cached object size
		if (usedVerifiedForAccount)
		{
			try
			{
				// Assumes the context is a CacheEngine; a failed cast or a missing handle leaves
				// objectSize unchanged, and only the failed cast is logged, as an error.
				String cachedHeaders = ((CacheEngine) context).cacheHandles.getHandle(handle).response.getHeadersString();

				logger.debug("Adding cachedHeadersLength to bytes from cache: " + cachedHeaders.length());
				objectSize += cachedHeaders.length();
			}
			catch (NotFoundException e)
			{
				// not fatal
			}
			catch (Throwable e)
			{
				logger.error("Unexpected error retrieving cached header length", e);
			}
		}

		// Defaults if no context exists: fresh is true and there is no end timestamp. A context
		// without an end stamp keeps its own fresh flag but leaves the timestamp null.
		boolean fresh = true;
		Long endTimestamp = null;
		try
		{
			// check freshness data
			CacheStatisticsContext cacheStatisticsContext = contexts.getContext(handle);
			fresh = cacheStatisticsContext.fresh;
			endTimestamp = cacheStatisticsContext.endTimestamp;
			if (endTimestamp == null)
				throw new NotFoundException("No endStatisticTimestamp set");
		}
		catch (NotFoundException nfe)
		{
		}

		// Falls back to INTELLIGENTLY_FRESH when the provider is not a LazyPreferences or reading
		// the preferences fails.
		Preferences.CacheFreshnessOptions readCacheMode = Preferences.CacheFreshnessOptions.INTELLIGENTLY_FRESH;
		try
		{
			readCacheMode = ((LazyPreferences) cacheSettings).getPreferences().getReadCacheMode();
		}
		catch (Throwable t)
		{
			logger.warn("Error retrieving preferences", t);
		}

		// expose cache mode info to stats
		if (!fresh
				|| readCacheMode != null
				&& (readCacheMode == Preferences.CacheFreshnessOptions.NEVER))
		{
			// Entered when the request was not fresh or the read mode is NEVER; && binds tighter
			// than ||, so the null check guards only the NEVER test.
			synchronized (activeStatistics)
			{
				for (String key : activeStatistics.keySet())
				{
					Statistic activeStatistic = activeStatistics.get(key);
					if (activeStatistic == null)
						continue;
					StatKey statKey = activeStatistic.getStatKey();
					if (statKey != null && statKey instanceof ObjectStat)
					{
						ObjectStat theStatKey = (ObjectStat) statKey;
						if (theStatKey.getHInternetHandle() == handle)
						{
							AccountStat stats = theStatKey.getAccountStat();

							if (stats != null)
							{
								stats.setUsedCache(usedVerifiedForAccount);

								// Compares the stat's own read-mode string with NEVER, not
								// readCacheMode; when both caches were used, intranet cache wins
								// over internet cache.
								if ( stats.getReadCacheMode().equals(Preferences.CacheFreshnessOptions.NEVER.toString()) ||
										!fresh )
								{
									if (usedIntranetCache)
									{
										stats.setReadCacheMode("INTRANET_CACHE");
									}
									else if (usedInternetCache)
									{
										stats.setReadCacheMode("INTERNET_CACHE");
									}
								}
								// Stops after the first matching stat that has an AccountStat.
								break;
							}
						}
					}

				}
			}
		}

		try
		{
			// The context is removed even if reporting throws, which ends its lifetime for this
			// handle.
			reportObjectSize(handle, objectSize, endTimestamp);
		}
		finally
		{
			contexts.contexts.remove(handle);
		}
	}

	/**
	 * When an active ObjectStat matches the handle, ends the statistic with an OBJECT_SIZE_BYTES
	 * value, using a new ObjectStat key for the handle and the timestamp, which may be null; with
	 * no match, nothing is reported.
	 */
	public final void reportObjectSize(long handle, long objectSize, Long timestamp)
	{
		synchronized (activeStatistics)
		{
			if (activeStatistics.keySet() != null)
			{
				for (String key : activeStatistics.keySet())
				{
					Statistic activeStatistic = activeStatistics.get(key);
					if (activeStatistic.getStatKey() != null
							&& activeStatistic.getStatKey() instanceof ObjectStat)
					{
						if (((ObjectStat) activeStatistic.getStatKey()).getHInternetHandle() == handle)
						{
							// Match
							endStatistic(new ObjectStat(handle), "OBJECT_SIZE_BYTES", String.valueOf(objectSize), null, timestamp);
							return;
						}
					}
				}
			}
		}
	}
}

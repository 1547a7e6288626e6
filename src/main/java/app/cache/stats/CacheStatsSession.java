/*
 * Samples the cache size on each poll and compares it with the previous sample. It reports the
 * size to the allocator when the size fell by more than the configured threshold or when the
 * sampler says an interval is due. Any error inside poll is logged and swallowed, so the task
 * running it keeps going.
 */
package app.cache.stats;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import agent.console.PostLogScheduler;
import app.agent.DynamicCacheAllocator;
import app.cache.CacheSizeInfo;
import app.cache.files.LastModifiedLookup;
import app.cache.handler.ProxyContext;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;

public class CacheStatsSession
{
	public static final Logger LOG = MoboLogger.INSTANCE.getLogger(CacheStatsSession.class.getSimpleName());
	public boolean lowSpace = false;
	public long baseline;
	public long freeSpaceDropped;

	public final PostLogScheduler sampler;
	public final ProxyContext cache;
	public final DynamicCacheAllocator network;
	public final CacheSizeInfo statsStore;
	public ScheduledFuture<?> scheduledFuture;

	public CacheStatsSession(final ProxyContext cache, final DynamicCacheAllocator network, LastModifiedLookup files, PostLogScheduler sampler)
	{
		this.cache = cache;
		this.network = network;
		this.statsStore = new CacheSizeInfo(files);
		this.sampler = sampler;
	}

	void poll()
	{
		try
		{
			long lastFreeSpace = statsStore.size;
			statsStore.update();
			freeSpaceDropped = statsStore.size - lastFreeSpace;
			// The threshold is in megabytes and is converted to bytes. With 100, a size going from
			// 500 MB to 350 MB gives freeSpaceDropped of -150 MB; negated, that is 157286400,
			// which exceeds 104857600, so lowSpace is set.
			lowSpace = -freeSpaceDropped > MoboConfigInstance.get().getGlobal().getFreeSpaceReductionThresholdMB() * 1024L * 1024L;
			boolean timeToReport = lowSpace || sampler.readyForSend();
			if (timeToReport)
			{
				if (lowSpace)
					LOG.warn("Free space dropped by {}", freeSpaceDropped);
				try
				{
					network.allocate(statsStore.size);
				}
				finally
				{
					// Runs whether or not allocate throws.
					sampler.nextIntervalJustStarted(true);
				}
			}
		}
		catch (Throwable t)
		{
			LOG.warn("Error reporting stats", t);
		}
	}
}

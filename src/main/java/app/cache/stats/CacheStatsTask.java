package app.cache.stats;

/**
 * Periodic task that reports use of system resources.
 * <p/>
 * Reports right away when free space drops sharply, otherwise when the sampler's interval has passed.
 */
public class CacheStatsTask implements Runnable
{
	/**
	 * The task holds no state of its own; every run calls poll on this shared session.
	 */
	public final CacheStatsSession session;

	public CacheStatsTask(final CacheStatsSession session)
	{
		this.session = session;
	}

	/**
	 * Task entrypoint.  Reports space utilization.
	 */
	@Override
	public void run()
	{
		long start = System.currentTimeMillis();
		session.poll();
		CacheStatsSession.LOG.debug("Cache task finished: {}", System.currentTimeMillis() - start);
	}
}

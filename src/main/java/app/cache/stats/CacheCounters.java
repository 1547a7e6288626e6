package app.cache.stats;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple statistics about the cache handlers.
 */
public class CacheCounters
{
	/**
	 * Number of object considered cachable for storage
	 */
	public final AtomicInteger cachables = new AtomicInteger();
	/**
	 * Number of object considered uncacheble for storage
	 */
	public final AtomicInteger uncachables = new AtomicInteger();
	/**
	 * Number of cache misses that were cachable and can be added to cache
	 */
	public final AtomicInteger cachableMisses = new AtomicInteger();
	/**
	 * Number of object in cache and satisfy min-fresh
	 */
	public final AtomicInteger foundMinFreshes = new AtomicInteger();
	/**
	 * Number of object in cache and satisfy force-cache
	 */
	public final AtomicInteger foundForceCaches = new AtomicInteger();
	/**
	 * Number of cache header file reads
	 */
	public final AtomicInteger headerReads = new AtomicInteger();
	/**
	 * Number of cache header file writes
	 */
	public final AtomicInteger headerWrites = new AtomicInteger();
	/**
	 * Number of cache body file reads
	 */
	public final AtomicInteger bodyReads = new AtomicInteger();
	/**
	 * Number of cache body file writes
	 */
	public final AtomicInteger bodyWrites = new AtomicInteger();

	/**
	 * Formats cache usage statistics, in human-readable form
	 *
	 * @return cache statistics
	 */
	@Override
	public String toString()
	{
		// AtomicInteger is appended through toString, so each value is read on its own and the set
		// is not one consistent snapshot.
		StringBuilder sb = new StringBuilder("Cachables=").append(cachables).append('\n');

		// The order here sets the line order of the report; the last line has no trailing newline.
		sb.append("Uncachables=").append(uncachables).append('\n')
				.append("Cachable-misses=").append(cachableMisses).append('\n')

				.append("Found-minFreshes=").append(foundMinFreshes).append('\n')
				.append("Found-forceCaches=").append(foundForceCaches).append('\n')

				.append("Header-reads=").append(headerReads).append('\n')
				.append("Header-writes=").append(headerWrites).append('\n')
				.append("Body-reads=").append(bodyReads).append('\n')
				.append("Body-writes=").append(bodyWrites);

		return sb.toString();
	}
}

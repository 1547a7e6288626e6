/*
 * Transforms a CacheStatsConfig into a CacheStatsProvider.
 */
package app.cache.stats;

import app.preferences.Transformer;

public abstract class CacheStatsFactory implements Transformer<CacheStatsConfig, CacheStatsProvider>
{
}

/*
 * Pairs a connection state manager with a preferences provider, as the single input a
 * CacheStatsFactory transforms.
 */
package app.cache.stats;

import app.cache.PreferencesProvider;
import app.cache.config.ConnectionStateManager;

public class CacheStatsConfig
{
	public final ConnectionStateManager config;
	public final PreferencesProvider settings;

	public CacheStatsConfig(final ConnectionStateManager config, final PreferencesProvider settings)
	{
		this.config = config;
		this.settings = settings;
	}
}

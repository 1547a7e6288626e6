/*
 * Declares the cache manager contract: creating a proxy cache for an id with a size limit and mode
 * flags, clearing caches, exposing the cache allocator settings, and fetching config
 * asynchronously through success and error callbacks.
 */
package app.cache.manager;

import app.agent.DynamicCacheAllocator;
import app.cache.files.LastModifiedLookup;
import app.cache.handler.ProxyContext;
import app.cache.stats.CacheStatsFactory;
import app.preferences.Callback;

import com.velledex.common.config.MoboConfig;
import com.velledex.utilities.exceptions.AlreadyExistsException;

import java.io.FileNotFoundException;

public interface CacheManager {
    /**
     * Declared to throw FileNotFoundException and AlreadyExistsException, which every caller must
     * handle.
     */
    ProxyContext createCache(Integer id, int maxAppCacheKB, boolean cachingDisabled, boolean monitoringOnly, String externalIp, String node, LastModifiedLookup lastModifiedLookup, CacheStatsFactory cacheStatsFactory) throws FileNotFoundException, AlreadyExistsException;

    void clear();

    DynamicCacheAllocator getSettings();

    void fetchConfig(DormancyController configRequest, Callback<MoboConfig> onSuccess, Callback<Void> onError, Class<?> nodeClass, int timeout);
}

/*
 * Decodes a bit mask of caching options into booleans: bit value 1 is must-revalidate, 4 no-store,
 * 8 no-cache and 16 private; for example 12 sets noStore and noCache.
 */
package app.cache.config;

public class CacheOptions {
    public final boolean mustRevalidate;
    public final boolean noStore;
    public final boolean noCache;
    public final boolean isPrivate;

    public CacheOptions(int options) {
        mustRevalidate = (options & 1) == 1;
        // bit 2 is read but not used
        int httpCacheableBit = options & 2;
        noStore = (options & 4) == 4;
        noCache = (options & 8) == 8;
        isPrivate = (options & 16) == 16;
    }

    public boolean isNoStore() {
        return noStore;
    }
}

/*
 * Plain holder of three mutable long settings, defaulting to 0, 1 and 4.
 */
package app.cache.config;

public class CacheTimingBounds {

    public long offset = 0L;

    public long scale = 1L;

    public long limit = 4L;

}

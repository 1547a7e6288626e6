package app.cache.base;

/**
 * Per-run state of a cache handler; each handler starts with its own.
 */
public class CacheState {
}

/*
 * Marker interface with no methods, implemented by CacheFileResolver.
 */
package app.cache.config;

public interface CacheFileProvider {

}

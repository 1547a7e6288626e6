package app.cache.manager;

/**
 * Marker interface with no members.
 */
public interface ProxyListener {

}

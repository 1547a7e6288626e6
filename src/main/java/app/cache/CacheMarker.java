package app.cache;

/**
 * Empty marker interface.
 */
public interface CacheMarker {

    /** Told the page URL when a request is served by the active account. */
    void onActiveAccount(String url);
}

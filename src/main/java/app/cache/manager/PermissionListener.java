package app.cache.manager;

/**
 * Callback raised when the given permission is needed.
 */
public interface PermissionListener {

    /**
     * Notifies that the given permission is needed.
     *
     * @param permission requested
     */
    void onPermissionNeeded(String permission);

}

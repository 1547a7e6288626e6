package app.preferences;

/**
 * Provides the key used when interacting with a preference store.
 */
public interface KeyProvider {
    /**
     * Gets the key used for preference store operations.
     *
     * @return The preference key.
     */
    String getKey();
}

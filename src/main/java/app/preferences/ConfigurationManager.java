package app.preferences;

/**
 * Process-wide configuration switches read by PreferenceResolver.
 */
public class ConfigurationManager {
    /** Debug routing; when set, the developer-mode preference defaults to on. Off unless a caller sets it. */
    public static volatile boolean allowRoutes = false;
}

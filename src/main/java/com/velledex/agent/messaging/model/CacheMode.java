package com.velledex.agent.messaging.model;

/**
 * The console's cache mode; the names match Preferences.CacheModeOptions (mapped by name).
 */
public enum CacheMode {
    STANDARD,
    MEASURE_ONLY,
    DISABLED
}

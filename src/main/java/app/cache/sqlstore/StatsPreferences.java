/*
 * Holds the PreferenceService through which MonthlyStatisticsTable reads and writes its
 * last-update time.
 */
package app.cache.sqlstore;

import app.preferences.PreferenceService;

public class StatsPreferences {
    public final PreferenceService preferences;

    public StatsPreferences(PreferenceService preferences) {
        this.preferences = preferences;
    }
}

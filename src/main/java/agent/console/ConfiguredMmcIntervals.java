/*
 * Supplies MMC timing values. The default and fallback intervals are fixed at construction and
 * kept in volatile fields. The request interval is read from preferences, and two further
 * intervals from the global config, on every call, so changes there take effect without rebuilding
 * this object.
 */
package agent.console;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;

import app.preferences.PreferenceService;

public class ConfiguredMmcIntervals implements MmcIntervals {

    public volatile long defaultInterval;

    public volatile long fallbackInterval;

    public final PreferenceService preferences;

    public ConfiguredMmcIntervals(final long defaultInterval, final PreferenceService preferences, final long fallback) {
        this.defaultInterval = 300000L;
        this.fallbackInterval = 300000L;
        this.defaultInterval = defaultInterval;
        this.preferences = preferences;
        this.fallbackInterval = fallback;
    }

    @Override
    public long getDefaultInterval() {
        return this.defaultInterval;
    }

    @Override
    public long getFallbackInterval() {
        return this.fallbackInterval;
    }

    @Override
    public long getRequestInterval() {
        return this.preferences.getLong(MelvinorPreference.MMC_REQUEST_INTERVAL);
    }

    @Override
    public long getCellularMinInterval() {
        // Returns the config value multiplied by 1000, so a configured 30 gives 30000; the dynamic
        // cache interval below is returned unscaled.
        return MoboConfigInstance.get().getGlobal().getMmcMinIntervalCellular() * 1000L;
    }

    @Override
    public long getDynamicCacheInterval() {
        return MoboConfigInstance.get().getGlobal().getDynamicCacheAllocationInterval();
    }
}

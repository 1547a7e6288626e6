/*
 * Shutdown-time history loaded from the SHUTDOWN_TIMES preference. It also carries a static check
 * for whether too many shutdowns fell inside the configured recent window.
 */
package app.timing;

import com.velledex.common.config.GlobalConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;

import java.util.Set;

import org.slf4j.Logger;

public class ShutdownTimeHistory extends TimeHistory {

    public static final Logger shutdownLogger =
            MoboLogger.INSTANCE.getLogger(ShutdownTimeHistory.class.getSimpleName());

    public ShutdownTimeHistory(PreferenceService preferences) {
        super(preferences);
        this.times = loadTimes(MelvinorPreference.SHUTDOWN_TIMES);
    }

    /**
     * Builds a fresh history from preferences on each call and counts the times strictly after now
     * minus the disable period. For example, with a period of 3600000 and a threshold of 3, three
     * shutdowns within the last hour return true.
     */
    public static boolean isExceedMaxShutdownFrequency(PreferenceService preferences,
                                                       GlobalConfig config) {
        Set<Long> recentShutdowns =
                new ShutdownTimeHistory(preferences)
                .timesAfter(System.currentTimeMillis()
                        - config.getShutdownFrequencyDisablePeriodMillis());

        int count = recentShutdowns.size();
        shutdownLogger.debug("isExceedMaxShutdownFrequency count: {}", count);

        // The comparison is >=, so reaching the threshold already counts as exceeding.
        return count >= config.getShutdownFrequencyDisableThreshold();
    }
}

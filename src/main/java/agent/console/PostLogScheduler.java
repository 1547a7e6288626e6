/*
 * Decides when log posting may run and how long to sleep before the next check. shouldPostLogs
 * gates on the roaming and Wi-Fi-only settings and then on the time since lastPostAttempt, using
 * an interval that getPostInterval picks per connection type. getSleepTime wakes at the earlier of
 * the next post time and the end of the current window, which nextIntervalJustStarted opens and
 * readyForSend tests. lastPostAttempt, nextWindowStart and useCustomInterval are mutable state
 * read by all these methods, and this class does no locking of its own.
 */
package agent.console;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.Clock;
import app.preferences.PreferenceService;

import org.slf4j.Logger;

// =============================================================================

/**
 * The {@link agent.console.PostLogScheduler} schedules the time of the next post operation.
 */
public class PostLogScheduler
{

    // -------------------------------------------------------------------------

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(PostLogScheduler.class.getSimpleName());

    public static final Logger log = LOG;

    // -------------------------------------------------------------------------

    public final Clock clock;

    /**
     * Time of the last post attempt
     */
    public long lastPostAttempt = 0;

    /**
     * Interval is per connection instead of global
     */
    public boolean perConnectionInterval = true;

    /**
     * Time when the last window started
     */
    public long nextWindowStart = 0;

    /**
     * Use the dynamic cache interval instead of the default interval
     */
    public boolean useCustomInterval = false;

    // -------------------------------------------------------------------------

    public final MmcIntervals config;

    public final PreferenceService preferences;

    // -------------------------------------------------------------------------

    /**
     * Constructor
     */
    public PostLogScheduler(
            final Clock clock,
            final MmcIntervals config,
            final PreferenceService preferences
    )
    {
        this.clock = clock;

        this.config = config;

        this.preferences = preferences;
    }

// -------------------------------------------------------------------------

    /**
     * Test if we are able to make a posting
     */
    public boolean shouldPostLogs(ConnectionType connectionType, Preferences preferences)
    {
        // A null type is treated as NONE, so it falls under the non-Wi-Fi rules and the cellular
        // interval below.
        if (connectionType == null)
        {
            connectionType = ConnectionType.NONE;
        }

        // load the last post time when not on wifi
        if (connectionType != ConnectionType.WIFI && lastPostAttempt == 0)
        {
            // The value is restored from the preferences only while it is still unset; on Wi-Fi it
            // stays 0, which lets the post run at once.
            lastPostAttempt = preferences.getLastMmcPostTime();
        }


        LOG.debug("doPostLogs - lastPostAttempt: " + lastPostAttempt + " Connection Type: " + connectionType);

        final boolean roaming = ConnectionType.ROAMING.equals(connectionType);

        // should NOT post while roaming
        if (roaming && !MoboConfigInstance.get().getGlobal().isCallMmcWhenRoaming())
        {
            LOG.debug("doPostLogs - skipping due to ROAMING ");
            return false;
        }

        // if wifi only, and not on wifi, don't post
        if (connectionType != ConnectionType.WIFI && MoboConfigInstance.get().getGlobal().isCallMmcOverWiFiOnly())
        {
            LOG.debug("doPostLogs - skipping isCallMmcOverWiFiOnly = true and not on WiFi ");
            return false;
        }

        // no post attempt known yet
        if (lastPostAttempt == 0)
        {
            // With no known attempt, the interval check is skipped and posting is allowed.
            return true;
        }

        // see if we have passed the post log interval
        final long delta = clock.now() - lastPostAttempt;

        // Example: Wi-Fi with a request interval of 600000, a last attempt at 1000000 and now at
        // 1500000 give a delta of 500000, so posting waits.
        return delta >= getPostInterval(connectionType, perConnectionInterval);
    }

    /**
     * Returns the post interval for the connection type.
     */
    public final long getPostInterval(ConnectionType conn, final boolean perConnValue)
    {
        // When per-connection intervals are off, or the type is null, every connection uses the
        // default interval.
        if (!perConnValue)
        {
            return config.getDefaultInterval();
        }

        if (conn == null)
        {
            return config.getDefaultInterval();
        }

        switch (conn)
        {
            case WIFI: {
                return config.getRequestInterval();
            }

            case NONE:
            case ALL:
            case CELLULAR:
            case ROAMING:
            default: {
                // Every type other than WIFI, including any value not listed here, gets the
                // cellular minimum.
                return config.getCellularMinInterval();
            }
        }
    }


    /**
     * Returns the time to sleep until the next post.
     */
    public long getSleepTime(final ConnectionType connectionType)
    {
        LOG.debug("getSleepTime: {} lastPostAttempt: {}", connectionType, lastPostAttempt);

        final long postingInterval = getPostInterval(connectionType, perConnectionInterval);

        // a new client has no post attempt yet
        if (lastPostAttempt == 0)
        {
            // Seeds the attempt time with now, so a new client's first sleep counts a full posting
            // interval from this call.
            lastPostAttempt = clock.now();
        }

        final long nextPostingTime = lastPostAttempt + postingInterval;

        final long dcaInterval;

        if (useCustomInterval)
        {
            dcaInterval = Math.max(0, config.getDynamicCacheInterval());
        }
        else
        {
            dcaInterval = Math.max(0, config.getDefaultInterval());
        }

        // The wake time is the earlier of the next allowed post and the end of the current window.
        final long closestInterval = Math.min(nextPostingTime, nextWindowStart + dcaInterval);

        // Example: last attempt 1000000, posting interval 600000, window start 1200000, window
        // length 300000 and now 1400000 give min(1600000, 1500000) = 1500000, so sleep is
        // min(300000, 100000) = 100000; the floor below then raises it to 300000. The result can
        // be negative when both times have passed.
        long sleepTime = Math.min(dcaInterval, closestInterval - clock.now());

        // unless the interval is overridden, sleep at least 5 minutes
        if (!preferences.getBoolean(MelvinorPreference.MMC_REQUEST_INTERVAL_OVERRIDDEN))
        {
            // The floor also lifts zero or negative values that come from overdue deadlines.
            sleepTime = Math.max(1000 * 60 * 5, sleepTime);
        }

        LOG.info("getSleepTime: {} postlogs={} dca={}", sleepTime, postingInterval, dcaInterval);

        return sleepTime;
    }

    /**
     * Whether the current window (dynamic cache interval, or the default one) has run out.
     */
    public boolean readyForSend()
    {
        final long interval = useCustomInterval ? config.getDynamicCacheInterval() : config.getDefaultInterval();
        // A negative configured interval counts as 0, which makes the window ready at once.
        return clock.now() - nextWindowStart >= Math.max(0, interval);
    }

    /**
     * Starts a new window now; custom selects the dynamic cache interval for it.
     */
    public void nextIntervalJustStarted(final boolean custom)
    {
        // Sets both window fields together, so readyForSend and getSleepTime measure from now with
        // the chosen interval.
        nextWindowStart = clock.now();
        useCustomInterval = custom;
    }

    // ========================================================================

} // PostLogScheduler class

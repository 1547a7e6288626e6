/*
 * Carries the options for one sleep computation: getNextPostTime takes the cached time or asks
 * PostLogScheduler.getSleepTime for the connection type, then raises the result to the configured
 * default interval unless useFixedTime is set.
 */
package agent.console;

import com.velledex.agent.messaging.model.ConnectionType;

/**
 * Hold Return Data
 */
public class NextPostTime
{
    /**
     * The Next Connection Time if we choose to use it
     */
    public long cachedTime;

    /**
     * Whether or not the time is used as is, without the default interval as minimum
     */
    public boolean useFixedTime;

    /**
     * Whether or not to use the cached time instead of computing a new one
     */
    public boolean useCachedTime;

    public long lastPostTime;

    public long lastSleepTime;

    /**
     * Connection type used to compute the sleep time
     */
    public ConnectionType connectionType;

    /**
     * Returns the time until the next post
     *
     * @param scheduler PostLogScheduler to make the request
     * @return portion of time till next post
     */
    public long getNextPostTime(PostLogScheduler scheduler)
    {
        final long expectedPostTime;
        if (useCachedTime)
        {
            expectedPostTime = cachedTime;
        }
        else
        {
            expectedPostTime = scheduler.getSleepTime(connectionType);
        }
        // Example: a default interval of 600000, an expected time of 300000 and useFixedTime false
        // give 600000; with useFixedTime true the 300000 is returned unchanged.
        return !useFixedTime ? Math.max(scheduler.config.getDefaultInterval(), expectedPostTime) : expectedPostTime;
    }
}

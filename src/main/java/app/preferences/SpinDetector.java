/*
 * Detects a loop that keeps running without doing work: each idle call to check increments a
 * counter, and more than maxCount idle calls inside windowMillis count as spinning. Any activity,
 * an expired window, a detected spin or, when minIntervalMillis is positive, too long a gap since
 * the previous idle call clears the counter and window. The counters are plain fields that persist
 * between calls.
 */
package app.preferences;

import com.velledex.utilities.logging.MoboLogger;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Provides basic guard methods to detect excessive loops.
 */
public class SpinDetector {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(SpinDetector.class.getSimpleName());
    /**
     * 500 microseconds, that is 500000 ns.
     */
    public static final long DEFAULT_THRESHOLD_NANOS = TimeUnit.MICROSECONDS.toNanos(500);

    public final String label;
    public final long maxCount;
    public final long windowMillis;
    public final long minIntervalMillis;
    public final long thresholdNanos;

    /**
     * Zero means no window is open; the first idle call after a reset sets it.
     */
    public long windowStart;
    public int spinCount;
    public long lastCheck;

    public SpinDetector(String label, long maxCount, long windowMillis) {
        this.label = label;
        this.maxCount = maxCount;
        this.windowMillis = windowMillis;
        this.minIntervalMillis = 0;
        this.thresholdNanos = DEFAULT_THRESHOLD_NANOS;
    }

    public SpinDetector(String label, long maxCount, long windowMillis, long minIntervalMillis) {
        this.label = label;
        this.maxCount = maxCount;
        this.windowMillis = windowMillis;
        this.minIntervalMillis = minIntervalMillis;
        this.thresholdNanos = DEFAULT_THRESHOLD_NANOS;
    }

    /**
     * Returns true when the caller should halt. Example with maxCount 10 and windowMillis 1000:
     * the 11th consecutive idle call within 1000 ms of the first logs an error, returns true and
     * resets the counters.
     */
    public boolean check(boolean activity, int[] spinCountArray) {
        // true if the caller should immediately halt.
        boolean spinning = false;

        // true if the spin detector should immediately reset (i.e. clear counters).
        boolean reset = false;
        if (activity) {
            // Reset the spin detector if there was any activity.
            reset = true;
        } else {
            // activity = false means there was nothing to do in the caller.
            spinCount++;
            long now = System.currentTimeMillis();
            // Because lastCheck starts at 0, the first idle call with a positive minIntervalMillis
            // falls into the reset branch below.
            if (windowStart == 0) {
                windowStart = now;
            }
            long timeSpent = now - windowStart;
            if (timeSpent <= windowMillis) {
                if (spinCount > maxCount) {
                    LOG.error("Spin detected {}: count={} time={}<{}", label, spinCount, timeSpent, windowMillis);
                    reset = true;
                    spinning = true;
                } else if (minIntervalMillis <= 0 || (now - lastCheck) <= minIntervalMillis) {
                    // Every 16th count is logged as a warning, the others at debug level.
                    if ((spinCount & 15) == 0) {
                        LOG.warn("Spin check {}: count={} time={}<{}", label, spinCount, timeSpent, windowMillis);
                    } else {
                        LOG.debug("Spin check {}: count={} time={}<{}", label, spinCount, timeSpent, windowMillis);
                    }
                } else {
                    reset = true;
                }
            } else {
                reset = true;
            }
            // Updated only on idle calls, so activity does not move it.
            lastCheck = now;
        }

        // Receives the count before any reset below, so a detected spin reports its full count.
        if (spinCountArray != null) {
            spinCountArray[0] = spinCount;
        }

        if (reset) {
            windowStart = 0;
            spinCount = 0;
        }
        return spinning;
    }
}

package app.channelserver;

import com.velledex.utilities.logging.MoboLogger;

import app.cache.stats.ExponentialAverage;
import app.cache.stats.TrendAverage;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class RateEstimator {

    public static final Logger log = MoboLogger.INSTANCE.getLogger(RateEstimator.class.getSimpleName());

    /**
     * Counters for one bucket. counts is a plain HashMap and is not safe to update from several
     * threads.
     */
    public class Bucket2 {
        public long timestamp;

        public long sum;
        public int samples;
        public int errors;

        public Map<Object, Integer> counts = new HashMap<>();
    }

    /**
     * Six buckets are created up front, so no slot is ever null.
     */
    public Bucket2[] buckets = new Bucket2[6];
    public Bucket2 bucket;
    public long sampleCount;
    public long startTime;

    public double smoothing;
    public ExponentialAverage fastAverage;
    public ExponentialAverage slowAverage;

    public TrendAverage fastTrend;
    public TrendAverage slowTrend;

    public ExponentialAverage fastBurst;
    public ExponentialAverage slowBurst;

    public long createdAt;

    public RateEstimator() {
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new Bucket2();
        }
        sampleCount = 0;
        // Every average and trend below starts with this same smoothing factor.
        smoothing = 0.12944943670999998;

        fastAverage = new ExponentialAverage(smoothing);
        slowAverage = new ExponentialAverage(smoothing);

        fastTrend = new TrendAverage(smoothing);
        slowTrend = new TrendAverage(smoothing);

        fastBurst = new ExponentialAverage(smoothing);
        slowBurst = new ExponentialAverage(smoothing);

        // createdAt uses wall-clock time, so a change to the system clock affects values measured
        // from it.
        createdAt = System.currentTimeMillis();

        log.debug("reset");
    }
}

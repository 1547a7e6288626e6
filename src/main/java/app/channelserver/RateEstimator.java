package app.channelserver;

import com.velledex.utilities.logging.MoboLogger;

import app.cache.stats.ExponentialAverage;
import app.cache.stats.TrendAverage;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class RateEstimator {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(RateEstimator.class.getSimpleName());

    /**
     * Counters for one bucket. keyCounts is a plain HashMap and is not safe to update from several
     * threads.
     */
    public class Bucket {
        public long startTime;

        public long bytes;
        public int calls;
        public int workers;

        public Map<Object, Integer> keyCounts = new HashMap<>();
    }

    /**
     * Six buckets are created up front, so no slot is ever null.
     */
    public Bucket[] buckets = new Bucket[6];
    public Bucket lastBucket;
    public long totalBytes;
    public long lastUpdate;

    public double smoothing;
    public ExponentialAverage avgBytes;
    public ExponentialAverage avgGap;

    public TrendAverage avgKbpsShort;
    public TrendAverage geoAvgKbps;

    public ExponentialAverage gapVariance;
    public ExponentialAverage bucketAverage;

    public long lastBytesTime;

    public RateEstimator() {
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new Bucket();
        }
        totalBytes = 0;
        // Every average and trend below starts with this same smoothing factor.
        smoothing = 0.12944943670999998;

        avgBytes = new ExponentialAverage(smoothing);
        avgGap = new ExponentialAverage(smoothing);

        avgKbpsShort = new TrendAverage(smoothing);
        geoAvgKbps = new TrendAverage(smoothing);

        gapVariance = new ExponentialAverage(smoothing);
        bucketAverage = new ExponentialAverage(smoothing);

        // lastBytesTime uses wall-clock time, so a change to the system clock affects values measured
        // from it.
        lastBytesTime = System.currentTimeMillis();

        LOG.debug("reset");
    }
}

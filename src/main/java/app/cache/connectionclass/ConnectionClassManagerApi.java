package app.cache.connectionclass;

import com.velledex.agent.messaging.model.ConnectionType;

import app.agent.CacheTuner;
import app.agent.UsageTracker;
import app.cache.stats.ExponentialAverage;

import java.util.EnumMap;
import java.util.Map;

/**
 * Measured download speed per connection type: each read of the proxy reports its bytes and the
 * time since the previous read, and the kbps of the reads that are fast enough to count go into a
 * smoothed average per network and one over all networks.
 */
public class ConnectionClassManagerApi implements UsageTracker {
    public static final double SMOOTHING = 0.05;

    public final CacheTuner cacheTuner;
    public final Map<ConnectionType, ExponentialAverage> rates = new EnumMap<>(ConnectionType.class);
    public ExponentialAverage total = new ExponentialAverage(SMOOTHING);

    public ConnectionClassManagerApi(CacheTuner cacheTuner) {
        this.cacheTuner = cacheTuner;
    }

    /**
     * @param bytes     bytes read
     * @param startTime time of the previous read (ms)
     * @param endTime   time of this read (ms)
     * @param minKbps   samples below this rate are idle gaps, not bandwidth, and are left out
     * @param network   the network the bytes came over
     */
    @Override
    public synchronized void recordUsage(long bytes, long startTime, long endTime, double minKbps, ConnectionType network) {
        if (bytes <= 0 || endTime <= startTime || network == null) {
            return;
        }
        double kbps = bytes * 8.0 / (endTime - startTime);
        if (kbps < minKbps) {
            return;
        }
        ExponentialAverage rate = rates.get(network);
        if (rate == null) {
            rate = new ExponentialAverage(SMOOTHING);
            rates.put(network, rate);
        }
        rate.add(kbps, 1.0);
        total.add(kbps, 1.0);
    }

    /** The smoothed kbps of the network, 0 before any sample. */
    @Override
    public synchronized double getRate(ConnectionType network) {
        ExponentialAverage rate = rates.get(network);
        return rate == null ? 0 : rate.value;
    }

    /** The smoothed kbps over all networks. */
    @Override
    public synchronized double getTotal() {
        return total.value;
    }

    @Override
    public synchronized void reset() {
        rates.clear();
        total = new ExponentialAverage(SMOOTHING);
    }
}

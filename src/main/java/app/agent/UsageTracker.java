/*
 * Declares recording of transferred bytes, hits and latency per connection type, with per-network
 * rate, total and reset.
 */
package app.agent;

import com.velledex.agent.messaging.model.ConnectionType;

public interface UsageTracker {
    void recordUsage(long originBytes, long uniqueBytes, long hits,
    double latency, ConnectionType networkType);
    double getRate(ConnectionType network);
    double getTotal();
    void reset();
}

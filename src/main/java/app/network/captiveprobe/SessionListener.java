package app.network.captiveprobe;

import android.net.Network;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.web.http.HttpRequest;

import java.net.InetSocketAddress;

/**
 * The path manager (Wi-Fi bonding): which networks carry traffic, how fast they answer, and how
 * a proxied connection picks, keeps or leaves one. Implemented by
 * com.velledex.cacheengine.manager.PathManager (WifiBondingManager).
 */
public interface SessionListener {

    /** What a connection is bound to, for the stats of the path it used. */
    interface ConnectionInfo {
    }

    void addObserver(ConnectionObserver observer);

    void removeObserver(ConnectionObserver observer);

    ConnectionType getConnectionType();

    Network getNetwork(ConnectionType type);

    boolean isActive();

    boolean isCompressing();

    boolean isSupported(ConnectionType type);

    boolean isWifiBoostSupported();

    /** DNS answer latency of a network. */
    void recordBytesIn(ConnectionType type, long latencyMs);

    /** Time a network has gone without answering DNS. */
    void recordBytesOut(ConnectionType type, long waitMs);

    /** Time of the last traffic on the path, 0 for none. */
    long getTotalBytes();

    boolean hasPendingData();

    void reset();

    void setAllowRetry(boolean allowRetry);

    void setBufferSize(int wifiThreshold);

    void setCacheable(boolean enabled);

    void setCellularOnlyAgents(String[] agents);

    void setEnabled(boolean captive);

    void setHost(String host);

    void setPaused(boolean paused);

    void setPriority(int minRssi);

    void setReuse(boolean autoSwitch);

    void setSecure(boolean secure);

    void setTimeout(int requestId);

    void setWindowSize(int signalLevel);

    // A proxied connection's view (PassThroughHandler)

    void register(PassThroughHandler handler);

    void unregister(PassThroughHandler handler);

    boolean isBonding();

    int getState();

    ConnectionType getPreferredConnectionType(PassThroughHandler handler);

    void onConnecting(PassThroughHandler handler, InetSocketAddress serverAddress, ProxyContext environment);

    boolean handleConnectException(PassThroughHandler handler, Exception e);

    /** True when the connection may be retried on another network. */
    boolean handleException(PassThroughHandler handler, Exception e, boolean dataFlowed, boolean canRewind);

    boolean isRewindAllowed(PassThroughHandler handler, boolean dataFlowed, HttpRequest request, boolean retry);

    void addBytesIn(ConnectionType type, long count);

    void onBytesOut();
}

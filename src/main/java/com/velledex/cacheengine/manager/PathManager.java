package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.loadbalancing.LoadBalancingConfig;
import app.cache.manager.DormancyController;
import app.cache.manager.VpnServiceCallbacks;
import app.cache.manager.WifiCommandListener;
import app.network.captiveprobe.ConnectionObserver;
import app.network.captiveprobe.PassThroughHandler;
import app.network.captiveprobe.ProxyContext;
import app.network.captiveprobe.SessionHandle;
import app.network.captiveprobe.SessionListener;
import app.network.captiveprobe.bound.BoundSessionHandle;
import app.preferences.PreferenceService;
import app.preferences.TrafficStateListener;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * The path manager: which network (Wi-Fi or cellular) carries the traffic, the Wi-Fi signal it
 * judges that by, and the observers told when a network comes or goes. WifiBondingManager holds the
 * two networks and decides; this base keeps the shared state.
 */
public abstract class PathManager implements WifiCommandListener, TrafficStateListener, SessionListener {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(PathManager.class.getSimpleName());
    public static final Logger log = LOG;

    /** Request state of one network. */
    public enum NetworkState {
        INACTIVE, REQUESTING, AVAILABLE, RELEASING
    }

    /** Where the periodic stats report gets its reporter. */
    public interface ReporterSource {
        Object get() throws NotFoundException;
    }

    /** Guards the primary connection and the DNS lists while a network is lost. */
    public final Object connectionLock = new Object();
    public final List<ConnectionObserver> listeners = new ArrayList<>();
    public final List<InetAddress> wifiDns = new ArrayList<>();
    public final List<InetAddress> cellDns = new ArrayList<>();
    /** Times of recent socket reads and connects, for the debug rate log. */
    public final List<Long> readTimes = new LinkedList<>();
    public final List<Long> connectTimes = new LinkedList<>();

    public PreferenceService preferences;
    public VpnServiceCallbacks vpnCallbacks;
    public DormancyController dormancyController;
    public ReporterSource statsReporterProvider;
    public LoadBalancingConfig loadBalancing = new LoadBalancingConfig();

    /** The primary network; null while none is up. */
    public ConnectionType connectionType;
    public int rssi;
    public int rssiThreshold;
    /** Wi-Fi share of the traffic in percent, from WIFI_LOADBAL_PERCENT. */
    public int loadBalancingPercent;
    public boolean doubleTap;
    public boolean active;
    public boolean cellActive;
    public boolean autoSwitch;
    public boolean captive;
    public boolean wifiDisabled;
    /** Set once a captive Wi-Fi is to be used; null again when Wi-Fi is lost or released. */
    public Boolean useCaptiveWifi;
    public long lowSignalSince;
    public long lastSwitchTime;
    public long totalBytes;
    public long wifiBytes;
    public int wifiAgentCount;
    public String[] cellularOnlyAgents = new String[0];
    /** Signal level (0-4) of the cellular network, from the phone state listener. */
    public int cellSignalLevel;
    public boolean allowRetry;
    /** Last DNS answer time and longest unanswered wait of each network, in ms. */
    public long wifiDnsLatency;
    public long cellDnsLatency;
    public long wifiDnsWait;
    public long cellDnsWait;
    /** The proxied connections on the path, and those moved to cellular after a Wi-Fi error. */
    public final Set<PassThroughHandler> handlers = new HashSet<>();
    public final Set<PassThroughHandler> retriedOnCell = new HashSet<>();

    public abstract void setWifiThreshold(int threshold);

    public abstract boolean isBondingEnabled();

    public abstract void checkSignalThreshold();

    public abstract boolean bindToCellular(SessionHandle session);

    public abstract boolean bindToWifi(SessionHandle session, int id);

    public abstract boolean isCellularAvailable();

    public abstract boolean isRoaming();

    public abstract boolean isWifiAvailable();

    public abstract void manageNetworks();

    public abstract void requestPrimaryConnection(ConnectionType type);

    public abstract void setBondingEnabled(boolean enabled);

    public abstract boolean shouldPreferCellular();

    public abstract int getSignalLevel();

    public abstract void updateBondingStatus();

    public abstract void onConnectionChange(ConnectionType type);

    /**
     * Takes a new Wi-Fi share; a value that is not a number leaves the share as it was.
     */
    public void onPreferenceChanged(String wifiPercent) {
        try {
            loadBalancingPercent = Integer.parseInt(wifiPercent.trim());
        } catch (NumberFormatException | NullPointerException e) {
            LOG.debug("Wi-Fi share unchanged: {}", wifiPercent);
        }
    }

    /**
     * Wi-Fi bonding (load balancing) uses both networks.
     */
    public boolean isLoadBalancingEnabled() {
        return loadBalancing.enabled;
    }

    public void setActive(boolean active) {
        LOG.warn("Path manager active: {}", active);
        this.active = active;
    }

    public void setCellActive(boolean cellActive) {
        this.cellActive = cellActive;
    }

    public void onDoubleTapChanged(boolean enabled) {
        doubleTap = enabled;
        setActive(enabled);
        if (!enabled) {
            lowSignalSince = 0;
        }
    }

    /**
     * A Wi-Fi behind a captive portal: false forgets an earlier captive session.
     */
    public void setUseCaptiveWifi(boolean useInternalWifi) {
        captive = useInternalWifi;
        if (!useInternalWifi) {
            useCaptiveWifi = null;
        }
    }

    /**
     * Makes the given network primary; null when none is left.
     */
    public void applyPrimary(ConnectionType type) {
        synchronized (connectionLock) {
            if (type != connectionType) {
                LOG.warn("Primary connection {} -> {}", connectionType, type);
                connectionType = type;
                lastSwitchTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Tells the observers that a network went down.
     */
    public void notifyStateChanged(ConnectionType type) {
        synchronized (listeners) {
            for (ConnectionObserver listener : listeners) {
                try {
                    listener.onDisconnected(type);
                } catch (Exception e) {
                    LOG.warn("onDisconnected error", e);
                }
            }
        }
    }

    public void onWifiLost() {
        useCaptiveWifi = null;
        wifiDisabled = false;
        lowSignalSince = 0;
        wifiBytes = 0;
        wifiAgentCount = 0;
    }

    /**
     * Cellular is unstable while it was switched to less than 10 seconds ago and Wi-Fi is still
     * there to fall back on.
     */
    public boolean isCellularUnstable() {
        return isWifiAvailable() && System.currentTimeMillis() - lastSwitchTime < 10000L;
    }

    public void registerListener(ConnectionObserver listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeObserver(ConnectionObserver listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void setCellularOnlyAgents(String[] agents) {
        cellularOnlyAgents = agents == null ? new String[0] : agents;
    }

    /**
     * Events per second over the last windowMs, e.g. "3.5/s"; older times are dropped.
     */
    public static String formatRate(List<Long> times, long windowMs) {
        long since = System.currentTimeMillis() - windowMs;
        int count = 0;
        synchronized (times) {
            for (Iterator<Long> it = times.iterator(); it.hasNext(); ) {
                if (it.next() < since) {
                    it.remove();
                } else {
                    count++;
                }
            }
        }
        return String.format("%.1f/s", count * 1000.0 / windowMs);
    }

    // --- SessionListener: the path manager as the proxy, DNS router and settings see it ---

    @Override
    public void addObserver(ConnectionObserver observer) {
        registerListener(observer);
    }

    @Override
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /** Traffic is spread over both networks (Wi-Fi bonding). */
    @Override
    public boolean isCompressing() {
        return isLoadBalancingEnabled();
    }

    @Override
    public boolean isSupported(ConnectionType type) {
        return type == ConnectionType.WIFI ? isWifiAvailable()
                : (type == ConnectionType.CELLULAR || type == ConnectionType.ROAMING) && isCellularAvailable();
    }

    @Override
    public boolean isWifiBoostSupported() {
        return isBondingEnabled();
    }

    @Override
    public void recordBytesIn(ConnectionType type, long latencyMs) {
        if (type == ConnectionType.WIFI) {
            wifiDnsLatency = latencyMs;
            wifiDnsWait = 0;
        } else {
            cellDnsLatency = latencyMs;
            cellDnsWait = 0;
        }
    }

    @Override
    public void recordBytesOut(ConnectionType type, long waitMs) {
        if (type == ConnectionType.WIFI) {
            wifiDnsWait = waitMs;
        } else {
            cellDnsWait = waitMs;
        }
    }

    @Override
    public long getTotalBytes() {
        // The time of the last data read on the path, 0 for none.
        synchronized (readTimes) {
            return readTimes.isEmpty() ? 0 : readTimes.get(readTimes.size() - 1);
        }
    }

    @Override
    public boolean hasPendingData() {
        synchronized (handlers) {
            return !handlers.isEmpty();
        }
    }

    /** A new tunnel: the counters start again. */
    @Override
    public void reset() {
        totalBytes = 0;
        wifiBytes = 0;
        lowSignalSince = 0;
        synchronized (readTimes) {
            readTimes.clear();
        }
        synchronized (connectTimes) {
            connectTimes.clear();
        }
    }

    @Override
    public void setAllowRetry(boolean allowRetry) {
        this.allowRetry = allowRetry;
    }

    @Override
    public void setBufferSize(int wifiThreshold) {
        setWifiThreshold(wifiThreshold);
    }

    /** The user's answer to the captive-portal notification: true keeps traffic off that Wi-Fi. */
    @Override
    public void setCacheable(boolean avoidCaptiveWifi) {
        LOG.warn("CP: use captive wifi: {}", !avoidCaptiveWifi);
        useCaptiveWifi = !avoidCaptiveWifi;
    }

    @Override
    public void setEnabled(boolean captive) {
        setUseCaptiveWifi(captive);
    }

    @Override
    public void setHost(String wifiPercent) {
        onPreferenceChanged(wifiPercent);
    }

    @Override
    public void setPaused(boolean doubleTap) {
        onDoubleTapChanged(doubleTap);
    }

    @Override
    public void setPriority(int minRssi) {
        rssiThreshold = minRssi;
        checkSignalThreshold();
    }

    @Override
    public void setReuse(boolean autoSwitch) {
        this.autoSwitch = autoSwitch;
    }

    @Override
    public void setSecure(boolean bonding) {
        setBondingEnabled(bonding);
    }

    /** A proxied response finished. */
    @Override
    public void setTimeout(int requestId) {
        updateBondingStatus();
    }

    @Override
    public void setWindowSize(int signalLevel) {
        cellSignalLevel = signalLevel;
    }

    @Override
    public void register(PassThroughHandler handler) {
        synchronized (handlers) {
            handlers.add(handler);
        }
    }

    @Override
    public void unregister(PassThroughHandler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
            retriedOnCell.remove(handler);
        }
    }

    @Override
    public boolean isBonding() {
        return isLoadBalancingEnabled() && cellActive;
    }

    /** The bond limit recorded with each connection's stats: the Wi-Fi threshold while bonding. */
    @Override
    public int getState() {
        return isLoadBalancingEnabled() ? loadBalancing.threshold : 0;
    }

    /**
     * While bonding with cellular up: cellular for the cellular-only apps, for a connection that
     * failed on Wi-Fi, and when Wi-Fi is weak; otherwise the primary network.
     */
    @Override
    public ConnectionType getPreferredConnectionType(PassThroughHandler handler) {
        if (!isLoadBalancingEnabled() || !isCellularAvailable()) {
            return connectionType;
        }
        synchronized (handlers) {
            if (retriedOnCell.contains(handler)) {
                return ConnectionType.CELLULAR;
            }
        }
        String app = handler.getAppName();
        for (String agent : cellularOnlyAgents) {
            if (app != null && app.matches(agent)) {
                return ConnectionType.CELLULAR;
            }
        }
        return shouldPreferCellular() ? ConnectionType.CELLULAR : connectionType;
    }

    /** Binds the connection's socket to the network chosen for it, while bonding. */
    @Override
    public void onConnecting(PassThroughHandler handler, InetSocketAddress serverAddress, ProxyContext environment) {
        synchronized (connectTimes) {
            connectTimes.add(System.currentTimeMillis());
        }
        if (isLoadBalancingEnabled() && handler.ourKey != null && handler.ourKey.channel() instanceof SocketChannel) {
            SessionHandle session = new BoundSessionHandle(((SocketChannel) handler.ourKey.channel()).socket());
            if (handler.preferredConnectionType == ConnectionType.CELLULAR) {
                bindToCellular(session);
            } else if (handler.preferredConnectionType == ConnectionType.WIFI) {
                bindToWifi(session, handler.connectionId);
            }
        }
    }

    @Override
    public boolean handleConnectException(PassThroughHandler handler, Exception e) {
        return retryOnCellular(handler, e);
    }

    @Override
    public boolean handleException(PassThroughHandler handler, Exception e, boolean dataFlowed, boolean canRewind) {
        return (!dataFlowed || canRewind) && retryOnCellular(handler, e);
    }

    /** While bonding, a connection that fails on Wi-Fi is tried once more on cellular. */
    public boolean retryOnCellular(PassThroughHandler handler, Exception e) {
        if (!isLoadBalancingEnabled() || !isCellularAvailable()
                || handler.preferredConnectionType == ConnectionType.CELLULAR) {
            return false;
        }
        synchronized (handlers) {
            if (!retriedOnCell.add(handler)) {
                return false;
            }
        }
        LOG.warn("id={} failed on {}, retrying on cellular: {}", handler.connectionId, handler.preferredConnectionType, e.toString());
        return true;
    }

    @Override
    public boolean isRewindAllowed(PassThroughHandler handler, boolean dataFlowed, com.velledex.web.http.HttpRequest request, boolean retry) {
        return isLoadBalancingEnabled() && !retry;
    }

    @Override
    public void addBytesIn(ConnectionType type, long count) {
        totalBytes += count;
        if (type == ConnectionType.WIFI) {
            wifiBytes += count;
        }
        synchronized (readTimes) {
            readTimes.add(System.currentTimeMillis());
        }
    }

    @Override
    public void onBytesOut() {
        updateBondingStatus();
    }
}

package app.network.captiveprobe;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.FenraNixDetectionConfig;
import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;

import app.agent.CacheTuner;
import app.agent.QuotaTracker;
import app.agent.UsageTracker;
import app.channelserver.RateEstimator;
import app.preferences.ConnectionInfo;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Set;

/**
 * What the proxy and the VPN packet engine need from the service around them (implemented by
 * app.di.TrafficRedirectController): settings, routes, the owner lookup, the cache and policy.
 */
public interface ProxyContext {
    boolean isProxyEnabled();

    void putSetting(String domain, Integer requestId);

    Set<String> getBlockedDomains();

    DataCompressionProxyManager getCompressionManager();

    app.cache.handler.ProxyContext createRecord(Integer uid, int initialCapacity, boolean update, boolean delete, String filename, String path) throws FileNotFoundException, AlreadyExistsException;

    ConnectionType getConnectionType();

    void reloadConfig();

    NetworkPolicy getProxyConfig();

    void setProxyHost(String host);

    ProxyServer getServer();

    void setTimeout(long bytesRemaining);

    void setBlockedDomains(Set<String> domains);

    CacheTuner getStats();

    ConnectionInfo getRoute(ConnectionType type);

    String getHostName() throws NotFoundException;

    void setHostName(String hostName);

    UsageTracker getSettings();

    ConnectionInfo getDefaultRoute();

    void handleRequest(int version, InetSocketAddress localhost, InetSocketAddress remoteDestination, HttpRequest httpRequest);

    boolean isAllowed(int uid, String host);

    QuotaTracker getCache();

    boolean isLocalAddress(InetSocketAddress inetSocketAddress);

    boolean isLoggingEnabled();

    void setLogging(boolean result);

    InetSocketAddress resolveAddress(String host, int port) throws UnknownHostException;

    void setBlockListPath(String path);

    FenraNixDetectionConfig getBlockingConfig();

    PreferenceService getDispatcher();

    void connect(int version, InetSocketAddress localAddress, InetSocketAddress destination);

    RateEstimator getSocketPool();

    int getPort();
}

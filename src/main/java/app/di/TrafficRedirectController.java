/*
 * Implements ProxyContext by bridging the proxy engine to Android system services, stored
 * preferences and injected collaborators. The constructor stores the collaborators and reads the
 * FenraNix detection config once. It also registers two listeners: one reports pending reports
 * through ResultCallback when traffic redirecting starts, and one caches WifiInfo whenever the
 * connection type becomes Wi-Fi. Many interface methods forward to a single collaborator or read
 * and write one preference key. The core logic is local-address detection, which handleRequest and
 * connect use to report or auto-exclude apps that reach LAN, multicast or broadcast destinations.
 * Quota events and domain prompts become broadcasts and activity launches through the Context.
 */
package app.di;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.agent.CacheTuner;
import app.agent.TelephonyDeviceInfo;
import app.agent.PreferenceStore;
import app.agent.QuotaTracker;
import app.agent.ResponseListener;
import app.agent.UsageTracker;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.cache.files.LastModifiedLookup;
import app.cache.handler.AppRestrictionFilter;
import app.cache.manager.ClientControl;
import app.cache.manager.ContextHolder;
import app.cache.manager.NetworkRedirectListener;
import app.cache.manager.ResultCallback;
import app.cache.manager.StateListener;
import app.cache.stats.CacheStatsConfig;
import app.cache.stats.CacheStatsFactory;
import app.cache.stats.CacheStatsListener;
import app.cache.stats.CacheStatsProvider;
import app.channelserver.RateEstimator;
import app.client.MailStore;
import app.network.captiveprobe.CallbackRunner;
import app.network.captiveprobe.DcpAddressState;
import app.network.captiveprobe.DcpTestCallback;
import app.network.captiveprobe.DcpTestThread;
import app.network.captiveprobe.DcpTester;
import app.network.captiveprobe.ProxyContext;
import app.network.captiveprobe.ProxyServer;
import app.preferences.Callback;
import app.preferences.ConnectionInfo;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.preferences.TrafficStateListener;
import app.preferences.Transformer;
import app.util.text.TextBuilders;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.manager.ClientController;
import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.FenraNixDetectionConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.CommonTaskScheduler;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.net.InetHelper;

import java.io.FileNotFoundException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class TrafficRedirectController implements ProxyContext {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(TrafficRedirectController.class.getSimpleName());
    /**
     * A class-wide value written by setHostName, so every instance sees the last host name set
     * through any of them.
     */
    public static String currentSsid;
    /**
     * Null until the connection-type callback first sees WIFI. While it is null, isLocalAddress
     * skips its subnet comparison and returns false at that step.
     */
    public WifiInfo wifiInfo;
    public final FenraNixDetectionConfig fenraNixDetectionConfig;
    public final ClientController clientController;
    public final Context context;
    public final ClientControl clientControl;
    public final ConnectionDetailsManager connectionDetailsManager;
    public final ConnectionStateManager connectionStateManager;
    public final DataCompressionProxyManager dataCompressionProxyManager;
    public final DcpAddressState dcpAddressState;
    public final DcpTestCallback dcpTestCallback;
    public final DcpTestThread dcpTestThread;
    public final TelephonyDeviceInfo deviceInfo;
    public final NetworkPolicy networkPolicy;
    public final AppRestrictionFilter appRestrictionFilter;
    public final ContextHolder contextHolder;
    public final LastModifiedLookup lastModifiedLookup;
    public final NetworkRedirectListener networkRedirectListener;

    public final PreferenceStore preferenceStore;
    public final QuotaTracker quotaTracker;
    public final RateEstimator rateEstimator;
    public final ResultCallback resultCallback;
    public final ResponseListener responseListener;

    public final PreferenceService preferenceService;
    public final CacheTuner cacheTuner;
    public final ProxyServer proxyServer;
    public final StateListener stateListener;
    public final UsageTracker usageTracker;

    static {
        currentSsid = "";
    }

    public TrafficRedirectController(Context applicationContext, ClientController clientController, ConnectionStateManager connectionStateManager,
                                     DataCompressionProxyManager dataCompressionProxyManager, ConnectionDetailsManager connectionDetailsManager, CacheTuner cacheTuner,
                                     UsageTracker usageTracker, ProxyServer proxyServer, StateListener stateListener, ClientControl clientControl, PreferenceService preferenceService, MailStore mailStore,
                                     DcpTestThread dcpTestThread, ResultCallback resultCallback, DcpAddressState dcpAddressState,
                                     DcpTestCallback dcpTestCallback, TelephonyDeviceInfo deviceInfo, NetworkPolicy networkPolicy, AppRestrictionFilter appRestrictionFilter,
                                     ContextHolder contextHolder, QuotaTracker quotaTracker, LastModifiedLookup lastModifiedLookup, PreferenceStore preferenceStore, ResponseListener responseListener) {

        this.context = applicationContext;
        this.clientController = clientController;
        this.connectionStateManager = connectionStateManager;
        this.dataCompressionProxyManager = dataCompressionProxyManager;
        this.cacheTuner = cacheTuner;
        this.usageTracker = usageTracker;
        this.proxyServer = proxyServer;
        this.stateListener = stateListener;
        this.clientControl = clientControl;
        this.preferenceService = preferenceService;
        this.resultCallback = resultCallback;

        this.dcpAddressState = dcpAddressState;
        this.dcpTestCallback = dcpTestCallback;
        this.deviceInfo = deviceInfo;
        this.networkPolicy = networkPolicy;
        // Fetched from the global config once here, so getBlockingConfig returns this same object
        // rather than re-reading the current global config.
        this.fenraNixDetectionConfig = MoboConfigInstance.get().getGlobal().getFenraNixDetectionConfig();
        this.appRestrictionFilter = appRestrictionFilter;
        this.contextHolder = contextHolder;

        this.quotaTracker = quotaTracker;
        this.lastModifiedLookup = lastModifiedLookup;
        // Created here rather than injected; getSocketPool hands out this single instance.
        this.rateEstimator = new RateEstimator();
        this.preferenceStore = preferenceStore;
        this.responseListener = responseListener;
        this.dcpTestThread = dcpTestThread;

        this.networkRedirectListener = new NetworkRedirectListener(new TrafficStateListener() {

            @Override
            public void onTrafficState(NetworkTrafficRedirectingState state) {
                // Only the STARTED state triggers a report; every other state is ignored. The
                // pending reports are fetched from preferenceStore at the moment of the event, not
                // at construction.
                if (state == NetworkTrafficRedirectingState.STARTED) {

                    resultCallback.onResult(Boolean.valueOf(true), preferenceStore.getPendingReports(), Boolean.valueOf(true));
                }
            }
        });
        responseListener.onStart(this.networkRedirectListener);
        this.connectionDetailsManager = connectionDetailsManager;

        // Remember the Wi-Fi connection info whenever the device switches to Wi-Fi
        Callback connectionTypeCallback = new Callback() {

            @Override
            public void callback(Object value) {
                // The Object argument is cast to ConnectionType. Other connection types leave the
                // previous wifiInfo in place, so isLocalAddress keeps comparing against the last
                // Wi-Fi address it saw.
                if ((ConnectionType) value == ConnectionType.WIFI) {
                    WifiManager wifiManager = (WifiManager) TrafficRedirectController.this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // getSystemService can return null; in that case the cached info is left
                    // unchanged.
                    if (wifiManager != null) {
                        TrafficRedirectController.this.wifiInfo = wifiManager.getConnectionInfo();
                    }
                }
            }
        };
        this.connectionDetailsManager.callbacks.add(connectionTypeCallback);
    }


    @Override
    public boolean isProxyEnabled() {
        // Reads a static ServiceManager flag rather than any per-instance state.
        return ServiceManager.userCountDeferred;
    }

    /**
     * Opens the configured domain-blacklist dialog for the given domain. If no activity class is
     * configured, it logs and throws IllegalStateException. The request_id extra is added only
     * when requestId is non-null.
     */
    @Override
    public void putSetting(String domain, Integer requestId) {
        LOG.warn("Prompting for domain " + domain);
        Class domainBlacklistDialogActivityClass = CacheUtilities.getDomainBlacklistDialogActivityClass();
        if (domainBlacklistDialogActivityClass == null) {
            LOG.error("No DomainBlacklistDialogActivity class configured");
            throw new IllegalStateException("No DomainBlacklistDialogActivity class configured");
        }
        Intent addFlags = new Intent(this.context, domainBlacklistDialogActivityClass).addFlags(268566528);
        addFlags.putExtra("domain", domain);
        if (requestId != null) {
            addFlags.putExtra("request_id", requestId.intValue());
        }
        this.context.startActivity(addFlags);
    }

    /**
     * Blocked domains live under the WHITELIST_ALTERNATE preference, and setBlockedDomains writes
     * the same key, so the two methods form a round trip.
     */
    @Override
    public Set<String> getBlockedDomains() {
        return this.preferenceService.getStringSet(MelvinorPreference.WHITELIST_ALTERNATE);
    }

    @Override
    public DataCompressionProxyManager getCompressionManager() {
        return this.dataCompressionProxyManager;
    }


    /**
     * Creates a cache through the controller's status using the given capacity, flags, filename
     * and path, plus lastModifiedLookup. The stats factory wraps each CacheStatsConfig's config
     * and settings in a new CacheStatsListener. The declared FileNotFoundException and
     * AlreadyExistsException pass through to the caller.
     */
    @Override
    public app.cache.handler.ProxyContext createRecord(Integer uid, int initialCapacity, boolean update, boolean delete, String filename, String path) throws FileNotFoundException, AlreadyExistsException {
        return this.clientController.getStatus().createCache(null, initialCapacity, update, delete, filename, path, this.lastModifiedLookup, new CacheStatsFactory() {

            @Override
            public CacheStatsProvider func(CacheStatsConfig stats) {
                return new CacheStatsListener(stats.config, stats.settings);
            }
        });
    }

    @Override
    public ConnectionType getConnectionType() {
        return this.connectionDetailsManager.currentType;
    }

    /**
     * Handles a reached quota. It starts the DCP test callback first, then broadcasts
     * SERVER_QUOTA_EXHAUSTED through the ContextHolder's context and logs that the notification
     * was sent.
     */
    @Override
    public void reloadConfig() {
        LOG.warn("onQuotaReached");
        this.dcpTestCallback.onStart();
        this.contextHolder.context.sendBroadcast(new Intent("com.velledex.cacheengine.notification.SERVER_QUOTA_EXHAUSTED"));
        ContextHolder.log.warn("Sent notification {}", "com.velledex.cacheengine.notification.SERVER_QUOTA_EXHAUSTED");
    }

    @Override
    public NetworkPolicy getProxyConfig() {
        return networkPolicy;
    }

    /**
     * Forwards the host to stateListener.onError, the same call handleRequest makes with the
     * foreground package name.
     */
    @Override
    public void setProxyHost(String host) {
        stateListener.onError(host);
    }

    @Override
    public ProxyServer getServer() {
        return proxyServer;
    }


    /**
     * Reports an expired quota by broadcasting SERVER_QUOTA_EXPIRED with bytesRemaining as the
     * long extra data_remaining. For example, 1048576 travels as that exact value.
     */
    @Override
    public void setTimeout(long bytesRemaining) {
        LOG.warn("onQuotaExpired: bytesRemaining={}", Long.valueOf(bytesRemaining));
        Intent addFlags = new Intent("com.velledex.cacheengine.notification.SERVER_QUOTA_EXPIRED").putExtra("data_remaining", bytesRemaining);
        ContextHolder contextHolder = this.contextHolder;
        contextHolder.context.sendBroadcast(addFlags);
        ContextHolder.log.warn("Sent notification {}, bytesRemaining={}", "com.velledex.cacheengine.notification.SERVER_QUOTA_EXPIRED", Long.valueOf(bytesRemaining));
    }

    @Override
    public void setBlockedDomains(Set<String> domains) {
        this.preferenceService.putStringSet(MelvinorPreference.WHITELIST_ALTERNATE, domains);
    }

    @Override
    public CacheTuner getStats() {
        return this.cacheTuner;
    }

    @Override
    public ConnectionInfo getRoute(ConnectionType type) {
        return this.connectionStateManager.getConnectionInfo(type);
    }

    /**
     * Returns the foreground app's package name. A NotFoundException here is what makes
     * handleRequest fall back to connect.
     */
    @Override
    public String getHostName() throws NotFoundException {
        return ProxyManager.getForegroundPackage(this.context);
    }

    @Override
    public void setHostName(String hostName) {
        currentSsid = hostName;
    }

    @Override
    public UsageTracker getSettings() {
        return usageTracker;
    }

    @Override
    public ConnectionInfo getDefaultRoute() {
        return this.connectionStateManager.getCurrentConnectionInfo();
    }

    /**
     * Acts only on destinations that isLocalAddress accepts; other requests return with no effect.
     * A request is dropped when the global config classifies its User-Agent as a browser, and a
     * missing User-Agent header is checked as an empty string. Otherwise the foreground package is
     * reported through stateListener.onError. If no foreground package can be found, the request
     * goes to connect, which may auto-exclude the originating app.
     */
    @Override
    public void handleRequest(int version, InetSocketAddress localhost, InetSocketAddress remoteDestination, HttpRequest httpRequest) {
        if (isLocalAddress(remoteDestination)) {

            // Requests without headers skip the browser check entirely and go straight to the
            // foreground-app lookup.
            if (httpRequest.getHeaders() != null) {
                GlobalConfig global = MoboConfigInstance.get().getGlobal();
                String userAgent = httpRequest.getHeaders().getValue(HttpHeaders.HttpHeaderType.USER_AGENT);
                if (global.isBrowserUserAgent(userAgent == null ? "" : userAgent)) {

                    LOG.warn(TextBuilders.newStringBuilder("Ignoring browser user agent: ").append(httpRequest.getHeaders().getValue(HttpHeaders.HttpHeaderType.USER_AGENT)).toString());
                    return;
                }
            }
            try {
                String hostName = getHostName();
                LOG.warn("Local address: " + remoteDestination + ", app: " + hostName + "request: " + httpRequest.getHeadersString());
                stateListener.onError(hostName);
            } catch (NotFoundException e) {
                connect(version, localhost, remoteDestination);
            }
        }
    }

    @Override
    public boolean isAllowed(int uid, String host) {
        AppRestrictionFilter appRestrictionFilter = this.appRestrictionFilter;
        boolean allowed = true;
        // Restriction applies only when RESTRICT_NETWORK_ENABLED is on and at least one allow list
        // exists; otherwise every uid and host pair is allowed. When restricted, the pair must
        // match an allowed app id or an allowed host, and must match neither a blocked app id nor
        // a blocked host. Example: with allowedAppIds={10050}, uid 10050 is allowed unless its
        // host matches blockedHosts, and uid 10060 is denied unless its host matches allowedHosts.
        // A null blockedAppIds counts as no uid blocked.
        boolean restricted = appRestrictionFilter.context.getBoolean(MelvinorPreference.RESTRICT_NETWORK_ENABLED) && (appRestrictionFilter.allowedAppIds != null || appRestrictionFilter.allowedHosts != null);
        if (restricted) {
            if ((appRestrictionFilter.allowedAppIds != null ? appRestrictionFilter.allowedAppIds.contains(Integer.valueOf(uid)) : false)
                    || appRestrictionFilter.matchesAny(host, appRestrictionFilter.allowedHosts)) {
                if ((appRestrictionFilter.blockedAppIds != null ? !appRestrictionFilter.blockedAppIds.contains(Integer.valueOf(uid)) : true)
                        && !appRestrictionFilter.matchesAny(host, appRestrictionFilter.blockedHosts)) {
                    return allowed;
                }
            }
            allowed = false;
        }
        return allowed;
    }

    @Override
    public QuotaTracker getCache() {
        return quotaTracker;
    }

    /**
     * Checks, in order: whether the address is site-local or multicast; for IPv4, whether it
     * equals InetHelper.broadcastAddress; whether it equals the Wi-Fi DHCP server; and finally
     * whether its first two octets match the cached Wi-Fi address. A null socket address, or an
     * unresolved one whose getAddress is null, returns false.
     */
    @Override
    public boolean isLocalAddress(InetSocketAddress inetSocketAddress) {
        if (inetSocketAddress == null || inetSocketAddress.getAddress() == null) {
            return false;
        }
        InetAddress destinationAddress = inetSocketAddress.getAddress();
        if (inetSocketAddress.getAddress().isSiteLocalAddress() || inetSocketAddress.getAddress().isMulticastAddress()
                || (destinationAddress instanceof Inet4Address ? InetHelper.broadcastAddress.equals(destinationAddress) : destinationAddress.isMulticastAddress())) {
            return true;
        }
        boolean equals;
        DhcpInfo dhcpInfo = ((WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        if (dhcpInfo != null) {
            int serverAddress = dhcpInfo.serverAddress;

            // The int is unpacked lowest byte first, so its low byte becomes the first octet. For
            // example, 0x0101A8C0 becomes {192,168,1,1}.
            byte[] serverAddressBytes = new byte[]{(byte) (serverAddress & 255), (byte) ((serverAddress >> 8) & 255), (byte) ((serverAddress >> 16) & 255), (byte) ((serverAddress >> 24) & 255)};
            try {
                InetAddress byAddress = InetAddress.getByAddress(serverAddressBytes);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Request address: " + inetSocketAddress + " DHCP server: " + byAddress);
                }
                equals = byAddress.equals(inetSocketAddress.getAddress());
            } catch (UnknownHostException e) {
                equals = false;
            }
        } else {
            equals = false;
        }
        if (equals) {
            return true;
        }
        WifiInfo info = this.wifiInfo;
        if (info == null) {
            return false;
        }
        // Compare the first two octets with the Wi-Fi interface address
        int wifiIpAddress = info.getIpAddress();
        // Uses the same lowest-byte-first order as the DHCP address. For example, a Wi-Fi address
        // int of 0x0A01A8C0 gives first octet 192 and second octet 168, so any destination
        // 192.168.x.y is treated as local.
        byte secondOctet = (byte) ((wifiIpAddress >> 8) & 255);
        byte firstOctet = (byte) (wifiIpAddress & 255);
        // A first octet of 0 is treated as having no usable Wi-Fi address, so the subnet check
        // returns false.
        if (firstOctet == (byte) 0) {
            return false;
        }
        byte[] address = inetSocketAddress.getAddress().getAddress();
        return firstOctet == address[0] && secondOctet == address[1];
    }

    @Override
    public boolean isLoggingEnabled() {
        // Reports whether dcpAddressState has marked its address as resolved.
        return this.dcpAddressState.resolved.get();
    }

    /**
     * Receives the result of a DCP accessibility test. On failure, it submits
     * dcpTestThread.testAddresses to the common task scheduler to refresh the address. In both
     * cases, the result and the current pending reports are passed to dcpTestCallback.
     */
    @Override
    public void setLogging(boolean result) {
        Transformer<Void, Void> refreshTask = new Transformer<Void, Void>() {

            @Override
            public Void func(Void aVoid) {
                TrafficRedirectController.this.dcpTestThread.testAddresses();
                return null;
            }
        };
        Callback<String> pendingReports = this.preferenceStore.getPendingReports();
        if (!result) {
            DcpTester.logger.warn("DCP not accessible, refresh address");
            CommonTaskScheduler.INSTANCE.submit(new CallbackRunner(refreshTask));
        }
        this.dcpTestCallback.onResult(result, pendingReports);
    }

    @Override
    public InetSocketAddress resolveAddress(String host, int port) throws UnknownHostException {
        // Delegates to dcpAddressState to build the socket address for the given port.
        return this.dcpAddressState.resolveSocketAddress(port);
    }

    @Override
    public void setBlockListPath(String path) {
        // Passes the path to the service as a string command through ServiceManager.
        ServiceManager.sendStringCommand(this.context, path);
    }

    @Override
    public FenraNixDetectionConfig getBlockingConfig() {
        return fenraNixDetectionConfig;
    }

    @Override
    public PreferenceService getDispatcher() {
        return preferenceService;
    }

    /**
     * Auto-excludes the app behind a local, multicast or broadcast connection. The proxy server
     * maps the connection to app identifiers, and the first one is added to AUTO_EXCLUDED_APPS
     * unless it is already there or the global config marks it as a browser app. Only when it is
     * added is clientControl.setActive(true) called, which the log describes as a restart. If the
     * lookup throws NotFoundException, the connection is only logged.
     */
    @Override
    public void connect(int version, InetSocketAddress localAddress, InetSocketAddress destination) {
        if (isLocalAddress(destination)) {
            try {
                String[] lookupAddresses = this.proxyServer.lookupAddresses(version, localAddress, destination);
                // The stored set is copied into a new HashSet before adding, so the set returned
                // by the preference service is not modified in place.
                HashSet<String> hashSet = new HashSet<>();
                hashSet.addAll(this.preferenceService.getStringSet(MelvinorPreference.AUTO_EXCLUDED_APPS));
                if (!(hashSet.contains(lookupAddresses[0]) || MoboConfigInstance.get().getGlobal().isBrowserApp(lookupAddresses[0]))) {
                    hashSet.add(lookupAddresses[0]);
                    this.preferenceService.putStringSet(MelvinorPreference.AUTO_EXCLUDED_APPS, hashSet);
                    LOG.warn("Restarting for auto-exclusion: app={} to={}", lookupAddresses, destination);
                    this.clientControl.setActive(true);
                }
            } catch (NotFoundException e) {
                LOG.warn("Unable to find app for m/b-cast exclusion: from={} to={}", localAddress, destination);
            }
        }
    }

    @Override
    public RateEstimator getSocketPool() {
        return this.rateEstimator;
    }

    @Override
    public int getPort() {
        // The DNS_SAFE_DNS_LEVEL preference is stored as a string. A missing or non-numeric value
        // makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(this.preferenceService.getString(MelvinorPreference.DNS_SAFE_DNS_LEVEL));
    }
}

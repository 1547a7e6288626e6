/*
 * Reacts to proxy test results, SSID messages and redirect-state changes to decide when a new
 * protected Wi-Fi session begins. onRedirectState records the traffic-redirect state, and onResult
 * is ignored unless that state is STARTED or STARTING. When forwarding is enabled and the test
 * result changes, subclasses are told through notifyAccessible; a passing result over SSL enables
 * protection and, if the supplied redirect state is STARTED, may start a new session. The last
 * protected SSID and time are read from preferences at construction and written back when a
 * session starts or when onStop ends protection.
 */
package app.network.captiveprobe;

import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.config.ConnectionStateManager;
import app.preferences.StringUtils;
import app.preferences.Callback;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.preferences.Transformer;

import org.slf4j.Logger;

/**
 * Base state handling the callbacks for failing / succeeding DC Proxy tests
 */
public abstract class ProxyNotificationState implements DcpTestCallback {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ProxyNotificationState.class.getSimpleName());

    public final DcpAddressState             testResults;
    public final PreferenceService           preferences;
    public final ConnectionStateManager      config;
    public final DataCompressionProxyManager proxyManager;
    public final NetworkPolicy      forwardingChannel;
    /**
     * Queried for the current redirect state when deciding on a new session; null until
     * setRedirectListener is called.
     */
    public       Transformer<Void, NetworkTrafficRedirectingState> stateSupplier;
    /**
     * Guards redirectingState and the state updates in onResult.
     */
    public final Object lock = new Object();

    /**
     * Milliseconds of the last protected session start or stop; also persisted in preferences.
     */
    public long      lastSecureConnectionTime;
    /**
     * Set by a passing SSL result; onStop uses it to stamp the stop time once.
     */
    public boolean   protectionEnabled   = false;
    public String    lastProtectedSsid   = "";
    public String    mostRecentSsid      = "";
    /**
     * Last test result; null until the first onResult, which therefore always differs from it.
     */
    public Boolean   accessible;
    public NetworkTrafficRedirectingState redirectingState = NetworkTrafficRedirectingState.STOPPED;

    public boolean isStopped() {
        // Only STARTED and STARTING count as running; every other state, including the initial
        // STOPPED, counts as stopped.
        synchronized (lock) {
            return !(redirectingState == NetworkTrafficRedirectingState.STARTED || redirectingState == NetworkTrafficRedirectingState.STARTING);
        }
    }

    @Override
    public void onRedirectState(NetworkTrafficRedirectingState state) {
        synchronized (lock) {
            redirectingState = state;
        }
    }

    /**
     * Some common fields for running Data Compression Proxy tests
     *
     * @param testResults         stores the results from DC Proxy tests
     * @param preferences         app shared preferences
     * @param config              connection state info
     * @param proxyManager        provides the DCP forwarding config
     * @param forwardingChannel   used when looking up the DCP forwarding config
     */
    public ProxyNotificationState(
            DcpAddressState testResults,
            PreferenceService preferences,
            ConnectionStateManager config,
            DataCompressionProxyManager proxyManager,
            NetworkPolicy forwardingChannel) {
        this.testResults = testResults;
        this.preferences = preferences;
        this.config = config;
        this.proxyManager = proxyManager;
        this.forwardingChannel = forwardingChannel;
        // Both SSIDs start from the stored value, so until onMessage reports a different SSID, the
        // SSID alone does not mark a new session.
        lastProtectedSsid = mostRecentSsid = preferences.getString(MelvinorPreference.LAST_PROTECTED_WIFI_SSID);
        lastSecureConnectionTime = preferences.getLong(MelvinorPreference.LAST_PROTECTED_WIFI_TIME);
        logger.warn("new BaseDataCompressionProxyNotificationState mostRecentSSID: {}, lastSecureConnectionTime: {}",
                mostRecentSsid, lastSecureConnectionTime);
    }

    @Override
    public void onMessage(String message) {
        // A null message is stored as well and takes the unchanged branch.
        mostRecentSsid = message;
        if (message != null && !StringUtils.areEqual(message, lastProtectedSsid)) {
            // A different SSID clears the persisted last protected SSID, while the in-memory
            // lastProtectedSsid keeps its value for the next comparison.
            preferences.putString(MelvinorPreference.LAST_PROTECTED_WIFI_SSID, "");
            logger.warn("Updating most recent SSID: {}", mostRecentSsid);
        } else {
            logger.debug("Most recent SSID unchanged: {}", mostRecentSsid);
        }
    }

    @Override
    public void onStop() {
        logger.warn("onShutdown: log LAST_PROTECTED_WIFI_TIME if protectionEnabled: {}", protectionEnabled);
        // Only a stop while protection is on persists the end time; clearing the flag means
        // repeated stops write it once.
        if (protectionEnabled) {
            protectionEnabled = false;
            lastSecureConnectionTime = System.currentTimeMillis();
            preferences.putLong(MelvinorPreference.LAST_PROTECTED_WIFI_TIME, lastSecureConnectionTime);
        }
    }

    @Override
    public void onResult(boolean testsPassed, Callback<String> newSslSession) {
        if (isStopped()) {
            logger.debug("ignoreAccessibilityChange");
            return;
        }
        logger.debug("DCP accessible={}", testsPassed);
        // The config is fetched outside the lock; only the comparison and the updates below are
        // serialized.
        DataCompressionProxyForwardingConfig forwardingConfig = proxyManager.getDcpConfig(
                config.getCurrentConnectionInfo(), preferences, forwardingChannel);
        synchronized (lock) {
            // Acts only when forwarding is on and the result differs from the last one, such as
            // false then true; a repeated true skips this block but still updates accessible
            // below.
            if (forwardingConfig.isEnableForwarding() && (accessible == null || accessible != testsPassed)){
                logger.debug("dcpAccessible state change, accessible={}, isUseSSL={}", testsPassed, forwardingConfig.isUseSSL());
                // Called while holding lock, so subclass implementations run under it.
                notifyAccessible(testsPassed);
                if (forwardingConfig.isUseSSL() && testsPassed) {
                    protectionEnabled = true;
                    logger.warn("addCount: protectionEnabled");
                    if (stateSupplier != null) {
                        if (stateSupplier.func(null) == NetworkTrafficRedirectingState.STARTED) {
                            // null SSIDs compare as empty strings
                            boolean firstSession = !(lastProtectedSsid == null ? "" : lastProtectedSsid)
                                    .equals(mostRecentSsid == null ? "" : mostRecentSsid);
                            // Seconds since the last protected session: 600000 ms ago gives 600,
                            // which starts a new session when it exceeds the configured
                            // getSecondsBeforeNewWifiSession.
                            long sessionElapsed = (System.currentTimeMillis() - lastSecureConnectionTime) / 1000;
                            // Either a different SSID or enough elapsed time starts a new session.
                            if (firstSession || (sessionElapsed > MoboConfigInstance.get().getGlobal().getSecondsBeforeNewWifiSession())) {
                                logger.warn("onDcpAccessibilityChange - new Secured Session: new={} last={} secs={}",
                                        mostRecentSsid, lastProtectedSsid, sessionElapsed);
                                if (newSslSession != null) {
                                    newSslSession.callback(mostRecentSsid);
                                }
                                // The new session's SSID and time are kept in fields and in
                                // preferences, so later checks and new instances compare against
                                // them.
                                lastProtectedSsid = mostRecentSsid;
                                lastSecureConnectionTime = System.currentTimeMillis();
                                preferences.putString(MelvinorPreference.LAST_PROTECTED_WIFI_SSID, lastProtectedSsid);
                                preferences.putLong(MelvinorPreference.LAST_PROTECTED_WIFI_TIME, lastSecureConnectionTime);
                            }
                        }
                    } else {
                        logger.error("getNetworkTrafficRedirectingState is null, cannot determine VPN state");
                    }
                }
            }
            // These run for every result that is not ignored, whether or not it changed or
            // forwarding is enabled.
            accessible = testsPassed;
            DcpAddressState.logger.info("testsPassed={}", testsPassed);
            testResults.resolved.set(testsPassed);
        }
    }

    /**
     * Triggers notification of state change to DC Proxy endpoint.
     *
     * @param isAccessible whether DC Proxy endpoint is accessible or is still blocked.
     */
    public abstract void notifyAccessible(boolean isAccessible);

    @Override
    public void setRedirectListener(Transformer<Void, NetworkTrafficRedirectingState> supplier) {
        stateSupplier = supplier;
    }
}

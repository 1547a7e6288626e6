package com.velledex.cacheengine.manager;

import android.content.Context;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.Constants;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.agent.DeviceInfo2;
import app.agent.PreferenceStore;
import app.agent.ResponseListener;
import app.cache.base.AbstractCacheHandler;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.cache.manager.NetworkState;
import app.cache.manager.ResultCallback;
import app.cache.manager.ServiceProvider;
import app.cache.manager.StateListener;
import app.cache.manager.VpnServiceCallbacks;
import app.client.Repositories;
import app.core.wifi.WifiNetworkManager;
import app.network.captiveprobe.DcpTestCallback;
import app.network.captiveprobe.SessionListener;
import app.preferences.Callback;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.preferences.SurveyManager;

import org.slf4j.Logger;

/**
 * State machine of the Secure Wi-Fi service: follows the Wi-Fi connection (SSID, BSSID, lost
 * connection) and decides whether the protecting service runs, is paused or is stopped. Service
 * states: 0 none, 1 stopped, 2 stopping, 3 starting, 4 started. What each step does on the device
 * (start the service, notify, schedule a retry) is left to the subclass.
 */
public abstract class BaseServiceManagerState {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(BaseServiceManagerState.class.getSimpleName());
    public static final Logger LOG = logger;

    /**
     * Whether the manager currently keeps the service running.
     */
    public class Status {
        public boolean isActive() {
            return serviceState == 3 || serviceState == 4;
        }
    }

    public final StateListener listener;
    public final PreferenceService preferences;
    public final PreferenceStore preferenceStore;
    /** The connection details; also read as resultCallback.connectionType by the subclasses. */
    public final ConnectionDetailsManager securityState;
    public final ConnectionDetailsManager resultCallback;
    public final ConnectionStateManager connectionStateManager;
    public final NetworkPolicy policy;
    public final ServiceDescriptor serviceDescriptor;
    public final Repositories serviceProvider;
    public final DeviceInfo2 deviceInfo;
    public final ServiceProvider settings;
    public final DcpTestCallback networkStateSource;
    public final ResponseListener eventBus;
    public final ResultCallback statusFeedback;
    public final AbstractCacheHandler db;
    public final SessionListener sessionListener;
    public final SurveyManager appState;
    public final VpnServiceCallbacks errorControl;

    /** Heads-up notification bookkeeping (ignored SSIDs); set by the owner when it has one. */
    public WifiNetworkManager stringUtils;
    public WifiNetworkManager notificationOverlay;

    public final Status managerState = new Status();
    public NetworkTrafficRedirectingState trafficRedirectingState = NetworkTrafficRedirectingState.STOPPED;
    public volatile int serviceState = 0;
    public volatile boolean wifiConnected;
    public boolean valroVoEnabled = true;
    public boolean headsUpEnabled = true;
    public boolean pendingReconnect;
    public String currentSsid;
    public Constants.StateChangeReason lastReason = Constants.StateChangeReason.INITIALIZATION;

    public BaseServiceManagerState(StateListener listener, PreferenceService preferences,
            PreferenceStore preferenceStore, ConnectionDetailsManager connectionDetailsManager,
            ConnectionStateManager connectionStateManager, NetworkPolicy policy,
            ServiceDescriptor serviceDescriptor, Repositories serviceProvider, DeviceInfo2 deviceInfo,
            ServiceProvider settings, DcpTestCallback networkStateSource, ResponseListener eventBus,
            ResultCallback statusFeedback, AbstractCacheHandler db, SessionListener sessionListener,
            SurveyManager appState, VpnServiceCallbacks errorControl) {
        this.listener = listener;
        this.preferences = preferences;
        this.preferenceStore = preferenceStore;
        this.securityState = connectionDetailsManager;
        this.resultCallback = connectionDetailsManager;
        this.connectionStateManager = connectionStateManager;
        this.policy = policy;
        this.serviceDescriptor = serviceDescriptor;
        this.serviceProvider = serviceProvider;
        this.deviceInfo = deviceInfo;
        this.settings = settings;
        this.networkStateSource = networkStateSource;
        this.eventBus = eventBus;
        this.statusFeedback = statusFeedback;
        this.db = db;
        this.sessionListener = sessionListener;
        this.appState = appState;
        this.errorControl = errorControl;
    }

    // ----- steps the subclass carries out -----

    public abstract void watchBackgroundRestrictions();

    public abstract void onWifiConnected(Constants.StateChangeReason reason);

    public abstract void checkUnsecuredWifiActivity();

    public abstract void handleBackgroundExecutionLimits();

    public abstract void onUnknownConnectionState(Constants.StateChangeReason reason);

    public abstract void initializeServiceState();

    public abstract NetworkState createTask(Object networkTrafficRedirectingState);

    public abstract void onNewBssid(String bssid, String ssid);

    public abstract void broadcastStateChange(int serviceState);

    public abstract void stopActiveService(Constants.StateChangeReason reason);

    public abstract void sendCommand(String command);

    public abstract boolean canUseValroVo();

    public abstract void resumeIfActive();

    public abstract void scheduleRetryAlarm();

    public abstract boolean shouldPauseForManualMode(boolean shouldPause, String ssid);

    public abstract void fetchConnectionStatus(Callback<Boolean> callback);

    public abstract void startService();

    public abstract void stopService();

    public abstract Class<?> getServiceClass();

    public abstract void onStateChanged(Constants.StateChangeReason reason);

    public abstract void onNetworkPolled(NetworkState state, boolean disconnected);

    public abstract void onNetworkChanged(NetworkState state);

    // ----- the state machine -----

    /**
     * A new connection type: Wi-Fi runs the Wi-Fi checks, anything else counts as a lost Wi-Fi.
     */
    public void onConnectionTypeChanged(ConnectionType type) {
        if (type == ConnectionType.WIFI) {
            onWifiConnected(Constants.StateChangeReason.CONNECTION_CHANGE);
        } else if (wifiConnected) {
            wifiConnected = false;
            onDisconnected(trafficRedirectingState);
        } else {
            onUnknownConnectionState(Constants.StateChangeReason.CONNECTION_CHANGE);
        }
    }

    /**
     * The SSID of the Wi-Fi changed; an empty or null SSID means the Wi-Fi went away.
     */
    public void onSsidChanged(String ssid, boolean disconnected, boolean autoFix) {
        LOG.warn("onSsidChanged: ssid={} disconnected={} autoFix={}", ssid, disconnected, autoFix);
        currentSsid = disconnected ? null : ssid;
        preferences.putString(MelvinorPreference.SSID, currentSsid);
        if (disconnected) {
            wifiConnected = false;
        } else if (shouldPauseForManualMode(false, ssid)) {
            stopActiveService(Constants.StateChangeReason.CONNECTION_CHANGE);
        } else if (autoFix) {
            resumeService(Constants.StateChangeReason.CONNECTION_CHANGE);
        }
    }

    /**
     * The Wi-Fi is gone: the service stops, and starts again with the next Wi-Fi.
     */
    public void onDisconnected(Object networkTrafficRedirectingState) {
        LOG.warn("onDisconnected: state={} serviceState={}", networkTrafficRedirectingState, serviceState);
        wifiConnected = false;
        setServiceState(1);
    }

    /**
     * True when the service may not run: the user has disabled it, or it was switched off after
     * too many restarts.
     */
    public boolean isServiceRestricted() {
        if (!preferences.getBoolean(MelvinorPreference.ENABLED)) {
            logRestriction("disabled", "ENABLED is false");
            return true;
        }
        if (preferences.getBoolean(MelvinorPreference.DISABLED_EXCESSIVE_RESTARTS)) {
            logRestriction("disabled", "excessive restarts");
            return true;
        }
        return false;
    }

    public boolean isValroVoBlocked() {
        return !valroVoEnabled;
    }

    public void logRestriction(String what, String why) {
        LOG.warn("Service restricted: {} {}", what, why);
    }

    /**
     * Re-reads the stored state and tells the listeners about it.
     */
    public void refreshServiceState() {
        if (serviceState == 0) {
            initializeServiceState();
        }
        broadcastStateChange(serviceState);
    }

    /**
     * Starts the service again unless it may not run now.
     */
    public void resumeService(Constants.StateChangeReason reason) {
        lastReason = reason;
        if (isServiceRestricted()) {
            LOG.warn("resumeService({}): restricted, retry later", reason);
            scheduleRetryAlarm();
            return;
        }
        LOG.warn("resumeService({}): serviceState={}", reason, serviceState);
        setServiceState(3);
        startService();
        setServiceState(4);
        resumeIfActive();
    }

    /**
     * Hands the state change to the Secure Wi-Fi service, which decides about protection.
     */
    public void launchValroVoService(Constants.StateChangeReason reason) {
        lastReason = reason;
        if (!canUseValroVo() && isValroVoBlocked()) {
            LOG.warn("launchValroVoService({}): Secure Wi-Fi not available", reason);
            return;
        }
        onStateChanged(reason);
    }

    public void setServiceState(int state) {
        if (serviceState != state) {
            serviceState = state;
            broadcastStateChange(state);
        }
    }
}

package com.velledex.cacheengine.manager;


import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.Constants;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.agent.TelephonyDeviceInfo;
import app.agent.PreferenceStore;
import app.agent.ResponseListener;
import app.cache.base.AbstractCacheHandler;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.cache.manager.NetworkState;
import app.cache.manager.ClientControl;
import app.cache.manager.ProxyServiceManager;
import app.cache.manager.ResultCallback;
import app.cache.manager.ServiceProvider;
import app.cache.manager.StateListener;
import app.cache.manager.VpnServiceCallbacks;
import app.client.Repositories;
import app.core.wifi.WifiNetworkManager;
import app.network.captiveprobe.DcpTestCallback;
import app.network.captiveprobe.SessionListener;
import app.preferences.Callback;
import app.preferences.ConfigEntry;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.preferences.SurveyManager;
import app.preferences.Transformer;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * State machine of the Secure Wi-Fi service: follows the Wi-Fi connection (SSID, BSSID, lost
 * connection) and decides whether the protecting service runs, is paused or is stopped. Service
 * states: 0 none, 1 stopped, 2 stopping, 3 starting, 4 started. What each step does on the device
 * (start the service, notify, schedule a retry) is left to the subclass. It is the app's
 * ClientControl: the service manager, the VPN service and the screens report to it.
 */
public abstract class BaseServiceManagerState implements ClientControl {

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
    public final TelephonyDeviceInfo deviceInfo;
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
    /** Posts the app's notifications (the UI helper). */
    public final VpnServiceCallbacks notificationHelper;

    /** Whether the manager keeps the service running; handed to the VPN prompt on resume. */
    public final Status cacheHandler = new Status();
    /** The VPN's traffic redirection state as the service last reported it. */
    public NetworkTrafficRedirectingState lastDisconnectReason = NetworkTrafficRedirectingState.STOPPED;
    /** The last polled network. */
    public NetworkState networkState;
    public volatile int serviceState = 0;
    public volatile boolean wifiConnected;
    public boolean valroVoEnabled = true;
    /** Heads-up notifications are on; a reconnect is pending (the heads-up is cancelled then). */
    public boolean isOn = true;
    public boolean isWorking;
    /** Paused for a captive portal; tethering on; redirection wanted; service in the foreground. */
    public boolean captive;
    public boolean tethered;
    public boolean redirecting = true;
    public boolean foregrounded;
    public String currentSsid;
    public Constants.StateChangeReason lastReason = Constants.StateChangeReason.INITIALIZATION;
    /** Screens that told they are showing (setPreference). */
    public final Set<String> showingScreens = new HashSet<String>();
    public ClientController clientController;

    public BaseServiceManagerState(StateListener listener, PreferenceService preferences,
            PreferenceStore preferenceStore, ConnectionDetailsManager connectionDetailsManager,
            ConnectionStateManager connectionStateManager, NetworkPolicy policy,
            ServiceDescriptor serviceDescriptor, Repositories serviceProvider, TelephonyDeviceInfo deviceInfo,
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
        this.notificationHelper = errorControl;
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

    // ----- steps a subclass may take over -----

    /** True while the first activation is still to be announced; the resume waits for it. */
    public boolean checkAndNotifyInitialActivation() {
        return false;
    }

    public void resetServiceState() {
    }

    /** A screen of the app came to the front. */
    public void onBeforeResume() {
    }

    public void updateHeadsUp(Constants.StateChangeReason reason) {
    }

    /** The Wi-Fi's SSID changed to a connected one. */
    public void onSsidChanged(String ssid) {
    }

    // ----- the state machine -----

    /**
     * A new connection type: Wi-Fi runs the Wi-Fi checks, anything else counts as a lost Wi-Fi.
     */
    public void onConnectionTypeChanged(ConnectionType type) {
        if (type == ConnectionType.WIFI) {
            onWifiConnected(Constants.StateChangeReason.CONNECTION_CHANGE);
        } else if (wifiConnected) {
            wifiConnected = false;
            onDisconnected(lastDisconnectReason);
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
            onDisconnected(lastDisconnectReason);
            return;
        }
        onSsidChanged(ssid);
        if (shouldPauseForManualMode(false, ssid)) {
            stopActiveService(Constants.StateChangeReason.CONNECTION_CHANGE);
        } else if (autoFix) {
            resumeService(Constants.StateChangeReason.CONNECTION_CHANGE);
        }
    }

    /**
     * The Wi-Fi is gone: the service stops, and starts again with the next Wi-Fi.
     */
    public void onDisconnected(Object redirectState) {
        LOG.warn("onDisconnected: state={} serviceState={}", redirectState, serviceState);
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
     * Starts the service again unless it may not run now. It is started once the state is 4, so a
     * running service, which takes on each state told and echoes its own back (getCode), keeps 4.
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
        setServiceState(4);
        startService();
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

    public boolean isShowingMainUI() {
        return !showingScreens.isEmpty();
    }

    // ----- ClientControl -----

    /** Boot or command 500: the state is set up again and the service started if it may run. */
    @Override
    public void resetState() {
        initializeServiceState();
        resetServiceState();
        shouldRedirect(Constants.StateChangeReason.INITIALIZATION);
    }

    /** Secure Wi-Fi switched on or off (commands 122/123, the settings screen). */
    @Override
    public void setEnabled(boolean enabled) {
        valroVoEnabled = enabled;
        launchValroVoService(Constants.StateChangeReason.SETTINGS_CHANGE);
    }

    /** A screen (by its name) is showing or not; the first one to show resumes the VPN prompt. */
    @Override
    public void setPreference(String screen, boolean showing) {
        boolean wasShowing = isShowingMainUI();
        if (showing) {
            showingScreens.add(screen);
        } else {
            showingScreens.remove(screen);
        }
        if (showing && !wasShowing) {
            onBeforeResume();
        }
    }

    /** Captive portal found (command 118) or logged in (119). */
    @Override
    public void setAllowed(boolean captive) {
        this.captive = captive;
    }

    @Override
    public void setClientController(ClientController clientController) {
        this.clientController = clientController;
    }

    @Override
    public boolean isRunning() {
        return serviceState == 4;
    }

    @Override
    public Transformer<Void, NetworkTrafficRedirectingState> getTrafficState() {
        return new Transformer<Void, NetworkTrafficRedirectingState>() {
            @Override
            public NetworkTrafficRedirectingState func(Void input) {
                return lastDisconnectReason;
            }
        };
    }

    @Override
    public NetworkTrafficRedirectingState getRedirectState() {
        return lastDisconnectReason;
    }

    /** Keeps the polled network, if any, and answers whether the device shares its connection. */
    @Override
    public boolean handleChange(NetworkState state) {
        if (state != null) {
            networkState = state;
        }
        return tethered;
    }

    @Override
    public int getStatus() {
        return serviceState;
    }

    /**
     * A preference changed. The ones the decision reads are decided on where they change: ENABLED by
     * commands 500/501 (the settings controller), PAUSE_APP by the commands that write it.
     */
    @Override
    public void onEvent(ConfigEntry configEntry) {
    }

    /** Command 501 (the service switched off): decided again, so the service stops if it may not run. */
    @Override
    public void refresh() {
        refreshServiceState();
        shouldRedirect(Constants.StateChangeReason.SETTINGS_CHANGE);
    }

    @Override
    public boolean isConnected() {
        return lastDisconnectReason == NetworkTrafficRedirectingState.STARTED;
    }

    @Override
    public boolean isTethered() {
        return tethered;
    }

    @Override
    public void setTethering(boolean tethered) {
        if (this.tethered != tethered) {
            this.tethered = tethered;
            shouldRedirect(Constants.StateChangeReason.SERVICE_CHANGE);
        }
    }

    @Override
    public void checkStatus(Callback<Boolean> booleanCallback) {
        fetchConnectionStatus(booleanCallback);
    }

    /**
     * Decides again whether traffic goes through the service: it stops while restricted or
     * paused, else it resumes. Answers whether it runs. The stop the listener hands on carries the
     * VPN's own command (a running VPN service hears it): 112 VPN_DISABLE while restricted, else 113
     * VPN_PAUSE.
     */
    @Override
    public boolean shouldRedirect(Constants.StateChangeReason reason) {
        lastReason = reason;
        boolean restricted = isServiceRestricted();
        if (restricted || isChangeAllowed(reason)) {
            ProxyServiceManager proxy = (ProxyServiceManager) listener;
            proxy.vpnCommand = restricted ? 112 : 113;
            stopActiveService(reason);
            proxy.vpnCommand = 0;
            return false;
        }
        resumeService(reason);
        return true;
    }

    /** Redirection wanted or not (commands 125/126). */
    @Override
    public void setRedirecting(boolean enabled) {
        redirecting = enabled;
        shouldRedirect(Constants.StateChangeReason.SETTINGS_CHANGE);
    }

    /** The location changed (command 127): the Wi-Fi and the redirection are checked again. */
    @Override
    public void setState(boolean connected, boolean allowed) {
        if (connected && wifiConnected) {
            onWifiConnected(Constants.StateChangeReason.CONNECTION_CHANGE);
        }
        if (allowed) {
            shouldRedirect(Constants.StateChangeReason.CONNECTION_CHANGE);
        }
    }

    @Override
    public void setReason(Constants.StateChangeReason reason) {
        lastReason = reason;
    }

    /** The service reports its state (1 stopped ... 4 started); the code is handed back. */
    @Override
    public int getCode(int code) {
        setServiceState(code);
        return code;
    }

    @Override
    public void setEnabledFlag(boolean enabled) {
        foregrounded = enabled;
    }

    /** Command 120/121: the client is restarted (settings, subscription or exclusions changed). */
    @Override
    public void setActive(boolean active) {
        if (active && clientController != null) {
            clientController.disconnect();
            clientController.connect();
        }
    }

    /** True when the service must stay paused: a captive portal, redirection off, a paused app. */
    @Override
    public boolean isChangeAllowed(Constants.StateChangeReason reason) {
        String pauseApp = preferences.getString(MelvinorPreference.PAUSE_APP);
        return captive || !redirecting || (pauseApp != null && pauseApp.length() > 0);
    }

    /** New scan results: the last polled network is looked at again. */
    @Override
    public void reset() {
        if (networkState != null) {
            onNetworkChanged(networkState);
        }
    }

    @Override
    public NetworkTrafficRedirectingState updateRedirectState(NetworkTrafficRedirectingState trafficState) {
        lastDisconnectReason = trafficState;
        if (trafficState == NetworkTrafficRedirectingState.STOPPED) {
            isWorking = false;
        }
        networkStateSource.onRedirectState(trafficState);
        eventBus.onFailure(trafficState);
        return lastDisconnectReason;
    }

    @Override
    public void onConnectionType(ConnectionType type) {
        onConnectionTypeChanged(type);
    }

    /** A connectivity change (or a refresh, command 16/516): the network is polled. */
    @Override
    public void onAttach(Object intent) {
        NetworkState state = createTask(lastDisconnectReason);
        boolean wasConnected = wifiConnected;
        networkState = state;
        // A changed type reaches onConnectionTypeChanged through the details manager's callbacks.
        securityState.onConnectionChange(true);
        onNetworkPolled(state, wasConnected && !wifiConnected);
        onNetworkChanged(state);
    }

    /** The heads-up notification is cancelled. */
    @Override
    public void onDetach(Object intent) {
        updateHeadsUp(Constants.StateChangeReason.SETTINGS_CHANGE);
    }
}

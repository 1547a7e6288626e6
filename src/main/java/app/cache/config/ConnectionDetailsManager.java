/*
 * Tracks the device's network type and sub-type and turns each change of them into a session reset
 * for listeners. Subclasses supply how the connection is detected, whether offline mode is on and
 * what to apply after a change. onConnectionChange calls them under a lock, compares the new type
 * and sub-type with the previous ones and decides whether the captive flag survives. Then, outside
 * the lock, it resets usage tracking and notifies every registered callback.
 */
package app.cache.config;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.logging.MoboLogger;

import app.agent.PreferenceStore;
import app.agent.UsageTracker;
import agent.console.ConnectionState;
import app.preferences.Callback;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public abstract class ConnectionDetailsManager {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ConnectionDetailsManager.class
            .getSimpleName());
    /**
     * On a change it is cleared only when the preference store reports the getLocale value as
     * pending, and it is kept across a cellular-to-WiFi switch.
     */
    public boolean wasCaptive;
    public volatile boolean captive;
    public volatile boolean connected = false;
    public volatile ConnectionType currentType;
    /**
     * The chained assignment starts both the current and the previous type at NONE, so the first
     * call compares against NONE.
     */
    public volatile ConnectionType previousType = currentType = ConnectionType.NONE;
    public volatile String currentSubType;
    /**
     * The same chaining starts both sub-types as empty strings, so the equals calls in
     * onConnectionChange have a non-null value before the first update.
     */
    public volatile String previousSubType = currentSubType = "";
    public volatile boolean sessionChanged = false;
    /**
     * Guards the previous/current swap and resolveConnection, so concurrent calls see a consistent
     * pair; the fields are volatile so the getters can read them without the lock.
     */
    public final Object lock = new Object();
    public ConnectionStateManager stateManager;
    public PreferenceService preferences;
    public NetworkPolicy networkPolicy;
    public ConnectionState connectionState;
    public UsageTracker usageTracker;
    public PreferenceStore preferenceStore;
    /**
     * A plain HashSet, iterated outside the lock in onConnectionChange, so callbacks run in no
     * fixed order.
     */
    public Set<Callback> callbacks = new HashSet<Callback>();

    public ConnectionDetailsManager(ConnectionStateManager stateManager, PreferenceService preferences, NetworkPolicy networkPolicy,
                             ConnectionState connectionState, UsageTracker usageTracker, PreferenceStore preferenceStore) {
        logger.info("new conn details mgt");
        this.stateManager = stateManager;
        this.preferences = preferences;
        this.networkPolicy = networkPolicy;
        this.connectionState = connectionState;
        this.usageTracker = usageTracker;
        this.preferenceStore = preferenceStore;
    }


    public ConnectionType getConnectionType() {
        return currentType;
    }

    public boolean isConnected() {
        return connected;
    }

    public final void onConnectionChange(boolean activateConfig) {
        boolean sessionChange = false;
        synchronized (lock) {
            logger.info("onConnectionChange entered: prev {}/{} current {}/{}",
                    previousType, previousSubType, currentType, currentSubType);
            previousType = currentType;
            previousSubType = currentSubType;
            // Single-element arrays act as out parameters that resolveConnection fills.
            String subtype[] = {""};
            boolean[] isConnected = {false};
            currentType = resolveConnection(subtype, isConnected, activateConfig);
            currentSubType = subtype[0];
            connected = isConnected[0];

            // A change of sub-type alone, with the type unchanged, also counts as an update.
            boolean updated = !currentType.equals(previousType) || !currentSubType.equals(previousSubType);
            if (updated) {
                logger.warn("Connection change: previous={}/{} current={}/{}",
                        previousType, previousSubType, currentType, currentSubType);
                sessionChanged = false;
                //
                // if the connection change was from CELL to WIFI, do not reset wasCaptive.
                //
                if (previousType == ConnectionType.CELLULAR && currentType == ConnectionType.WIFI) {
                    logger.warn("Do not reset wasCaptive from CELL to WIFI: {}", wasCaptive);
                } else {
                    String newSsid = preferenceStore.getLocale();
                    // A null value is mapped to the empty string before isPending is asked.
                    newSsid = newSsid == null ? "" : newSsid;
                    boolean newWifiConnection = preferenceStore.isPending(newSsid);
                    if (newWifiConnection) {
                        logger.debug("reset wasCaptive");
                        wasCaptive = false;
                    } else{
                        logger.warn("Do not reset wasCaptive !newWifiSession: {} wasCaptive: {}", newSsid, wasCaptive);
                    }
                }
                sessionChange = true;
            }
            // Runs on every call, whether or not the type or sub-type changed.
            applyConnectionChange(activateConfig);
        }

        // logging outside synchronized block
        if (currentType == ConnectionType.NONE) {
            logger.warn("No active network, isAirplaneMode={}", isAirplaneMode());
        } else {
            logger.debug("Active network: {}/{} isConnected={}", currentType, currentSubType, connected);
        }

        // doing all of the below outside any synchronized blocks
        if (sessionChange) {
            // Runs after the lock is released, so the usage reset and the callbacks are done
            // without holding it.
            usageTracker.reset();
            for (Callback callback : callbacks) {
                callback.callback(currentType);
            }
        }
    }

    /**
     *
     * @param subtype a single-element array return parameter empty string or a network sub-type
     * @param isConnected a single-element array return parameter true if this device is associated with a network
     * @return computed ConnectionType
     */
    public abstract ConnectionType resolveConnection(String[] subtype, boolean[] isConnected, boolean activateConfig);

    /**
     *
     * @return true if network is in offline mode
     */
    public abstract Boolean isAirplaneMode();

    /**
     * Called under the lock after each resolution, with the same activateConfig flag.
     */
    public abstract void applyConnectionChange(boolean activateConfig);

}

package app.reminders;

import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.logging.MoboLogger;

import app.agent.PreferenceStore;
import app.preferences.PreferenceService;
import app.preferences.Transformer;

import org.slf4j.Logger;

import static com.velledex.utilities.MelvinorPreference.AUTO_SECURE_WIFIS;
import static com.velledex.utilities.NetworkTrafficRedirectingState.STOPPED;

/**
 * Manager for auto/manual protection mode. Does the following:
 * <li> Track current protection mode
 * <li> Handle auto-protection mode
 * <li> Store the current network for manual protection mode
 */
public class AutoProtectionController {
    public PreferenceService preferences;
    public PreferenceStore networkController;
    public Transformer<Void, NetworkTrafficRedirectingState> stateSupplier;
    public final static Logger logger = MoboLogger.INSTANCE.getLogger(AutoProtectionController.class.getName());


    /**
     * Bind PreferenceService and networkController.
     * @param preferences the PreferenceService to use.
     * @param networkController the networkController used to get information about
     *                          current network.
     */
    public AutoProtectionController(PreferenceService preferences,
                                    PreferenceStore networkController){
        this.preferences = preferences;
        this.networkController = networkController;
    }

    /**
     *
     * Check whether AUTO_SECURE_WIFIS is switched off.
     * @return true if AUTO_SECURE_WIFIS is not set.
     */
    public boolean isAutoProtectionEnabled(){
        // Returns the inverse of the stored flag, so setAutoProtection(true) stores true and this
        // then reports false.
        return !preferences.getBoolean(AUTO_SECURE_WIFIS);
    }

    /**
     * Add current network.
     */
    public void addCurrentNetwork(){
        String ipAddress = networkController.getLocale();
        logger.warn("ManualMode: adding {}",ipAddress);
        // The network identifier comes from getLocale and is stored through setServerUrl;
        // resetting the sent time to 0 forces the next send.
        networkController.setServerUrl(ipAddress);
        networkController.setLastSentTime(0L);
    }

    public final void clearCurrentNetwork(){
        // An empty string marks no stored network.
        networkController.setServerUrl("");
        networkController.setLastSentTime(0L);
    }

    /**
     * Wi-Fi went away: in manual mode the time is stored, so that a reconnect after the session
     * period no longer counts as the manually secured network.
     */
    public void onDisconnect(){
        if (isAutoProtectionEnabled()) {
            logger.warn("ManualMode: disconnected from {}", networkController.getServerUrl());
            networkController.setLastSentTime(System.currentTimeMillis());
        }
    }

    /**
     * Enable or disable auto protection.
     * When switching to manual protection while traffic redirection is not stopped,
     * the current network is stored.
     * @param param true to enable.
     */
    public void setAutoProtection(boolean param){
        if(param){
            logger.warn("ManualMode: activate autoProtection");
            preferences.putBoolean(AUTO_SECURE_WIFIS, true);
            // reset any stored information
            clearCurrentNetwork();
        } else {
            logger.warn("ManualMode: switching to manualProtection");
            preferences.putBoolean(AUTO_SECURE_WIFIS, false);
            // stateSupplier is not set by the constructor; the graph hands it the manager state's
            // traffic state as it injects that state (injectProxyHandler).
            NetworkTrafficRedirectingState state = stateSupplier.func(null);
            logger.warn("ManualMode: switching to manualProtection current state: {}",state.name());
            // A network is stored only while redirection is running; when stopped, nothing is
            // recorded.
            if(state != STOPPED){
                // only store current network if we are currently running
                addCurrentNetwork();
            }
        }
    }
}

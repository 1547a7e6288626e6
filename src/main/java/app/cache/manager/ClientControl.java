/*
 * Declares what a client controller exposes: starting, stopping and resetting its service;
 * enabling and allowing it; reading connection, tethering and traffic-redirect state; and reacting
 * to network changes, configuration entries, connection types and attached or detached objects.
 * Only signatures are given here, so behaviour lives in the implementing class.
 */
package app.cache.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.ClientController;
import com.velledex.utilities.Constants;
import com.velledex.utilities.NetworkTrafficRedirectingState;

import app.preferences.Callback;
import app.preferences.ConfigEntry;
import app.preferences.Transformer;

public interface ClientControl {
    void resetState();

    void stopService();

    void setEnabled(boolean enabled);

    void setPreference(String preference, boolean value);

    void setAllowed(boolean allowed);

    void setClientController(ClientController clientController);

    Class<?> getServiceClass();

    boolean isRunning();

    /**
     * Returns a Transformer that takes no input (Void) and yields a
     * NetworkTrafficRedirectingState.
     */
    Transformer<Void, NetworkTrafficRedirectingState> getTrafficState();

    NetworkTrafficRedirectingState getRedirectState();

    boolean handleChange(NetworkState networkState);

    int getStatus();

    void onEvent(ConfigEntry configEntry);

    void refresh();

    boolean isConnected();

    boolean isTethered();

    void setTethering(boolean tethered);

    /**
     * The answer arrives through the Boolean callback rather than as a return value.
     */
    void checkStatus(Callback<Boolean> booleanCallback);

    boolean shouldRedirect(Constants.StateChangeReason stateChangeReason);

    void setRedirecting(boolean enabled);

    void setState(boolean connected, boolean allowed);

    void setReason(Constants.StateChangeReason reason);

    int getCode(int rsp);

    void setEnabledFlag(boolean enabled);

    void setActive(boolean active);

    boolean isChangeAllowed(Constants.StateChangeReason stateChangeReason);

    void reset();

    /**
     * Takes a redirect state and returns one, so callers should use the returned value.
     */
    NetworkTrafficRedirectingState updateRedirectState(
            NetworkTrafficRedirectingState trafficState);

    void onConnectionType(ConnectionType type);

    void onAttach(Object obj);

    void onDetach(Object obj);
}

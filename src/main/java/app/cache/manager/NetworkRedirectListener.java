/*
 * Receives NetworkTrafficRedirectingState events from a Guava EventBus and forwards each one to
 * the current handler.
 */
package app.cache.manager;

import com.velledex.utilities.NetworkTrafficRedirectingState;

import app.preferences.TrafficStateListener;

public class NetworkRedirectListener {
    /**
     * Not final, so the handler can be replaced after registration. A null handler makes delivery
     * throw NullPointerException.
     */
    public TrafficStateListener handler;

    public NetworkRedirectListener(TrafficStateListener handler) {
        this.handler = handler;
    }

    @com.google.common.eventbus.Subscribe
    public void onEvent(NetworkTrafficRedirectingState networkTrafficRedirectingState) {
        handler.onTrafficState(networkTrafficRedirectingState);
    }
}

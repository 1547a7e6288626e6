/*
 * Receives notifications of a network traffic redirecting state.
 */
package app.preferences;

import com.velledex.utilities.NetworkTrafficRedirectingState;

public interface TrafficStateListener {

    void onTrafficState(NetworkTrafficRedirectingState state);

}

/*
 * Handles a change in traffic redirect state by reading the current connection type from the
 * activity's connection details manager. The presenter's status footer is then refreshed with both
 * values.
 */
package app.welviza.ui;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.NetworkTrafficRedirectingState;

import app.preferences.TrafficStateListener;

public class TrafficStateCallback implements TrafficStateListener {

    public final HomePresenter host;

    public TrafficStateCallback(HomePresenter host) {
        this.host = host;
    }

    @Override
    public void onTrafficState(NetworkTrafficRedirectingState state) {
        // Skips the update while the view, activity or connection details manager is missing.
        if(host.view == null || host.view.activity == null
            || host.view.activity.connectionDetailsManager == null)
            return;
        ConnectionType connectionType =
            host.view.activity.connectionDetailsManager.currentType;
        host.updateStatusFooter(connectionType, state);
    }

}

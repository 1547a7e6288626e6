/*
 * Receives a connection type through the generic preferences callback and hands it, together with
 * the activity's current redirect state, to the presenter so the status footer shows both.
 */
package app.welviza.ui;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.NetworkTrafficRedirectingState;

import app.preferences.Callback;

public class ConnectionTypeCallback implements Callback {

    public final HomePresenter host;

    public ConnectionTypeCallback(HomePresenter host) {
        this.host = host;
    }

    @Override
    public void callback(Object obj) {
        ConnectionType connectionType = (ConnectionType) obj;
        // Returns without touching the footer while the view, its activity or the service manager
        // state is absent.
        if(host.view == null || host.view.activity == null
            || host.view.activity.serviceManagerState == null) {
            return;
        }
        NetworkTrafficRedirectingState redirectingState =
            host.view.activity.serviceManagerState.getRedirectState();
        host.updateStatusFooter(connectionType, redirectingState);
    }
}

/*
 * Callback that receives a ConnectionType and tells the app controller a connection is available
 * for any value other than NONE.
 */
package app.wifisecurity.ui;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

import app.preferences.Callback;

import java.util.Objects;

public final class ConnectionTypeCallback implements Callback {
    public final ValroVoSettings settings;

    @Override
    public final void callback(final Object object) {
        final ValroVoSettings settings = this.settings;
        // A value of another type throws ClassCastException here; null is not NONE, so it also
        // triggers the notification.
        final ConnectionType connectionType = (ConnectionType) object;
        Objects.requireNonNull(settings);
        if (connectionType != ConnectionType.NONE) {
            settings.appController.onConnectionAvailable();
        }
    }

    public ConnectionTypeCallback (final ValroVoSettings settings) {
        this.settings = settings;
    }
}

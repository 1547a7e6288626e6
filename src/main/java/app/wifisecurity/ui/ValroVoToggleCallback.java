/*
 * Callback that passes a Boolean to wifiPreferences.updateToggle, with null as the second
 * argument, and then refreshes the settings UI through the WifiToggleHost.
 */
package app.wifisecurity.ui;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

import app.preferences.Callback;

public final class ValroVoToggleCallback implements Callback {
    public final ValroVoSettings.WifiToggleHost owner;

    @Override
    public final void callback(final Object object) {
        final ValroVoSettings.WifiToggleHost host = this.owner;
        final Boolean enabled = (Boolean) object;
        host.settings.wifiPreferences.updateToggle(enabled, null);
        host.settings.refreshUi();
    }

    public ValroVoToggleCallback (final ValroVoSettings.WifiToggleHost wifiToggleHost) {
        this.owner = wifiToggleHost;
    }
}

/*
 * Callback that takes a Boolean, passes it to the wifi preferences switch, and then refreshes the
 * settings UI. It reaches settings through the SwitchHost given at construction.
 */
package app.wifisecurity.ui;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

import app.preferences.Callback;

public final class SwitchCheckedCallback implements Callback {
    public final ValroVoSettings.SwitchHost owner;

    @Override
    public final void callback(final Object object) {
        final ValroVoSettings.SwitchHost host = this.owner;
        final Boolean enabled = (Boolean) object;
        host.settings.wifiPreferences.updateSwitch(enabled);
        host.settings.refreshUi();
    }

    public SwitchCheckedCallback (final ValroVoSettings.SwitchHost switchHost) {
        this.owner = switchHost;
    }
}

/*
 * Runs once a license result arrives with an enabled flag. It applies the result to settings and
 * pushes the flag into the wifi preferences switch. When enabled, it forces auto-protect on, and
 * in every case it ends by recomputing protection state.
 */
package app.wifisecurity.ui;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

import app.preferences.Callback;

public final class LicenseCallback implements Callback {
    public final ValroVoToggleListener holder;

    @Override
    public final void callback(final Object object) {
        final ValroVoToggleListener listener = this.holder;
        // The object must be a Boolean; a null would throw when it is unboxed in the if below.
        final Boolean enabled = (Boolean) object;

        ValroVoSettings.applyLicenseResult(listener.settings);

        listener.settings.wifiPreferences.updateSwitch(enabled);
        if (enabled) {
            listener.settings.autoProtectSwitch.setChecked(true);
            // invalidate makes the switch redraw at once with its new checked state.
            listener.settings.autoProtectSwitch.invalidate();
        }

        listener.settings.updateProtectionState();
    }

    public LicenseCallback (final ValroVoToggleListener valroVoToggleListener) {
        this.holder = valroVoToggleListener;
    }
}

/*
 * Runnable wrapper that calls settings.refreshSettings when run, so the refresh can be posted or
 * scheduled.
 */
package app.wifisecurity.ui;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public class SettingsRefreshTask implements Runnable {
    public final ValroVoSettings settings;

    public SettingsRefreshTask (ValroVoSettings settings) {
        this.settings = settings;
    }

    @Override
    public void run() {
        this.settings.refreshSettings();
    }
}

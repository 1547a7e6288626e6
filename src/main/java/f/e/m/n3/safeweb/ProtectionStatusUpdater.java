package f.e.m.n3.safeweb;

import com.velledex.cacheengine.app.safeweb.SimpleSafeWebPreferenceFragment;

import app.cache.handler.status.WifiStatusInfo;

/**
 * Runnable that copies a WifiStatusInfo snapshot into the protection level and status preferences;
 * it must run on the UI thread.
 */
public class ProtectionStatusUpdater implements Runnable {
    public final SimpleSafeWebPreferenceFragment.SafeWebPreferenceHost host;
    public final WifiStatusInfo status;

    public ProtectionStatusUpdater (SimpleSafeWebPreferenceFragment.SafeWebPreferenceHost host, WifiStatusInfo status) {
        this.host = host;
        this.status = status;
    }

    @Override
    public void run() {
        // The level is shown after the prefix the feature UI supplies.
        this.host.fragment.protectionLevelPreference.N(this.host.fragment.getFeatureUi().getProtectionLevelValuePrefix() + this.status.protectionLevel);
        this.host.fragment.statusPreference.N(this.status.enabled ? "Enabled" : "Disabled");
        // V and W both get the same entries, each as its own fresh array.
        this.host.fragment.statusPreference.V = this.status.entries.toArray(new String[0]);
        this.host.fragment.statusPreference.W = this.status.entries.toArray(new String[0]);
    }
}

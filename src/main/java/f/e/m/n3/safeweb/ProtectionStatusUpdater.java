/*
 * Runnable that writes a WifiStatusInfo into two preferences. The protection level summary gets
 * the configured prefix plus the level. The internet security summary reads Enabled or Disabled,
 * and the status entries fill its choices.
 */
package f.e.m.n3.safeweb;

import com.velledex.cacheengine.app.safeweb.SimpleSafeWebPreferenceFragment;

import app.engine.web.akamai.WifiStatusInfo;

public class ProtectionStatusUpdater implements Runnable {
    public final SimpleSafeWebPreferenceFragment.SafeWebPreferenceHost host;
    public final WifiStatusInfo status;

    public ProtectionStatusUpdater (SimpleSafeWebPreferenceFragment.SafeWebPreferenceHost host, WifiStatusInfo status) {
        this.host = host;
        this.status = status;
    }

    @Override
    public void run() {
        // The summary is plain concatenation: a prefix "Level " with protectionLevel 2 shows
        // "Level 2".
        this.host.fragment.protectionLevelPref.setSummary(this.host.fragment.getSafeWebFeatureUIConfig().getProtectionLevelValuePrefix() + this.status.protectionLevel);
        this.host.fragment.internetSecurityPref.setSummary(this.status.enabled ? "Enabled" : "Disabled");
        // Entries and entry values both get the same entries, each as its own fresh array.
        this.host.fragment.internetSecurityPref.setEntries(this.status.entries.toArray(new String[0]));
        this.host.fragment.internetSecurityPref.setEntryValues(this.status.entries.toArray(new String[0]));
    }
}

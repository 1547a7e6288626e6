/*
 * Reacts to a boolean preference: switching it on makes the owning settings fragment's purchase
 * manager notify its result for that fragment's activity.
 */
package app.daltavel;

import android.preference.Preference;

public class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener {

    public final SettingsFragment fragment;

    public PreferenceChangeHandler(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if ((Boolean) newValue) {
           fragment.purchaseManager.notifyResult(fragment.getActivity());
        }
        // Returning true accepts the new value both when it is switched on and when it is switched
        // off.
        return true;
    }
}

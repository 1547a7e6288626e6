/*
 * Counts clicks on a help preference to unlock developer options, keeping the count in the
 * activity's developerModeEnabled and persisting it once the threshold is reached.
 */
package app.core.ui.settings.listeners;

import android.preference.Preference;
import android.widget.Toast;

import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.utilities.MelvinorPreference;

/**
 * Click listener that unlocks the developer options after repeated clicks.
 */
public class DevOptionsUnlockListener implements Preference.OnPreferenceClickListener {
    public final HelpActivity activity;

    public DevOptionsUnlockListener(HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Counting from zero: clicks one to four are silent, clicks five, six and seven show a
        // toast with 3, 2 and 1 left, and the eighth click reaches 8 with no toast.
        if (activity.developerModeEnabled < 8) {
            activity.developerModeEnabled++;
        }
        if ((activity.developerModeEnabled > 4)
                && (activity.developerModeEnabled < 8)) {
            int toGo = 8 - activity.developerModeEnabled;
            Toast.makeText(activity.getApplicationContext(),
                            new StringBuilder(
                                    "You are now ")
                                    .append(toGo)
                                    .append(" away from unlocking dev options.")
                                    .toString(),
                            Toast.LENGTH_SHORT)
                    .show();
        }

        // At 8 the count is pushed to 9 and saved under DEVELOPER_MODE; from then on it is not
        // below 8, so further clicks change nothing and show no toast.
        if (activity.developerModeEnabled == 8) {
            activity.developerModeEnabled++;
            activity.prefs.putInt(MelvinorPreference.DEVELOPER_MODE, activity.developerModeEnabled);
        }
        // Returning true marks the click as handled.
        return true;
    }
}

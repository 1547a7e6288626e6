/*
 * Click handler for the EULA screen that advances the EULA counters, stores the next show time,
 * saves the state and closes the activity.
 */
package app.cache.di;

import android.view.View;
import android.widget.CheckBox;

import com.melvinor.welviza.preload.EULAActivity;
import com.melvinor.welviza.preload.PreloadServiceManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;

public class EulaAcceptListener implements View.OnClickListener {

        public final CheckBox checkBox;
        public final EULAActivity activity;

        public EulaAcceptListener(EULAActivity activity,CheckBox checkBox){
            this.activity= activity;
            this.checkBox = checkBox;
        }

        @Override
        public void onClick(View v) {
            // A checked box forces the count to 3, so after the increment it is 4 and the state is
            // set to 3 at once. If the box is unchecked, the stored count rises by one per click;
            // for example, 2 becomes 3 and sets the state.
            if (checkBox.isChecked()) {
                activity.preferences.putInt(MelvinorPreference.EULA_NOTIFICATION_SHOWN, 3);
            }
            activity.preferences.putInt(MelvinorPreference.EULA_NOTIFICATION_SHOWN, activity.preferences.getInt(MelvinorPreference.EULA_NOTIFICATION_SHOWN) + 1);
            if (activity.preferences.getInt(MelvinorPreference.EULA_NOTIFICATION_SHOWN) >= 3) {
                activity.preferences.putInt(MelvinorPreference.EULA_STATE, 3);
            }
            // Stores the current time plus the configured EULA show delay, then saves state
            // through PreloadServiceManager before the activity closes.
            long currentTimeMillis = System.currentTimeMillis() + MoboConfigInstance.get().getGlobal().getEULAShowDelayMs();
            activity.preferences.putLong(MelvinorPreference.EULA_SHOWN_TIME, currentTimeMillis);
            PreloadServiceManager.saveState(v.getContext(),activity.preferences);
            activity.finish();
        }
    }

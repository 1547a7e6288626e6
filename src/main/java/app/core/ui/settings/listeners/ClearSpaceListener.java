/*
 * Starts a fresh ClearDataTask when the dialog button is pressed, whatever button index arrives in
 * which; the task is an inner class of ManageSpaceActivity, so it is created through the held
 * activity instance.
 */
package app.core.ui.settings.listeners;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.misc.ManageSpaceActivity;

/**
 * Call the task that actually removes the cache data
 */
public class ClearSpaceListener implements DialogInterface.OnClickListener {
    public final ManageSpaceActivity activity;

    public ClearSpaceListener(ManageSpaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.new ClearDataTask(activity).execute();
    }
}

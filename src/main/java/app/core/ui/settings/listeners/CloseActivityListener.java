/*
 * Finishes the ManageSpaceActivity when the dialog button this is attached to is pressed, whatever
 * button index arrives in which.
 */
package app.core.ui.settings.listeners;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.misc.ManageSpaceActivity;

/**
 * Close the Activity
 */
public class CloseActivityListener implements DialogInterface.OnClickListener {
    public final ManageSpaceActivity activity;

    public CloseActivityListener(ManageSpaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}

/*
 * Cancels the debug dialog whose button was pressed, acting only on the DialogInterface passed to
 * onClick, so any cancel listener on that dialog also runs.
 */
package app.core.ui.settings.listeners;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.misc.DebugActivity;

/**
 * Cancel button for the debug dialogs
 */
public class DebugCancelListener implements DialogInterface.OnClickListener {
    public DebugCancelListener(DebugActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}

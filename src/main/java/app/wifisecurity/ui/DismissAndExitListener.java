/*
 * Button handler that dismisses the appcompat dialog first. It then finishes the
 * UnsecuredWifiNetworkActivity and removes its whole task from the recents list, so the user
 * leaves that screen entirely.
 */
package app.wifisecurity.ui;

import android.app.Activity;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;

/**
 * Dismisses the dialog and closes the UnsecuredWifiNetworkActivity task.
 */
public class DismissAndExitListener implements View.OnClickListener {

    public final UnsecuredWifiNetworkActivity activity;
    public final androidx.appcompat.app.AlertDialog dialog;

    public DismissAndExitListener(UnsecuredWifiNetworkActivity activity, androidx.appcompat.app.AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
        Activity activity = this.activity;
        activity.finishAndRemoveTask();
    }
}

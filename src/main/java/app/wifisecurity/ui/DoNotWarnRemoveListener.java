package app.wifisecurity.ui;

import android.app.Dialog;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.DoNotWarnListActivity;

/**
 * Removes an SSID from the Do Not Warn list in DoNotWarnListActivity.
 */
public class DoNotWarnRemoveListener implements View.OnClickListener {

    public final DoNotWarnListActivity activity;
    public final String ssid;
    public final Dialog dialog;

    public DoNotWarnRemoveListener(DoNotWarnListActivity activity, String ssid, Dialog dialog) {
        this.activity = activity;
        this.ssid = ssid;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // remove from do not warn list
        this.activity.valroVoStore.removePending(ssid);

        // remove SSID from the list elements array
        if (this.activity.adapter != null) {
            this.activity.adapter.remove(ssid);
            // mark screen as dirty.
            this.activity.adapter.notifyDataSetChanged();
        }

        // dismiss the dialog
        this.dialog.dismiss();
    }
}

/*
 * Cancel handler for the unsecured-network dialog. When the dialog is cancelled, for example by
 * back press or an outside touch while cancelable, it calls onIgnore on the activity.
 */
package app.wifisecurity.ui;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;

import org.slf4j.Logger;

public class UnsecuredCancelListener implements DialogInterface.OnCancelListener {
    public final UnsecuredWifiNetworkActivity activity;

    public UnsecuredCancelListener (UnsecuredWifiNetworkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        UnsecuredWifiNetworkActivity target = this.activity;
        Logger log = UnsecuredWifiNetworkActivity.logger;
        target.onIgnore();
    }
}

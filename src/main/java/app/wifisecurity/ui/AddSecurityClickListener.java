/*
 * Handles the Add Security button on the unsecured-network prompt. It may first call
 * queryWifiState, then logs an analytics event, opens the activity's dialog class with the
 * "subscribe" action and closes the prompt. The host activity and checkbox are fixed at
 * construction, and the box is read only at click time.
 */
package app.wifisecurity.ui;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;

public class AddSecurityClickListener implements View.OnClickListener {
    public final UnsecuredWifiNetworkActivity activity;
    public final CheckBox checkBox;

    public AddSecurityClickListener (UnsecuredWifiNetworkActivity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        // When the box is ticked, the manager's full retry count is passed to queryWifiState; when
        // it is unticked, that call is skipped.
        if (this.checkBox.isChecked()) {
            UnsecuredWifiNetworkActivity.queryWifiState(this.activity, this.activity.wifiManager.getRetryCount());
        }

        this.activity.analytics.trackEvent("UnsecuredWifiNetworkActivity", "02 – Unsecured WiFi prompt – Add Security", null, -1L);
        Intent intent = new Intent(view.getContext(), this.activity.getDialogClass());
        intent.putExtra("action", "subscribe");
        // SINGLE_TOP with CLEAR_TOP reuses a running instance of the dialog activity and clears
        // anything above it, rather than stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        UnsecuredWifiNetworkActivity.startWithExtras(this.activity, intent);
        this.activity.finish();
    }
}

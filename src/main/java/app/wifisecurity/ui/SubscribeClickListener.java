/*
 * Opens the activity's dialog class with the "subscribe" action, reusing a running instance, and
 * then finishes the prompt. Unlike the Add Security path, it logs no analytics and calls no
 * queryWifiState.
 */
package app.wifisecurity.ui;

import android.content.Intent;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;

public class SubscribeClickListener implements View.OnClickListener{
    public final UnsecuredWifiNetworkActivity activity;

    public SubscribeClickListener (UnsecuredWifiNetworkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this.activity, this.activity.getDialogClass());
        intent.putExtra("action", "subscribe");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        UnsecuredWifiNetworkActivity.startWithExtras(this.activity, intent);
        this.activity.finish();
    }
}

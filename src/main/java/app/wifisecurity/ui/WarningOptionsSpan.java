/*
 * Clickable span on the unsecured-network prompt. It logs a warning-options event and opens the
 * dialog class with action "subscribe" and open_options set to true. It reuses a running instance
 * and then finishes the prompt.
 */
package app.wifisecurity.ui;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;

public class WarningOptionsSpan extends ClickableSpan {
    public final UnsecuredWifiNetworkActivity activity;

    public WarningOptionsSpan (UnsecuredWifiNetworkActivity activity) {
        this.activity = activity;
    }

    /**
     * Performs the click action associated with this span.
     */
    @Override
    public void onClick(View widget) {
        this.activity.analytics.trackEvent("UnsecuredWifiNetworkActivity", "2.30 - Unsecured Wifi prompt - Warning options", null, -1L);
        Intent intent = new Intent(widget.getContext(), this.activity.getDialogClass());
        intent.putExtra("action", "subscribe");
        // This extra is what sets this launch apart from the plain subscribe launches, which send
        // only the action.
        intent.putExtra("open_options", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        UnsecuredWifiNetworkActivity.startWithExtras(this.activity, intent);
        this.activity.finish();
    }
}

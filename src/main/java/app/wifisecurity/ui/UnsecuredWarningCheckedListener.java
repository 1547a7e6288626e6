/*
 * Logs an analytics event each time the "do not warn me" checkbox changes, with one of two labels
 * chosen by the new state. It only tracks the change and does not act on the checkbox value.
 */
package app.wifisecurity.ui;

import android.widget.CompoundButton;

import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;

public class UnsecuredWarningCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final UnsecuredWifiNetworkActivity activity;

    public UnsecuredWarningCheckedListener (UnsecuredWifiNetworkActivity activity) {
        this.activity = activity;
    }

    /**
     * @param buttonView The compound button view whose state has changed.
     * @param isChecked  The new checked state of buttonView.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String message;
        if (isChecked){
            message = "2.25 - Unsecured Wifi prompt - Checkbox ON Do not warn me about this unsecured wifi network";
        }else{
            message = "2.26 - Unsecured Wifi prompt - Checkbox OFF Do not warn me about this unsecured wifi network";
        }

        // The category, null label and -1 value match the other prompt events, so only the message
        // tells ON from OFF.
        this.activity.analytics.trackEvent("UnsecuredWifiNetworkActivity", message, null, -1L);
    }
}

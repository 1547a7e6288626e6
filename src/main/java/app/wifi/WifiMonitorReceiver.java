/*
 * Relays Wi-Fi broadcasts to ConnectionMonitorActivity: state changes clear the signal display,
 * supplicant events pass the network info to updateWifiState, and signal strength changes pass the
 * new RSSI to updateWifiSignal. The activity is held from construction and its views are updated
 * directly.
 */
package app.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;

import app.cache.resources.ViewIds;

/**
 * Monitors various state changes for Wifi.
 */
public class WifiMonitorReceiver extends BroadcastReceiver {
    public final ConnectionMonitorActivity monitorActivity;

    public WifiMonitorReceiver(
            ConnectionMonitorActivity connectionMonitorActivity) {
        this.monitorActivity = connectionMonitorActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
                || WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)
                || WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(
                        action)) {
            // A Wi-Fi on or off change clears the signal label and sets the bar to 0 rather than
            // reading network info.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // Reset the signal level display
                ((TextView) monitorActivity.findViewById(ViewIds.wifi_signal_level_name)).setText("");
                ((ProgressBar) monitorActivity.findViewById(ViewIds.wifi_signal_level_progressBar)).setProgress(0);
            } else {
                // The network info extra may be absent from the intent, in which case null is
                // passed on.
                NetworkInfo networkInfo =
                        intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                monitorActivity.updateWifiState(context, networkInfo);
            }
        } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
            // "newRssi" is the key WifiManager uses for EXTRA_NEW_RSSI; a missing extra yields 0.
            monitorActivity.updateWifiSignal(intent.getIntExtra("newRssi", 0));
        } else {
            // Any other action is only logged as an error.
            ConnectionMonitorActivity.logger.error("Unexpected action: ", action);
        }
    }
}

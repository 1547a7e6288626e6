package app.di.captiveportal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Closes the captive-portal screen once the device is no longer on Wi-Fi, as its dialog is about
 * the Wi-Fi network that was left.
 */
public class CaptivePortalConnectivityReceiver extends BroadcastReceiver {
    public final Activity activity;

    public CaptivePortalConnectivityReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_WIFI) {
            activity.finish();
        }
    }
}

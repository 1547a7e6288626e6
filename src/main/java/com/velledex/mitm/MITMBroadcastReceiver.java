package com.velledex.mitm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives "com.melvinor.mitm.MITM_Detected" (sent by network.mitm.MitmHandler with the Wi-Fi's
 * "ssid") and hands it to the subclass.
 */
public abstract class MITMBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_MITM_DETECTED = "com.melvinor.mitm.MITM_Detected";

    public abstract void onMitmDetected(Context context, Intent intent);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_MITM_DETECTED.equals(intent.getAction())) {
            onMitmDetected(context, intent);
        }
    }
}

/*
 * Handles a man-in-the-middle detection broadcast by opening MITMWarningActivity and passing on
 * the incoming intent's ssid extra unchanged.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.ui.mitm.MITMWarningActivity;
import com.velledex.mitm.MITMBroadcastReceiver;
import com.velledex.utilities.logging.MoboLogger;

import app.product.catalog.MmcClient;
import app.extras.GsonJsonParser;

import org.slf4j.Logger;

public class VpnMITMBroadcastReceiver extends MITMBroadcastReceiver {
    /**
     * Logger object
     */
    public final static Logger logger = MoboLogger.INSTANCE.getLogger(VpnMITMBroadcastReceiver.class.getSimpleName());

    @Override
    public void onMitmDetected(Context context, Intent intent) {
        logger.warn("VpnMITMBroadcastReceiver detected intent");
        GsonJsonParser jsonMapper = MmcClient.jsonMapper;
        String ssid = intent.getStringExtra("ssid");
        Intent mitmIntent = new Intent(context, MITMWarningActivity.class);
        // NEW_TASK is required because a receiver's context is not an activity. SINGLE_TOP reuses
        // the warning screen when it is already on top.
        mitmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mitmIntent.putExtra("ssid", ssid);
        context.startActivity(mitmIntent);
    }
}

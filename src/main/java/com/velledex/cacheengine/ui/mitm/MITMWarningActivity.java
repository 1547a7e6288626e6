package com.velledex.cacheengine.ui.mitm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.logging.MoboLogger;

import app.R;
import app.cache.base.AbstractCacheHandler;
import app.cache.config.ConnectionDetailsManager;
import app.agent.PreferenceStore;
import app.events.EventTracker;
import app.preferences.PreferenceService;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Tells the user that the Wi-Fi named by the "ssid" extra showed signs of a man-in-the-middle and
 * was disconnected (sent by VpnMITMBroadcastReceiver). The screen is a dialog; it closes with it.
 */
public class MITMWarningActivity extends Activity {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(MITMWarningActivity.class.getSimpleName());

    @Inject public PreferenceStore ssidPrefs;
    @Inject public PreferenceService moboSharedPrefs;
    @Inject public AbstractCacheHandler mITMState;
    @Inject public ConnectionDetailsManager connectionDetailsManager;
    @Inject public EventTracker eventTracker;

    public AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).inject(this);
        String ssid = getIntent().getStringExtra("ssid");
        logger.warn("MITM warning for ssid={}", ssid);
        eventTracker.trackPurchase("MITMWarningActivity", "MITM detected", null, -1L);
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.mitm_warning_title)
                .setMessage(getString(R.string.mitm_warning_message, ssid != null ? ssid : ""))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        finish();
                    }
                })
                .create();
        dialog.show();
    }

    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}

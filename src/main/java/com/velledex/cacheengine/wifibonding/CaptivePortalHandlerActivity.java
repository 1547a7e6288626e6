/*
 * Shows a dialog that can't be cancelled, naming the current network's captive portal, with
 * continue and cancel buttons wired to separate listeners. onCreate injects dependencies, reads
 * the network name, builds and shows the dialog and prepares a connectivity receiver. onResume
 * shows the dialog again if it is hidden and registers the receiver, and onPause unregisters it.
 */
package com.velledex.cacheengine.wifibonding;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.cacheengine.MelvinorContextRegistry;

import androidx.appcompat.app.AlertDialog;

import app.agent.PreferenceStore;
import app.di.AppSubcomponent;
import app.di.WifiReportUtils;
import app.cache.captiveportal.CaptivePortalCancelListener;
import app.di.captiveportal.CaptivePortalConnectivityReceiver;
import app.cache.captiveportal.CaptivePortalContinueListener;
import app.cache.resources.LayoutRes;
import app.cache.resources.SetupWizardStrings;

import javax.inject.Inject;

public class CaptivePortalHandlerActivity extends AppCompatActivity {

    @Inject
    public PreferenceStore wifiNetworkProvider;

    public AlertDialog portalDialog;

    public BroadcastReceiver connectivityReceiver;

    public IntentFilter connectivityFilter;

    public String networkName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((AppSubcomponent) MelvinorContextRegistry.INSTANCE
                                              .getMelvinorContext(getApplicationContext())
                                              .getComponent()).injectCaptivePortalHandlerActivity(this);

        setContentView(LayoutRes.captive_portal_handler_activity);

        // This relies on the injection above having filled wifiNetworkProvider. A null name leaves
        // nothing to show, so the activity closes.
        networkName = wifiNetworkProvider.getLocale();

        if (networkName == null) {
            // Calling finish() from onCreate makes Android skip onResume and onPause, so the null
            // portalDialog and connectivityReceiver are never read on this path.
            finish();
            return;
        }

        // For example, a name "Cafe" for which isNonWifiSsid returns true becomes "Cafe Wi-Fi" in
        // the title; the body below uses the bare name.
        String displayName = networkName + (WifiReportUtils.isNonWifiSsid(networkName)
                                            ? " Wi-Fi"
                                            : "");

        String titleText = String.format(getString(SetupWizardStrings.dlg_captiveportal_title),
                                         displayName);

        String bodyText = String.format(getString(SetupWizardStrings.dlg_captiveportal_body),
                                        networkName);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleText);
        builder.setMessage(bodyText);

        builder.setPositiveButton(SetupWizardStrings.dlg_captiveportal_button1, new CaptivePortalContinueListener(
                this));
        builder.setNegativeButton(SetupWizardStrings.dlg_captiveportal_button2, new CaptivePortalCancelListener(
                this));
        // Back presses and outside taps can't dismiss the dialog, so the two buttons are the only
        // way out.
        builder.setCancelable(false);

        portalDialog = builder.show();

        connectivityReceiver = new CaptivePortalConnectivityReceiver(this);

        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the dialog back whenever the activity resumes with it hidden.
        if (!portalDialog.isShowing()) {
            portalDialog.show();
        }

        if (connectivityReceiver != null) {
            // Registering here pairs with unregistering in onPause, so the receiver only gets
            // connectivity changes while the activity is in the foreground.
            registerReceiver(connectivityReceiver, connectivityFilter);
        }
    }
}

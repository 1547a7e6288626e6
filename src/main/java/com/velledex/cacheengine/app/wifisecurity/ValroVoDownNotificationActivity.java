/*
 * Shows one non-cancelable warning dialog over its own layout, built the first time onResume runs;
 * one button just closes, the other first disables the current Wi-Fi network through WifiManager.
 * Both end in dismiss, which clears ServiceManager.userCountDeferred, cancels notification id 3
 * and finishes the activity. Button labels, the HTML message and both click listeners come from
 * public methods, so a subclass can override them to change the dialog without touching onResume.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.resources.DialogThemeResources;
import app.cache.resources.LayoutRes;
import app.cache.resources.SetupWizardStrings;
import app.cache.resources.ViewIds;
import app.util.text.TextBuilders;

import org.slf4j.Logger;

/**
 * Shows a warning dialog that lets the user either proceed or disconnect
 * from the current Wi-Fi network.
 */
public class ValroVoDownNotificationActivity extends Activity {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ValroVoDownNotificationActivity.class.getName());

    /**
     * Keeps onResume from building a second dialog when the activity resumes again; a recreated
     * instance starts at false and builds the dialog anew.
     */
    public boolean dialogShown = false;

    public View.OnClickListener createProceedListener() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
    }

    public int getProceedTextId() {
        return SetupWizardStrings.proceed;
    }

    public View.OnClickListener createDisconnectListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Activity activity = ValroVoDownNotificationActivity.this;

                WifiManager wm = (WifiManager) activity.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                // The network id of the current connection is what disableNetwork needs; whether
                // that call succeeds only decides which log line is written.
                WifiInfo wifiInfo = wm.getConnectionInfo();

                if (wm.disableNetwork(wifiInfo.getNetworkId())) {
                    logger.debug(TextBuilders.newStringBuilder("disableNetwork sucessfully, id: ").append(wifiInfo.getNetworkId())
                            .append(", SSID:").append(wifiInfo.getSSID()).toString());
                }
                else {
                    logger.warn(TextBuilders.newStringBuilder("disaleNetwork was NOT sucessfull, could not disable network, id: ").append(wifiInfo.getNetworkId())
                            .append(", SSID: ").append(wifiInfo.getSSID()).toString());
                }

                // Closes the activity whether or not disabling succeeded.
                dismiss();
            }
        };
    }

    public int getDisconnectTextId() {
        return SetupWizardStrings.disconnect;
    }


    public CharSequence getDialogMessage() {
        // The string resource is parsed as HTML, so markup in it shows as styled text in the
        // dialog.
        return Html.fromHtml(getResources().getString(SetupWizardStrings.secure_wifi_down_dlg_msg));
    }

    public void dismiss() {
        // Both buttons reach this, so the deferred flag on ServiceManager is cleared whichever the
        // user picks.
        ServiceManager.userCountDeferred = false;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes this app's notification posted with id 3; cancelling an id that is not showing
        // does nothing.
        nm.cancel(3);
        finish();
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.secure_wifi_down_notification);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!dialogShown) {
            LayoutInflater inflater = LayoutInflater.from(this);

            View title = inflater.inflate(LayoutRes.dialog_title, null);
            TextView tv = (TextView) title.findViewById(ViewIds.dialog_title_text);
            ImageView iv = (ImageView) title.findViewById(ViewIds.dialog_title_icon);
            // The icon in the dialog_title layout is made visible explicitly for this warning.
            iv.setVisibility(android.view.View.VISIBLE);
            tv.setText(SetupWizardStrings.warning);

            View layout = inflater.inflate(LayoutRes.two_button_dialog, null);
            TextView msg = (TextView) layout.findViewById(ViewIds.dialog_description);
            msg.setText(getDialogMessage());

            Button proceedButton = (Button) layout.findViewById(ViewIds.button1);
            proceedButton.setText(getProceedTextId());
            Button disconnectButton = (Button) layout.findViewById(ViewIds.button2);
            disconnectButton.setText(getDisconnectTextId());

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, DialogThemeResources.myDialog));
            builder.setCustomTitle(title)
                    .setView(layout)
                    .setCancelable(false);

            builder.show();

            // Listeners are attached after show(); the buttons belong to the layout the shown
            // dialog displays, so clicks still reach them.
            proceedButton.setOnClickListener(createProceedListener());

            disconnectButton.setOnClickListener(createDisconnectListener());

            dialogShown = true;
        }
    }
}

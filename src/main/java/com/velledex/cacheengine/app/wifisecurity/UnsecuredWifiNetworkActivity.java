package com.velledex.cacheengine.app.wifisecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.agent.PreferenceStore;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.lifecycle.NotificationOverlayManager;
import app.di.AppSubcomponent;
import app.di.WifiUtils;
import app.wifisecurity.ui.AddSecurityClickListener;
import app.wifisecurity.ui.DeclineClickListener;
import app.wifisecurity.ui.SubscribeClickListener;
import app.wifisecurity.ui.UnsecuredCancelListener;
import app.wifisecurity.ui.UnsecuredWarningCheckedListener;
import app.wifisecurity.ui.WarningOptionsSpan;
import app.preferences.ConnectionInfo;
import app.preferences.PreferenceService;
import app.preferences.StringUtils;
import app.cache.resources.DialogThemeResources;
import app.cache.resources.LayoutRes;
import app.cache.resources.SetupWizardStrings;
import app.cache.resources.ViewIds;
import app.account.ServiceDescriptor;
import app.events.EventTracker;
import app.util.ChartRenderer;

import com.velledex.ProductLicense;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.UIFeature;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Shows the unsecured-network prompt as a dialog over this activity and closes the task once the
 * current connection turns secure, unless the launch was a test run.
 */
public class UnsecuredWifiNetworkActivity extends AppCompatActivity {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(UnsecuredWifiNetworkActivity.class.getSimpleName());
    public BroadcastReceiver connectivityReceiver;
    public IntentFilter intentFilter;
    public ArrayList<ProductLicense> products = null;
    public ArrayList<ProductLicense> licenses = null;
    public String ssid = null;
    public boolean secured;
    @Inject
    public EventTracker analytics;
    @Inject
    public PreferenceService settings;
    @Inject
    public ServiceDescriptor iconProvider;
    @Inject
    public PreferenceStore wifiManager;
    @Inject
    public ConnectionStateManager networkMonitor;
    @Inject
    public ConnectionDetailsManager connectionManager;
    public boolean wifiAvailable;

    public boolean testMode = false;

    /**
     * Returns 0 without touching the store when no SSID is known; otherwise the stored value for
     * this SSID and security flag, falling back to defaultValue.
     */
    public static int queryWifiState(UnsecuredWifiNetworkActivity activity, int defaultValue) {
        if (activity.ssid != null) {
            return activity.wifiManager.getIntValue(activity.ssid, activity.secured, defaultValue);
        } else {
            return 0;
        }
    }


    public static void startWithExtras(UnsecuredWifiNetworkActivity activity, Intent intent) {
        // License data and SSID are copied only when all three are present, so the started screen
        // gets either the full set or none of them.
        if (activity.products != null && activity.licenses != null && activity.ssid != null) {
            /*
             * Starting up intent with license status data from the extras bundle
             * */
            intent.putExtra("mobo_products", new ArrayList<>(activity.products));
            intent.putExtra("mobo_licenses", activity.licenses);
            intent.putExtra("ssid", activity.ssid);
        }
        // The flow tag is set on every launch, including the one that carries no license data.
        intent.putExtra("analytics_flow_tag", "unsecured_dialog");
        activity.startActivity(intent);
    }


    public Class<?> getDialogClass() {
        return iconProvider.getActivityClass();
    }


    /**
     * Refreshes the connection state first, then closes the task if the network is now secure.
     * Without Wi-Fi permission nothing is checked and the prompt stays up.
     */
    public final void onConnectionChanged() {
        connectionManager.onConnectionChange(false);
        if (wifiAvailable) {

            ConnectionInfo connectionInfo = networkMonitor.getCurrentConnectionInfo();
            logger.warn("onConnectionChanged: connectionType={} isSecured={}", connectionInfo.connectionType, connectionInfo.isSecure());

            // In test mode the prompt stays open even on a secure network, so it can be shown on
            // demand.
            if (!testMode && connectionInfo.isSecure()) {
                logger.warn("onConnectionChanged: connectionType={}, isSecured={}", connectionInfo.connectionType, connectionInfo.isSecure());
                finishAndRemoveTask();
            }
        }
    }


    /**
     * Records the Ignore choice and always ends the task, whether or not an SSID is known.
     */
    public final void onIgnore() {
        analytics.trackPurchase("UnsecuredWifiNetworkActivity", "02 – Unsecured WiFi prompt – Ignore", null, -1L);
        // Touches the per-SSID stored value only when Wi-Fi permission was granted and an SSID is
        // known.
        if (wifiAvailable && ssid != null) {
            wifiManager.getIntValue(ssid, secured, 1);
        }
        finishAndRemoveTask();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(this.getApplicationContext()).getComponent()).injectUnsecuredWifiNetworkActivity(this);
        // This flag decides whether the "don't warn again" checkbox is shown and whether
        // connection changes are checked, so it must be set before the views are built.
        wifiAvailable = WifiUtils.hasWifiPermissions(this);
        setContentView(LayoutRes.unsecured_wifi_network_activity);

        Bundle extras = getIntent().getExtras();
        // Launched with extras: the SSID and license data come from the caller and "secured" keeps
        // its default of false. Launched without extras: the SSID and security state are read from
        // the current connection.
        if (extras != null) {

            // The SSID "TEST" switches on test mode and skips loading license data, which leaves
            // products, licenses and ssid null.
            if ("TEST".equals(extras.getString("ssid"))) {
                testMode = true;
            } else {
                products = (ArrayList<ProductLicense>) extras.getSerializable("mobo_products");
                licenses = (ArrayList<ProductLicense>) extras.getSerializable("mobo_licenses");
                ssid = extras.getString("ssid");
            }
        } else {
            ssid = wifiManager.getLocale();
            secured = networkMonitor.getCurrentConnectionInfo().isSecure();
        }

        logger.warn("Showing addSecurityDialog SSID: {}", ssid);
        LayoutInflater inflater = LayoutInflater.from(this);

        View addSecurityDialogTitleView = inflater.inflate(LayoutRes.add_security_dialog_title, null);
        ImageView alertIcon = addSecurityDialogTitleView.findViewById(ViewIds.add_security_dialog_title_icon);
        alertIcon.setImageResource(iconProvider.getRetryCount());
        View addSecurityDialogView = inflater.inflate(LayoutRes.add_security_dialog, null);

        TextView dialogDescription = addSecurityDialogView.findViewById(ViewIds.add_security_dialog_description);
        dialogDescription.setText(NotificationOverlayManager.resolveTemplate(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.joinedUnsecuredNetwork.name()), getApplicationContext(), settings));

        TextView pointText = addSecurityDialogView.findViewById(ViewIds.add_security_dialog_warnings_for_unsecured);

        final Button addsecurity_button = addSecurityDialogView.findViewById(ViewIds.add_security_dialog_add_button);
        final TextView decline_button = addSecurityDialogView.findViewById(ViewIds.add_security_dialog_decline_button);

        final LinearLayout checkboxParentLayout = addSecurityDialogView.findViewById(ViewIds.add_security_dialog_checkbox_parent);
        final CheckBox checkbox = (CheckBox) addSecurityDialogView.findViewById(ViewIds.add_security_dialog_checkbox);

        // Without Wi-Fi permission the per-network choice cannot be stored, so the checkbox row is
        // hidden.
        if (wifiAvailable) {
            checkbox.setOnCheckedChangeListener(new UnsecuredWarningCheckedListener(this));
        } else {
            checkboxParentLayout.setVisibility(View.GONE);
        }


        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        BillingConfig billingConfig = global.getBillingConfig();
        BrandingConfig brandingConfig = global.getBrandingConfig();
        // With billing configured and the secure-Wi-Fi feature not yet enabled, the main button
        // becomes a subscribe action. Otherwise it offers to add security and shows the linked
        // warning text.
        if (billingConfig != null && !ChartRenderer.isFeatureEnabled(settings, UIFeature.VALROVO)) {

            if (!StringUtils.isEmpty(billingConfig.getSubscribeButtonText()))
                addsecurity_button.setText(billingConfig.getSubscribeButtonText());
            else
                addsecurity_button.setText(SetupWizardStrings.add_security);

            // Color.parseColor throws IllegalArgumentException on a malformed or empty value. Here
            // only the first color of each pair is checked for emptiness before both are parsed.
            if (!StringUtils.isEmpty(billingConfig.getSubscribeButtonColorHexOverride())) {
                addsecurity_button.setBackgroundColor(Color.parseColor(billingConfig.getSubscribeButtonColorHexOverride()));
                addsecurity_button.setTextColor(Color.parseColor(billingConfig.getSubscribeButtonTextColorHexOverride()));
            } else if (!StringUtils.isEmpty(brandingConfig.getButtonEnabledTextColorHex())) {
                addsecurity_button.setBackgroundColor(Color.parseColor(brandingConfig.getButtonEnabledBackgroundColorHex()));
                addsecurity_button.setTextColor(Color.parseColor(brandingConfig.getButtonEnabledTextColorHex()));
            }
            addsecurity_button.setOnClickListener(new SubscribeClickListener(this));
            pointText.setVisibility(View.GONE);
        } else {
            addsecurity_button.setBackgroundColor(Color.parseColor(brandingConfig.getButtonEnabledBackgroundColorHex()));
            addsecurity_button.setOnClickListener(new AddSecurityClickListener(this, checkbox));
            String options_span = getResources().getString(SetupWizardStrings.warning_unsecured_network);
            SpannableString options_msg_spanned = new SpannableString(options_span);
            ClickableSpan clickableOptionsSpan = new WarningOptionsSpan(this);
            // The clickable range covers characters 78 to 92 of the warning string. It must match
            // the link words in every translation, and setSpan throws if the string is shorter
            // than 93 characters.
            options_msg_spanned.setSpan(clickableOptionsSpan, 78, 93, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            pointText.setVisibility(View.VISIBLE);
            pointText.setText(options_msg_spanned);
            pointText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        decline_button.setOnClickListener(new DeclineClickListener(this, checkbox));

        AlertDialog.Builder addSecurityDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, DialogThemeResources.myDialog));
        addSecurityDialog.setView(addSecurityDialogView);
        addSecurityDialog.setCustomTitle(addSecurityDialogTitleView);
        // Cancelling the dialog, for example with back or an outside tap, is routed to its own
        // listener rather than to the decline handler.
        addSecurityDialog.setCancelable(true);
        addSecurityDialog.setOnCancelListener(new UnsecuredCancelListener(this));
        addSecurityDialog.show();

        // The receiver is only created here; it is registered in onResume and unregistered in
        // onPause, so it listens only while the activity is in the foreground.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    onConnectionChanged();
                }
            }
        };
        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see the newest launch. onCreate
        // does not run again, so the current dialog's data does not change.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (connectivityReceiver != null) {
            CacheUtilities.safeUnregisterReceiver(this, connectivityReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        analytics.trackScreen(this.getClass().getSimpleName());
        if (connectivityReceiver != null) {
            registerReceiver(connectivityReceiver, intentFilter);
        }
        // Checks once on every resume, because broadcasts sent while paused were missed.
        onConnectionChanged();
    }

    @Override
    public void onUserLeaveHint() {
        onIgnore();
    }

}

/*
 * A base screen for web protection with an on/off button tied to two preferences, safe DNS and
 * blacklist, and counters for blocked and scanned items. onCreate loads the global and SafeWeb UI
 * config before the base setup, then wires the button: turning off goes through an alert, while
 * turning on is immediate. onResume sets the button from the current preferences and fills the
 * blocked count, either from a background Akamai task posted back to the UI thread or from
 * WifiReportUtils. It then fills the scanned count for the last 30 days.
 */
package com.velledex.cacheengine.app.safeweb;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;

import app.preferences.Callback;
import app.preferences.DataUsageStatsGatherer;
import app.di.WifiReportUtils;
import f.e.m.n3.safeweb.ItemsBlockedUpdater;
import app.engine.web.akamai.AkamaiWebApi;
import app.engine.web.akamai.AkamaiWebApiTask;
import app.cache.resources.DrawableIds;
import app.cache.resources.LayoutRes;
import app.cache.resources.ViewIds;

import java.text.DecimalFormat;

public abstract class SimpleSafeWebActivity extends SimpleBaseActivity {
    /**
     * Window in days passed to getRequestsScanned for the scanned-items figure.
     */
    private static final int STATISTIC_DAYS = 30;

    private AkamaiWebApi akamaiWebApi;
    private GlobalConfig config;
    private FeatureUIConfig.SafeWebFeatureUIConfig featureUIConfig;

    public TextView itemsBlocked;

    @Override
    public int getContentView() {
        return LayoutRes.simple_safe_web_activity;
    }

    @Override
    public String getBaseTitle() {
        return featureUIConfig.getFeatureTitle();
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
        return featureUIConfig;
    }

    /**
     * Only BUTTON_POSITIVE acts. The on/off button also calls this directly with a null dialog,
     * which works because the dialog argument is never used.
     */
    public DialogInterface.OnClickListener buttonOnListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which == DialogInterface.BUTTON_POSITIVE) {
                setOnOffButtonOn();
                onButtonStateChanged(buttonOn);
            }
        }
    };

    @Override
    public void onButtonStateChanged(boolean on) {
        // Off clears both preferences without condition. On sets each one only if the config marks
        // it available, so with neither available both stay false and the next resume shows the
        // button off.
        if (!on) {
            featureManager.preferences.putBoolean(MelvinorPreference.DNS_USE_SAFE_DNS, false);
            featureManager.preferences.putBoolean(MelvinorPreference.BLACKLIST_ENABLED, false);
        } else {
            // Only enable the protections that are available in the config
            GlobalConfig global = MoboConfigInstance.get().getGlobal();
            if (global.getDns().isAvailable()) {
                featureManager.preferences.putBoolean(MelvinorPreference.DNS_USE_SAFE_DNS, true);
            }
            if (global.getBlacklistConfig().isAvailable()) {
                featureManager.preferences.putBoolean(MelvinorPreference.BLACKLIST_ENABLED, true);
            }
        }
    }

    private void updateWebLevelEnabled() {
        // The button state comes from the stored preferences, so on resume it reflects changes
        // made elsewhere.
        boolean enabled = featureManager.isBlacklistOrSafeDnsEnabled();
        if(enabled) {
            setOnOffButtonOn();
        } else {
            setOnOffButtonOff();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // featureUIConfig is set before super.onCreate so getBaseTitle and getFeatureUIConfig
        // return non-null if the base setup calls them.
        config = MoboConfigInstance.get().getGlobal();
        featureUIConfig = config.getFeatureUI().getSafeWebFeatureUI();
        super.onCreate(savedInstanceState);

        itemsBlocked = (TextView) findViewById(ViewIds.simple_safe_web_activity_textview_big);
        itemsBlocked.setTextColor(foregroundColor);


        TextView itemsBlockedText = (TextView) findViewById(ViewIds.items_blocked_text);
        itemsBlockedText.setText(featureUIConfig.getItemsBlockedSuffix());
        itemsBlockedText.setTextColor(foregroundColor);

        firstIcon.setImageResource(DrawableIds.safe_web_files);

        onOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if is 'on' or 'off' only
                if (buttonOn) {
                    // Turning off goes through the confirmation alert, while turning on applies
                    // immediately.
                    showOffAlert();
                } else {
                    // Enable the dns protection
                    buttonOnListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });

        akamaiWebApi = new AkamaiWebApi(config.getAkamaiWebApi());

        // Without the Akamai API the preference fragment is shrunk to 70dp. applyDimension
        // converts this to pixels, for example 140px at a density of 2.0.
        if(!config.isUseAkamaiWebApi()){
            // shrink the preference fragment
            Fragment f = getFragmentManager().findFragmentById(ViewIds.simple_safe_web_preference_fragment_id);
            // The fragment can be absent from the layout, so it is null-checked before resizing.
            if(f != null) {
                ViewGroup.LayoutParams lp = f.getView().getLayoutParams();
                lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
                f.getView().setLayoutParams(lp);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateWebLevelEnabled();

        if(config.isUseAkamaiWebApi()){
            // The task runs on a new Thread, so the count is posted to the UI thread rather than
            // set directly. A value that is not an Integer fails the cast.
            Callback callback = new SafeWebActivityHost() {
                @Override
                public void callback(Object value) {
                    Integer count = (Integer) value;
                    SimpleSafeWebActivity.this.runOnUiThread(new ItemsBlockedUpdater(this, count));
                }
            };
            // A new thread starts on every resume, and nothing cancels an earlier one.
            new Thread(new AkamaiWebApiTask(akamaiWebApi, jsonParser, callback)).start();
        }else{
            itemsBlocked.setText(WifiReportUtils.sitesBlocked);
        }

        // "#,###" groups thousands, so 1234567 is shown as "1,234,567".
        DecimalFormat formatter = new DecimalFormat("#,###");
        DataUsageStatsGatherer gatherer = WifiReportUtils.createReportSession(this.getApplicationContext(), this.moboSharedPrefs,
                this.dataUsageDataSourceFactory, this.domainBlacklistDataSourceFactory, this.objectStoreManager,
                this.cacheUsage);

        firstIconTextLarge.setText(formatter.format(gatherer.getRequestsScanned(STATISTIC_DAYS)));
        firstIconTextSmall.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.itemsScannedSuffix.name()));
    }


    /** The blocked-count answer; ItemsBlockedUpdater shows it on this screen. */
    public abstract class SafeWebActivityHost implements Callback {
        /**
         * Gives ItemsBlockedUpdater, which receives only the callback, a way to reach the outer
         * screen.
         */
        public final SimpleSafeWebActivity activity = SimpleSafeWebActivity.this;
    }
}

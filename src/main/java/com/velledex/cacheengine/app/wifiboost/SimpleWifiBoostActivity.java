/*
 * Shows Wi-Fi Boost status and lets the user switch it on or off through the base activity's
 * on/off button. On each resume it starts a MonthlyStatsTask, fills the session count, percentage
 * increase and boosted bytes from WifiReportUtils' current values, and refreshes the count and
 * percentage again when the task finishes. A switch request passes through makeWifiBoostValidator,
 * which refuses to enable when the injected SessionListener reports no support and explains why in
 * a dialog. After any switch the button is reset from the feature manager's state rather than from
 * the requested one.
 */
package com.velledex.cacheengine.app.wifiboost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velledex.android.utilities.AndroidVersions;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.entity.StorageService;
import app.client.Repositories;
import app.client.SchemaAccessorApi;
import app.network.captiveprobe.SessionListener;
import app.cache.resources.DrawableIds;
import app.cache.resources.LayoutRes;
import app.cache.resources.SetupWizardStrings;
import app.cache.resources.ViewIds;
import app.di.AppSubcomponent;
import app.di.MelvinorSettings;
import app.di.WifiReportUtils;
import f.e.m.n3.wifiboost.WifiBoostDismissListener;
import app.cache.manager.VpnServiceCallbacks;
import app.agent.CacheStore;
import app.preferences.PreferenceService;
import app.preferences.Transformer;

import java.util.Locale;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class SimpleWifiBoostActivity extends SimpleBaseActivity {

    private FeatureUIConfig.WifiBoostFeatureUIConfig featureUIConfig;

    @Inject
    public VpnServiceCallbacks uiHelper;

    @Inject public StorageService objectStoreManager;
    @Inject public Repositories dataUsageDataSourceFactory;
    @Inject public CacheStore cacheUsage;

    @Inject public SessionListener pathManager;

    private MonthlyStatsTask monthlyStatsTask;

    public TextView percentageIncrease;
    public TextView mbBoosted;
    public TextView mbBoostedUnits;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so featureUIConfig is already set if the base class's
        // onCreate calls getBaseTitle or getFeatureUIConfig, which both return it.
        featureUIConfig = MoboConfigInstance.get().getGlobal().getFeatureUI()
                .getWifiBoostFeatureUI();
        super.onCreate(savedInstanceState);
        AppSubcomponent component = (AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(
                getApplicationContext()).getComponent();
        // Injection happens after super.onCreate, so the injected fields are still null while the
        // base class's onCreate runs; they are first used in onResume and onButtonStateChanged.
        component.injectSimpleWifiBoostActivity(this);

        firstIcon.setImageResource(DrawableIds.bond_wifi_wifi);
        firstIconTextSmall.setText(LocalizedTextConfig.get(
                LocalizedTextConfig.CustomizableStrings.bondSessionsBoostedShort.name()));

        percentageIncrease = (TextView) findViewById(ViewIds.simple_wifiboost_activity_performance_percentage);
        TextView txtCellularBoostedMB = (TextView) findViewById(ViewIds.txt_boosted_by_cellular);
        txtCellularBoostedMB.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondBoostedByCellular.name()));

        mbBoosted = (TextView) findViewById(ViewIds.simple_wifiboost_activity_mb);
        mbBoostedUnits = (TextView) findViewById(ViewIds.simple_wifiboost_bytes_mb);

        percentageIncrease.setTextColor(foregroundColor);
        txtCellularBoostedMB.setTextColor(foregroundColor);
        mbBoosted.setTextColor(foregroundColor);
        mbBoostedUnits.setTextColor(foregroundColor);
    }

    @Override
    public int getContentView() {
        return LayoutRes.simple_wifi_boost_activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh task is built on every resume. The update calls below show whatever
        // WifiReportUtils holds right now, and the task's onPostExecute repaints the count and
        // percentage once its load ends, while the boosted megabytes are refreshed only here.
        monthlyStatsTask = new MonthlyStatsTask(this, LOGGER, moboSharedPrefs,
                dataUsageDataSourceFactory, objectStoreManager, domainBlacklistDataSourceFactory,
                cacheUsage);
        monthlyStatsTask.execute();

        updateWifiBoostEnabled();
        updateBoostedSessionCount();
        updatePerformanceIncrease();
        updateMBBoosted();

        uiHelper.notifyResult(this);
    }

    @Override
    public String getBaseTitle() {
        return featureUIConfig.getFeatureTitle();
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
        return featureUIConfig;
    }

    @Override
    public void onButtonStateChanged(boolean isOn) {
        // The requested state goes through the validator, so asking to turn on an unsupported
        // device becomes false plus a dialog; the button is then re-synced from
        // isOptimizationFeatureEnabled instead of trusting isOn.
        featureManager.setWifiFeaturesEnabled(isOn, makeWifiBoostValidator(pathManager, this,
                featureManager));
        updateWifiBoostEnabled();
    }

    private void updateBoostedSessionCount() {
        // Shows the plain decimal string of getBytesSaved(false), with no unit or formatting,
        // unlike updateMBBoosted.
        firstIconTextLarge.setText(String.valueOf(WifiReportUtils.getBytesSaved(false)));
    }

    private void updateMBBoosted() {
        // Expects formatBytes to return a number and a unit separated by one space, such as "12.3
        // MB"; output without a space would make parts[1] throw.
        String formatted = WifiReportUtils.formatBytes(WifiReportUtils.boostedBytes);
        String[] parts = formatted.split(" ");
        String mb = parts[0];
        String units = parts[1];
        mbBoosted.setText(mb);
        mbBoostedUnits.setText(units);
    }

    private void updatePerformanceIncrease() {
        // One decimal place and a literal percent sign, with the device locale choosing the
        // separator: a performanceIncrease of 12.34 shows as "12.3%", or "12,3%" under a German
        // locale.
        String increase = String.format(Locale.getDefault(), "%.1f%%", WifiReportUtils.performanceIncrease);
        percentageIncrease.setText(increase);
    }

    private void updateWifiBoostEnabled() {
        // Both onResume and onButtonStateChanged call this to bring the on/off button back in line
        // with isOptimizationFeatureEnabled.
        if (featureManager.isOptimizationFeatureEnabled()) {
            setOnOffButtonOn();
        }
        else {
            setOnOffButtonOff();
        }
    }

    /**
     * Non-static inner class so onPostExecute can call the enclosing activity's update methods
     * directly; the task's result is ignored and those methods read WifiReportUtils' static values
     * instead.
     */
    public class MonthlyStatsTask extends WifiReportUtils.StatsLoadTask {

        public MonthlyStatsTask(final Context context, Logger logger, PreferenceService sharedPrefs,
                                Repositories dataUsageDataSourceFactory,
                                StorageService objectStoreManager,
                                SchemaAccessorApi domainBlacklistDataSourceFactory,
                                CacheStore cacheUsage) {
            super(context, logger, sharedPrefs, dataUsageDataSourceFactory, objectStoreManager,
                    domainBlacklistDataSourceFactory, false, false, cacheUsage);
        }

        @Override
        public void onPostExecute(Object result) {
            updateBoostedSessionCount();
            updatePerformanceIncrease();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 456 is handled; other codes, and any result below API level 23, are
        // ignored, and resultCode and data are never read.
        if (requestCode == 456) {
            // On API 23+ continue only if the overlay permission was granted
            if (Build.VERSION.SDK_INT >= 23) {
                boolean canDrawOverlays = Settings.canDrawOverlays(this);
                if (canDrawOverlays) {
                    // refresh runs before stop, and both run only when the overlay check passes.
                    uiHelper.refresh();
                    uiHelper.stop();
                }
            }
        }
    }

    /**
     * Builds the check that turns a requested on/off state into the state that may be applied:
     * turning off always passes, turning on passes only when pathManager.isWifiBoostSupported() is
     * true. When it is not, a non-cancelable dialog is shown on activity and false is returned at
     * once, without waiting for the dialog. The dismiss listener is handed this validator; the
     * callback writes a state to melvinorSettings with a null validator.
     */
    public static Transformer<Boolean, Boolean> makeWifiBoostValidator(final SessionListener pathManager,
                                                                       final Activity activity,
                                                                       final MelvinorSettings
                                                                               melvinorSettings) {
        return new WifiBoostActivityHost(new WifiBoostResult() {
            @Override
            public void onResult(boolean enabled, Object data) {
                melvinorSettings.setWifiFeaturesEnabled(enabled, null);
            }
        }) {
            @Override
            public Boolean func(Boolean enabled) {
                boolean allow = enabled;
                if (enabled && !pathManager.isWifiBoostSupported()) {
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder
                            (activity);

                    // The message template receives two release names: first the one for API 22
                    // (LOLLIPOP_MR1), then the running device's.
                    String msg = String.format(activity.getString(SetupWizardStrings.wifi_boost_unsupported_message),
                            AndroidVersions.releaseName(Build.VERSION_CODES.LOLLIPOP_MR1),
                            AndroidVersions.releaseName(Build.VERSION.SDK_INT));

                    dlgBuilder.setTitle(SetupWizardStrings.wifi_boost_unsupported_title);
                    // Back and outside taps cannot close the dialog; only the OK button's
                    // WifiBoostDismissListener ends it.
                    dlgBuilder.setCancelable(false);
                    dlgBuilder.setMessage(msg);
                    dlgBuilder.setPositiveButton(SetupWizardStrings.ok, new WifiBoostDismissListener(this));
                    dlgBuilder.show();

                    allow = false;
                }
                return allow;
            }
        };
    }

    /** Hears the Wi-Fi Boost state that the unsupported-device dialog settles on. */
    public interface WifiBoostResult {
        void onResult(boolean enabled, Object data);
    }

    /** The Wi-Fi Boost validator; the unsupported-device dialog's button reports the refusal to callback. */
    public abstract static class WifiBoostActivityHost implements Transformer<Boolean, Boolean> {
        /**
         * Public and final; the dismiss listener is handed the validator instance, through which
         * this callback is reachable.
         */
        public final WifiBoostResult callback;

        public WifiBoostActivityHost(WifiBoostResult callback) {
            this.callback = callback;
        }
    }
}

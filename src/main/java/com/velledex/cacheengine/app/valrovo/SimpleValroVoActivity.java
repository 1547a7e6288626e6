/*
 * Runs the Wi-Fi privacy screen: on/off button, counts of protected sessions and bytes, and an
 * embedded preference fragment with a networks-to-secure list and a server region list. onCreate
 * loads the feature config, injects dependencies and locates the fragment and its root screen.
 * onResume starts a fresh MonthlyStatsTask, syncs the button and summaries from stored preferences
 * and shows the protected-bytes figure. onSharedPreferenceChanged routes changes by key. Two
 * handlers translate between the list's index string ("0"/"1") under PROTECT_SECURE_WIFIS_SETTING
 * and the boolean PROTECT_SECURE_WIFIS.
 */
package com.velledex.cacheengine.app.valrovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiPrivacyOnlyProxyForwardingConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.agent.CacheStore;
import app.entity.StorageService;
import app.client.Repositories;
import app.client.SchemaAccessorApi;
import app.cache.resources.ArrayIds;
import app.cache.resources.DrawableIds;
import app.cache.resources.LayoutRes;
import app.cache.resources.ViewIds;
import app.di.AppSubcomponent;
import app.di.WifiReportUtils;
import app.preferences.PreferenceService;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Basic Secure WiFi UI
 */
public abstract class SimpleValroVoActivity extends SimpleBaseActivity {
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SimpleValroVoActivity.class.getSimpleName());
    /**
     * Key of the list preference holding the index string; it is separate from the boolean stored
     * under MelvinorPreference.PROTECT_SECURE_WIFIS.
     */
    public static final String PROTECT_SECURE_WIFIS_SETTING = "protect_secure_wifis_stub";
    private TextView txtWifiProtectedLabel;
    private WifiPrivacyOnlyProxyForwardingConfig wifiPrivacyConfig;
    @Inject public CacheStore cacheUsage;
    @Inject public StorageService objectStoreManager;
    @Inject public Repositories dataUsageDataSourceFactory;
    @Inject public SchemaAccessorApi domainBlacklistDataSourceFactory;
    private FeatureUIConfig.ValroVoFeatureUIConfig featureUIConfig;
    public MonthlyStatsTask monthlyStatsTask;
    private PreferenceFragmentCompat prefFragment;
    private PreferenceScreen rootPreferences;

    /**
     * Loads stats through StatsLoadTask with both flags passed as false. When it finishes, it
     * ignores the returned string and only refreshes the secured count.
     */
    public class MonthlyStatsTask extends WifiReportUtils.StatsLoadTask {
        public MonthlyStatsTask(Context context, Logger logger,
                                PreferenceService sharedPrefs, Repositories dataUsageDataSourceFactory,
                                StorageService objectStoreManager, SchemaAccessorApi domainBlacklistDataSourceFactory,
                                CacheStore cacheUsage) {
            super(context, logger, sharedPrefs, dataUsageDataSourceFactory, objectStoreManager,
                    domainBlacklistDataSourceFactory, false, false, cacheUsage);
        }

        @Override
        public void onPostExecute(Object result) {
            String savedString = (String)result;
            updateSecuredCount();
        }
    }

    @Override
    public String getBaseTitle() {
        return featureUIConfig.getFeatureTitle();
    }

    @Override
    public int getContentView() {
        return LayoutRes.simple_secure_wifi_activity;
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
        return featureUIConfig;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so getBaseTitle and getFeatureUIConfig already have a
        // value if the base class calls them during its own onCreate.
        featureUIConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getValroVoFeatureUI();
        super.onCreate(savedInstanceState);
        ((AppSubcomponent)(MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).getComponent())).injectSimpleValroVoActivity(this);

        txtWifiProtectedLabel = findViewById(ViewIds.wifi_protected_label);
        wifiPrivacyConfig = MoboConfigInstance.get().getGlobal().getWifiPrivacyForwardingConfig();

        // now set up the first icon
        firstIcon.setImageResource(DrawableIds.secure_wifi_wifi);
        firstIconTextSmall.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.wifiSessionsProtected.name()));
        txtWifiProtectedLabel.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.wifiProtected.name()));
        // The fragment must be declared in the layout named by getContentView. findPreference here
        // needs its preferences already inflated.
        prefFragment = (PreferenceFragmentCompat)(getSupportFragmentManager().findFragmentById(ViewIds.simple_secure_wifi_preference_fragment_id));
        rootPreferences = (PreferenceScreen) prefFragment.findPreference("root_preferences");
    }

    @Override
    public void onResume() {
        super.onResume();
        // start Monthly UI update
        monthlyStatsTask = new MonthlyStatsTask(this, LOGGER, moboSharedPrefs, dataUsageDataSourceFactory,
                objectStoreManager, domainBlacklistDataSourceFactory, cacheUsage);
        // A new task is created and executed on every resume.
        monthlyStatsTask.execute();
        // Order: button state, then the networks-to-secure list, then the region summary. Both
        // list updates may remove their preference from the root screen when config disallows
        // managing it.
        updateValroVoEnabled();
        onProtectValroVoSettingChanged();
        updateServerRegionSummary();

        // don't need the preference fragment if both items are hidden
        if (!wifiPrivacyConfig.isAllowManageServerLocation() && !wifiPrivacyConfig.isAllowManageNetworksToSecure()) {
            prefFragment.getView().setVisibility(View.GONE);
        }

        // update the secured count
        updateSecuredCount();
        // show the protected bytes value and its unit
        String value = WifiReportUtils.computeWifiBytesProtected(WifiReportUtils.createReportSession(this, moboSharedPrefs,
                dataUsageDataSourceFactory, domainBlacklistDataSourceFactory, objectStoreManager, cacheUsage), false);
        // The text is expected as "number unit" with one space. "12.5 MB" puts "12.5" in the big
        // text view and "MB" in the unit view. A value without a space throws
        // ArrayIndexOutOfBoundsException at parts[1].
        String[] parts = value.split(" ");

        String valueRounded = parts[0];
        String valueUnit = parts[1];

        TextView textView = findViewById(ViewIds.simple_secure_wifi_activity_textview_big);
        textView.setText(valueRounded);

        textView = findViewById(ViewIds.simple_secure_wifi_activity_bytes_textview);
        textView.setText(valueUnit);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Keys are compared case-insensitively. The stub key carries the user's list choice
        // inward; the boolean key pushes stored state back out to the list.
        if (key.equalsIgnoreCase(MelvinorPreference.DCP_SERVER_REGION.getKey())) {
            updateServerRegionSummary();
        } else if (key.equalsIgnoreCase(PROTECT_SECURE_WIFIS_SETTING)) {
            onUIProtectValroVoSettingChanged();
        } else if (key.equalsIgnoreCase(MelvinorPreference.PROTECT_SECURE_WIFIS.getKey())) {
            onProtectValroVoSettingChanged();
        }
    }

    /**
     * On/Off button click handler
     *
     * @param enabled New panel state
     */
    @Override
    public void onButtonStateChanged(boolean enabled) {
        // Only writes the flag; updateValroVoEnabled later reads it back through
        // featureManager.isWifiPrivacyEnabled.
        featureManager.preferences.putBoolean(MelvinorPreference.WIFI_PRIVACY, enabled);
    }

    /**
     * Update 'Enabled' status UI
     */
    private void updateValroVoEnabled() {
        if (featureManager.isWifiPrivacyEnabled()) {
            setOnOffButtonOn();
        } else {
            setOnOffButtonOff();
        }
    }

    /**
     * Update the 'protect secure wifis' setting value and summary
     */
    private void onProtectValroVoSettingChanged() {
        // Maps the boolean to an index, true to 1 and false to 0. It stores the index as "1" or
        // "0" and shows the name at that index, so the names array needs at least two items. The
        // preference is updated before it is removed, and once removed later lookups find nothing
        // and the method does nothing.
        ListPreference preference = (ListPreference)prefFragment.findPreference(PROTECT_SECURE_WIFIS_SETTING);
        if (preference != null) {
            String[] entries = getResources().getStringArray(ArrayIds.wifi_networks_to_secure_names);
            boolean question = moboSharedPrefs.getBoolean(MelvinorPreference.PROTECT_SECURE_WIFIS);
            int valueIndex = question ? 1 : 0;
            preference.setValue(Integer.toString(valueIndex));
            preference.setSummary(entries[valueIndex]);
            if (!wifiPrivacyConfig.isAllowManageNetworksToSecure()) {
                rootPreferences.removePreference(preference);
            }
        }
    }

    /**
     * Update the 'protect secure wifis' setting value, summary, and internal state
     */
    private void onUIProtectValroVoSettingChanged() {
        ListPreference preference = (ListPreference)prefFragment.findPreference(PROTECT_SECURE_WIFIS_SETTING);
        if (preference != null) {
            String[] entries = getResources().getStringArray(ArrayIds.wifi_networks_to_secure_names);
            // Defaults to 1 when the value is missing or not numeric, since the parse failure is
            // caught. A stored "0" saves false and shows entries[0]. Only the parse is guarded; an
            // index beyond the names array still throws.
            int valueIndex = 1;
            try {
                valueIndex = Integer.valueOf(preference.getValue());
            } catch (Exception e) {
                // keep the default index
            }
            moboSharedPrefs.putBoolean(MelvinorPreference.PROTECT_SECURE_WIFIS, valueIndex == 1 ? true : false);
            preference.setSummary(entries[valueIndex]);
        }
    }

    /**
     * Update secured bytes UI
     */
    private void updateSecuredCount() {
        // Called both on resume and when MonthlyStatsTask finishes, so the count refreshes once
        // the stats load completes.
        firstIconTextLarge.setText(WifiReportUtils.getProtectedBytesText(false));
    }

    /**
     * Update the server location setting summary
     */
    private void updateServerRegionSummary() {
        ListPreference preference = (ListPreference)prefFragment.findPreference(MelvinorPreference.DCP_SERVER_REGION.getKey());
        if (preference != null) {
            String filterValue = moboSharedPrefs.getString(MelvinorPreference.DCP_SERVER_REGION);
            String[] entries = getResources().getStringArray(ArrayIds.server_region_names);
            String[] values = getResources().getStringArray(ArrayIds.server_region_values);

            // Linear search of the values array for the stored region, showing the name at the
            // same index. No match leaves an empty summary. The loop bound is the names array, so
            // both arrays must be the same length, and the stored value must be non-null for
            // equals.
            String valueName = "";
            for (int i = 0; i < entries.length; i++) {
                String value = values[i];
                if (filterValue.equals(value)) {
                    valueName = entries[i];
                    break;
                }
            }
            preference.setSummary(valueName);
            if (!wifiPrivacyConfig.isAllowManageServerLocation()) {
                rootPreferences.removePreference(preference);
            }
        }
    }
}

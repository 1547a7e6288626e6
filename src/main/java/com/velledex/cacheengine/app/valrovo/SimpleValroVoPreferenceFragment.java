/*
 * Builds the preference panel embedded in the Wi-Fi privacy activity. It binds to the engine's
 * shared preferences file, loads the XML, and removes or relabels the networks-to-secure list and
 * the server region list according to feature config and Wi-Fi permissions.
 */
package com.velledex.cacheengine.app.valrovo;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;

import app.cache.resources.FragmentIds;
import app.cache.resources.SetupWizardStrings;
import app.di.WifiUtils;
import app.ui.DividerItemDecoration;

/**
 * Basic Secure WiFi preference panel
 */
public class SimpleValroVoPreferenceFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String root) {
        // Use the engine's shared preferences file
        if (CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME != null) {
            // The file name is set before inflating so these preferences use the same file the
            // activity reads and listens to. Defaults from the XML are applied to keys not yet
            // set.
            getPreferenceManager().setSharedPreferencesName(CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME);
            PreferenceManager.setDefaultValues(getActivity(), CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME,
                    Context.MODE_PRIVATE, FragmentIds.simple_secure_wifi_preference_fragment, true);
        }

        // Add 'simple_secure_wifi' preferences, defined in the XML file
        addPreferencesFromResource(FragmentIds.simple_secure_wifi_preference_fragment);

        FeatureUIConfig.ValroVoFeatureUIConfig featureUIConfig = MoboConfigInstance.get().getGlobal().
                getFeatureUI().getValroVoFeatureUI();
        ListPreference preference = (ListPreference) findPreference("protect_secure_wifis_stub");
        // Removed when config hides it or Wi-Fi permissions are missing. The activity's handlers
        // then find no preference and skip their updates.
        if (featureUIConfig.isHideSettingProtectSecureWifis() || !WifiUtils.hasWifiPermissions(getContext())) {
            getPreferenceScreen().removePreference(preference);
        } else {
            String label = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.wifiNetworksToSecure.name());
            preference.setTitle(label);
            preference.setDialogTitle(label);
        }

        // The list is keyed by DCP_SERVER_REGION, the key whose changes the activity reacts to by
        // refreshing this list's summary.
        preference = (ListPreference) findPreference(MelvinorPreference.DCP_SERVER_REGION.getKey());
        if (featureUIConfig.isHideSettingServerRegion()) {
            getPreferenceScreen().removePreference(preference);
        } else {
            String label = getString(SetupWizardStrings.secure_server_location);
            preference.setTitle(label);
            preference.setDialogTitle(label);
        }
    }

    /**
     * Applies divider, layout manager and animator to the list view on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        RecyclerView listView = getListView();
        listView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setItemAnimator(new DefaultItemAnimator());
    }

}

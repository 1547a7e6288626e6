/*
 * Builds the Wi-Fi bonding policy setting from the global config: a list whose entries pair each
 * policy title with its description and whose values are the policy names. The preference is
 * preselected from the policy saved in PreferenceService, and a chosen policy is checked against
 * the config before being saved back there and shown as the summary. The config can hide the
 * setting entirely, in which case onResume still refreshes the summary of the detached preference.
 */
package com.velledex.cacheengine.app.wifiboost;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.resources.FragmentIds;
import app.di.AppSubcomponent;
import app.cache.manager.VpnServiceCallbacks;
import app.ui.DividerItemDecoration;
import app.preferences.PreferenceService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

public class SimpleWifiBoostPreferenceFragment extends PreferenceFragmentCompat {
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SimpleWifiBoostPreferenceFragment.class.getSimpleName());

    @Inject
    public PreferenceService prefStore;

    @Inject
    public VpnServiceCallbacks uiHelper;

    public ListPreference policyPreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        AppSubcomponent component = (AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(
                getActivity().getApplicationContext()).getComponent();
        // Injection must come first, because prefStore is read below while building the list.
        component.injectSimpleWifiBoostPreferenceFragment(this);

        if(CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME!=null) {
            // Set before addPreferencesFromResource so the inflated preferences read and write
            // this named file; when the name is null, both this and the default-value step are
            // skipped.
            getPreferenceManager().setSharedPreferencesName(CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME);
            // Apply the default values from the preference XML, re-reading them every time.
            PreferenceManager.setDefaultValues(getActivity(),
                    CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME, Context.MODE_PRIVATE,
                    FragmentIds.simple_wifi_boost_preference_fragment, true);
        }

        addPreferencesFromResource(FragmentIds.simple_wifi_boost_preference_fragment);

        // The cast assumes the XML declares "wifi_boost_policy_pref" as a ListPreference; the
        // field keeps the reference even if the next branch removes it from the screen.
        policyPreference = (ListPreference) findPreference("wifi_boost_policy_pref");
        policyPreference.setTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondPreferenceTitle.name()));

        if (MoboConfigInstance.get().getGlobal()
                .getFeatureUI().getWifiBoostFeatureUI().isHideSettingWifiBoostPolicy()) {
            getPreferenceScreen().removePreference(policyPreference);
        }
        else {
            WifiBondingConfig wifiBondingConfig = MoboConfigInstance.get().getGlobal()
                    .getWifiBonding();
            String[] policyTitles = wifiBondingConfig.getPolicyDescriptionTitles();
            String[] policyDescriptions = wifiBondingConfig.getPolicyDescriptionTexts();
            List<CharSequence> entries = new ArrayList<>();
            // Titles and descriptions are paired by index, so descriptions needs at least as many
            // items as titles; a title "Balanced" with description "Uses both links" becomes
            // "\nBalanced:\nUses both links".
            for (int i = 0; i < policyTitles.length; i++) {
                String description = "\n" + policyTitles[i] + ":\n" + policyDescriptions[i];
                entries.add(description);
            }
            CharSequence[] entryCharValues = new CharSequence[entries.size()];
            entries.toArray(entryCharValues);
            policyPreference.setEntries(entryCharValues);
            // Entry values are the policy names, matched to the entries by position, so the
            // config's name order has to follow its title order.
            policyPreference.setEntryValues(wifiBondingConfig.getPolicyNames());
            int selected = 0;
            String policy = prefStore.getString(MelvinorPreference.WIFI_BONDING_POLICY);
            try {
                // An unknown saved policy is not replaced by the first entry: the
                // NotFoundException becomes an IllegalStateException that propagates out of
                // onCreatePreferences.
                selected = wifiBondingConfig.getPolicyIndex(policy);
            }
            catch (NotFoundException ex) {
                throw new IllegalStateException("Invalid policy: " + policy);
            }
            policyPreference.setValueIndex(selected);

            policyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof String) {
                        String stringVal = (String) newValue;
                        try {
                            // getPolicyValues serves only as a lookup check here; its result is
                            // discarded, and a NotFoundException marks the name as unsupported.
                            MoboConfigInstance.get().getGlobal()
                                    .getWifiBonding().getPolicyValues(stringVal);
                            prefStore.putString(MelvinorPreference.WIFI_BONDING_POLICY, stringVal);
                            // The summary is read back from the store, so it shows the policy name
                            // just saved.
                            policyPreference.setSummary(prefStore.getString(MelvinorPreference.WIFI_BONDING_POLICY));
                        } catch (NotFoundException e) {
                            String errorMsg = "Unsupported policy: " + stringVal;
                            uiHelper.showMessage(errorMsg, Toast.LENGTH_LONG);
                        }
                    }
                    // Returning true lets the ListPreference accept newValue in both branches.
                    return true;
                }
            });

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list view exists only once the fragment's view is created, so it is configured here;
        // the divider, layout manager and animator are set again on every resume.
        RecyclerView rv = this.getListView();
        rv.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        rv.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(linearLayoutManager);
        rv.setItemAnimator(new DefaultItemAnimator());
        // Refreshed on each resume to show the stored policy name, even when the setting was
        // hidden and the preference is off screen.
        policyPreference.setSummary(prefStore.getString(MelvinorPreference.WIFI_BONDING_POLICY));
    }
}

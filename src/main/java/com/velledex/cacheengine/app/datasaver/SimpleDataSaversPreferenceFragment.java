/*
 * Builds the data-saver settings list from an XML resource backed by the Melvinor
 * shared-preferences file. It then hides or configures the savings-level and cache-percentage
 * entries according to the data-doubler feature config. The savings-level entry shows a short name
 * as its summary. That summary is refreshed on every resume from the current level and on each
 * user change, which is also written to DATA_SAVINGS_LEVEL_UI. Injection must run first in
 * onCreatePreferences because the level setup reads featureManager.
 */
package com.velledex.cacheengine.app.datasaver;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;

import app.di.AppSubcomponent;
import app.di.MelvinorSettings;
import app.ui.DividerItemDecoration;
import app.preferences.PreferenceService;
import app.core.resources.R;

import javax.inject.Inject;

/**
 * Simplified Data Savers Settings.
 */
public class SimpleDataSaversPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Set in onCreatePreferences and kept even when removed from the screen, so updateLevelSummary
     * in onResume still has an object to update.
     */
    public ListPreference savingsLevelPreference;

    @Inject public MelvinorSettings featureManager;
    @Inject public PreferenceService moboSharedPrefs;

    /**
     * Sets the savings level summary to the name part (before the ':') of the matching level entry.
     *
     * @param value value to update
     */
    public void updateLevelSummary(String value) {
        // Maps level values "1", "3" and "7" to array entries 0, 1 and 2 and keeps the trimmed
        // text before the first ':', e.g. "High : most savings" becomes "High"; any other value
        // leaves the summary empty.
        String[] dataSaversLevelNames = getResources().getStringArray(R.array.data_savings_level_names);
        String summaryValue = "";
        switch (value) {
            case  ("7") :
                summaryValue = dataSaversLevelNames[2].substring(0, dataSaversLevelNames[2].indexOf(':')).trim();
                break;
            case ("3") :
                summaryValue = dataSaversLevelNames[1].substring(0, dataSaversLevelNames[1].indexOf(':')).trim();
                break;
            case ("1") :
                summaryValue = dataSaversLevelNames[0].substring(0, dataSaversLevelNames[0].indexOf(':')).trim();
                break;
        }
        savingsLevelPreference.setSummary(summaryValue);
    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(getActivity().getApplicationContext()).getComponent())
                .injectSimpleDataSaversPreferenceFragment(this);

        // When a file name is set, the preferences are read from that named file. setDefaultValues
        // fills only keys that have no value yet, and its final true makes it do so even if it has
        // run before.
        if (CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME != null) {
            androidx.preference.PreferenceManager prefMgr = getPreferenceManager();
            prefMgr.setSharedPreferencesName(CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME);
            PreferenceManager.setDefaultValues(getActivity(), CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME, Context.MODE_PRIVATE, R.xml.simple_data_saver_preference_fragment, true);
        }
        addPreferencesFromResource(R.xml.simple_data_saver_preference_fragment);

        FeatureUIConfig.DataDoubleFeatureUIConfig featureConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getDataDoublerFeatureUI();

        // Load the state for the optimization preference
        savingsLevelPreference = (ListPreference) findPreference(MelvinorPreference.DATA_SAVINGS_LEVEL_UI.getKey());

        if (featureConfig.isHideSettingDataSavingsLevel()) {
            getPreferenceScreen().removePreference(savingsLevelPreference);
        } else  {
            // if it's not enabled, grab the default, otherwise grab it from properties (if it's been modified yet)
            String currentValue = (featureManager.isOptimizationEnabled()) ? featureManager.preferences.getString(MelvinorPreference.OPTIMIZATION_LEVEL) : featureManager.getDataSavingsLevel();
            savingsLevelPreference.setDefaultValue(currentValue);

            savingsLevelPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // doing instanceof eliminates a null check
                    if (newValue instanceof String) {
                        // Non-String values are still accepted by the true return below but are
                        // neither summarised nor stored.
                        String savingsLevel = (String) newValue;
                        updateLevelSummary(savingsLevel);
                        // stash in Melvinor settings preferences
                        featureManager.preferences.putString(MelvinorPreference.DATA_SAVINGS_LEVEL_UI, savingsLevel);
                    }
                    return true; //True to update the state of the Preference with the new value.
                }
            });
        }

        ListPreference cachePercentPreference = (ListPreference)findPreference(MelvinorPreference.CACHE_PERCENTAGE_NEW.getKey());


        // Removed under the same config flag that makes the activity skip its cache-percent
        // summary update.
        if (featureConfig.isHideSettingCacheUsage()) {
            getPreferenceScreen().removePreference(cachePercentPreference);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        RecyclerView recyclerView = getListView();
        // Runs on every resume, each time adding a divider and setting a new layout manager and
        // animator on the fragment's list.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The summary follows getDataSavingsLevel, not the stored UI value, each time the screen
        // returns.
        updateLevelSummary(featureManager.getDataSavingsLevel());
    }
}

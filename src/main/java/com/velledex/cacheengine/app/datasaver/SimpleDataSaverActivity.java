/*
 * Shows the data-saver screen: an on/off button tied to the optimization flag, a headline amount
 * of data saved, a breakdown of that amount as emails, web pages and videos, and a
 * cache-percentage setting summary. onCreate loads the feature UI config, injects the storage and
 * cache dependencies and finds the views. onResume first shows the cached
 * WifiReportUtils.domainSavings value, then starts a MonthlyStatsTask whose onPostExecute feeds
 * the fresh savings string back into updateSavings. Subclasses supply the activity opened when the
 * clickable header is tapped. The cache-percent preference lives in a fragment, and its summary is
 * refreshed on resume and whenever that key changes.
 */
package com.velledex.cacheengine.app.datasaver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;

import app.agent.CacheStore;
import app.client.Repositories;
import app.client.SchemaAccessorApi;
import app.entity.StorageService;
import app.di.AppSubcomponent;
import app.di.WifiReportUtils;
import app.preferences.PreferenceService;
import app.core.resources.R;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Simplified Data Doubler Activity.  Can be clicked to open up cache-front if the config is setup to do so
 */
public abstract class SimpleDataSaverActivity extends SimpleBaseActivity {

    /**
     * Read from the global config in onCreate; it supplies the title, whether the header is
     * clickable and whether the cache-usage setting is hidden.
     */
    private FeatureUIConfig.DataDoubleFeatureUIConfig featureUIConfig;

    /**
     * Recreated on every resume, so each return to the screen reloads the monthly figures.
     */
    public SimpleDataSaverActivity.MonthlyStatsTask monthlyStatsTask;
    public TextView savingsTextView;
    public LinearLayout savingsLayout;
    public View marginView;
    /**
     * Injected in onCreate after super.onCreate; both are handed to the stats task only in
     * onResume, which Android runs after onCreate.
     */
    @Inject public StorageService objectStoreManager;
    @Inject public CacheStore cacheUsage;


    @Override
    public String getBaseTitle() {
        return featureUIConfig.getFeatureTitle();
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
        return featureUIConfig;
    }

    @Override
    public int getContentView() {
        return R.layout.simple_data_saver_activity;
    }

    @Override
    public void onButtonStateChanged(boolean newState) {
        // Toggling the button writes straight through to the optimization flag, which
        // updateDataSavingsEnabled reads back to set the button state.
        featureManager.setOptimizationEnabled(newState);
    }

    /** Return the class implementing a front-end activity
     */
    public abstract Class<?> getWelviZaActivity();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so that getBaseTitle and getFeatureUIConfig, which read
        // this field, do not return null if they are called during the base setup.
        featureUIConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getDataDoublerFeatureUI();
        super.onCreate(savedInstanceState);
        ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).getComponent())
                .injectSimpleDataSaverActivity(this);

        updateDataSavingsEnabled();
        savingsLayout = (LinearLayout) findViewById(R.id.simple_data_saver_activity_savings_layout);
        marginView = findViewById(R.id.simple_parent_activity_gray_margin);
        savingsTextView = (TextView) findViewById(R.id.simple_data_saver_activity_savings_textview);
        firstIcon.setImageResource(R.drawable.data_saver_vise);
        // Tapping the parent view group opens the subclass's front-end activity only when the
        // config allows it; otherwise the group gets no listener.
        if (featureUIConfig.isClickable()) {
            ViewGroup vg = (ViewGroup) findViewById(R.id.simple_parent_activity_viewgroup);
            vg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, getWelviZaActivity());
                    startActivity(intent);
                }
            });

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        monthlyStatsTask = new SimpleDataSaverActivity.MonthlyStatsTask(this, LOGGER, moboSharedPrefs,
                dataUsageDataSourceFactory, objectStoreManager, domainBlacklistDataSourceFactory, cacheUsage);
        // Results arrive asynchronously, so until onPostExecute runs the screen shows the cached
        // WifiReportUtils.domainSavings value set below.
        monthlyStatsTask.execute();

        updateDataSavingsEnabled();
        updateCachePercentSummary();
        updateSavings(WifiReportUtils.domainSavings);
    }

    private void updateDataSavingsEnabled() {
        boolean dataSavingsEnabled = featureManager.isOptimizationEnabled();
        if (dataSavingsEnabled) {
            setOnOffButtonOn();
        } else {
            setOnOffButtonOff();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        if (key.equalsIgnoreCase(MelvinorPreference.CACHE_PERCENTAGE_NEW.getKey())) {
            updateCachePercentSummary();
        }
    }

    /**
     * Non-static inner class, so onPostExecute can call the enclosing activity's updateSavings
     * with the loaded summary string; the two false flags are passed unchanged to StatsLoadTask.
     */
    public class MonthlyStatsTask extends WifiReportUtils.StatsLoadTask {
        public MonthlyStatsTask(Context context, Logger logger, PreferenceService sharedPrefs, Repositories repositories, StorageService objectStore, SchemaAccessorApi schemaAccessor, CacheStore cacheUsage) {
            super(context, logger, sharedPrefs, repositories, objectStore, schemaAccessor, false, false, cacheUsage);
        }

        @Override
        public void onPostExecute(Object result) {
            updateSavings((String) result);
        }
    }


    /**
     * Update the fields on the bottom of the current Screen with new savings information
     * @param savingsSummary  the string that we parse to get the Savings amount and update the display
     */
    public void updateSavings(String savingsSummary) {
        // Expects an amount and a unit separated by a space, e.g. "1.5 MB"; with fewer than two
        // parts nothing on screen changes.
        String[] parts = savingsSummary.split(" ");
        if (parts.length >= 2) {
            String number = parts[0];
            String unit = parts[1];
            firstIconTextLarge.setText(number);
            firstIconTextSmall.setText(String.format(getString(R.string.data_savings_unit_saved), unit));

            long numberOfEmails = 0;
            long numberOfWebPages = 0;
            long numberOfVideos = 0;

            long bytesSaved = 0;
            String[] savedParts = savingsSummary.split(" ");
            if (savedParts.length >= 2) {
                try {
                    double savedAmount = Double.parseDouble(savedParts[0]);
                    String savedUnit = savedParts[1];
                    // Units scale by powers of 1000, not 1024; an unknown unit or an unparseable
                    // amount leaves bytesSaved at 0, which hides the breakdown.
                    switch (savedUnit) {
                        case "GB":
                            savedAmount = savedAmount * 1000000000;
                            bytesSaved = (long)savedAmount;
                            break;
                        case "MB":
                            savedAmount = savedAmount * 1000000;
                            bytesSaved = (long)savedAmount;
                            break;
                        case "KB":
                            savedAmount = savedAmount * 1000;
                            bytesSaved = (long)savedAmount;
                            break;
                        case "Bytes":
                            bytesSaved = (long)savedAmount;
                    }

                } catch (NumberFormatException e) {
                    // unparseable amount counts as nothing saved
                }

            }

            // Trace: "1.5 MB" gives 1,500,000 bytes, so 30 emails, 2 web pages and 0 videos; only
            // counts above 2 are listed, so only the email line appears.
            numberOfEmails = bytesSaved / 50000;
            numberOfWebPages = bytesSaved / 750000;
            numberOfVideos = bytesSaved / 7000000;

            String savings = "";
            if (numberOfEmails > 2) {
                savings = savings + "\n" + String.format(getString(R.string.data_savings_more_emails), numberOfEmails);
            }
            if (numberOfWebPages > 2) {
                savings = savings + "\n" + String.format(getString(R.string.data_savings_more_web_pages), numberOfWebPages);
            }
            if (numberOfVideos > 2) {
                savings = savings + "\n" + String.format(getString(R.string.data_savings_more_videos), numberOfVideos);
            }
            // An empty string means no count passed its threshold, so the layout and its margin
            // are hidden together.
            if (savings.length() > 0) {
                savings = getString(R.string.these_savings) + savings;
                savingsTextView.setText(savings);
                savingsLayout.setVisibility(View.VISIBLE);
                marginView.setVisibility(View.VISIBLE);
            } else {
                // sometimes we have nothing to save yay
                savingsLayout.setVisibility(View.GONE);
                marginView.setVisibility(View.GONE);

            }
        }
    }

    private void updateCachePercentSummary() {
        // When this flag is set the fragment removes this preference from its screen, so the
        // lookup below would not find it; returning early avoids that.
        if (featureUIConfig.isHideSettingCacheUsage()) {
            return;
        }

        PreferenceFragmentCompat prefsFragment = (PreferenceFragmentCompat) getSupportFragmentManager().findFragmentById(R.id.simple_data_saver_preference_fragment_id);
        ListPreference cachePercentPreference = (ListPreference)prefsFragment.findPreference(MelvinorPreference.CACHE_PERCENTAGE_NEW.getKey());

        String cachePercentValue = moboSharedPrefs.getString(MelvinorPreference.CACHE_PERCENTAGE_NEW);
        // Falls back to 50 when the stored string is missing or not an integer, e.g. "75" gives 75
        // but "abc" gives 50 and a logged warning.
        int percent = 50;
        try {
            percent = Integer.parseInt(cachePercentValue);
        } catch (Exception e) {
            LOGGER.warn("updateCachePercentSummary - couldn't parse " + cachePercentValue + ": " + e);
        }
        cachePercentPreference.setSummary(percent + "%%");
        // Mirrors the string setting as an int under CACHE_PERCENT so that readers of that key see
        // the parsed value.
        moboSharedPrefs.putInt(MelvinorPreference.CACHE_PERCENT, percent);
    }
}

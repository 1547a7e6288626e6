/*
 * Shows the safe-web settings screen: blacklist categories ("protection level"), the explicit DNS
 * level, and an internet-security entry that is only visible in Akamai mode. onCreatePreferences
 * injects dependencies, points the preferences at the engine's shared preferences file, loads the
 * XML, and removes, relabels or locks entries according to the global config. The change listeners
 * write the user's choices back through the injected PreferenceService and refresh the summaries.
 * onResume takes one of two paths. Without Akamai, it rebuilds the category summary from stored
 * values. With Akamai, it starts a background token fetch whose callback posts a status update to
 * the UI thread and starts a second thread to look up categories with the returned token. The
 * injected fields and akamaiApi are set in onCreatePreferences, so the other methods rely on it
 * having run first.
 */
package com.velledex.cacheengine.app.safeweb;

import android.app.Activity;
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
import com.velledex.cacheengine.preference.ReadOnlyMultiSelectListPreference;
import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.DnsConfig;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.resources.FragmentIds;
import app.cache.resources.SetupWizardStrings;
import app.di.AppSubcomponent;
import f.e.m.n3.safeweb.ListResultHandler;
import f.e.m.n3.safeweb.ProtectionStatusUpdater;
import app.ui.DividerItemDecoration;
import app.preferences.Callback;
import app.preferences.PreferenceService;
import app.engine.web.akamai.AkamaiTokenFetchTask;
import app.engine.web.akamai.AkamaiWebApi;
import app.engine.web.akamai.TokenLookupTask;
import app.engine.web.akamai.WifiStatusInfo;
import data.node.JsonParser;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Fragment for displaying and selecting the domain blacklist categories that
 * can be enabled/disabled to secure/block a particular type of site.
 */
public class SimpleSafeWebPreferenceFragment extends PreferenceFragmentCompat {
    public static Logger LOGGER = MoboLogger.INSTANCE.getLogger(SimpleSafeWebPreferenceFragment.class.getSimpleName());
    /**
     * Cached on first use by getGlobalConfig; read through that getter rather than directly.
     */
    public GlobalConfig globalConfig;
    public FeatureUIConfig.SafeWebFeatureUIConfig safeWebFeatureUIConfig;
    // Labeled with FeatureUIConfig.SafeWebFeatureUIConfig.InternetSecurityLabel
    public ReadOnlyMultiSelectListPreference internetSecurityPref;
    // Labeled with FeatureUIConfig.SafeWebFeatureUIConfig.ProtectionLevelLabel
    public ReadOnlyMultiSelectListPreference protectionLevelPref;
    // Titled with FeatureUIConfig.SafeWebFeatureUIConfig.ProtectionLevelLabel
    public ListPreference dnsLevelPref;
    @Inject public PreferenceService sharedPrefs;
    @Inject public JsonParser dataSource;
    /**
     * Created in onCreatePreferences in every mode, but only used by the background tasks started
     * from onResume in Akamai mode.
     */
    public AkamaiWebApi akamaiApi;

    /**
     * Fetches the global config from MoboConfigInstance on the first call and returns the same
     * cached object on later calls.
     */
    public GlobalConfig getGlobalConfig() {
        if (globalConfig == null) {
            globalConfig = MoboConfigInstance.get().getGlobal();
        }
        return globalConfig;
    }

    /**
     * Resolves the safe-web UI section through getGlobalConfig and caches it, so every label
     * lookup after the first reuses one object.
     */
    public FeatureUIConfig.SafeWebFeatureUIConfig getSafeWebFeatureUIConfig() {
        if (safeWebFeatureUIConfig == null) {
            safeWebFeatureUIConfig = getGlobalConfig().getFeatureUI().getSafeWebFeatureUI();
        }
        return safeWebFeatureUIConfig;
    }

    /**
     * Update DNS level preference
     */
    public final void updateDnsLevel() {
        // The stored level must be a decimal integer string; anything else, null included, makes
        // parseInt throw NumberFormatException. The listener below stores the chosen entry value,
        // which is one of the explicit-config map keys, so a key such as "2" parses to 2.
        int selected = Integer.parseInt(sharedPrefs.getString(MelvinorPreference.DNS_SAFE_DNS_LEVEL));
        // Setting both the default and the current value keeps the dialog's checked item in line
        // with the stored level.
        dnsLevelPref.setDefaultValue(String.valueOf(selected));
        dnsLevelPref.setValue(String.valueOf(selected));
        // The level resolves to its DnsProtocolConfig, and that config's display name becomes the
        // summary, so a stored level with no matching config fails here.
        DnsProtocolConfig explicitConfig = getGlobalConfig().getDns().getExplicitConfig(selected);
        dnsLevelPref.setSummary(explicitConfig.getDisplayName());
    }

    /**
     * Update the "Protection level" settings summary with the names of the
     * enabled categories, or the "none" label when no category is enabled.
     *
     * @param enabledCategories A set of the enabled categories
     */
    public void updateBlacklistSummary(Set<String> enabledCategories) {
        // The summary is built by appending a localized name plus ", " for each category. For
        // {malware, phishing} the builder holds "Malware, Phishing, " and the final trim leaves
        // "Malware, Phishing". Names follow the set's own iteration order.
        StringBuilder summary = new StringBuilder();

        for (String s : enabledCategories) {
            if (BlacklistConfig.BlacklistCategories.CATEGORY_MALWARE.isEqual(s)) {
                summary.append(getResources().getString(SetupWizardStrings.malware_category));
            } else if (BlacklistConfig.BlacklistCategories.CATEGORY_PHISHING.isEqual(s)) {
                summary.append(getResources().getString(SetupWizardStrings.phishing_category));
            } else if (BlacklistConfig.BlacklistCategories.CATEGORY_PORN.isEqual(s)) {
                summary.append(getResources().getString(SetupWizardStrings.porn_category));
            }
            // The separator is appended after every element, whether or not it matched a known
            // category.
            summary.append(", ");
        }
        // The length can only be zero when the set is empty, because each iteration adds at least
        // the two-character separator. An empty set therefore shows the "none" label; otherwise
        // the last two characters are trimmed.
        if (summary.length() == 0) {
            summary.append(getResources().getString(SetupWizardStrings.none_category));
        } else {
            summary.delete(summary.length() - 2, summary.length());
        }

        protectionLevelPref.setSummary(summary.toString());
    }

    /**
     * Injection has to come first because sharedPrefs and dataSource are used by the listeners and
     * by updateDnsLevel below.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String root) {
        ((AppSubcomponent)(MelvinorContextRegistry.INSTANCE.getMelvinorContext(getActivity().getApplicationContext()).getComponent())).injectSimpleSafeWebPreferenceFragment(this);

        // Use the engine's shared preferences file
        if (CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME != null) {
            // The file name is set before addPreferencesFromResource so the inflated preferences
            // read and write the engine's file. setDefaultValues with readAgain true applies XML
            // defaults to that file only for keys that are not yet set.
            getPreferenceManager().setSharedPreferencesName(CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME);
            PreferenceManager.setDefaultValues(getActivity(), CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME,
                    Context.MODE_PRIVATE, FragmentIds.simple_safe_web_preference_fragment, true);
        }

        // Add 'simple_safe_web' preferences, defined in the XML file
        addPreferencesFromResource(FragmentIds.simple_safe_web_preference_fragment);

        // These keys must match the XML resource; the casts assume the declared preference types.
        internetSecurityPref = (ReadOnlyMultiSelectListPreference) findPreference("safe_web_internet_security_ui");
        internetSecurityPref.displayText = getSafeWebFeatureUIConfig().getInternetSecurityLabel();
        protectionLevelPref = (ReadOnlyMultiSelectListPreference) findPreference("safe_web_protection_level_ui");

        // When hidden, the preference is only removed from the screen. The field still references
        // it, so the Akamai block below and onResume keep using it.
        if (getSafeWebFeatureUIConfig().isHideSettingProtectionLevel()) {
            getPreferenceScreen().removePreference(protectionLevelPref);
        } else {
            protectionLevelPref.displayText = getSafeWebFeatureUIConfig().getProtectionLevelLabel();
            // Listener for when user changes the category
            protectionLevelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference p, Object newValue) {
                    // Returning false rejects the change, so the stored categories stay as they
                    // were while Akamai mode shows them read-only.
                    if (getGlobalConfig().isUseAkamaiWebApi()) {
                        // for akamai user, do nothing
                        return false;
                    }
                    // The multi-select delivers a Set of category strings; any other value type is
                    // accepted without saving.
                    if (newValue instanceof Set) {
                        Set<String> set = (Set<String>) newValue;

                        // The summary is refreshed before saving. The stored int is either
                        // CATEGORY_NONE's value for an empty set or the combined value from
                        // getEnabledCategories.
                        updateBlacklistSummary(set);

                        // Save the enabled categories into preferences
                        sharedPrefs.putInt(MelvinorPreference.BLACKLIST_LEVEL,
                                set.isEmpty() ? BlacklistConfig.BlacklistCategories.CATEGORY_NONE.getValue()
                                        : BlacklistConfig.BlacklistCategories.getEnabledCategories(set));
                    }

                    // Returning true lets the preference keep the new selection as its own value.
                    return true;
                }
            });
        }

        // set up DNS level
        dnsLevelPref = (ListPreference) findPreference("dns_level_id");

        // The DNS level list only applies to the explicit method; for any other stored method it
        // is logged and removed from the screen.
        String dnsMethod = sharedPrefs.getString(MelvinorPreference.DNS_METHOD);
        if (!DnsConfig.DnsMethods.EXPLICIT.matches(dnsMethod)) {
            LOGGER.error("SimpleSafeWebPreferenceFragment.onCreatePreferences() dns method is not explicit");
            getPreferenceManager().getPreferenceScreen().removePreference(dnsLevelPref);
        } else {
            // Two parallel arrays are built from one key list so index i pairs a key with its
            // label. A config named "Basic" with description "Blocks malware" under key "1" gives
            // entry "\nBasic\nBlocks malware\n" and value "1". The order follows the map's key
            // iteration.
            Map<String, DnsProtocolConfig> explicitConfigs = getGlobalConfig().getDns().getExplicit();
            String[] entries = new String[explicitConfigs.size()];
            String[] entryValues = new String[explicitConfigs.size()];
            ArrayList<String> keys = new ArrayList<>(explicitConfigs.keySet());
            for (int i = 0; i < keys.size(); i++) {
                DnsProtocolConfig dnsConfig = explicitConfigs.get(keys.get(i));
                entryValues[i] = keys.get(i);
                entries[i] = new StringBuilder("\n").
                        append(dnsConfig.getDisplayName()).append("\n").
                        append(dnsConfig.getDescription()).append("\n").toString();
            }
            // The field is read directly here; it is already populated because the getter ran when
            // the internet-security label was set above.
            dnsLevelPref.setTitle(safeWebFeatureUIConfig.getProtectionLevelLabel());
            dnsLevelPref.setDialogTitle(safeWebFeatureUIConfig.getProtectionLevelLabel());
            dnsLevelPref.setEntries(entries);
            dnsLevelPref.setEntryValues(entryValues);
            // Needs dnsLevelPref assigned and the entries installed first, so the stored level is
            // shown against the new list.
            updateDnsLevel();
            // Handle DNS changes
            dnsLevelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // set the desired dns and update preference
                    sharedPrefs.putString(MelvinorPreference.DNS_SAFE_DNS_LEVEL,
                            String.valueOf(newValue));
                    // The new value is written before updateDnsLevel re-reads it, so the summary
                    // shows the just-selected config.
                    updateDnsLevel();
                    return true;
                }
            });
        }

        akamaiApi = new AkamaiWebApi(getGlobalConfig().getAkamaiWebApi());
        // In Akamai mode both multi-selects get empty entry lists and become read-only, leaving
        // their content to the results fetched in onResume. The protection entry is relabelled
        // with the categories dialog title. Otherwise the internet-security entry is hidden.
        if (getGlobalConfig().isUseAkamaiWebApi()) {
            internetSecurityPref.setVisible(true);
            internetSecurityPref.setEntries(new CharSequence[0]);
            internetSecurityPref.setEntryValues(new CharSequence[0]);
            internetSecurityPref.readOnly = true;
            internetSecurityPref.displayText = getSafeWebFeatureUIConfig().getInternetSecurityLabel();

            protectionLevelPref.setEntries(new CharSequence[0]);
            protectionLevelPref.setEntryValues(new CharSequence[0]);
            protectionLevelPref.readOnly = true;
            protectionLevelPref.displayText = getSafeWebFeatureUIConfig().getCategoriesDialogTitle();
        } else {
            internetSecurityPref.setVisible(false);
        }
    }

    /**
     * The list view is configured on every resume, after super.onResume, before the summaries are
     * refreshed.
     */
    @Override
    public void onResume() {
        super.onResume();
        RecyclerView listView = getListView();
        listView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setItemAnimator(new DefaultItemAnimator());
        // now update the summary to reflect current settings
        if (getGlobalConfig().isUseAkamaiWebApi()) {
            // The token fetch runs on its own thread and reports through the callback. The status
            // update is posted with runOnUiThread, and the category lookup is started on a second
            // thread with the returned token. Both handlers receive the host object, which gives
            // them the fragment.
            new Thread(new AkamaiTokenFetchTask(akamaiApi, dataSource, new SafeWebPreferenceHost() {
                        @Override
                        public void callback(Object result) {
                            final WifiStatusInfo statusInfo = (WifiStatusInfo)result;
                            Activity activity = SimpleSafeWebPreferenceFragment.this.getActivity();
                            // The fragment may no longer be attached when the callback fires. In
                            // that case the UI update is skipped, but the category lookup still
                            // starts.
                            if (activity != null) {
                                activity.runOnUiThread(new ProtectionStatusUpdater(this, statusInfo));
                            }

                            // fetch the category list with the returned token
                            new Thread(new TokenLookupTask(akamaiApi, statusInfo.token, dataSource,
                                    new ListResultHandler(this))).start();
                        }
                    })).start();
        } else {
            // Without Akamai, the summary is rebuilt from the values the preference has stored.
            updateBlacklistSummary(protectionLevelPref.getValues());
        }
    }

    /** The token answer; ProtectionStatusUpdater and ListResultHandler fill this fragment's preferences. */
    public abstract class SafeWebPreferenceHost implements Callback {
        /**
         * Each host instance keeps the fragment that created it, so code holding only the host can
         * reach the fragment's preference fields.
         */
        public final SimpleSafeWebPreferenceFragment fragment = SimpleSafeWebPreferenceFragment.this;
    }
}

/*
 * Builds the help and about settings screen from a preference resource and adapts it to the global
 * config. Link entries open templated URLs, entries are hidden or retitled according to the menu
 * config, and the subscription entry's title and click listener follow the billing state. onCreate
 * injects the services that onResume and buildViewIntent use, so injection must run first.
 * onResume rebuilds the whole screen on every resume. setLinkPreference attaches a view intent
 * from buildViewIntent to a preference found by its key.
 */
package com.velledex.cacheengine.app.misc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.MenuItem;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.ExternalLinks;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MenuConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;

import app.lifecycle.NotificationOverlayManager;
import app.preferences.PreferenceService;
import app.di.AppSubcomponent;
import app.cache.resources.ViewIds;
import app.cache.resources.FragmentIds;
import app.cache.resources.SetupWizardStrings;
import app.entity.StorageService;
import app.agent.ReportFileProvider;
import app.util.ChartRenderer;
import app.preferences.StringUtils;
import app.core.ui.settings.listeners.SubscribeMenuListener;
import app.core.ui.settings.listeners.UnsubscribeMenuListener;
import app.core.ui.settings.listeners.ResubscribeMenuListener;
import app.core.ui.settings.listeners.SupportSilentListener;
import app.core.ui.settings.listeners.DevOptionsUnlockListener;

import javax.inject.Inject;

public class HelpActivity extends PreferenceActivity {

	public static final int DEFAULT_VALUE = 0;
	/**
	 * Holds the developer mode preference value read on each resume; it starts at 0.
	 */
	public int developerModeEnabled = DEFAULT_VALUE;
	
	@Inject 
	public StorageService injectedHelper;
	
	@Inject
	public PreferenceService prefs;
	
	@Inject 
	public ReportFileProvider injectedService;
	
	/**
	 * Build a new {@link Intent} object to VIEW a URL.
	 * 
	 * @param URL the URL to view 
	 * 
	 * @return The Intent to view the URL
	 */
	public final Intent buildViewIntent(String URL) {
		// Placeholders in the URL are filled through NotificationOverlayManager, using the app
		// context and preferences, before the URL is parsed.
		String resolvedURL = NotificationOverlayManager.resolveTemplate(URL, getApplicationContext(), prefs);
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		viewIntent.setData(Uri.parse(resolvedURL));
		return viewIntent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The component comes from the registry's context for this application and fills the
		// @Inject fields.
		AppSubcomponent component = (AppSubcomponent) MelvinorContextRegistry.INSTANCE
				.getMelvinorContext(getApplicationContext()).getComponent();
        component.injectHelpActivity(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// The settings action is consumed without further handling.
		if (id == ViewIds.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onResume() {
        super.onResume();
        // Clearing first stops the reload below from appending a second copy of every preference
        // on each resume.
        if (this.getPreferenceScreen() != null) {
            this.getPreferenceScreen().removeAll();
        }
        // The resource must be loaded before any lookup below, since every findPreference call
        // depends on it.
        addPreferencesFromResource(FragmentIds.help);
        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        MenuConfig menuConfig = globalConfig.getMenuConfig();
        ExternalLinks links = globalConfig.getExternalLinks();

        setLinkPreference("pref_frequently_asked_questions", links.getFaqs());
        setLinkPreference("pref_privacy_policy", links.getPrivacyPolicy());
        setLinkPreference("pref_terms", links.getTermsAndConditions());

        PreferenceCategory aboutCategory = (PreferenceCategory)findPreference("pref_cat_about");
        Preference mainWebsite = findPreference("pref_main_website");
        if (mainWebsite != null) {
            // When hidden, the website entry is removed. Otherwise its title is the override or
            // the default string, passed through the same template resolution as the URLs.
            if (menuConfig.isHideWebsite()) {
                aboutCategory.removePreference(mainWebsite);
            } else {
                String websiteTitle = menuConfig.getWebsiteTitleOverride();
                final String websiteTemplatedTitle = StringUtils.isEmpty(websiteTitle) ? getString(SetupWizardStrings.pref_melvinor) : websiteTitle;
                mainWebsite.setTitle(NotificationOverlayManager.resolveTemplate(websiteTemplatedTitle, getApplicationContext(), prefs));
                setLinkPreference("pref_main_website", links.getWebsite());
            }
        }
        PreferenceCategory supportCategory = (PreferenceCategory)findPreference("pref_cat_support");
        Preference support = findPreference("pref_problem_report");
        // The report-problem entry is kept in a local variable because the documentation branch
        // below may retitle it.
        if (menuConfig.isHideReportProblem()) {
            supportCategory.removePreference(support);
        }
        if (!StringUtils.isEmpty(menuConfig.getFaqTitleOverride())) {
            Preference faq  = findPreference("pref_frequently_asked_questions");
            faq.setTitle(menuConfig.getFaqTitleOverride());
        }
        Preference unsubscribe=(Preference) findPreference("pref_un_subscribe");
        BillingConfig billingConfig = globalConfig.getBillingConfig();
        // Three subscription states share one entry: cancelled shows resubscribe, not subscribed
        // shows subscribe, and any other state shows unsubscribe. Without billing, the entry is
        // removed.
        if (ChartRenderer.isBillingAvailable()) {
          if (ChartRenderer.isSubscriptionCancelled(prefs)) {
            unsubscribe.setTitle(billingConfig.getResubscribeButtonText());
            unsubscribe.setOnPreferenceClickListener(new ResubscribeMenuListener(this));
          } else if (ChartRenderer.isNotSubscribed(prefs)) {
            unsubscribe.setTitle(billingConfig.getSubscribeButtonText());
            unsubscribe.setOnPreferenceClickListener(new SubscribeMenuListener(this));
          } else {
            unsubscribe.setTitle(billingConfig.getUnsubscribeTitleText());
            unsubscribe.setOnPreferenceClickListener(new UnsubscribeMenuListener(this));
          }
        } else {
          supportCategory.removePreference(unsubscribe);
        }

        Preference supportPreference = findPreference("onlineDocumentation");
        if (supportPreference != null) {
            // Hiding online documentation moves its title override onto the report-problem entry
            // instead.
            if (menuConfig.isHideSupport()) {
                supportCategory.removePreference(supportPreference);
                if (!StringUtils.isEmpty(menuConfig.getSupportTitleOverride())) {
                    support.setTitle(menuConfig.getSupportTitleOverride());
                }
            } else {
                if (!StringUtils.isEmpty(menuConfig.getSupportTitleOverride())) {
                    supportPreference.setTitle(menuConfig.getSupportTitleOverride());
                }
                String supportLink = links.getOnlineDocumentation();
                // With silent reporting on, a click runs SupportSilentListener with the
                // documentation link instead of opening the link as a plain view intent.
                if (menuConfig.isSupportSendSilentPr()) {
                    supportPreference.setOnPreferenceClickListener(new SupportSilentListener(this, supportLink));
                } else {
                    setLinkPreference("onlineDocumentation", supportLink);
                }
            }
        }

        // Re-read on each resume, so a value saved while the screen was away shows up on return.
        developerModeEnabled = prefs.getInt(MelvinorPreference.DEVELOPER_MODE);
        Preference devPreference = findPreference(MelvinorPreference.DEVELOPER_MODE.getKey());
        if (devPreference != null) {
            devPreference.setOnPreferenceClickListener(new DevOptionsUnlockListener(this));
        }
    }

    /**
     * A key with no preference in the loaded resource is skipped silently, so links apply only to
     * entries present in the layout.
     */
    public final void setLinkPreference(String id, final String url) {
        Preference preference = findPreference(id);
        if (preference == null) {
            return;
        }
        preference.setIntent(buildViewIntent(url));
    }
}

/*
 * Drives the home screen: it reads the global config, preferences and settings and pushes derived
 * state into the WelviZaView it was built with. That state covers feature button colours, icons
 * and enabled flags, feature descriptions built from report stats, the status footer text and
 * colour, developer-mode menu items and the premium dialog. loadHomeScreen is the entry point: it
 * registers listeners, refreshes the UI, starts a background stats load that redraws the
 * descriptions when it finishes, and may auto-launch the only feature. Later preference changes
 * and service state changes call back into the same update methods. The nested callback and loader
 * hold the presenter weakly, so they do nothing once it has been collected.
 */
package app.welviza.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.MenuItem;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostActivity;
import com.velledex.cacheengine.widget.WelviZaButton;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.common.config.ToggleEnabledUIConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.UIFeature;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.agent.CacheStore;
import app.agent.ProblemReportSender;
import app.agent.ReportFileProvider;
import app.agent.ResponseListener;
import app.preferences.StringUtils;
import app.billing.product.ServiceValidationListener;
import app.client.Repositories;
import app.client.SchemaAccessorApi;
import app.entity.StorageService;
import app.util.ChartRenderer;
import app.di.AppSubcomponent;
import app.account.match.AccountMatcher;
import app.di.MelvinorSettings;
import app.di.PreferenceEventForwarder;
import app.di.WifiReportUtils;
import f.e.m.settings.SettingsHelper;
import app.cache.manager.NetworkRedirectListener;
import app.cache.manager.WifiCommandListener;
import app.cache.config.ConnectionDetailsManager;
import app.lifecycle.NotificationOverlayManager;
import app.cache.resources.DrawableIds;
import app.cache.resources.SetupWizardStrings;
import app.cache.resources.ViewIds;
import app.network.captiveprobe.SessionListener;
import app.preferences.Callback;
import app.preferences.PreferenceService;
import app.preferences.SurveyManager;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Implements three listener interfaces so the same object that builds the home UI can refresh it
 * when preferences or the service state change.
 */
public class HomePresenter extends SettingsHelper implements WifiCommandListener,
        SharedPreferences.OnSharedPreferenceChangeListener, ServiceValidationListener {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(HomePresenter.class.getSimpleName());

    @Inject
    public Repositories repositories;

    @Inject
    public SchemaAccessorApi schemaAccessor;

    @Inject
    public StorageService storageService;

    @Inject
    public PreferenceService preferences;

    @Inject
    public ResponseListener responseListener;

    @Inject
    public MelvinorSettings settings;

    @Inject
    public DataCompressionProxyManager proxyManager;

    @Inject
    public CacheStore cacheStore;

    @Inject
    public SessionListener sessionListener;

    @Inject
    public SurveyManager surveyManager;

    @Inject
    public ReportFileProvider reportFileProvider;

    @Inject
    public ConnectionDetailsManager connectionDetailsManager;

    /**
     * The screen this presenter reads its widgets, activity, flags and menu from and writes every
     * result into; fixed for the presenter's lifetime.
     */
    public final WelviZaView view;
    /**
     * Passed to responseListener.onStart in loadHomeScreen; it wraps this presenter as the target
     * of forwarded preference events.
     */
    public final PreferenceEventForwarder preferenceEventForwarder;
    /**
     * Set once launchFirstFeature has acted, so later loadHomeScreen calls on the same presenter
     * do not open the feature again.
     */
    public boolean featureLaunched = false;
    /**
     * The one config-load callback of this screen: registered when the screen is built and
     * unregistered when it pauses.
     */
    public final ConfigLoadCallback configListener = new ConfigLoadCallback(this);

    public HomePresenter(AppSubcomponent appSubcomponent, WelviZaView view) {
        super();

        // Fills the @Inject fields of this instance; every other method reads them.
        appSubcomponent.injectHomePresenter(this);
        this.view = view;
        preferenceEventForwarder = new PreferenceEventForwarder(this);
    }

    /**
     * Sends the silent setup-wizard problem report once the device is registered. An AOID of -1
     * counts as not registered, and the pending flag then stays set, so a later call from
     * loadHomeScreen or onRegistrationComplete tries again. After registration the report is sent
     * asynchronously and the flag is cleared, so it goes only once.
     */
    public final void checkSetupWizardProblemReport() {
        if (preferences.getBoolean(MelvinorPreference.SETUP_WIZARD_NEEDS_PROBLEM_REPORT)) {
            boolean hasRegisteredWithMMC = preferences.getLong(MelvinorPreference.AOID) != -1;
            logger.warn("checkSetupWizardProblemReport hasRegisteredWithMMC={} AOID={}", hasRegisteredWithMMC, preferences.getLong(MelvinorPreference.AOID));

            if (hasRegisteredWithMMC) {
                ProblemReportSender.sendReportAsync("SetupWizard Silent PR", preferences, storageService, reportFileProvider, null);
                preferences.putBoolean(MelvinorPreference.SETUP_WIZARD_NEEDS_PROBLEM_REPORT, false);
            }
        }
    }

    /**
     * Returns whatever the config holds, including null; both callers treat null the same as a
     * hidden master toggle.
     */
    public ToggleEnabledUIConfig getToggleEnabledConfig() {
        MoboConfig config = MoboConfigInstance.get();
        return config.getGlobal().getToggleEnabledUIConfig();
    }

    /**
     * Auto-opens the first listed feature only when exactly one feature is displayed and it has
     * not been launched yet. HASVPN must be set and the setup wizard complete, while
     * view.premiumFlag and view.pendingFlag must both be false. Example: numberFeaturesDisplayed 1
     * with a display order whose first name resolves to OPTIMIZE opens the data saver activity.
     */
    public void launchFirstFeature() {
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        SetupWizardConfig config = global.getSetupWizardConfig();
        FeatureUIConfig featureUIConfig = global.getFeatureUI();
        int numFeatures = featureUIConfig.getNumberFeaturesDisplayed();
        boolean autoLaunch = (numFeatures == 1);

        boolean hasLoggedIn = view.premiumFlag;
        boolean pending = view.pendingFlag;

        // Only do this for single feature builds and if not already done
        if (autoLaunch && !featureLaunched && !hasLoggedIn && preferences.getBoolean(MelvinorPreference.HASVPN)
                && config.isWizardCompleted(preferences) && !pending) {
            final String[] displayNames = featureUIConfig.getDisplayOrderList();
            try {
                // A first display name with no matching UIFeature becomes an IllegalStateException
                // below. A resolved feature without a case in this switch opens nothing, but
                // featureLaunched is still set afterwards.
                UIFeature feat = UIFeature.getUIFeatureFromString(displayNames[0]);
                switch (feat) {
                    case VALROVO:
                        view.activity.startValroVoActivity(true);
                        break;

                    case OPTIMIZE:
                        view.activity.startDataSaverActivity(true);
                        break;

                    case SAFEWEB:
                        view.activity.startSafeWebActivity(true);
                        break;

                    case BONDING:
                        view.activity.startWifiBoostActivity(true);
                        break;
                }
            } catch (NotFoundException nfe) {
                IllegalStateException ise = new IllegalStateException(nfe);
                throw ise;
            }

            // prevent opening it more than once
            featureLaunched = true;
        }
    }

    /**
     * True when the feature itself is enabled in preferences or the user is subscribed, so a
     * subscription makes every feature count as active for the button states.
     */
    public boolean isFeatureActive(UIFeature feature) {
        boolean active = ChartRenderer.isFeatureEnabled(preferences, feature);
        boolean subscribed = ChartRenderer.isSubscribed(preferences);

        return (active || subscribed);
    }

    /** Whether the user may open the feature: free ones always, the paid one with a licence. */
    public boolean isFeatureAvailable(UIFeature feature) {
        return ChartRenderer.isFeatureAvailable(preferences, feature);
    }

    /** A feature the user may not open offers the premium features instead. */
    public void onFeatureUnavailable() {
        showPremiumFeaturesDialog();
    }

    /** The VPN now runs: the feature buttons show their new states. */
    public void onVpnStarted() {
        updateFeatureButtons();
    }

    /** Registration gave the device its AOID: a silent report the setup wizard queued goes now. */
    public void onRegistrationComplete() {
        checkSetupWizardProblemReport();
    }

    /**
     * Builds the subscribe dialog from billing config and stores it in view.dialog. A missing
     * billing config throws IllegalStateException. The colour strings go through Color.parseColor,
     * which throws IllegalArgumentException on text it cannot parse.
     */
    public final void showPremiumFeaturesDialog() {
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        BillingConfig billingConfig = global.getBillingConfig();
        BrandingConfig brandingConfig = global.getBrandingConfig();

        if (billingConfig == null) {
            throw new IllegalStateException(SubscriptionsActivity.class.getSimpleName()
                    + ".showPremiumFeaturesDialog() billingConfig is NULL");
        }

        // Both colours use the same test on the subscribe button colour override. When it is
        // non-empty, both come from the billing overrides; otherwise both come from branding's
        // enabled button colours.
        String buttonColor = !StringUtils.isNullOrEmpty(billingConfig.getSubscribeButtonColorHexOverride())
                ? billingConfig.getSubscribeButtonColorHexOverride()
                : brandingConfig.getButtonEnabledBackgroundColorHex();
        String buttonTextColor = !StringUtils.isNullOrEmpty(billingConfig.getSubscribeButtonColorHexOverride())
                ? billingConfig.getSubscribeButtonTextColorHexOverride()
                : brandingConfig.getButtonEnabledTextColorHex();

        // Cancel uses the view's shared cancel listener, while the subscribe button gets a new
        // SubscribeDialogListener bound to the view.
        view.dialog = AccountMatcher.showPremiumDialog(view.activity, billingConfig.getSubscribePremiumFeaturesTitle(),
                billingConfig.getSubscribePremiumFeaturesContent(), DrawableIds.secure_wifi,
                billingConfig.getSubscribeButtonText(), Color.parseColor(buttonColor), Color.parseColor(buttonTextColor),
                view.getString(android.R.string.cancel), view.dialogCancelListener, new SubscribeDialogListener(view));
    }

    /**
     * Order matters here: the footer, the problem report check, the auto-launch and both listener
     * registrations come after the trial block, so all of them are skipped when it returns early.
     */
    public void loadHomeScreen() {
        // register for events
        responseListener.onStart(preferenceEventForwarder);

        updateFeatureDescriptions();
        updateMenuVisibility();
        updateFeatureButtons();
        // Loads report stats in the background; when it finishes, DescriptionLoader redraws the
        // descriptions that updateFeatureDescriptions just built from the stats available now.
        new DescriptionLoader(view.getContext(), logger, preferences, repositories, storageService, schemaAccessor,
                this, cacheStore).execute();

        // show the trial phase footer if the trial is enabled
        if (surveyManager.isTrialEnabled()) {
            TrialPhaseConfig phase = surveyManager.getCurrentPhase();

            // Returns early only when the trial has expired and the current phase's survey is
            // completed. Otherwise the phase footer text is shown if a phase exists; a null phase
            // leaves the footer as it was.
            if (!surveyManager.isTrialExpired() || !surveyManager.isSurveyCompleted(phase)) {
                if (phase != null) {
                    view.setFooterText(phase.getFooterText());
                }
            } else {
                 // nothing else is shown once the trial is over
                return;
            }
        }

        // show the default status footer
        updateStatusFooter(null, null);

        // check if we must send a "silent" problem report created during the setup wizard
        checkSetupWizardProblemReport();

        // launch the first feature if only one is required
        launchFirstFeature();

        // listen for connection status updates
        connectionDetailsManager.callbacks.add(new ConnectionTypeCallback(this));

        // listen for network traffic state changes
        responseListener.onStart(new NetworkRedirectListener(new TrafficStateCallback(this)));
    }

    /**
     * Picks a localized status string from the connection type, whether traffic redirecting is
     * STARTED, and which features are enabled, then applies that text and a footer colour. Null
     * arguments are taken from the activity's current state, so loadHomeScreen's call with two
     * nulls shows the present status.
     */
    public final void updateStatusFooter(ConnectionType connectionType, NetworkTrafficRedirectingState redirectState) {
        boolean trialExpired = surveyManager.isTrialExpired();
        boolean trialSurveyDone = surveyManager.isSurveyCompleted(surveyManager.getCurrentPhase());
        boolean endTextEmpty = StringUtils.isNullOrEmpty(surveyManager.getTrialConfig().getEndDisplayText());
        GlobalConfig global = MoboConfigInstance.get().getGlobal();

        // skip the status information if the footer is hidden or the trial is over
        if (!global.getFeatureUI().isShowHomeStatusFooter() || (trialExpired && !endTextEmpty && trialSurveyDone)) {
            // The footer stays untouched when the home status footer is hidden. It also stays
            // untouched when the trial has expired, its survey is done and an end display text is
            // configured.
            return;
        }

        if (connectionType == null) {
            connectionType = view.activity.connectionDetailsManager.currentType;
        }

        if (redirectState == null) {
            redirectState = view.activity.serviceManagerState.getRedirectState();
        }

        Context appContext = view.activity.getApplicationContext();
        boolean running = redirectState == NetworkTrafficRedirectingState.STARTED;
        boolean enabled = settings.preferences.getBoolean(MelvinorPreference.ENABLED);
        // Each of the four feature flags counts only while the ENABLED preference is true. With
        // ENABLED false, a stopped service always ends at statusNotRunning.
        boolean wifiSecurity = enabled && settings.isWifiPrivacyEnabled();
        boolean wifiOptimize = enabled && settings.isOptimizationFeatureEnabled();
        boolean cellularOptimize = enabled && settings.isOptimizationEnabled();
        boolean cellularSecurity = enabled && settings.isBlacklistOrSafeDnsEnabled();

        LocalizedTextConfig.CustomizableStrings resKey = null;

        // While running, the text follows the live network. Example: WIFI with wifiSecurity true
        // and wifiOptimize false gives statusSecuredWifi. On WIFI, cellularSecurity alone gives
        // statusProtectedWifi. Any type other than WIFI, CELLULAR or ROAMING gives
        // statusNoNetworkConnection.
        if (running) {
            if (connectionType == ConnectionType.WIFI) {
                if (wifiSecurity && wifiOptimize) {
                    resKey = LocalizedTextConfig.CustomizableStrings.statusSecuredAndBoostedWifi;
                } else if (wifiSecurity) {
                    resKey = LocalizedTextConfig.CustomizableStrings.statusSecuredWifi;
                } else if (wifiOptimize) {
                    resKey = LocalizedTextConfig.CustomizableStrings.statusBoostedWifi;
                } else if (cellularSecurity) {
                    resKey = LocalizedTextConfig.CustomizableStrings.statusProtectedWifi;
                } else {
                    resKey = LocalizedTextConfig.CustomizableStrings.statusNotSecuredOrBoostedWifi;
                }
            } else if (connectionType == ConnectionType.CELLULAR || connectionType == ConnectionType.ROAMING) {
                if (cellularOptimize && cellularSecurity) {
                    resKey = LocalizedTextConfig.CustomizableStrings.statusOptimizedAndProtectedCellular;
                } else if (cellularOptimize) {
                    resKey = LocalizedTextConfig.CustomizableStrings.statusOptimizedCellular;
                } else if (cellularSecurity) {
                    resKey = LocalizedTextConfig.CustomizableStrings.statusProtectedCellular;
                } else {
                    resKey = LocalizedTextConfig.CustomizableStrings.statusNotOptimizedOrProtectedCellular;
                }
            } else {
                resKey = LocalizedTextConfig.CustomizableStrings.statusNoNetworkConnection;
            }
        } else if (connectionType == ConnectionType.NONE &&
                (wifiSecurity || wifiOptimize || cellularOptimize || cellularSecurity)) {
            // From here the service is stopped and the first matching rule wins: NONE with any
            // feature on comes first. Next is cellular or roaming with a Wi-Fi feature on, where
            // wifiOptimize alone gives statusBoostedWifiInactive. Then WIFI with cellular
            // optimization on; anything else is statusNotRunning.
            resKey = LocalizedTextConfig.CustomizableStrings.statusNoNetworkConnection;
        } else if ((connectionType == ConnectionType.CELLULAR || connectionType == ConnectionType.ROAMING) &&
                        (wifiSecurity || wifiOptimize)) {
            if (wifiSecurity && wifiOptimize) {
                resKey = LocalizedTextConfig.CustomizableStrings.statusSecuredAndBoostedWifiInactive;
            } else if (wifiSecurity) {
                resKey = LocalizedTextConfig.CustomizableStrings.statusSecuredWifiInactive;
            } else {
                resKey = LocalizedTextConfig.CustomizableStrings.statusBoostedWifiInactive;
            }
        } else if ((connectionType == ConnectionType.WIFI) && cellularOptimize) {
            resKey = LocalizedTextConfig.CustomizableStrings.statusOptimizedInactive;
        } else {
            resKey = LocalizedTextConfig.CustomizableStrings.statusNotRunning;
        }

        // The enum constant's name is the lookup key, and the looked-up text is expanded through
        // resolveTemplate before it is shown.
        String text = LocalizedTextConfig.get(resKey.name());
        text = NotificationOverlayManager.resolveTemplate(text, appContext, preferences);
        view.setFooterText(text);

        // Recomputed for the colour only: the active colour depends on ENABLED plus any feature
        // being on, not on whether traffic is redirected. Example: ENABLED true and
        // isBlacklistOrSafeDnsEnabled true with the service stopped still gives the active colour.
        running = settings.preferences.getBoolean(MelvinorPreference.ENABLED) &&
                (settings.isWifiPrivacyEnabled() || settings.isOptimizationFeatureEnabled() ||
                        settings.isOptimizationEnabled() || settings.isBlacklistOrSafeDnsEnabled());

        String resColor = running? MoboConfigInstance.get().getGlobal().getBrandingConfig().getSettingActiveColorHex():
                MoboConfigInstance.get().getGlobal().getBrandingConfig().getSettingInactiveColorHex();
        // The colour change is queued onto the UI thread, and skipped when the activity or the
        // footer label is absent.
        if (null != view.activity && null != view.footerLabel) {
            view.activity.runOnUiThread(new FooterColorTask(view, resColor));
        }
    }

    /**
     * Data saver is offered only when it is not hidden and either the user opted in or the setup
     * wizard does not require opt-in.
     */
    public boolean canOptimize(GlobalConfig config) {
        return (!config.isHideDataSaver()) &&
                (preferences.getBoolean(MelvinorPreference.OPTIMIZE_OPTED_IN) ||
                        !config.getSetupWizardConfig().isOptInRequired());
    }

    /**
     * Sets the descriptions of the four feature buttons the same way. The configured description
     * is used with its stat placeholders replaced, unless it is hidden on home. When that leaves
     * null or empty text, a localized template formatted with a stat from WifiReportUtils is used.
     * Developer mode appends proxy or DNS details to two of them.
     */
    public void updateFeatureDescriptions() {
        // Update the secure WiFi feature description
        FeatureUIConfig.BaseFeatureUIConfig uiConfig = view.featureUiConfig.getValroVoFeatureUI();
        String desc = null;

        if (!uiConfig.isHideDescOnHome()) {
            desc = WifiReportUtils.replaceStatPlaceholders(uiConfig.getDescription());
        }

        if (StringUtils.isNullOrEmpty(desc)) {
            String template = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureHomeDesc.name());
            desc = String.format(template, WifiReportUtils.getProtectedBytesText(false));
        }

        // In developer mode the data compression proxy host and port are appended; if the proxy
        // config cannot be found, the error is logged and the description stays as it was.
        if (preferences.isDeveloperMode()) {
            try {
                DataCompressionProxyForwardingConfig fwd = proxyManager.getDcpConfig();
                desc += "\n\nDCP: " + fwd.getProxyHostname() + ":" + fwd.getProxyPort();
            } catch (NotFoundException e) {
                logger.error(e.getMessage());
            }
        }

        view.valroVoButton.setDescription(desc);

        // Update the secure websites feature description
        uiConfig = view.featureUiConfig.getSafeWebFeatureUI();
        desc = null;

        if (!uiConfig.isHideDescOnHome()) {
            desc = WifiReportUtils.replaceStatPlaceholders(uiConfig.getDescription());
        }

        if (StringUtils.isNullOrEmpty(desc)) {
            String template = null;

            // sitesBlocked is compared as text: exactly "0" uses the protected-websites count with
            // blockHomeDesc, and any other value uses the blocked count with blockHomeDesc2. An
            // empty chosen count leaves desc null.
            if (WifiReportUtils.sitesBlocked.equals("0")) {
                if (!WifiReportUtils.websitesProtected.isEmpty()) {
                    template = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.blockHomeDesc.name());
                    desc = String.format(template, WifiReportUtils.websitesProtected);
                }
            } else {
                if (!WifiReportUtils.sitesBlocked.isEmpty()) {
                    template = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.blockHomeDesc2.name());
                    desc = String.format(template, WifiReportUtils.sitesBlocked);
                }
            }
        }

        // Add the DNS servers to the description in developer mode
        if (preferences.isDeveloperMode() && preferences.getBoolean(MelvinorPreference.DNS_USE_SAFE_DNS)) {
            String primaryDns = preferences.getString(MelvinorPreference.DNS_PRIMARY_DNS_IP);
            // A null preference is treated as empty, so each DNS line is added only when that
            // address is set.
            if (!(primaryDns == null ? "" : primaryDns).isEmpty()) {
                desc = desc + "\n\nDNS1: " + preferences.getString(MelvinorPreference.DNS_PRIMARY_DNS_IP);
            }

            String secondaryDns = preferences.getString(MelvinorPreference.DNS_SECONDARY_DNS_IP);
            if (!(secondaryDns == null ? "" : secondaryDns).isEmpty()) {
                desc = desc + "\nDNS2: " + preferences.getString(MelvinorPreference.DNS_SECONDARY_DNS_IP);
            }
        }

        view.safeWebButton.setDescription(desc);

        // Update the data saver feature description
        uiConfig = view.featureUiConfig.getDataDoublerFeatureUI();
        desc = null;

        if (!uiConfig.isHideDescOnHome()) {
            desc = WifiReportUtils.replaceStatPlaceholders(uiConfig.getDescription());
        }

        if (StringUtils.isNullOrEmpty(desc)) {
            String template = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.optimizeHomeDesc.name());
            desc = String.format(template, WifiReportUtils.domainSavings);
        }

        view.dataSaverButton.setDescription(desc);

        // Update the WiFi Boost feature description
        uiConfig = view.featureUiConfig.getWifiBoostFeatureUI();
        desc = null;

        if (!uiConfig.isHideDescOnHome()) {
            desc = WifiReportUtils.replaceStatPlaceholders(uiConfig.getDescription());
        }

        if (StringUtils.isNullOrEmpty(desc)) {
            String template = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondHomeDesc.name());
            desc = String.format(template, WifiReportUtils.getBytesSaved(false));
        }

        view.wifiBoostButton.setDescription(desc);
    }

    /**
     * The flags are passed through unchanged. Posting to the view's handler runs the list update
     * on that handler's thread, which lets ConfigLoadCallback call this from a config load.
     */
    public void updateFeatureList(String[] featureNameList, boolean showVpn, boolean showOptimize, boolean showSafeWeb,
                           boolean showWifiBoost) {
        // Update the feature list through the view's handler
        view.handler.post(new HomeRefreshTask(view, featureNameList, showVpn, showOptimize, showSafeWeb, showWifiBoost));

    }

    /**
     * Shows the debug, connection monitor and settings menu items only in developer mode. Before
     * the options menu exists nothing happens; a later call, such as from onStateChanged, applies
     * it.
     */
    public void updateMenuVisibility() {
        boolean visible = preferences.isDeveloperMode();

        if (view.optionsMenu != null) {
            MenuItem debug = view.optionsMenu.findItem(ViewIds.action_debug);
            if (debug != null) {
                debug.setVisible(visible);
            }

            MenuItem monitor = view.optionsMenu.findItem(ViewIds.action_connection_monitor);
            if (monitor != null) {
                monitor.setVisible(visible);
            }

            MenuItem settings = view.optionsMenu.findItem(ViewIds.action_settings);
            if (settings != null) {
                settings.setVisible(visible);
            }
        }
    }

    /**
     * Each feature's on state is the master toggle AND its own setting AND isFeatureActive; the
     * four buttons and the premium section are then styled from those states. Example: with the
     * toggle shown and ENABLED false, every feature shows as off whatever its individual setting.
     */
    public void updateFeatureButtons() {
        // validate if the current service is active
        if (settings.isOptimizationFeatureEnabled() && !sessionListener.isActive()) {
            // When the optimization feature is enabled but the session listener is not active, a
            // Wi-Fi boost validator is built and run with that same flag before the buttons are
            // styled.
            SimpleWifiBoostActivity.makeWifiBoostValidator(sessionListener, view.activity, settings)
                    .func(settings.isOptimizationFeatureEnabled());
        }

        ToggleEnabledUIConfig toggle = getToggleEnabledConfig();
        boolean isMasterToggleShown = toggle != null && toggle.getShow();
        // A null or hidden master toggle counts as on, and ENABLED is then not consulted.
        boolean masterToggleActive = !isMasterToggleShown ||
                preferences.getBoolean(MelvinorPreference.ENABLED);
        boolean isValroVoEnabled = masterToggleActive && settings.isWifiPrivacyEnabled() &&
                isFeatureActive(UIFeature.VALROVO);
        boolean isOptimizedEnabled = masterToggleActive && settings.isOptimizationEnabled() &&
                isFeatureActive(UIFeature.OPTIMIZE);
        boolean isSafeWebEnabled = masterToggleActive && settings.isBlacklistOrSafeDnsEnabled() &&
                isFeatureActive(UIFeature.SAFEWEB);
        boolean isWifiBonded = masterToggleActive && settings.isOptimizationFeatureEnabled() &&
                isFeatureActive(UIFeature.BONDING);

        WelviZaButton featureButton = view.valroVoButton;
        BrandingConfig branding = MoboConfigInstance.get().getGlobal().getBrandingConfig();
        featureButton.setBackgroundColor(
            isValroVoEnabled? branding.getFeatureEnabledBackgroundColorHex() :
                    branding.getFeatureDisabledBackgroundColorHex());
        featureButton.setIcon((isValroVoEnabled) ? DrawableIds.secure_wifi_on : DrawableIds.secure_wifi_off);
        featureButton.setTitleColor(isValroVoEnabled);
        featureButton.setDescriptionColor(isValroVoEnabled);
        featureButton.setFeatureEnabled(isValroVoEnabled);

        featureButton = view.dataSaverButton;
        branding = MoboConfigInstance.get().getGlobal().getBrandingConfig();
        featureButton.setBackgroundColor(isOptimizedEnabled?
                branding.getFeatureEnabledBackgroundColorHex() :
                branding.getFeatureDisabledBackgroundColorHex());
        featureButton.setIcon((isOptimizedEnabled) ? DrawableIds.data_saver_on : DrawableIds.data_saver_off);
        featureButton.setTitleColor(isOptimizedEnabled);
        featureButton.setDescriptionColor(isOptimizedEnabled);
        featureButton.setFeatureEnabled(isOptimizedEnabled);

        featureButton = view.safeWebButton;
        branding = MoboConfigInstance.get().getGlobal().getBrandingConfig();
        // The background always uses the enabled color
        featureButton.setBackgroundColor(branding.getFeatureEnabledBackgroundColorHex());
        // Unlike the other three, this button keeps the enabled background, title and description
        // colours in both states; only its icon and enabled flag change.
        featureButton.setIcon((isSafeWebEnabled) ? DrawableIds.safe_web_on : DrawableIds.safe_web_off);
        featureButton.setTitleColor(true);
        featureButton.setDescriptionColor(true);
        featureButton.setFeatureEnabled(isSafeWebEnabled);

        featureButton = view.wifiBoostButton;
        branding = MoboConfigInstance.get().getGlobal().getBrandingConfig();
        featureButton.setBackgroundColor(isWifiBonded?
                branding.getFeatureEnabledBackgroundColorHex() :
                branding.getFeatureDisabledBackgroundColorHex());
        featureButton.setIcon((isWifiBonded) ? DrawableIds.dbltap_on : DrawableIds.dbltap_off);
        featureButton.setTitleColor(isWifiBonded);
        featureButton.setDescriptionColor(isWifiBonded);
        featureButton.setFeatureEnabled(isWifiBonded);

        // Without premium support, the divider and premium section are hidden. With it, the
        // divider is shown only when the view asks for it, and the section reflects whether
        // premium is active.
        if (!ChartRenderer.isPremiumSupported()) {
            view.setPremiumDividerVisible(false);
            view.updatePremiumSection(false);
        } else {
            if (view.shouldShowPremiumDivider()) {
                view.setPremiumDividerVisible(true);
            }

            view.updatePremiumSection(ChartRenderer.isPremiumActive(preferences));
        }
    }

    /**
     * Refreshes the buttons when one of the listed keys changes, matched case-insensitively.
     * ENABLED triggers a refresh only while the master toggle is shown, in line with
     * updateFeatureButtons, which ignores ENABLED when the toggle is hidden. Other keys are
     * ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String preferenceName) {
        if (preferenceName.equalsIgnoreCase(MelvinorPreference.LICENSE_ACTIVE.getKey()) ||
                preferenceName.equalsIgnoreCase(MelvinorPreference.OPTIMIZATION_LEVEL.getKey()) ||
                preferenceName.equalsIgnoreCase(MelvinorPreference.BLACKLIST_ENABLED.getKey()) ||
                preferenceName.equalsIgnoreCase(MelvinorPreference.DNS_USE_SAFE_DNS.getKey()) ||
                preferenceName.equalsIgnoreCase(MelvinorPreference.DOUBLE_TAP.getKey())) {
            // Refresh the feature button's active state
            updateFeatureButtons();
        } else {
            ToggleEnabledUIConfig toggle = getToggleEnabledConfig();
            boolean isMasterToggleShown = toggle != null && toggle.getShow();

            if (isMasterToggleShown && preferenceName.equalsIgnoreCase(MelvinorPreference.ENABLED.getKey())) {
                // Refresh the feature button's active state
                updateFeatureButtons();
            }
        }
    }

    // implements WifiCommandListener
    @Override
    public void onStateChanged(Context context, int state) {
        // Menu visibility depends on developer mode, so it is refreshed on every state change.
        updateMenuVisibility();

        // describe the new service state for the log
        String text = "Unknown";
        // Used only for the debug log: each known state code maps to a localized label or to None,
        // and any other code logs Unknown.
        switch(state) {
            case 1:
                text = view.getString(SetupWizardStrings.state_service_stopped);
                break;
            case 4:
                text = view.getString(SetupWizardStrings.state_service_started);
                break;
            case 2:
                text = view.getString(SetupWizardStrings.state_service_stopping);
                break;
            case 3:
                text = view.getString(SetupWizardStrings.state_service_starting);
                break;
            case 0:
                text = "None";
                break;
        }

        logger.debug("stateChanged: " + text);
    }

    // implements WifiCommandListener
    @Override
    public void onCommand(Context context, int type, int id, String appName) {}

    // implements ServiceValidationListener
    @Override
    public void unableToValidateService(String service, String errorCode, String message) {}

    /**
     * Holds the presenter weakly, so a pending config load does not keep it alive, and does
     * nothing once it has been collected. Otherwise it rebuilds the feature list from the global
     * config read through MoboConfigInstance.
     */
    public static class ConfigLoadCallback implements Callback {

        public WeakReference<HomePresenter> presenterRef;

        public ConfigLoadCallback(HomePresenter presenter) {
            this.presenterRef = new WeakReference<HomePresenter>(presenter);
        }

        @Override
        public void callback(Object data) {
            MoboConfig config = (MoboConfig) data;

            HomePresenter presenter = this.presenterRef.get();
            GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();

            // Each show flag is the negation of its hide setting, except data saver, which also
            // has to pass canOptimize's opt-in rule.
            if (presenter != null) {
                presenter.updateFeatureList(globalConfig.getFeatureUI().getDisplayOrderList(),
                        !globalConfig.isHideValroVo(),
                        presenter.canOptimize(globalConfig),
                        !globalConfig.isHideSafeWeb(),
                        !globalConfig.isHideWifiBoost());
            }
        }
    }

    /**
     * Runs the WifiReportUtils stats load and afterwards, in onPostExecute, redraws the feature
     * descriptions so they include the loaded figures; a collected presenter is skipped.
     */
    public static class DescriptionLoader extends WifiReportUtils.StatsLoadTask {

        public WeakReference<HomePresenter> presenterRef;

        public DescriptionLoader(Context context, Logger logger, PreferenceService preferences,
                                 Repositories repositories, StorageService storageService,
                                 SchemaAccessorApi schemaAccessor, HomePresenter presenter,
                                 CacheStore cacheStore) {
            super(context, logger, preferences, repositories, storageService, schemaAccessor,
                    true, true, cacheStore);
            this.presenterRef = new WeakReference<HomePresenter>(presenter);
        }

        @Override
        public void onPostExecute(Object result) {
            HomePresenter presenter = this.presenterRef.get();

            if (presenter != null) {
                presenter.updateFeatureDescriptions();
            }
        }
    }
}

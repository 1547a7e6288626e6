package com.velledex.cacheengine.app.wifisecurity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.melvinor.boost.valrovo.R;
import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.permissions.PermissionsHelper;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.smf.SwfUiConfig;
import com.velledex.utilities.Constants;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.account.ServiceDescriptor;
import app.agent.TelephonyDeviceInfo;
import app.agent.CacheStore;
import app.agent.ResponseListener;
import app.billing.ProductManager;
import app.billing.ProductManagerFactory;
import app.billing.product.BillingCallback;
import app.billing.product.BillingSetupListener;
import app.billing.product.BillingUpdateListener;
import app.billing.product.ServiceValidationListener;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.cache.manager.ClientControl;
import app.cache.manager.ConnectionStore;
import app.cache.manager.PrivacyToggle;
import app.cache.manager.VpnServiceCallbacks;
import app.cache.resources.DialogThemeResources;
import app.cache.resources.LayoutRes;
import app.cache.resources.SetupWizardStrings;
import app.cache.resources.ViewIds;
import app.client.Repositories;
import app.client.SchemaAccessorApi;
import app.di.MelvinorSettings;
import app.entity.StorageService;
import app.events.EventTracker;
import app.lifecycle.NotificationOverlayManager;
import app.network.captiveprobe.DcpTestCallback;
import app.preferences.Callback;
import app.preferences.ConnectionInfo;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.preferences.SurveyLifecycle;
import app.preferences.SurveyPrompter;
import app.reminders.AutoProtectionController;
import app.wifisecurity.ui.BondTooltipSpan;
import app.wifisecurity.ui.BpDismissListener;
import app.wifisecurity.ui.BpIntervalInputListener;
import app.wifisecurity.ui.CancelPurchaseListener;
import app.wifisecurity.ui.CaptivePortalCheckTask;
import app.wifisecurity.ui.CaptivePortalDialogClickListener;
import app.wifisecurity.ui.CaptivePortalSigninClickListener;
import app.wifisecurity.ui.CcpaDialogClickListener;
import app.wifisecurity.ui.CheckboxEnableListener;
import app.wifisecurity.ui.ClearDismissFlagListener;
import app.wifisecurity.ui.DisableDialogListener;
import app.wifisecurity.ui.DisableWarningsListener;
import app.wifisecurity.ui.DismissCallbackListener;
import app.wifisecurity.ui.DismissDialogClickListener;
import app.wifisecurity.ui.DismissDialogListener;
import app.wifisecurity.ui.EnableDialogListener;
import app.wifisecurity.ui.FinishActivityListener;
import app.wifisecurity.ui.FinishIfNotLicensedListener;
import app.wifisecurity.ui.KeepSecurityClickListener;
import app.wifisecurity.ui.LicenseCallback;
import app.wifisecurity.ui.LicenseConfirmListener;
import app.wifisecurity.ui.LicenseLoader;
import app.wifisecurity.ui.LongArgDialogListener;
import app.wifisecurity.ui.MmcDismissListener;
import app.wifisecurity.ui.MmcIntervalInputListener;
import app.wifisecurity.ui.PermissionsCheckTask;
import app.wifisecurity.ui.PurchaseCancelButtonListener;
import app.wifisecurity.ui.PurchaseCancelLogListener;
import app.wifisecurity.ui.PurchaseConfirmClickListener;
import app.wifisecurity.ui.RefreshRunnable;
import app.wifisecurity.ui.ReloadStateClickListener;
import app.wifisecurity.ui.ReloadUiTask;
import app.wifisecurity.ui.ResetBusyOnDismissListener;
import app.wifisecurity.ui.ResetClientCompleteTask;
import app.wifisecurity.ui.ResetPendingOnDismissListener;
import app.wifisecurity.ui.RetryDialogListener;
import app.wifisecurity.ui.SecureTooltipSpan;
import app.wifisecurity.ui.SettingsRefreshTask;
import app.wifisecurity.ui.StatusLinkClickListener;
import app.wifisecurity.ui.SwitchCheckedCallback;
import app.wifisecurity.ui.SwitchConfirmListener;
import app.wifisecurity.ui.ThrottlingDismissListener;
import app.wifisecurity.ui.ThrottlingInputListener;
import app.wifisecurity.ui.ToggleOffClickListener;
import app.wifisecurity.ui.ToggleOnClickListener;
import app.wifisecurity.ui.UnsubscribeClickListener;
import app.wifisecurity.ui.UpdateCheckIntervalInputListener;
import app.wifisecurity.ui.ValroVoStatusCalculator;
import app.wifisecurity.ui.ValroVoToggleCallback;
import app.wifisecurity.ui.ValroVoToggleListener;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * The Secure Wi-Fi settings screen: the protection switch and its status line, the auto-protect and
 * warnings switches, the licence list with its purchase and unsubscribe dialogs, the captive-portal
 * check, the CCPA dialog, tooltips and the developer interval prompts. The listeners and tasks in
 * app.wifisecurity.ui call back into the fields and methods below.
 */
public class ValroVoSettings extends PermissionsHelper.PermissionsBaseActivity
        implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener,
        ServiceValidationListener, BillingSetupListener, BillingCallback, BillingUpdateListener {

    public static Logger logger = MoboLogger.INSTANCE.getLogger(ValroVoSettings.class.getName());
    public static final Logger LOGGER = logger;
    /** Request code of this screen's permission requests. */
    public static final int STATE_CODE = 4242;
    /** Visits of the Secure Wi-Fi screens (DoNotWarnListActivity counts its own), for the log. */
    public static int resumeCount;

    public enum tooltipLinks { SECURE, BOND }

    // Filled by the injection graph (InjectorComponent.injectValroVoSettings).
    public Repositories dataUsageDataSourceFactory;
    public TelephonyDeviceInfo telephonyManager;
    public PreferenceService moboSharedPrefs;
    public app.agent.PreferenceStore ssidPrefs;
    public StorageService objectStoreManager;
    public ConnectionDetailsManager connectionDetailsManager;
    public ConnectionStateManager cacheEngineContext;
    public ProductManagerFactory productManagerFactory;
    public ServiceDescriptor clientContext;
    public ClientControl serviceManagerState;
    // The graph also hands in the path manager and the proxy platform; nothing on this screen reads them.
    public Object pathManager;
    public Object proxyPlatform;
    public ResponseListener eventBus;
    public DcpTestCallback dcpNotificationState;
    public ConnectionStore moboSharedPrefsListener;
    public NetworkPolicy effectiveOptimizationLevel;
    public CacheStore cacheUsage;
    public EventTracker eventTracker;
    public AutoProtectionController autoProtectionController;
    public PrivacyToggle platformRestrictions;
    public SchemaAccessorApi domainBlacklistDataSourceFactory;
    public SurveyLifecycle surveyLifecycle;
    public MelvinorSettings featureManager;
    public VpnServiceCallbacks uiHelper;
    public SurveyPrompter notificationPublisher;

    // The names the screen's listeners use for the injected objects (joined in onCreate).
    public PreferenceService prefs;
    public PreferenceService preferences;
    public PreferenceService preferenceService;
    public TelephonyDeviceInfo deviceInfo;
    public EventTracker analytics;
    public AutoProtectionController autoProtection;
    public PrivacyToggle protectionManager;
    public NetworkPolicy optimizeManager;
    public ClientControl serviceConfig;
    public ServiceDescriptor activityRouter;
    public ServiceDescriptor serviceManager;
    public Context linkHelper;
    public Context linkHost;

    public final NetworkMonitor networkMonitor = new NetworkMonitor();
    public final NetworkMonitor wifiInfo = networkMonitor;
    public final WifiPreferences wifiPreferences = new WifiPreferences();
    public final WifiPreferences warningsManager = wifiPreferences;
    public final StateController stateController = new StateController();
    public final StateController appController = stateController;
    public final StateController activityClassProvider = stateController;
    public final StateController carrierHubHandler = stateController;

    /** The brand's Secure Wi-Fi screen settings from the config. */
    public SwfUiConfig brandConfig;
    public SwfUiConfig config;
    public ValroVoStatusCalculator statusProvider;
    public ServiceValidationListener validationListener = this;
    public ProductManager licenseContext;
    public ProductManager productManager;
    public ProductManagerFactory productManagers;
    public ProductForClient product;
    public ProductForClient currentProduct;
    public List<ProductLicense> licenses;

    public View rootView;
    public Toolbar toolbar;
    public CompoundButton toggleSwitch;
    public CompoundButton toggleRow;
    public CompoundButton protectionSwitch;
    public CompoundButton autoProtectSwitch;
    public CompoundButton warningsSwitch;
    public TextView licenseStatusView;
    public AlertDialog captivePortalDialog;
    public ValroVoToggleListener toggleListener;

    public final AtomicBoolean busy = new AtomicBoolean(false);
    public final AtomicBoolean captivePortalCheckRunning = new AtomicBoolean(false);
    public final AtomicBoolean captivePortalPromptDisabled = new AtomicBoolean(false);
    public boolean pending;
    public boolean reloadPending;
    public boolean reloadLicenses;
    public boolean dialogShowing;
    public boolean unsubscribeInProgress;
    public boolean purchaseInProgress;
    public boolean carrierHubFixPending;
    public boolean pendingSmfError;
    public boolean refreshOnResume;
    public boolean resumed;
    public String analyticsLabel = "settings";
    public String purchaseSource = "settings";
    public long lastActivityTransition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).inject(this);
        prefs = preferences = preferenceService = moboSharedPrefs;
        deviceInfo = telephonyManager;
        analytics = eventTracker;
        autoProtection = autoProtectionController;
        protectionManager = platformRestrictions;
        optimizeManager = effectiveOptimizationLevel;
        serviceConfig = serviceManagerState;
        activityRouter = serviceManager = clientContext;
        productManagers = productManagerFactory;
        linkHelper = linkHost = this;
        brandConfig = config = MoboConfigInstance.get().getGlobal().getSwfUiConfig();
        init(moboSharedPrefs);
        statusProvider = new ValroVoStatusCalculator(moboSharedPrefs, dcpNotificationState, cacheEngineContext,
                connectionDetailsManager, serviceManagerState, ssidPrefs, autoProtectionController, featureManager);
        setContentView(R.layout.valrovo_settings_activity);
        rootView = findViewById(ViewIds.secure_wifi_settings_main_layout);
        toolbar = findViewById(ViewIds.toolbar);
        licenseStatusView = findViewById(ViewIds.secure_wifi_settings_switch_state);
        toggleSwitch = toggleRow = findViewById(ViewIds.secure_wifi_settings_switch);
        toggleListener = new ValroVoToggleListener(this);
        toggleSwitch.setOnCheckedChangeListener(toggleListener);

        LinearLayout options = findViewById(ViewIds.secure_wifi_settings_aoid_parent);
        autoProtectSwitch = protectionSwitch = addSwitch(options, R.string.swf_auto_protect_label);
        autoProtectSwitch.setOnCheckedChangeListener(new AutoProtectListener());
        warningsSwitch = addSwitch(options, R.string.swf_warnings_label);
        warningsSwitch.setOnCheckedChangeListener(new WarningsListener());
        findViewById(ViewIds.secure_wifi_settings_warning_options_button).setOnClickListener(new ToggleOffClickListener(this));
        findViewById(ViewIds.secure_wifi_settings_more_info_button).setOnClickListener(new ToggleOnClickListener(this));

        SpannableStringBuilder tips = new SpannableStringBuilder();
        appendSpan(tips, NotificationOverlayManager.resolveTemplate(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.statsSecureToolTipText.name()), this, prefs), new SecureTooltipSpan(this));
        appendSpan(tips, NotificationOverlayManager.resolveTemplate(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.statsBondToolTipText.name()), this, prefs), new BondTooltipSpan(this));
        TextView more = findViewById(ViewIds.secure_wifi_settings_more_info_option);
        more.setText(tips);
        more.setMovementMethod(LinkMovementMethod.getInstance());
        TextView ccpa = findViewById(ViewIds.secure_wifi_settings_warning_option);
        ccpa.setText(SetupWizardStrings.ccpa_request_toolbar_title);
        ccpa.setOnClickListener(new CcpaDialogClickListener(this));
        android.preference.PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        refreshSettings();
        if (shouldLaunchSetupWizard()) {
            finish();
        }
    }

    public final CompoundButton addSwitch(LinearLayout parent, int label) {
        SwitchCompat s = new SwitchCompat(this);
        s.setText(label);
        parent.addView(s);
        return s;
    }

    public static void appendSpan(SpannableStringBuilder sb, String text, Object span) {
        if (text == null || text.isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append("\n");
        }
        int start = sb.length();
        sb.append(text);
        sb.setSpan(span, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        lastActivityTransition = System.currentTimeMillis();
        enableFaqs();
        enablePrivacyLinks();
        activateProblemReport();
        if (reloadPending || refreshOnResume || licenses == null) {
            reloadPending = false;
            refreshOnResume = false;
            reloadState();
        } else {
            refreshUi();
        }
        if (captivePortalCheckRunning.compareAndSet(false, true)) {
            new Thread(new CaptivePortalCheckTask(this), "captive-portal-check").start();
        }
        new Thread(new PermissionsCheckTask(this), "permissions-check").start();
    }

    @Override
    public void onPause() {
        resumed = false;
        lastActivityTransition = System.currentTimeMillis();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /* Hooks the preload screen overrides. */

    public boolean shouldLaunchSetupWizard() {
        return false;
    }

    public boolean isSetupWizardDone() {
        return true;
    }

    public ProductManager getValroVoProductManager() {
        return productManagers.getProductManager(ProductCategory.SECURE_WIFI);
    }

    public boolean useProductDescForMoreInfo() {
        return false;
    }

    public boolean suppressLicenseDialogs() {
        return !resumed;
    }

    public void enableFaqs() {
    }

    public void enablePrivacyLinks() {
    }

    public void activateProblemReport() {
    }

    public void promptForLocationPermission() {
        if (needsLocationPermission(true)) {
            launchLocationPermissionSettingDialog(null);
        }
    }

    public void checkServicePlan(ProductLicense license) {
        reloadLicenses = true;
        reloadState();
    }

    public boolean isServicePlanLicense(ProductLicense license) {
        return false;
    }

    public void onPermissionGranted(String permission) {
        Callback<Void> granted = locationGranted;
        locationGranted = null;
        if (granted != null && "android.permission.ACCESS_FINE_LOCATION".equals(permission)) {
            granted.callback(null);
        }
        reloadState();
    }

    public void onConsentAccepted() {
        setServiceEnabled(true);
    }

    public void onNotAuthorizedForPurchase(boolean isCorporate) {
        showMessageDialog(getString(R.string.not_authorized_for_purchase_title),
                getString(isCorporate ? R.string.not_authorized_for_purchase_business_acct_body
                        : R.string.not_authorized_for_purchase_consumer_acct_body),
                getString(android.R.string.ok), false, false, null);
    }

    public void onClientSyncIssue() {
        new ResetClientHost().run();
    }

    public void onRestorePurchasesTimeout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                launchLicenseLoadErrorDialog();
            }
        });
    }

    public void handleException(Exception e) {
        logger.error("Secure Wi-Fi settings: ", e);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                launchLicenseLoadErrorDialog();
            }
        });
    }

    @Override
    public void unableToValidateService(String title, String carrierNumber, String customerNumber) {
        logger.warn("unableToValidateService: {} {}", title, carrierNumber);
    }

    @Override
    public void onBillingSetupFinished(BillingResponse billingResponse) {
        logger.debug("onBillingSetupFinished {}", billingResponse);
    }

    @Override
    public void onSetupFailed() {
        onPurchaseFinished(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
    }

    @Override
    public void onConnectionChanged(boolean connected) {
    }

    @Override
    public void onLicensesLoaded(BillingResponse response, List<ProductLicense> loaded) {
        onPurchaseFinished(response, loaded);
    }

    @Override
    public void onPurchasesUpdated(BillingResponse response, List<ProductLicense> restored) {
        onPurchaseFinished(response, restored);
    }

    @Override
    public void onDisconnected() {
        logger.warn("billing disconnected");
    }

    @Override
    public void onLicenseUpdated(ProductLicense license) {
        onLicenseChanged(license);
    }

    /** The end of a purchase: a licence the provider confirms turns protection on; anything else is shown. */
    public void onPurchaseFinished(final BillingResponse billingResponse, final List<ProductLicense> purchased) {
        purchaseInProgress = false;
        busy.set(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingResponse == BillingResponse.BILLING_RESPONSE_RESULT_OK && purchased != null && !purchased.isEmpty()) {
                    new ReloadUiTask(ValroVoSettings.this, purchased).run();
                    turnOnValroVo();
                    new LicenseCallback(toggleListener).callback(true);
                } else {
                    showMessageDialog(getString(R.string.secure_wifi_title),
                            String.format(getString(R.string.error_placeholder), billingResponse == null ? "" : billingResponse.getMessage()),
                            getString(R.string.dismiss), false, false, null);
                }
            }
        });
    }

    public void onLicenseChanged(ProductLicense license) {
        reloadLicenses = true;
        runOnUiThread(new RefreshRunnable(this));
    }

    /* Licences */

    public ProductManager createLicenseContext() {
        productManager = getValroVoProductManager();
        return productManager;
    }

    public List<ProductLicense> loadLicensesFromDb() {
        return licenseContext.loadLicensesFromDatabase();
    }

    public static List<ProductLicense> loadLicensesFromServer(ValroVoSettings settings) throws Exception {
        settings.reloadLicenses = false;
        return settings.licenseContext.fetchLicensesFromServer(new RefreshRunnable(settings), true, settings);
    }

    /** Loads the licences (database first, then the licence server) and redraws the screen with them. */
    public void reloadState() {
        if (!busy.compareAndSet(false, true)) {
            reloadPending = true;
            return;
        }
        Observable.create(new LicenseLoader(this)).subscribeOn(Schedulers.io()).subscribe(
                new io.reactivex.functions.Consumer<List<ProductLicense>>() {
                    @Override
                    public void accept(List<ProductLicense> loaded) {
                        runOnUiThread(new ReloadUiTask(ValroVoSettings.this, loaded));
                    }
                },
                new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) {
                        busy.set(false);
                        handleException(t instanceof Exception ? (Exception) t : new Exception(t));
                    }
                },
                new io.reactivex.functions.Action() {
                    @Override
                    public void run() {
                        busy.set(false);
                    }
                });
    }

    public void refresh() {
        reloadState();
    }

    public boolean shouldDeferReload() {
        return dialogShowing || purchaseInProgress || isFinishing();
    }

    public ProductLicense findLicense(String licenseId, String type) {
        if (licenses != null) {
            for (ProductLicense license : licenses) {
                if (license.getLicenseId() != null && license.getLicenseId().equals(licenseId)
                        && (type == null || String.valueOf(license.getLicenseType()).equals(type))) {
                    return license;
                }
            }
        }
        return null;
    }

    /** One row a licence: its name and description, and a button to buy it or, when active, to unsubscribe. */
    public void populateLicenseList(List<ProductLicense> list) {
        LinearLayout licenseList = findViewById(ViewIds.license_list);
        if (list == null) {
            return;
        }
        for (ProductLicense license : list) {
            if (license.isInvisibleLicense()) {
                continue;
            }
            TextView name = new TextView(this);
            name.setText(license.getLicenseName());
            licenseList.addView(name);
            if (license.getShortDescription() != null) {
                TextView desc = new TextView(this);
                desc.setText(Html.fromHtml(license.getShortDescription()));
                licenseList.addView(desc);
            }
            Button button = new Button(this);
            boolean active = isActive(license);
            String label = active ? license.getPurchaseButtonTextActive() : license.getPurchaseButtonTextInactive();
            if (label == null || label.isEmpty()) {
                label = LocalizedTextConfig.get((active ? LocalizedTextConfig.CustomizableStrings.unsubscribeButtonText
                        : LocalizedTextConfig.CustomizableStrings.subscribeButtonText).name());
            }
            button.setText(label);
            button.setTag(R.string.license_service_id, license.getLicenseId());
            button.setTag(R.string.license_type, String.valueOf(license.getLicenseType()));
            button.setOnClickListener(this);
            licenseList.addView(button);
        }
    }

    public boolean isActive(ProductLicense license) {
        return license.licenseIsValid() && !license.isCancelled() && prefs.getBoolean(MelvinorPreference.LICENSE_ACTIVE);
    }

    @Override
    public void onClick(View v) {
        ProductLicense license = findLicense((String) v.getTag(R.string.license_service_id), (String) v.getTag(R.string.license_type));
        if (license == null) {
            return;
        }
        if (isActive(license)) {
            showUnsubscribeDialog(license);
        } else if (isServicePlanLicense(license)) {
            View view = LayoutInflater.from(this).inflate(LayoutRes.two_button_dialog, null);
            ((TextView) view.findViewById(ViewIds.dialog_description)).setText(Html.fromHtml(license.getShortDescription() == null ? "" : license.getShortDescription()));
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(license.getLicenseName()).setView(view).create();
            Button confirm = view.findViewById(ViewIds.button2);
            confirm.setText(SetupWizardStrings.ok);
            confirm.setOnClickListener(new LicenseConfirmListener(this, license, dialog));
            Button cancel = view.findViewById(ViewIds.button1);
            cancel.setText(SetupWizardStrings.cancel);
            cancel.setOnClickListener(new CancelPurchaseListener(this, license, dialog));
            dialog.show();
        } else {
            purchaseLicense(license, null);
        }
    }

    public void applyProduct(ProductForClient p) {
        if (p != null) {
            product = currentProduct = p;
            showProductDescription(p);
        }
    }

    public void showProductDescription(ProductForClient p) {
        if (p != null && p.getShortDescription() != null) {
            ((TextView) findViewById(ViewIds.wifi_description_nosub)).setText(formatDescription(new SpannableStringBuilder(Html.fromHtml(p.getShortDescription()))));
            String more = useProductDescForMoreInfo() || p.getLongDescription() == null ? p.getShortDescription() : p.getLongDescription();
            ((TextView) findViewById(ViewIds.wifi_description_moreinfo)).setText(Html.fromHtml(more));
        }
    }

    public CharSequence formatDescription(SpannableStringBuilder text) {
        return text;
    }

    /* Purchase and unsubscribe */

    /** Asks the user to confirm the purchase; PurchaseConfirmClickListener then calls purchase. */
    public void purchaseLicense(ProductLicense license, String source) {
        if (source != null) {
            purchaseSource = source;
        }
        View view = LayoutInflater.from(this).inflate(LayoutRes.two_button_dialog, null);
        String body = license.getLongDescription() != null ? license.getLongDescription() : license.getLicenseName();
        ((TextView) view.findViewById(ViewIds.dialog_description)).setText(Html.fromHtml(body == null ? "" : body));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(license.getLicenseName()).setView(view)
                .setOnCancelListener(new PurchaseCancelLogListener(this, license)).create();
        Button buy = view.findViewById(ViewIds.button2);
        buy.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.confirmSubscriptionButtonText.name()));
        buy.setOnClickListener(new PurchaseConfirmClickListener(this, license, dialog));
        Button cancel = view.findViewById(ViewIds.button1);
        cancel.setText(SetupWizardStrings.cancel);
        cancel.setOnClickListener(new PurchaseCancelButtonListener(this, license, dialog));
        dialog.setOnDismissListener(new ClearDismissFlagListener(this));
        dialogShowing = true;
        dialog.show();
    }

    /** Starts the purchase through the licence's billing provider; the answer arrives in onLicensesLoaded. */
    public void purchase(ProductLicense license, AlertDialog dialog) {
        dialog.dismiss();
        analytics.trackEvent("ValroVoSettings", "3.1 - SWF Screen, purchase " + license.getLicenseId() + "-" + purchaseSource, null, -1L);
        purchaseInProgress = true;
        productManager.purchaseLicense(product, license, null, 0, this, 0L);
    }

    public void onLicenseConfirmed(ProductLicense license, AlertDialog dialog) {
        dialog.dismiss();
        checkServicePlan(license);
    }

    public void showUnsubscribeDialog(ProductLicense license) {
        View view = LayoutInflater.from(this).inflate(LayoutRes.two_button_dialog, null);
        ((TextView) view.findViewById(ViewIds.dialog_description)).setText(
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.unsubscribeMessageText.name()));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view)
                .setTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.unsubscribeTitleText.name())).create();
        Button unsubscribe = view.findViewById(ViewIds.button2);
        unsubscribe.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.unsubscribeButtonText.name()));
        unsubscribe.setOnClickListener(new UnsubscribeClickListener(this, license, dialog));
        Button keep = view.findViewById(ViewIds.button1);
        keep.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.unsubscribeCancelButtonText.name()));
        keep.setOnClickListener(new KeepSecurityClickListener(this, license, dialog));
        dialog.setOnDismissListener(new ResetPendingOnDismissListener(this));
        pending = true;
        dialog.show();
    }

    /** Removes a licence through the product manager (unsubscribe), then reloads the screen. */
    public class ProductLicenseDeleter extends AsyncTask<Void, Void, List<ProductLicense>> {
        public final ProductLicense license;
        public final int reason;

        public ProductLicenseDeleter(ProductLicense license, int reason) {
            this.license = license;
            this.reason = reason;
        }

        @Override
        protected List<ProductLicense> doInBackground(Void... voids) {
            return productManager.unsubscribeLicense(license);
        }

        @Override
        protected void onPostExecute(List<ProductLicense> remaining) {
            unsubscribeInProgress = false;
            new ReloadUiTask(ValroVoSettings.this, remaining).run();
        }
    }

    /** Handles the licence-load retry dialog: retry reloads from the server, any other answer leaves. */
    public class DialogChoiceTask extends AsyncTask<Void, Void, Void> {
        public final int which;

        public DialogChoiceTask(int which) {
            this.which = which;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                reloadLicenses = true;
                reloadState();
            } else {
                new FinishIfNotLicensedListener(ValroVoSettings.this).onClick(null, which);
            }
        }
    }

    /** As DialogChoiceTask, retrying only after the given delay (ms). */
    public class DialogChoiceWithValueTask extends AsyncTask<Void, Void, Void> {
        public final int which;
        public final long value;

        public DialogChoiceWithValueTask(int which, long value) {
            this.which = which;
            this.value = value;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                try {
                    Thread.sleep(value);
                } catch (InterruptedException e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            new DialogChoiceTask(which).onPostExecute(null);
        }
    }

    public void launchLicenseLoadErrorDialog() {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.secure_wifi_title)
                .setMessage(R.string.subscription_license_not_found_message).setCancelable(false)
                .setPositiveButton(SetupWizardStrings.ok, new RetryDialogListener(this))
                .setNegativeButton(SetupWizardStrings.cancel, new LongArgDialogListener(this, 0L));
        showDialog(builder);
    }

    public void showNoLicensesDialog() {
        showDialog(new AlertDialog.Builder(this).setTitle(R.string.subscription_license_not_found_title)
                .setMessage(R.string.subscription_license_not_found_message)
                .setPositiveButton(SetupWizardStrings.ok, new FinishIfNotLicensedListener(this)));
    }

    public void showLicensesUnavailableDialog() {
        showDialog(new AlertDialog.Builder(this).setTitle(R.string.subscription_license_not_found_title)
                .setMessage(R.string.subscription_license_not_found_message)
                .setPositiveButton(SetupWizardStrings.ok, new FinishActivityListener(this)));
    }

    public void showMessageDialog(String title, String message, String buttonLabel, boolean relaunch, boolean finish, final Bundle extras) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(Html.fromHtml(message == null ? "" : message));
        if (relaunch) {
            builder.setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(ValroVoSettings.this, ValroVoSettings.this.getClass());
                    if (extras != null) {
                        intent.putExtras(extras);
                    }
                    startActivity(intent);
                    finish();
                }
            });
        } else if (finish) {
            builder.setPositiveButton(buttonLabel, new FinishActivityListener(this));
        } else {
            builder.setPositiveButton(buttonLabel, new DismissDialogListener(new DismissDialogHost()));
        }
        showDialog(builder);
    }

    /** Shows a dialog unless another is up; the flag clears when it goes. */
    public AlertDialog showDialog(AlertDialog.Builder builder) {
        if (dialogShowing || isFinishing()) {
            return null;
        }
        dialogShowing = true;
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new ClearDismissFlagListener(this));
        dialog.show();
        return dialog;
    }

    public void showWelcomeDialog() {
        prefs.putBoolean(MelvinorPreference.SHOW_WELCOME_DIALOG, false);
        showMessageDialog(getString(R.string.secure_wifi_title),
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureFeatureDescription.name()),
                getString(SetupWizardStrings.gotit), false, false, null);
    }

    public void resetBillingClient() {
        new ResetClientHost().run();
    }

    /** Resets the billing client off the UI thread, then restarts the app at its start screen. */
    public class ResetClientHost implements Runnable {
        public final ValroVoSettings settings = ValroVoSettings.this;

        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (productManager != null && productManager.resetClient()) {
                        runOnUiThread(new ResetClientCompleteTask(ResetClientHost.this));
                    }
                }
            }).start();
        }
    }

    public class DismissDialogHost {
        public final ValroVoSettings settings = ValroVoSettings.this;
    }

    /* Protection */

    public static void applyLicenseResult(ValroVoSettings settings) {
        settings.toggleSwitch.setEnabled(true);
        settings.refreshStatus();
    }

    public static void onUserToggled(ValroVoSettings settings) {
        settings.lastActivityTransition = System.currentTimeMillis();
        settings.prefs.putBoolean(MelvinorPreference.SWF_TEMPORARILY_DISABLED_FOR_SSID, false);
    }

    public void setProtectionEnabled(boolean enabled) {
        prefs.putBoolean(MelvinorPreference.WIFI_PRIVACY, enabled);
        refreshUi();
    }

    /** Turns Secure Wi-Fi on; only a purchased licence lets it through (ValroVoToggleListener asks first). */
    public void turnOnValroVo() {
        setProtectionEnabled(true);
        setServiceEnabled(false);
    }

    public void setServiceEnabled(boolean sharedPrefsChanged) {
        serviceManagerState.setEnabled(prefs.getBoolean(MelvinorPreference.WIFI_PRIVACY));
        updateProtectionState();
    }

    public void updateValroVoState(boolean userChanged) {
        toggleSwitch.setChecked(prefs.getBoolean(MelvinorPreference.WIFI_PRIVACY));
        updateProtectionState();
    }

    public void updateProtectionState() {
        autoProtectSwitch.setChecked(!autoProtection.isAutoProtectionEnabled());
        warningsSwitch.setChecked(prefs.getBoolean(MelvinorPreference.NOTIFY_OPEN_WIFI));
        refreshStatus();
    }

    public void refreshUi() {
        refreshViews();
        refreshStatus();
    }

    public void refreshViews() {
        if (toggleSwitch == null) {
            return;
        }
        toggleSwitch.setChecked(prefs.getBoolean(MelvinorPreference.WIFI_PRIVACY));
        autoProtectSwitch.setChecked(!autoProtection.isAutoProtectionEnabled());
        warningsSwitch.setChecked(prefs.getBoolean(MelvinorPreference.NOTIFY_OPEN_WIFI));
        autoProtectSwitch.setEnabled(toggleSwitch.isChecked());
    }

    /** The status line under the switch, from ValroVoStatusCalculator. */
    public void refreshStatus() {
        if (licenseStatusView == null) {
            return;
        }
        ValroVoStatusCalculator.ValroVoStatus status = statusProvider.getValroVoStatus(this);
        licenseStatusView.setText(Html.fromHtml(status.message == null ? "" : status.message));
        ((TextView) findViewById(ViewIds.secure_wifi_settings_number_of_connections_text)).setText(
                status.active ? networkMonitor.getCurrentNetwork().name : "");
    }

    public void refreshSettings() {
        refreshViews();
        refreshStatus();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (MelvinorPreference.WIFI_PRIVACY.getKey().equals(key) || MelvinorPreference.LICENSE_ACTIVE.getKey().equals(key)) {
            runOnUiThread(new SettingsRefreshTask(this));
        }
    }

    /** Auto-protect switch: turning it off asks first (DisableDialogListener / EnableDialogListener). */
    public class AutoProtectListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            if (!button.isPressed()) {
                return;
            }
            if (checked) {
                new SwitchCheckedCallback(new SwitchHost()).callback(true);
            } else {
                showDialog(new AlertDialog.Builder(ValroVoSettings.this)
                        .setMessage(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.swfStatusInactiveDisabledByUser.name()))
                        .setPositiveButton(SetupWizardStrings.ok, new DismissCallbackListener(new SwitchCheckedCallback(new SwitchHost())))
                        .setNegativeButton(SetupWizardStrings.cancel, new EnableDialogListener(ValroVoSettings.this)));
            }
        }
    }

    /** Warnings switch: turning it off asks first (DisableWarningsListener / CheckboxEnableListener). */
    public class WarningsListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            if (!button.isPressed()) {
                return;
            }
            if (checked) {
                warningsManager.setWarningsEnabled(true);
            } else {
                showDialog(new AlertDialog.Builder(ValroVoSettings.this)
                        .setMessage(SetupWizardStrings.warning_disabled_detailed)
                        .setPositiveButton(SetupWizardStrings.ok, new DisableWarningsListener(ValroVoSettings.this))
                        .setNegativeButton(SetupWizardStrings.cancel, new CheckboxEnableListener(ValroVoSettings.this)));
            }
        }
    }

    public class SwitchHost {
        public final ValroVoSettings settings = ValroVoSettings.this;
    }

    public class WifiToggleHost {
        public final ValroVoSettings settings = ValroVoSettings.this;
    }

    /** The warning options: 0 turns the unsecured-network warnings off (after asking), 1 on. */
    public void onOptionClicked(int option) {
        if (option == 0) {
            showDialog(new AlertDialog.Builder(this).setMessage(SetupWizardStrings.warning_disabled)
                    .setPositiveButton(SetupWizardStrings.ok, new DisableDialogListener(this))
                    .setNegativeButton(SetupWizardStrings.cancel, new DismissDialogListener(new DismissDialogHost())));
        } else {
            new ValroVoToggleCallback(new WifiToggleHost()).callback(true);
        }
    }

    /** Switches that need the user's confirmation first (optimization on cellular). */
    public static void showOptimizeDisableDialog(ValroVoSettings settings, CompoundButton switchView,
                                                 CompoundButton.OnCheckedChangeListener listener, String title, String body,
                                                 boolean cancelable, Callback<Boolean> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(settings).setTitle(title).setMessage(Html.fromHtml(body)).setCancelable(cancelable)
                .setPositiveButton(SetupWizardStrings.ok, new DismissCallbackListener(callback))
                .setNegativeButton(SetupWizardStrings.cancel, new SwitchConfirmListener(switchView, listener, callback));
        settings.showDialog(builder);
    }

    /* Network, links, tooltips */

    /** The current network as the settings screen shows it. */
    public class NetworkMonitor {
        public CurrentNetwork getCurrentNetwork() {
            ConnectionInfo info = cacheEngineContext.getCurrentConnectionInfo();
            String name = info.connectionType == ConnectionType.WIFI ? ssidPrefs.getLocale()
                    : CacheUtilities.getNetworkName(ValroVoSettings.this);
            return new CurrentNetwork(info.connectionType, name, info.isSecure());
        }

        public String getNetworkName() {
            return getCurrentNetwork().name;
        }
    }

    public static class CurrentNetwork {
        public final ConnectionType type;
        public final String name;
        public final boolean secure;

        public CurrentNetwork(ConnectionType type, String name, boolean secure) {
            this.type = type;
            this.name = name;
            this.secure = secure;
        }

        public boolean isSecure() {
            return secure;
        }
    }

    /** The auto-protect and warnings settings behind the switches. */
    public class WifiPreferences {
        public void updateSwitch(Boolean enabled) {
            autoProtection.setAutoProtection(enabled);
        }

        public void updateToggle(Boolean enabled, Callback<Void> done) {
            setWarningsEnabled(enabled);
            if (done != null) {
                done.callback(null);
            }
        }

        public void setWarningsEnabled(boolean enabled) {
            prefs.putBoolean(MelvinorPreference.NOTIFY_OPEN_WIFI, enabled);
        }
    }

    /** The service state behind the screen: stops it on request, restarts it when a network comes back. */
    public class StateController {
        public void disable(Constants.StateChangeReason reason) {
            logger.warn("Secure Wi-Fi disabled: {}", reason);
            serviceManagerState.setEnabled(false);
            refreshStatus();
        }

        public void onConnectionAvailable() {
            runOnUiThread(new SettingsRefreshTask(ValroVoSettings.this));
        }

        public Class<?> getStartActivityClass() {
            return clientContext.getMainActivityClass();
        }

        /** The user went to install the carrier hub: reload the licences when the screen comes back. */
        public void onCarrierHubPromptAccepted() {
            refreshOnResume = true;
        }

        public Class<?> getCcpaActivityClass() {
            return clientContext.getReportProblemActivityClass();
        }
    }

    public static void openLink(Context context, Context helper, String url, String toolbarColor, String textColor) {
        helper.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void showLinkPage(ValroVoSettings settings, Context host, String html, String textColor, String backgroundColor) {
        TextView text = new TextView(host);
        text.setText(Html.fromHtml(html == null ? "" : html));
        text.setMovementMethod(LinkMovementMethod.getInstance());
        settings.showDialog(new AlertDialog.Builder(settings).setView(text)
                .setPositiveButton(SetupWizardStrings.gotit, new DismissDialogListener(settings.new DismissDialogHost())));
    }

    public void openTooltipLink(tooltipLinks link) {
        String text = NotificationOverlayManager.resolveTemplate(LocalizedTextConfig.get((link == tooltipLinks.SECURE ? LocalizedTextConfig.CustomizableStrings.statsSecureToolTipText
                : LocalizedTextConfig.CustomizableStrings.statsBondToolTipText).name()), this, prefs);
        new StatusLinkClickListener(this, text).onClick(null);
    }

    /* Captive portal */

    public void launchCaptivePortalDialog(boolean queryActiveUser) {
        View view = LayoutInflater.from(this).inflate(LayoutRes.two_button_dialog, null);
        ((TextView) view.findViewById(ViewIds.dialog_description)).setText(SetupWizardStrings.behind_captive_portal_body);
        captivePortalDialog = new AlertDialog.Builder(this).setTitle(SetupWizardStrings.behind_captive_portal).setView(view)
                .setOnDismissListener(new ResetBusyOnDismissListener(this)).create();
        Button signIn = view.findViewById(ViewIds.button2);
        signIn.setText(SetupWizardStrings.open_browser);
        signIn.setOnClickListener(new CaptivePortalSigninClickListener(this));
        Button retry = view.findViewById(ViewIds.button1);
        retry.setText(SetupWizardStrings.cancel);
        retry.setOnClickListener(queryActiveUser ? new CaptivePortalDialogClickListener(this) : new DismissDialogClickListener(captivePortalDialog));
        captivePortalDialog.show();
    }

    /* Permissions */

    public boolean needsLocationPermission(boolean prompt) {
        return checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** Run once the location permission asked for by requestLocationPermission is granted. */
    public Callback<Void> locationGranted;

    public void requestLocationPermission(Callback<Void> granted) {
        if (!needsLocationPermission(false)) {
            granted.callback(null);
        } else {
            locationGranted = granted;
            launchLocationPermissionSettingDialog(null);
        }
    }

    public void launchLocationPermissionSettingDialog(Callback<Void> callback) {
        requestPermission("android.permission.ACCESS_FINE_LOCATION");
    }

    public void requestReadPhoneStatePermission() {
        doHandlePermissions(PermissionsHelper.getReadPhoneStatePermission());
    }

    public void launchPhoneStatePermissionDialog() {
        requestReadPhoneStatePermission();
    }

    public void doHandlePermissions(String permission) {
        if (checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (!prefs.getBoolean(MelvinorPreference.USER_HAS_BEEN_PROMPTED_FOR_READ_PHONE_STATE_PERM)) {
            prefs.putBoolean(MelvinorPreference.USER_HAS_BEEN_PROMPTED_FOR_READ_PHONE_STATE_PERM, true);
            requestPermission(permission);
        }
    }

    public void requestPermission(String permission) {
        androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{permission}, STATE_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != STATE_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(permissions[0]);
        }
    }

    /* Developer interval prompts */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (prefs != null && prefs.isDeveloperMode()) {
            menu.add(Menu.NONE, 1, 1, "BP query interval");
            menu.add(Menu.NONE, 2, 2, "MMC request interval");
            menu.add(Menu.NONE, 3, 3, "Throttling (kbps)");
            menu.add(Menu.NONE, 4, 4, "Update check interval (min)");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1: new BpIntervalPrompt().show(); return true;
            case 2: new MmcIntervalPrompt().show(); return true;
            case 3: new ThrottlingPrompt().show(); return true;
            case 4: new UpdateCheckIntervalPrompt().show(); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    public EditText numberInput(String current) {
        EditText input = new EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setText(current);
        return input;
    }

    public class BpIntervalPrompt {
        public final ValroVoSettings settings = ValroVoSettings.this;

        public void show() {
            EditText input = numberInput(String.valueOf(prefs.getLong(MelvinorPreference.BP_QUERY_INTERVAL)));
            new AlertDialog.Builder(settings).setTitle("BP query interval").setView(input)
                    .setPositiveButton(SetupWizardStrings.ok, new BpIntervalInputListener(this, input))
                    .setNegativeButton(SetupWizardStrings.cancel, new BpDismissListener(this)).show();
        }
    }

    public class MmcIntervalPrompt {
        public final ValroVoSettings settings = ValroVoSettings.this;

        public void show() {
            EditText input = numberInput(String.valueOf(prefs.getLong(MelvinorPreference.MMC_REQUEST_INTERVAL)));
            new AlertDialog.Builder(settings).setTitle("MMC request interval").setView(input)
                    .setPositiveButton(SetupWizardStrings.ok, new MmcIntervalInputListener(this, input))
                    .setNegativeButton(SetupWizardStrings.cancel, new MmcDismissListener(this)).show();
        }
    }

    public class ThrottlingPrompt {
        public final ValroVoSettings settings = ValroVoSettings.this;

        public void show() {
            EditText input = numberInput(prefs.getString(MelvinorPreference.THROTTLING_MAX_KBPS));
            new AlertDialog.Builder(settings).setTitle("Throttling (kbps)").setView(input)
                    .setPositiveButton(SetupWizardStrings.ok, new ThrottlingInputListener(this, input))
                    .setNegativeButton(SetupWizardStrings.cancel, new ThrottlingDismissListener(this)).show();
        }
    }

    public class UpdateCheckIntervalPrompt {
        public final ValroVoSettings settings = ValroVoSettings.this;

        public void show() {
            EditText input = numberInput(String.valueOf(prefs.getInt(MelvinorPreference.OVERRIDE_UPDATE_CHECK_INTERVAL)));
            new AlertDialog.Builder(settings).setTitle("Update check interval (min)").setView(input)
                    .setPositiveButton(SetupWizardStrings.ok, new UpdateCheckIntervalInputListener(this, input))
                    .setNegativeButton(SetupWizardStrings.cancel, new ReloadStateClickListener(settings)).show();
        }
    }
}

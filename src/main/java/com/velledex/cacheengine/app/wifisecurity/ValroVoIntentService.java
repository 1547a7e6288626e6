/*
 * Decides, for each product snapshot the billing base class delivers, whether the secure Wi-Fi
 * feature should be switched on, and whether to warn the user about the Wi-Fi network they are on.
 * onCreate caches the application context, starts foreground mode and injects dependencies, in
 * that order, before the base service starts. The snapshot overload of onHandleIntent first runs a
 * license refresh, which resubscribes at most one license. It then runs checkWifiAndLicenseState,
 * which syncs the stored license flag, enables the service, may post a READ_PHONE_STATE
 * notification, and picks a prompt for unsecured or secured Wi-Fi. Most decisions read and write
 * the shared moboSharedPrefs store, and productsForClient carries the latest product set into the
 * prompt intent.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.billing.services.BaseProductIntentService;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.wifisecurity.BaseValroVoHeadsUpNotificationBroadcastReceiver;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Constants;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.UIFeature;
import com.velledex.utilities.logging.MoboLogger;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.lifecycle.ForegroundServiceHelper;
import app.lifecycle.NotificationOverlayManager;
import app.preferences.PromptChecker;
import app.preferences.Assertions;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.timing.ShutdownTimeHistory;
import app.di.WifiUtils;
import app.di.AppSubcomponent;
import app.cache.manager.PrivacyToggle;
import app.cache.manager.SecurityServiceProvider;
import app.cache.manager.ClientControl;
import app.cache.resources.DrawableIds;
import app.events.EventTracker;
import app.billing.LicenseRefresher;
import app.billing.ProductManager;
import app.billing.ProductManagerFactory;
import app.billing.ResubscribeTracker;
import app.billing.RefreshCallback;
import app.billing.provider.BillingProvider;
import app.billing.product.ProductSnapshot;
import app.product.catalog.MmcClient;
import app.client.Repositories;
import app.util.ChartRenderer;
import app.network.captiveprobe.SessionListener;
import app.agent.PreferenceStore;
import app.core.wifi.WifiNetworkManager;
import app.network.captiveprobe.CaptivePortalDetector;
import app.network.captiveprobe.ProxyContext;
import app.extras.GsonJsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Intent service whose worker name is passed to the base constructor; injected fields stay null
 * until injectDependencies runs in onCreate.
 */
public class ValroVoIntentService extends BaseProductIntentService {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ValroVoIntentService.class.getSimpleName());
    @Inject public PreferenceStore wifiSecurityUtils;
    @Inject public ProductManagerFactory productManagerFactory;
    @Inject public ConnectionDetailsManager networkState;
    @Inject public Repositories clientProvider;
    @Inject public SessionListener wifiStateTracker;
    @Inject public ClientControl serviceStateManager;
    @Inject public CaptivePortalDetector connectivityMonitor;
    @Inject public ProxyContext proxyContext;
    @Inject public ConnectionStateManager wifiInfoProvider;
    @Inject public PrivacyToggle notificationHelper;
    @Inject public SecurityServiceProvider protectionPolicy;
    @Inject public EventTracker eventLogger;

    public ForegroundServiceHelper lifecycleHelper;
    public Set<ProductForClient> productsForClient;
    public Context appContext;

    public ValroVoIntentService() {
        super("ValroVoIntentService");
    }

    /**
     * Reads the purchasing switch from shared prefs; canHandleIntent consults it on every call.
     */
    public boolean isValroVoPurchasingEnabled() {
        return moboSharedPrefs.getBoolean(MelvinorPreference.ACTIVATE_SECURE_WIFI_PURCHASING);
    }

    /**
     * Accepts work when purchasing is enabled or READ_PHONE_STATE is not yet granted; the reason
     * argument is not consulted. It uses appContext, so it relies on onCreate having run.
     */
    @Override
    public boolean canHandleIntent(Constants.StateChangeReason reason) {
        boolean valroVoPurchasingEnabled = isValroVoPurchasingEnabled();
        boolean needsReadPhoneStatePermission = ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
        boolean retval = valroVoPurchasingEnabled || needsReadPhoneStatePermission;
        logger.debug("Secure: canHandleIntent() valroVoPurchasingEnabled={}, needsReadPhoneStatePermission={}, retval={}", valroVoPurchasingEnabled, needsReadPhoneStatePermission, retval);
        return retval;
    }

    /**
     * Returns the cached context once onCreate has stored it. The first call inside onCreate falls
     * through to the platform, because appContext is still null at that point.
     */
    @Override
    public Context getApplicationContext() {
        return appContext == null ? super.getApplicationContext() : appContext;
    }

    /**
     * Lazily creates the SECURE_WIFI product manager and caches it in the inherited field.
     * onLicenseRefresh reads that field directly rather than calling this method.
     */
    @Override
    public ProductManager getProductManager() {
        if (productManager == null) {
            productManager = productManagerFactory.getOrCreateProductManager(ProductCategory.SECURE_WIFI, true);
        }
        return productManager;
    }

    /**
     * appContext must be set first because injectDependencies looks up the component by it.
     * Foreground mode is started before injection and before the base class initialises.
     */
    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        lifecycleHelper = new ForegroundServiceHelper(this);
        lifecycleHelper.startForegroundWithoutIntent();
        injectDependencies();
        super.onCreate();
    }

    /**
     * Lets the lifecycle helper see every intent before the base class turns it into a product
     * snapshot.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        lifecycleHelper.handleIntent(intent);
        super.onHandleIntent(intent);
    }

    private void injectDependencies() {
        AppSubcomponent appSubcomponent =
                (AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(appContext).getComponent();
        appSubcomponent.injectValroVoIntentService(this);
    }

    @Override
    public void onHandleIntent(ProductSnapshot productSnapshot, Intent intent) {
        // A missing "extraInfo" extra falls back to reason value 15.
        Constants.StateChangeReason trigger = Constants.StateChangeReason.value(intent.getIntExtra("extraInfo", 15));
        logger.warn("SWFIntentSvc: onHandleIntent(): called due to {}", trigger);

        // Refresh runs first, so a resubscribe is started before any Wi-Fi prompt logic.
        onLicenseRefresh(productSnapshot);

        this.productsForClient = productSnapshot.products;
        List<ProductLicense> licenses = productSnapshot.licenses;
        // The initial license state is the inverse of the snapshot's loaded flag;
        // checkWifiAndLicenseState may replace it from local feature data.
        boolean licenseActive = !productSnapshot.loaded;
        checkWifiAndLicenseState(licenses, licenseActive, trigger);
    }

    /**
     * Starts a license refresh for at most one license, the first one the resubscribe tracker
     * flags, then returns. When products or licenses are missing, it continues only if all three
     * of these hold: the snapshot is refreshing, it has not failed, and the never-ask preference
     * is false.
     */
    private void onLicenseRefresh(ProductSnapshot productSnapshot) {
        LicenseRefresher refreshManager = new LicenseRefresher(productManager, moboSharedPrefs, clientProvider);
        Logger refreshLogger = LicenseRefresher.LOGGER;
        refreshLogger.warn("RefreshManager: onLicenseRefresh");
        Set<ProductForClient> products = productSnapshot.products;
        List<ProductLicense> licenses = productSnapshot.licenses;
        if (products == null || licenses == null) {
            // Early return happens if any one of the three flags allows it, for example
            // refreshing=false alone ends the method.
            boolean havePermission = !productSnapshot.refreshing;
            boolean productsRetrieved = productSnapshot.failed;
            boolean neverAskForPermission = refreshManager.prefs.getBoolean(MelvinorPreference.NEVER_ASK_READ_PHONE_STATE_PERMISSION);
            if (havePermission || productsRetrieved || neverAskForPermission) {
                refreshLogger.warn("No products or licenses available for this client.");
                return;
            }
            refreshLogger.warn("Allowing Add Security to initialize, havePermission={}, productsRetrieved={}, neverAskForPermission={}",
                    havePermission, productsRetrieved, neverAskForPermission);
        }
        // The tracker shares the refresher's prefs, so its view matches the RESUBSCRIBE_TIME
        // written below.
        ResubscribeTracker resubscribeTracker = new ResubscribeTracker(refreshManager.prefs);
        if (licenses != null) {
            // Only the first license that needs a resubscribe is handled
            for (ProductLicense license : licenses) {
                if (!resubscribeTracker.shouldResubscribe(license)) {
                    continue;
                }
                refreshLogger.warn("ResubscribeManager clientProvider resubscribe detected: {}", license.getBokuServiceId());
                RefreshCallback callback = new RefreshCallback(refreshManager, license, null);
                // The resubscribe time is stored before the provider lookup, so it is recorded
                // even when no billing provider is found.
                refreshManager.prefs.putLong(MelvinorPreference.RESUBSCRIBE_TIME, System.currentTimeMillis());
                refreshLogger.warn("RefreshManager: resubscribing: {}", license.getBokuServiceId());
                ProductManager licenseProductManager = refreshManager.productManager;
                BillingProvider billingProvider = licenseProductManager.getBillingProvider(license.getProductBillingMethod());
                // With no provider for the license's billing method, the callback is told billing
                // is unavailable instead of being left without a result.
                if (billingProvider == null) {
                    ProductManager.logger.error("could not get billing provider for billing method {} in order to purchaseAsync",
                            license.getProductBillingMethod());
                    callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
                } else {
                    billingProvider.refreshLicense(license, callback, true, 0L);
                }
                return;
            }
        }
    }

    /**
     * Syncs the stored license state and then walks the Wi-Fi prompt decisions. Every return ends
     * all later checks, including the secured and unsecured prompts.
     */
    private void checkWifiAndLicenseState(List<ProductLicense> licenses,
                                          boolean licenseActive,
                                          Constants.StateChangeReason trigger) {
        logger.debug("checkWifiAndLicenseState()");
        boolean licensesServerReachable = moboSharedPrefs.getBoolean(MelvinorPreference.LICENSES_SERVER_REACHABLE);

        // All work happens only for a non-empty license list; a null or empty list just logs
        // below.
        if(licenses != null && !licenses.isEmpty()) {
            boolean hasQualifyingLicense = false;
            // hasQualifyingLicense becomes true if any license is an in-app purchase; it later
            // gates the prompts shown to unlicensed users.
            for (ProductLicense pl : licenses) {
                if (pl.isInAppPurchase()) {
                    hasQualifyingLicense = true;
                    break;
                }
            }
            // When the licenses server was unreachable, the license state comes from the locally
            // stored VALROVO feature license instead of the snapshot.
            if(!licensesServerReachable) {
                licenseActive = ChartRenderer.isFeatureLicensed(moboSharedPrefs, UIFeature.VALROVO);
            }
            // The flag is written, and a LICENSES_CHANGE redirect requested, only when the value
            // differs from what is stored.
            if(licenseActive != moboSharedPrefs.getBoolean(MelvinorPreference.LICENSE_ACTIVE)) {
                moboSharedPrefs.putBoolean(MelvinorPreference.LICENSE_ACTIVE, licenseActive);
                serviceStateManager.shouldRedirect(Constants.StateChangeReason.LICENSES_CHANGE);
            }
            if(licenseActive) {
                GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
                // Too many recent shutdowns block enabling, but the Wi-Fi checks below still run.
                if (ShutdownTimeHistory.isExceedMaxShutdownFrequency(moboSharedPrefs, globalConfig)) {
                    logger.warn("SWIS exceedMaxRestartFrequency !start");
                } else {
                    logger.warn("License active, enabling secure wi-fi");
                    // Initialises the client and forces ENABLED on, then requests a
                    // LICENSES_CHANGE redirect even if the stored flag did not change.
                    clientContext.initialize();
                    getApplicationContext();
                    boolean serviceStarted = ServiceManager.userCountDeferred;
                    if (!moboSharedPrefs.getBoolean(MelvinorPreference.ENABLED)) {
                        moboSharedPrefs.putBoolean(MelvinorPreference.ENABLED, true);
                    }
                    serviceStateManager.shouldRedirect(Constants.StateChangeReason.LICENSES_CHANGE);
                }
            }

            // Non-Wi-Fi connections return here, skipping both the permission prompt and all
            // network warnings.
            if(networkState.currentType.equals(ConnectionType.WIFI)) {
                //Now check to see if this instance of Wifi should be warned about.
                Context context = appContext;
                // The READ_PHONE_STATE prompt is considered only on a connection change; a
                // configured interval of zero or less turns it off.
                if (trigger.equals(Constants.StateChangeReason.CONNECTION_CHANGE)) {
                    int promptReadPhoneStateIntervalHours = MoboConfigInstance.get().getGlobal().getSwfUiConfig().getPromptReadPhoneStateIntervalHours();
                    if(promptReadPhoneStateIntervalHours <= 0) {
                        logger.debug("Secure: checkReadPhoneState() YML not configured to show");
                    } else if(licenses.isEmpty()){
                        Assertions.checkConditionWithMessage(false, "Should only be called with non-empty list of licenses");
                    } else {
                        boolean needsReadPhoneStatePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
                        logger.warn("Secure: checkReadPhoneState() needsReadPhoneStatePermission={}", needsReadPhoneStatePermission);
                        if(needsReadPhoneStatePermission) {
                            boolean hasCancelled = false;
                            boolean hasLicenseExpiration = false;
                            // Scans every license, so one cancelled license anywhere blocks the
                            // prompt even if another has a verified expiration.
                            for (ProductLicense license : licenses) {
                                if(license.hasVerifiedExpiration()) {
                                    hasLicenseExpiration = true;
                                }
                                if(license.hasCancelledDate()) {
                                    hasCancelled = true;
                                }
                            }
                            logger.warn("Secure: checkReadPhoneState() hasCancelled={}, hasLicenseExpiration={}", hasCancelled, hasLicenseExpiration);
                            if(hasLicenseExpiration && !hasCancelled) {
                                long promptReadPhoneStateLastPromptAtMillis = moboSharedPrefs.getLong(MelvinorPreference.READ_PHONE_STATE_LAST_PROMPT_AT_MILLIS);
                                // Integer division floors to whole hours. For example, 30 hours
                                // ago gives 108,000,000 / 3,600,000 = 30, which passes a 24-hour
                                // interval, while 23.9 hours gives 23, which does not.
                                long hoursSinceLastPrompt = (System.currentTimeMillis()-promptReadPhoneStateLastPromptAtMillis) / (1000*60*60);
                                boolean canPrompt = hoursSinceLastPrompt >= promptReadPhoneStateIntervalHours;
                                logger.warn("Secure: checkReadPhoneState() hoursSinceLastPrompt={}, promptReadPhoneStateIntervalHours={}, canPrompt={}", hoursSinceLastPrompt, promptReadPhoneStateIntervalHours, canPrompt);
                                if(canPrompt) {
                                    // The prompt time is stored before the notification is built,
                                    // so the next prompt waits a full interval.
                                    moboSharedPrefs.putLong(MelvinorPreference.READ_PHONE_STATE_LAST_PROMPT_AT_MILLIS, System.currentTimeMillis());
                                    NotificationManagerCompat nm = NotificationManagerCompat.from(context);
                                    int iconResId = DrawableIds.ic_notification_swf;
                                    GlobalConfig config = MoboConfigInstance.get().getGlobal();
                                    // The inner intent carries the pending action list and is
                                    // wrapped as an extra inside the activity intent that the
                                    // notification opens.
                                    Intent heads_up_notification_intent_extra = new Intent();
                                    heads_up_notification_intent_extra.setAction("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION");
                                    ArrayList<BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION> extras = new ArrayList<>();
                                    extras.add(BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION.LAUNCH_SECURE_WIFI_ACTIVITY_FOR_READ_PHONE_STATE);
                                    heads_up_notification_intent_extra.putExtra("heads_up_notification_intent_extra_action", extras);
                                    heads_up_notification_intent_extra.setPackage(appContext.getPackageName());
                                    Intent headsUpNotificationHandlerIntent = new Intent(appContext, NotificationHandlerActivity.class);
                                    headsUpNotificationHandlerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    headsUpNotificationHandlerIntent.putExtra("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION", heads_up_notification_intent_extra);
                                    // Request code 5 with FLAG_UPDATE_CURRENT replaces the extras
                                    // of an existing pending intent with the same code;
                                    // FLAG_IMMUTABLE stops other apps from altering it.
                                    PendingIntent headsUpNotificationContentIntent = PendingIntent.getActivity(appContext, 5, headsUpNotificationHandlerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                    NotificationCompat.Builder builder = NotificationOverlayManager.createDefaultChannel(appContext);
                                    builder.setContentTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.permissionReadPhoneNotifTitle.name()));
                                    builder.setContentText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.permissionReadPhoneNotifBody.name()));
                                    builder.setContentIntent(headsUpNotificationContentIntent);
                                    builder.setSmallIcon(iconResId);
                                    builder.setAutoCancel(true);
                                    // Priority 2 is NotificationCompat's maximum priority, which
                                    // lets the notification appear as a heads-up; the empty
                                    // vibration pattern and default sound go with it.
                                    builder.setPriority(2);
                                    builder.setVibrate(new long[0]);
                                    builder.setDefaults(Notification.DEFAULT_SOUND);
                                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                                    style.bigText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.permissionReadPhoneNotifBody.name()));
                                    builder.setStyle(style);
                                    // The branding colour is applied only when night mode is not
                                    // active.
                                    if ((appContext.getResources().getConfiguration().uiMode
                                            & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
                                        builder.setColor(Color.parseColor(config.getBrandingConfig().getNotificationIconColorHex()));
                                    }
                                    logger.warn("Secure: Launching read phone state permission heads up");
                                    // The fixed id 2232 makes a repeat prompt replace the previous
                                    // notification rather than stack.
                                    nm.notify(2232, builder.build());
                                }
                            }
                        }
                    }
                }
            } else {
                logger.info("Not wifi, skipping");
                return;
            }
            // Without Wi-Fi permissions the security state cannot come from connection info, so
            // the captive flag recorded by the network state is used instead.
            boolean isWifiUnsecured = !wifiInfoProvider.getCurrentConnectionInfo().isSecure();
            if (!WifiUtils.hasWifiPermissions(getApplicationContext())) {
                isWifiUnsecured = networkState.wasCaptive;
                logger.warn("isWifiUnsecured set from wasCaptive(): {}", isWifiUnsecured);
            }
            // A non-empty SSID ends the check when the store has no key for it. An empty SSID is
            // prompted at most once per 86,400,000 ms, which is 24 hours, measured from
            // LAST_UNLICENSED_PROMPT_MILLS.
            String cachedSSID = wifiSecurityUtils.getLocale();
            //skip wifi warning if SSID is in warning exclusions list
            if (cachedSSID.length() > 0 && !wifiSecurityUtils.hasKey(cachedSSID)) {
                logger.warn("should not warn {}", cachedSSID);
                return;
            }
            //Unsecured wifi times out daily, unless it is a named wifi
            if (cachedSSID.isEmpty() && !PromptChecker.shouldPrompt(moboSharedPrefs, MelvinorPreference.LAST_UNLICENSED_PROMPT_MILLS, 86400000L)) {
                logger.warn("Skipping unsecured wifi prompt for interval");
                return;
            }
            // The captive-portal check applies only in foreground; in background the warning
            // continues even if a portal is still active.
            if (lifecycleHelper.foreground) {
                if (CaptivePortalDetector.isCaptive()) {
                    logger.warn("WiFi still captive, not warning: {}", cachedSSID);
                    return;
                }
            } else {
                logger.warn("Skipping CP, not foreground");
            }
            String ssid = cachedSSID;

            // The security type string is passed to the heads-up so it can describe the network.
            final String CAPABILITIES = wifiInfoProvider.getCurrentConnectionInfo().securityType;
            // actions are the notification's main buttons; extraActions are secondary ones such as
            // do-not-warn.
            ArrayList<BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION> actions = new ArrayList<>();
            ArrayList<BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION> extraActions = new ArrayList<>();

            // Unsecured network: a licensed user gets command 301 broadcast if Wi-Fi privacy is
            // off. An unlicensed user is prompted only with an in-app purchase license.
            if(isWifiUnsecured) {
                if(licenseActive) {
                    boolean wifiPrivacyActive = moboSharedPrefs.getBoolean(MelvinorPreference.WIFI_PRIVACY);
                    if (!wifiPrivacyActive) {
                        sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                                .putExtra("command", 301));
                    }
                } else {
                    if(!hasQualifyingLicense) {
                        return;
                    }
                    boolean isWifiSecured = !isWifiUnsecured;
                    //Show alert to user if CAPABILITIES indicate an unsecured WiFi connection
                    //Only prompt on a connection change or after a captive portal login
                    boolean showAlert = (trigger == Constants.StateChangeReason.CONNECTION_CHANGE || trigger == Constants.StateChangeReason.CAPTIVE_PORTAL_LOGGED_IN);
                    logger.warn("Show unsecured alert: ssid={} subtype={} trigger={}", ssid, CAPABILITIES, trigger);
                    // Named networks are prompted once, until SECURITY_DIALOG_SHOWN is set;
                    // unnamed ones can repeat, limited only by the daily interval above.
                    if (showAlert && (!moboSharedPrefs.getBoolean(MelvinorPreference.SECURITY_DIALOG_SHOWN) || ssid.isEmpty())) {
                        boolean securedWifiPrivacyActive = moboSharedPrefs.getBoolean(MelvinorPreference.WIFI_PRIVACY);
                        // The prompt also needs WIFI_PRIVACY on and the protection service not
                        // running.
                        if (securedWifiPrivacyActive && !isWifiSecured && !serviceStateManager.isRunning()) {
                            eventLogger.trackPurchase("ValroVoIntentService", "01 - Unsecured WiFi prompt", null, -1L);
                            // Only a named SSID marks the dialog as shown, so unnamed networks
                            // keep their daily prompt.
                            if (!ssid.isEmpty()) {
                                //only want to do this once for Named wifi
                                moboSharedPrefs.putBoolean(MelvinorPreference.SECURITY_DIALOG_SHOWN, true);
                            }
                            Intent intent = new Intent(this, UnsecuredWifiNetworkActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Products are attached only when a snapshot supplied them; licenses
                            // are always non-null here.
                            if (productsForClient != null) {
                                GsonJsonParser productParser = MmcClient.jsonMapper;
                                intent.putExtra("mobo_products", new ArrayList<>(productsForClient));
                            }
                            GsonJsonParser licenseParser = MmcClient.jsonMapper;
                            intent.putExtra("mobo_licenses", new ArrayList<>(licenses));
                            intent.putExtra("ssid", ssid);
                            // Up to Android 9 the activity is started directly. Later versions
                            // restrict starting activities from the background, so the intent is
                            // handed to a heads-up notification instead.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                                startActivity(intent);
                            } else {
                                actions.add(BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION.LAUNCH_SECURE_WIFI_ACTIVITY);
                                // The do-not-warn action is offered only once Wi-Fi permissions
                                // allow the SSID to be read.
                                if (!WifiUtils.hasWifiPermissions(getApplicationContext())) {
                                    //User never asked so won't see "do not warn" on first sight
                                    extraActions.clear();
                                } else {
                                    //User has given permission to read SSID, so they
                                    //can now see the "do not warn"
                                    extraActions.add(BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION.ADD_DO_NOT_WARN);
                                }
                                ValroVoHeadsUpNotificationBroadcastReceiver.showValroVoHeadsUp(getApplicationContext(), actions, extraActions, (WifiNetworkManager) wifiSecurityUtils, CAPABILITIES, isWifiSecured, eventLogger,
                                        protectionPolicy.getHeadsUpReceiver(), intent);
                            }
                            // Recording the prompt time feeds the daily limit applied to unnamed
                            // networks.
                            moboSharedPrefs.putLong(MelvinorPreference.LAST_UNLICENSED_PROMPT_MILLS, System.currentTimeMillis());
                        }
                    }
                }
            } else {
                // Secured networks are warned about only when PROTECT_SECURE_WIFIS is on.
                // Do-not-warn and remove-from-auto-secure are always offered as extras.
                if (moboSharedPrefs.getBoolean(MelvinorPreference.PROTECT_SECURE_WIFIS)) {
                    boolean autoAdd = wifiSecurityUtils.getBooleanValue(cachedSSID, wifiInfoProvider.getCurrentConnectionInfo().isSecure());
                    extraActions.add(BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION.ADD_DO_NOT_WARN);
                    extraActions.add(BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION.REMOVE_FROM_AUTO_SECURE);
                    // A licensed user whose network is already auto-added gets no prompt.
                    boolean privacyAdded = licenseActive && autoAdd;
                    //Only prompt on a connection change or after a captive portal login
                    boolean showAlert = (trigger == Constants.StateChangeReason.CONNECTION_CHANGE || trigger == Constants.StateChangeReason.CAPTIVE_PORTAL_LOGGED_IN);
                    if (!privacyAdded && showAlert && !serviceStateManager.isRunning()) {
                        boolean notifyHeadsUp = false;
                        // A licensed user gets auto-secure and VPN actions. An unlicensed user
                        // with an in-app license gets the purchase activity and a prompt
                        // timestamp, and anyone else gets no notification.
                        if (licenseActive) {
                            notifyHeadsUp = true;
                            actions.add(BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION.ADD_TO_AUTO_SECURE);
                            actions.add(BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION.LAUNCH_VPN);
                        } else if (hasQualifyingLicense) {
                            notifyHeadsUp = true;
                            actions.add(BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION.LAUNCH_SECURE_WIFI_ACTIVITY);
                            moboSharedPrefs.putLong(MelvinorPreference.LAST_UNLICENSED_PROMPT_MILLS, System.currentTimeMillis());
                        }
                        if (notifyHeadsUp) {
                            // No activity intent is passed for secured networks, unlike the
                            // unsecured path on Android 10 and later.
                            ValroVoHeadsUpNotificationBroadcastReceiver.showValroVoHeadsUp(getApplicationContext(), actions, extraActions, (WifiNetworkManager) wifiSecurityUtils, CAPABILITIES, !isWifiUnsecured, eventLogger, protectionPolicy.getHeadsUpReceiver(), null);
                        }
                    }
                }
            }
        } else {
            logger.info("Do not proceed with wifi checking due to lack of any local licenses.");
        }
    }

}

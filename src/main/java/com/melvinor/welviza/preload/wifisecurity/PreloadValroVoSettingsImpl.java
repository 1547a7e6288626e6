/*
 * Extends the Secure Wi-Fi settings activity with recovery from carrier billing failures,
 * disclosure links and in-app web pages. Carrier client failures arrive through handleException.
 * It either shows a carrier hub prompt, or it sets carrierHubFixPending, makes sure
 * READ_PHONE_STATE is granted and then shows the upgrade dialog. onPermissionGranted, onCancel and
 * onActivityResult pick up that pending state and re-run onResume. onPurchaseFinished moves failed
 * premium carrier purchases to the Play Store method when a license of the type remembered by
 * onClick exists there. buildLinkedText turns placeholder tags into clickable spans that lead to
 * openWebConnection. That method opens either an external viewer or a WebViewFragment, which is
 * tracked so the back key can remove it.
 */
package com.melvinor.welviza.preload.wifisecurity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melvinor.boost.valrovo.R;
import com.melvinor.welviza.preload.smf.AndroidSmfManager;
import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;
import com.velledex.cacheengine.permissions.PermissionManagerFactoryInstance;
import com.velledex.cacheengine.vpn.VpnSetupWizardActivity;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.common.billing.provider.smf.SmfError;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.common.billing.utilities.smf.SmfSystemCode;
import com.velledex.common.billing.utilities.smf.SmfUtils;
import com.velledex.common.config.ExternalLinks;
import com.velledex.common.config.MoboAccountInfo;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.smf.MccMncBrandsConfig;
import com.velledex.common.config.smf.SSWFWebConfig;
import com.velledex.common.config.smf.SSWFWebConfig.SmfWebConnections;
import com.velledex.common.manager.ServiceType;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.UIFeature;
import com.velledex.utilities.logging.MoboLogger;
import com.evdaro.ms.smf.exceptions.ClientException;

import app.valrovo.ui.CarrierHubPromptTask;
import app.valrovo.ui.DnsWebFragment;
import app.valrovo.ui.FaqClickListener;
import app.valrovo.ui.LaunchSettingsClickListener;
import app.valrovo.ui.SmfUpgradeDialogTask;
import app.preferences.Assertions;
import app.preferences.PreferenceResolver;
import app.preferences.Callback;
import app.wifisecurity.ui.WebViewFragment;
import app.permissions.PermissionChecker;
import app.permissions.PermissionFactory;
import app.wifi.vpn.prompt.WifiBoostVpnHandler;
import app.billing.ProductManager;
import app.billing.RestoreListener;
import app.billing.provider.BillingProvider;
import app.billing.product.ProductSnapshot;
import app.billing.product.ServiceValidationListener;
import billing.smf.provider.SmfBrandHelper;
import app.preferences.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Secure Wi-Fi settings screen for the preloaded build, adding carrier (SMF) billing handling,
 * disclosure links and in-app web views.
 */
public class PreloadValroVoSettingsImpl extends ValroVoSettings implements DialogInterface.OnCancelListener, WebViewFragment.WebViewCallback {

    /**
     * Shared by every instance; the outer class's own logger is used separately in
     * promptForLocationPermission.
     */
    public static Logger logger = MoboLogger.INSTANCE.getLogger(PreloadValroVoSettingsImpl.class.getName());
    /**
     * Set only by openWebConnection when a web view fragment is shown, and cleared by
     * dismissWebView; dismissWebView does nothing while it is false.
     */
    public boolean webViewShown;
    /**
     * License type of the most recent purchase attempt, taken from a license button in onClick or
     * from the LICENSE_TO_PURCHASE extra. onPurchaseFinished uses it to check whether the Play
     * Store offers the same type; it keeps its old value when a click finds no license.
     */
    public LicenseType licenseTypeToPurchase = null;
    /**
     * Turned on in onCreate only when the brand config reports a partner legal website;
     * enablePrivacyLinks shows nothing while it is false.
     */
    public boolean privacyLinksEnabled = false;
    /**
     * Non-null while a terms or do-not-sell page is on screen; onKeyDown checks this field, not
     * webViewShown, to decide whether back closes the page.
     */
    public WebViewFragment webViewFragment = null;
    /**
     * Holds the carrier ClientException that started a pending carrier hub fix; it is cleared when
     * the user returns from one of the carrier client dialogs.
     */
    public ClientException clientException = null;
    /**
     * Link set read once at construction; FAQ, privacy policy and terms URLs all come from here,
     * and an empty privacy policy URL changes how buildLinkedText places the terms link.
     */
    public ExternalLinks externalLinks;
    public SSWFWebConfig sswfWebConfig;

    /**
     * Reads both link configs eagerly, so the global config instance must already be available
     * when the activity is instantiated.
     */
    public PreloadValroVoSettingsImpl() {
        super();
        this.externalLinks = MoboConfigInstance.get().getGlobal().getExternalLinks();
        this.sswfWebConfig = MoboConfigInstance.get().getGlobal().getSswfWebConfig();
    }

    /* Purchase Section */

    @Override
    public boolean shouldLaunchSetupWizard() {
        // Opens the setup wizard only when the wizard says it should show and the main UI has
        // never been shown with a license. Returns true once the wizard is started and false when
        // nothing was launched.
        logger.warn("WIZ: shouldLaunchSetupWizard");

        if (VpnSetupWizardActivity.shouldShowWizard(getApplicationContext(), serviceConfig, preferenceService)
                && !preferenceService.getBoolean(MelvinorPreference.MAIN_UI_SHOWN_WITH_LICENSE)) {

            //The intent that launched this activity
            final Intent intent = getIntent();
            final Intent wizardIntent = new Intent(this, serviceManager.getSetupWizardActivityClass());

            // The enable_and_close flag defaults to false when the launching intent does not carry
            // it, so the wizard always receives an explicit value.
            if (intent != null) {
                //Pass the enable and close flag on to the wizard
                wizardIntent.putExtra("enable_and_close", intent.getBooleanExtra("enable_and_close", false));
            }

            //Launch the wizard
            startActivity(wizardIntent);
            return true;
        }
        return false;
    }

    /**
     * Static and given the activity explicitly so that the location dialog's anonymous listeners
     * can call it. The package URI form is what the application details settings action expects to
     * pick this app's page.
     */
    public static void openAppDetailsSettings(PreloadValroVoSettingsImpl impl) {
        // open this app's page in the system settings
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", impl.getPackageName(), null));
        impl.startActivity(intent);
    }

    /**
     * Reports true only when the launching intent carries setup_wizard_done set to true; a missing
     * extras bundle or a missing key both count as not done.
     */
    @Override
    public boolean isSetupWizardDone() {
        boolean result = false;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null && extras.getBoolean("setup_wizard_done", false)) {
            //The setup wizard has already completed
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything below relies on the superclass having created the toolbar and brandConfig
        // first.
        super.onCreate(savedInstanceState);
        List<MoboAccountInfo> moboAccountInfoList = MoboConfigInstance.get().getGlobal().getAccountInfoConfig()
                .getMoboAccountInfoList();
        logger.debug("Owners Account Type: {}", moboAccountInfoList);

        // Scale the launcher icon down for use as the toolbar navigation icon
        Drawable launcherIcon = getResources().getDrawable(R.drawable.ic_launcher);
        // The cast assumes ic_launcher resolves to a BitmapDrawable; a vector or adaptive drawable
        // would throw ClassCastException here.
        Bitmap bitmap = ((BitmapDrawable) launcherIcon).getBitmap();
        // Scales to 70% with filtering and truncates each side. For example, a 144x144 icon gives
        // 144 * 0.7 = 100.8, which becomes a 100x100 navigation icon.
        BitmapDrawable navigationIcon = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(bitmap, (int) (launcherIcon.getIntrinsicWidth() * 0.7),
                        (int) (launcherIcon.getIntrinsicHeight() * 0.7), true));
        toolbar.setNavigationIcon(navigationIcon);
        setSupportActionBar(toolbar);
        if (brandConfig.isPartnerLegalWebsite()) {
            privacyLinksEnabled = true;
        }
    }

    /**
     * Handles only the two carrier client dialog request codes; any other result is only logged
     * and is not forwarded to the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        logger.warn("smf upgrade: onActivityResult: requestCode: {}, resultCode: {}",
                requestCode, resultCode);

        if (requestCode == AndroidSmfManager.SMF_CLIENT_DIALOG.CLIENT_MISSING_DISABLED_DIALOG_ACTIVITY_RESULT.getValue()
                || requestCode == AndroidSmfManager.SMF_CLIENT_DIALOG.CLIENT_PERMISSION_DIALOG_ACTIVITY_RESULT.getValue()) {
            logger.warn("smf upgrade: returning from client missing dialog to fix carrier hub: {}",
                    requestCode);
            // Clears the pending fix and the stored exception so the next resume does not reopen
            // the carrier hub flow.
            carrierHubFixPending = false;
            clientException = null;
            refreshOnResume = true;
            reloadLicenses = true;
            // Stamps the plan verification time with now before refreshing the service config.
            // onResume is called directly so the resume logic re-runs with the reload flags set,
            // without waiting for a lifecycle resume.
            preferenceService.putLong(MelvinorPreference.SERVICE_PLAN_VERIFY_DATE, System.currentTimeMillis());
            serviceConfig.refresh();
            onResume();
        } else {
            logger.warn("returning from: {}", requestCode);
        }
    }

    /**
     * Reacts only to READ_PHONE_STATE, and the argument must not be null. When handleException
     * left a carrier hub fix pending, the grant continues straight to the upgrade dialog;
     * otherwise it just reloads licenses and state.
     */
    @Override
    public void onPermissionGranted(String phonePermissionRequestType) {
        if (phonePermissionRequestType.equals("android.permission.READ_PHONE_STATE")) {
            if (carrierHubFixPending) {
                logger.warn("smf frameworkclient: granted RPS:");
                runOnUiThread(new SmfUpgradeDialogTask(this, this));
            } else {
                reloadLicenses = true;
                reloadState();
            }
        }
    }

    /**
     * Acts only on a SmfWrappedException whose inner exception is a ClientException; a wrapper
     * around anything else is logged and goes no further. Non-wrapped exceptions go to the
     * superclass.
     */
    @Override
    public void handleException(Exception e) {
        if (e instanceof SmfWrappedException) {
            SmfWrappedException wrappedException = (SmfWrappedException) e;
            logger.warn("smf client: UI caught SmfWrappedException with: {}",
                    wrappedException.getInnerException());

            if (wrappedException.getInnerException() instanceof ClientException){
                ClientException clientException = (ClientException) wrappedException.getInnerException();
                // Under the MAG brand override the custom carrier hub prompt is shown and no fix
                // is marked pending, so permission and cancel callbacks will not resume this flow.
                if (StringUtils.areEqual(MoboConfigInstance.get().getGlobal().getMccMncBrandsConfig().getBrandOverride(),
                        MccMncBrandsConfig.SMF_BRANDS.MAG.name())){
                    logger.warn("launchCustomCarrierHubDialog");
                    runOnUiThread(new CarrierHubPromptTask(this, this));
                } else {
                    logger.warn("smf frameworkclient:: swfsettings handling client exception: {}", clientException);
                    carrierHubFixPending = true;
                    this.clientException = clientException;

                    // Fails fast with NullPointerException if no permission factory is registered,
                    // and with ClassCastException if the registered factory is not a
                    // PermissionFactory.
                    Objects.requireNonNull((PermissionFactory) PermissionManagerFactoryInstance.INSTANCE.getFactory());
                    PermissionChecker permissionChecker = new PermissionChecker(this);
                    // Without READ_PHONE_STATE the upgrade dialog is deferred. onPermissionGranted
                    // opens it once the grant arrives, because carrierHubFixPending is already
                    // true.
                    if (!permissionChecker.isPermissionGranted("android.permission.READ_PHONE_STATE")) { // request READ_PHONE_STATE
                        logger.warn("smf requires RPS, launch dialog");
                        launchPhoneStatePermissionDialog();
                    } else {
                        runOnUiThread(new SmfUpgradeDialogTask(this, this));
                        logger.warn("smf has RPS, launch carrier hub dialog");
                    }
                }
            }
        } else {
            super.handleException(e);
        }
    }

    /**
     * Runs after the superclass has finished its own billing setup. On an OK response it may start
     * a purchase that was requested through the launch intent's LICENSE_TO_PURCHASE extra.
     */
    @Override
    public void onBillingSetupFinished(BillingResponse billingResponse) {
        super.onBillingSetupFinished(billingResponse);
        logger.debug("onBillingSetupFinished response={}", billingResponse);
        if (billingResponse == BillingResponse.BILLING_RESPONSE_RESULT_OK) {
            Bundle bundle = getIntent().getExtras();
            logger.warn("bundle is null? " + (bundle == null));

            if (bundle != null) {
                licenseTypeToPurchase = (LicenseType) bundle.getSerializable("LICENSE_TO_PURCHASE");
                // Needs the superclass's loaded licenses; the first license whose type matches is
                // purchased, and later matches are ignored.
                if (licenseTypeToPurchase != null && licenses != null) {
                    logger.warn("licenseTypeToPurchase: " + licenseTypeToPurchase.name() +
                            ", licenses is null? " + (licenses == null));
                    for (ProductLicense license : licenses) {
                        if (license.getLicenseType() == licenseTypeToPurchase) {
                            // consume the extra before starting the purchase
                            getIntent().removeExtra("LICENSE_TO_PURCHASE");
                            purchaseLicense(license, null);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the license type tied to the clicked view before the default click handling runs, so
     * that onPurchaseFinished knows which type to look for on another billing method.
     */
    @Override
    public void onClick(View v) {
        try {
            // The view's tags must hold the service id and the license type as strings; a view
            // without them yields nulls that are passed to findLicense.
            ProductLicense license = findLicense((String)v.getTag(R.string.license_service_id),
                    (String)v.getTag(R.string.license_type));
            if (license != null){
                licenseTypeToPurchase = license.getLicenseType();
            } else {
                logger.error("can't find license to purchase: serviceID: {}, type: {}",
                        (String)v.getTag(R.string.license_service_id),
                        (String)v.getTag(R.string.license_type));

            }
        } catch (IndexOutOfBoundsException e){
            // ignored; the default click handling below still runs
        }
        // Runs on every path, including a lookup that threw IndexOutOfBoundsException.
        super.onClick(v);
    }

    /**
     * Cancelling a dialog while a carrier hub fix is pending re-runs onResume, so the screen
     * reloads instead of staying blank.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (carrierHubFixPending) {
            onResume();
        }
        logger.warn("Smf upgrade: onCancel received: {}");
    }

    @Override
    public ProductManager getValroVoProductManager() {
        return productManagers.getProductManager(ProductCategory.SECURE_WIFI);
    }

    /**
     * Starts restoring purchases on a background pool and arms a watchdog that runs after the
     * configured license load timeout. The license argument is not read.
     */
    @Override
    public void checkServicePlan(ProductLicense license) {
        logger.warn("checkServicePlan");
        long timeoutMS = MoboConfigInstance.get().getGlobal().getBillingConfig().getLoadLicenseTimeoutMS();
        final PreloadValroVoSettingsImpl impl = this;
        ScheduledExecutorService scheduledExecutor = null;

        // Two threads let the restore task and the delayed watchdog run independently of each
        // other.
        scheduledExecutor = Executors.newScheduledThreadPool(2);
        final Future future = scheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                logger.warn("restorePurchases");
                // Only the first billing provider is started here; the iterator is handed on to
                // RestoreListener along with the product manager and this screen. With no
                // providers, nothing is restored.
                Iterator providers = productManager.billingProviders.values().iterator();
                if (providers.hasNext()) {
                    ((BillingProvider) providers.next()).restorePurchases(new RestoreListener(productManager, impl, providers));
                }
            }
        });

        // The future completes as soon as restorePurchases returns, so the watchdog covers only
        // that call's own run time. For example, with a 30000 ms timeout and a call still blocked
        // after 30 s, the task is interrupted and onRestorePurchasesTimeout runs; if the call
        // returned earlier, only the log line is written.
        scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                logger.warn("restorePurchases timed out");
                if (!future.isDone()) {
                    future.cancel(true);
                    onRestorePurchasesTimeout();
                }
            }
        }, timeoutMS, TimeUnit.MILLISECONDS);
        // Shutting down after scheduling stops new work, but the submitted task and the delayed
        // watchdog still run by the scheduled executor's default shutdown policy, and the threads
        // end once both finish.
        scheduledExecutor.shutdown();
        logger.warn("checkServicePlan complete");
    }

    @Override
    public boolean isServicePlanLicense(ProductLicense license) {
         return license.getLicenseType().equals(LicenseType.SERVICE_PLAN) || license.getLicenseType().equals(LicenseType.SOC_SERVICE_PLAN);
    }

    /**
     * Intercepts only ERROR and NO_FUNDS results when the product manager offers the premium
     * carrier billing method; in those cases it shows its own dialog and returns without calling
     * the superclass. All other results, and an IllegalStateException raised here, fall through to
     * the superclass.
     */
    @Override
    public void onPurchaseFinished(BillingResponse billingResponse, List<ProductLicense> licenses) {
        try {
            if (productManager != null &&
                    billingResponse != null &&
                    productManager.getBillingMethods().contains(ProductBillingMethod.SPRINT_PREMIUM_SERVICE)) {
                if (billingResponse == BillingResponse.BILLING_RESPONSE_RESULT_ERROR ||
                        billingResponse == BillingResponse.BILLING_RESPONSE_RESULT_NO_FUNDS) {
                    logger.warn("onPurchaseFinished, billingMethod: " + productManager.getBillingMethods() +
                            ", response: " + billingResponse.name());
                    // Resets the billing client and clears purchaseInProgress before any dialog is
                    // shown, so the user can try again.
                    resetBillingClient();
                    purchaseInProgress = false;
                    SmfSystemCode errorSystemCode = SmfUtils.parseSystemCode(billingResponse.getSystemCode());
                    logger.debug("errorSystemCode: " + errorSystemCode);
                    boolean googleLicenseFound = false;
                    // Switching method is offered only for a MAKE_PAYMENT_ON_ACCOUNT system code
                    // or a NO_FUNDS response. For example, a NO_FUNDS result with a Play Store
                    // license of the same type available stores the GOOGLE_PLAY_STORE method and
                    // shows the unable-to-process dialog carrying that license type.
                    if (errorSystemCode == SmfSystemCode.MAKE_PAYMENT_ON_ACCOUNT ||
                            billingResponse == BillingResponse.BILLING_RESPONSE_RESULT_NO_FUNDS) {

                        // Walks the supported billing method names and stops at the first Play
                        // Store entry that has a license of licenseTypeToPurchase.
                        for (String billingMethod : MoboConfigInstance.get().getGlobal().getSupportedBillingMethods().values()) {
                            if (billingMethod.equals(ProductBillingMethod.GOOGLE_PLAY_STORE.name()) &&
                                    productManager.isLicenseAvailable(ProductBillingMethod.GOOGLE_PLAY_STORE, licenseTypeToPurchase)) {
                                preferenceService.putString(MelvinorPreference.BILLING_METHOD, billingMethod);
                                logger.warn("billing method set to google. billingMethod: " +
                                        preferenceService.getString(MelvinorPreference.BILLING_METHOD));
                                googleLicenseFound = true;
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("LICENSE_TO_PURCHASE", licenseTypeToPurchase);
                                String message = getString(R.string.secure_wifi_unable_to_process_text);
                                String title = getString(R.string.secure_wifi_title);
                                String buttonLabel = getString(android.R.string.ok);
                                showMessageDialog(title, message, buttonLabel, true, true, bundle);
                                break;
                            }
                        }
                        // When no Play Store license matches, the carrier's own message is shown
                        // inside the generic error placeholder string instead.
                        if (!googleLicenseFound) {
                            logger.warn("NO GPS license available after purchase failure launching Error dialog");
                            String message = String.format(getString(R.string.error_placeholder), billingResponse.getMessage());
                            showMessageDialog(getString(R.string.secure_wifi_title), message,
                                    getString(R.string.dismiss), false, false, null);
                        }

                    } else {
                        String message = String.format(getString(R.string.error_placeholder), billingResponse.getMessage());
                        showMessageDialog(getString(R.string.secure_wifi_title), message, getString(R.string.dismiss), false, false, null);
                    }
                    return;

                }
            }
        } catch (IllegalStateException e) {
            logger.error("error " + e);
        }
        super.onPurchaseFinished(billingResponse, licenses);
    }

    @Override
    public void onLicenseChanged(ProductLicense license) {
        super.onLicenseChanged(license);
    }

    /**
     * Prompts only when the BONDING feature is not displayed, the carrier brand helper says
     * location is required, and the permission is still needed.
     */
    @Override
    public void promptForLocationPermission() {
        if (!MoboConfigInstance.get().getGlobal().getFeatureUI()
                .isFeatureDisplayed(UIFeature.BONDING) &&
                SmfBrandHelper.requiresLocationPermission(preferenceService)) {
            if (needsLocationPermission(true)){
                ValroVoSettings.logger.warn("prompt for location permission");
                launchLocationPermissionSettingDialog(null);
            }
        }
    }

    @Override
    public boolean useProductDescForMoreInfo() {
        return brandConfig.isAlwaysUseProductDescForMoreInfo();
    }

    /**
     * Finishes the activity only for the proxy service type when the first-order item is chosen.
     * Every selection is reported as consumed, so the superclass never sees it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (serviceManager.getServiceType() == ServiceType.PROXY &&
                item.getOrder() == 0) {
            finish();
        }
        return true;
    }

    /**
     * Points each attached WebViewFragment, including a DnsWebFragment, back at this activity as
     * its callback, including fragments the fragment manager attaches again after the activity is
     * recreated.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof WebViewFragment)
            ((WebViewFragment) fragment).callback = this;
    }


    // Disclosures Section
    @Override
    public void enableFaqs() {
        // Shows the FAQ row only when an FAQ URL is configured. The visibility check means
        // repeated calls do not reapply the text or listeners.
        if (!externalLinks.getFaqs().isEmpty()) {

            View faqsView = rootView.findViewById(R.id.faqs_view);

            if (faqsView.getVisibility() != View.VISIBLE) {
                logger.warn("enableFaqs");
                faqsView.setVisibility(View.VISIBLE);
                TextView txtFaqs = faqsView.findViewById(R.id.txt_faqs);
                txtFaqs.setClickable(true);
                txtFaqs.setText(Html.fromHtml(getString(R.string.faqs_txt)));
                txtFaqs.setMovementMethod(LinkMovementMethod.getInstance());
                txtFaqs.setOnClickListener(new FaqClickListener(this));
            }
        }
    }

    /**
     * Shows the privacy row once, guarded by the same visibility check. Each view gets both link
     * movement for spans inside its HTML and a whole-view click listener mapped to one web
     * connection.
     */
    @Override
    public void enablePrivacyLinks() {
        if (privacyLinksEnabled) {
            View privacyLayout = rootView.findViewById(R.id.privacy_layout);

            if (privacyLayout.getVisibility() != View.VISIBLE) {
                logger.warn("enablePrivacyLinks");
                privacyLayout.setVisibility(View.VISIBLE);
                TextView privacyCenterView = privacyLayout.findViewById(R.id.privacy_center_view);
                privacyCenterView.setClickable(true);
                privacyCenterView.setText( Html.fromHtml(getString(R.string.privacy_center_txt)));
                privacyCenterView.setMovementMethod(LinkMovementMethod.getInstance());
                privacyCenterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openWebConnection(SmfWebConnections.PRIVACY_CENTER);
                    }
                });

                TextView privacyNoticeTxt = privacyLayout.findViewById(R.id.privacy_notice_view);
                privacyNoticeTxt.setClickable(true);
                privacyNoticeTxt.setText( Html.fromHtml(getString(R.string.privacy_notice_txt)));
                privacyNoticeTxt.setMovementMethod(LinkMovementMethod.getInstance());
                privacyNoticeTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openWebConnection(SmfWebConnections.PRIVACY_NOTICE);
                    }
                });

                TextView donotsellTxt = privacyLayout.findViewById(R.id.do_not_sell_view);
                donotsellTxt.setClickable(true);
                donotsellTxt.setText( Html.fromHtml(getString(R.string.do_not_sell_txt)));
                donotsellTxt.setMovementMethod(LinkMovementMethod.getInstance());
                // Do-not-sell opens in an in-app web view fragment, unlike the center and notice
                // links, which go to an external viewer through openWebConnection.
                donotsellTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openWebConnection(SmfWebConnections.DO_NOT_SELL);
                    }
                });
            }

        }
    }

    @Override
    public void activateProblemReport() {
        // Shown when either the global config or the user's preference enables problem reports.
        // The visibility check prevents a second listener from being attached.
        if (MoboConfigInstance.get().getGlobal().isEnableProblemReport() ||
                preferenceService.isProblemReportEnabled()) {
            View problemReportLayout = rootView.findViewById(R.id.prepaid_problem_report);

            if (problemReportLayout.getVisibility() != View.VISIBLE) {
                logger.warn("prepaid: activateProblem report");
                problemReportLayout.setVisibility(View.VISIBLE);
                problemReportLayout.setOnClickListener(new LaunchSettingsClickListener(this));
            }
        }
    }
    /**
     * Resources are resolved on the calling thread, and the dialog is posted to the UI thread, so
     * this can be called from a background callback. The dialog gets an empty bundle.
     */
    @Override
    public void onNotAuthorizedForPurchase(boolean isCorporate) {
        logger.warn("NOT AUTHORIZED FOR PURCHASE, isCorporateAccount: {}", isCorporate);

        final String title = getResources().getString(R.string.not_authorized_for_purchase_title);
        final String okLabel = getResources().getString(R.string.ok);
        String body;
        if(isCorporate){
            body = getResources().getString(R.string.not_authorized_for_purchase_business_acct_body);
        } else {
            body = getResources().getString(R.string.not_authorized_for_purchase_consumer_acct_body);
        }

        final String bodyText = body;
        final Bundle bundle = new Bundle();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessageDialog(title, bodyText, okLabel, true, true,
                        bundle);
            }});
    }

    /**
     * Recovery runs on a new background thread because resetting the client and fetching products
     * block. Its outcome is reported through onPurchaseFinished from that thread, not from the UI
     * thread.
     */
    @Override
    public void onClientSyncIssue() {
        logger.warn("ValroVoSettings clientProvider sync issue detected");
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                // A successful reset is followed by a forced product fetch. At least one license
                // reports OK with those licenses, zero licenses reports ERROR, and a failed reset
                // also reports ERROR with no licenses.
                if (productManager.resetClient()) {
                    logger.warn("Client reset due to sync issue");
                    try {
                        ProductSnapshot validationResult = productManager.getProductHolder(true,
                                (ServiceValidationListener) validationListener);
                        if (validationResult.getLicenseCount() > 0) {
                            onPurchaseFinished(BillingResponse.BILLING_RESPONSE_RESULT_OK, validationResult.licenses);
                        } else {
                            onPurchaseFinished(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
                        }
                    } catch (SmfWrappedException e) {
                        // Carrier client failures during the fetch go to handleException, which
                        // posts its dialogs through runOnUiThread.
                        handleException(e);
                    }
                } else {
                    onPurchaseFinished(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
                }
            }});
    }

    @Override
    public void unableToValidateService(String title, String carrierNumber, String customerNumber) {
        logger.warn("unableToValidateService");

        // Shows the custom carrier hub prompt only for an invalid-client error that also has a
        // prompt header configured for the brand; all other validation failures are only logged.
        if (SmfError.SmfKnownError.INVALID_CLIENT_ERROR.isMatchingError(carrierNumber, title) &&
                !StringUtils.isEmpty(brandConfig.getCarrierHubPromptHeader())){
            logger.warn("launchCustomCarrierHubDialog");
            runOnUiThread(new CarrierHubPromptTask(this, this));
        }
    }

    @Override
    public void showProductDescription(ProductForClient product) {
        // Nothing is shown for a null product.
        if (product != null) {
            String unlicensedLongDesc = getString(R.string.unlicensed_desc_override);
            // The override text is used only when it is non-empty and the license status view is
            // hidden. For example, an empty override, or a visible status view, both fall back to
            // the product's short description.
            if (unlicensedLongDesc.isEmpty() || licenseStatusView.getVisibility() == View.VISIBLE) {
                // Fall back to the product description when there is no override or the status view is showing
                unlicensedLongDesc = product.getShortDescription();
            }
            SpannableStringBuilder moreInfo = buildLinkedText(unlicensedLongDesc);
            ((TextView) findViewById(R.id.wifi_description_nosub)).setText(formatDescription(moreInfo));
            ((TextView) findViewById(R.id.wifi_description_nosub)).setMovementMethod(LinkMovementMethod.getInstance());

            // With the brand's always-product-description option, the more-info view gets its own
            // spannable built from the short description; otherwise it shows the same spannable as
            // the description above it.
            if (brandConfig.isAlwaysUseProductDescForMoreInfo()) {
                moreInfo = buildLinkedText(product.getShortDescription());
                ((TextView) findViewById(R.id.wifi_description_moreinfo)).setText(formatDescription(moreInfo));
            } else {
                ((TextView) findViewById(R.id.wifi_description_moreinfo)).setText(formatDescription(moreInfo));
            }
            ((TextView) findViewById(R.id.wifi_description_moreinfo)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * When preferences changed and the service is a VPN, the revoked flag and the handler's last
     * prompt time are cleared before the superclass enables the service.
     */
    @Override
    public void setServiceEnabled(boolean sharedPrefsChanged) {
        if (sharedPrefsChanged &&
                serviceManager.getServiceType() == ServiceType.VPN){
            preferenceService.putBoolean(MelvinorPreference.VPN_REVOKED, false);
            WifiBoostVpnHandler.lastVpnPromptTime = 0;
        }
        super.setServiceEnabled(sharedPrefsChanged);
    }


    @Override
    public void onConsentAccepted() {
        // Clear the VPN revoked and user cancelled flags
        preferenceService.putBoolean(MelvinorPreference.VPN_REVOKED, false);
        // These resets happen before the superclass handles the consent.
        preferenceService.putBoolean(MelvinorPreference.VPN_USER_CANCELLED, false);
        WifiBoostVpnHandler.lastVpnPromptTime = 0;
        super.onConsentAccepted();
    }

    /**
     * This and the next two dialogs are shown only when suppressLicenseDialogs returns false.
     */
    @Override
    public void launchLicenseLoadErrorDialog() {
        logger.error("launchLicenseLoadErrorDialog");
        if (!suppressLicenseDialogs()) {
            super.launchLicenseLoadErrorDialog();
        }
    }

    @Override
    public void showNoLicensesDialog() {
        logger.error("showNoLicensesDialog");
        if (!suppressLicenseDialogs()) {
            super.showNoLicensesDialog();
        }
    }

    @Override
    public void showLicensesUnavailableDialog() {
        logger.error("showNoLicensesDialog");
        if (!suppressLicenseDialogs()) {
            super.showLicensesUnavailableDialog();
        }
    }

    /**
     * Builds the location rationale dialog and records the prompt time as soon as it is shown,
     * whichever button the user picks later.
     */
    @Override
    public void launchLocationPermissionSettingDialog(final Callback<Void> callback) {
        logger.warn("Q: launchLocationPermissionSettingDialog");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final String title = this.getString(R.string.permission_dialog_title);
        String message = String.format(this.getString(R.string.location_permission_dialog_message),
                CacheUtilities.getApplicationName(this));
        // API 29 adds the always-allow note; API 30 and above add the _android_r variant; earlier
        // versions get the base message only.
        if (Build.VERSION.SDK_INT >= 29){
            if (Build.VERSION.SDK_INT < 30){
                message = message.concat(this.getString(R.string.location_permission_dialog_always_allow_message));
            } else {
                message = message.concat(this.getString(R.string.location_permission_dialog_always_allow_message_android_r));
            }
        }
        // Read once when the dialog is built, so the OK button acts on the denial state at that
        // moment, not at click time.
        final boolean permDenied = preferenceService.getBoolean(MelvinorPreference.FINE_LOCATION_PERMISSION_DENIED);
        builder.setMessage(Html.fromHtml(message)).setTitle(title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // prompt user to grant location permission
                        if (permDenied){
                            logger.warn("Perm: user denied location permission open settings");
                            openAppDetailsSettings(PreloadValroVoSettingsImpl.this);
                        } else {
                            logger.warn("PreloadSecurewWifi: ACCESS_FINE_LOCATION");

                            // From API 30 the OK button opens the app's settings page instead of
                            // requesting the permission at runtime.
                            if (Build.VERSION.SDK_INT >= 30){
                                openAppDetailsSettings(PreloadValroVoSettingsImpl.this);
                            } else {
                                requestPermission("android.permission.ACCESS_FINE_LOCATION");
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the cancel button invokes the callback; OK never calls it, and a
                        // null callback is allowed.
                        if (callback != null) {
                            callback.callback(null);
                        }
                    }
                });
        builder.create().show();
        preferenceService.putLong(MelvinorPreference.LAST_LOCATION_PERMISSION_PROMPT_MILLS, System.currentTimeMillis());
    }
    /**
     * A back press while a web view fragment is set closes that page and consumes the event; every
     * other key, and back with no page, goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (null != this.webViewFragment) {
                        dismissWebView();
                        return true;
                    }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does nothing unless webViewShown is true; after removing the fragment both tracking fields
     * are reset, so the next back press is handled normally.
     */
    public void dismissWebView() {
        if (webViewShown) {
            if (null != this.webViewFragment) {
                FragmentManager fm = getSupportFragmentManager();
                fm.beginTransaction().remove(this.webViewFragment).commit();
            }
            this.webViewFragment = null;
            this.webViewShown = false;
        }
    }

    /**
     * A change to the disabled billing methods key, compared without case, starts a fresh instance
     * of this same activity class; that key is not passed to the superclass, and this instance is
     * not finished here.
     */
    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        if (key.equalsIgnoreCase(MelvinorPreference.DISABLED_BILLING_METHODS.getKey())) {
            logger.warn("on Smf Disabled pref change: {} restarting UI");
            Intent intent = new Intent(this, this.getClass());
            this.startActivity(intent);
        } else{
            super.onSharedPreferenceChanged(sharedPreferences, key);
        }
    }

    /**
     * FAQs and privacy policy use URLs from ExternalLinks, and the privacy center and notice use
     * the enum's own URL; all four open in an external viewer. Terms and do-not-sell load into a
     * WebViewFragment inside the main settings layout.
     */
    public final void openWebConnection(SmfWebConnections connection) {

        switch (connection) {
            case FAQS:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(externalLinks.getFaqs())));
                break;

            case PRIVACY_POLICY:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(externalLinks.getPrivacyPolicy())));
                break;

            case PRIVACY_CENTER:
            case PRIVACY_NOTICE:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getUrl())));
                break;
            case DO_NOT_SELL:
            case TERMS_AND_CONDITION:
                View fragmentView = findViewById(R.id.secure_wifi_settings_main_layout);
                String urlToLoad = null;

                if (connection.equals(SmfWebConnections.TERMS_AND_CONDITION)) {
                    // A new fragment replaces any earlier reference, and webViewShown is set
                    // afterwards so the back key and dismissWebView can remove it.
                    webViewFragment = new WebViewFragment();
                    urlToLoad = externalLinks.getTermsAndConditions();
                } else if (connection.equals(SmfWebConnections.DO_NOT_SELL)) {
                    webViewFragment = new DnsWebFragment();
                    urlToLoad = sswfWebConfig.getUrlDoNotSell();
                } else {
                    Assertions.checkConditionWithMessage(false, "Only Terms and Conditions and Do No Sell Should launch web view:"+connection.name());
                }

                WebViewFragment.showInFragment(this, fragmentView, this.webViewFragment, urlToLoad, "web_view_fragment_tag");
                logger.warn("WebView: start fragment webview: ");
                this.webViewShown = true;
                break;
        }
    }

    /**
     * Replaces the more and view placeholder tags with localized link text, renders the HTML, and
     * attaches click spans where that text appears. For example, if learn_more were "Learn more",
     * "Stay safe <more/>" becomes "Stay safe Learn more" and gets a span over positions 10 to 20.
     */
    public final SpannableStringBuilder buildLinkedText(String description) {
        String learnMore = getString(R.string.learn_more);
        String viewTerms = getString(R.string.license_terms_conditions_policy);
        description = description.replace("<more/>", learnMore);
        description = description.replace("<view/>", viewTerms);
        SpannableStringBuilder ssb = (SpannableStringBuilder) Html.fromHtml(description);

        // The index is taken from the rendered plain text of the same HTML, so it matches
        // character positions in ssb; only the first occurrence of each phrase is linked.
        int index = Html.fromHtml(description).toString().indexOf(learnMore);
        if (index != -1) {
            ssb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    analytics.trackEvent(
                            "ValroVoSettings",
                            "2.32 - SWF Screen - Learn more",
                            null,
                            -1L);
                    // The dialog reads currentProduct when the link is tapped, not when the text
                    // is built.
                    showMessageDialog("About Secure Wi-Fi", currentProduct.getLongDescription(), getResources().getString(R.string.dismiss), false, false, null);
                }
            }, index, index + learnMore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // With a privacy policy URL, separate terms and privacy spans are searched for; without
        // one, only the combined view text from the view placeholder is linked, and it opens the
        // terms page.
        if (!externalLinks.getPrivacyPolicy().isEmpty()) {
            String termsAndConditions = getResources().getString(R.string.license_terms_conditions);
            String privacyPolicy = getResources().getString(R.string.license_privacy_policy);
            index = Html.fromHtml(description).toString().indexOf(termsAndConditions);
            int privacyPolicyIndex = Html.fromHtml(description).toString().indexOf(privacyPolicy);
            if (index != -1) {
                ssb.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View v) {
                        analytics.trackEvent(
                                "ValroVoSettings",
                                "2.33 - SWF Screen - Terms and conditions",
                                null,
                                -1L);
                        openWebConnection(SmfWebConnections.TERMS_AND_CONDITION);
                    }
                }, index, index + termsAndConditions.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (privacyPolicyIndex != -1) {
                ssb.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View v) {
                        analytics.trackEvent(
                                "ValroVoSettings",
                                "2.33 - SWF Screen - privacy",
                                null,
                                -1L);
                        openWebConnection(SmfWebConnections.PRIVACY_POLICY);
                    }
                }, privacyPolicyIndex, privacyPolicyIndex + privacyPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            index = Html.fromHtml(description).toString().indexOf(viewTerms);
            if (index != -1) {
                ssb.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View v) {
                        analytics.trackEvent(
                                "ValroVoSettings",
                                "2.33 - SWF Screen - Terms and conditions",
                                null,
                                -1L);
                        openWebConnection(SmfWebConnections.TERMS_AND_CONDITION);
                    }
                }, index, index + viewTerms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // A description with none of the phrases comes back as rendered HTML with no clickable
        // spans.
        return ssb;
    }
}

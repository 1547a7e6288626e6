/*
 * Runs queued license-refresh requests on a worker thread. onCreate injects dependencies and
 * enters the foreground, then onHandleIntent reads the refresh_extra reason. A SOC change goes on
 * only when an added code matches the service id of a license stored locally; every other reason
 * goes straight to checkLicenseAndNotify. That method empties the initialized-license preference
 * set and the subscriber cache, reloads the SECURE_WIFI product holder, and may post a localized
 * welcome status. This service passes itself as the validation listener, so validation failures
 * reach unableToValidateService.
 */
package com.melvinor.welviza.preload.smf;

import android.app.IntentService;
import android.content.Intent;

import com.velledex.ProductLicense;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.di.PreloadComponent;
import app.lifecycle.ForegroundServiceHelper;
import app.preferences.PreferenceService;
import app.cache.manager.VpnServiceCallbacks;
import app.cache.manager.PrivacyToggle;
import app.cache.manager.ClientControl;
import app.billing.ProductManager;
import app.billing.ProductManagerFactory;
import app.billing.EmptyRunnable;
import app.billing.product.ServiceValidationListener;
import app.billing.product.ProductSnapshot;
import billing.smf.provider.SmfBillingProvider;
import billing.smf.provider.SubscriberCache;
import app.account.ServiceDescriptor;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * An IntentService that refreshes the licenses after a pub/sub licensing change
 * and may show the welcome notification.
 */
public class PubSubLicenseRefreshService extends IntentService implements ServiceValidationListener {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(PubSubLicenseRefreshService.class.getSimpleName());
    /**
     * Created in onCreate and checked again in onDestroy, so it is set for the service's whole
     * life.
     */
    public ForegroundServiceHelper startupHelper;
    /**
     * Each injected field stays null until onCreate calls injectLicenseRefresh, so no handler may
     * run before onCreate.
     */
    @Inject public PreferenceService preferences;
    @Inject public ProductManagerFactory licenseProvider;
    @Inject public VpnServiceCallbacks notifier;
    @Inject public ClientControl wizardState;
    @Inject public PrivacyToggle deviceState;
    @Inject public ServiceDescriptor serviceHelper;

    public PubSubLicenseRefreshService() {
        // IntentService uses this name for its worker thread, and it handles queued intents one at
        // a time.
        super("PubSubLicenseRefreshService");
    }

    /**
     * Refresh the ProductHolder and show the welcome notification unless it expired
     * or the wizard is running.
     */
    public final void checkLicenseAndNotify() {
        ProductSnapshot ph;
        try {
            // Both stores are emptied before the product holder is requested, so the reload starts
            // with neither the initialized-license set nor the subscriber cache kept from earlier
            // runs.
            preferences.putStringSet(MelvinorPreference.BILLING_PROVIDER_INITIALIZED_LICENSES,
                    Collections.<String>emptySet());
            SubscriberCache.clearCache(preferences);
            // The service passes itself as the ServiceValidationListener, so validation failures
            // in this call come back to unableToValidateService.
            ph = licenseProvider.getProductManager(ProductCategory.SECURE_WIFI).getProductHolder(true, this);
        } catch (SmfWrappedException e) {
            // On failure the method returns without notifying, and the two stores cleared above
            // stay empty.
            LOG.error("pubsub failed to get productHolder: {}", e);
            return;
        }
        // A loaded holder only logs a warning. The welcome status is posted only when the holder
        // is not loaded and the wizard is not running.
        if (ph.loaded) {
            LOG.warn("pubsub: productHolder expired after refresh");
        } else if (!wizardState.isRunning()) {
            // The enum constant names serve as lookup keys, so LocalizedTextConfig supplies the
            // shown text and not these names.
            final String titleKey = LocalizedTextConfig.CustomizableStrings.notifWelcomeTitle.name();
            final String textKey = LocalizedTextConfig.CustomizableStrings.notifWelcomeText.name();
            LOG.warn("pubsub: notifying {}", textKey);
            String title = LocalizedTextConfig.get(titleKey);
            String message = LocalizedTextConfig.get(textKey);
            notifier.updateStatus(17, title,
                    message, true, true, true, "sswf://setupscreen/wizard");
        }
    }

    @Override
    public void onCreate() {
        // Injection must finish before onHandleIntent runs, because the handler reads the injected
        // fields.
        super.onCreate();
        ((PreloadComponent) MelvinorContextRegistry.INSTANCE.
                getMelvinorContext(getApplicationContext()).getComponent()).injectLicenseRefresh(this);
        startupHelper = new ForegroundServiceHelper(this);
        // The service goes to the foreground in onCreate, before any intent is handled.
        startupHelper.startForegroundWithoutIntent();
    }

    @Override
    public void onDestroy() {
        // This throws NullPointerException if onCreate never set startupHelper.
        Objects.requireNonNull(startupHelper);
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The refresh_extra extra must be present, because a switch on a null String throws
        // NullPointerException.
        String action = intent.getStringExtra("refresh_extra");
        LOG.warn("pubsub: Service handle intent: {}", action);
        switch (action) {
            case "com.evdaro.ms.services.action.SOC_CHANGE":
                // PubSubNotificationReceiver.sendLicensingChange attaches this list, and only for
                // SOC_CHANGE.
                List<String> addedSOCLists = intent.getStringArrayListExtra("addedSOCList");
                // The flag becomes true only when an added code matches a stored license, and it
                // alone decides whether checkLicenseAndNotify runs below.
                boolean checkForLicense = false;
                if (addedSOCLists != null && !addedSOCLists.isEmpty()) {
                    //Check to see if this client is a SOC client
                    ProductManager licenser = licenseProvider.getProductManager(ProductCategory.SECURE_WIFI);
                    // Licenses are read from the local database first, and the server is asked
                    // only when none are stored.
                    List<ProductLicense> licenses = licenser.loadLicensesFromDatabase();

                    if (licenses != null && !licenses.isEmpty()) {
                        // The loop checks every license and logs each match. With added codes
                        // ["A","B"] and licenses with service ids "C" and "B", the second license
                        // matches and the flag becomes true.
                        for (ProductLicense l : licenses) {
                            if (addedSOCLists.contains(l.getBokuServiceId())) {
                                SmfBillingProvider.LOG.warn("pubsub: socCode: {} in license: {}",
                                        l.getBokuServiceId(), l.getLicenseId());
                                checkForLicense = true;
                            }
                        }

                        if (checkForLicense) {
                            LOG.warn("pubsub: socCode update found in licenses: {}",
                                    addedSOCLists);
                        } else {
                            LOG.warn("pubsub: socCode update not found in licenses : {}",
                                    addedSOCLists);
                        }
                    } else {
                        //check server if there is a license for this client
                        try {
                            // When there are no local licenses, the server fetch runs with an
                            // EmptyRunnable callback. The flag stays false, so this pass never
                            // posts the welcome status.
                            licenser.fetchLicensesFromServer(new EmptyRunnable(licenser), true, this);
                        } catch (SmfWrappedException ex) {
                            LOG.warn("pubsub: failed to retrieve licenses: {}", ex);
                        }
                    }
                }
                if (checkForLicense) {
                    checkLicenseAndNotify();
                }
                break;
            default:
                // Device, account and plan changes, and any other reason, refresh and maybe notify
                // without any SOC check.
                checkLicenseAndNotify();
        }
    }

    @Override
    public void unableToValidateService(String serviceName, String errorCode, String errorMessage) {
        // Validation failures are only logged; nothing is retried and no status is shown.
        LOG.error("pubsub: unableToValidateService {} : code: {} reason: {}",
                serviceName, errorCode, errorMessage);
    }
}

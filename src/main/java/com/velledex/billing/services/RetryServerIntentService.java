/*
 * Abstract intent service that syncs licenses, but only while the device is online and the stored
 * purchase-sync flag is not yet true. In that case it loads the product snapshot from the
 * subclass's product manager, tries to sync its licenses, and stores each pass's result in that
 * flag. For products billed through Google Play, it starts billing setup through the product
 * manager with this service as listener, and syncWithGooglePlay then polls billingSetupFinished,
 * which only onBillingSetupFinished sets. Every other billing method counts as synced. onCreate
 * must run first, as it starts the foreground helper and injects the fields that onHandleIntent
 * reads.
 */
package com.velledex.billing.services;

import android.app.IntentService;
import android.content.Intent;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.client.Repositories;
import app.billing.ProductManager;
import app.billing.provider.BillingProvider;
import app.billing.product.BillingSetupListener;
import app.billing.product.ProductSnapshot;
import app.di.AppSubcomponent;
import app.cache.manager.PrivacyToggle;
import app.cache.config.ConnectionDetailsManager;
import app.preferences.PreferenceService;
import app.lifecycle.ForegroundServiceHelper;
import app.agent.TelephonyDeviceInfo;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Retries, a configured number of times, to sync the purchases with the billing stores.
 */
public abstract class RetryServerIntentService extends IntentService implements BillingSetupListener {

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(RetryServerIntentService.class.getName());

    /**
     * Milliseconds slept between checks of billingSetupFinished in syncWithGooglePlay.
     */
    private static final long GOOGLE_THREAD_SLEEP = 5000;

    /**
     * Read once from the global config when the class loads; it bounds both the outer sync passes
     * and the billing-setup checks.
     */
    private static final int RETRIES = MoboConfigInstance.get().getGlobal().getRetryPurchaseSyncTimes();

    /**
     * Milliseconds slept after every sync pass, including the last one; also read once at class
     * load.
     */
    private static final long LAUNCH_RETRY_THREAD_SLEEP = MoboConfigInstance.get().getGlobal().getRetryPurchaseSyncDelay();

    @Inject
    public ServiceDescriptor clientContext;

    @Inject
    public PreferenceService moboSharedPrefs;

    @Inject
    public Repositories dataSourceFactory;

    @Inject
    public PrivacyToggle platformRestrictions;

    @Inject
    public TelephonyDeviceInfo telephonyManager;

    @Inject
    public ConnectionDetailsManager connDetailsManager;

    /**
     * Set only by onBillingSetupFinished on an OK response, and syncWithGooglePlay waits on it.
     */
    private boolean billingSetupFinished = false;

    private ProductManager productManager;

    public ForegroundServiceHelper foregrounder;

    public RetryServerIntentService(String name) {
        super(name);
    }

    public abstract ProductManager getProductManager();

    @Override
    public void onCreate() {
        super.onCreate();

        foregrounder = new ForegroundServiceHelper(this);
        foregrounder.startForegroundWithoutIntent();

        AppSubcomponent component = (AppSubcomponent)
                MelvinorContextRegistry.INSTANCE.getMelvinorContext(this.getApplicationContext()).getComponent();

        component.injectRetryServerService(this);
    }

    @Override
    public void onDestroy() {
        // Throws NullPointerException if onCreate never created the helper.
        Objects.requireNonNull(foregrounder);
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {

        LOGGER.debug("onHandleIntent");
        foregrounder.handleIntent(intent);

        // Once a pass has stored true, later intents return here without touching billing.
        if (moboSharedPrefs.getBoolean(MelvinorPreference.PURCHASE_TO_MMC_STATE_KNOWN)) {
            LOGGER.info("Purchases are already synchronized. Exiting...");
            return;
        }

        // Returns without writing the flag, so it keeps whatever value it had.
        if (!connDetailsManager.isConnected()) {
            LOGGER.debug("No intenet connection available. " +
                    "This service will not run but will be kicked off later by a conn. change.");
            return;
        }

        productManager = getProductManager();

        int sent = RETRIES;
        boolean successful = false;

        ProductSnapshot holder = new ProductSnapshot();
        try {
            // If this throws, the snapshot created above is kept; a pass stores false whenever
            // products or licenses is null or licenses is empty.
            holder = productManager.getProductHolder(false, null);
        } catch (SmfWrappedException ex) {
           LOGGER.debug("SmfWrappedException: {}", ex.getInnerException());
        }

        Set<ProductForClient> products = holder.products;
        List<ProductLicense> licenses = holder.licenses;

        // The do-while runs at least once: with RETRIES of 3 and no success, sent goes 3, 2, 1, 0
        // over three passes, each followed by a LAUNCH_RETRY_THREAD_SLEEP wait. successful is
        // overwritten for each product, so the last product in the set decides the pass.
        do {
            if (products != null && licenses != null && licenses.size() > 0) {
                for (ProductForClient product : products) {

                    if (product.getProductBillingMethod() == ProductBillingMethod.GOOGLE_PLAY_STORE) {
                        LOGGER.warn("RetryIntentService initializingBilling");

                        // initialize billing before syncing
                        productManager.forwardToProviders(this);

                        // forwardToProviders is called for each Google Play product in each pass,
                        // just before this wait for the listener callback.
                        successful = syncWithGooglePlay(licenses);
                    } else if (product.getProductBillingMethod() == ProductBillingMethod.SPRINT_PREMIUM_SERVICE) {
                        LOGGER.debug("Sprint premium service, set to known state.");
                        successful = true;
                    } else{
                        //For all other types, we are set.
                        LOGGER.warn("unsupported billing methods: {}, set to known state.",
                                product.getProductBillingMethod());
                        successful = true;
                    }
                }
            }

            moboSharedPrefs.putBoolean(MelvinorPreference.PURCHASE_TO_MMC_STATE_KNOWN, successful);

            LOGGER.warn("sync successful? {}", successful);

            try {
                Thread.sleep(LAUNCH_RETRY_THREAD_SLEEP);
            } catch (InterruptedException e) {
                LOGGER.info("interrupted ", e);
            }
            sent--;
        } while (!successful && sent > 0);
    }

    //Sync with Google Play Store with a thread sleeping for 5 secs to allow initialization
    private boolean syncWithGooglePlay(List<ProductLicense> licenses) {
        boolean successful = true;

        int retry;
        retry = RETRIES;
        LOGGER.debug("syncPurchases with Google play");

        // With RETRIES of 3 and setup never finishing, retry goes 2, 1, 0 with a five-second sleep
        // each, about 15 seconds in all, and the method returns false. Once setup is seen as
        // finished, one sync attempt is made and retry is set to 0 to leave the loop.
        do {
            if (billingSetupFinished) {
                if (productManager.billingProviders.isEmpty()) {
                    ProductManager.logger.error("billing provider is null, is there no provider available?");
                    successful = false;
                } else {
                    BillingProvider provider =
                            productManager.getBillingProvider(licenses.get(0).getProductBillingMethod());
                    if (provider != null) {
                        successful = provider.syncLicenses(licenses);
                    } else {
                        ProductManager.logger.error("could not get billing provider to sync licenses");
                        successful = false;
                    }
                }
                retry = 0;
            } else {
                //BillingSetup has not finished, sleep and retry.
                LOGGER.debug("google billing setup not finished yet");
                retry--;
                try {
                    // An interrupt only cuts this sleep short; the countdown goes on.
                    Thread.sleep(GOOGLE_THREAD_SLEEP);
                } catch (InterruptedException e) {
                }

                if (retry == 0) {
                    LOGGER.debug("could not set up google billing.");
                    successful = false;
                }
            }
        } while (retry > 0);

        return successful;
    }

    @Override
    public void onBillingSetupFinished(BillingResponse response) {
        // Any other response leaves the flag false, so syncWithGooglePlay waits out its retries
        // and returns false.
        if (response == BillingResponse.BILLING_RESPONSE_RESULT_OK) {
            billingSetupFinished = true;
            // Uses the productManager field, which onHandleIntent sets before it starts billing
            // setup.
            productManager.shutdown = false;
        }
    }
}

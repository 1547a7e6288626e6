/*
 * Connects the app's license handling to the Google Play Billing client. It builds a BillingClient
 * on the main thread and connects it; only after a successful setup does it mark billing
 * initialized and acknowledge outstanding subscription purchases. Purchase, sync, license-update
 * and catalog methods start asynchronous Play calls, then block the calling thread on a private
 * lock for up to 30 seconds while helper callbacks receive the lock and a result holder. Purchase
 * results arrive in onPurchasesUpdated, which matches them to the pendingLicense stored by
 * startPurchase, computes an expiration and hands off to the shared update-and-sync logic.
 * setPurchaseListener must have finished setup first, because isGoogleBillingInitialized waits
 * only about 5.5 seconds.
 */
package app.billing.callback;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.utilities.CommonTaskScheduler;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.billing.product.BillingCallback;
import app.billing.product.BillingSetupListener;
import app.billing.product.ServiceValidationListener;
import app.billing.provider.BillingProvider;
import app.cache.manager.PrivacyToggle;
import app.client.Repositories;
import app.preferences.PreferenceService;
import app.product.catalog.MmcClient;
import app.preferences.StringUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;

/**
 * Implements PurchasesUpdatedListener because instantiateBillingClient registers this object on
 * the client, so every purchase result from Play comes back to onPurchasesUpdated.
 */
public class GooglePlayBillingProvider extends AbstractBillingProvider implements PurchasesUpdatedListener {

    public static final Logger log2 = MoboLogger.INSTANCE.getLogger(GooglePlayBillingProvider.class.getSimpleName());

    // google billing
    public BillingClient billingClient;
    /**
     * Set true only inside the connection-success runnable in setPurchaseListener, and nothing in
     * this class sets it back to false; isGoogleBillingInitialized polls it.
     */
    public boolean billingInitialized = false;

    /**
     * Whether the connection to Google Play api is established.
     */
    public boolean serviceConnected;

    /**
     * The license a started purchase is for, and the request code it was started with.
     */
    public ProductLicense pendingLicense;
    /**
     * Stored by startPurchase and forwarded unchanged to updateAndSyncLicenseAfterPurchase when
     * the purchase result arrives.
     */
    public int requestCode;

    /**
     * Only passes its arguments to the parent and does not build the Play client, so
     * setPurchaseListener must run before purchases or queries can reach Google Play.
     */
    public GooglePlayBillingProvider(Context context, ServiceDescriptor service, Repositories repository, PreferenceService preferenceService, MmcClient mmcClient, ProductCategory productCategory, PrivacyToggle privacyToggle) {
        super(context, service, repository, preferenceService, mmcClient, productCategory, privacyToggle);
    }

    @Override
    public void refreshLicense(ProductLicense license, BillingCallback callback, boolean callMlyCallback, long billingTimeout) {
        // Only logs: the callback passed in is never invoked by this provider.
        log2.error("purchaseAsync() This method is not supported with this billing provider");

    }

    @Override
    public boolean syncLicenses(List<ProductLicense> licenses) {
        log2.warn("billing: sync() syncPurchasesWithGooglePlay");

        // Waits up to about 5.5 seconds for setup to finish before returning false.
        if(!isGoogleBillingInitialized()){
            log2.warn("sync() GoogleBilling not initialized");
            return false;
        }

        // A one-element holder so the callback, running on another thread, can store the outcome
        // this method returns; it stays false when the client is not ready or nothing is stored
        // before the wait ends.
        boolean[] purchasesOk = new boolean[1];
        purchasesOk[0] = false;
        if(billingClient==null || !billingClient.isReady()){
            log2.warn("sync: cannot query GPS");
        }else {
            Object lock = new Object();
            // Only subscriptions are queried, whatever license types the list holds.
            billingClient.queryPurchasesAsync("subs", new SyncPurchasesCallback(this, licenses, purchasesOk, lock));

            synchronized (lock){
                try {
                    // Blocks until the lock is notified or 30 seconds pass; an interrupt is logged
                    // and the current value of purchasesOk is returned.
                    lock.wait(30000L);
                } catch (InterruptedException e) {
                    log2.error("sync queryPurchase interrupted: ", e);
                }
            }
        }

        return purchasesOk[0];
    }

    @Override
    public void onInit() {
        // Tears down rather than sets up: ends a ready connection and drops the client, so the
        // next setPurchaseListener or acknowledgePurchase builds a new one.
        log2.warn("terminate() Destroying the manager.");

        if (billingClient != null && billingClient.isReady()) {
            if(log2.isDebugEnabled())log2.debug("{} GPSBillingProvider null billingClient and end connection.", System.identityHashCode(this));

            // closes the connection and releases the billing service
            try {
                // An exception here is logged and the client is still set to null afterwards.
                billingClient.endConnection();
            } catch (Exception e) {
                log2.error("There was an exception while ending connection: ", e);
            }

            billingClient = null;
        }
    }

    @Override
    public List<ProductLicense> unsubscribe(ProductLicense pLicense) {
        // Leaves cancellation to the user on the Play subscriptions page; no license list is
        // produced, so the result is always null.
        openSubscriptionPage(pLicense);
        return null;
    }

    @Override
    public void updateExpirationForPurchase(ProductLicense license, ProductLicense purchasedLicense) {
        // Copies the expiration only when both licenses carry the same license id; otherwise
        // license is left untouched.
        if (license.getLicenseId().equals(purchasedLicense.getLicenseId())) {
            license.setLicenseExpirationDate(purchasedLicense.getLicenseExpirationDate(), true);
        }
    }

    @Override
    public boolean updateLicenseWithProvider(ProductLicense license, List<Purchase> subscriptions, boolean isOnline, ServiceValidationListener licenseLoadedCallback, List<ProductLicense> listOfLicenses) {
        if(!isGoogleBillingInitialized()){
            log2.info("updateLocalLicenseWithProvider() GoogleBilling not initialized");
            return false;
        }

        // Returns false without querying when the client is missing or not ready, the same result
        // a failed lookup gives.
        if(billingClient==null || !billingClient.isReady()){
            if(billingClient==null){
                log2.warn("updateLocalLicenseWithProvider: cannot query GPS: mBillingClient null");
            } else {
                log2.warn("updateLocalLicenseWithProvider: cannot query GPS: mBillingClient not ready");
            }
            return false;
        }

        log2.warn("updateLocalLicenseWithProvider: queryPurchasesAsync: {}", license.getBokuServiceId());

        Object lock = new Object();
        // Holder shared with LicenseUpdateCallback; false unless the callback stores a value
        // before the wait ends.
        final Boolean[] result = {false};
        // The query type follows the license: a type name equal to BillingProvider.SUBS_TYPE
        // queries subs, every other name queries inapp.
        billingClient.queryPurchasesAsync(BillingProvider.SUBS_TYPE.equals(getLicenseTypeName(license)) ? "subs" : "inapp", new LicenseUpdateCallback(this, license, result, subscriptions, lock));

        synchronized (lock){
            try {
                // Blocks up to 30 seconds; an interrupt is logged and the current holder value is
                // returned.
                lock.wait(30000L);
            } catch (InterruptedException e) {
                log2.error("queryPurchase interrupted: ", e);
            }
        }

        return result[0];
    }

    @Override
    public boolean startPurchase(Activity activity, ProductForClient productForClient, ProductLicense productLicense, String purchaseToken, int requestCode, BillingCallback licenseLoadedCallback, long billingTimeout) {
        // Callback, request code and license are stored before any check because
        // onPurchasesUpdated reads them later; a second startPurchase before the result arrives
        // replaces them.
        purchaseCallback = licenseLoadedCallback;
        this.requestCode = requestCode;

        // NEED TO KEEP TRACK OF THIS LICENSE FOR CALLBACK CALL
        pendingLicense = productLicense;

        // If setup never finished, the caller is told billing is unavailable and false is
        // returned, while pendingLicense stays set.
        if(!isGoogleBillingInitialized()){
            log2.warn("GooglePlayBillingProvider: purchase() GoogleBilling not initialized");

            if (licenseLoadedCallback != null) {
                licenseLoadedCallback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
            }

            return false;
        }

        // reconnect when the client is missing or not connected
        if(billingClient==null || !serviceConnected) {
            // A null listener means no setup notice; setPurchaseListener builds a new client and
            // starts its connection.
            setPurchaseListener(null);
        }

        // query the sku details of the license
        List skuList = new ArrayList();
        // The license's getBokuServiceId value is used as the Play SKU, one SKU per query.
        skuList.add(productLicense.getBokuServiceId());
        String skuType = getSkuType(productLicense.getLicenseType());
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skuList).build(); //ArrayList<String>
        log2.warn("purchase skuDetailsParams: {}", skuDetailsParams.toString());

        Object lock = new Object();

        // PurchaseFlowCallback receives the activity, the callback, the license and the lock; the
        // final purchase result is delivered separately to onPurchasesUpdated, the listener
        // registered on the client.
        billingClient.querySkuDetailsAsync(skuDetailsParams, new PurchaseFlowCallback(this, activity, licenseLoadedCallback, productLicense, skuDetailsParams, lock));
        try {
            synchronized (lock) {
                // Blocks up to 30 seconds; true is returned whether or not the SKU lookup
                // finished, so true only means the request was started.
                lock.wait(30000L);
            }
        } catch (InterruptedException e) {
            log2.error("GooglePlayBillingProvider: billingClient querySkuDetails exception: ", e);
            // On interrupt the caller is told the item is unavailable, and true is still returned.
            licenseLoadedCallback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, null);
        }
        return true;
    }

    // acknowledges the purchase, or reconnects the service and retries later
    public final void acknowledgePurchase(final com.android.billingclient.api.Purchase purchase, final int retryCount){
        // A purchase without a token cannot be acknowledged, so it is rejected with an exception
        // before any client call.
        String purchaseToken = purchase.getPurchaseToken();
        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }

        final AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();

        log2.warn("acknowledgePurchase: {} retry count: {}", purchase.getSkus().get(0), retryCount);

        // With a connected client the request goes out directly, and AcknowledgeCallback receives
        // the purchase and its retry count.
        if(billingClient!=null && serviceConnected) {
            // While connected, a retryCount above 3 makes the method return without any call.
            if (retryCount <= 3) {
                final AcknowledgeCallback giveInAppCallback = new AcknowledgeCallback(GooglePlayBillingProvider.this, purchase, retryCount);
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, giveInAppCallback);
            }
        } else {
            if(billingClient==null){
                // recreate client
                log2.warn("acknowledgePurchase: instantiate BC");
                // A missing client is rebuilt first; a background caller blocks until the main
                // thread has built it.
                instantiateBillingClient();
            }
            // AcknowledgeRetry runs only after a successful setup and schedules another attempt
            // with retryCount+1; if setup fails, onConnected is dropped and nothing is retried.
            AcknowledgeRetry ar = new AcknowledgeRetry(this, purchase, retryCount);
            startServiceConnection(ar);
        }

    }

    /**
     * Derives an expiration from the purchase time, not from any date Play reports.
     */
    public final long getPurchaseExpiration(com.android.billingclient.api.Purchase purchase, ProductLicense license) {
        int calendarType;

        // The type name picks the step unit: inapp uses days; subs uses minutes when the
        // SUBSCRIPTION_PERIOD_MINUTES preference is positive, otherwise months.
        if(getLicenseTypeName(license).equals("inapp")) {
            calendarType = Calendar.DATE;
        } else if(getLicenseTypeName(license).equals("subs")) {
            if(preferences.getInt(MelvinorPreference.SUBSCRIPTION_PERIOD_MINUTES) > 0) {
                calendarType = Calendar.MINUTE;
            } else {
                calendarType = Calendar.MONTH;
            }
        } else {
            log2.error("license item type not found to determine expiration, returning current");
            // Any other type name keeps the license's current expiration.
            return license.getLicenseExpirationDate();
        }

        Date purchaseDate = new Date(purchase.getPurchaseTime());
        log2.warn("getPurchaseExpiration: purchaseTime: {}", purchaseDate);

        Calendar cal = Calendar.getInstance();
        cal.setTime(purchaseDate);

        // The expiration starts at the purchase time itself.
        long expirationDate = cal.getTimeInMillis();
        log2.warn("getPurchaseExpiration: cal: {} exp: {} ", cal.getTimeInMillis(), expirationDate);

        // Subscriptions step forward one period at a time until no longer in the past: with a
        // 5-minute period, a 10:00 purchase checked at 10:12 steps to 10:05, 10:10, 10:15 and
        // returns 10:15; monthly, a purchase on 3 January checked on 20 March yields 3 April. A
        // future purchase time is returned unchanged.
        if(getLicenseTypeName(license).equals("subs")) {
            // advance by subscription periods until the expiration is in the future
            while (expirationDate < System.currentTimeMillis()) {

                // The preference is reread on every step; a positive value is the step size in
                // minutes, otherwise the step is one month.
                if(preferences.getInt(MelvinorPreference.SUBSCRIPTION_PERIOD_MINUTES) > 0) {
                    cal.add(calendarType, preferences.getInt(MelvinorPreference.SUBSCRIPTION_PERIOD_MINUTES));
                } else {
                    cal.add(calendarType, 1);
                }
                expirationDate = cal.getTimeInMillis();
                log2.warn("getPurchaseExpiration: bumping exp by sub period {}, expiration {}",
                        preferences.getInt(MelvinorPreference.SUBSCRIPTION_PERIOD_MINUTES), expirationDate);
            }
        } else {
            cal.add(calendarType, 1);
        }

        log2.warn("getPurchaseExpiration: {}", expirationDate);

        return expirationDate;
    }

    public final ProductLicense cancelLicense(ProductLicense license) {
        // Repeat calls are no-ops: a license whose id is in CANCELLED_LICENSES and that already
        // has a non-zero cancelled date is returned as it is.
        if (preferences.getStringSet(MelvinorPreference.CANCELLED_LICENSES).contains(license.getLicenseId()) && license.getCancelledDate() != 0) {
            // The purchase has already been cancelled
            return license;
        } else {
            BillingProvider.LOG.warn("Cancelling license: {}", license.getLicenseId());
            // Otherwise stamps the current time as the cancelled date, marks the license
            // purchasable again and passes it to unsubscribeLicense; the same object is returned
            // either way.
            license.setCancelledDate(System.currentTimeMillis());
            license.setAvailableForPurchase(true);
            unsubscribeLicense(license, null, true);
            return license;
        }
    }

    @Override
    public ProductBillingMethod getBillingMethod() {
        return ProductBillingMethod.GOOGLE_PLAY_STORE;
    }

    public final String getSkuType(LicenseType type) {
        // SUBSCRIPTION and SOC_SUBSCRIPTION map to subs; every other type, including null, maps to
        // inapp.
        if(type == LicenseType.SUBSCRIPTION || type == LicenseType.SOC_SUBSCRIPTION) {
            return "subs";
        }
        return "inapp";
    }

    // the billing client is created on the main thread
    public final void instantiateBillingClient(){
        // Used only off the main thread, to block until the posted runnable has built the client.
        Object lock = new Object();

        // On the main thread the client is built inline, because waiting here for a runnable
        // posted to the same thread would block that thread forever.
        if(Looper.myLooper() == Looper.getMainLooper()){
            log2.warn("Already in main thread, instantiating BillingClient");

            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            // Registers this object as the purchases listener and enables pending purchases; the
            // new client starts disconnected, so serviceConnected is reset.
            billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
            serviceConnected = false;

        } else {

            // The flag is checked inside the lock, so a notify sent before this thread reaches
            // wait is not lost.
            final boolean[] instantiatedBC = {false};
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    log2.warn("In mainHandler, instantiating BillingClient");
                    if (context == null) {
                        throw new IllegalArgumentException("Please provide a valid Context.");
                    }
                    billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(GooglePlayBillingProvider.this).build();
                    serviceConnected = false;
                    instantiatedBC[0] = true;
                    synchronized (lock) {
                        lock.notify();
                        log2.info("In mainHandler, notify BC ready");
                    }
                }
            });

            synchronized (lock){
                if(!instantiatedBC[0]) {
                    try {
                        log2.info("In mainHandler, instantiated BillingClient wait");
                        // Waits with no timeout until the runnable notifies.
                        lock.wait();
                    } catch (InterruptedException e) {
                        log2.error("Error waiting for BillingClient");
                    }
                }
            }
        }
    }

    /**
     * Polls every 500 ms and gives up once count passes 10, so at most 11 sleeps, about 5.5
     * seconds, before returning the flag's current value. It blocks the calling thread, and an
     * interrupt only cuts one sleep short.
     */
    public final boolean isGoogleBillingInitialized() {
        int count = 0;
        while (!billingInitialized) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                log2.error("error", e);
            }

            count++;

            if (count > 10) {
                break;
            }
        }

        if (!billingInitialized) {
            log2.error("isGoogleBillingInitialized() google billing was not initialized.");
        }

        return billingInitialized;
    }

    // receives the purchases updated by the billing client
    public void onPurchasesUpdated(BillingResult resultCode, List<com.android.billingclient.api.Purchase> purchases) {
        log2.warn("onPurchaseUpdated.  code: {} purchases: {}", resultCode.getResponseCode(), purchases);

        // Code 1 is treated as a user cancel and only logged, with no callback. Codes 0 and 7 with
        // a non-empty list are processed, and 7 is later reported as item already owned.
        if(resultCode.getResponseCode() == 1){
            // user cancelled
            log2.warn("onPurchasesUpdated() - user cancelled the purchase flow - skipping");

        } else if ((resultCode.getResponseCode() == 0 || resultCode.getResponseCode() == 7)
                && purchases != null
                && purchases.size() > 0) {

            // With no pending license, the license is looked up in the database: the first
            // auto-renewing purchase whose first SKU matches a license's service id under
            // StringUtils.contains becomes pendingLicense.
            if(pendingLicense == null) {
                List<ProductLicense> licenses = getAllLicensesFromDb();
                purchaseLoop:
                for(com.android.billingclient.api.Purchase p : purchases){
                    // A purchase that is not auto-renewing cancels the first matching license and
                    // ends the handling with no callback; if no license matches, the next purchase
                    // is tried.
                    if(!p.isAutoRenewing()){
                        // not auto renewing: cancel the matching license
                        for(ProductLicense lic : licenses){
                            if(StringUtils.contains(lic.getBokuServiceId(), p.getSkus().get(0))){
                                log2.warn("onPurchasesUpdated: cancelling: {}", lic.getLicenseId());
                                cancelLicense(lic);
                                return;
                            }
                        }
                        continue;
                    }

                    for(ProductLicense lic : licenses){
                        if(StringUtils.contains(lic.getBokuServiceId(), p.getSkus().get(0))){
                            pendingLicense = lic;
                            break purchaseLoop;
                        }
                    }
                }

                // Without a matching license, an error is reported and nothing else is done.
                if(pendingLicense == null){
                    if(purchaseCallback!=null) {
                        purchaseCallback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
                    }
                    return;
                }
            }

            // find the purchase of the pending license
            com.velledex.common.billing.communications.Purchase gps = null;
            for(com.android.billingclient.api.Purchase purchase : purchases){

                log2.warn("onPurchasesUpdated: {}", purchase);
                if(purchase == null){
                    continue;
                }
                // verify item is needed product
                if(!purchase.getSkus().get(0).equalsIgnoreCase(pendingLicense.getBokuServiceId())){
                    continue;
                }

                // A purchase no longer renewing cancels the pending license and clears
                // pendingLicense; no purchase object is built from it.
                if(!purchase.isAutoRenewing()){
                    log2.warn("onPurchasesUpdated: cancelling: {}", pendingLicense.getLicenseId());
                    cancelLicense(pendingLicense);
                    pendingLicense = null;
                    continue;
                }

                // a pending purchase is 2, anything else is purchased (1)
                int state = purchase.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PENDING ? 1 : 2;

                // A pending purchase (state 2) is skipped and not acknowledged, so it only counts
                // once Play reports it purchased; every other state is treated as purchased.
                if(state != 1){
                    log2.warn("onPurchasesUpdated: !PURCHASED: {}", purchase.getSkus().get(0));
                    continue;

                } else if(!purchase.isAcknowledged()){
                    // The acknowledgement is submitted to CommonTaskScheduler with retry count 0
                    // rather than made inline here.
                    final com.android.billingclient.api.Purchase item = purchase;
                    CommonTaskScheduler.INSTANCE.submit(new Runnable() {
                        @Override
                        public void run() {
                            acknowledgePurchase(item, 0);
                        }
                    });
                }

                // Wraps the Play JSON and signature with the license type name into the app's
                // Purchase and sets the expiration from getPurchaseExpiration; a failure is logged
                // and leaves gps null.
                try {
                    gps = new com.velledex.common.billing.communications.Purchase(getLicenseTypeName(pendingLicense), purchase.getOriginalJson(), purchase.getSignature());
                    pendingLicense.setLicenseExpirationDate(getPurchaseExpiration(purchase, pendingLicense), true);
                } catch (Exception e){
                    log2.error("GooglePlayBillingProvider: onPurchasesUpdated() error converting purchase", e);
                }
                // Only the first matching entry is handled, whether or not it was converted.
                break;
            }

            // With no usable purchase, the caller gets an error and no license is updated.
            if(gps == null){
                log2.warn("GooglePlayBillingProvider: onPurchasesUpdated() does not contain consumable purchase");
                if(purchaseCallback!=null) {
                    purchaseCallback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
                }
                return;
            }

            // do rest of the purchase logic
            updateAndSyncLicenseAfterPurchase(gps, pendingLicense, purchaseCallback, true, requestCode);

            // Licenses are reread from the database after the update so the callback gets the
            // stored state; code 7 is passed on as item already owned, anything else as OK.
            List<ProductLicense> licenses = getAllLicensesFromDb();

            if(purchaseCallback!=null) {
                purchaseCallback.onLicensesLoaded(resultCode.getResponseCode() == 7 ? BillingResponse.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED : BillingResponse.BILLING_RESPONSE_RESULT_OK, licenses);
            }
        } else {
            // Handle any other error codes.
            log2.warn("GooglePlayBillingProvider: onPurchasesUpdated() got unknown resultCode: " + resultCode.getResponseCode());
            // Reached for any other code, and for 0 or 7 with a null or empty list.
            if(purchaseCallback!=null) {
                purchaseCallback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
            }
        }
    }

    public final void startServiceConnection(final Runnable onConnected) {
        // Runs onConnected at once when already connected; otherwise it runs only after a setup
        // result of 0.
        if (serviceConnected){
            log2.warn("GooglePlayBillingProvider.startServiceConnection() Service is connected, running executable (if not null): {}", true);
            onConnected.run();
            return;
        }

        // The listener writes the shared serviceConnected flag that acknowledgePurchase,
        // startPurchase and getLicensesFromServer check.
        BillingClient client = billingClient;
        BillingClientStateListener listener = new BillingClientStateListener() {
            /**
             * Called to notify that setup is complete.
             *
             * @param billingResponseCode The result of the setup process.
             */
            @Override
            public void onBillingSetupFinished(BillingResult billingResponseCode) {
                int responseCode = billingResponseCode.getResponseCode();
                log2.info("onBillingSetupFinished() Setup finished. Response code: {}", responseCode);

                if (responseCode != 0) {
                    // failure
                    log2.warn("onBillingSetupFinished() response code !ok: {}", responseCode);
                    return;
                }
                serviceConnected = true;
                log2.warn("onBillingSetupFinished() Service is connected, running executable (if not null): {}", onConnected != null);
                if (onConnected != null) {
                    onConnected.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only clears the flag; reconnection happens on the next
                // startPurchase or acknowledgePurchase.
                serviceConnected = false;
            }
        };

        // Returns immediately; the setup result arrives later through the listener.
        client.startConnection(listener);
    }

    public void updateAndSyncLicenseAfterPurchase(com.velledex.common.billing.communications.Purchase localPurchase, ProductLicense license, BillingCallback callback, boolean callMlyCallback, int requestCode) {

        log2.warn("updateAndSyncLicenseAfterPurchase: license: {}, exp: {}", license.getBokuServiceId(), license.getLicenseExpirationDate());

        // For subscriptions, clears the cancelled date on pendingLicense, which is the same object
        // when called from onPurchasesUpdated, and drops LICENSES_TO_RESUBSCRIBE before delegating
        // with a null final argument.
        if(BillingProvider.SUBS_TYPE.equals(getLicenseTypeName(license))) {
            // re-subscribe removes the cancellation date
            pendingLicense.setCancelledDate(0);
            preferences.removeIfPresent(MelvinorPreference.LICENSES_TO_RESUBSCRIBE);
        }
        updateAndSyncLicenseAfterPurchase(localPurchase, license, callback, callMlyCallback, requestCode, null);
    }

    @Override
    public long getRetryDelay(ProductLicense license) {
        return 0;
    }

    // retries acknowledging a purchase once the service is connected
    public class AcknowledgeRetry implements Runnable {
        /**
         * Captured so the delayed attempt can call back into this provider with the same purchase.
         */
        final GooglePlayBillingProvider provider;
        final com.android.billingclient.api.Purchase purchase;
        final int retryCount;

        public AcknowledgeRetry(GooglePlayBillingProvider provider, com.android.billingclient.api.Purchase purchase, int retryCount){
            this.provider = provider;
            this.purchase = purchase;
            this.retryCount = retryCount;
        }

        @Override
        public void run() {
            log2.warn("acknowledgePurchase: retry after service connection");
            // Scheduling is passed 10000 × (retryCount+1): 10000 for count 0, 20000 for count 1,
            // 30000 for count 2.
            CommonTaskScheduler.INSTANCE.submit(new DelayedRetry(this), 10000L * (retryCount+1));
        }

        class DelayedRetry implements Runnable {

            final AcknowledgeRetry retry;

            DelayedRetry(AcknowledgeRetry retry){
                this.retry = retry;
            }

            @Override
            public void run() {
                // The incremented count is what moves toward the limit of 3 that
                // acknowledgePurchase checks while connected.
                retry.provider.acknowledgePurchase(retry.purchase, retry.retryCount+1);
            }
        }
    }

    public void openSubscriptionPage(ProductLicense license) {
        String urlToOpen = "https://play.google.com/store/account/subscriptions?sku="
                + license.getBokuServiceId() + "&package=" + context.getPackageName();
        log2.warn("unsubscribe GPS: {}", urlToOpen);
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse(urlToOpen));
        // NEW_TASK is needed because the activity is started from the provider's context, which
        // need not be an Activity.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
    }

    @Override
    public void setPurchaseListener(final BillingSetupListener callback) {
        // When already set up and ready, the callback hears OK at once with no reconnect;
        // otherwise a new client is built, replacing any earlier one, and connected.
        if (billingInitialized && billingClient != null && billingClient.isReady()) {
            log2.warn("GooglePlayBillingProvider.init() Google billing already initialized");
            if(callback!=null) {
                callback.onBillingSetupFinished(BillingResponse.BILLING_RESPONSE_RESULT_OK);
            }
            return;
        }

        log2.warn("{} initializing google play billing", System.identityHashCode(this));

        // A background caller blocks here until the main thread has built the client.
        instantiateBillingClient();

        // connect to google play, then query the purchases
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // google billing ready
                billingInitialized = true;
                log2.warn("GooglePlayBillingProvider.init() gps initialized");

                // The listener hears OK only after a successful setup; on failure it is never
                // called.
                if(callback!=null) {
                    callback.onBillingSetupFinished(BillingResponse.BILLING_RESPONSE_RESULT_OK);
                }

                log2.warn("GooglePlayBillingProvider.init.startServiceConnection.run() Setup successful. Querying inventory.");
                // The start-up subscription query is handed to SubscriptionQueryCallback with this
                // provider.
                queryPurchases();
            }
        });
    }

    /**
     * The subscriptions Google Play holds at start-up: purchased ones not acknowledged yet are
     * acknowledged.
     */
    public void onQuerySubscriptionsResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> subscriptions) {
        // The billing result is not checked; an empty list does nothing, pending purchases are
        // left alone, and each purchased, unacknowledged one gets its own acknowledge at retry
        // count 0.
        for (com.android.billingclient.api.Purchase purchase : subscriptions) {
            if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                acknowledgePurchase(purchase, 0);
            }
        }
    }

    private void queryPurchases() {
        // check for current purchases of subscription type
        log2.warn("queryPurchases() started");
        // Uses the current client without a readiness check; it is called only from the
        // connection-success runnable.
        billingClient.queryPurchasesAsync("subs", new SubscriptionQueryCallback(this));
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Object data) {
        // Always returns false; data is dereferenced for logging, so a null data throws.
        log2.info("handleActivityResult() called but not used. requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data.toString());
        return false;
    }


    @Override
    public List<ProductLicense> getLicensesFromServer(String activationCode) {
        List<ProductLicense> licenses = super.getLicensesFromServer(activationCode);
        // The initialization wait runs inside this log call, so it can cost about 5.5 seconds even
        // though the result is only logged.
        log2.error("GooglePlayBillingProvider.getLicensesFromServer() isGoogleBillingInitialized: " + isGoogleBillingInitialized());

        ArrayList<Object> locks = new ArrayList<>();
        // A null list from the parent is returned as null.
        if (licenses == null) {
            return null;
        }

        for (int i = 0; i < licenses.size(); i++) {
            final ProductLicense licenseItem = licenses.get(i);
            Object lock = new Object();
            locks.add(lock);

            List skuList = new ArrayList();
            skuList.add(licenseItem.getBokuServiceId());
            String skuType = getSkuType(licenseItem.getLicenseType()); // SUBS or INAPP
            SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skuList).build();  // ArrayList<String>
            log2.warn("querySkuDetailsAsync skuDetailsParams: {}", skuDetailsParams.toString());

            // With a missing or disconnected client the loop stops and the list is returned at
            // once, without waiting on queries already started.
            if(billingClient==null || !serviceConnected) {
                log2.error("getLicensesFromServer can't query billingClient null: {} isConnected: {}", billingClient==null, serviceConnected);
                return licenses;
            }
            // TrialPeriodCallback receives the license item itself, so any change it makes shows
            // up in the returned list.
            billingClient.querySkuDetailsAsync(skuDetailsParams, new TrialPeriodCallback(this, licenseItem, lock));
        }

        // Waits on the locks in order, up to 30 seconds each, so n licenses can block for up to
        // 30·n seconds; an interrupt returns null instead of the list.
        for(Object lock : locks){
            try {
                synchronized (lock) {
                    lock.wait(30000L);
                }
            } catch (InterruptedException e) {
                log2.error("GooglePlayBillingProvider.getLicensesFromServer() timeout exception", e);
                return null;
            }
        }

        log2.error("GooglePlayBillingProvider.getLicensesFromServer() returning licenses");
        return licenses;
    }
}

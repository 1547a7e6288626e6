/*
 * Implements a queryable billing provider whose license status comes from a subscriber and
 * subscription service reached through dishClient. Buying does not run a local charge flow:
 * purchaseLicense delegates to refreshLicense, which runs a PurchaseAsyncTask with an optional
 * timeout watcher. The core is updateLicenseWithProvider, which checks subscriber status through
 * the client's cached validation, then fetches the subscription's expiration and active flag. It
 * writes them to the license, marks the license provider-initialized and saves it. Both the base
 * getLicenses2 loop and restorePurchases drive that method. shouldQueryProvider gates those calls
 * on a value from msisdnProvider, the SMF migration state and the grace period before expiration.
 */
package billing.queryable.dish;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.common.billing.provider.dish.VasErrorResponseException;
import com.velledex.common.billing.provider.dish.VasErrorValidateException;
import com.velledex.common.billing.provider.dish.schema.VasSubscriptionConcludeResponseJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasSubscriptionStatusResponseJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasValidationResponseJsonFields;
import com.velledex.common.billing.utilities.smf.SmfUtils;
import com.velledex.oauth.TokenFailedException;
import com.velledex.utilities.CommonTaskScheduler;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.billing.RestoreListener;
import app.product.catalog.MmcClient;
import app.billing.product.BillingCallback;
import app.billing.product.BillingSetupListener;
import app.billing.product.BillingUpdateListener;
import app.billing.product.ServiceValidationListener;
import app.billing.provider.QueryableBilling;
import app.client.Repositories;
import app.preferences.StringUtils;
import app.preferences.PreferenceService;
import app.preferences.Transformer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;

public class DishBilling extends QueryableBilling {

    public static final Logger log3 = MoboLogger.INSTANCE.getLogger( DishBilling.class.getName() );

    /**
     * Its subscriberCache and msisdnProvider are read directly by this class, and onCleanup resets
     * the cache's stored state.
     */
    public final DlpBillingClient dishClient;

    /**
     * DishBilling
     * @param sd    ServiceDescriptor
     * @param clients   Repositories
     * @param preferences PreferenceService
     * @param mmcClient MmcClient
     * @param desiredSkuCategory ProductCategory
     * @param dishClient DlpBillingClient
     */
    public DishBilling(final ServiceDescriptor sd, final Repositories clients, final PreferenceService
            preferences, final MmcClient mmcClient, final ProductCategory desiredSkuCategory, final
        DlpBillingClient dishClient) {
        super(sd, clients, preferences, mmcClient, desiredSkuCategory);
        this.dishClient = dishClient;
    }

    @Override
    public ProductBillingMethod getBillingMethod() {
        return ProductBillingMethod.DISH_PREMIUM_SERVICE;
    }

    @Override
    public void onBillingResponse(final BillingCallback client, final BillingResponse response, final Transformer<Void, List<ProductLicense>> t) {
        // Delivers on the scheduler instead of the caller's thread. The transformer runs inside
        // that task, so the license list is built there, and a null transformer passes null
        // licenses. A null client skips both the callback and the transformer.
        if (client != null) {
            // deliver on an async thread
            CommonTaskScheduler.INSTANCE.submit( new Runnable() {
                @Override public void run() {
                    client.onLicensesLoaded( response, t != null ? t.func(null) : null);
                }
            });
        }

    }

    @Override
    public void setPurchaseListener(final BillingSetupListener listener) {
        // Setup is reported as finished with an OK result immediately, matching the empty connect.
        if (listener != null) {
            listener.onBillingSetupFinished(BillingResponse.BILLING_RESPONSE_RESULT_OK);
        }
    }

    @Override
    public void connect() {
        // DLP nothing to initialize
    }

    /**
     * Returning false reports that nothing was synced; dbLicenses is left as it is.
     */
    @Override
    public boolean syncLicenses( List<ProductLicense> dbLicenses ) {
        return false;
    }

    /**
     * False makes the base getLicenses2 refresh the verify date and return the local list when the
     * provider throws and no license is active.
     */
    @Override public boolean canUseLocalLicenses() {
        return false;
    }

    @Override
    public boolean onActivityResult(final int requestCode, final int resultCode, final Object data) {
        return false;
    }

    @Override
    public boolean purchaseLicense(final ProductForClient product, final ProductLicense license,
                                   final String financeAccount, final int requestFlags, final BillingCallback client, final long providerTimeout) {
        // Buying means re-querying the provider through refreshLicense with alwaysCallCallback
        // false; returning true only says the request was started.
        refreshLicense(license, client, false, providerTimeout);
        return true;
    }

    @Override
    public long getRetryDelay(ProductLicense pl) {
        return 0L;
    }

    @Override
    public void refreshLicense(final ProductLicense license, final BillingCallback client, final boolean alwaysCallCallback, final long providerTimeout ) {
        log3.warn("DLP purchaseAsync");
        // The future is kept so the timeout watcher can test whether the task is done and cancel
        // it.
        final Future purchaseFuture = CommonTaskScheduler.INSTANCE.submit( new PurchaseAsyncTask(this, client, license, alwaysCallCallback) );
        // A zero timeout schedules no watcher, so the task runs as long as it needs.
        if (providerTimeout != 0) {
            // The watcher is submitted with providerTimeout. When it runs and the task is not
            // done, the client receives onLicenseUpdated with the license as it currently stands.
            // The task is then cancelled with interruption, and the finally block does this even
            // if the callback throws.
            CommonTaskScheduler.INSTANCE.submit( new Runnable() {
                @Override public void run() {
                    if (!purchaseFuture.isDone()) {
                        // purchase timed out, notify listener
                        log3.warn("DLP purchaseAsync: Purchase timed out");
                        try {
                            if ( client != null) client.onLicenseUpdated(license);
                        } catch (RuntimeException ex) {
                            log3.error("DLP purchaseAsync error on purchase timeout: {}", ex.getMessage());
                        } finally {
                            purchaseFuture.cancel( true );
                        }
                    }
                }
            }, providerTimeout);
        }

    }


    @Override
    public void restorePurchases(BillingUpdateListener listener) {

        log3.warn("restorePurchases with listener");
        // check for dish connection & subscriber status
        if (!(SmfUtils.isSmfBillingDisabled(this.preferences) && this.dishClient.isSubscriberActive(true))) {
            log3.error("Unable to restorePurchases due to active SMF or inactive DLP Subscriber ");
            ((RestoreListener) listener).onDisconnected();
            return;
        }

        List<ProductLicense> dbLicenses = getAllLicensesFromDb();
        // Every path inside the try returns, so only the first license with this billing method is
        // restored; later matching licenses are reached only after an exception.
        for (ProductLicense dbLicense : dbLicenses) {
            if (dbLicense.getProductBillingMethod().equals(ProductBillingMethod.DISH_PREMIUM_SERVICE)) {
                final String bokuServiceId = dbLicense.getLicenseId();
                try
                {
                    log3.warn("restorePurchases for: {}", bokuServiceId);
                    // The shown updateLicenseWithProvider does not read purchases or the
                    // validation listener, so nulls are passed.
                    if (updateLicenseWithProvider(dbLicense, null, true, null, dbLicenses)) {
                        // The database is reloaded to find the saved row, but the active check
                        // below reads dbLicense, the in-memory object that
                        // updateLicenseWithProvider changed.
                        List<ProductLicense> updatedLicenses = getAllLicensesFromDb();

                        for (ProductLicense license : updatedLicenses) {
                            if (license.getLicenseId().equals(dbLicense.getLicenseId()))
                            {
                                // A cancelled or expired result reports disconnected and keeps
                                // scanning. If no other row matches, the method returns after the
                                // loop without a success call.
                                if ((dbLicense.isCancelled() || dbLicense.expired())) {
                                    log3.warn("restore failed for license: {} cancelled date: {} expiration: {}", dbLicense.getLicenseId(), dbLicense.getCancelledDate(), dbLicense.getLicenseExpirationDate());
                                    ((RestoreListener) listener).onDisconnected();
                                    continue;
                                }

                                log3.warn("restore success with active license: {} expiration: {}", dbLicense.getLicenseId(), dbLicense.getLicenseExpirationDate());
                                // On success, LICENSE_ACTIVE is stored and the full reloaded list
                                // goes to the listener with an OK response.
                                preferences.putBoolean(MelvinorPreference.LICENSE_ACTIVE, true);
                                BillingResponse temp = BillingResponse.BILLING_RESPONSE_RESULT_OK;
                                ((RestoreListener) listener).onPurchasesUpdated(temp, updatedLicenses);
                                return;
                            }
                        }
                    } else {
                        ((RestoreListener) listener).onDisconnected();
                    }
                    return;

                } catch (Exception e) {
                    log3.error("DLP restorePurchases exception: ", e);
                    ((RestoreListener) listener).onDisconnected();
                }
            }
        }
    }

    @Override
    public List<ProductLicense> unsubscribe(final ProductLicense license) {

        log3.warn("DLP unsubscribe");
        boolean updateLocalDb = false;
        try {

            // The returned end date becomes the expiration and the current time becomes the cancel
            // date. Only then is the local record updated through unsubscribeLicense; a missing
            // end date leaves the license unchanged and returns null.
            final VasSubscriptionConcludeResponseJsonFields responseJsonFields = dishClient.concludeSubscription(license.getBokuServiceId());
            if (responseJsonFields.endDate != null) {
                final long exp_ms = VasResponseParser.parseUtcMillis(responseJsonFields.endDate);
                // set exp date
                license.setLicenseExpirationDate(exp_ms, true);
                // mark cancel date
                license.setCancelledDate(System.currentTimeMillis());
                log3.error("DLP unsubscribed: {} expDate {}", license.getBokuServiceId(), responseJsonFields.endDate);
                updateLocalDb = true;

            } else {
                log3.error("DLP unsubscribed failed: {}", license.getBokuServiceId());
            }
        } catch (VasErrorResponseException e) {
            // A service error response is only logged and falls through to the final null, leaving
            // the license untouched.
            log3.error("DLP unsubscribed exception: ", e);

        } catch (ParseException | TokenFailedException | URISyntaxException | IOException e) {
            // A ParseException from parseUtcMillis is thrown before either setter runs, so the
            // license is also untouched on this path.
            log3.error("DLP unsubscribed exception: ", e);
            return null;
        }

        if (updateLocalDb) {
            return unsubscribeLicense(license, null, false);
        }

        return null;

    }

    /**
     * shouldQueryProvider() checks whether the provider should be queried for the license
     * @param forceUpdate    boolean
     * @param license    ProductLicense
     * @param hasActiveLicense    boolean
     * @return boolean
     */
    @Override
    public boolean shouldQueryProvider(boolean forceUpdate, ProductLicense license, boolean hasActiveLicense) {
        // Checks run in order. An empty value from msisdnProvider means never query. Otherwise an
        // uninitialized license is queried whenever migration applies, even without forceUpdate.
        // Failing that, only a dated, uncancelled license near expiry is passed to the base rule.
        log3.warn("DLP shouldQueryProvider");

        if (StringUtils.isEmpty(dishClient.msisdnProvider.getProviderValue(null))) {
            log3.debug("DLP isMsisdnAvailable: false");
            return false;
        }

        // Only an SMF-active user who is still before the SMF cutoff counts as not migrating.
        final boolean migrateFromSmf = !(SmfUtils.isSmfActiveUser( this.preferences ) &&
                                            !SmfUtils.isPastSmfCutOff());
        if (!migrateFromSmf)  {
            VasResponseParser.logger.debug("isMigrateFromSmf: false");
        } else {
            VasResponseParser.logger.debug("Migrate from SMF to DLP");
        }
        if (migrateFromSmf && !isLicenseInitialized(license)) {
            log3.warn("DLP shouldQueryProvider: true");
            return true;
        }

        // NOTE: query only if not cancelled and expiring within the grace period
        if (license.getLicenseExpirationDate() != 0L && !license.isCancelled() &&
                license.getLicenseExpirationDate() - System.currentTimeMillis() <
                        this.preferences.getLong(MelvinorPreference.BILLING_SUB_GRACE_PERIOD_MS )) {
            // Example: with BILLING_SUB_GRACE_PERIOD_MS at 5000 and an expiration 3000 ms from
            // now, 3000 < 5000, so the base rule decides; 8000 ms ahead returns false. A past
            // expiration gives a negative difference and also passes, and the base rule still
            // requires the license to be expired unless forced.
            log3.debug("DLP shouldQueryProvider: expired and within grace period" );
            return super.shouldQueryProvider(forceUpdate, license, hasActiveLicense);
        }
        log3.debug("DLP shouldQueryProvider: false" );
        return false;
    }

    @Override
    public boolean updateLicenseWithProvider(ProductLicense license, List<Purchase> purchases, boolean firstUpdate, ServiceValidationListener serviceValidationListener, List<ProductLicense> licenses) {
        // The verify date is refreshed before any provider call, so the timer resets even when the
        // lookup fails.
        updateServicePlanVerifyDate(); // refresh timer

        // With an inactive subscriber, carrier status decides whether SMF is disabled, and
        // validateSubscriber is called only when the subscriber cache is no longer valid. A
        // validation error leaves isCarrierActive false. No expiration or cancel data is written
        // on this path, yet the license is still made available and saved below.
        if (!dishClient.isSubscriberActive(false)) {
            boolean isCarrierActive = false;
            try {
                if (!dishClient.subscriberCache.isCacheValid()) {
                    VasValidationResponseJsonFields validationResponse = dishClient.validateSubscriber();
                    dishClient.subscriberCache.updateFromResponse(validationResponse);
                }
                isCarrierActive = dishClient.subscriberCache.carrierStatus == VasValidationResponseJsonFields.CARRIER_STATUS.CARRIER_ACTIVE;
            } catch (VasErrorValidateException | MalformedURLException e) {
                // carrier status unknown, treated as not active
            }
            if (isCarrierActive) {
                log3.warn("DLP updateLocalLicenseWithProvider: subscriber not active, but carrier is active.  Disable SMF");
                SmfUtils.disableSmf( this.preferences );
            }
            log3.warn("DLP updateLocalLicenseWithProvider: subscriber not active");
        } else {
            // An active subscriber always disables SMF before the subscription lookup.
            SmfUtils.disableSmf( this.preferences );

            VasSubscriptionStatusResponseJsonFields subscriptionStatusResponse = null;
            // A lookup error leaves the response null: VasErrorResponseException is logged as a
            // warning and the other exceptions as errors. Neither stops the license from being
            // saved.
            try {
                subscriptionStatusResponse = dishClient.getSubscriptionStatus(license.getBokuServiceId());
            } catch (VasErrorResponseException ex ) {
                log3.warn("DLP updateLocalLicenseWithProvider: exception {}", ex.getMessage() );
            } catch (TokenFailedException | URISyntaxException | ParseException | IOException ex) {
                log3.error("DLP updateLocalLicenseWithProvider: exception: {}", ex.getMessage());
            }

            if (subscriptionStatusResponse != null) {
                log3.warn("subscriptionStatusResponse: {}", subscriptionStatusResponse);
                try {
                    // The provider date is parsed first, so a ParseException here skips both the
                    // expiration and the cancel updates.
                    long expDate = subscriptionStatusResponse.getExpirationDateMillis();
                    long devExp = getDevExpirationMillis();

                    //  check for dev exp
                    if (devExp != 0L) {
                        log3.warn("DLP updateLocalLicenseWithProvider: using dev option minutesToExpire: {}", devExp);
                        license.setLicenseExpirationDate(devExp, true);
                    } else {
                        log3.warn("DLP updateLocalLicenseWithProvider: setExpiration: {}", expDate);
                        license.setLicenseExpirationDate(expDate, true);
                    }

                    // set cancel flag based on subscription status
                    if (!subscriptionStatusResponse.isSubscriptionActive()) {
                        if (license.getCancelledDate() == 0L) {
                            final long cancelledDate = System.currentTimeMillis();
                            log3.warn("DLP updateLocalLicenseWithProvider: setCancelledDate: {}", cancelledDate);
                            license.setCancelledDate(cancelledDate);
                        }
                    }  else {
                        // reset cancelled
                        license.setCancelledDate(0);
                    }

                    // Only a license that is still valid has its expiration pushed through
                    // mmcProvider, together with its last verified expiration. If that fails,
                    // fetchLicensesForPurchase(null, license) is used to report it instead.
                    if (!license.expired()) {
                        if (!mmcProvider.updateExpiration(license, license.getLastVerifiedExpirationDate())) {
                            QueryableBilling.log.warn("Update expiration date failed resubmit as purchase to complete reporting");
                            fetchLicensesForPurchase(null, license);
                        }
                    }
                } catch (ParseException e) {
                    log3.error("updateLocalLicenseWithProvider DLP failed to parse subscription exp date: {}", e.getMessage());

                }
            } else {
                // NOTE: no licenses
                log3.warn( "DLP subscription not active: {}", license.getBokuServiceId() );
            }
        }
        // Every handled path reaches this point, including an inactive subscriber and a failed
        // lookup. The license is therefore made available, marked provider-initialized and saved,
        // and the save result is what the base loop reads as success.
        license.setAvailableForPurchase(true); // now things should be available for purchase
        license.setAvailableOnDevice(true);
        markProviderInitialized(license);
        log3.warn("updateLocalLicenseWithProvider {} initialize and setAvailable", license.getLicenseName());

        return updateLicenseInDb(license);
    }

    /**
     * onCleanup
     */
    @Override
    public void onCleanup() {
        // Resets the cached subscriber data in preferences to empty ids, -1 statuses and a zero
        // refresh time, and also zeroes the in-memory refreshTime.
        SubscriberCache subscriberCache = this.dishClient.subscriberCache;
        subscriberCache.prefs.putString(MelvinorPreference.DISH_SUBSCRIBER_ID, "");
        subscriberCache.prefs.putString(MelvinorPreference.DISH_SUBSCRIBER_LINE_ID, "");
        subscriberCache.prefs.putInt(MelvinorPreference.DISH_SUBSCRIBER_STATUS, -1);
        subscriberCache.prefs.putInt(MelvinorPreference.DISH_CARRIER_STATUS, -1);
        subscriberCache.prefs.putLong(MelvinorPreference.DISH_REFRESH_TIME, 0L);
        subscriberCache.refreshTime = 0L;
    }

    public final long getDevExpirationMillis() {
        int minutesToExpire = this.preferences.getInt(MelvinorPreference.SUBSCRIPTION_PERIOD_MINUTES );
        // Example: 5 minutes gives 5 × 60000 = 300000 ms added to the current time. Zero returns
        // 0, which updateLicenseWithProvider reads as no override. The 60000L literal makes the
        // multiplication long, so large minute counts do not overflow int.
        if (minutesToExpire != 0) {
            return minutesToExpire * 60000L + System.currentTimeMillis(); // minutes to millis
        }
        return 0L;
    }

}

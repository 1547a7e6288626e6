/*
 * Handles the result of a purchase query for one local license and reconciles that license with
 * what the store reports. On an OK result it finds the purchase whose first SKU equals the
 * license's service id and acknowledges it if needed. It uses the license type to decide between
 * in-app item and subscription, syncs the expiration date, cancels or resets the license, consumes
 * finished in-app items and saves the license. The outcome goes into the shared result array and
 * new purchase records into the shared list. Every path ends by notifying the lock, which wakes a
 * thread waiting on it.
 */
package app.billing.callback;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesResponseListener;
import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.utilities.MelvinorPreference;

import app.billing.product.BillingCallback;
import app.billing.provider.BillingProvider;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;

/**
 * Updates a local license from the purchases reported by the provider and wakes the thread waiting on the lock.
 */
public final class LicenseUpdateCallback implements PurchasesResponseListener {
    public final GooglePlayBillingProvider provider;
    public final ProductLicense license;
    /**
     * Single-slot array read by the waiting thread. It is written only when the query returns OK,
     * so after a failed query it keeps its previous value.
     */
    public final Boolean[] result;
    /**
     * Raw list shared with the caller. It receives one Purchase record each time a non-cancelled
     * license's expiration changes.
     */
    public final List purchases;
    /**
     * Monitor the caller waits on; it is notified once at the end of the response handler.
     */
    public final Object lock;

    @Override
    public final void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
        // Reads the captured license through a local because the cancel step below may replace it
        // with the license returned by cancelLicense, and that replacement is what gets
        // saved.
        ProductLicense license = this.license;
        // Code 0 is the billing library's OK code. Any other code skips reconciliation and leaves
        // result untouched.
        if (billingResult.getResponseCode() == 0) {
            Logger log = GooglePlayBillingProvider.log2;
            log.info("Update local license {} with provider response OK", license.getBokuServiceId());
            log.warn("updateLocalWithQueryResults: resultCode:{}, purchases: {}", billingResult.getResponseCode(), purchases.size());
            boolean success = true;
            // The labelled block lets the no-match and unknown-type cases jump straight to storing
            // success without any database write.
            update:
            {
                if (purchases.size() != 0) {
                    log.warn("GooglePlayBillingProvider: purchases :{}", purchases.size());
                    com.android.billingclient.api.Purchase purchase = null;
                    // Only the first SKU of each purchase is compared, and the first match wins.
                    for (Object item : purchases) {
                        com.android.billingclient.api.Purchase candidate = (com.android.billingclient.api.Purchase) item;
                        if (license.getBokuServiceId().equals(candidate.getSkus().get(0))) {
                            purchase = candidate;
                            break;
                        }
                    }
                    // When no purchase matches, success stays true and the license is left
                    // unchanged.
                    if (purchase == null) {
                        break update;
                    }
                    if (!purchase.isAcknowledged()) {
                        // Acknowledgement starts at attempt 0; ConsumeRetryTask calls back with
                        // the attempt plus one.
                        provider.acknowledgePurchase(purchase, 0);
                    }
                    boolean cancelled;
                    boolean consumable;
                    // In-app items are never cancelled here but are consumable. Subscriptions
                    // count as cancelled when they no longer auto-renew, and any other type name
                    // fails the update with success false.
                    if (provider.getLicenseTypeName(license).equals(BillingProvider.INAPP_TYPE)) {
                        cancelled = false;
                        consumable = true;
                    } else {
                        if (!provider.getLicenseTypeName(license).equals(BillingProvider.SUBS_TYPE)) {
                            log.error("updateLocalLicenseWithProvider() No known item type found");
                            success = false;
                            break update;
                        }
                        // a subscription that no longer renews is treated as cancelled
                        if (!purchase.isAutoRenewing()) {
                            log.warn("!isAutoRenewing: {}", purchase.getSkus().get(0));
                            cancelled = true;
                        } else {
                            cancelled = false;
                        }
                        consumable = false;
                    }
                    // Differences under one second are ignored. A stored 1,000,000 against a store
                    // value of 1,000,500 differs by 500 ms and keeps the old date, while 1,001,000
                    // replaces it. A changed date on a non-cancelled license also queues a
                    // Purchase record covering purchase time to the new expiry.
                    if (Math.abs(license.getLicenseExpirationDate()
                            - provider.getPurchaseExpiration(purchase, license)) >= 1000L) {
                        license.setLicenseExpirationDate(provider.getPurchaseExpiration(purchase, license), true);
                        if (!cancelled) {
                            this.purchases.add(new Purchase(license.getLicenseType(), provider.context.getPackageName(),
                                    license.getProductId(), license.getLicenseId(), purchase.getPurchaseToken(), -1, null, null,
                                    new Date(purchase.getPurchaseTime()),
                                    new Date(license.getLicenseExpirationDate())));
                        }
                    }
                    // Checking the cancelled-licenses preference set prevents cancelling the same
                    // license id twice.
                    if (cancelled && !provider.preferences.getStringSet(MelvinorPreference.CANCELLED_LICENSES)
                            .contains(license.getLicenseId())) {
                        log.warn("providerCancelled: {}", license.getBokuServiceId());
                        license = provider.cancelLicense(license);
                    }
                    // A live, non-cancelled license is marked as not purchasable. An expired or
                    // cancelled one is reset and offered for purchase again.
                    if (!license.expired() && !cancelled) {
                        license.setAvailableForPurchase(false);
                    } else {
                        provider.resetLicense(license);
                        license.setAvailableForPurchase(true);
                        // in-app items are consumed so they can be bought again
                        if (consumable) {
                            // Without an initialized client, the purchase callback, if there is
                            // one, gets a billing-unavailable response and no consume is
                            // attempted.
                            if (!provider.isGoogleBillingInitialized()) {
                                log.warn("consume() GoogleBilling not initialized");
                                BillingCallback callback = provider.purchaseCallback;
                                if (callback != null) {
                                    callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
                                }
                            } else {
                                String token = purchase.getPurchaseToken();
                                String sku = purchase.getSkus().get(0);
                                // A null or empty token is only logged, and the license is still
                                // saved below.
                                if (token != null && !token.equals("")) {
                                    log.debug("consume() async started");
                                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
                                    // Consumption is asynchronous. Its result reaches
                                    // ConsumeCallback, built with the SKU, after this handler has
                                    // already notified the lock.
                                    provider.billingClient.consumeAsync(consumeParams, new ConsumeCallback(sku));
                                } else {
                                    log.error("consume() null or empty token");
                                }
                            }
                        }
                    }
                    // For a matched purchase, the database write decides the final success.
                    success = provider.updateLicenseInDb(license);
                } else if (!license.expired() && !provider.preferences
                        .getStringSet(MelvinorPreference.CANCELLED_LICENSES).contains(license.getLicenseId())) {
                    // Reached only when no purchases came back, the license has not expired and
                    // its id is not in the cancelled set. The value returned by cancelLicense is
                    // not saved here, and success stays true.
                    log.warn("updateLocalLicenseWithProvider() no purchases found, unsubscribe");
                    provider.cancelLicense(license);
                }
            }
            result[0] = success;
        } else {
            GooglePlayBillingProvider.log2.error("Update local license: {} failed to query provider with code: {}",
                    license.getBokuServiceId(), billingResult.getResponseCode());
        }
        // The notification runs on every path, OK or not, so a waiter is woken even after a failed
        // query; notify wakes only one waiting thread.
        synchronized (lock) {
            GooglePlayBillingProvider.log2.warn("onQueryPurchasesResponse notify");
            lock.notify();
        }
    }

    public LicenseUpdateCallback(GooglePlayBillingProvider provider, ProductLicense license, Boolean[] result, List purchases, Object lock) {
        this.provider = provider;
        this.license = license;
        this.result = result;
        this.purchases = purchases;
        this.lock = lock;
    }
}

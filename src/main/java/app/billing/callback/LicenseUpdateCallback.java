package app.billing.callback;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.utilities.MelvinorPreference;

import app.billing.product.BillingCallback;
import app.billing.provider.BillingProvider;

import f.a.a.a.c0;
import f.a.a.a.s_2;
import f.a.a.a.y;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;

/**
 * Updates a local license from the purchases reported by the provider and wakes the thread waiting on the lock.
 */
public final class LicenseUpdateCallback implements f.a.a.a.i_2 {
    public final GooglePlayBillingProvider provider;
    public final ProductLicense license;
    public final Boolean[] result;
    public final List purchases;
    public final Object lock;

    @Override
    public final void a(f.a.a.a.f_2 billingResult, List purchases) {
        // Reads the captured license through a local because the cancel step below may replace it
        // with the license returned by markLicenseCancelled, and that replacement is what gets
        // saved.
        ProductLicense license = this.license;
        // Only a zero response code updates anything or touches result; on any other code
        // result[0] is left as the caller set it, but the lock is still notified below.
        if (billingResult.a == 0) {
            Logger log = GooglePlayBillingProvider.LOGGER;
            log.info("Update local license {} with provider response OK", license.getBokuServiceId());
            log.warn("updateLocalWithQueryResults: resultCode:{}, purchases: {}", billingResult.a, purchases.size());
            boolean success = true;
            // Breaking out of this block skips straight to publishing success, so "no matching
            // purchase" leaves success true while an unknown item type sets it false.
            update:
            {
                if (purchases.size() != 0) {
                    log.warn("GooglePlayBillingProvider: purchases :{}", purchases.size());
                    f.a.a.a.h_2 purchase = null;
                    // Picks the first purchase whose first product id equals the license's service
                    // id; later matches are ignored.
                    for (Object item : purchases) {
                        f.a.a.a.h_2 candidate = (f.a.a.a.h_2) item;
                        if (license.getBokuServiceId().equals(candidate.b().get(0))) {
                            purchase = candidate;
                            break;
                        }
                    }
                    if (purchase == null) {
                        break update;
                    }
                    // A purchase whose JSON lacks the acknowledged field counts as acknowledged,
                    // so only an explicit false triggers acknowledgement.
                    if (!purchase.c.optBoolean("acknowledged", true)) {
                        provider.acknowledgePurchase(purchase, 0);
                    }
                    boolean cancelled;
                    boolean consumable;
                    if (provider.getItemType(license).equals(BillingProvider.TYPE_IN_APP)) {
                        cancelled = false;
                        consumable = true;
                    } else {
                        if (!provider.getItemType(license).equals(BillingProvider.TYPE_SUBSCRIPTION)) {
                            log.error("updateLocalLicenseWithProvider() No known item type found");
                            success = false;
                            break update;
                        }
                        // a subscription that no longer renews is treated as cancelled
                        if (!purchase.c()) {
                            log.warn("!isAutoRenewing: {}", purchase.b().get(0));
                            cancelled = true;
                        } else {
                            cancelled = false;
                        }
                        consumable = false;
                    }
                    // Expiration dates are compared with a tolerance of one second; for example,
                    // 1700000000000 against 1700000000400 differs by 400 ms and leaves the license
                    // untouched.
                    if (Math.abs(license.getLicenseExpirationDate()
                            - provider.getPurchaseExpirationDate(purchase, license)) >= 1000L) {
                        license.setLicenseExpirationDate(provider.getPurchaseExpirationDate(purchase, license), true);
                        // A cancelled subscription still gets its new expiration date but is not
                        // reported as a purchase.
                        if (!cancelled) {
                            this.purchases.add(new Purchase(license.getLicenseType(), provider.context.getPackageName(),
                                    license.getProductId(), license.getLicenseId(), purchase.a(), -1, null, null,
                                    new Date(purchase.c.optLong("purchaseTime")),
                                    new Date(license.getLicenseExpirationDate())));
                        }
                    }
                    // Marks the license cancelled only once; if its id is already in the cancelled
                    // set it is not marked again.
                    if (cancelled && !provider.preferences.getStringSet(MelvinorPreference.CANCELLED_LICENSES)
                            .contains(license.getLicenseId())) {
                        log.warn("providerCancelled: {}", license.getBokuServiceId());
                        license = provider.markLicenseCancelled(license);
                    }
                    // An unexpired, uncancelled license stays owned; otherwise it is reset and
                    // offered for purchase again.
                    if (!license.expired() && !cancelled) {
                        license.setAvailableForPurchase(false);
                    } else {
                        provider.resetLicense(license);
                        license.setAvailableForPurchase(true);
                        // in-app items are consumed so they can be bought again
                        if (consumable) {
                            if (!provider.isBillingReady()) {
                                log.warn("consume() GoogleBilling not initialized");
                                BillingCallback callback = provider.purchaseCallback;
                                if (callback != null) {
                                    callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
                                }
                            } else {
                                // The consume token and sku are read from the purchase through
                                // this cast, so it depends on the purchase object's runtime type.
                                com.velledex.common.billing.communications.Purchase consumablePurchase =
                                        (com.velledex.common.billing.communications.Purchase) (Object) purchase;
                                String token = consumablePurchase.token;
                                String sku = consumablePurchase.sku;
                                if (token != null && !token.equals("")) {
                                    log.debug("consume() async started");
                                    f.a.a.a.g_2 consumeParams = new f.a.a.a.g_2();
                                    consumeParams.a = token;
                                    f.a.a.a.b billingClient = provider.billingClient;
                                    ConsumeCallback listener = new ConsumeCallback(sku);
                                    f.a.a.a.c client = (f.a.a.a.c) billingClient;
                                    // When the client is not ready the listener gets the fixed
                                    // s_2.l result at once, and if the async call cannot be
                                    // scheduled it gets client.f(); either way the listener always
                                    // receives a result.
                                    if (!client.a()) {
                                        listener.a(s_2.l, consumeParams.a);
                                    } else if (client.g(new y(client, consumeParams, listener), 30000L,
                                            new c0(listener, consumeParams), client.d()) == null) {
                                        listener.a(client.f(), consumeParams.a);
                                    }
                                } else {
                                    log.error("consume() null or empty token");
                                }
                            }
                        }
                    }
                    success = provider.saveLicense(license);
                } else if (!license.expired() && !provider.preferences
                        .getStringSet(MelvinorPreference.CANCELLED_LICENSES).contains(license.getLicenseId())) {
                    log.warn("updateLocalLicenseWithProvider() no purchases found, unsubscribe");
                    provider.markLicenseCancelled(license);
                }
            }
            result[0] = success;
        } else {
            GooglePlayBillingProvider.LOGGER.error("Update local license: {} failed to query provider with code: {}",
                    license.getBokuServiceId(), billingResult.a);
        }
        // Notifies on every path, including provider errors, so the thread waiting on the lock is
        // not left blocked; it must wait on this same lock object.
        synchronized (lock) {
            GooglePlayBillingProvider.LOGGER.warn("onQueryPurchasesResponse notify");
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

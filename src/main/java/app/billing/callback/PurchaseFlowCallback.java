/*
 * Receives the SKU details lookup for a purchase. When the lookup returns code 0 with a non-empty
 * list and an activity is present, it launches the Play purchase flow for the first entry. With no
 * activity it reports billing unavailable to the listener, and on an error or empty list it
 * reports item unavailable. Each branch then notifies one thread waiting on the shared lock
 * object, which releases a caller that started the lookup and is blocked until the response
 * arrives.
 */
package app.billing.callback;

import android.app.Activity;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.velledex.ProductLicense;
import com.velledex.common.billing.provider.BillingResponse;

import app.billing.product.BillingCallback;

import java.util.List;

import org.slf4j.Logger;

public final class PurchaseFlowCallback implements SkuDetailsResponseListener {
    public final GooglePlayBillingProvider provider;
    public final Activity activity;
    public final BillingCallback listener;
    public final ProductLicense license;
    public final SkuDetailsParams skuRequest;
    /**
     * Monitor shared with the code that started the lookup; notify() wakes a single thread waiting
     * on it.
     */
    public final Object lock;

    @Override
    public final void onSkuDetailsResponse(BillingResult billingResult, List skuDetails) {
        GooglePlayBillingProvider provider = this.provider;
        Activity currentActivity = this.activity;
        BillingCallback listener = this.listener;
        ProductLicense license = this.license;
        SkuDetailsParams skuRequest = this.skuRequest;
        Object lock = this.lock;

        int responseCode = billingResult.getResponseCode();
        GooglePlayBillingProvider.log2.warn("GooglePlayBillingProvider.onSkuDetailsResponse() responseCode: {}, skuDetailsList null: {}", Integer.valueOf(responseCode), Boolean.valueOf(skuDetails == null));
        // All three conditions must hold; an OK code with a null or empty list goes to the
        // item-unavailable branch.
        if (responseCode == 0 && skuDetails != null && skuDetails.size() > 0) {
            if (currentActivity == null) {
                if (listener != null) {
                    listener.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
                }
            } else {
                // Only the first detail is used, and any further entries are ignored.
                SkuDetails skuDetail = (SkuDetails) skuDetails.get(0);
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetail).build();
                // The BillingResult returned by launchBillingFlow is discarded, so the purchase
                // outcome is not handled in this callback.
                provider.billingClient.launchBillingFlow(currentActivity, flowParams);
                Logger logger = GooglePlayBillingProvider.log2;
                Object[] objArr = new Object[3];
                objArr[0] = license.getBokuServiceId();
                objArr[1] = provider.getSkuType(license.getLicenseType());
                objArr[2] = provider.serviceConnected;
                logger.warn("GooglePlayBillingProvider: purchase() flow started for: {} type: {} isConnected: {}", objArr);
            }
        } else {
            // The SKU is taken from the original request because the response may contain no
            // details to name.
            GooglePlayBillingProvider.log2.error("onSkuDetailsResponse() error, can't purchase response: {}, sku: {}", Integer.valueOf(responseCode), skuRequest.getSkusList().get(0));
            listener.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, null);
        }
        // Reached on each branch, after the listener, if any, has been told of a failure.
        synchronized (lock) {
            lock.notify();
        }
    }

    public PurchaseFlowCallback(GooglePlayBillingProvider provider, Activity activity, BillingCallback listener, ProductLicense license, SkuDetailsParams skuRequest, Object lock) {
        this.provider = provider;
        this.activity = activity;
        this.listener = listener;
        this.license = license;
        this.skuRequest = skuRequest;
        this.lock = lock;
    }
}

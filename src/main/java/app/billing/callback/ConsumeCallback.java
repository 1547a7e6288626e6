/*
 * Logs the outcome of a Play Billing consume request: a nonzero response code is logged as an
 * error naming the product, and 0 is logged as success.
 */
package app.billing.callback;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

public final class ConsumeCallback implements ConsumeResponseListener {
    /**
     * Used only in the error message; the purchase token handed to the callback is ignored.
     */
    public final String productId;

    @Override
    public final void onConsumeResponse(BillingResult result, String token) {
        String productId = this.productId;
        int responseCode = result.getResponseCode();

        if (responseCode != 0) {
            GooglePlayBillingProvider.log2.error("consume() could not consume product {} responseCode: {} , try again later", productId, responseCode);
            return;
        }

        GooglePlayBillingProvider.log2.warn("consume() consumption successful.");
    }

    public ConsumeCallback(String productId) {
        this.productId = productId;
    }
}

/*
 * Handles the reply to a Play Billing purchase acknowledgement: code 0 logs the purchase's first
 * SKU, and any other code submits a ConsumeRetryTask to the shared scheduler and then logs the
 * failure. Java evaluates arguments left to right, so the task receives the count from before the
 * increment, while the delay uses the incremented count.
 */
package app.billing.callback;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.velledex.utilities.CommonTaskScheduler;

public final class AcknowledgeCallback implements AcknowledgePurchaseResponseListener {
    public final GooglePlayBillingProvider provider;
    public final Purchase purchase;
    /**
     * Number of earlier attempts. The next delay is (retryCount + 1) × 10 000 ms, so 0 waits 10
     * 000 ms and 2 waits 30 000 ms.
     */
    public final int retryCount;

    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult result) {
        GooglePlayBillingProvider provider = this.provider;
        Purchase purchase = this.purchase;
        int retryCount = this.retryCount;

        // 0 is the Play Billing OK code, and only this path returns before a retry is scheduled.
        if (result.getResponseCode() == 0) {
            GooglePlayBillingProvider.log2.warn("Purchase acknowledged: {}", purchase.getSkus().get(0));
            return;
        }

        // schedule another attempt, waiting 10 seconds longer on every retry
        CommonTaskScheduler.INSTANCE.submit(new ConsumeRetryTask(provider, purchase, retryCount), ++retryCount * 10000L);
        GooglePlayBillingProvider.log2.error("failed to acknowledge purchase: {} message {}", result.getResponseCode(), result.getDebugMessage());
    }

    public AcknowledgeCallback(GooglePlayBillingProvider provider, Purchase purchase, int retryCount) {
        this.provider = provider;
        this.purchase = purchase;
        this.retryCount = retryCount;
    }
}

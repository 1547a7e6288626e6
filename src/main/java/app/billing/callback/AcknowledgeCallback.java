package app.billing.callback;

import com.velledex.utilities.CommonTaskScheduler;

/**
 * Callback for one acknowledge attempt on a purchase; retryCount is the number of attempts already
 * scheduled before this one.
 */
public final class AcknowledgeCallback {
    public final GooglePlayBillingProvider provider;
    public final f.a.a.a.h_2 purchase;
    public final int retryCount;

    public final void handleAcknowledgeResponse(f.a.a.a.f_2 result) {
        GooglePlayBillingProvider provider = this.provider;
        f.a.a.a.h_2 purchase = this.purchase;
        int retryCount = this.retryCount;

        // Response code 0 means the acknowledge succeeded; any other code schedules a retry with
        // no upper bound on attempts.
        if (result.a == 0) {
            GooglePlayBillingProvider.log2.warn("Purchase acknowledged: {}", purchase.b().get(0));
            return;
        }

        // schedule another attempt, waiting 10 seconds longer on every retry
        CommonTaskScheduler.INSTANCE.submit(new ConsumeRetryTask(provider, purchase, retryCount), ++retryCount * 10000L);
        GooglePlayBillingProvider.log2.error("failed to acknowledge purchase: {} message {}", result.a, result.b);
    }

    public AcknowledgeCallback(GooglePlayBillingProvider provider, f.a.a.a.h_2 purchase, int retryCount) {
        this.provider = provider;
        this.purchase = purchase;
        this.retryCount = retryCount;
    }
}

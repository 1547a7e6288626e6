/*
 * Retries a purchase acknowledgement later. When run, it asks the provider to acknowledge the same
 * purchase again with the attempt count raised by one, so attempt 0 is retried as 1.
 */
package app.billing.callback;

import com.android.billingclient.api.Purchase;

public class ConsumeRetryTask implements Runnable {
    public final GooglePlayBillingProvider provider;
    public final Purchase purchase;
    public final int attempt;

    @Override
    public void run() {
        provider.acknowledgePurchase(purchase, attempt + 1);
    }

    public ConsumeRetryTask(GooglePlayBillingProvider provider, Purchase purchase, int attempt) {
        this.provider = provider;
        this.purchase = purchase;
        this.attempt = attempt;
    }
}

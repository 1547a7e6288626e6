package app.billing.callback;

public class ConsumeRetryTask implements Runnable {
    public final GooglePlayBillingProvider provider;
    public final f.a.a.a.h_2 purchase;
    public final int attempt;

    @Override
    public void run() {
        // Each run retries acknowledgement with the attempt count raised by one, for example
        // attempt 2 calls acknowledgePurchase with 3.
        provider.acknowledgePurchase(purchase, attempt + 1);
    }

    public ConsumeRetryTask(GooglePlayBillingProvider provider, f.a.a.a.h_2 purchase, int attempt) {
        this.provider = provider;
        this.purchase = purchase;
        this.attempt = attempt;
    }
}

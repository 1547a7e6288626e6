package app.billing.provider;

import java.util.List;

/**
 * A task that reports the given licenses through the provider's client.
 */
public class ProviderDispatchTask implements Runnable{
    /**
     * The list is kept, not copied, so later changes to it are seen by run().
     */
    public ProviderDispatchTask(QueryableBilling mmcClient, List m) {
        this.processor = mmcClient;
        this.licenses = m;
    }

    @Override
    public void run() {
        // Meant to run on a background scheduler; nothing in run() catches failures.
        processor.mmcProvider.reportPurchase2(licenses);
    }

    public final QueryableBilling processor;
    public final List licenses;
}

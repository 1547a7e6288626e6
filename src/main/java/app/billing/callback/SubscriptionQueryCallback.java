package app.billing.callback;

import java.util.List;

public final class SubscriptionQueryCallback implements f.a.a.a.i_2 {
    public final GooglePlayBillingProvider provider;

    @Override
    public final void a(f.a.a.a.f_2 billingResult, List subscriptions) {
        // Any nonzero code is only logged, so onQuerySubscriptionsResponse never sees failed
        // queries.
        int responseCode = billingResult.a;
        if (responseCode == 0) {
            GooglePlayBillingProvider.LOGGER.warn("queryPurchases() Querying subscriptions res: {}", subscriptions.size());
            provider.onQuerySubscriptionsResponse(billingResult, subscriptions);
        } else {
            GooglePlayBillingProvider.LOGGER.error("queryPurchases() !ok: {}", responseCode);
        }
    }

    public SubscriptionQueryCallback(GooglePlayBillingProvider provider) {
        this.provider = provider;
    }
}

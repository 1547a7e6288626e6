/*
 * Receives the result of a subscription purchase query. Only when the response code is 0, the
 * billing library's OK, does it pass the list to the provider's onQuerySubscriptionsResponse.
 * Other codes are just logged, so the provider is never told of a failed query.
 */
package app.billing.callback;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

public final class SubscriptionQueryCallback implements PurchasesResponseListener {
    public final GooglePlayBillingProvider provider;

    @Override
    public final void onQueryPurchasesResponse(BillingResult billingResult, List subscriptions) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == 0) {
            GooglePlayBillingProvider.log2.warn("queryPurchases() Querying subscriptions res: {}", subscriptions.size());
            provider.onQuerySubscriptionsResponse(billingResult, subscriptions);
        } else {
            GooglePlayBillingProvider.log2.error("queryPurchases() !ok: {}", responseCode);
        }
    }

    public SubscriptionQueryCallback(GooglePlayBillingProvider provider) {
        this.provider = provider;
    }
}

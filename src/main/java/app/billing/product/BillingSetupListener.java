/*
 * Receives the billing response once billing setup finishes.
 */
package app.billing.product;

import com.velledex.common.billing.provider.BillingResponse;

public interface BillingSetupListener {
    void onBillingSetupFinished(BillingResponse billingResult);
}

/*
 * Receives purchase updates as a billing response with its licenses, and notice of disconnection.
 */
package app.billing.product;

import com.velledex.ProductLicense;
import com.velledex.common.billing.provider.BillingResponse;

import java.util.List;

public interface BillingUpdateListener {

    void onPurchasesUpdated(BillingResponse billingResult, List<ProductLicense> purchases);

    void onDisconnected();
}

/*
 * Callback contract for billing events: setup failure, connection changes, a loaded license list
 * with its response, and single license updates.
 */
package app.billing.product;

import com.velledex.ProductLicense;
import com.velledex.common.billing.provider.BillingResponse;

import java.util.List;

public interface BillingCallback {
    void onSetupFailed();

    void onConnectionChanged(boolean connected);

    void onLicensesLoaded(BillingResponse response, List<ProductLicense> licenses);

    void onLicenseUpdated(ProductLicense license);
}

/*
 * Resolves the licenses for a purchase on whatever thread runs this task and reports them through
 * the billing provider. Licenses fetched for the purchase are saved to the database; if none come
 * back, the stored licenses for the product are used instead.
 */
package app.billing.provider;

import com.velledex.ProductLicense;
import com.velledex.common.billing.communications.Purchase;
import com.velledex.common.billing.provider.BillingResponse;

import app.billing.product.BillingCallback;
import app.preferences.Callback;

import java.util.List;

public class PurchaseTask implements Runnable {
    public final Purchase purchase;
    public final ProductLicense license;
    public final BillingCallback fragmentListener;
    public final Callback callback;

    public final BillingProvider processor;

    public PurchaseTask(BillingProvider billingProvider, Purchase purchase, ProductLicense license, Callback resultSuccessful, BillingCallback billingCallback) {
        this.processor = billingProvider;
        this.purchase = purchase;
        this.license = license;
        this.callback = resultSuccessful;
        this.fragmentListener = billingCallback;
    }

    @Override
    public void run() {

        List<ProductLicense> arrayList;
        BillingResponse billingResponse;

        arrayList = processor.fetchLicensesForPurchase(this.purchase, this.license);
        // A null or empty fetch result falls through to the database lookup, so the listener still
        // receives the product's known licenses; both branches report an OK response.
        if (arrayList != null && arrayList.size() > 0) {
            billingResponse = BillingResponse.BILLING_RESPONSE_RESULT_OK;
            // A failed database write is only logged, and the fetched licenses are still passed
            // on.
            if (!processor.updateLicensesInDb(arrayList)) {
                BillingProvider.LOG.error("could not update licenses in db.");
            }
        } else {
            billingResponse = BillingResponse.BILLING_RESPONSE_RESULT_OK;
            arrayList = processor.getLicensesFromDb(this.license.getProductId());
        }
        // The plain callback fires with null before the billing listener is handled.
        if (this.callback != null) {
            this.callback.callback(null);
        }
        processor.handleBillingResponse(this.fragmentListener, billingResponse, arrayList);
    }
}

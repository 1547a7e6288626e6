/*
 * Handles the subscribe popup's actions for SubscriptionsActivity. A subscribe click loads
 * licenses from the database and either starts a purchase or reports a billing result back through
 * onLicensesLoaded; cancel closes the popup and the activity; dismiss is only logged.
 */
package app.core.ui.settings.listeners;

import com.velledex.ProductLicense;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.common.config.MoboConfigInstance;

import app.billing.ProductManager;

import java.util.List;

/**
 * Handle the callbacks from the subscribe page
 */
public class SubscriptionCallbacks implements ActionCallbacks {
    public final SubscriptionsActivity activity;

    public SubscriptionCallbacks(SubscriptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void subscribePremium() {
        // The dialog may be absent, so it is dismissed only when set; hasClickedAction then
        // records that the user acted.
        if (activity.dialog != null) {
            activity.dialog.dismiss();
        }
        activity.hasClickedAction = true;

        ProductManager subMgr = activity.subscriptionManager;
        ProductManager.logger.warn("Billing: subscribePremiumFeature");
        List<ProductLicense> licenses = subMgr.loadLicensesFromDatabase();
        // Exactly one stored license is expected; null, an empty list or two or more go to the
        // unavailable branch.
        if ((licenses != null) && (licenses.size() == 1)) {
            final ProductLicense license = licenses.get(0);
            // A purchase is allowed when the license has expired or carries a non-zero cancelled
            // date, e.g. a live license with cancelled date 0 is reported as already owned.
            if (license.expired() || (license.getCancelledDate() != 0)) {
                ProductManager.logger.warn(
                        "Billing: attempting to purchase: {}", license.getBokuServiceId());
                // Buys the first product in the manager's product set, so that set must not be
                // empty or iterator().next() throws; the purchase timeout comes from the global
                // billing config.
                subMgr.purchaseLicense(
                        subMgr.products.iterator().next(),
                        license,
                        license.getLicenseType().toString(),
                        ProductManager.getBillingMethodCode(license), activity,
                        MoboConfigInstance.get().getGlobal().getBillingConfig().getPurchaseTimeoutMS());
            } else {
                ProductManager.logger.warn(
                        "Billing: attempting to repurchase license that is not expired and not cancelled.");
                // Already purchased and not cancelled
                activity.onLicensesLoaded(
                        BillingResponse.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED,
                        licenses);
            }
        } else {
            // We should always have one PL stored in the database at
            // this point.
            final String errorMsg =
                    "Billing: ProductLicense count in DB !=1";
            ProductManager.logger.error(errorMsg);
            // The list is passed on as loaded, which may be null.
            activity.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, licenses);
        }
    }

    @Override
    public void cancelSubscription() {
        // Dismisses then finishes; unlike subscribePremium this does not check the dialog for
        // null.
        activity.dialog.dismiss();
        activity.finish();
    }

    @Override
    public void onDismissed() {
        SubscriptionsActivity.logger.warn("onDismissed");
    }
}

/*
 * For each unexpired license, scans the purchases returned by the Play query for ones whose first
 * SKU equals the license's service id. Each match is wrapped as a purchase for the mmc provider
 * and reported. When the report comes back non-empty, the license is updated in the local
 * database. A shared one-element boolean array carries the AND of all database update results back
 * to the caller, so one failed update leaves it false. After every license has been processed, one
 * thread waiting on the lock is notified.
 */
package app.billing.callback;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.velledex.ProductLicense;
import com.velledex.common.billing.communications.Purchase;

import app.billing.provider.BillingProvider;
import app.util.text.TextBuilders;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public final class SyncPurchasesCallback implements PurchasesResponseListener {
    public final GooglePlayBillingProvider provider;
    public final List licenses;
    /**
     * Out-parameter: element 0 is AND-ed with each database update result, so it must start true,
     * and once it is false it stays false.
     */
    public final boolean[] updatedFlags;
    public final Object lock;

    @Override
    public final void onQueryPurchasesResponse(BillingResult result, List purchases) {
        BillingProvider provider = this.provider;
        List licenses = this.licenses;
        boolean[] updatedFlags = this.updatedFlags;
        Object lock = this.lock;

        Iterator it = licenses.iterator();
        while (it.hasNext()) {
            ProductLicense license = (ProductLicense) it.next();
            // Expired licenses are skipped entirely, even when a matching purchase exists.
            if (!license.expired()) {
                Iterator purchaseIt = purchases.iterator();
                while (purchaseIt.hasNext()) {
                    com.android.billingclient.api.Purchase purchase = (com.android.billingclient.api.Purchase) purchaseIt.next();
                    // Only each purchase's first SKU is compared, and a license matched by several
                    // purchases is reported once per match.
                    if (purchase.getSkus().get(0).equals(license.getBokuServiceId())) {
                        GooglePlayBillingProvider.log2.error("sync purchases received unknown Sku: {}", purchase.getSkus().get(0));
                        GooglePlayBillingProvider.log2.debug("sync() license: " + license.getBokuServiceId() + " was not purchased at the mmc, retrying...");
                        String typeName = provider.getLicenseTypeName(license);
                        try {
                            // Labels the Play purchase's original JSON and signature with the
                            // license type name. A JSONException here or in the report skips only
                            // this purchase, and the loop continues.
                            Purchase mmcPurchase = new Purchase(typeName, purchase.getOriginalJson(), purchase.getSignature());
                            List purchased = provider.mmcProvider.reportMmcPurchase(license, mmcPurchase, null);
                            // A null or empty result counts as failure and leaves both the
                            // database and the flag unchanged.
                            if (purchased == null || purchased.size() <= 0) {
                                GooglePlayBillingProvider.log2.error("sync() failed to purchase or verify {}", license.getLicenseId());
                            } else {
                                GooglePlayBillingProvider.log2.debug(TextBuilders.newStringBuilder("sync() ").append(license.getLicenseId()).append(" was purchased successfully, updating sqlite db.").toString());
                                // The update is the left operand, so it runs even after earlier
                                // failures. For example, true & false gives false, and later
                                // successes keep the flag false.
                                updatedFlags[0] = provider.updateLicenseInDb(license) & updatedFlags[0];
                                // Tests the accumulated flag rather than this update alone, so
                                // after one failure every later license logs an error even if its
                                // own update succeeded.
                                if (updatedFlags[0]) {
                                    GooglePlayBillingProvider.log2.warn("sync() sqlite update was successful.");
                                } else {
                                    GooglePlayBillingProvider.log2.error("sync() error updating {} in the sqlite db", license.getLicenseId());
                                }
                            }
                        } catch (JSONException e) {
                            GooglePlayBillingProvider.log2.error("sync() error converting purchase", e);
                        }
                    }

                }
            }
        }
        // Reached only after every license has been checked against every purchase.
        synchronized (lock) {
            GooglePlayBillingProvider.log2.warn("onQueryPurchasesResponse notify");
            lock.notify();
        }
    }

    public SyncPurchasesCallback(GooglePlayBillingProvider provider, List licenses, boolean[] updatedFlags, Object lock) {
        this.provider = provider;
        this.licenses = licenses;
        this.updatedFlags = updatedFlags;
        this.lock = lock;
    }
}

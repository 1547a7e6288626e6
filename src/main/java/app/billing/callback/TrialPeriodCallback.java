/*
 * Converts the free-trial period of the first returned SKU detail into milliseconds, stores it on
 * the license, and then notifies one thread waiting on the lock. Parsing requires text that starts
 * with 'P', reads the last character as the unit, and reads the characters in between as an
 * integer. On an error code or an empty list, the license's trial period is left unchanged.
 */
package app.billing.callback;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.velledex.ProductLicense;

import app.preferences.StringUtils;

import java.util.List;

public final class TrialPeriodCallback implements SkuDetailsResponseListener {
    public final GooglePlayBillingProvider provider;
    public final ProductLicense license;
    public final Object lock;

    @Override
    public final void onSkuDetailsResponse(BillingResult result, List skuDetails) {
        GooglePlayBillingProvider provider = this.provider;
        ProductLicense license = this.license;
        Object lock = this.lock;
        int responseCode = result.getResponseCode();
        GooglePlayBillingProvider.log2.warn("GooglePlayBillingProvider.onSkuDetailsResponse() responseCode: {}, skuDetailsList null: {}", Integer.valueOf(responseCode), Boolean.valueOf(skuDetails == null));
        // Stays 0 when the trial text is empty or does not start with 'P', and that 0 is still
        // written to the license.
        long trialPeriodMs = 0L;
        if (responseCode == 0 && skuDetails != null && skuDetails.size() > 0) {
            String trialPeriod = ((SkuDetails) skuDetails.get(0)).getFreeTrialPeriod();
            // ISO 8601 period such as "P7D" or "P1W"; other units leave the trial at 0
            if (!StringUtils.isEmpty(trialPeriod)) {
                char first = trialPeriod.charAt(0);
                if (first == 'P') {
                    char unit = trialPeriod.charAt(trialPeriod.length() - 1);
                    // The characters between 'P' and the unit must form a plain integer: "P7D"
                    // gives 7, while a combined value such as "P1W2D" makes parseInt throw
                    // NumberFormatException.
                    int number = Integer.parseInt(trialPeriod.substring(1, trialPeriod.length() - 1));
                    GooglePlayBillingProvider.log2.error("GooglePlayBillingProvider.getIso8601InMillis() first: " + first + ", unit: " + unit + ", number: " + number);
                    if (unit == 'D') {
                        // 86 400 000 ms per day, so "P7D" gives 7 × 86 400 000 = 604 800 000 ms.
                        trialPeriodMs = 86400000L * number;
                    } else if (unit == 'W') {
                        // 604 800 000 ms per week, so "P2W" gives 1 209 600 000 ms; the long
                        // constant keeps the product from overflowing int.
                        trialPeriodMs = 604800000L * number;
                    }
                }
            }
            license.setTrialPeriodMS(trialPeriodMs);
            GooglePlayBillingProvider.log2.warn("GooglePlayBillingProvider.onSkuDetailsResponse() freeTrialPeriod: " + trialPeriodMs);
        } else {
            // setTrialPeriodMS is not called on this path, so the license keeps its earlier value.
            GooglePlayBillingProvider.log2.error("GooglePlayBillingProvider.onSkuDetailsResponse() error, so returning 0");
        }
        // Reached on both the success and the error path.
        synchronized (lock) {
            lock.notify();
        }
    }

    public TrialPeriodCallback(GooglePlayBillingProvider provider, ProductLicense license, Object lock) {
        this.provider = provider;
        this.license = license;
        this.lock = lock;
    }
}

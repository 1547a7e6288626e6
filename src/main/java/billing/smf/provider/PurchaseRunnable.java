/*
 * Buys a license through service.smfClient.purchaseLicense on a worker thread and syncs the
 * result. The request carries the truncated and full service id, the current time in the
 * DIGITAL_RIGHT format and the local IP address. On an SmfErrorException the errors are scanned in
 * order. An already owned product ends with an already-owned callback, and a code 4 not-authorized
 * or make-payment error stops the scan. The error the scan stopped on is tracked and reported as
 * the failure. On success the expiration comes from the result, or from the LicenseDurations table
 * if the date fails to parse. Licenses are then refreshed and updateAndSyncAfterPurchase runs.
 */
package billing.smf.provider;

import com.evdaro.ms.smf.subscriber.PurchaseRequest;
import com.velledex.ProductLicense;
import com.velledex.common.billing.communications.Purchase;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.common.billing.provider.smf.SmfError;
import com.velledex.common.billing.provider.smf.SmfErrorException;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.common.billing.utilities.smf.SmfSystemCode;
import com.velledex.common.billing.utilities.smf.SmfUtils;

import app.billing.ResubscribeTracker;
import app.billing.product.BillingCallback;
import app.billing.provider.BillingProvider;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class PurchaseRunnable implements Runnable {

    public final SmfBillingProvider service;
    public final ProductLicense license;
    public final BillingCallback provider;
    /**
     * When true, a non-retryable code 4 error also clears this license's resubscribe record
     * through ResubscribeTracker.
     */
    public final boolean resubscribe;

    public PurchaseRunnable(SmfBillingProvider service, ProductLicense license, BillingCallback provider, boolean resubscribe) {
        this.service = service;
        this.license = license;
        this.provider = provider;
        this.resubscribe = resubscribe;
    }

    @Override
    public void run() {
        SmfBillingProvider.updateAccountType(service);
        // One timestamp serves as the request date, the Purchase time and the base of the fallback
        // expiration.
        long purchaseTime = System.currentTimeMillis();
        PurchaseResult purchase;
        try {
            PurchaseRequest req =  new PurchaseRequest(SmfUtils.truncateSystemCode(license.getBokuServiceId()),
                    license.getBokuServiceId(),
                    SmfUtils.formatSmfDate(purchaseTime, SmfUtils.SMF_DATE_FORMAT.DIGITAL_RIGHT),
                    service.getLocalIpAddress(), "UserAgent");
            // The false argument is forceRefresh.
            purchase = service.smfClient.purchaseLicense(req, false);

        } catch (SmfErrorException e) {
            SmfBillingProvider.logger.warn("PurchaseAsync SmfErrorException: {}", e);
            BillingResponse response = BillingResponse.BILLING_RESPONSE_RESULT_ERROR;

            ErrorResponse responseError = e.getErrorResponse();
            // A null error response, or a null or empty error list, skips to the generic message
            // below.
            if (responseError != null) {
                List<SmfError> errorResponse = responseError.errors;
                if (errorResponse != null && errorResponse.size() > 0) {
                    // This initial value is replaced on the first loop pass. After the loop, error
                    // is the one the break stopped on, or else the last in the list. Example: for
                    // [code 4 with NOT_AUTHORIZED_FOR_PURCHASES, code 2 other], the first is
                    // reported; for two errors matching nothing, the second is reported.
                    SmfError error = errorResponse.get(0);
                    Iterator<SmfError> iterator = errorResponse.iterator();
                    while (iterator.hasNext()) {
                        error = iterator.next();
                        // an already owned product ends the purchase without an error response
                        SmfSystemCode ownedCode = SmfUtils.parseSystemCode(error.reason);
                        SmfSystemCode alreadyOwned = SmfSystemCode.PRODUCT_ALREADY_OWNED;
                        SmfBillingProvider.logger.warn("checkSmfDuplicatePurchaseError: {} ALREADY_OWNED: {}", ownedCode, alreadyOwned);
                        if (alreadyOwned == ownedCode) {
                            SmfBillingProvider.logger.warn("Duplicate purchase found: {}", license.getBokuServiceId());
                            // Ends the purchase as owned: licenses are refreshed and the answer
                            // goes through onLicensesLoaded, with neither onBillingResponse nor
                            // reportPurchaseFailed.
                            service.refreshLicenses();
                            provider.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, null);
                            return;
                        }
                        final SmfSystemCode systemCode = SmfUtils.parseSystemCode(error.reason);
                        // Both parts must hold: the numeric code is 4, and the system code parsed
                        // from the reason is one of these two.
                        if (4 == error.code && (SmfSystemCode.NOT_AUTHORIZED_FOR_PURCHASES == systemCode || SmfSystemCode.MAKE_PAYMENT_ON_ACCOUNT == systemCode)) {
                            if(resubscribe){
                                SmfBillingProvider.logger.warn("Error {} during resubscribe, not retryable, cancelling resubscribe", error.message);
                                // Only the resubscribe record is cleared; the break still leads to
                                // the failure report below.
                                new ResubscribeTracker(service.preferences).clearResubscribe(license);
                            }
                            break;
                        }
                    }

                    service.eventTracker.trackPurchase("SmfBillingProvider", "8 - SMF, purchase failed for" + license.getLicenseId() + ", with error:" + error.message, null, -1L);

                    response.setMessage(error.message);
                    // The system code and the reported message come from the error's reason, while
                    // the user message comes from its text.
                    response.setSystemCode(error.reason);
                    String errorMessage = error.reason;
                    service.onBillingResponse(provider, response, new BillingProvider.LicenseListResult(null));
                    service.reportPurchaseFailed(license, error.code, errorMessage);
                    return;
                }
            }
            response.setMessage("Error. Please try again later.");

            service.onBillingResponse(provider, response, new BillingProvider.LicenseListResult(null));
            return;

        } catch (Exception e) {
            SmfBillingProvider.logger.warn("PurchaseAsync Exception: {}", e);
            // Wrapped SMF failures get extra handling by the provider before the generic error
            // response.
            if (e instanceof SmfWrappedException) {
                service.handleWrappedError(license, (SmfWrappedException) e);
            }
            SmfBillingProvider.logger.error("error", e.getMessage());
            BillingResponse response = BillingResponse.BILLING_RESPONSE_RESULT_ERROR;
            response.setMessage("Error. Please try again later.");

            service.onBillingResponse(provider, response, new BillingProvider.LicenseListResult(null));
            return;
        }

        service.eventTracker.trackPurchase("SmfBillingProvider", "7 - SMF, successful purchase of " + license.getLicenseId(), null, -1L);

        Purchase p = new Purchase();
        // purchase is always set when control gets here, since every catch above returns.
        p.transactionId = purchase.transactionId;
            PurchaseResult.Expiration expiration = purchase.expiration;
            try {
                // A ParseException from the date string selects the duration fallback below.
                SmfBillingProvider.applyLicenseExpiration(service, license, expiration.date);
            } catch (ParseException e) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(purchaseTime);
                String licenseDuration = license.getLicenseDuration();
                // Worked example: a "Yearly" license gets 365 days after purchaseTime, "Monthly
                // Recurring" gets 30 and "1 Days" gets 1. A label missing from the map is logged
                // and also gets 30.
                Integer offset = service.reportCache.durations.get(licenseDuration);
                if (offset == null) {
                    LicenseDurations.log.error("Unknown duration ({}) defaulting to {}", licenseDuration, 30);
                    offset = 30;
                }
                // Calendar rolls over month and year ends when adding days.
                cal.add(Calendar.DAY_OF_MONTH, offset);
                long date = cal.getTimeInMillis();
                SmfBillingProvider.logger.error("ParseException trying to set expiration date, defaulting to " + date + " error: " + e.getMessage());
                // Stores the computed epoch millis with the flag false; AddOptionRunnable passes
                // true when re-applying an expiration.
                license.setLicenseExpirationDate(date, false);
            }
            license.setAvailableForPurchase(false);

            // Zero clears any earlier cancellation now that the purchase succeeded.
            license.setCancelledDate(0L);

        p.purchaseTime = purchaseTime;

        // Refresh comes before the sync, matching AddOptionRunnable.
        service.refreshLicenses();

        service.updateAndSyncAfterPurchase(p, license, provider,true,-1);
    }
}

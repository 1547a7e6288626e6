/*
 * Adds an SMF option (SOC) for a license on a worker thread and then finishes the job as a
 * purchase. The call goes through service.smfClient.addOption with the license's service id, and a
 * result whose code equals that id activates the SOC in preferences. Errors for insufficient
 * funds, or for an option already added or active, are handled through the provider's fallback and
 * renewal helpers and then fall through to the finish. Any other error reports failure through
 * onBillingResponse and returns. The finish builds a Purchase, marks the license not purchasable,
 * refreshes licenses and calls updateAndSyncAfterPurchase.
 */
package billing.smf.provider;

import com.velledex.ProductLicense;
import com.velledex.common.billing.communications.Purchase;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.common.billing.provider.smf.SmfError;
import com.velledex.common.billing.provider.smf.SmfErrorException;
import com.velledex.common.billing.utilities.smf.SmfUtils;

import app.billing.product.BillingCallback;
import app.billing.provider.BillingProvider;

import java.util.List;

public class AddOptionRunnable implements Runnable {

    public final SmfBillingProvider service;
    public final ProductLicense license;
    /**
     * Used only as the retry argument of addOption.
     */
    public final boolean retry;
    /**
     * Receives the outcome, either through service.onBillingResponse on failure or through
     * updateAndSyncAfterPurchase on the finish path.
     */
    public final BillingCallback provider;

    public AddOptionRunnable(SmfBillingProvider service, ProductLicense license, boolean retry, BillingCallback provider) {
        this.service = service;
        this.license = license;
        this.retry = retry;
        this.provider = provider;
    }

    @Override
    public void run() {
        // Same first step as PurchaseRunnable, run before any SMF call.
        SmfBillingProvider.updateAccountType(service);
        SmfBillingProvider.logger.warn("SOC AddOptionRunnable run()!");

        // Taken before the network call, so the Purchase records when the request started rather
        // than when it returned.
        long purchaseTime = System.currentTimeMillis();
        try {
            // The false argument is the isFallback parameter of SmfService.addOption.
            SocOrderResult sApiAddOptionResult = service.smfClient.addOption(license.getBokuServiceId(), false, retry);
            SmfBillingProvider.logger.warn("SOC socOrderResult: code: {}, startDt: {}, exp dt: {}", sApiAddOptionResult.code, sApiAddOptionResult.startDate, sApiAddOptionResult.expirationDate);

            // A result whose code differs from the requested id is only logged, and control still
            // reaches the finish below.
            if (sApiAddOptionResult.code.equals(license.getBokuServiceId())) {
                service.eventTracker.trackPurchase("SmfBillingProvider", "7 - SMF, successfully adding SOC for " + license.getLicenseId(), null, -1L);

                SmfUtils.activateSoc(service.preferences, license, false);

                license.setLicenseExpirationDate(license.getLicenseExpirationDate(), true);
                // Zero clears any cancelled date now that the option was added.
                license.setCancelledDate(0);
            } else {
                SmfBillingProvider.logger.warn("SOC: addOption result SOC code does not match SOC code in license");
            }
        } catch (SmfErrorException e) {
            SmfBillingProvider.logger.warn("SOC addOption SmfErrorException: {}", e);

            // Only the final else branch below sends this response.
            BillingResponse response = BillingResponse.BILLING_RESPONSE_RESULT_ERROR;
            ErrorResponse errorResponse = e.getErrorResponse();
            // The list must hold at least one error: get(0) on an empty list throws inside this
            // catch block, where the sibling catch (Exception) does not apply.
            List<SmfError> smfErrors = errorResponse.errors;
            // get first error
            SmfError error = smfErrors.get(0);

            // Branches are chosen by substring match of the first error's message against SmfUtils
            // text constants, checked in order: insufficient funds, then already added or active,
            // then anything else.
            if (error.message.contains(SmfUtils.GENERIC_ERROR_MESSAGES.INSUFFICIENT_FUNDS.getText())) {
                SmfBillingProvider.logger.warn("SOC addOptions Insufficient funds");
                try {
                    // handleSocFallback either returns, and flow then reaches the finish, or it
                    // throws. An IllegalArgumentException becomes a no-funds response, and an
                    // SmfErrorException is checked for already added or active.
                    SmfBillingProvider.handleSocFallback(service, e, license);
                    license.setLicenseExpirationDate(license.getLicenseExpirationDate(), true);
                    license.setCancelledDate(license.getCancelledDate());
                } catch (IllegalArgumentException e1) {
                    // The return below skips the finish path.
                    BillingResponse billingResponse = BillingResponse.BILLING_RESPONSE_RESULT_NO_FUNDS;
                    billingResponse.setMessage("Insufficient funds: please add funds and try again.");

                    service.onBillingResponse(provider, billingResponse, new BillingProvider.LicenseListResult(null));
                    return;
                } catch (SmfErrorException ee) {
                    // Again only the first error is inspected; a message matching neither constant
                    // is not acted on, and flow continues to the finish.
                    SmfError optionQueryError = ee.getErrorResponse().errors.get(0);

                    if (optionQueryError.message.contains(SmfUtils.GENERIC_ERROR_MESSAGES.SOC_ALREADY_ADDED.getText())
                            || optionQueryError.message.contains(SmfUtils.GENERIC_ERROR_MESSAGES.SOC_ALREADY_ACTIVE.getText())) {
                        SmfBillingProvider.logger.warn("SOC addOptions SOC_ALREADY_ADDED error");

                        // Renews through the provider helper, then re-applies the expiration with
                        // the true flag and logs it.
                        SmfBillingProvider.renewExpiredLicense(service, license);
                        license.setLicenseExpirationDate(license.getLicenseExpirationDate(), true);
                        license.setCancelledDate(license.getCancelledDate());
                        SmfBillingProvider.logger.warn("SOC already added.  Either unexpired or current active.  exp date: {}", license.getLicenseExpirationDate());
                    }
                }
            } else if (error.message.contains(SmfUtils.GENERIC_ERROR_MESSAGES.SOC_ALREADY_ADDED.getText())
                    || error.message.contains(SmfUtils.GENERIC_ERROR_MESSAGES.SOC_ALREADY_ACTIVE.getText())) {
                SmfBillingProvider.logger.warn("SOC addOptions SOC_ALREADY_ADDED error");

                SmfBillingProvider.renewExpiredLicense(service, license);

                license.setLicenseExpirationDate(license.getLicenseExpirationDate(), true);
                license.setCancelledDate(license.getCancelledDate());
                SmfBillingProvider.logger.warn("SOC already added.  Either unexpired or current active.  exp date: {}", license.getLicenseExpirationDate());
            }else {
                SmfBillingProvider.logger.warn("SOC addOptions other error");

                // The error message fills both the message and the system code; PurchaseRunnable
                // uses the error's reason for the system code instead.
                response.setMessage(error.message);
                response.setSystemCode(error.message);
                String errorMessage = error.message;

                service.onBillingResponse(provider, response, new BillingProvider.LicenseListResult(null));
                // Reported after the callback, with the error's numeric code.
                service.reportPurchaseFailed(license, error.code, errorMessage);
                return;
            }
        } catch (Exception e) {
            SmfBillingProvider.logger.error("error", e.getMessage());
            BillingResponse response = BillingResponse.BILLING_RESPONSE_RESULT_ERROR;
            response.setMessage("Error. Please try again later.");
            service.onBillingResponse(provider, response, new BillingProvider.LicenseListResult(null));
            return;
        }

        // SocOrderResult carries no transaction id, so a fixed "0" is recorded.
        Purchase p = new Purchase();
        p.transactionId = "0";

        license.setAvailableForPurchase(false);

        p.purchaseTime = purchaseTime;

        // Licenses are refreshed before the sync, the same order PurchaseRunnable uses.
        service.refreshLicenses();

        service.updateAndSyncAfterPurchase(p, license, provider,true,-1);
    }
}

/*
 * Receives the outcome of a billing attempt for one license and records it in the refresher's
 * preferences and in the optional caller callback. A loaded result clears RESUBSCRIBE_COMM_ERROR
 * and reports true. An updated-license event, logged as a timeout, sets that flag and reports
 * false. A setup failure clears the flag and resets the product manager's client. If the reset
 * works and a forced snapshot holds licenses, those licenses are replayed through onLicensesLoaded
 * as an OK response.
 */
package app.billing;

import com.velledex.ProductLicense;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.utilities.MelvinorPreference;

import app.billing.product.BillingCallback;
import app.billing.product.ProductSnapshot;
import app.preferences.Callback;

import java.util.List;

public class RefreshCallback implements BillingCallback
{
    public final ProductLicense license;
    public final Callback callback;
    public final LicenseRefresher refresher;

    public RefreshCallback(LicenseRefresher refreshManager, ProductLicense license, Callback callback)
    {
        this.refresher = refreshManager;
        this.license = license;
        this.callback = callback;
    }

    @Override
    public void onLicensesLoaded(BillingResponse response, List<ProductLicense> licenses)
    {
        LicenseRefresher.LOGGER.warn("RefreshManager puchase finished: {}, message: {} code: {}", this.license.getBokuServiceId(),
                response.getMessage(), response.getSystemCode());

        this.refresher.prefs.putBoolean(MelvinorPreference.RESUBSCRIBE_COMM_ERROR, false);
        // The callback below receives true whether or not the response is OK; this check only
        // chooses an extra log line.
        if (response.equals(BillingResponse.BILLING_RESPONSE_RESULT_OK))
        {
            LicenseRefresher.LOGGER.warn("Resubscribe completed successfully");
        }

        if (this.callback != null)
        {
            this.callback.callback(true);
        }
    }

    @Override
    public void onConnectionChanged(boolean success)
    {
        // Only logs, whatever success is; it touches neither the preference flag nor the callback.
        LicenseRefresher.LOGGER.warn("RefreshManager purchase: NOT AUTHORIZED");
    }

    @Override
    public void onSetupFailed()
    {
        LicenseRefresher.LOGGER.warn("ClientProviderSyncIssue");
        // The flag is cleared even when the client reset below fails.
        this.refresher.prefs.putBoolean(MelvinorPreference.RESUBSCRIBE_COMM_ERROR, false);

        if (this.refresher.productManager.resetClient())
        {
            LicenseRefresher.LOGGER.warn("Client reset due to sync issue");
            try
            {
                // Forces a refresh. An SmfWrappedException is logged and swallowed, and the
                // callback is not called on that path.
                ProductSnapshot holder = this.refresher.productManager.getProductHolder(true, null);
                // A snapshot with zero licenses reports nothing, so the callback stays uncalled.
                if (holder.getLicenseCount() > 0)
                {
                    onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_OK, holder.licenses);

                }
            }
            catch (SmfWrappedException e)
            {
                LicenseRefresher.LOGGER.warn("Smf exception when processing sync issue: {}", e.getInnerException());
            }
        }
        else
        {
            LicenseRefresher.LOGGER.warn("Could not reset client due to sync issue");
        }
    }

    @Override
    public void onLicenseUpdated(ProductLicense license)
    {
        LicenseRefresher.LOGGER.warn("RefreshManager puchase timedout");

        // ResubscribeTracker.shouldResubscribe reads this flag to switch to the
        // communication-error retry interval.
        this.refresher.prefs.putBoolean(MelvinorPreference.RESUBSCRIBE_COMM_ERROR, true);

        if (license != null)
        {
            LicenseRefresher.LOGGER.warn("RefreshManager puchase timedout: {}", license.getBokuServiceId());
        }

        if (this.callback != null)
        {
            this.callback.callback(false);
        }
    }
}

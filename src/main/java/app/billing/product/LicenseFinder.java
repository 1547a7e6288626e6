/*
 * Searches a fixed collection of licenses in iteration order and returns the first one that fits.
 * The three searches look for an active subscription of the plain or SOC kind, a service plan of
 * either kind, or an SOC subscription only. A subscription counts only when unexpired with a
 * cancelled date of zero, while a service plan only has to be unexpired. Missing subscriptions
 * come back as null, but a missing plan throws.
 */
package app.billing.product;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Collection;
import java.util.Objects;

import org.slf4j.Logger;

public class LicenseFinder {
    public static final Logger LOG =
        MoboLogger.INSTANCE.getLogger(LicenseFinder.class.getSimpleName());
    public final Collection<ProductLicense> licenses;
    public BillingMethodSelector methodSelector;

    public LicenseFinder(Collection<ProductLicense> licenses) {
        // A null collection is rejected when the finder is built; the collection itself is stored
        // as given.
        Objects.requireNonNull(licenses, "licenses cannot be null");
        this.licenses = licenses;
    }

    public ProductLicense findActiveSubscription() {
        for (ProductLicense license : licenses) {
            // Every license must have a non-null type here, because equals is called on it.
            if ((license.getLicenseType().equals(LicenseType.SUBSCRIPTION)
                    || license.getLicenseType().equals(LicenseType.SOC_SUBSCRIPTION))
                && !license.expired()
                // Cancelled date of non-zero is bad
                && license.getCancelledDate() == 0L) {
                LOG.warn(
                    "active recurring subscription found: name: {} type: {} isSOC: {}",
                    license.getLicenseName(),
                    license.getLicenseType(),
                    license.getLicenseType().equals(LicenseType.SOC_SUBSCRIPTION));
                return license;
            }
        }

        // Null means no license passed all three checks.
        return null;
    }

    public ProductLicense getServicePlan() throws NotFoundException {
        for (ProductLicense license : licenses) {
            if ((license.getLicenseType().equals(LicenseType.SERVICE_PLAN)
                    || license.getLicenseType().equals(LicenseType.SOC_SERVICE_PLAN))
                && !license.expired()) {
                return license;
            }
        }

        // NotFoundException is thrown when no unexpired plan of either kind exists.
        throw new NotFoundException("No Active Service plan");
    }

    /**
     * Same rules as findActiveSubscription, but the plain SUBSCRIPTION type does not qualify.
     */
    public ProductLicense findSocSubscription() {
        for (ProductLicense license : licenses) {
            if (license.getLicenseType().equals(LicenseType.SOC_SUBSCRIPTION)
                && !license.expired()
                && license.getCancelledDate() == 0L) {
                LOG.warn("active recurring subscription found: {}", license.getLicenseName());
                return license;
            }
        }
        return null;
    }
}

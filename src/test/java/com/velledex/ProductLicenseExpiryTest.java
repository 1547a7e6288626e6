package com.velledex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductLicenseForClient;
import org.junit.Test;

/**
 * Licence check (A.md job 9): a licence from the console expires at its date; only a subscription
 * that is not cancelled keeps the grace period.
 */
public class ProductLicenseExpiryTest {

    private static final long HOUR = 3_600_000L;

    private static ProductLicense fromConsole(LicenseType type, long expiredAgo, long cancelledDate) {
        ProductLicenseForClient server = new ProductLicenseForClient();
        server.setLicenseType(type);
        server.setLicenseExpirationDate(System.currentTimeMillis() - expiredAgo);
        server.setCancelledDate(cancelledDate);
        return new ProductLicense(server, 2 * HOUR, 0L);
    }

    @Test
    public void subscriptionKeepsGracePeriodUnlessCancelled() {
        assertFalse(fromConsole(LicenseType.SUBSCRIPTION, HOUR, 0L).expired());
        assertTrue(fromConsole(LicenseType.SUBSCRIPTION, HOUR, System.currentTimeMillis()).expired());
        assertTrue(fromConsole(LicenseType.SUBSCRIPTION, 3 * HOUR, 0L).expired());
    }

    @Test
    public void singlePurchaseHasNoGracePeriod() {
        assertTrue(fromConsole(LicenseType.SINGLE_REGULAR, HOUR, 0L).expired());
        assertFalse(fromConsole(LicenseType.SINGLE_REGULAR, -HOUR, 0L).expired());
    }
}

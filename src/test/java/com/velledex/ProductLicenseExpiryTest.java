package com.velledex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.agent.messaging.model.LicenseType;

import org.junit.Test;

/**
 * A licence expires on its date; a subscription only after its grace period, and a cancelled
 * subscription gets no grace. A trial period doesn't move the date.
 */
public class ProductLicenseExpiryTest {

    private static final long HOUR = 3600_000L;

    private static ProductLicense license(LicenseType type, long expiresIn) {
        ProductLicense license = new ProductLicense(HOUR);
        license.setLicenseType(type);
        license.setLicenseExpirationDate(System.currentTimeMillis() + expiresIn, false);
        return license;
    }

    @Test
    public void expiresOnItsDateAndSubscriptionsAfterTheirGrace() {
        assertFalse(license(LicenseType.SINGLE_REGULAR, HOUR).expired());
        assertTrue(license(LicenseType.SINGLE_REGULAR, -60_000L).expired());
        ProductLicense trial = license(LicenseType.SINGLE_REGULAR, -60_000L);
        trial.setTrialPeriodMS(30 * 24 * HOUR);
        assertTrue(trial.expired());

        assertFalse(license(LicenseType.SUBSCRIPTION, -60_000L).expired());
        assertTrue(license(LicenseType.SUBSCRIPTION, -2 * HOUR).expired());

        ProductLicense cancelled = license(LicenseType.SUBSCRIPTION, -60_000L);
        cancelled.setCancelledDate(System.currentTimeMillis() - HOUR);
        assertTrue(cancelled.expired());
    }
}

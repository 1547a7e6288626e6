/*
 * Runs a one-time cleanup of service-plan licenses when a product snapshot is handled. If the
 * snapshot holds a subscription with an expiration date, every service plan that also has one is
 * cancelled as of now and saved through the product manager. A shared-preference flag records that
 * the cleanup ran. An upgrade trigger calls the cleanup directly, but the flag check inside it
 * still returns early once the flag is set.
 */
package com.melvinor.welviza.preload.wifisecurity;

import android.content.Intent;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.utilities.MelvinorPreference;

import app.billing.product.ProductSnapshot;

import java.util.ArrayList;

public class PreloadServiceIntentService extends PreloadValroVoIntentService {

    public void cleanupServicePlans(ProductSnapshot productSnapshot) {
        // Cleanup any incorrect service plans
        boolean cleanedServicePlans = moboSharedPrefs.getBoolean(MelvinorPreference.CLEANED_SERVICE_PLANS);
        if (cleanedServicePlans) {
            logger.warn("Already cleaned service plans");
            return;
        }
        logger.warn("cleanupServicePlans");

        // Only snapshots not yet marked loaded that carry a license list are examined, yet the
        // flag at the end is set in either case.
        if (!productSnapshot.loaded && productSnapshot.licenses != null) {
            ArrayList<ProductLicense> validServicePlans = new ArrayList<>();
            boolean subscriptionFound = false;
            for (ProductLicense license : productSnapshot.licenses) {
                if (license.getLicenseType() == LicenseType.SERVICE_PLAN) {
                    // Any expiration date above zero counts as valid here; zero means no date was
                    // set.
                    if (license.getLicenseExpirationDate() > 0) {
                        logger.warn("Found valid service plan: {}", license);
                        validServicePlans.add(license);
                    }
                } else if (!subscriptionFound && license.getLicenseType() == LicenseType.SUBSCRIPTION) {
                    if (license.getLicenseExpirationDate() > 0) {
                        logger.warn("Found valid subscription: {}", license);
                        subscriptionFound = true;
                    }
                }
            }
            // For example, one dated subscription plus two dated service plans cancels both plans,
            // while plans alone or a subscription alone changes nothing.
            if (subscriptionFound && !validServicePlans.isEmpty()) {
                long currentTime = System.currentTimeMillis();
                for (ProductLicense badLicense : validServicePlans) {
                    logger.warn("Cancelling license {}", badLicense);
                    badLicense.setCancelledDate(currentTime);
                    // Passing true also sets the last verified expiration date to now, so
                    // hasVerifiedExpiration stays true for the cancelled plan.
                    badLicense.setLicenseExpirationDate(currentTime, true);
                    productManager.updateLicenseInDb(badLicense);
                }
                moboSharedPrefs.putBoolean(MelvinorPreference.UPGRADE_SERVICE_PLAN_FIX, true);
            }
        }
        // This is set even when nothing was cancelled, so later calls return at the first check.
        moboSharedPrefs.putBoolean(MelvinorPreference.CLEANED_SERVICE_PLANS, true);
    }

    @Override
    public void onHandleIntent(ProductSnapshot productSnapshot, Intent intent) {
        logger.warn("onHandleIntent()");

        String caller = intent.getStringExtra("extracaller");
        if (caller != null && caller.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            logger.warn("On upgrade, cleaning service plans");
            cleanupServicePlans(productSnapshot);
        } else if (!moboSharedPrefs.getBoolean(MelvinorPreference.CLEANED_SERVICE_PLANS)) {
            logger.warn("Cleaning service plans");
            cleanupServicePlans(productSnapshot);
        }
    }
}

/*
 * Provides the shared license refresh for billing providers whose license status can be queried.
 * getLicenses2 loads the licenses, asks shouldQueryProvider about each one billed by this
 * provider, and calls the subclass's updateLicenseWithProvider for those that qualify. If any
 * license was updated it stamps the service plan verify date, and it schedules a
 * ProviderDispatchTask for any purchases collected. Expiration bookkeeping lives in preferences:
 * markProviderInitialized adds the license id to a stored set, and recordExpirationCheck stores
 * the last checked expiration date by license level. Subclasses supply the provider call and may
 * override isNonQueryable, canUseLocalLicenses and onProviderError to change the early-exit and
 * error paths.
 */
package app.billing.provider;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.utilities.CommonTaskScheduler;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.product.catalog.MmcClient;
import app.billing.product.ServiceValidationListener;
import app.client.Repositories;
import app.preferences.PreferenceService;
import app.util.text.TextBuilders;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public abstract class QueryableBilling extends BillingProvider {
    public static final Logger log = MoboLogger.INSTANCE.getLogger(QueryableBilling.class.getName());

    public QueryableBilling(ServiceDescriptor sd, Repositories clients, PreferenceService preferences, MmcClient mmcClient, ProductCategory desiredSkuCategory) {
        super(sd, clients, preferences, mmcClient, desiredSkuCategory);
    }

    /**
     * Runs the base sync first, then copies the database copy's last verified expiration onto
     * license. Zero on currentLicense means nothing was ever recorded, so nothing is copied. A
     * mismatch with license's own expiration date is only logged; the stored value still
     * overwrites it.
     */
    @Override
    public void syncExpirationFromDb(ProductLicense license, ProductLicense currentLicense, boolean hasActiveLicenses) {
        super.syncExpirationFromDb(license, currentLicense, hasActiveLicenses);
        if (currentLicense.getLastVerifiedExpirationDate() != 0L) {
            if (currentLicense.getLastVerifiedExpirationDate() != license.getLicenseExpirationDate()) {
                log.warn("lastExp: db mmc expiration date mismatch");
            }
            log.warn("LastExp: transfering for : {} date: {}", currentLicense.getBokuServiceId(), currentLicense.getLastVerifiedExpirationDate() );
            license.setLastVerifiedExpirationDate(currentLicense.getLastVerifiedExpirationDate());
        }
    }

    /**
     * Returns true at the first license that is not expired; an empty list gives false.
     */
    public final boolean hasActiveLicense(List<ProductLicense> licenses) {
        for (ProductLicense license : licenses) {
            if (!license.expired()) {
                return true;
            }
        }
        return false;
    }

    public void markProviderInitialized(ProductLicense license) {
        log.warn("License {} initialized by provider", license.getLicenseId());
        // The stored set is copied into a new HashSet and the whole set is written back; adding an
        // id that is already present leaves the set unchanged.
        Set<String> providerInitializedLicenseIds = new HashSet<>();
        providerInitializedLicenseIds.addAll(
                this.preferences.getStringSet(MelvinorPreference.BILLING_PROVIDER_INITIALIZED_LICENSES));
        providerInitializedLicenseIds.add(license.getLicenseId());
        this.preferences.putStringSet(MelvinorPreference.BILLING_PROVIDER_INITIALIZED_LICENSES, providerInitializedLicenseIds);

        // set last verification date LastExp
        if (license.expired() && license.getLicenseExpirationDate() > 0L) {
            // Reached only for an expired license with a positive expiration date, so a zero date
            // is never recorded as checked.
            recordExpirationCheck(license);
        }
    }


    /**
     * The previous value is read only for logging; currentTimeMillis is called twice, so the
     * logged new time and the stored one can differ slightly.
     */
    public void updateServicePlanVerifyDate() {
        long lastPlanTime = this.preferences.getLong(MelvinorPreference.SERVICE_PLAN_VERIFY_DATE);
        QueryableBilling.log.warn("Setting new provider service plan verify date: from {}  to  {}", lastPlanTime, System.currentTimeMillis());
        this.preferences.putLong(MelvinorPreference.SERVICE_PLAN_VERIFY_DATE, System.currentTimeMillis());
    }

    public void resetLicense(ProductLicense license) {
        log.warn(TextBuilders.newStringBuilder("reseting license: ").append(license.getLicenseId()).toString());
        // A license with a set expiration date is made to expire now, and a zero date stays zero.
        // Either way the license becomes purchasable again, its cancel date is cleared, and the
        // resulting expiration is recorded as checked.
        if (license.getLicenseExpirationDate() != 0L) {
            license.setLicenseExpirationDate(System.currentTimeMillis(), true);
        }
        license.setAvailableForPurchase(true);
        license.setCancelledDate(0L);

        // set last verification date LastExp
        recordExpirationCheck(license);
    }

    public boolean shouldQueryProvider(boolean forceUpdate, ProductLicense license, boolean hasActiveLicense) {
        // Because && binds tighter than ||, forceUpdate alone is enough. Otherwise the license
        // must be expired, have a positive expiration date and pass needsExpirationCheck.
        // hasActiveLicense is unused here and is only passed through for overrides.
        return forceUpdate || license.expired() && license.getLicenseExpirationDate() > 0L && needsExpirationCheck(license);
    }

    /**
     * record the expiration
     */
    public void recordExpirationCheck(ProductLicense license) {
        // Level 100 writes the single-expiration key, and levels 200 and 300 share the
        // subscription key; any other level writes nothing. Example: a level 300 license whose
        // expiration date is 1700 stores 1700 under the subscription key.
        int licenseLevel = license.getLicenseLevel();
        switch (licenseLevel) {
            case 100:
                this.preferences.putLong(MelvinorPreference.LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED, license.getLicenseExpirationDate());
                break;
            case 200:
            case 300:
                this.preferences.putLong(MelvinorPreference.LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED, license.getLicenseExpirationDate());
                break;
        }
    }

    /**
     * Synchronized on the provider instance, so two refreshes on it cannot interleave their
     * provider calls and preference writes.
     */
    @Override
    public synchronized List<ProductLicense> getLicenses2(String account, boolean forceUpdate, ServiceValidationListener listener) {

        List<ProductLicense> licenses = fetchLicenses(account, forceUpdate, false);
        // Computed once before any update, so changes made in the loop do not alter the value
        // handed to shouldQueryProvider and onProviderError.
        boolean hasActiveLicense = licenses != null && hasActiveLicense(licenses);

        log.warn("QueryableBilling: getLicenses - forceUpdate: {} licenses count: {} {}",
                forceUpdate,  licenses.size(), System.identityHashCode(this));


        // A pending sync forces querying exactly like an explicit forceUpdate.
        boolean forceUpdateLicense = forceUpdate || hasPendingSync();
        log.warn("forceUpdateLicense: {}", forceUpdateLicense);

        // The early return needs a non-queryable list and no forced update, and it is skipped when
        // UPGRADE_SERVICE_PLAN_FIX is set, in which case the loop still runs. With the base
        // isNonQueryable it is never taken.
        if (isNonQueryable(licenses) && !forceUpdateLicense) {
            log.warn("QueryableBilling: nonQueryable license active or no license available");
            if (!this.preferences.getBoolean(MelvinorPreference.UPGRADE_SERVICE_PLAN_FIX)) {
                log.info("QueryableBilling: getLicenses - complete not needed");
                return licenses;
            }
        }

        ArrayList<Purchase> purchases = new ArrayList<>();
        boolean updatedLicense = false;
        // True only for the first license actually sent to the provider.
        boolean firstUpdate = true;
        for (ProductLicense license : licenses) {
            // Licenses with another billing method are skipped, so one list can hold licenses of
            // several providers.
            if (license.getProductBillingMethod() != getBillingMethod() || !shouldQueryProvider(forceUpdateLicense, license, hasActiveLicense)) continue;
            log.warn("Billing: Querying provider for: {}", license.getBokuServiceId());

            try {
                // A false result aborts the whole refresh with null, even if earlier licenses were
                // already updated.
                if (!updateLicenseWithProvider(license, purchases, firstUpdate, listener, licenses)) {
                    log.error("QueryableBilling: getLicenses could not update with provider: {}", license);
                    return null;
                }
                log.warn("updated to local DB: {} forPurchase: {} availableOnDevice: {}", license.getLicenseName(), license.isAvailableForPurchase(), license.isAvailableOnDevice());
                updatedLicense = true;
                firstUpdate = false;
            } catch (Exception e) {
                // Rechecks the list rather than using hasActiveLicense, so a license updated
                // earlier in this loop can count as active.
                if (hasActiveLicense(licenses)) {
                    // active local licenses exist, so continue with them
                    log.warn("QueryableBilling: getLicenses Error calling provider, using local licenses: {} {}",
                            e.getMessage(), log.isDebugEnabled() ? e.getStackTrace() : "");
                    return licenses;
                }
                log.warn("QueryableBilling: getLicenses Error calling provider, local licenses expired: {} {}",
                        e.getMessage(), log.isDebugEnabled() ? e.getStackTrace() : "");
                // With no active license, the subclass is told of the error. A provider whose
                // canUseLocalLicenses is false gets its verify date refreshed and returns the
                // local list; the default returns null.
                onProviderError(license, e, hasActiveLicense, listener);
                if (!canUseLocalLicenses()) {
                    updateServicePlanVerifyDate();
                    return licenses;
                }
                return null;
            }
        }
        // The verify date is refreshed only when at least one license was updated.
        if (updatedLicense) {
            updateServicePlanVerifyDate();
        }

        if (purchases.size() > 0) {
            log.warn("reportPurchases. Size: {}", purchases.size());
            // Purchase reporting is handed to a scheduled task instead of running inside this
            // call.
            CommonTaskScheduler.INSTANCE.submit(new ProviderDispatchTask(this, purchases));
        }

        log.warn("QueryableBilling: getLicenses - complete");
        return licenses;
    }

    public boolean isNonQueryable(List<ProductLicense> licenses) {
        // By default every list may be queried; an override returning true enables the early exit
        // in getLicenses2.
        return false;
    }

    public boolean canUseLocalLicenses() {
        // With the default true, a provider error with no active license ends getLicenses2 with
        // null.
        return true;
    }
    /**
     * Return false to make getLicenses2 return null, or throw to enter its error path; entries
     * added to purchases are reported afterwards.
     */
    public abstract boolean updateLicenseWithProvider(ProductLicense license, List<Purchase> purchases, boolean firstUpdate, ServiceValidationListener serviceValidationListener, List<ProductLicense> licenses) throws Exception;

    /**
     * No-op hook, called only when the provider throws and no local license is active.
     */
    public void onProviderError(ProductLicense license, Exception e, boolean hasActiveLicense, ServiceValidationListener serviceValidationListener) {
    }

}

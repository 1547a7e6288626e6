/*
 * Base class for billing providers that keeps a local license table in step with the MMC catalog
 * server and with each provider's own purchase flow. fetchLicenses reads the database under the
 * shared LOCK and decides whether rows must be created or updated. It then fetches from the server
 * outside the lock, re-reads the database and writes the merged result. The purchase, unsubscribe
 * and failure paths report through the MmcClient and persist what comes back through
 * updateLicenseInDb or createLicenseInDb. Preferences carry state across calls, and subclasses
 * supply the connection, the purchase flow and the billing method whose selection order drives
 * compareTo.
 */
package app.billing.provider;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.common.billing.communications.Purchase;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.datausage.Utils;
import com.velledex.utilities.CommonTaskScheduler;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.billing.ProductManager;
import app.cache.sqlstore.BaseDao;
import app.cache.sqlstore.LicenseDao;
import app.client.Cursorable;
import app.client.Repositories;
import app.extras.GsonJsonParser;
import app.preferences.Callback;
import app.preferences.PreferenceService;
import app.preferences.Transformer;
import app.billing.product.BillingCallback;
import app.billing.product.BillingSetupListener;
import app.billing.product.BillingUpdateListener;
import app.billing.product.ServiceValidationListener;
import app.product.catalog.MmcClient;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;

public abstract class BillingProvider implements Comparable{
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(BillingProvider.class
            .getName());

    /**
     * The dependencies below are public and non-final, so any code holding a provider can replace
     * them.
     */
    public ServiceDescriptor paramProvider;
    public PreferenceService preferences;
    /**
     * Holds the repository's search object, which the database methods later cast to both BaseDao
     * and LicenseDao, so it must implement both.
     */
    public Cursorable licenseDataSource;
    public MmcClient mmcProvider;
    public BillingCallback purchaseCallback;
    public ProductManager restoreListener;
    public ProductCategory category;
    public ProductLicense defaultLicense = null;
    public int billingVersion;

    static {
        // reading the parser triggers the catalog client's class initialization
        GsonJsonParser jsonMapper = MmcClient.jsonMapper;
    }

    public static String INAPP_TYPE = "inapp";
    public static String SUBS_TYPE = "subs";

    /**
     * One static monitor shared by every provider instance, so database reads and writes from all
     * providers run one at a time. Methods that already hold it, such as updateLicenseInDb calling
     * createLicenseInDb, re-enter it without blocking because Java monitors are reentrant.
     */
    public static final Object LOCK = new Object();

    public BillingProvider(ServiceDescriptor paramProvider,
                           Repositories license,
                           PreferenceService pref,
                           MmcClient mmc,
                           ProductCategory category) {
        this.paramProvider = paramProvider;
        this.preferences = pref;
        // Only the repository's search object is kept; the Repositories argument itself is not
        // stored.
        this.licenseDataSource = license.getSearch();
        this.mmcProvider = mmc;
        this.category = category;
    }

    public abstract long getRetryDelay(ProductLicense license);

    public abstract void connect();

    public void onInit(){}

    public abstract void setPurchaseListener(BillingSetupListener purchaseListener);

    public abstract ProductBillingMethod getBillingMethod();

    /**
     * To be subclasses to return the code specific to the provider
     * @return name of the provider
     */
    public String getProviderTag()
    {
        return "";
    }

    /**
     * Cleanup hook for subclasses.
     */
    public void onCleanup(){}

    /**
     * Default of no pending work; a subclass that returns true makes fetchLicenses refresh from
     * the server even when no database license needs an expiration check.
     */
    public boolean hasPendingSync()
    {
        return false;
    }

    /**
     * Looks the license id up in the BILLING_PROVIDER_INITIALIZED_LICENSES string set.
     * getLicensesFromServer uses this to zero the dates of licenses that are not yet initialized.
     */
    public boolean isLicenseInitialized(ProductLicense license) {
        if(preferences.getStringSet(MelvinorPreference.BILLING_PROVIDER_INITIALIZED_LICENSES).contains(license.getLicenseId())){
            LOG.warn("License {} already initialized", license.getLicenseId());
            return true;
        }
        LOG.warn("License {} not yet initialized", license.getLicenseId());
        return false;
    }


    /**
     * Check to see if we need to verify the expired license.
     *
     * @param license
     * @return true if the last checked expiration stored for this license level differs from the license's expiration date.
     */
    public boolean needsExpirationCheck(ProductLicense license) {
        // Levels 200 and 300 share one stored expiration and level 100 has its own. Any other
        // level compares against -1, so it needs a check unless its expiration date is exactly -1.
        // Example: stored 5000 and a license expiration of 5000 gives false; a license expiration
        // of 6000 gives true.
        long lastChecked = -1;
        switch (license.getLicenseLevel()) {
            case 200:
            case 300:
                lastChecked = preferences.getLong(MelvinorPreference.LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED);
                break;
            case 100:
                lastChecked = preferences.getLong(MelvinorPreference.LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED);
                break;
            default:
                lastChecked = -1;
        }
        return !(lastChecked == license.getLicenseExpirationDate());
    }

    /**
     * Some billing providers can override this to change the preference to true/false when looking for a re-subscribe.
     */
    public Boolean isResubscribePreferred(ProductLicense license) {
        // Default false; a true result makes fetchLicenses mark the server license as resubscribed
        // and clear its cancelled date.
        return false;
    }

    /**
     * get the licenses from the database, check with the server to see if anything has changed, then update the local db.
     *
     * @param productId               The productId that client has requested by.
     */
    public List<ProductLicense> getLicenses2(String productId,
                                             boolean needUpdate, ServiceValidationListener mListener) {
        // Always asks the server's expiration to win, so syncExpirationFromDb copies nothing from
        // the database on this path.
        return fetchLicenses(productId, needUpdate, true);
    }

    public List fetchLicenses(
            String productId,
            boolean needUpdate,
            final boolean useMmcExpiration) {
        // Returns null, not an empty list, when the MMC client is disabled, so callers must handle
        // null.
        if(preferences.getBoolean(MelvinorPreference.MMC_CLIENT_DISABLED))
            return null;
        boolean needCreate;
        synchronized (LOCK) {
            List<ProductLicense> dbLicenses = getLicensesFromDb(productId);
            // An empty or unreadable database forces creation. needUpdate is cleared because there
            // are no rows to update, so later writes take the insert path.
            if ((dbLicenses == null) || (dbLicenses.size() <= 0)) {
                LOG.warn("no licenses found in DB, getting them from server.");
                needCreate = true;
                needUpdate = false;
            } else {
                needCreate = false;
                LOG.warn("licenses from db: " + dbLicenses.size());
                for (ProductLicense l : dbLicenses) {
                    LOG.debug(l.toString());
                    // Only expired licenses with a positive expiration whose stored checked value
                    // differs trigger a server refresh.
                    if (l.expired()) {
                        if ((l.getLicenseExpirationDate() > 0) && (needsExpirationCheck(l))) {
                            needUpdate = true;
                        }
                    }
                    // Every database license is handed to reportLicenseToMmc, which may queue a
                    // background report regardless of whether a refresh follows.
                    reportLicenseToMmc(l);
                }
                needUpdate = needUpdate || hasPendingSync();
            }
        }
        LOG.warn("getLicenses(String productId) needCreate: " + needCreate + ", needUpdate: " + needUpdate + ", useMMCExpiration: " + useMmcExpiration);
        if (needCreate || needUpdate) {
            //get them from the server
            final List<ProductLicense> mmcLicenses = getLicensesFromServer(productId);

            synchronized (LOCK) {
                // Re-reads because another thread may have inserted rows while the server call
                // ran. Example: the first read is empty, another thread creates the rows, this
                // read finds them, needCreate becomes false and, without a pending update, the
                // database list is returned with no writes.
                final List<ProductLicense> dbLicenses = getLicensesFromDb(productId);
                if (needCreate) {
                    needCreate = (dbLicenses == null) || (dbLicenses.size() <= 0);
                }

                //some could have been created by this point
                if (!(needCreate || needUpdate)) {
                    return dbLicenses;
                }
                if ((mmcLicenses != null) && (mmcLicenses.size() > 0)) {
                    LOG.warn("licenses from server: {}", mmcLicenses.size());
                    // Each server license is merged with the database license whose id matches
                    // case-insensitively, then inserted or updated depending on which flag
                    // survived the re-read.
                    for (ProductLicense mmcLicense : mmcLicenses) {
                        //carry the state over from the matching db license
                        if(null != dbLicenses && dbLicenses.size() > 0) {
                            for(ProductLicense l: dbLicenses) {
                                if(l.getLicenseId().equalsIgnoreCase(mmcLicense.getLicenseId())) {
                                    syncExpirationFromDb(mmcLicense, l, useMmcExpiration);

                                    //reset the cancelled date
                                    if(isResubscribePreferred(mmcLicense)) {
                                        LOG.warn("found Resubscribe preference:{}{} set mmcLicense to true", mmcLicense.getProductId().toLowerCase(), mmcLicense.getLicenseId().toLowerCase());
                                        mmcLicense.setResubscribed(true);
                                        mmcLicense.setCancelledDate(0);
                                    }
                                    break;
                                }
                            }
                        }
                        LOG.debug(mmcLicense.toString());
                        // Only levels 200 and 300, which getLicenseTypeName groups as
                        // subscriptions, can be added to the resubscribe list, and only after the
                        // merge may have set the resubscribed flag.
                        if(mmcLicense.getLicenseLevel() == 200 || mmcLicense.getLicenseLevel() == 300) {
                            LOG.warn("Subscription license: {} resubscribed: {} ", mmcLicense.getLicenseId(), mmcLicense.isResubscribed());
                            if(mmcLicense.isResubscribed()) {
                                LOG.warn("Adding local icense: {} to resubscribe list", mmcLicense.getLicenseId());
                                addToResubscribeList(mmcLicense);
                            }
                        }

                        if (needCreate) {
                            if (!createLicenseInDb(mmcLicense)) {
                                LOG.error("could not create: " + mmcLicense.getLicenseId() + ", in the db.");
                            }
                        } else if (needUpdate) {
                            if (!updateLicenseInDb(mmcLicense)) {
                                LOG.error("could not update: " + mmcLicense.getLicenseId() + ", in the db.");
                            }
                        }
                    }
                } else {
                    LOG.info("No licenses available from mmc.");
                }
                //return the result from the server if it is available, otherwise return the one from the DB
                return (mmcLicenses == null) ? dbLicenses : mmcLicenses;
            }
        } else {
            // Nothing needed a refresh, so the database is read again under its own lock.
            return getLicensesFromDb(productId);
        }
    }

    public void onLicenseUpdated(ProductLicense license) {}

    /**
     * Default does nothing; subclasses that track resubscriptions override it.
     */
    public void addToResubscribeList(ProductLicense mmcLicense) {
    }

    /**
     * Just returns the license from the db, with no provider interaction.
     * @param productId
     * @return licenses from the db only, from the specified product
     */
    public List<ProductLicense> getLicensesFromDb(String productId) {

        // Opens the DAO, queries, and always calls checkDatabase in finally. Any SQLException
        // returns null rather than an empty list.
        synchronized (LOCK) {
            try {
                ((BaseDao) licenseDataSource).openDatabase();
            } catch (SQLException e1) {
                LOG.error("could not open license data source", e1);
                return null;
            }

            try {
                LOG.warn("getLicensesFromDB, productId: " + productId);
                return ((LicenseDao) licenseDataSource).findByProductId(productId);
            } catch (SQLException e) {
                LOG.error("SQLException accessing licenseDataSource", e);
                return null;
            } finally {
                ((BaseDao) licenseDataSource).checkDatabase();
            }
        }
    }

    /**
     * Returns all licenses from the db, with no provider interaction.
     */
    public List<ProductLicense> getAllLicensesFromDb() {

        synchronized (LOCK) {
            try {
                ((BaseDao) licenseDataSource).openDatabase();
            } catch (SQLException e1) {
                LOG.error("could not open license data source", e1);
                return null;
            }

            try {
                return ((LicenseDao) licenseDataSource).findAll();
            } catch (SQLException e) {
                LOG.error("SQLException accessing licenseDataSource", e);
                return null;
            } finally {
                ((BaseDao) licenseDataSource).checkDatabase();
            }
        }
    }

    /**
     * just get the licenses from the server for this productId
     *
     * @param productId
     * @return licenses from the server
     */
    public List<ProductLicense> getLicensesFromServer(String productId) {
        // Skips the server and returns null until the purchase state toward the MMC is known.
        if(!preferences.getBoolean(MelvinorPreference.PURCHASE_TO_MMC_STATE_KNOWN))
            return null;
        LOG.warn("getLicensesFromServer, productId: " + productId);
        List<ProductLicense> mmcLicenses = mmcProvider.getLicenses3(productId);
        // The comparison with 0 below unboxes this Long, and a value of 0 means the activate-all
        // deadline has not been set yet.
        Long activateAllDeadline = preferences.getLong(MelvinorPreference.ACTIVATE_ALL_LICENSES_MINS);

        //if the activate-all deadline is not set up yet, reset the licenses that were not initialized.
        if (mmcLicenses != null && !mmcLicenses.isEmpty() &&
                MoboConfigInstance.get().getGlobal().getBillingConfig().isForceProviderQuery() &&
                (0 == activateAllDeadline)) {
            // With forceProviderQuery configured and no deadline, licenses missing from the
            // initialized set get their expiration and cancelled dates zeroed, so the provider
            // itself must establish their state.
            for(ProductLicense l: mmcLicenses) {
                if(!isLicenseInitialized(l)) {
                    l.setLicenseExpirationDate(0, false);
                    l.setCancelledDate(0);
                }
            }
        }
        return mmcLicenses;
    }

    /**
     * Copies the expiration and cancelled dates from the db license into the license from the server,
     * unless the server's expiration should be used.
     */
    public void syncExpirationFromDb(final ProductLicense mmcLicense,
                                        final ProductLicense dbLicense, final boolean useMmcExpiration) {
        LOG.warn("lastExp: {} setupMMCLicensesFromDB  dbLastDt: {}", mmcLicense.getBokuServiceId(), dbLicense.getLastVerifiedExpirationDate());
        // When the server's expiration is preferred nothing is copied. Otherwise the database
        // expiration is taken, and the database cancelled date too unless the license was already
        // marked resubscribed, so a resubscription is not turned back into a cancellation.
        if(!useMmcExpiration) {
            mmcLicense.setLicenseExpirationDate(dbLicense.getLicenseExpirationDate(), true);
            if(!mmcLicense.isResubscribed())
                mmcLicense.setCancelledDate(dbLicense.getCancelledDate());
        }
    }

    /**
     * Get the License type name from the license level.
     *
     * @param license that will determine the type of the license.
     * @return in String Form, or null for other levels
     */
    public String getLicenseTypeName(ProductLicense license) {
        // Levels 100 map to INAPP_TYPE and 200 or 300 to SUBS_TYPE. Any other level returns null.
        String type = null;
        switch(license.getLicenseLevel())
        {
            case 100:
                type = INAPP_TYPE;
                break;
            case 200:
            case 300:
                type = SUBS_TYPE;
                break;
            default:
                break;
        }

        return type;
    }

    /**
     * notify the server that the purchase failed.
     * @param license
     * @param resultCode, the code to let the server know what happened during the purchase
     * @param systemCode an can specific reasoning about the failure to purchase.
     */
    public List<ProductLicense> reportPurchaseFailed(ProductLicense license, int resultCode, String systemCode) {
        MmcClient.logger.warn("reportPurchaseFailed with resultCode: {} systemCode: {}", String.valueOf(resultCode), systemCode);
        Map<String, String> params;
        try {
            // The base parameter map must build first; if it throws, nothing is reported and null
            // is returned.
            params = mmcProvider.parameterMapBuilder.buildParameterMap(mmcProvider.waitForRegistration);
        } catch (Exception e) {
            MmcClient.logger.error("getBasicParameterMap error: " + e);
            return null;
        }
        params.put(AgentRequestHeader.RESULT_CODE.getToken(), String.valueOf(resultCode));
        params.put(AgentRequestHeader.SYSTEM_CODE.getToken(), systemCode);
        // The result and system codes ride in the parameter map, and the purchase argument is null
        // because there is no purchase to send.
        return mmcProvider.reportMmcPurchase(license, null, params);
    }

    /**
     * notify the server that a purchase has been made.
     *
     * @param purchase
     * @param license
     */
    public List<ProductLicense> fetchLicensesForPurchase(final Purchase purchase, final ProductLicense license) {
        // Passes null parameters, leaving the MmcClient to build its own request.
        // reportLicenseToMmc calls this with a null purchase.
        return mmcProvider.reportMmcPurchase(license, purchase, null);
    }

    /**
     * method to unsubscribe.
     * @param targetLicense
     */
    public List<ProductLicense> unsubscribe(final ProductLicense targetLicense) {
        return unsubscribeLicense(targetLicense, null, false);
    }

    public List<ProductLicense> unsubscribeLicense(ProductLicense targetLicense, String signature, boolean isException) {
        LOG.warn("Billing: REMOVE unsubscribe");
        // The server's answer is the source of truth; every license it returns is written locally.
        final List<ProductLicense> licenses =  mmcProvider.unsubscribe(targetLicense.getProductId(), targetLicense.getLicenseId(), signature, isException);
        if(licenses != null && licenses.size() > 0) {
            for(ProductLicense l: licenses)
                if(!updateLicenseInDb(l)) {
                    LOG.error("unsubscribe: " + "error while updating for: " + l.toString());
                }
        }
        else {
            LOG.error("there was a problem trying to unsubscribe productId in the MMC: {} licenseId: {}" , targetLicense.getProductId(), targetLicense.getLicenseId());
            // When the server returns nothing, the target license is stored as passed in, so local
            // state still reflects the caller's copy; the returned value is then null or empty.
            updateLicenseInDb(targetLicense);
        }

        return licenses;
    }

    /**
     * Updates the local licenses after a purchase and, when requested, reports the purchase in the background.
     */
    public void updateAndSyncLicenseAfterPurchase(final Purchase purchase,
                                                  final ProductLicense targetLicense,
                                                  final BillingCallback response,
                                                  final boolean inApp,
                                                  int type,
                                                  Callback<Void> callback) {

        final BillingCallback billingCallback = response;
        LOG.warn("updateAndSyncLicenseAfterPurchase");
        List<ProductLicense> dbLicenses = getLicensesFromDb(targetLicense.getProductId());

        // Walks every database license of the purchased product. Lower or equal levels become
        // unavailable, the purchased one gets a new expiration, and its cancelled date is cleared
        // so a former cancellation no longer shows.
        for (ProductLicense license : dbLicenses) {
            disableAvailableIfLevelReached(license, targetLicense.getLicenseLevel());

            //lets sync the time that they purchased
            updateExpirationForPurchase(license, targetLicense);

            if (license.getLicenseId().equals(targetLicense.getLicenseId())) {
                //reset the cancelled date
                license.setCancelledDate(0L);
            }
        }

        // All rows are written even if some fail; a failure is only logged because the server
        // report below may still record the purchase.
        if (!updateLicensesInDb(dbLicenses)) {
            LOG.error("error updating licenses after purchase. If the server can't " +
                    "record the license, this purchase will become unknown. license purchased: "
                    + targetLicense.getLicenseId());
        } else {
            LOG.warn("licenses updated successfully in local db.");
        }
        // The license is marked active whether or not the database write succeeded.
        preferences.putBoolean(MelvinorPreference.LICENSE_ACTIVE, true);

        if(inApp) {
            // An in-app purchase must carry its Purchase, which is reported on the shared
            // scheduler so this call does not wait for the server.
            Objects.requireNonNull(purchase, "purchase cannot be null.");
            CommonTaskScheduler.INSTANCE.submit(new PurchaseTask(this, purchase, targetLicense, null, billingCallback));
        }
    }

    public boolean updateLicensesInDb(List<ProductLicense> mmcLicenses) {
        boolean result = true;
        for (ProductLicense l : mmcLicenses) {
            // Uses the non-short-circuit & so every license is written even after an earlier
            // failure; the result is true only if all writes succeeded.
            result = result & updateLicenseInDb(l);
        }
        return result;
    }

    /**
     * update in the local db only, creating the license if no row was updated.
     *
     * @param mmcLicense
     */
    public boolean updateLicenseInDb(final ProductLicense mmcLicense) {

        synchronized (LOCK) {
            LOG.warn("updateLicenseInDB: {}  expiration: {} cancel: {} providerExp: {} available: {}",
                    mmcLicense.getLicenseId(), mmcLicense.getLicenseExpirationDate(),
                    mmcLicense.getCancelledDate(), mmcLicense.getLastVerifiedExpirationDate(), mmcLicense.isAvailableForPurchase());

            try {
                ((BaseDao) licenseDataSource).openDatabase();
            } catch (SQLException e) {
                LOG.error("could not open license data source", e);
                return false;
            }

            try {
                int rowsAffected = ((LicenseDao) licenseDataSource).updateLicense(mmcLicense);
                // Anything other than exactly one updated row falls back to an insert. Example: 0
                // rows updated and a successful insert returns true; 0 rows and a failed insert is
                // logged and returns false.
                if ((rowsAffected != 1) && !createLicenseInDb(mmcLicense)) {
                    LOG.error("error could not updateLicenseInDB nor create it. rows affected: {} for license: {}",
                            rowsAffected, mmcLicense.getLicenseId());
                } else {
                    // Reached when the update touched one row or the insert succeeded, keeping the
                    // cancelled-licenses preference in line with what was stored.
                    updateCancelledPreference(mmcLicense);
                    return true;
                }
            } catch (SQLException e) {
                LOG.error("SQLException while calling licenseDatasource.update()");
            } finally {
                ((BaseDao) licenseDataSource).checkDatabase();
            }

            return false;
        }
    }

    /**
     * Final so subclasses cannot change how rows are inserted; fetchLicenses and updateLicenseInDb
     * both rely on it. Every column comes from the license, including create and update dates as
     * epoch milliseconds, and the cancelled preference is updated only when the insert succeeds.
     */
    public final boolean createLicenseInDb(final ProductLicense license) {
        synchronized (LOCK) {
            try {
                ((BaseDao) licenseDataSource).openDatabase();
            } catch (SQLException e) {
                LOG.error("could not open licenseDataSource ", e);
                return false;
            }
            try {
                //we need to create it
                ((LicenseDao) licenseDataSource).insertLicense(license.getProductId(),
                        license.getLicenseId(), license.getLicenseType().toString(),
                        license.getLicenseDuration(), license.getLicenseName(), license.getShortDescription(),
                        license.getLongDescription(), license.getPurchaseButtonTextInactive(),
                        license.getPurchaseButtonTextActive(), license.getProductPrice().toString(),
                        license.getLicenseLevel(), license.isAvailableForPurchase(),
                        license.getLicenseExpirationDate(), license.getCancelledDate(), license.getCreateDate().getTime(),
                        license.getUpdateDate().getTime(), license.getBokuServiceId(), license.getProductBillingMethod().toString(),
                        license.getPromoText01(), license.getDisplaySequence() ,license.getTrialPeriodMS());

                updateCancelledPreference(license);
                return true;
            } catch (SQLException e) {
                LOG.error("SQLException while creating license", e);
            } finally {
                ((BaseDao) licenseDataSource).checkDatabase();
            }
            return false;
        }
    }

    /**
     * Turns on the in-app license activation preference if it isn't set yet.
     */
    public void ensureInAppActivation() {
        // Writes the flag only when it is not already set, so repeated calls do not rewrite it.
        if (!preferences.getBoolean(MelvinorPreference.IN_APP_LICENSE_ACTIVATION))
            preferences.putBoolean(MelvinorPreference.IN_APP_LICENSE_ACTIVATION, true);
    }

    /**
     * Marks the license as not available for purchase when its level is at or below the given level.
     *
     * @param license
     * @param levelToCheck
     */
    public void disableAvailableIfLevelReached(ProductLicense license, int levelToCheck) {
        // Example: a purchase at level 200 marks licenses of levels 100 and 200 unavailable and
        // leaves level 300 purchasable.
        if (license.getLicenseLevel() <= levelToCheck) {
            LOG.warn("set license available for purchase to false: " + license.getLicenseId());
            license.setAvailableForPurchase(false);
        }
    }

    /**
     * update the expiration date for this license, if it is the purchased one.
     *
     * @param license
     * @param purchasedLicense
     */
    public void updateExpirationForPurchase(ProductLicense license, ProductLicense purchasedLicense) {
        // Only the license with the purchased id changes. Levels 100, 200 and 300 each get a new
        // expiration computed from the current time with level-specific arguments, while any other
        // level keeps its date. In every case the resulting date is copied onto purchasedLicense.
        if (license.getLicenseId().equals(purchasedLicense.getLicenseId())) {

            if (license.getLicenseLevel() == 100) {
                license.setLicenseExpirationDate(Utils.adjustedTimeMillis(new Date(System.currentTimeMillis()), null, null, 1, null, null, null, null), true);
            } else if (license.getLicenseLevel() == 200) {
                license.setLicenseExpirationDate(Utils.adjustedTimeMillis(new Date(System.currentTimeMillis()), 1, null, null, null, null, null, null), true);
            } else if (license.getLicenseLevel() == 300) {
                license.setLicenseExpirationDate(Utils.adjustedTimeMillis(new Date(System.currentTimeMillis()), 12, null, null, null, null, null, null), true);
            }
            //copy the new expiration date to the purchased license
            purchasedLicense.setLicenseExpirationDate(license.getLicenseExpirationDate(), true);
            LOG.warn("update expiration time for purchased: " + license.getLicenseId() + ", to: " + license.getLicenseExpirationDate());
        }
    }

    /**
     * should we report the information of this license to the MMC.
     *
     * @param license
     */
    public boolean shouldReportLicense(ProductLicense license) {
        return true;
    }

    /**
     * stores the MMC report state of the license.
     *
     * @param license
     * @param mmcReportType
     */
    public void reportPurchaseToMmc(ProductLicense license, ProductLicense.MMC_REPORT_TYPE mmcReportType) {
        LOG.warn("updateMmcReportPurchase: {} retry: {}", license.getBokuServiceId(), mmcReportType.getValue());
        // Writes the report type's value straight through the DAO; a SQLException is logged and
        // swallowed, so callers get no failure signal.
        try {
            ((LicenseDao) licenseDataSource).setMmcPurchaseReport(license, mmcReportType.getValue());
        } catch (SQLException e) {
            LOG.warn("unable to update license to report purchase to MMC");
        }
    }

    /**
     * start the purchase flow.
     *
     * @param product, this is productDetails
     * @param license, license to be purchased
     */
    public abstract boolean purchaseLicense(final ProductForClient product, final ProductLicense license, String previousPurchase, int flags, BillingCallback response, long purchaseTime);
    public abstract boolean syncLicenses(final List<ProductLicense> oldLicenses);
    public abstract boolean onActivityResult(int i, int i2, Object o);
    public abstract void  onBillingResponse(BillingCallback response, BillingResponse updateListener, Transformer<Void, List<ProductLicense>> key);
    public abstract void refreshLicense(final ProductLicense l,
                                           final BillingCallback billingResponse,
                                           final boolean force,
                                           long requestedTime);

    /**
     * Wraps the list in a LicenseListResult so the abstract onBillingResponse receives a
     * Transformer whose func ignores its input and returns this list.
     */
    public void handleBillingResponse(BillingCallback response, BillingResponse updateListener, List<ProductLicense> licenses) {
        onBillingResponse(response, updateListener, new LicenseListResult(licenses));
    }

    public void saveActiveLicenseSource(ProductLicense license) {
        // Records a source only while the stored value is empty, so the first license saved wins
        // and later calls leave it as is.
        if(preferences.getString(MelvinorPreference.ACTIVE_LICENSE_SOURCE).isEmpty())
            preferences.putString(MelvinorPreference.ACTIVE_LICENSE_SOURCE, license.getLicenseType().name());
    }

    /**
     * Reports the license to the MMC in the background when it is marked for reporting.
     *
     * @param license
     */
    public final void reportLicenseToMmc(ProductLicense license) {
        // Only a report type whose ordinal is 1 queues a background fetchLicensesForPurchase with
        // no purchase; other types that still need reporting are left untouched here.
        if (license.getReportLicenseToMMC() != ProductLicense.MMC_REPORT_TYPE.NOT_NEEDED) {
            int mmcType = license.getReportLicenseToMMC().ordinal();
            if (mmcType == 1) {
                LOG.warn("Reporting purchase to MMC");
                CommonTaskScheduler.INSTANCE.submit(new Runnable() {
                    @Override
                    public void run() {
                        fetchLicensesForPurchase(null, license)
                        ;
                    }
                });
            }
        } else {
            LOG.debug("Reporting not needed for: {}", license.getBokuServiceId());
        }
    }

    @Override
    public int compareTo(Object o) {
        // Casts without checking, so comparing with anything other than a BillingProvider throws
        // ClassCastException. Providers sort ascending by their billing method's selection order.
        BillingProvider that = (BillingProvider) o;
        int myOrder = getBillingMethod().getSelectionOrder();
        int otherOrder = that.getBillingMethod().getSelectionOrder();
        if(myOrder < otherOrder)
            return -1;
        if(myOrder > otherOrder)
            return 1;
        return 0;
    }

    public void restorePurchases(BillingUpdateListener listener) {
        // Default for providers that cannot restore purchases; subclasses that support it override
        // this method.
        throw new IllegalStateException("restorePurchases with listener is not available with this provider.");
    }

    /**
     * Fixed-value Transformer: it holds the list given at construction and returns that same list
     * from func whatever the argument.
     */
    public static class LicenseListResult implements Transformer<Void, List<ProductLicense>> {
        public LicenseListResult(List<ProductLicense> licenses) {
            this.licenses = licenses;
        }

        public final List<ProductLicense> licenses;

        @Override
        public List<ProductLicense> func(Void aVoid) {
            return licenses;
        }
    }

    /**
     * update the cancelled state preference, for this license.
     */
    public final void updateCancelledPreference(final ProductLicense license) {
        // A license with positive cancelled and expiration dates is added to CANCELLED_LICENSES,
        // and a cancelled date of 0 removes it. A positive cancelled date with an expiration of 0
        // or less leaves the set unchanged. Example: cancelled 0 with expiration 9000 removes the
        // id if present.
        if (license.getCancelledDate() > 0 && license.getLicenseExpirationDate() > 0) {
            if (!preferences.getStringSet(MelvinorPreference.CANCELLED_LICENSES).contains(license.getLicenseId())) {
                LOG.warn("Billing: cancelPref add: {} ", license.getLicenseId());
                preferences.addToStringSet(MelvinorPreference.CANCELLED_LICENSES, license.getLicenseId());
            }
        } else if (license.getCancelledDate() == 0) {
            if (preferences.getStringSet(MelvinorPreference.CANCELLED_LICENSES).contains(license.getLicenseId())) {
                LOG.warn("Billing: cancelPref remove: {} ", license.getLicenseId());
                preferences.removeFromStringSet(MelvinorPreference.CANCELLED_LICENSES, license.getLicenseId());
            }
        }
    }
}

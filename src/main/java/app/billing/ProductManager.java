/*
 * Coordinates product and license data for one product category across three sources: a billing
 * provider per enabled billing method, a local SQL product/license store, and a remote product
 * service reached through mmcClient. The main path runs from fetchLicensesFromServer to
 * getProductHolder, which holds providerLock while fetchProductHolder walks billingMethods; for
 * each method, getProductForMethod settles the product under the static licenseLock and the
 * provider returns its licenses. The billingMethods array is pruned against the
 * DISABLED_BILLING_METHODS preference, billingProviders is filled lazily by method name, and
 * foundProductsInDb carries a flag from getProductForMethod into the snapshot. Server-facing calls
 * assert they are not on the Android main looper.
 */
package app.billing;

import android.os.Looper;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.model.ClientMessage;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.common.billing.MismatchedSubscriberException;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.smf.MccMncBrandsConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.exceptions.MissingPermissionException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.agent.TelephonyDeviceInfo;
import app.billing.product.BillingCallback;
import app.billing.product.BillingSetupListener;
import app.billing.product.ProductSnapshot;
import app.billing.product.ServiceValidationListener;
import app.billing.provider.BillingProvider;
import app.billing.provider.BillingProviderFactory;
import app.cache.sqlstore.BaseDao;
import app.cache.sqlstore.ClearProductsTask;
import app.cache.sqlstore.LicenseDao;
import app.cache.sqlstore.ProductDao;
import app.client.Cursorable;
import app.client.Repositories;
import app.client.SqliteDatabase;
import app.client.Transaction;
import app.preferences.Assertions;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceService;
import app.product.catalog.MmcClient;
import app.preferences.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 *
 * This class has control over billing providers and the mmc client. It is used to interact
 * with the billing providers and getting the active products for the client from the billing providers
 */
public class ProductManager {
    /**
     * Static, so every instance writes to the same logger.
     */
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ProductManager.class.getSimpleName());
    /**
     * Static, so the two locked phases of getProductForMethod are serialised across all
     * ProductManager instances in the process, not just within one.
     */
    public static final Object licenseLock = new Object();
    /**
     * Filters database reads in getProductsFromDatabase and findProductForMethod, and its name()
     * is sent as the product category request parameter.
     */
    public final ProductCategory category;
    public final PreferenceService preferences;
    public final PreferenceResolver stateProvider;
    /**
     * Every use casts this to BaseDao for openDatabase/checkDatabase and to ProductDao for
     * queries, so the object from dataSourceFactory must be both or a ClassCastException follows.
     */
    public Transaction productDataSource;
    /**
     * Cast to BaseDao and LicenseDao in onUserChanged, the only place it is read here.
     */
    public Cursorable licenseDataSource;
    public Repositories dataSourceFactory;
    /**
     * Reset to false at the start of each getProductForMethod call and copied into
     * ProductSnapshot.failed by fetchProductHolder after every loop pass.
     */
    public boolean foundProductsInDb;
    public ServiceDescriptor agentInfo;
    public BillingProviderFactory billingProviderFactory;
    /**
     * Replaced by fetchLicensesFromServer with the snapshot's products and by
     * loadLicensesFromDatabase with the category's database rows.
     */
    public Set<ProductForClient> products;
    /**
     * Set to true by shutdownProviders after the providers have been notified.
     */
    public boolean shutdown;
    public MmcClient mmcClient;
    /**
     * Keyed by ProductBillingMethod.name(); setBillingProvider adds entries and removes disabled
     * ones, getBillingProvider reads them.
     */
    public Map<String, BillingProvider> billingProviders = new HashMap<String, BillingProvider>();
    /**
     * Per-instance lock held by getProductHolder; fetchProductHolder asserts it is held, and
     * inside it getProductForMethod takes licenseLock, so the order is always providerLock then
     * licenseLock.
     */
    public final Object providerLock = new Object();
    public TelephonyDeviceInfo settings;

    public ProductManager(BillingProviderFactory billingProviderFactory, ServiceDescriptor agentInfo, Repositories dataSourceFactory,
                          MmcClient mmcClient, ProductCategory category,
                          ProductBillingMethod[] billingMethods, PreferenceService preferences, TelephonyDeviceInfo settings, PreferenceResolver stateProvider) {
        this.billingProviderFactory = billingProviderFactory;
        this.mmcClient = mmcClient;
        this.category = category;
        this.billingMethods = billingMethods;
        this.preferences = preferences;
        this.settings = settings;
        this.dataSourceFactory = dataSourceFactory;
        this.agentInfo = agentInfo;
        // Both data sources are fetched once here and reused by every database method below.
        productDataSource = dataSourceFactory.getLabels();
        licenseDataSource = dataSourceFactory.getSearch();
        this.stateProvider = stateProvider;
        // removeDisabledBillingMethods reads both billingMethods and preferences, so it must run
        // after those assignments; it replaces the array passed in with a filtered copy.
        logger.warn("ProductManager constructor called, category={}, billingMethods={}, billingProviderFactory class:{}", category, billingMethods, billingProviderFactory.getClass().getName());
        // removes the billing methods that are disabled in the preferences
        removeDisabledBillingMethods();
    }

    /**
     * Maps the license's billing method by enum ordinal, so reordering the enum constants changes
     * the result. Ordinals 1, 2 and 3 give fixed codes (ordinal 2 returns 19574); ordinal 0 or any
     * ordinal above 3 falls through and returns -1.
     */
    public static int getBillingMethodCode(ProductLicense license) {
        int code = -1;
        switch (license.getProductBillingMethod().ordinal()) {
            case 1:
                code = 19576;
                break;
            case 2:
                code = 19574;
                break;
            case 3:
                code = 19573;
                break;
        }
        return code;
    }

    /**
     * checks if ProductBillingMethod is disabled by examining the MelvinorPreference: DISABLED_BILLING_METHODS
     */
    public static boolean isBillingMethodDisabled(ProductBillingMethod billingMethod, PreferenceService preferences) {
        // A missing set counts as nothing disabled; matching is on the enum's exact name().
        Set<String> disabledLicenses = preferences.getStringSet(MelvinorPreference.DISABLED_BILLING_METHODS);
        return disabledLicenses != null && disabledLicenses.contains(billingMethod.name());
    }

    /**
     * Decides brand support by precedence: a non-empty global supported-brands list decides alone,
     * otherwise a non-empty brand override must equal smfBrand, otherwise the answer is false.
     * Example: listed ["A","B"] with brand "B" gives true even if the override is "C"; listed
     * empty and override "C" with brand "C" gives true; both empty gives false.
     */
    public static boolean isSupportedByCarrier(String smfBrand, TelephonyDeviceInfo settings) {
        MccMncBrandsConfig mccMnc = MoboConfigInstance.get().getGlobal().getMccMncBrandsConfig();
        String override = mccMnc.getBrandOverride();
        String[] listed = mccMnc.getSupportedBrands();

        logger.warn("isSupportedByCarrier: brand: {}, overrideBrand: {}, listed: {}", smfBrand, override, MoboConfigInstance.get().getGlobal().getMccMncBrandsConfig());

        // Once the list has entries the override is never consulted, even when no entry matches.
        if (listed.length > 0) { // mcc mnc override
            //check against smfBrand
            for (String item : listed) {
                if (StringUtils.areEqual(item, smfBrand)) {
                    return true;
                }
            }

            return false;
        }


        if (!StringUtils.isEmpty(override)) { //local override exists
            //check against smfBrand

            logger.debug("isSupportedByCarrier: smfBrand: {}, override: {}", smfBrand, override);
            return StringUtils.areEqual(smfBrand, override);
        }

        // With no list and no override no brand is supported.
        return false;
    }

    /**
     * Clears remote active licenses first and local products only after that succeeds. The result
     * is true only when both steps succeed, so a remote failure leaves the local database
     * untouched.
     */
    public boolean resetClient() {
        logger.warn("PM: ResetClient");
        boolean mmcCleared = false;
        boolean clientCleared = false;
        boolean success = true;

        // delete all active licenses on the MMC
        MmcClient.logger.warn("DELETE ALL ACTIVE FROM MMC");
        // A null parameterMap with parametersLoaded false means the remote delete is skipped and
        // mmcCleared stays false.
        Map<String, String> parameterMap = null;
        boolean parametersLoaded = true;
        try {
            parameterMap = mmcClient.parameterMapBuilder.buildParameterMap(mmcClient.waitForRegistration);
        } catch (Exception e) {
            MmcClient.logger.error("getBasicParameterMap error: " + e);
            parametersLoaded = false;
        }
        if (parametersLoaded) {
            // Any non-null reply counts as a successful remote delete; the reply content is not
            // inspected.
            mmcCleared = mmcClient.sendMessage(new ClientControlMessage[1], parameterMap, "deleteAllActiveLicenses", null, mmcClient.preferences, MmcClient.logger) != null;
        }

        if (mmcCleared) {
            clientCleared = clearLocalProducts();
            if (!clientCleared) {
                success = false;
                logger.warn("CLIENT_RESET: delete local products failed");
            }
        } else {
            success = false;
            logger.warn("CLIENT_RESET: delete MMC active licenses failed");
        }

        logger.warn("PM: ResetClient mmc: {}, client: {}", mmcCleared, clientCleared);
        return success;
    }

    /**
     * setBillingProvider creates and registers a BillingProvider for the specific ProductBillingMethod
     * unless one already exists. An existing provider whose billing method is disabled is removed.
     *
     * @param billingMethod
     */
    public final void setBillingProvider(ProductBillingMethod billingMethod) {
        // Logs the instance identity hash so calls from different ProductManager instances can be
        // told apart in the log.
        logger.warn("setting billing provider: {} {}", billingMethod.name(), System.identityHashCode(this));
        // if the hash is not available, create it:
        if (billingProviders == null) {
            // A null map is recreated and control falls through to provider creation for this
            // method.
            billingProviders = new HashMap<String, BillingProvider>();
        } else if (billingProviders.containsKey(billingMethod.name())) {
            // When an entry already exists the method returns without creating anything; if the
            // method has since been disabled, the array is pruned and the provider entry dropped,
            // so getBillingProvider then returns null for it.
            if (isBillingMethodDisabled(billingMethod, preferences)) {
                removeDisabledBillingMethods();
                billingProviders.remove(billingMethod.name());
                logger.warn("billing provider exist for {} and is disabled, removed from BP list", billingMethod.name());
            } else {
                logger.warn("billing provider already exist for {}", billingMethod.name());
            }

            return;
        }

        try {
            // On NotFoundException nothing is added, so a later getBillingProvider lookup for this
            // method returns null.
            BillingProvider billingProvider = billingProviderFactory.createProvider(billingMethod, mmcClient.waitForRegistration);
            // The key comes from the provider's own getBillingMethod(), while getBillingProvider
            // looks up the requested method's name.
            billingProviders.put(billingProvider.getBillingMethod().name(), billingProvider);

        } catch (NotFoundException e) {
            logger.error("Billing Provider not available: {}", billingMethod);
        }
        logger.warn("total billing providers: {}", billingProviders.size());

    }

    /**
     * unsubscribes the given license through its billing provider
     *
     * @param licenseToRemove the license to unsubscribe from
     */
    public List<ProductLicense> unsubscribeLicense(ProductLicense licenseToRemove) {

        // getBillingProvider creates the provider on demand; null means creation failed or the
        // method was disabled, and the caller then gets null instead of a list.
        BillingProvider billingProvider = getBillingProvider(licenseToRemove.getProductBillingMethod());
        if (billingProvider == null) {
            logger.error("billing provider is null, is there no provider available for productId: {}", licenseToRemove.getProductId());
            return null;
        }
        logger.debug("unsubscribe: billingProvider={}", billingProvider.getBillingMethod().toString());
        return billingProvider.unsubscribe(licenseToRemove);
    }

    public boolean updateLicenseInDb(ProductLicense license) {
        BillingProvider billingProvider = getBillingProvider(license.getProductBillingMethod());
        if (billingProvider == null) {
            logger.error("could not get billing provider to update license in database");
            return false;
        }
        // The provider owns the license persistence; without a provider nothing is written and
        // false is returned.
        return billingProvider.updateLicenseInDb(license);
    }

    public final void storeNai(String newNai) {
        // Stores only values longer than three characters that do not start with "-1@": "-1@x" and
        // "ab" are ignored, "abcd" is stored. A null keeps the previously stored NAI, which
        // verifyNai compares against.
        if (newNai != null && newNai.length() > 3 && !newNai.substring(0, 3).equals("-1@")) {
            preferences.putString(MelvinorPreference.AGENT_NAI, newNai);
        }
    }

    public final boolean updateProductInDb(ProductForClient cfc) {

        try {

            ((BaseDao) productDataSource).openDatabase();

            // Success means exactly one row changed; 0 rows (no such product) or more than one
            // both return false after logging the count.
            int rc = ((ProductDao) productDataSource).updateProduct(cfc);

            if (rc == 1) {
                return true;
            } else {
                logger.warn("Updated products DB, " + rc + " number of rows affected for product: " + cfc.getProductId());
                return false;
            }
        } catch (SQLException e) {
            // The SQLException is logged and the method returns false; checkDatabase in finally
            // still runs, as in every database method here.
            logger.error("SQLException ", e);
        } finally {
            ((BaseDao) productDataSource).checkDatabase();
        }
        return false;
    }

    /**
     * Treats a subscriber change: clears the disabled-method and initialized-license preferences,
     * calls onCleanup on each configured provider, then returns whether all products must be
     * created again. Example: two stored products whose licenses are all expired, a successful
     * clear, and the method returns true; if any license is still active the local rows stay and
     * needCreate is returned unchanged.
     */
    public final boolean onUserChanged(List<ProductForClient> dbProducts, boolean needCreate) {
        logger.warn("user change detected, clearing user cache");
        preferences.putStringSet(MelvinorPreference.DISABLED_BILLING_METHODS, new HashSet<>());
        preferences.putStringSet(MelvinorPreference.BILLING_PROVIDER_INITIALIZED_LICENSES, new HashSet<>());
        for (ProductBillingMethod method : billingMethods) {
            BillingProvider provider = getBillingProvider(method);

            provider.onCleanup();
        }

        boolean activeLicenses = false;
        // With no stored products there is nothing to keep, so creation is requested without
        // touching the license table.
        if (dbProducts != null && dbProducts.size() != 0) {

            // A SQLException leaves activeLicenses false, which leads to the local products being
            // cleared below.
            try {
                ((BaseDao) licenseDataSource).openDatabase();
                List<ProductLicense> licenses = ((LicenseDao) licenseDataSource).findAll();
                if (licenses.size() > 0) {
                    for (ProductLicense license : licenses) {
                        if (!license.expired()) {
                            activeLicenses = true;
                            break;
                        }
                    }
                }
            } catch (SQLException e) {
                logger.info("hasActiveLocalLicenses sql exception: {}", e);
            } finally {
                ((BaseDao) licenseDataSource).checkDatabase();
            }

            // If the clear fails, needCreate keeps the caller's value.
            if (!activeLicenses) {
                boolean ok = clearLocalProducts();
                if (ok) {
                    logger.warn("Local DB has been cleared due to NAI mismatch");

                    // recreate all the products the MMC responded with
                    needCreate = true;
                }
            }
        } else {
            // recreate all the products the MMC responded with
            needCreate = true;
        }
        return needCreate;
    }

    /**
     * removeDisabledBillingMethods uses the list of disabled method names and uses that to remove them from the internal billingMethods list
     */
    public final void removeDisabledBillingMethods() {
        // The copy into an ArrayList is needed because the fixed-size list from Arrays.asList
        // throws UnsupportedOperationException on iterator.remove.
        List<ProductBillingMethod> billingMethodsList = new ArrayList<ProductBillingMethod>(Arrays.asList(billingMethods));
        Iterator<ProductBillingMethod> iter = billingMethodsList.iterator();

        while (iter.hasNext()) {
            ProductBillingMethod currentMethod = iter.next();
            if (isBillingMethodDisabled(currentMethod, preferences)) {
                logger.warn("Billing method: {} is disabled", currentMethod.name());
                iter.remove();
            }
        }
        // Remaining methods keep their original relative order, which matters because
        // fetchProductHolder uses billingMethods[0] as the default and iterates in this order.
        billingMethods = billingMethodsList.toArray(new ProductBillingMethod[billingMethodsList.size()]);
    }

    /**
     * Assigned in the constructor and replaced wholesale by removeDisabledBillingMethods, never
     * changed in place.
     */
    public ProductBillingMethod[] billingMethods;

    /**
     * Synchronized on this instance. The reset flag is cleared only after a successful clear, so a
     * failed clear is retried on the next call; the result is false both when no reset was
     * requested and when the clear fails.
     */
    public synchronized boolean resetProductDbIfNeeded() {
        logger.debug("checkDBResetForUpdate");
        boolean clearProdDb = preferences.getBoolean(MelvinorPreference.RESET_PRODUCT_LICENSE_DB_ON_UPGRADE);
        if (clearProdDb) {
            logger.warn("shouldClearProductLicenseDB");
            boolean clearedLocalProducts = clearLocalProducts();
            if (clearedLocalProducts) {
                preferences.putBoolean(MelvinorPreference.RESET_PRODUCT_LICENSE_DB_ON_UPGRADE, false);
            }
            return clearedLocalProducts;
        }

        return false;
    }

    public final boolean clearLocalProducts() {
        boolean clearedProducts;
        try {
            logger.warn("Clearing local products and resetting shared prefs");
            ((BaseDao) productDataSource).openDatabase();
            // The DAO's database handle is cast to SqliteDatabase so ClearProductsTask runs as one
            // transaction.
            ProductDao productDao = (ProductDao) productDataSource;
            ((SqliteDatabase) productDao.database).runInTransaction(new ClearProductsTask(productDao));
            // These preference resets run only after the transaction returns without SQLException;
            // each key is set to the value stateProvider resolves for that same key.
            preferences.putLong(MelvinorPreference.LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED, stateProvider.resolve(MelvinorPreference.LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED).getLongValue());
            preferences.putLong(MelvinorPreference.LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED, stateProvider.resolve(MelvinorPreference.LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED).getLongValue());
            preferences.putLong(MelvinorPreference.SERVICE_PLAN_VERIFY_DATE, stateProvider.resolve(MelvinorPreference.SERVICE_PLAN_VERIFY_DATE).getLongValue());
            preferences.putStringSet(MelvinorPreference.BILLING_PROVIDER_INITIALIZED_LICENSES, stateProvider.resolve(MelvinorPreference.BILLING_PROVIDER_INITIALIZED_LICENSES).getStringSetValue());
            preferences.putBoolean(MelvinorPreference.LICENSE_ACTIVE, stateProvider.resolve(MelvinorPreference.LICENSE_ACTIVE).getBooleanValue());
            clearedProducts = true;
        } catch (SQLException e) {
            logger.warn("Sql exception in clearing local products: {}", e);
            clearedProducts = false;
        } finally {
            ((BaseDao) productDataSource).checkDatabase();
        }
        return clearedProducts;
    }

    public void shutdownProviders() {
        if (billingProviders != null) {
            // Calls onInit on every registered provider before marking the manager as shut down; a
            // null map only sets the flag.
            for (BillingProvider billingProvider : billingProviders.values()) {
                billingProvider.onInit();
            }
        }
        shutdown = true;
    }

    /**
     * Inserts one product row; the dates are stored as epoch milliseconds and the billing method
     * by name(), the same string form used as the billingProviders key. Returns false only when
     * the insert throws SQLException.
     */
    public final boolean createProductInDb(ProductForClient pfc) {
        boolean result = false;
        try {
            logger.warn("createProductInDB billingMethod: {}", pfc.getProductBillingMethod());
            ((BaseDao) productDataSource).openDatabase();
            ((ProductDao) productDataSource).insertProduct(
                    pfc.getProductId(),
                    pfc.getProductName(),
                    pfc.getOid(),
                    pfc.getShortDescription(),
                    pfc.getLongDescription(),
                    pfc.getTermsAndConditions(),
                    pfc.getProductCategory(),
                    pfc.getCreateDate().getTime(),
                    pfc.getUpdateDate().getTime(),
                    pfc.getProductBillingMethod().name());
            result = true;
        } catch (SQLException e) {
            logger.error("error, SQLException", e);
        } finally {
            ((BaseDao) productDataSource).checkDatabase();
        }
        return result;
    }

    public void expireLicense(ProductLicense fLicense, long t, boolean validated) {

        // The local license is updated before the same timestamp is sent through mmcClient, and
        // the log then reads back both the expiration and the last verified expiration.
        fLicense.setLicenseExpirationDate(t, validated);
        mmcClient.updateExpiration(fLicense, t);
        logger.warn("lastExp: expireLicenseWithDateLong: license: {}, setValidatedExpiration {} expDat: {}, lastExpDt: {}", fLicense.getBokuServiceId(), validated, fLicense.getLicenseExpirationDate(), fLicense.getLastVerifiedExpirationDate());
    }

    /**
     * getAvailableBillingProvider returns the current billingProvider instance or an instance of the next available BillingProvider
     *
     * @return returns the available billingProvider instance or returns null if the BillingProvider could not be installed
     */
    public final synchronized BillingProvider getBillingProvider(ProductBillingMethod billingMethod) {
        // Synchronized on this instance, so concurrent callers cannot both create a provider for
        // the same method via setBillingProvider.
        logger.warn("getAvailableBillProvider for {}", billingMethod);
        // set billing provider
        setBillingProvider(billingMethod);
        BillingProvider billingProvider = null;

        if (billingProviders != null) {
            billingProvider = billingProviders.get(billingMethod.name());
        }

        if (billingProvider != null) {
            // Registers this manager as the provider's restoreListener on every successful lookup.
            billingProvider.restoreListener = this;
            return billingProvider;
        }

        logger.error("could not return billing provider");
        return null;
    }

    /**
     * Reports methods of providers created so far, not the billingMethods array, so a method with
     * no provider yet is absent; a null map throws IllegalStateException.
     */
    public Collection<ProductBillingMethod> getBillingMethods() throws IllegalStateException {
        if (billingProviders == null) {
            throw new IllegalStateException("billing providers is null");
        }
        ArrayList<ProductBillingMethod> billingMethods = new ArrayList<>();
        for (BillingProvider provider : billingProviders.values()) {
            billingMethods.add(provider.getBillingMethod());
        }
        return billingMethods;
    }

    public String getProviderNai() {
        // find first non-empty tag from providers
        for (BillingProvider provider : billingProviders.values()) {
            // HashMap iteration order is unspecified, so with several tagged providers which tag
            // is returned is not fixed; an empty string means no provider has a tag.
            if (!provider.getProviderTag().isEmpty()) {
                return provider.getProviderTag();
            }
        }
        return "";
    }

    /**
     * Builds a fresh snapshot under providerLock and returns its licenses. When the snapshot
     * reports refreshing (a missing phone-state permission), it runs onLoadingLicensesListener
     * instead and returns null, so that listener must be non-null whenever that can happen.
     */
    public List<ProductLicense> fetchLicensesFromServer(Runnable onLoadingLicensesListener,
                                                        boolean forceRefresh,
                                                        ServiceValidationListener serviceValidationCallback) throws SmfWrappedException {

        logger.warn("getLicenses from server");
        long startTime = System.currentTimeMillis();
        ProductSnapshot productSnapshot = getProductHolder(forceRefresh, serviceValidationCallback);
        // Keeps the previous products when the snapshot carries none.
        if (productSnapshot.products != null) {
            products = productSnapshot.products;
        }
        logger.warn("took " + (System.currentTimeMillis() - startTime) + " to load licenses");

        if (productSnapshot.refreshing) {
            onLoadingLicensesListener.run();
            return null;
        }
        List<ProductLicense> licList = productSnapshot.licenses;
        // The snapshot's loaded field holds the all-expired flag computed in fetchProductHolder.
        logger.warn("expired? " + productSnapshot.loaded);
        return licList;
    }

    /**
     * Reads licenses from the local store only. It returns null when the category has no stored
     * products, when BILLING_METHOD has never been stored, or when every provider returns nothing,
     * so callers never see an empty list. It also replaces the products field with the stored
     * rows.
     */
    public List<ProductLicense> loadLicensesFromDatabase() {
        // remove disabled methods before calling productsDB
        removeDisabledBillingMethods();
        List<ProductLicense> filteredLicenseList = null;
        List<ProductForClient> products = getProductsFromDatabase();

        if (products != null && products.size() > 0) {
            // BILLING_METHOD is written by fetchProductHolder once a server fetch has yielded
            // licenses, so before that stored rows are not used.
            boolean process = preferences.hasPreference(MelvinorPreference.BILLING_METHOD);
            if (process) {
                logger.warn("billing methods should be processed: {}", products.size());
                filteredLicenseList = new ArrayList<>();
                this.products = new HashSet<>();
                this.products.addAll(products);
                // Looping methods outside products groups the result by billingMethods order, so
                // licenses for billingMethods[0] come first.
                for (ProductBillingMethod method : billingMethods) {
                    for (ProductForClient product : products) {
                        if (product.getProductBillingMethod().equals(method)) {
                            BillingProvider provider = getBillingProvider(method);
                            if (provider != null) {
                                // Each stored product whose method matches asks that method's
                                // provider for its licenses by product id.
                                List<ProductLicense> dbLicenses = provider.getLicensesFromDb(product.getProductId());

                                filteredLicenseList.addAll(dbLicenses);
                            } else {
                                logger.error("could not get billing provider to get licenses from database");
                            }
                        }
                    }
                }

                if (filteredLicenseList.isEmpty()) {
                    logger.warn("No licenses retrieved for billingMethods");
                    filteredLicenseList = null;
                } else {
                    logger.warn("retreived {} licenses", filteredLicenseList.size());
                }
            }
        }

        return filteredLicenseList;
    }

    /**
     * @param reloadlLicensesFromServer forces the products to be updated from the server.
     * @return a single product based on the product category and the billing method.
     */
    public final ProductForClient getProductForMethod(boolean reloadlLicensesFromServer, ProductBillingMethod billingMethod) throws MissingPermissionException, SmfWrappedException, MismatchedSubscriberException {

        // Works in two locked phases with the server call between them, so licenseLock is not held
        // during the network request. It returns null when the client is disabled, and otherwise
        // the server product for this method and category if one was written, falling back to the
        // database product. Example: a stored product whose update date is not later than now,
        // with reload false, sets neither flag, skips the server and returns the stored product.
        if (preferences.getBoolean(MelvinorPreference.MMC_CLIENT_DISABLED)) {
            return null;
        }

        logger.warn("getProduct billingMethod={}", billingMethod);

        ProductForClient dbProduct = null;
        ProductForClient serverProduct = null;
        boolean needCreate = false;
        // A caller's reload request starts as an update request; phase one can only turn it on, or
        // off when the database is empty.
        boolean needUpdate = reloadlLicensesFromServer;
        List<ProductForClient> products = null;
        List<ProductForClient> serverProducts;

        // must not be called on the main thread
        MmcClient.logger.debug("smf: checkAndWaitForProviderInitialization: wait");
        // The NAI lookup and server requests below may block, hence the main-looper check before
        // either runs.
        Assertions.checkState(Looper.myLooper() != Looper.getMainLooper(), "Error, checkAndWaitForProviderInitialization on mainThread");

        String currentNai = mmcClient.parameterMapBuilder.getNai(false);

        logger.warn("getProduct: currentNAI={}", currentNai);

        // BEGIN SYNCHRONIZED....
        synchronized (licenseLock) {
            // Read by fetchProductHolder after this call, so it must reflect this call only.
            foundProductsInDb = false;
            // verify NAI
            if (verifyNai(currentNai)) {
                //check if there is a dbProduct available for this category.
                products = getProductsFromDatabase();
                // With a matching NAI: a stored product for this method is reused, a stored set
                // without one forces creation, and an empty store forces creation without update.
                // A NAI mismatch hands the decision to onUserChanged.
                if (products != null && products.size() > 0) {
                    logger.warn("found products in DB, size: {}  billingMethod 0: {}", products.size(), products.get(0).getProductBillingMethod());
                    foundProductsInDb = true;
                    dbProduct = findProductForMethod(products, billingMethod);

                    if (dbProduct != null) {
                        logger.debug("dbProduct={}", dbProduct);
                        // A stored update date later than the current time also triggers an update
                        // from the server.
                        if (dbProduct.getUpdateDate().getTime() > System.currentTimeMillis()) {
                            needUpdate = true;
                        }
                    } else {
                        logger.warn("dbProduct == null, needCreate");
                        needCreate = true;
                    }
                } else {
                    logger.warn("no products found in DB, getting them from server.");
                    // Update is switched off because there are no rows to update, only rows to
                    // create.
                    needUpdate = false;
                    needCreate = true;
                }
            } else {
                products = getProductsFromDatabase();
                logger.warn("agentChanged due to NAI mismatch");
                needCreate = onUserChanged(products, needCreate);
            }
        }
        // END SYNCHRONIZED....

        if (needCreate || needUpdate) {
            // Only this branch contacts the server; when neither flag is set the method goes
            // straight to the final return with the database product.
            logger.debug("getProduct before lock needCreate={}, needUpdate={}", needCreate, needUpdate);

            try {
                // getProductsFromServer returns null when the purchase state is unknown or the
                // request fails.
                serverProducts = getProductsFromServer();
            } catch (MismatchedSubscriberException e) {
                logger.error("MismatchedSubscriberException");
                //get local licenses to check against
                products = getProductsFromDatabase();
                logger.warn("agentChanged due to MismatchedSubscriberException");
                // A subscriber mismatch is handled like a NAI change and the request is tried once
                // more; a second MismatchedSubscriberException propagates to the caller.
                needCreate = onUserChanged(products, needCreate);

                serverProducts = getProductsFromServer();
            }

            // update or create.
            boolean match = false;
            // Both flags are cleared when the server list is null or lacks this billing method,
            // which sends the locked phase to the database lookup.
            if (serverProducts != null) {
                for (ProductForClient product : serverProducts) {
                    if (product.getProductBillingMethod().equals(billingMethod)) {
                        match = true;
                        break;
                    }
                }
            }

            if (!match) {
                logger.warn("BillingMethod: {} not returned by MMC", billingMethod);
                needUpdate = false;
                needCreate = false;
            }

            logger.warn("needCreate: {} needUpdate: {} method: {}", needCreate, needUpdate, billingMethod);

            // BEGIN SYNCHRONIZED....
            synchronized (licenseLock) {
                // Phase two rechecks the store under the lock because another thread may have
                // created the rows since phase one.
                logger.debug("getProduct after lock needCreate={}, needUpdate={}", needCreate, needUpdate);
                if (needCreate) {

                    if (verifyNai(currentNai)) {
                        //check if there is a dbProduct available for this category.
                        products = getProductsFromDatabase();
                        // Any stored product for the category cancels creation, but the next check
                        // turns it back on when none of them matches this method.
                        if (products != null && !products.isEmpty()) {
                            logger.warn("found products in DB, size: {}  billingMethod 0: {}", products.size(), products.get(0).getProductBillingMethod());
                            for (ProductForClient product : products) {
                                logger.warn("product_id found: {}", product.getProductId());
                            }

                            needCreate = false;
                        } else {
                            needCreate = true;
                            logger.warn("needCreate products: {}", billingMethod);
                        }

                        dbProduct = findProductForMethod(products, billingMethod);
                        if (dbProduct == null || products.isEmpty()) {
                            needCreate = true;
                            logger.warn("needCreate dbProduct: {}", billingMethod);
                        }
                    } else {
                        // A NAI that changed between the two phases goes through onUserChanged
                        // again, starting from false.
                        products = getProductsFromDatabase();
                        boolean anExies = onUserChanged(products, false);
                        needCreate = anExies;
                    }
                    // True here means the existing rows were kept and no creation is needed.
                    foundProductsInDb = !needCreate;
                } else {
                    // Cleared so the no-work path below rereads the store instead of using the
                    // phase-one list.
                    products = null;
                }

                // nothing to create or update, return the product from the database
                if (!needCreate && !needUpdate) {
                    // Nothing to create or update: the stored product for this method and category
                    // is returned directly.
                    if (products == null) {
                        products = getProductsFromDatabase();
                    }
                    return findProductForMethod(products, billingMethod);
                }

                // iterate over all server products and create or update them in the db.
                if (serverProducts != null && serverProducts.size() > 0) {
                    logger.warn("products from server: " + serverProducts.size());
                    logger.warn("Setting sharedPref NAI: {}", currentNai);
                    // The current NAI is stored before the rows are written, so the next verifyNai
                    // sees these rows as belonging to it.
                    storeNai(currentNai);
                    // Every server product is written, not only the requested method's; creation
                    // takes priority over update, and a failed row is logged without stopping the
                    // loop.
                    for (ProductForClient productForClient : serverProducts) {
                        logger.warn("productId={} , needCreate={}, needUpdate={}", productForClient.getProductId(), needCreate, needUpdate);
                        if (needCreate) {
                            if (!createProductInDb(productForClient)) {
                                logger.warn("could not create: " + productForClient.getProductId() + ", in the db.");
                            }
                        } else if (needUpdate) {
                            if (!updateProductInDb(productForClient)) {
                                logger.warn("could not update: " + productForClient.getProductId() + ", in the db.");
                            }
                        }
                    }
                    // find the product matching the category, for callers of this method that need a single product.
                    serverProduct = findProductForMethod(serverProducts, billingMethod);
                } else {
                    // serverProduct stays null, so the method returns the database product found
                    // in phase one, if any.
                    logger.warn("Could not find matching products in the server. No offering available for " + category.toString());
                    serverProduct = null;
                }
                // END SYNCHRONIZED....
            }
        }

        // fall back to the database product when the server returned none
        return serverProduct == null ? dbProduct : serverProduct;
    }

    /**
     * Returns the first product whose category string equals category.toString() and whose billing
     * method equals the argument, or null. Example: with category "X", a product (X, method B) is
     * skipped when method A is requested and returned when B is requested.
     */
    public final ProductForClient findProductForMethod(List<ProductForClient> products, ProductBillingMethod billingMethod) {
        ProductForClient product = null;
        for (ProductForClient pfc : products) {
            if (pfc.getProductCategory().equals(category.toString()) && pfc.getProductBillingMethod().equals(billingMethod)) {
                product = pfc;
                break;
            }
        }
        logger.debug("getProductFromProducts found={}, category={}, billingMethod={}", product == null ? "NO" : "YES", category, billingMethod);
        return product;
    }

    /**
     * Fetches the products and their licenses from each enabled BillingProvider.
     *
     * @param forceResponse forces the products to be updated from the server
     * @return the products and licenses found
     * @throws SmfWrappedException
     */
    public ProductSnapshot getProductHolder(boolean forceResponse, ServiceValidationListener listener) throws SmfWrappedException {

        // Serializes whole snapshot builds per instance; fetchProductHolder asserts this lock is
        // held.
        synchronized (providerLock) {
            return fetchProductHolder(forceResponse, listener);
        }
    }

    /**
     * Builds a snapshot by walking billingMethods: it resolves each method's product, collects its
     * licenses, tracks whether all licenses are expired, and stores the preferred billing method.
     * The products set and license list are always non-null in the result. LICENSE_ACTIVE is
     * written only when every processed method returned licenses without error.
     */
    public final ProductSnapshot fetchProductHolder(boolean forceResponse, ServiceValidationListener listener) throws SmfWrappedException {

        // the caller must hold providerLock
        Assertions.checkCondition(Thread.holdsLock(providerLock));

        // remove disabled methods before processing
        removeDisabledBillingMethods();

        // The snapshot's licenses, products and loaded fields are assigned only after the loop.
        ProductSnapshot productHolder = new ProductSnapshot();

        List<ProductLicense> licenseList = new ArrayList<ProductLicense>();
        Set<ProductForClient> prodList = new HashSet<>();

        // assume all expired until proven otherwise
        boolean expired = true;

        logger.warn("Billing: getProductHolder, billing method set? {} as: {} ", preferences.containsPreference(MelvinorPreference.BILLING_METHOD, false), preferences.getString(MelvinorPreference.BILLING_METHOD));
        // The default is billingMethods[0] when forced or when nothing is stored, otherwise the
        // stored name turned back into the enum.
        ProductBillingMethod billingMethod = forceResponse || !preferences.hasPreference(MelvinorPreference.BILLING_METHOD) ? billingMethods[0] : ProductBillingMethod.valueOf(preferences.getString(MelvinorPreference.BILLING_METHOD));
        if (forceResponse) {
            logger.warn("Billing: Billing getProductHolder force update: forcing billing method: {} default: {}", billingMethod, preferences.getString(MelvinorPreference.BILLING_METHOD));
        }

        // A method's name is stored in BILLING_METHOD only when its selection order is strictly
        // below the best seen in this pass, starting from UNKNOWN's order. So the lowest selection
        // order among methods with licenses wins; licenses at order 3 and then at order 1 leave
        // the order-1 method stored.
        int billingSelectionOrder = ProductBillingMethod.UNKNOWN.getSelectionOrder();
        boolean rpsException = false;

        // The for-each holds the array it started with, so replacing billingMethods inside the
        // loop does not change this iteration.
        for (ProductBillingMethod billingMethodTemp : billingMethods) {

            // A method disabled since the last prune is pruned again and its provider dropped
            // before any server work.
            if (isBillingMethodDisabled(billingMethodTemp, preferences)) {
                logger.warn("Billing: getProductHolder billing method: {} is disabled", billingMethodTemp);
                removeDisabledBillingMethods();
                // Removal from the map here happens without the synchronization that
                // getBillingProvider uses.
                billingProviders.remove(billingMethodTemp.name());
                continue;
            } else {
                logger.warn("getLicenses billingMethod: {}", billingMethodTemp.toString());
            }

            try {

                // May contact the server and create or update stored rows for this method.
                ProductForClient product = getProductForMethod(forceResponse, billingMethodTemp);

                // if the product is null, another provider might still exist so continue
                if (product == null) {
                    continue;
                }

                // The product is kept in the snapshot even when its provider then returns no
                // licenses.
                prodList.add(product);
                logger.warn("Billing: getLicenses productId: " + product.getProductId());

                BillingProvider billingProvider = getBillingProvider(billingMethodTemp);
                // listener is passed through to the provider's license fetch together with the
                // force flag.
                List<ProductLicense> listOfLicenses = billingProvider.getLicenses2(product.getProductId(), forceResponse, listener);

                // If smf responds with licenses.
                if (listOfLicenses != null && listOfLicenses.size() > 0) {

                    // check to see if all licenses are expired
                    for (ProductLicense i : listOfLicenses) {
                        // ANDed over every license of every method, so one active license anywhere
                        // clears it; with no licenses at all it stays true.
                        expired &= i.expired();
                    }

                    boolean omitFree = expired && productHolder.products != null;
                    if (!omitFree) {
                        // set billingMethod in preferences
                        ProductBillingMethod prodBillingMethod = listOfLicenses.get(0).getProductBillingMethod();
                        // Only the first license's method is considered for the preference.
                        if (prodBillingMethod.getSelectionOrder() < billingSelectionOrder) {
                            billingSelectionOrder = prodBillingMethod.getSelectionOrder();

                            logger.warn("getProductHolder setting billing method in preferences: " + prodBillingMethod);

                            preferences.putString(MelvinorPreference.BILLING_METHOD, prodBillingMethod.name());
                        }
                    }

                    // Ensures a provider is registered for the product's own method; an existing
                    // entry makes this a no-op.
                    setBillingProvider(product.getProductBillingMethod());
                    licenseList.addAll(listOfLicenses);
                } else {
                    // A null or empty license list is treated like an error, which keeps
                    // LICENSE_ACTIVE from being written.
                    rpsException = true;
                }
            } catch (MissingPermissionException | SmfWrappedException | MismatchedSubscriberException e) {
                // A missing phone-state or phone-number permission marks the snapshot as
                // refreshing and ends the loop; fetchLicensesFromServer then runs its loading
                // listener and returns null.
                if (e instanceof MissingPermissionException &&
                        (((MissingPermissionException) e).getMissingPermission().equals("android.permission.READ_PHONE_STATE") ||
                                ((MissingPermissionException) e).getMissingPermission().equals("android.permission.READ_PHONE_NUMBERS"))) {
                    rpsException = true;
                    logger.error("getlicenses RPS exception");
                    //leave loop
                    productHolder.refreshing = true;
                    break;
                } else {
                    // SmfWrappedException leaves the method entirely, so no snapshot is returned
                    // and no preference below is written; other failures end the loop and keep
                    // what was collected.
                    if (e instanceof SmfWrappedException) {
                        throw ((SmfWrappedException) e);
                    } else {
                        rpsException = true;
                        logger.error("getLicenses(ProductHolder) - Unexpected error", e);
                        //leave loop
                        break;
                    }
                }
            } catch (RuntimeException e) {
                // Unlike the checked failures, a RuntimeException skips only this method and the
                // loop continues.
                rpsException = true;
                logger.error("getLicenses(ProductHolder) - RuntimeException Exception", e);
            } finally {
                // Runs after every pass, so the snapshot ends up with the value from the last
                // method processed.
                productHolder.failed = foundProductsInDb;
            }
        }

        productHolder.licenses = licenseList;
        productHolder.products = prodList;
        logger.warn("licenses set in product holder: {}", productHolder.getLicenseCount());
        // True when all collected licenses are expired or none were collected.
        productHolder.loaded = expired;
        logger.warn("getProductHolder expired? {}", expired);

        // LICENSE_ACTIVE is the negation of the all-expired flag; after any failure or empty
        // license list the previous value is kept.
        if (!rpsException) {
            logger.warn("getProductHolder set LICENSE_ACTIVE {}", !expired);
            preferences.putBoolean(MelvinorPreference.LICENSE_ACTIVE, !expired);
        }

        return productHolder;
    }

    public List<ProductForClient> getProductsFromDatabase() {
        logger.debug("getProductsFromDatabase category={}", category);
        List<ProductForClient> products = null;
        try {
            ((BaseDao) productDataSource).openDatabase();
            // Returns whatever the DAO yields for this category; the method returns null only when
            // this throws SQLException, so callers check for both null and empty.
            products = ((ProductDao) productDataSource).findByCategory(category);
        } catch (SQLException e) {
            logger.error("SQLException accessing productDataSource", e);
        } finally {
            ((BaseDao) productDataSource).checkDatabase();
        }

        return products;
    }

    public final List<ProductForClient> getProductsFromServer() throws MissingPermissionException, MismatchedSubscriberException {
        // Returns null without a request until the purchase state is known; callers treat that
        // like no server response.
        if (!preferences.getBoolean(MelvinorPreference.PURCHASE_TO_MMC_STATE_KNOWN)) {
            return null;
        }

        Logger mmcLogger = MmcClient.logger;
        mmcLogger.debug("smf: checkAndWaitForProviderInitialization: wait");
        Assertions.checkState(Looper.myLooper() != Looper.getMainLooper(), "Error, checkAndWaitForProviderInitialization on mainThread");
        mmcLogger.warn("getProducts()");
        Map<String, String> parameterMap;
        try {
            // Permission and subscriber-mismatch failures are rethrown for the callers' recovery
            // paths; any other build failure returns null.
            parameterMap = mmcClient.parameterMapBuilder.buildRequestParams(mmcClient.waitForRegistration, true);
        } catch (MissingPermissionException e) {
            MmcClient.logger.error("MissingPermissionException");
            throw e;
        } catch (MismatchedSubscriberException e) {
            MmcClient.logger.error("MismatchedSubscriberException");
            throw e;
        } catch (Exception e) {
            MmcClient.logger.error("getBasicParameterMap error: {}", e);
            return null;
        }
        mmcLogger.warn("smf: mmcComm getProd build nvpMap: billingMethods: {} productBrand: {} identifier: {}",
                parameterMap.get(AgentRequestHeader.SUPPORTED_BILLING_METHODS.getToken()),
                parameterMap.get(AgentRequestHeader.PRODUCT_BRAND.getToken()),
                parameterMap.get(AgentRequestHeader.SPRINT_NAI.getToken()));
        // The category is added after the map is built, overriding any value it already held for
        // that key.
        parameterMap.put(AgentRequestHeader.PRODUCT_CATEGORY.getToken(), category.name());
        long startTime = System.currentTimeMillis();
        ClientMessage message = mmcClient.sendMessage(new ClientControlMessage[1], parameterMap, "getProducts", null, this.preferences, mmcLogger);
        mmcLogger.warn("getProducts() MMC call elapsedTime(ms)={}", System.currentTimeMillis() - startTime);
        List<ProductForClient> serverProducts = null;
        // A null reply or null item list returns null, while an empty item list returns an empty
        // list.
        if (message != null && message.getItemList() != null) {
            List<ProductForClient> validProducts = new ArrayList<>();
            if (message.getItemList().size() > 0) {
                for (int i = 0; i < message.getItemList().size(); i++) {
                    if (message.getItemList().get(i) instanceof ProductForClient) {
                        ProductForClient product = (ProductForClient) message.getItemList().get(i);
                        // One invalid product discards the whole response and returns null, so
                        // partial lists are never returned; items of other types are skipped with
                        // a log line.
                        if (!product.productIsValid()) {
                            MmcClient.logger.warn("!pfc.productIsValid()");
                            return null;
                        }
                        validProducts.add(product);
                    } else {
                        MmcClient.logger.error("Invalid class expected: ProductForClient was: " + message.getItemList().get(i).getClass().getName());
                    }
                }
                MmcClient.logger.warn("product list size: {}", validProducts.size());
            } else {
                mmcLogger.warn("No Products for Client.");
            }
            serverProducts = validProducts;
        }
        return serverProducts;
    }

    public void forwardToProviders(BillingSetupListener billingSetupListener) {
        // forward billing provider  events
        for (BillingProvider prvdr : billingProviders.values()) {
            // Only providers already in the map receive the listener; providers created afterwards
            // do not.
            prvdr.setPurchaseListener(billingSetupListener);
        }
    }

    /**
     * Reports whether the method's product has a license of the given type. It creates a fresh
     * provider from the factory instead of using the cached map entry, and any permission, server,
     * subscriber or missing-provider failure yields false.
     */
    public boolean isLicenseAvailable(ProductBillingMethod billingMethod, final LicenseType ticketLicense) {
        logger.warn("Searching for licenses for: {}", billingMethod);
        boolean found = false;
        try {
            // Reload is false, so this goes to the server only when the stored product is missing
            // or needs an update.
            ProductForClient product = getProductForMethod(false, billingMethod);
            if (product != null) {
                logger.warn("Searching for productId: " + product.getProductId());
                BillingProvider billingProvider;
                try {
                    billingMethod = product.getProductBillingMethod();
                    // billingMethod is reassigned to the product's method, which the final log
                    // line then reports.
                    billingProvider = billingProviderFactory.createProvider(billingMethod, false);
                    List<ProductLicense> licenses = billingProvider.getLicenses2(product.getProductId(), false, null);
                    if (licenses != null) {
                        for (ProductLicense license : licenses) {
                            // The first license whose type equals the requested type stops the
                            // search.
                            if (license.getLicenseType().equals(ticketLicense)) {
                                logger.warn("Found available license for: {} type: {}", license.getLicenseId(), ticketLicense);
                                found = true;
                                break;
                            }
                        }
                    }

                } catch (NotFoundException e) {
                    logger.error("isLicenseAvailableForBillingMethod: BP not available for: ", product.getProductBillingMethod());
                }


            }
        } catch (MissingPermissionException e) {
            if (e.getMissingPermission().equals("android.permission.READ_PHONE_STATE")) {
                logger.error("Unexpected error", e);
            }
        } catch (SmfWrappedException | MismatchedSubscriberException e) {
            logger.warn("SmfWrapped exception: {}", e);
        }
        if (!found) {
            logger.warn("{} license for type {} not found:", billingMethod, ticketLicense);
        }

        return found;
    }

    /**
     * Compares the current NAI with the stored one. An empty stored NAI counts as a match and the
     * current value is stored, subject to storeNai's filter; a mismatch is reported only when a
     * non-empty stored NAI differs.
     */
    public final boolean verifyNai(String currentNai) {
        String preferenceNAI = preferences.getString(MelvinorPreference.AGENT_NAI);
        boolean match = true;

        logger.warn("NAI verification preferenceNAI: {}   clientRecord NAI: {}", preferenceNAI, currentNai);
        if (preferenceNAI.isEmpty()) {
            logger.warn("Preference NAI is empty!");
            storeNai(currentNai);
        } else if (!currentNai.equals(preferenceNAI)) {
            logger.warn("NAIs Do not match");
            // A false result sends getProductForMethod through onUserChanged.
            match = false;
        }
        return match;
    }

    public void purchaseLicense(ProductForClient product, ProductLicense license, String signature, int purchaseState, BillingCallback purchaseListener, long gpTransTime) {
        BillingProvider billingProvider = getBillingProvider(license.getProductBillingMethod());
        // Without a provider the listener is still called, with the billing-unavailable response
        // and no licenses, so the caller always receives a result.
        if (billingProvider == null) {
            logger.error("could not get billing provider for billing method {} in order to purchase", license.getProductBillingMethod());
            purchaseListener.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
            return;
        }
        logger.debug("purchase: billingProvider={}", billingProvider.getBillingMethod().toString());
        billingProvider.purchaseLicense(product, license, signature, purchaseState, purchaseListener, gpTransTime);
    }

    public void clearCache() {
        // Resets the parameter map builder shared by getProductForMethod, getProductsFromServer
        // and resetClient.
        mmcClient.parameterMapBuilder.reset();
    }
}

/*
 * Acquires, checks and cancels product licenses through an SMF service client, writes the outcome
 * into the local license database, and reports purchases, expirations and unsubscribes to an MMC
 * client. A purchase enters through purchaseLicense or refreshLicense, which runs
 * AddOptionRunnable for SOC subscriptions and PurchaseRunnable for other types on
 * CommonTaskScheduler, optionally watched by a timeout task. A license check enters through
 * shouldQueryProvider and then updateLicenseWithProvider. Depending on the license type, that
 * method consults a price quote, the subscriber's feature list or the SOC option lists, then
 * reconciles the expiration with the stored row. SMF answers are held in public instance fields
 * that act as per-provider caches until refreshLicenses or a physical device reset drops them, and
 * several MMC calls run as background tasks so the calling path does not wait on them.
 */
package billing.smf.provider;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.common.billing.communications.Purchase;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.common.billing.provider.smf.SmfError;
import com.velledex.common.billing.provider.smf.SmfErrorException;
import com.velledex.common.billing.provider.smf.SmfFeatureInfo;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.common.billing.utilities.smf.SmfSystemCode;
import com.velledex.common.billing.utilities.smf.SmfUtils;
import com.velledex.common.config.MoboAccountInfo;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.smf.MccMncBrandsConfig;
import com.velledex.utilities.CommonTaskScheduler;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.billing.ProductManager;
import app.billing.ResubscribeTracker;
import app.billing.RestoreListener;
import app.billing.product.BillingCallback;
import app.billing.product.BillingSetupListener;
import app.billing.product.BillingUpdateListener;
import app.billing.product.ServiceValidationListener;
import app.billing.provider.QueryableBilling;
import app.billing.provider.BillingProvider.LicenseListResult;
import app.cache.sqlstore.BaseDao;
import app.cache.sqlstore.LicenseDao;
import app.client.Repositories;
import app.events.EventTracker;
import app.preferences.PreferenceService;
import app.preferences.Transformer;
import app.product.catalog.MmcClient;
import app.preferences.StringUtils;
import app.util.text.TextBuilders;

import dlp.client.smf.AccountChecker;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

/**
 * Its instance fields are shared mutable state: the purchase runnables, the license-check path and
 * the unsubscribe path all read and overwrite the same cache fields on one provider object.
 */
public abstract class SmfBillingProvider extends QueryableBilling {
    /**
     * Public and static so the static helpers below and the anonymous runnables submitted to the
     * scheduler can log through it without an instance reference.
     */
    public static Logger logger = MoboLogger.INSTANCE.getLogger(SmfBillingProvider.class.getName());

    /**
     * The only route to SMF in this class; its own cache is cleared separately from the instance
     * caches below, by onCleanup, refreshLicenses and restorePurchases.
     */
    public final SmfService smfClient;
    /**
     * Copied into the locally built free-period Purchase in getRetryDelay.
     */
    public final String clientId;
    /**
     * Used only to record the resubscribe event in purchaseLicense.
     */
    public final EventTracker eventTracker;

    /**
     * Written only by updateAccountType, from AccountChecker.isCorporateAccount; it stays false
     * until a lookup with a non-null account type succeeds, and a failed lookup keeps the previous
     * value.
     */
    public boolean accountActive = false;
    /**
     * Read once in the constructor from the global MCC/MNC brand config; canUseLocalLicenses
     * compares it with the MAG brand name, so later config changes are not seen by this instance.
     */
    public String brandOverride;

    /**
     * Returned unchanged by getBillingMethod; shouldQueryProvider compares each license's own
     * billing method instead of this field.
     */
    public ProductBillingMethod billingMethod;
    /**
     * Tracks licenses marked for resubscribe: purchaseLicense and addToResubscribeList mark them,
     * unsubscribe and updateAndSyncAfterPurchase clear them, and updateLocalWithPriceQuote checks
     * the mark before stamping a cancel date.
     */
    public ResubscribeTracker licenseStore;

    // Cached from SMF
    public HashMap<String, OptionQuery> priceQuoteCache = new HashMap<>();
    public final LicenseDurations reportCache = new LicenseDurations();
    /**
     * An empty list means "not fetched yet"; updateLocalWithCurrentOptions fills it at most once
     * per empty state. refreshLicenses does not reset it, so only a physical device reset in
     * updateLicenseWithProvider forces a new fetch.
     */
    public List<LicenseStatus> socAvailableOptions = Collections.emptyList();
    /**
     * Also uses empty as "not fetched": if SMF returns an empty list, the next call asks SMF again
     * because the empty check cannot tell the two cases apart.
     */
    public List<LicenseStatus> socCurrentOptions = Collections.emptyList();
    /**
     * Null means "not fetched"; once a list is returned, even an empty one, checkFeatureInfo
     * reuses it until refreshLicenses or a physical device reset sets it back to null.
     */
    public List<SmfFeatureInfo> featureInfos = null;
    /**
     * Set only for errors smfClient.isRetryableError accepts; while set,
     * updateLocalWithCurrentOptions rethrows it without calling SMF. Only the
     * physical-device-reset branch of updateLicenseWithProvider clears it.
     */
    public Exception stashedException;

    @Override
    public void onCleanup() {
        // Clears only the client's cache; the instance caches above keep their values.
        smfClient.clearCache();
    }

    /**
     * Drops the cached SMF answers, so the next license check asks SMF again.
     */
    public void refreshLicenses() {
        // socAvailableOptions and stashedException are left as they are, so a stashed retryable
        // error still short-circuits the next SOC check.
        priceQuoteCache.clear();
        socCurrentOptions = Collections.emptyList();
        featureInfos = null;
        smfClient.clearCache();
    }

    /**
     * Fields are assigned before the resubscribe tracker is built, and the brand override is read
     * from the global config singleton, which must already be loaded when a provider is
     * constructed.
     */
    public SmfBillingProvider(String clientId, ServiceDescriptor descriptor, Repositories repositories, PreferenceService preferences, MmcClient mmcProvider, ProductCategory category, SmfService smfClient, EventTracker eventTracker, ProductBillingMethod billingMethod) {
        super(descriptor, repositories, preferences, mmcProvider, category);
        this.smfClient = smfClient;
        this.clientId = clientId;
        this.eventTracker = eventTracker;
        this.billingMethod = billingMethod;

        // The tracker is built over the same preferences object the base class receives, so its
        // marks sit alongside the other MelvinorPreference values.
        this.licenseStore = new ResubscribeTracker(preferences);
        brandOverride = MoboConfigInstance.get().getGlobal().getMccMncBrandsConfig().getBrandOverride();
    }

    /**
     * Static helper that refreshes accountActive for the given provider. A null account type is
     * only logged. Any exception, including one thrown because getAccountInfo returned null, is
     * logged and swallowed, so callers never see a failure.
     */
    public static void updateAccountType(SmfBillingProvider smfBillingProvider) {
        try {
            MoboAccountInfo accountInfo = smfBillingProvider.smfClient.getAccountInfo();
            if (accountInfo.getAccountType() == null) {
                logger.warn("SMF account info is null");
            } else {
                logger.warn("Purchase account info: {} subType: {}", accountInfo.getAccountType(), accountInfo.getAccountSubType());
                smfBillingProvider.accountActive = AccountChecker.isCorporateAccount(accountInfo);
            }
        } catch (Exception e) {
            logger.error("Failed to get account info");
        }
    }

    /**
     * Computes and stores an expiration by license level: levels 200 and 300 parse the SMF string
     * in DIGITAL_RIGHT format, level 100 ignores the string and uses now plus one day, and any
     * other level falls through with 0. A parse failure throws before the license is touched;
     * otherwise the stored value is also returned.
     */
    public static long applyLicenseExpiration(SmfBillingProvider smfBillingProvider, ProductLicense productLicense, String str) throws ParseException {
        logger.warn("set license expiration date to: " + str);
        long mills = 0;
        switch (productLicense.getLicenseLevel()) {
            case 200:
            case 300:
                logger.warn("using smf exp. date");
                mills = SmfUtils.parseSmfDate(str, SmfUtils.SMF_DATE_FORMAT.DIGITAL_RIGHT);
                break;
            case 100:
                // 86,400,000 ms is 24 hours; for example, a call at 12:00 yields an expiration at
                // 12:00 the next day.
                mills = System.currentTimeMillis() + 86400000L;
                logger.warn("using our exp. date " + mills);
                break;
        }
        logger.warn("exp. date: " + mills);
        // Written with the flag true for every level, so an unmatched level stores an expiration
        // of 0.
        productLicense.setLicenseExpirationDate(mills, true);
        return mills;
    }

    /**
     * Second attempt at adding a SOC option after a failed purchase. It is allowed only if the
     * SOC_FALLBACK_USED preference is false and the license has never had an expiration; otherwise
     * the failure is reported with the first SMF error's code and reason and rethrown as
     * IllegalArgumentException. The response must carry at least one error, because get(0) is read
     * first.
     */
    public static ProductLicense handleSocFallback(SmfBillingProvider smfBillingProvider, SmfErrorException e, ProductLicense productLicense) throws SmfErrorException {
        SmfError error = e.getErrorResponse().errors.get(0);
        if (smfBillingProvider.preferences.getBoolean(MelvinorPreference.SOC_FALLBACK_USED) || productLicense.getLicenseExpirationDate() != 0) {
            smfBillingProvider.reportPurchaseFailed(productLicense, error.code, error.reason);
            logger.warn("SOC: insufficient funds, fallback previously used.");
            throw new IllegalArgumentException(e);
        }
        try {
            // The retry passes false and true as the option flags; the logs describe it as billing
            // to the next period.
            SocOrderResult addOptionResponse = smfBillingProvider.smfClient.addOption(productLicense.getBokuServiceId(), false, true);
            // An empty startDate returns the license unactivated; a null startDate throws inside
            // the try, reaches the non-SMF branch and ends as IllegalArgumentException.
            if (!addOptionResponse.startDate.isEmpty()) {
                logger.warn("SOC fallback addOptions successful startDate: {}", addOptionResponse.startDate);
                SmfUtils.activateSoc(smfBillingProvider.preferences, productLicense, true);
            }
            return productLicense;
        } catch (Exception e2) {
            // Every failure other than SmfErrorException is wrapped in IllegalArgumentException,
            // so callers receive an SmfErrorException only for the two cases below.
            if (!(e2 instanceof SmfErrorException)) {
                logger.warn("SOC retry purchase bill to next period failed: {}", e2);
                throw new IllegalArgumentException(e2);
            }
            SmfErrorException smfError = (SmfErrorException) e2;
            SmfError error2 = smfError.getErrorResponse().errors.get(0);
            // "Already added" or "already active" errors are rethrown unwrapped, so a caller can
            // tell an existing option apart from a failed retry.
            if (error2.message.contains(SmfUtils.GENERIC_ERROR_MESSAGES.SOC_ALREADY_ADDED.getText()) || error2.message.contains(SmfUtils.GENERIC_ERROR_MESSAGES.SOC_ALREADY_ACTIVE.getText())) {
                throw smfError;
            }
            logger.warn("SOC retry purchase bill to next period failed unknown SmfErrorException: {}", e2);
            throw new IllegalArgumentException(e2);
        }
    }

    /**
     * Only an expired license is re-activated as a SOC and has its expiration written back with
     * the flag true; the date value itself is unchanged. The cancel date is cleared in every case.
     */
    public static ProductLicense renewExpiredLicense(SmfBillingProvider smfBillingProvider, ProductLicense productLicense) {
        if (productLicense.expired()) {
            SmfUtils.activateSoc(smfBillingProvider.preferences, productLicense, true);
            productLicense.setLicenseExpirationDate(productLicense.getLicenseExpirationDate(), true);
        }
        productLicense.setCancelledDate(0L);
        return productLicense;
    }

    /**
     * The resubscribe path applies only to level 200 or 300 licenses that are unexpired and have a
     * positive cancel date; every other license goes to refreshLicense and the method returns
     * true. For example, a level 300 license cancelled earlier but still inside its paid period is
     * resubscribed locally, while a level 100 license always goes to refreshLicense.
     */
    @Override
    public boolean purchaseLicense(ProductForClient productForClient, final ProductLicense productLicense, String str, int i, final BillingCallback billingCallback, long j) {
        logger.warn("Purchased from BP");
        int licenseLevel = productLicense.getLicenseLevel();
        if (licenseLevel != 200 && licenseLevel != 300 || productLicense.expired() || productLicense.getCancelledDate() <= 0) {
            refreshLicense(productLicense, billingCallback, false, j);
            return true;
        }
        //app is resubscribing cancelled licenses
        this.eventTracker.trackPurchase("SmfBillingProvider", TextBuilders.newStringBuilder("3.7 - SMF, resubscribed ").append(productLicense.getLicenseId()).toString(), null, -1);
        // The cancel date is cleared and the resubscribe mark set before the database write, so
        // the stored row no longer shows the cancellation.
        productLicense.setCancelledDate(0L);
        this.licenseStore.markForResubscribe(productLicense);
        logger.warn("resubscribe license {}", productLicense);
        // If the row cannot be saved, an error response with a null license list is sent and
        // nothing is reported to MMC.
        if (!this.updateLicenseInDb(productLicense)) {
            logger.error("could not update license. error");
            onBillingResponse(billingCallback, BillingResponse.BILLING_RESPONSE_RESULT_ERROR, new LicenseListResult(null));
            return false;
        }
        // MMC reporting runs on the scheduler with a null Purchase, so the caller gets its
        // response without waiting on the network.
        CommonTaskScheduler.INSTANCE.submit(new Runnable() {
            @Override
            public void run() {
                SmfBillingProvider.this.fetchLicensesForPurchase(null, productLicense);
            }
        });
        // The transformer reloads the product's licenses through getLicenses2 only when it is
        // invoked, so the result reflects the row saved above.
        onBillingResponse(billingCallback, BillingResponse.BILLING_RESPONSE_RESULT_OK, new Transformer() {
            @Override
            public Object func(Object in) {
                return getLicenses2(productLicense.getProductId(), false, null);
            }
        });
        return false;
    }

    /**
     * Starts the purchase on CommonTaskScheduler and returns at once: SOC subscriptions go through
     * AddOptionRunnable, all other license types through PurchaseRunnable. A non-zero timeoutMs
     * adds a second task that waits on the purchase future; that watchdog occupies a scheduler
     * thread for up to timeoutMs.
     */
    @Override
    public void refreshLicense(final ProductLicense license, final BillingCallback callback, final boolean isUpgrading, final long timeoutMs) {
        logger.warn("purchaseAsync");
        final Future<?> futurePurchase;
        if (license.getLicenseType() == LicenseType.SOC_SUBSCRIPTION) {
            logger.warn("SOC, attempting to purchase: {}", license.getLicenseName());
            logger.warn("SOC makeAddOptionRunnable");
            // Note the differing argument order: AddOptionRunnable takes isUpgrading before the
            // callback, PurchaseRunnable takes it after.
            futurePurchase = CommonTaskScheduler.INSTANCE.submit(new AddOptionRunnable(this, license, isUpgrading, callback));
        } else {
            logger.warn("Digital Rights, attempting to purchase: {}", license.getLicenseName());
            futurePurchase = CommonTaskScheduler.INSTANCE.submit(new PurchaseRunnable(this, license, callback, isUpgrading));
        }
        // A zero timeout means no watchdog; the purchase then reports only through its own
        // runnable.
        if (timeoutMs != 0) {
            CommonTaskScheduler.INSTANCE.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        logger.warn("purchaseAsync: Waiting for purchase completion of {}...", license.getLicenseId());
                        // Blocks the watchdog thread, not the caller, until the purchase finishes
                        // or timeoutMs elapses.
                        futurePurchase.get(timeoutMs, TimeUnit.MILLISECONDS);
                        logger.warn("purchaseAsync: Purchase complete");
                    } catch (TimeoutException ignored) {
                        logger.warn("purchaseAsync: Purchase timed out");

                        // Immediately report timed out purchase
                        final BillingCallback currentCallback = callback;
                        // On timeout the callback receives the license object as it currently is,
                        // which may be before the purchase has written its result.
                        if (currentCallback != null) {
                            currentCallback.onLicenseUpdated(license);
                        }

                        // cancel(true) interrupts the purchase thread if it is running; whether
                        // work stops depends on the runnable reacting to the interrupt.
                        futurePurchase.cancel(true);
                    } catch (Exception e) {
                        // Execution failures and interruption of the watchdog are only logged; the
                        // callback is not invoked from this path.
                        logger.error("Unexpected error during purchase", e);
                    }
                }
            });
        }
    }

    /**
     * Reports a purchase to the MMC server.
     */
    @Override
    public List<ProductLicense> fetchLicensesForPurchase(Purchase purchase, ProductLicense purchasedLicense) {
        // A null result from reportMmcPurchase means reporting failed; that null is also what this
        // method returns when every attempt fails.
        List<ProductLicense> mmcLicenses = mmcProvider.reportMmcPurchase(purchasedLicense, purchase, null);
        if (mmcLicenses == null) {
            logger.warn("purchase reporting to MMC failed");
            //retry now for SOC and service plans, else store for a later retry
            if (purchasedLicense.getLicenseType().equals(LicenseType.SOC_SUBSCRIPTION) ||
                    purchasedLicense.getLicenseType().equals(LicenseType.SERVICE_PLAN)) {
                // Starting at 0 and running while counter <= 3 allows up to four retries with no
                // delay between them, so five MMC calls in total, stopping at the first non-null
                // answer.
                for (int counter = 0; counter <= 3 && mmcLicenses == null; counter++) {
                    logger.warn("Retrying purchase reporting for: {}", purchasedLicense.getBokuServiceId());
                    mmcLicenses = mmcProvider.reportMmcPurchase(purchasedLicense, purchase, null);
                }
                if (mmcLicenses == null) {
                    // Storing the PURCHASE report type keeps the purchase recorded for a later
                    // retry, as the log line states; NOT_NEEDED below marks it as already
                    // delivered.
                    reportPurchaseToMmc(purchasedLicense, ProductLicense.MMC_REPORT_TYPE.PURCHASE);
                    logger.warn("Retrying purchase failed for {}, added to DB for retry", purchasedLicense.getBokuServiceId());
                } else {
                    reportPurchaseToMmc(purchasedLicense, ProductLicense.MMC_REPORT_TYPE.NOT_NEEDED);
                }
            }
        } else {
            // License types other than SOC subscription and service plan get no retry and no
            // stored report type when the first attempt fails.
            logger.warn("Purchase reporting to MMC successful");
            reportPurchaseToMmc(purchasedLicense, ProductLicense.MMC_REPORT_TYPE.NOT_NEEDED);
        }
        return mmcLicenses;
    }

    /**
     * Restores at most one license. If the subscriber is on an unsupported carrier, has no active
     * subscription or SMF fails, the listener is told it is disconnected. The listener must be a
     * RestoreListener, because it is cast to one on several paths.
     */
    @Override
    public void restorePurchases(BillingUpdateListener billingUpdateListener) {
        logger.warn("restorePurchases with listener");

        try {
            // Clearing the client cache first, and passing true to both queries, makes the carrier
            // and subscription checks use fresh SMF answers.
            smfClient.clearCache();

            /* Don't allow restore if not on SMF supported carrier.  Query to ensure that we don't restore from existing cached data. */
            String smfCarrier = smfClient.getSubscriberId(true);
            boolean isActiveUser = smfClient.hasActiveSubscription(true);

            //Only display restore prompt if it is your brand.
            if (!ProductManager.isSupportedByCarrier(smfCarrier, null) || !isActiveUser) {
                logger.error("Unable to restorePurchases due to mismatched Subscriber brand: {} or isActiveUser: {}", smfCarrier, isActiveUser);
                ((RestoreListener) billingUpdateListener).onDisconnected();
                return;
            }

        } catch (SmfWrappedException | SmfErrorException e) {
            logger.error("Unable to restorePurchases due to subscriber issue: {}", e);
            ((RestoreListener) billingUpdateListener).onDisconnected();
            return;
        }

        // With no stored licenses the method returns without calling the listener at all.
        final List<ProductLicense> cachedLicenses = getAllLicensesFromDb();
        // A one-element array lets the anonymous listener flip the flag; it is read right after
        // getLicenses2 returns, so only a callback made during that call affects it.
        final boolean[] isServiceValid = {true};

        if (cachedLicenses.isEmpty()) {
            return;
        }

        for (ProductLicense cached : cachedLicenses) {
            // Qualifying licenses are visible service plans or any SOC service plan; the loop
            // returns after the first one found, and if none qualifies the listener is never
            // called.
            if ((cached.getLicenseType().equals(LicenseType.SERVICE_PLAN) && !cached.isInvisibleLicense()) ||
                    cached.getLicenseType().equals(LicenseType.SOC_SERVICE_PLAN)) {
                final List<ProductLicense> licensesFromServer = getLicenses2(cached.getProductId(), true, new ServiceValidationListener() {
                    @Override
                    public void unableToValidateService(String message, String messageInternal, String code) {
                        /* We don't want to display the restore purchase prompt if we get an error restoring or if no products to restore */
                        billingUpdateListener.onDisconnected();
                        isServiceValid[0] = false;
                    }
                });

                // After a validation failure the listener has already been told it is
                // disconnected, so no purchase update is sent.
                if (isServiceValid[0]) {
                    final BillingResponse response = BillingResponse.BILLING_RESPONSE_RESULT_OK;
                    ((RestoreListener) billingUpdateListener).onPurchasesUpdated(response, licensesFromServer);
                }
                return;
            }
        }
    }

    @Override
    public void addToResubscribeList(ProductLicense updatedLicense) {
        licenseStore.markForResubscribe(updatedLicense);
    }

    @Override
    public void syncExpirationFromDb(ProductLicense l1, ProductLicense l2, boolean saveVerify) {
        super.syncExpirationFromDb(l1, l2, saveVerify);
        // Availability is only ever raised here: a SOC subscription becomes available when the
        // stored copy is, and is never made unavailable by this override.
        if (l1.getLicenseType() == LicenseType.SOC_SUBSCRIPTION && l2.isAvailableOnDevice()) {
            logger.debug("Found Available SOC license, make mmcLicense available");
            l1.setAvailableOnDevice(true);
        }
    }

    /**
     * Cancels through SMF for two cases only: the SECURE-WIFI-SPRINT-SMF subscription via
     * cancelOption, and SOC subscriptions via getBrandName, whose return value is treated as the
     * expiration string. Any other license type, or any failure not handled below, returns null.
     * Known "not subscribed" errors are treated as an already-cancelled license and return the
     * stored product licenses.
     */
    @Override
    public List<ProductLicense> unsubscribe(final ProductLicense unsubscribedLicense) {
        String expirationDatetoReportToMMC = null;
        boolean updatedExpDate = false;
        long mMCFormatExpDate = 0L;
        if (unsubscribedLicense.getLicenseType().equals(LicenseType.SUBSCRIPTION)
                && unsubscribedLicense.getProductId().equals("SECURE-WIFI-SPRINT-SMF")) {
            try {
                // The service id is truncated to drop its system code before cancelOption,
                // matching how updateLocalWithPriceQuote keys its cache.
                String valroVoExpiration = smfClient.cancelOption(SmfUtils.truncateSystemCode(unsubscribedLicense.getBokuServiceId()), false);
                expirationDatetoReportToMMC = valroVoExpiration;
            } catch (Exception err) {
                if (err instanceof SmfErrorException) {
                    logger.warn("instanceof SmfErrorException");
                    ErrorResponse errorResponse = ((SmfErrorException) err).getErrorResponse();
                    if (errorResponse != null && errorResponse.errors != null) {
                        for (SmfError error : errorResponse.errors) {
                            TextBuilders.warnBuilder(TextBuilders.newStringBuilder("error message: "), error.message, logger);
                            // The texts must match exactly; the first matching error in the list
                            // stamps the cancel date, clears the resubscribe mark, reports an
                            // unsubscribe without an expiration, and returns.
                            if (error.message.equals("User does not have an active subscription to the product.")
                                    || error.message.equals("User does not own rights to the product.")) {
                                logger.warn("activeSubErrorMessage found");
                                unsubscribedLicense.setCancelledDate(System.currentTimeMillis());
                                this.licenseStore.clearResubscribe(unsubscribedLicense);
                                reportUnsubscribe(unsubscribedLicense, false, 0);
                                if (updateLicenseInDb(unsubscribedLicense)) {
                                    return getLicensesFromDb(unsubscribedLicense.getProductId());
                                } else {
                                    logger.error("unable to update license in db, showing error.");
                                    return null;
                                }
                            }
                        }
                    }
                    // Reached only when no error matched; the method then continues with a null
                    // expiration string and returns null.
                    logger.error(TextBuilders.newStringBuilder("error trying to unsubscribe ").append(err.getMessage()).toString());
                }
                logger.error("error", err);
            }
        } else if (unsubscribedLicense.getLicenseType().equals(LicenseType.SOC_SUBSCRIPTION)) {
            try {
                // The SOC branch expects SmfErrorException for its known errors; any other
                // exception is logged at the final catch and also leads to null.
                String smfSocExpDate = smfClient.getBrandName(unsubscribedLicense.getBokuServiceId(), false);
                expirationDatetoReportToMMC = smfSocExpDate;
                logger.warn("SOC remove Option smf exp date: {}", expirationDatetoReportToMMC);
            } catch (SmfErrorException socError) {
                ErrorResponse errorResponse = socError.getErrorResponse();
                if (errorResponse != null && errorResponse.errors != null) {
                    for (SmfError error : errorResponse.errors) {
                        TextBuilders.warnBuilder(TextBuilders.newStringBuilder("error message: "), error.message, logger);
                        // Unlike the subscription branch, the SOC error texts are matched with
                        // contains, so extra wording around the known text still counts.
                        if (error.message.contains(SmfUtils.GENERIC_ERROR_MESSAGES.SOC_ALREADY_EXPIRED.getText()) ||
                                error.message.contains(SmfUtils.GENERIC_ERROR_MESSAGES.SOC_NOT_ACTIVE.getText())) {
                            logger.warn("unsubscribe error: SOC already expired or not active");
                            unsubscribedLicense.setCancelledDate(System.currentTimeMillis());
                            this.licenseStore.clearResubscribe(unsubscribedLicense);
                            reportUnsubscribe(unsubscribedLicense, false, 0);
                            if (updateLicenseInDb(unsubscribedLicense)) {
                                return getLicensesFromDb(unsubscribedLicense.getProductId());
                            } else {
                                logger.error("unable to update license in db, showing error.");
                                return null;
                            }
                        }
                    }
                }
            } catch (Exception err) {
                logger.warn("Error when removing SOC: {}", err);
            }
        }

        // Only a successful SMF call gets here. A SOC takes its date from the stored SOC trial
        // expiry in SOC_INFO format, not from the SMF string, and asks MMC for an expiration
        // update too. A subscription parses the SMF string in DIGITAL_RIGHT format and sends only
        // the unsubscribe.
        if (expirationDatetoReportToMMC != null) {
            List<ProductLicense> currentLicenses = this.getLicensesFromDb(unsubscribedLicense.getProductId());
            try {
                logger.warn("Expiration date string: {}", expirationDatetoReportToMMC);
                if (unsubscribedLicense.getLicenseType().equals(LicenseType.SOC_SUBSCRIPTION)) {
                    // For SOC the expiration date is taken from the stored SOC info.
                    String socexp = SmfUtils.getSocTrialExpiry(this.preferences, unsubscribedLicense);
                    mMCFormatExpDate = SmfUtils.parseSmfDate(socexp, SmfUtils.SMF_DATE_FORMAT.SOC_INFO);
                    logger.warn("SOC remove Option exp date set: {}", mMCFormatExpDate);
                    // Set after a successful parse, so a parse failure leaves it false and MMC
                    // receives the unsubscribe without an expiration.
                    updatedExpDate = true;
                } else {
                    mMCFormatExpDate = SmfUtils.parseSmfDate(expirationDatetoReportToMMC, SmfUtils.SMF_DATE_FORMAT.DIGITAL_RIGHT);
                }
                // Only the first stored license with the same service id is updated; a failed
                // database write is logged and the loop still stops.
                for (ProductLicense license : currentLicenses) {
                    if (unsubscribedLicense.getBokuServiceId().equals(license.getBokuServiceId())) {
                        logger.warn("setting expiration date and cancellation date");
                        license.setLicenseExpirationDate(mMCFormatExpDate, true);
                        license.setCancelledDate(System.currentTimeMillis());
                        this.licenseStore.clearResubscribe(license);
                        if (!updateLicenseInDb(license)) {
                            logger.error("could not update license in db.");
                        }
                        break;
                    }
                }
            } catch (ParseException err) {
                logger.error("parse exception", err);
            }
            // Runs even after a ParseException, in which case the date argument is 0 and no row
            // was changed.
            reportUnsubscribe(unsubscribedLicense, updatedExpDate, mMCFormatExpDate);
            // The list was loaded before the update, but the matched element was changed in place,
            // so it carries the new dates.
            return currentLicenses;
        }
        return null;
    }

    @Override
    public void updateExpirationForPurchase(ProductLicense updatedLicense, ProductLicense purchasedLicense) {
        // Only the license with the same id takes the purchased expiration; the other licenses in
        // the product keep their dates.
        if (updatedLicense.getLicenseId().equals(purchasedLicense.getLicenseId())) {
            updatedLicense.setLicenseExpirationDate(purchasedLicense.getLicenseExpirationDate(), true);
            logger.warn(TextBuilders.newStringBuilder("update expiration time for purchased: ").append(updatedLicense.getLicenseId()).append(", to: ").append(updatedLicense.getLicenseExpirationDate()).toString());
        }
    }

    /**
     * Returns true only when some unexpired SINGLE_REGULAR, SERVICE_PLAN or SOC_SUBSCRIPTION
     * license is seen before any license that is neither initialized nor the
     * SECURE_WIFI_SMF_SPRINT_FREE license. An empty list returns false.
     */
    @Override
    public boolean isNonQueryable(List<ProductLicense> list) {
        boolean isActiveLicenseAvailable = false, activeLicenseSourceUndetermined = false;
        for (ProductLicense license : list) {
            // Overwritten on every pass, so it ends true only if the loop broke on an
            // uninitialized license; one such license makes the whole result false.
            activeLicenseSourceUndetermined = !isLicenseInitialized(license) && !"SECURE_WIFI_SMF_SPRINT_FREE".equals(license.getLicenseId());
            if (activeLicenseSourceUndetermined) {
                break;
            }
            if (!isActiveLicenseAvailable && (license.getLicenseType().equals(LicenseType.SINGLE_REGULAR) ||
                    license.getLicenseType().equals(LicenseType.SERVICE_PLAN) ||
                    license.getLicenseType().equals(LicenseType.SOC_SUBSCRIPTION)) && !license.expired()) {
                isActiveLicenseAvailable = true;
            }
        }

        logger.warn("isActiveLicenseAvailable: {} !needsSmfInitialization: {}", isActiveLicenseAvailable, !activeLicenseSourceUndetermined);

        // For example, one active service plan followed by an uninitialized SOC returns false,
        // while the same list with the SOC initialized returns true.
        if (isActiveLicenseAvailable && !activeLicenseSourceUndetermined) {
            return true;
        }

        return false;
    }

    @Override
    public void updateServicePlanVerifyDate() {
        super.updateServicePlanVerifyDate();
        // UPGRADE_SERVICE_PLAN_FIX is a one-shot flag read by updateLocalWithPriceQuote; clearing
        // it after the query completes means the removal it triggers applies to one query round
        // only.
        if (this.preferences.getBoolean(MelvinorPreference.UPGRADE_SERVICE_PLAN_FIX)) {
            this.preferences.putBoolean(MelvinorPreference.UPGRADE_SERVICE_PLAN_FIX, false);
        }
        logger.info("SmfBilling: queryComplete");
    }

    @Override
    public boolean canUseLocalLicenses() {
        // Only the MAG brand override allows local licenses; whether a null override matches is
        // decided by StringUtils.matches.
        return StringUtils.matches(brandOverride, MccMncBrandsConfig.SMF_BRANDS.MAG.name());
    }

    /**
     * Decides whether the provider has to be queried for the license.
     */
    @Override
    public boolean shouldQueryProvider(boolean physicalDeviceReset, ProductLicense license, boolean isNetworkActive) {
        // After the SMF cut-off the provider is never queried again. The first call whose license
        // method is not yet disabled cancels and hides every stored license with that method and
        // records the method in DISABLED_BILLING_METHODS.
        if (SmfUtils.isPastSmfCutOff()) {
            logger.warn("SMF isPastSmfDisableDate, not querying provider {} isAvailable: {}", license.getLicenseId(), license.isAvailableForPurchase());

            // This local variable hides the billingMethod field; it holds the license's own
            // method, not the provider's.
            ProductBillingMethod billingMethod = null;

            if (!ProductManager.isBillingMethodDisabled(license.getProductBillingMethod(), preferences)) {
                billingMethod = license.getProductBillingMethod();
                log.warn("Disabling billing method: {}", billingMethod);

                String disabledLicense = null;
                List<ProductLicense> allLicenses = getAllLicensesFromDb();
                for (ProductLicense l : allLicenses) {
                    // Disable licenses of this billing method, remember other active cancelled ones
                    if (l.getProductBillingMethod() == billingMethod) {
                        // Each license of the disabled method is cancelled now and made
                        // unavailable for purchase; a failed database write is only logged.
                        l.setCancelledDate(System.currentTimeMillis());
                        l.setAvailableForPurchase(false);

                        if (updateLicenseInDb(l)) {
                            log.warn("Disabling license: {}", l.getLicenseId());
                        } else {
                            log.error("Failed to disable license: {}", l.getLicenseId());
                        }
                    } else if (!l.expired() && l.getCancelledDate() != 0) {
                        // Only the last matching name is kept; it is used for logging and to
                        // decide whether LICENSE_ACTIVE may stay as it is.
                        disabledLicense = l.getLicenseName();
                    }
                }

                // If no other unexpired cancelled license exists, the device is marked as having
                // no active license.
                if (null == disabledLicense) {
                    log.warn("Disabling: {} set license active to false", billingMethod);
                    preferences.putBoolean(MelvinorPreference.LICENSE_ACTIVE, false);
                } else {
                    log.warn("Disabling: {} other license: {} license active: {}", billingMethod, disabledLicense, preferences.getBoolean(MelvinorPreference.LICENSE_ACTIVE));
                }

                // The method's enum name is added to the stored set, so it is the same name the
                // earlier isBillingMethodDisabled check receives.
                preferences.addToStringSet(MelvinorPreference.DISABLED_BILLING_METHODS, license.getProductBillingMethod().name());
            }

            // Reached whether or not the block above ran.
            return false;
        }

        // Checked before physicalDeviceReset, so a disabled billing method is not queried even
        // after a reset.
        if (ProductManager.isBillingMethodDisabled(license.getProductBillingMethod(), preferences)) {
            logger.warn("SMF is disabled, not querying provider {} isAvailable: {}", license.getLicenseId(), license.isAvailableForPurchase());
            return false;
        }

        // Every other license that reaches this point is queried after a physical device reset,
        // regardless of its state.
        if (physicalDeviceReset) {
            return true;
        }

        // Service plans skip this shortcut, so an initialized, verified service plan still goes on
        // to the final check.
        if (license.getLicenseType() != LicenseType.SERVICE_PLAN) {
            if (isLicenseInitialized(license) && isExpirationVerified(license) && isNetworkActive) {
                return false;
            }
        }

        // Evaluated as (baseRule OR not verified) AND planCheckDue, OR hasPendingSync: a due
        // service plan check is required unless a forced sync is pending. For example, an
        // unverified license with the check not yet due is not queried, unless hasPendingSync is
        // true.
        return (super.shouldQueryProvider(physicalDeviceReset, license, isNetworkActive) || !isExpirationVerified(license)) && SmfUtils.isServicePlanCheckDue(this.preferences) || hasPendingSync();
    }

    /**
     * Update local license with provider details, originating from SMF.
     */
    @Override
    public boolean updateLicenseWithProvider(ProductLicense license, List<com.velledex.agent.messaging.model.Purchase> result, boolean physicalDeviceReset, ServiceValidationListener subValidationListener, List<ProductLicense> allLicensesFromDb) throws SmfErrorException, SmfWrappedException {
        // Order matters here: caches are cleared first on a reset, SMF is consulted by license
        // type, the stored row's expiration is reconciled, the license is marked initialized, and
        // the result of the final database write is returned.
        logger.warn("updatingLocalLicenseWithProvider for: {}, {}, {}, {}", license.getLicenseName(), license.getProductId(), license.getBokuServiceId(), System.identityHashCode(this));

        // A reset clears every instance cache including stashedException, the only place that
        // error is dropped; the isReady branch below only logs.
        if (physicalDeviceReset) {
            logger.warn("SMF: clear cached license results");
            priceQuoteCache.clear();
            socAvailableOptions = Collections.emptyList();
            socCurrentOptions = Collections.emptyList();
            featureInfos = null;
            stashedException = null;

            if (smfClient.isReady()) {
                logger.warn("clear subscriberCache");
            } else {
                logger.debug("subscriberCache is valid");
            }
        }
        // Fetched before the free-license check, so a failure here throws even for the free
        // license.
        final String smfCarrier = smfClient.getSubscriberId(false);

        // The free-period license never consults SMF, and an unsupported carrier skips SMF as
        // well; both still go through the database reconcile below.
        if (license.getLicenseId().equals("SECURE_WIFI_SMF_SPRINT_FREE")) {
            logger.debug("SMF Free Period license not updated from provider");
        } else if (ProductManager.isSupportedByCarrier(smfCarrier, null)) {
            if (license.getLicenseType().equals(LicenseType.SUBSCRIPTION)) {
                if (license.expired() && license.getLicenseType().equals(LicenseType.SUBSCRIPTION)) {
                    logger.warn("smf: get updateLocalWithGetPriceQuote for: {}", license.getBokuServiceId());
                    try {
                        // Only expired subscriptions ask for a price quote; an SmfErrorException
                        // is logged, the license keeps its previous values, and the flow
                        // continues.
                        license = updateLocalWithPriceQuote(license, subValidationListener);
                    } catch (SmfErrorException e) {
                        logger.error("updateLocalWithGetPriceQuote smfErrorException message: {} response: {} innerException: {}", e.getMessage(), e.getErrorResponse(), e.getInnerException().getMessage());
                    }
                }
            } else {
                //check which feature is active
                if (smfClient.isAvailable()) {
                    try {
                        // Feature errors are logged so that the current-options check below still
                        // runs for the same license.
                        license = checkFeatureInfo(license, physicalDeviceReset);
                    } catch (SmfErrorException | SmfWrappedException smfe) {
                        logger.warn("featureInfoException: ", smfe);
                    }
                }

                // Current options are read only for expired or uninitialized licenses, and then
                // only on the BST carrier or for SOC_* types; for example an expired SERVICE_PLAN
                // on another carrier is not sent.
                if ((license.expired() || !isLicenseInitialized(license)) &&
                        (StringUtils.matches(smfCarrier, MccMncBrandsConfig.SMF_BRANDS.BST.name()) || license.getLicenseType().name().startsWith("SOC_"))) {
                    try {
                        logger.warn("smf: get current options for: {}", license.getBokuServiceId());
                        license = updateLocalWithCurrentOptions(license);
                    } catch (SmfErrorException | SmfWrappedException e) {
                        logger.warn("currentOptionException: ", e);
                    }
                }
            }
        }

        try {
            ((BaseDao) licenseDataSource).openDatabase();
            // The stored row wins only when it expires later and the in-memory date is not
            // verified: a stored value of 2000 against 1000 unverified gives 2000, while a
            // verified 1000 stays.
            ProductLicense licenseFromDataBase = ((LicenseDao) licenseDataSource).findByLicenseId(license.getLicenseId());
            if (licenseFromDataBase.getLicenseExpirationDate() > license.getLicenseExpirationDate() && !license.hasVerifiedExpiration()) {
                license.setLicenseExpirationDate(licenseFromDataBase.getLicenseExpirationDate(), true);
            }
        } catch (SQLException e1) {
            logger.error("DB error when verifying expiration date");
        } finally {
            ((BaseDao) licenseDataSource).checkDatabase();
        }

        // Marked initialized even when no SMF call was made, as for the free license or an
        // unsupported carrier.
        markProviderInitialized(license);

        logger.info("updatingLocalLicenseWithProvider: finished for: {}", license.getBokuServiceId());
        // The caller's result reflects only whether the final database write succeeded, not
        // whether SMF answered.
        return updateLicenseInDb(license);
    }

    /**
     * Forwards an SMF error to the validation listener and ignores other exception types. A
     * wrapped exception is unwrapped one level to reach an SmfErrorException. The response must
     * contain at least one error.
     */
    @Override
    public void onProviderError(ProductLicense license, Exception e, boolean physicalDeviceReset, ServiceValidationListener subValidationListener) {
        logger.warn("updateLocalWithProviderExceptionHandler: {} {}", e.getMessage(), logger.isDebugEnabled() ? e.getStackTrace() : "");

        if (subValidationListener != null) {
            ErrorResponse error = null;
            SmfErrorException smfException = null;

            if (e instanceof SmfWrappedException) {
                if (((SmfWrappedException) e).getInnerException() instanceof SmfErrorException) {
                    smfException = (SmfErrorException) ((SmfWrappedException) e).getInnerException();
                }
            } else if (e instanceof SmfErrorException) {
                smfException = (SmfErrorException) e;
            }

            if (smfException != null) {
                error = smfException.getErrorResponse();
                SmfError smfError = error.errors.get(0);
                // The listener receives the message, then the numeric code as a string, then the
                // reason, in that order.
                subValidationListener.unableToValidateService(smfError.message, String.valueOf(smfError.code), smfError.reason);
            }
        }
    }

    @Override
    public boolean hasPendingSync() {
        // Both the global forceProviderQuery setting and a due service plan check are required;
        // either one alone gives false.
        return MoboConfigInstance.get().getGlobal().getBillingConfig().isForceProviderQuery() && SmfUtils.isServicePlanCheckDue(preferences);
    }

    @Override
    public ProductBillingMethod getBillingMethod() {
        return billingMethod;
    }

    /**
     * Verified means the last verified date equals the current expiration; for example, two zeros
     * count as verified, while 0 against a set date does not.
     */
    public final boolean isExpirationVerified(ProductLicense license) {
        boolean verified = true;

        if (license.getLastVerifiedExpirationDate() != license.getLicenseExpirationDate()) {
            verified = false;
            logger.warn("LastExp: mismatch found: {}, mmcDt: {}, lastDt: {}", license.getBokuServiceId(), license.getLicenseExpirationDate(), license.getLastVerifiedExpirationDate());
        }

        return verified;
    }

    public final void reportExpirationToMmc(ProductLicense license, boolean forceReportExp) {
        // The local expiration is overwritten with the last verified date before reporting, so MMC
        // always receives that date, even when forced.
        if (!isExpirationVerified(license) || forceReportExp) {
            license.setLicenseExpirationDate(license.getLastVerifiedExpirationDate(), true);

            // If the expiration update fails, a full purchase report is sent on the calling
            // thread, including its retries, so this can block.
            if (!mmcProvider.updateExpiration(license, license.getLastVerifiedExpirationDate())) {
                logger.warn("Update expiration date failed resubmit as purchase to complete reporting");
                fetchLicensesForPurchase(null, license);
            }
        }
    }

    /**
     * Walks every interface. The inner break leaves only the current interface, so the result is
     * the first non-loopback address of the last interface that has one. An empty string is
     * returned when none is found or enumeration throws.
     */
    public String getLocalIpAddress() {
        String deviceAddress = "";
        try {
            Enumeration en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) en.nextElement();
                Enumeration enAdd = ni.getInetAddresses();
                while (enAdd.hasMoreElements()) {
                    InetAddress inetAddress = (InetAddress) enAdd.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // Splitting on "%" drops an IPv6 zone suffix such as "%wlan0", keeping
                        // only the address.
                        deviceAddress = inetAddress.getHostAddress().split("%")[0];
                        break;
                    }
                }
            }
        } catch (SocketException ex) {
            logger.error("could not get ip address");
        }
        return deviceAddress;
    }

    public final void reportUnsubscribe(final ProductLicense unsubscribedLicense, final boolean updateExp, final long mMCFormatExpDate) {
        // Both MMC calls run on the scheduler in order; failures are only logged and nothing is
        // retried.
        CommonTaskScheduler.INSTANCE.submit(new Runnable() {
            @Override
            public void run() {
                if (null == mmcProvider.unsubscribe(unsubscribedLicense.getProductId(), unsubscribedLicense.getLicenseId(), null, false)) {
                    logger.error("error sending unsubscribe call to mmc");
                }
                // The expiration update is sent only when updateExp is true, after the unsubscribe
                // call, using the date the caller computed.
                if (updateExp && !mmcProvider.updateExpiration(unsubscribedLicense, mMCFormatExpDate)) {
                    logger.error("error updating unsubscribe expDate call to mmc");
                }
            }
        });
    }

    /**
     * Updates the local licenses after a successful purchase and optionally reports the purchase to MMC.
     */
    public void updateAndSyncAfterPurchase(final Purchase purchase, final ProductLicense purchasedLicense, final BillingCallback billingCallback, final boolean reportPurchaseToMmc, final int source) {
        logger.warn("updateAndSyncLicenseAfterPurchase");
        // Every license of the purchased product is adjusted in memory, then all are saved
        // together in one call.
        final List<ProductLicense> licenses = getLicensesFromDb(purchasedLicense.getProductId());
        for (ProductLicense l : licenses) {
            // Each license passes through disableAvailableIfLevelReached with the purchased level
            // before its expiration is copied from the purchase.
            disableAvailableIfLevelReached(l, purchasedLicense.getLicenseLevel());
            updateExpirationForPurchase(l, purchasedLicense);
        }
        if (!updateLicensesInDb(licenses)) {
            logger.error(TextBuilders.newStringBuilder("error updating licenses after purchase. If the server can't record the license, this purchase will become unknown. license purchased: ").append(purchasedLicense.getLicenseId()).toString());
        } else {
            logger.warn("licenses updated successfully in local db.");
        }
        // Set even when the database update failed, so the app treats the license as active from
        // the purchase itself.
        this.preferences.putBoolean(MelvinorPreference.LICENSE_ACTIVE, true);
        licenseStore.clearResubscribe(purchasedLicense);
        onBillingResponse(billingCallback, BillingResponse.BILLING_RESPONSE_RESULT_OK, new LicenseListResult(licenses));
        // When requested, reporting runs on the calling thread after the callback, so a slow MMC
        // call, including its retries, delays the return of this method.
        if (reportPurchaseToMmc) {
            logger.warn("making purchase call to server.");
            logger.warn("purchase content: {}", purchasedLicense.getLicenseId());
            fetchLicensesForPurchase(purchase, purchasedLicense);
        }
    }

    public final ProductLicense extendLicenseExpiration(ProductLicense ability, long time) {
        // The new expiration counts from now, not from the old date: a license that expired
        // yesterday, extended by 7 days, ends 7 days from now.
        long expDate = System.currentTimeMillis() + time;
        long startTime = ability.getLicenseExpirationDate();
        // The cancel date is also cleared, so extending a license always un-cancels it.
        ability.setLicenseExpirationDate(expDate, true);
        ability.setCancelledDate(0);
        logger.warn("SMF: updateLicenseExpirationDateAndNotifyMmcPlanRenewal: {}, {}", ability.getLicenseId(), ability.getLicenseExpirationDate());
        // The report runs forced on the scheduler, so MMC is told even when the expiration already
        // matches the last verified date.
        CommonTaskScheduler.INSTANCE.submit(new Runnable() {
            @Override
            public void run() {
                reportExpirationToMmc(ability, true);
            }
        });
        logger.warn("SMF: Reporting Plan Expiration Date from: {} to: {}", startTime, expDate);
        return ability;
    }

    /**
     * Get all current options
     */
    public final ProductLicense updateLocalWithCurrentOptions(ProductLicense license) throws SmfErrorException, SmfWrappedException {

        // Reads the SOC option lists and updates availability and expiration. A stashed retryable
        // error is rethrown without calling SMF, and new SMF errors are rethrown after possibly
        // being stashed. Other exceptions are only logged, and the license is returned as it
        // stood.
        logger.warn("updateLocalWithCurrentOptions.  Check inteval days: {}  next verification date: {}", MoboConfigInstance.get().getGlobal().getSocVerificationIntevalDays(), preferences.getLong(MelvinorPreference.SOC_VERIFY_DATE));
        logger.warn("SOC updateLocalWithCurrentOptions for: {} exp: {} cancel: {}", license.getBokuServiceId(), license.getLicenseExpirationDate(), license.getCancelledDate());

        if (null != stashedException) {
            logger.warn("stashedCurrentOptionException cache do not call SMF");
            if (stashedException instanceof SmfErrorException) {
                throw (SmfErrorException) stashedException;
            }
            if (stashedException instanceof SmfWrappedException) {
                throw (SmfWrappedException) stashedException;
            }
        }
        try {
            // SOC service plans never trigger the available-options fetch, so their availability
            // check below is skipped.
            if (socAvailableOptions.isEmpty() && LicenseType.SOC_SERVICE_PLAN != license.getLicenseType()) {
                socAvailableOptions = smfClient.getLicenseList(false);
            }
            logger.warn("SOC available options: {}", socAvailableOptions);

            // test soc
            if (preferences.getBoolean(MelvinorPreference.BILLING_SIMULATE_SOC)) {
                // Simulation is one-shot: the flag is cleared before use, and an expired license
                // is extended with no availability or active-status checks.
                logger.warn("Dev Option BILLING_SIMULATE_SOC=true");
                //reset flag for the next time.
                preferences.putBoolean(MelvinorPreference.BILLING_SIMULATE_SOC, false);
                if (socCurrentOptions.isEmpty()) {
                    socCurrentOptions = smfClient.getActiveLicenses(true);
                }
                logger.warn("SOC current options: {}", socCurrentOptions);
                logger.warn("SOC: active soc: name: {}, exp: {}", license.getLicenseName(), license.getLicenseExpirationDate());

                // Example: with a 30-day verification interval, an expired license gets now + 30
                // days, and SOC_VERIFY_DATE stores that same date.
                if (license.expired()) {
                    logger.warn("updateLocalWithCurrentOptions: activate");
                    extendLicenseExpiration(license, TimeUnit.DAYS.toMillis(MoboConfigInstance.get().getGlobal().getSocVerificationIntevalDays()));
                    preferences.putLong(MelvinorPreference.SOC_VERIFY_DATE, license.getLicenseExpirationDate());
                }
            } else {
                // The availability check runs only for non-plan types when the available list has
                // entries; an empty list skips it and goes straight to the active-status check.
                if (LicenseType.SERVICE_PLAN != license.getLicenseType() && LicenseType.SOC_SERVICE_PLAN != license.getLicenseType()
                        && socAvailableOptions != null && socAvailableOptions.size() > 0) {
                    // Marked initialized before the check, so even a license missing from the list
                    // counts as having a known source.
                    markProviderInitialized(license);
                    boolean isSocValid = false;

                    for (LicenseStatus l : socAvailableOptions) {
                        // Reassigned on each pass and the loop breaks on the first match, so it
                        // ends true only if the service id matched some available code exactly.
                        isSocValid = l.code.equals(license.getBokuServiceId());
                        if (isSocValid) {
                            // The database is updated first, and the in-memory flag is raised only
                            // if that succeeds.
                            if (!license.isAvailableOnDevice()) {
                                if (SmfUtils.changeSocLicenseAvailability(licenseDataSource, license, true)) {
                                    logger.warn("changeSocLicenseAvailability successful");
                                    license.setAvailableOnDevice(true);
                                } else {
                                    logger.error("SOC could not update soc availability in DB");
                                }
                            }
                            break;
                        }
                    }

                    if (!isSocValid) {
                        //1.  update SOC to unAvailable
                        if (license.isAvailableOnDevice()) {
                            // Only a license that was available triggers the database change and a
                            // failure report; one already unavailable goes straight to the
                            // expiration report.
                            logger.warn("SOC reporting not found in available list");
                            // The SOC_NOT_AVAILABLE report is sent with code 2 and the enum name
                            // as its reason.
                            SmfUtils.changeSocLicenseAvailability(licenseDataSource, license, false);
                            // report purchase error SOC_NOT_AVAILABLE
                            reportPurchaseFailed(license, 2, SmfSystemCode.SOC_NOT_AVAILABLE.name());
                            license.setAvailableOnDevice(false);
                        }
                        //2.  report the expiration of the unavailable SOC
                        logger.warn("SOC is not available: {}", license.getBokuServiceId());
                        // Returns early, so a license missing from the available list never
                        // reaches the active-status check.
                        reportExpirationToMmc(license, false);
                        return license;
                    }
                }

                // The cached current options are reused unless empty, in which case SMF is asked
                // again with the flag true.
                if (socCurrentOptions.isEmpty()) {
                    socCurrentOptions = smfClient.getActiveLicenses(true);
                }
                logger.warn("SOC current options: {}", socCurrentOptions);
                if (socCurrentOptions != null && socCurrentOptions.size() > 0) {
                    for (LicenseStatus status : socCurrentOptions) {
                        // Matching ignores case and also accepts the license's
                        // getSocFromServiceId; the loop does not break, so every matching status
                        // is applied in turn.
                        if (status.code.equalsIgnoreCase(license.getBokuServiceId()) || status.code.equalsIgnoreCase(license.getSocFromServiceId())) {
                            logger.warn("SOC: active soc: name: {}, exp: {}, status: {}", license.getLicenseName(), license.getLicenseExpirationDate(), status.activeStatus);

                            // 0 = active
                            if (status.activeStatus == 0) {
                                saveActiveLicenseSource(license);
                                // Only an expired or cancelled license is extended; an active
                                // license with time left keeps its date and cancel state.
                                if (license.expired() || license.getCancelledDate() != 0) {
                                    // Service plans use the service plan check interval and leave
                                    // SOC_VERIFY_DATE alone; every other type uses the SOC
                                    // verification interval in days.
                                    if (LicenseType.SERVICE_PLAN == license.getLicenseType()) {
                                        extendLicenseExpiration(license, MoboConfigInstance.get().getGlobal().getBillingConfig().getServicePlanCheckIntervalMills());
                                    } else {
                                        extendLicenseExpiration(license, TimeUnit.DAYS.toMillis(MoboConfigInstance.get().getGlobal().getSocVerificationIntevalDays()));
                                        preferences.putLong(MelvinorPreference.SOC_VERIFY_DATE, license.getLicenseExpirationDate());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (SmfWrappedException | SmfErrorException smfe) {
            logger.warn("SMF exception caught: ", smfe);
            //Note: Save only the exception we want to throw on retry SOC.
            if (smfClient.isRetryableError(smfe)) {
                // Only retryable errors are stashed, so a non-retryable error lets the next call
                // try SMF again.
                stashedException = smfe;
            }
            throw smfe;
        } catch (Exception e) {
            // Non-SMF exceptions are swallowed, and the license returns with whatever changes were
            // made before the failure.
            logger.warn("exception: {}", e);
        }
        logger.warn("SOC updateLocalWithCurrentOptions returning: {} exp: {} cancel: {}", license.getBokuServiceId(), license.getLicenseExpirationDate(), license.getCancelledDate());
        return license;
    }

    /**
     * Checks whether the license's feature is active for the subscriber.
     */
    public final ProductLicense checkFeatureInfo(ProductLicense license, boolean physicalDeviceReset) throws
            SmfErrorException, SmfWrappedException {

        // The subscription query passes true on every call, so it is not served from this class's
        // caches.
        boolean isActiveUser = smfClient.hasActiveSubscription(true);
        boolean datTokenAvailable = smfClient.isAvailable();

        // datTokenAvailable is kept only for the log line below; the condition calls isAvailable
        // again.
        if (isActiveUser && smfClient.isAvailable()) {
            logger.warn("SMF: checkFeatureInfo for: {}", license.getBokuServiceId());
            // The feature list is fetched once and then reused across licenses until featureInfos
            // is reset to null.
            if (featureInfos == null) {
                featureInfos = smfClient.getFeatureList(true, physicalDeviceReset);
            }

            boolean isFeatureActive = false;
            // A feature counts as active when any entry lists the license's service id; the outer
            // loop stops at the first such entry.
            for (final SmfFeatureInfo feature : featureInfos) {
                String localFeatureId = license.getBokuServiceId();
                for (String name : feature.features) {
                    if (StringUtils.areEqual(name, localFeatureId)) {
                        isFeatureActive = true;
                        break;
                    }
                }

                if (isFeatureActive) {
                    if (license.expired()) {
                        //mark if this is not a new install and send welcome to user.
                        logger.warn("SMF: updateLocalWithFeature: activate: {}", localFeatureId);
                        // A zero expiration marks a license that never had one, so the welcome
                        // dialog flag is set only when a previously dated license becomes active
                        // again.
                        if (license.getLicenseExpirationDate() != 0) {
                            preferences.putBoolean(MelvinorPreference.SHOW_WELCOME_DIALOG, true);
                        }
                    }
                    // Every active check pushes the expiration to now plus the service plan
                    // interval and starts a forced background MMC report, whether or not the
                    // license had expired.
                    extendLicenseExpiration(license, MoboConfigInstance.get().getGlobal().getBillingConfig().getServicePlanCheckIntervalMills());
                    break;
                }
            }

            // An inactive feature cancels the license only when it is an unexpired SERVICE_PLAN
            // and ACTIVATE_ALL_LICENSES_MINS is 0; other types keep their dates.
            if (!isFeatureActive && license.getLicenseExpirationDate() > System.currentTimeMillis()
                    && preferences.getLong(MelvinorPreference.ACTIVATE_ALL_LICENSES_MINS) == 0
                    && license.getLicenseType().equals(LicenseType.SERVICE_PLAN)) {
                //Activate all licenses isn't set
                logger.warn("SMF: !isFeatureActive cancelling: {}", license.getBokuServiceId());
                //expire the license now and report the unsubscribe
                license.setLicenseExpirationDate(System.currentTimeMillis(), true);
                reportUnsubscribe(license, true, System.currentTimeMillis());
            }
        } else {
            logger.error("SMF: Subscriber issue: isActiveUser: {}, datToken available: {}", isActiveUser, datTokenAvailable);
            // An inactive subscriber expires the license now and reports the unsubscribe for every
            // license type; an active subscriber whose client is unavailable keeps the license
            // untouched.
            if (!isActiveUser) {
                logger.warn("SMF: expiringAndReport license: {}", license.getBokuServiceId());
                license.setLicenseExpirationDate(System.currentTimeMillis(), true);
                reportUnsubscribe(license, true, System.currentTimeMillis());
            }
        }

        return license;
    }

    /**
     * get between service plan and digital right logic and call reset or extend.
     */
    public final ProductLicense updateLocalWithPriceQuote(ProductLicense license, ServiceValidationListener subValidationListener) throws SmfErrorException {
        // Quotes are cached by the truncated service id. A failed or null quote is not cached, so
        // SMF is asked again on the next call. Service plans react to the quote's SERVICE_PLAN
        // options; other types react to the DIGITAL_RIGHT_EXIST details.
        OptionQuery servicePlanPriceQuote = null;
        String localServiceId = SmfUtils.truncateSystemCode(license.getBokuServiceId());

        // Only SmfErrorException and SmfWrappedException are caught here; the log line after it
        // reports a fetch even when the fetch failed.
        if (!priceQuoteCache.containsKey(localServiceId)) {
            try {
                servicePlanPriceQuote = smfClient.checkEligibility(localServiceId, null, false);
            } catch (SmfErrorException | SmfWrappedException e) {
                logger.warn("smf: getPriceQuote SmfException: {}", e.getMessage());
            }
            if (servicePlanPriceQuote != null) {
                priceQuoteCache.put(localServiceId, servicePlanPriceQuote);
                logger.warn("smf: serviceId: {} received price quote type: {}", license.getBokuServiceId(), servicePlanPriceQuote.orderId);
            }
            logger.warn("servicePlanPriceQuote not available called SMF.");
        } else {
            servicePlanPriceQuote = priceQuoteCache.get(localServiceId);
        }

        // The license counts as initialized only when some quote is available, whether fetched now
        // or taken from the cache.
        if (null != servicePlanPriceQuote) {
            markProviderInitialized(license);
        }

        if (license.getLicenseType() == LicenseType.SERVICE_PLAN || license.getLicenseType() == LicenseType.SOC_SERVICE_PLAN) {
            //Simulated validation failure for testing
            if (preferences.getBoolean(MelvinorPreference.SIMULATE_VALIDATION_ERROR) && subValidationListener == null) {
                // With SIMULATE_VALIDATION_ERROR set, a call without a listener returns the
                // license unchanged, while a call with one throws a test SmfErrorException with
                // code 999.
                return license;
            } else if (preferences.getBoolean(MelvinorPreference.SIMULATE_VALIDATION_ERROR) && subValidationListener != null) {
                logger.warn("updateLocalWithGetPRice: SIMULATE VALIDATION ERROR");
                throw SmfErrorException.getTestException("Update Local Test Failure", 999);
            }

            // check cachedValue
            if (null != servicePlanPriceQuote) {
                // Only the first plan id is compared, case-insensitively, with the license name; a
                // different name leaves the license unchanged.
                if (servicePlanPriceQuote.orderId.equals("SERVICE_PLAN")) {
                    List<String> planIds = servicePlanPriceQuote.options;
                    if (planIds.size() > 0) {
                        String availableServicePlan = planIds.get(0);
                        logger.warn("availableServicePlan: {}", availableServicePlan);
                        //currently only one service plan per id
                        if (license.getLicenseName().equalsIgnoreCase(availableServicePlan)) {
                            // An expired matching plan is extended by the service plan interval; a
                            // valid one only has its active source saved.
                            if (license.expired()) {
                                logger.warn("updateLocalWithGetPriceQuote: activate");
                                extendLicenseExpiration(license, MoboConfigInstance.get().getGlobal().getBillingConfig().getServicePlanCheckIntervalMills());
                            }
                            saveActiveLicenseSource(license);
                        }
                        if (planIds.size() > 1) {
                            logger.warn("Quote service plan Ids size > 1: {}", planIds.toString());
                        }
                    } else {
                        logger.warn("license getPriceQuote returned as SERVICE_PLAN but with no plan ids in quote");
                    }
                } else if (license.getLicenseExpirationDate() > 0) {
                    //SMF did not return a service plan; the license is kept unchanged.
                    logger.warn("SMF verification failed with current expiration date: {}, license in client and MMC will not be updated.", license.getLicenseExpirationDate());
                    // Without UPGRADE_SERVICE_PLAN_FIX the license stays unchanged locally and at
                    // MMC; with it, the license expires now and MMC is asked in the background to
                    // delete it.
                    if (preferences.getBoolean(MelvinorPreference.UPGRADE_SERVICE_PLAN_FIX)) {
                        logger.warn("removing SP license: license service: {} expiration date: {}", license.getLicenseName(), license.getLicenseExpirationDate());
                        license.setLicenseExpirationDate(System.currentTimeMillis(), true);
                        final String productId = license.getProductId();
                        final String licenseId = license.getLicenseId();
                        CommonTaskScheduler.INSTANCE.submit(new Runnable() {
                            @Override
                            public void run() {
                                MmcClient mmcClient = SmfBillingProvider.this.mmcProvider;
                                Logger mmcLogger = MmcClient.logger;
                                mmcLogger.debug("remove");
                                boolean removeSucess = false;
                                // Breaking out of the labelled block on a parameter-map failure
                                // skips the send, leaving removeSucess false so the failure is
                                // logged.
                                removal: {
                                    Map<String, String> map;
                                    try {
                                        map = mmcClient.parameterMapBuilder.buildParameterMap(mmcClient.waitForRegistration);
                                    } catch (Exception e) {
                                        MmcClient.logger.error("getBasicParameterMap error: " + e);
                                        break removal;
                                    }
                                    map.put(AgentRequestHeader.PRODUCT_ID.getToken(), productId);
                                    map.put(AgentRequestHeader.LICENSE_ID.getToken(), licenseId);
                                    // The deleteActiveLicense message counts as successful when
                                    // sendMessage returns anything non-null.
                                    if (mmcClient.sendMessage(new ClientControlMessage[1], map, "deleteActiveLicense", null, mmcClient.preferences, mmcLogger) != null) {
                                        removeSucess = true;
                                    }
                                }
                                if (!removeSucess) {
                                    logger.warn("MMC product UPGRADE SERVICE PLAN fix removal failed for: {}", licenseId);
                                }
                            }
                        });
                    }
                }
            }
        } else {
            // Starts true and is cleared only when digital-right details are present; a license
            // without details stays purchasable.
            boolean availableForPurchase = true;

            if (null != servicePlanPriceQuote) {
                if (servicePlanPriceQuote.orderId.equals("DIGITAL_RIGHT_EXIST")) {

                    OptionQuery.OptionDetail h = servicePlanPriceQuote.details;
                    if (h != null) {
                        logger.warn("licenses From SMF: Digital Rights not null for: {}, serviceID: {}, exp date: {}, isActive: {}, isRecurring: {}, ", license.getLicenseId(), license.getBokuServiceId(), h.name, h.active, h.autoRenew);
                        logger.warn("PriceQuote: id: {} type: {}", servicePlanPriceQuote.options, servicePlanPriceQuote.orderId);
                        try {
                            // The details' name field is parsed as the SMF expiration date; a
                            // ParseException skips the date sync but not the checks after it.
                            long smfExp = SmfUtils.parseSmfDate(h.name, SmfUtils.SMF_DATE_FORMAT.DIGITAL_RIGHT);

                            // Example: SMF says X while the license says Y; the license is set to
                            // X and a forced report sends X to MMC. If both already match, only
                            // the last verified date is copied.
                            if (smfExp != license.getLicenseExpirationDate()) {
                                logger.warn("Report new date to MMC: verDt: {}, expDt {}, smfDt: {}", license.getLastVerifiedExpirationDate(), license.getLicenseExpirationDate(), smfExp);
                                license.setLicenseExpirationDate(smfExp, true);
                                reportExpirationToMmc(license, true);
                            } else if (license.getLastVerifiedExpirationDate() != license.getLicenseExpirationDate()) {
                                license.setLastVerifiedExpirationDate(license.getLicenseExpirationDate());
                            }

                            logger.warn("lastExp: update for license: {} lastexpdt: {}", license.getBokuServiceId(), license.getLastVerifiedExpirationDate());
                        } catch (ParseException e1) {
                            logger.error("Update license expiration date fro SMF parseException {}", e1);
                        }

                        if (license.expired()) {
                            recordExpirationCheck(license);
                        }

                        // An auto-renew right that is not active on a level 200 or 300 license,
                        // with no cancel date and no resubscribe mark, is stamped cancelled now;
                        // any other case saves the active source.
                        if ((license.getLicenseLevel() == 200 || license.getLicenseLevel() == 300) && h.autoRenew && !h.active && license.getCancelledDate() <= 0 && !licenseStore.isMarkedForResubscribe(license)) {
                            logger.warn("updating cancel date for new install for license: {}", license);
                            license.setCancelledDate(System.currentTimeMillis());
                        } else {
                            saveActiveLicenseSource(license);
                        }
                        availableForPurchase = false;
                    } else {
                        // Missing details record an expiration check but leave the expiration and
                        // availability untouched.
                        logger.warn("Dr right is null for {}", license.getBokuServiceId());
                        recordExpirationCheck(license);
                    }
                } else if (!license.expired()) {
                    // A quote of another type for an unexpired license resets it and forces an
                    // expiration report; an expired one is left alone.
                    logger.warn("License: {} missing digital rights.  reset immediately and report to MMC", license.getBokuServiceId());
                    resetLicense(license);
                    reportExpirationToMmc(license, true);
                }

                //monitor only single regular licenses for availability from SMF
                if (license.getLicenseLevel() == 100) {
                    // Only level 100 licenses have purchase availability driven by the quote;
                    // other levels keep their value.
                    license.setAvailableForPurchase(availableForPurchase);
                }
            } else {
                // With no quote at all, only an expired license that was verified before and no
                // longer matches is reset and reported; any other case changes nothing.
                if (license.expired() && license.getLastVerifiedExpirationDate() != 0L) {
                    //Reset license not returned from PriceQuote
                    if (!isExpirationVerified(license)) {
                        resetLicense(license);
                        reportExpirationToMmc(license, false);
                    }
                } else {
                    logger.warn("No PriceQuote but license still valid");
                }
            }
        }
        return license;
    }

    /**
     * Reports setup as finished with OK at once, since nothing is connected first; a null listener
     * is ignored.
     */
    @Override
    public void setPurchaseListener(BillingSetupListener setupListener) {
        if (setupListener != null) {
            setupListener.onBillingSetupFinished(BillingResponse.BILLING_RESPONSE_RESULT_OK);
        }
    }

    /**
     * Sets a free-period expiration of now plus a number of days and records it locally. Returns
     * the absolute expiration time in milliseconds, not a duration.
     */
    @Override
    public long getRetryDelay(ProductLicense freeLicense) {
        long expirationDate;
        String productId = freeLicense.getProductId();
        String name = freeLicense.getLicenseId();
        LicenseType licenseType = freeLicense.getLicenseType();
        // The value from paramProvider.getPriority() is used as the number of days added to today.
        int expiry_days = paramProvider.getPriority();
        Calendar now = Calendar.getInstance();
        // Adding to Calendar.DATE rolls over month and year ends; for example, 3 days from the
        // 30th of a 31-day month lands on the 2nd of the next month at the same time of day.
        now.add(Calendar.DATE, expiry_days);
        expirationDate = now.getTimeInMillis();
        Date exp = new Date(expirationDate);
        Date date = Calendar.getInstance().getTime();
        // Written with the flag false, unlike the SMF-derived dates elsewhere in this class.
        freeLicense.setLicenseExpirationDate(expirationDate, false);
        logger.warn("free period expirationDate: {}, {}", exp, expirationDate);
        // The purchase spans from now to the computed expiration, and uses the provider's clientId
        // and the license's product, id and type.
        com.velledex.agent.messaging.model.Purchase localFreePeriod = new com.velledex.agent.messaging.model.Purchase(licenseType, clientId, productId, name, "0", 0, null, null, date, exp);
        ArrayList<com.velledex.agent.messaging.model.Purchase> purchases = new ArrayList<>();
        purchases.add(localFreePeriod);
        // The license list update runs on the scheduler, while the database save below runs on the
        // calling thread, so the two may finish in either order.
        CommonTaskScheduler.INSTANCE.submit(new LicenseListRunnable(this, purchases));
        updateLicenseInDb(freeLicense);
        return freeLicense.getLicenseExpirationDate();
    }

    @Override
    public boolean shouldReportLicense(ProductLicense license) {
        // Only licenses available on the device are reported; this is the flag the SOC
        // availability checks raise and lower.
        return license.isAvailableOnDevice();
    }

    /**
     * Never handles activity results.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Object data) {
        return false;
    }

    @Override
    public void onBillingResponse(BillingCallback billingCallback, BillingResponse response, Transformer<Void, List<ProductLicense>> transformer) {

    }

    @Override
    public void connect() {

    }

    @Override
    public boolean syncLicenses(List<ProductLicense> l) {
        return false;
    }

    /**
     * The tag is the same literal as the free-period license id that isNonQueryable and
     * updateLicenseWithProvider exclude.
     */
    @Override
    public String getProviderTag() {
        return "SECURE_WIFI_SMF_SPRINT_FREE";
    }

    public void handleWrappedError(ProductLicense productLicense, SmfWrappedException e) {

    }
}

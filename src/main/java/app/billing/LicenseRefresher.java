/*
 * Decides whether product licenses need refreshing from the billing provider, then asks the
 * ProductManager for a product snapshot. The constructor picks the license check interval from
 * global config, using the iTunes-specific value when the manager offers ITUNES billing.
 * refreshLicenses holds a lock on the class while it lets the manager reset its product database
 * and compares the verify timestamps stored in preferences against the query interval and a
 * minimum gap. When it decides to refresh, it records a new verify start time. It then passes that
 * decision, or a forced update, to getProductHolder after leaving the lock.
 */
package app.billing;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.common.billing.utilities.smf.SmfUtils;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.billing.product.ProductSnapshot;
import app.client.Repositories;
import app.preferences.PreferenceService;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

public class LicenseRefresher
{
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(LicenseRefresher.class.getSimpleName());

    /**
     * Minimum gap between two verify starts: refreshLicenses compares now minus
     * SERVICE_PLAN_VERIFY_START_TIME against it, so a verify begun less than 15000 ms ago is not
     * started again.
     */
    public static long minVerifyIntervalMillis = 15000;
    public static long lastCheckTime = -1;
    public static long lastRefreshTime = -1;
    /**
     * The earliest expiration among the local licenses, or -1 while none is known.
     */
    public static long licenseExpirationDate = -1;

    public boolean usesItunesBilling = false;
    /**
     * Set once in the constructor, from the iTunes interval when usesItunesBilling is true and
     * from the general interval otherwise.
     */
    public long checkIntervalMillis = 0;

    public final ProductManager productManager;
    public final Repositories resubscribeTracker;
    public final PreferenceService prefs;

    public LicenseRefresher(ProductManager productManager,
                            PreferenceService prefs,
                            Repositories repository)
    {
        this.productManager = productManager;
        Collection<ProductBillingMethod> billingMethods = productManager.getBillingMethods();
        // Stops at the first ITUNES method, after which the general interval below is skipped.
        for (ProductBillingMethod method : billingMethods)
        {
            if (method.equals(ProductBillingMethod.ITUNES))
            {
                LicenseRefresher.LOGGER.warn("ITUNES billing available");
                usesItunesBilling = true;
                checkIntervalMillis = MoboConfigInstance.get().getGlobal().getiTuneslicenseCheckIntervalBeforeExpirationInMillis();
                break;
            }
        }

        if (!usesItunesBilling)
        {
            checkIntervalMillis = MoboConfigInstance.get().getGlobal().getLicenseCheckIntervalBeforeExpirationInMillis();
        }

        this.prefs = prefs;
        this.resubscribeTracker = repository;
		Object resubscribeLogger = ResubscribeTracker.LOGGER;
    }


    /**
     * @return either the dynamic value from prefs, or the default value from config
     */
    public static long getQueryIntervalMillis(final PreferenceService prefs)
    {
        // When the override flag is set, the stored BP_QUERY_INTERVAL is used as it stands;
        // otherwise the billing config's minimum provider query interval applies.
        return prefs.getBoolean(MelvinorPreference.BP_QUERY_INTERVAL_OVERRIDDEN) ?
                prefs.getLong(MelvinorPreference.BP_QUERY_INTERVAL) :
                MoboConfigInstance.get().getGlobal().getBillingConfig().getMinProviderQueryInterval();
    }

    public ProductSnapshot refreshLicenses(boolean forceUpdate) throws SmfWrappedException
    {
        boolean shouldRefresh = false;
        final PreferenceService prefs = this.prefs;
        ProductManager productManager = this.productManager;
        // The lock is on the class, not the instance, so all refreshers serialize their
        // check-and-mark of the shared verify preferences.
        synchronized (LicenseRefresher.class)
        {
            // A database reset alone forces a refresh; the interval check below can only turn
            // shouldRefresh on, never back off.
            shouldRefresh = productManager.resetProductDbIfNeeded();

            // If more than the query interval has passed since the last SMF verify,
            // then we should refresh again.
            long verifyDate = prefs.getLong(MelvinorPreference.SERVICE_PLAN_VERIFY_DATE);
            long verifyStartDate = prefs.getLong(MelvinorPreference.SERVICE_PLAN_VERIFY_START_TIME);
            long now = System.currentTimeMillis();
            long inactiveUserUIQueryIntervalMillis = MoboConfigInstance.get().getGlobal().getBillingConfig()
                    .getInactiveUserUIQueryIntervalMillis();
            // Users that SmfUtils does not see as active are held back, but only while the
            // inactive-user interval is configured above zero.
            boolean suppressRefresh = inactiveUserUIQueryIntervalMillis > 0 && !SmfUtils.isSmfActiveUser(prefs);
            // Example: with a query interval of 3600000, verifyDate 4000000 ms ago and
            // verifyStartDate 20000 ms ago, both tests pass (4000000 > 3600000, 20000 > 15000), so
            // an active user gets a refresh.
            if (((now - verifyDate) > getQueryIntervalMillis(prefs)) &&
                (now - verifyStartDate) > minVerifyIntervalMillis &&
                !suppressRefresh)

            {
                LOGGER.warn("SMF checkInterval exceeded, update");

                // Recording the start time inside the lock means a concurrent call within
                // minVerifyIntervalMillis sees the recent start and does not trigger its own
                // refresh.
                prefs.putLong(MelvinorPreference.SERVICE_PLAN_VERIFY_START_TIME, System.currentTimeMillis());

                shouldRefresh = true;
            }
            else
            {
                LOGGER.debug("shouldRefresh: false!!");
            }

            LOGGER.warn("RefreshManager: shouldRefreshLicense: {}", shouldRefresh);
        }
        LOGGER.warn("RefreshManager: refreshLicenses: {}, forceUpdate: {}", shouldRefresh, forceUpdate);
        // Runs outside the lock. forceUpdate takes effect only here, so it bypasses the checks
        // above without writing a verify start time, and any SmfWrappedException propagates to the
        // caller.
        return productManager.getProductHolder(shouldRefresh || forceUpdate, null);

    }
}

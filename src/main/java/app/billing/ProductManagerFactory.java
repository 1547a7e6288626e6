/*
 * Builds and caches one ProductManager per ProductCategory, giving each one the dependencies
 * supplied to the factory's constructor. The constructor also converts the billing method names
 * from global config into ProductBillingMethod values once, and every manager built here receives
 * that same array. getProductManager and getOrCreateProductManager return the cached manager for a
 * category when one exists. Otherwise they build one through createProductManager and store it.
 * Lookup and insertion run under the factory's monitor, so concurrent callers cannot create two
 * managers for one category through that path.
 */
package app.billing;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.agent.TelephonyDeviceInfo;
import app.client.Repositories;
import app.billing.provider.BillingProviderFactory;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceService;
import app.product.catalog.ClientRecordFactory;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class ProductManagerFactory
{

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ProductManagerFactory.class.getSimpleName());

    public final ProductBillingMethod[] supportedBillingMethods;

    /**
     * Cache keyed by category, written by getOrCreateProductManager.
     */
    public Map<ProductCategory, ProductManager> productManagers;

    public final BillingProviderFactory billingListener;

    public final PreferenceService prefs;

    public final ServiceDescriptor context;

    public final Repositories resubscribeTracker;

    public final TelephonyDeviceInfo session;

    public final ClientRecordFactory clientFactory;

    public final PreferenceResolver dataStore;

    /**
     * Stores the dependencies for new ProductManagers and initializes supported billing methods from config
     */
    public ProductManagerFactory(final String accountCategory, final ServiceDescriptor contextFactory,
                                 final BillingProviderFactory billingListener,
                                 final Repositories resubscribeTracker,
                                 final PreferenceService prefs,
                                 final TelephonyDeviceInfo session,
                                 ClientRecordFactory clientFactory,
                                 final PreferenceResolver dataStore)
    {

        productManagers = new HashMap<>();

        this.billingListener = billingListener;
        this.context = contextFactory;
        this.prefs = prefs;
        this.resubscribeTracker = resubscribeTracker;
        this.session = session;
        this.clientFactory = clientFactory;
        this.dataStore = dataStore;

        // Only the values of the config map are used, in the map's iteration order; its keys are
        // ignored.
        String[] configBillingMethods = MoboConfigInstance.get().getGlobal().
                getSupportedBillingMethods().values().toArray(new String[0]);

        supportedBillingMethods = new ProductBillingMethod[configBillingMethods.length];

        for (int i = 0; i < configBillingMethods.length; i++)
        {
            // valueOf is case-sensitive and throws IllegalArgumentException for a name with no
            // matching constant, so an unknown config entry makes construction fail.
            supportedBillingMethods[i] = ProductBillingMethod.valueOf(configBillingMethods[i]);
        }
    }

    /**
     * restoreFromDisk matters only when a new manager is built; a cached manager is returned as it
     * is, whatever the flag.
     */
    public synchronized ProductManager getOrCreateProductManager(ProductCategory productCategory,
                                                                 boolean restoreFromDisk)
    {
        if (productManagers.containsKey(productCategory))
        {
            LOGGER.info("PMFactory: using existing PM: {}", productCategory);
            return productManagers.get(productCategory);
        }
        else
        {
            LOGGER.info("PMFactory: creating new ProductManager: {}", productCategory);
            ProductManager pm = createProductManager(productCategory, restoreFromDisk);
            productManagers.put(productCategory, pm);
            return pm;
        }
    }

    /**
     * Neither reads nor writes the cache, so calling it directly yields a manager separate from
     * the one getProductManager hands out.
     */
    public ProductManager createProductManager(ProductCategory productCategory, boolean restoreFromDisk)
    {
        // Each call asks clientFactory for a record with the given restoreFromDisk flag; all other
        // arguments are the factory's own fields.
        ProductManager productManager = new ProductManager(billingListener, context, resubscribeTracker,
                clientFactory.createRecord(restoreFromDisk), productCategory, supportedBillingMethods, prefs, session,
                dataStore);
        return productManager;
    }

    /**
     * Returns the ProductManager for the given category, creating it if needed
     *
     * @return the product manager for the category
     */
    public ProductManager getProductManager(ProductCategory productCategory)
    {
        // Always passes restoreFromDisk as true, so a manager first built through this path asks
        // for a record restored from disk.
        return getOrCreateProductManager(productCategory, true);
    }

}

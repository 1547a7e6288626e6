/*
 * Base for billing provider factories that stores the service descriptor, repositories,
 * preferences, catalog record factory and product category for subclasses to pass into the
 * providers they create.
 */
package app.billing.provider;

import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.client.Repositories;
import app.preferences.PreferenceService;
import app.product.catalog.ClientRecordFactory;

import org.slf4j.Logger;

/**
 * Holds the shared dependencies that the billing provider factories need.
 */
public abstract class BillingProviderBase implements BillingProviderFactory {
    /**
     * Uses BillingProvider's class name, so factory log lines share the provider's logger
     * category.
     */
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(BillingProvider.class.getName());

    public BillingProviderBase(ServiceDescriptor paramProvider, Repositories license, PreferenceService prefService, ClientRecordFactory ccdService, ProductCategory productCategory) {
        context = paramProvider;
        licenseDataSource = license;
        preferences = prefService;
        mmcProvider = ccdService;
        category = productCategory;
    }

    public ServiceDescriptor context;
    public PreferenceService preferences;
    public Repositories licenseDataSource;
    public ClientRecordFactory mmcProvider;
    /**
     * Only the category is final; the other dependencies can be reassigned after construction.
     */
    public final ProductCategory category;
}

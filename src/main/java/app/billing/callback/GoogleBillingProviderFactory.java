/*
 * Builds billing providers for a requested method after checking that the global configuration
 * allows it and that preferences have not disabled it. One method ordinal yields a
 * GooglePlayBillingProvider, which gets the factory's context, the base class's context, a record
 * from the catalog factory and the current activity. Before returning, the calling thread is given
 * a looper if it lacks one and the provider's purchase listener is cleared, so callers should set
 * the activity field before calling createProvider.
 */
package app.billing.callback;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.exceptions.NotFoundException;

import app.account.ServiceDescriptor;
import app.agent.TelephonyDeviceInfo;
import app.billing.ProductManager;
import app.billing.provider.BillingProvider;
import app.billing.provider.BillingProviderBase;
import app.cache.manager.PrivacyToggle;
import app.client.Repositories;
import app.preferences.PreferenceService;
import app.product.catalog.ClientRecordFactory;

import java.util.Arrays;

/**
 * Creates the Android billing provider for a supported billing method.
 */
public class GoogleBillingProviderFactory extends BillingProviderBase {
    public final Context context;
    public final PrivacyToggle tracker;
    public final TelephonyDeviceInfo settings;
    /**
     * The value is copied into each new provider at creation, so later changes do not reach
     * providers already built.
     */
    public Activity activity;

    public GoogleBillingProviderFactory(Context context, ServiceDescriptor descriptor, Repositories licenseDataSource,
                                        PreferenceService preferences, ClientRecordFactory recordFactory,
                                        PrivacyToggle tracker, TelephonyDeviceInfo settings, ProductCategory category) {
        super(descriptor, licenseDataSource, preferences, recordFactory, category);
        this.context = context;
        this.tracker = tracker;
        this.settings = settings;
    }

    @Override
    public BillingProvider createProvider(ProductBillingMethod method, boolean useParams) throws NotFoundException {
        // Unsupported or disabled methods are rejected before any provider is built.
        if (!this.isMethodSupported(method)) {
            throw new NotFoundException("base AndroidBP unsupported method: " + method);
        } else {
            GooglePlayBillingProvider provider;
            // Only ordinal 3 is handled, so other ordinals that passed the support check still end
            // in NotFoundException.
            switch (method.ordinal()) {
                case 3:
                    logger.debug("getBillingProvider: GOOGLE_PLAY_STORE");
                    // Two contexts are passed: this factory's own field and the one held by the
                    // base class.
                    provider = new GooglePlayBillingProvider(this.context, super.context,
                            this.licenseDataSource, this.preferences,
                            this.mmcProvider.createRecord(useParams),
                            this.category, this.tracker);

                    // The activity is read once, so the logged value and the assigned value are
                    // the same.
                    Activity currentActivity = this.activity;
                    AbstractBillingProvider.LOG2.debug("billing provider: {} setActivity: {}", System.identityHashCode(provider), currentActivity);


                    provider.activity = currentActivity;
                    break;
                default:
                    logger.warn("getBillingProvider: unsupported {}", method);
                    throw new NotFoundException("base AndroidBP unsupported method: {}" + method);
            }
            // fails if the current thread already has a looper
            try {
                Looper.prepare();
            } catch (Exception ignored) {}
            // The purchase listener is cleared on every newly created provider.
            provider.setPurchaseListener(null);
            return provider;
        }
    }

    public boolean isMethodSupported(ProductBillingMethod method) {
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        // Starts empty so the debug log prints an empty array when nothing is configured. The list
        // is only logged and plays no part in the decision.
        Object[] supportedMethods = new String[0];
        if (global.getSupportedBillingMethods() != null) {
            supportedMethods = global.getSupportedBillingMethods().values().toArray();
        }

        logger.debug("Billing methods supported: {}", Arrays.toString(supportedMethods));
        // The global check runs first, so a method that is unsupported globally is reported as
        // such even if preferences also disable it.
        if (!global.isBillingProviderSupported(method)) {
            logger.warn("Billing method {} not supported!", method);
            return false;
        } else if (ProductManager.isBillingMethodDisabled(method, this.preferences)) {
            logger.warn("Billing method {} is disabled", method);
            return false;
        } else {
            return true;
        }
    }
}

/*
 * Chooses the BillingProvider for a product billing method, extending the Google billing provider
 * factory. Unsupported methods throw NotFoundException. Supported ones are routed by enum ordinal
 * to a ValroVoPurchaseHandler, to a DishBilling backed by a new DlpBillingClient, or to the
 * parent's own choice. Both custom providers get a fresh client record from mmcProvider for the
 * connectionBased flag. The purchase handler also receives the SmfService and EventTracker stored
 * here.
 */
package app.valrovo.ui;

import android.content.Context;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.exceptions.NotFoundException;

import app.account.ServiceDescriptor;
import app.agent.TelephonyDeviceInfo;
import app.billing.callback.GoogleBillingProviderFactory;
import app.billing.provider.BillingProvider;
import app.billing.provider.BillingProviderBase;
import app.client.Repositories;
import app.events.EventTracker;
import app.preferences.PreferenceService;
import app.cache.manager.PrivacyToggle;
import billing.queryable.dish.DishBilling;
import billing.queryable.dish.DlpBillingClient;
import billing.smf.provider.SmfService;

public class ProductBillingFactory extends GoogleBillingProviderFactory {
    public final SmfService hubConfig;
    public final EventTracker brandLookup;

    public ProductBillingFactory(Context context, ServiceDescriptor serviceDescription, Repositories repositories, PreferenceService preferences, PreloadClientRecord clientRecord, PrivacyToggle privacyToggle, TelephonyDeviceInfo deviceInfo, ProductCategory pc, SmfService hubConfig, EventTracker brandLookup) {
        super(context, serviceDescription, repositories, preferences, clientRecord, privacyToggle, deviceInfo, pc);
        this.hubConfig = hubConfig;
        this.brandLookup = brandLookup;
    }

    @Override
    public BillingProvider createProvider(ProductBillingMethod productBillingMethod, boolean connectionBased) throws NotFoundException {
        // isMethodSupported is checked first, so the parent is only consulted for supported
        // methods.
        if (isMethodSupported(productBillingMethod)) {
            // ordinals 1 and 7 go to the purchase handler, 9 is the DISH premium service
            int i = productBillingMethod.ordinal();
            // Matching on ordinal ties these branches to the enum's declaration order; reordering
            // ProductBillingMethod would route methods to different providers.
            if (i == 1 || i == 7) {
                BillingProviderBase.logger.warn("BP factory creating: {}", productBillingMethod.name());
                // The handler receives the billing method itself, so the same handler class is
                // built for both ordinals.
                return new ValroVoPurchaseHandler(this.context, ((BillingProviderBase) this).context, this.licenseDataSource, this.preferences, this.mmcProvider.createRecord(connectionBased), this.category, this.tracker, this.hubConfig, this.brandLookup, productBillingMethod);
            } else if (i != 9) {
                return super.createProvider(productBillingMethod, connectionBased);
            } else {
                BillingProviderBase.logger.warn("BP factory creating: DISH_PREMIUM_SERVICE");
                // A new DlpBillingClient is built on each call from the preferences and settings.
                DlpBillingClient dlpBillingClient = new DlpBillingClient(this.preferences, this.settings);
                return new DishBilling(((BillingProviderBase) this).context, this.licenseDataSource, this.preferences, this.mmcProvider.createRecord(connectionBased), this.category, dlpBillingClient);
            }
        } else {
            throw new NotFoundException("Billing method not supported: " + productBillingMethod);
        }
    }
}

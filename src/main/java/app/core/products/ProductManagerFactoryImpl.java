package app.core.products;

import android.app.Activity;
import android.content.Context;

import app.account.ServiceDescriptor;
import app.agent.TelephonyDeviceInfo;
import app.billing.ProductManagerFactory;
import app.client.Repositories;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceService;
import app.valrovo.ui.PreloadClientRecord;
import app.billing.callback.GoogleBillingProviderFactory;

/**
 * The app's product manager factory. Its billing factory opens the store's purchase flows, so
 * the screen that starts them hands its activity in through configure.
 */
public class ProductManagerFactoryImpl extends ProductManagerFactory {
    public final Context context;
    public final GoogleBillingProviderFactory billingFactory;

    public ProductManagerFactoryImpl(Context context, ServiceDescriptor serviceDescriptor, GoogleBillingProviderFactory billingFactory,
                                     Repositories repositories, PreferenceService preferences, TelephonyDeviceInfo deviceInfo,
                                     PreloadClientRecord clientRecord, PreferenceResolver preferenceResolver) {
        super(context.getPackageName(), serviceDescriptor, billingFactory, repositories, preferences, deviceInfo,
                clientRecord, preferenceResolver);
        this.context = context;
        this.billingFactory = billingFactory;
    }

    /** Billing providers created from now on show their purchase flows over this activity. */
    public void configure(Activity activity) {
        billingFactory.activity = activity;
    }
}

/*
 * Provides the ProductManagerFactory binding in two stages. It first builds a
 * ProductBillingFactory fixed to ProductCategory.SECURE_WIFI from nine injected values. It then
 * hands that billing factory, a subset of the same values and the preference resolver to a
 * ProductManagerFactoryImpl. All providers are resolved before the module check, and both objects
 * are new on each call.
 */
package app.cache.di;

import android.content.Context;

import app.agent.TelephonyDeviceInfo;
import app.cache.manager.PrivacyToggle;
import app.account.ServiceDescriptor;
import app.billing.ProductManagerFactory;
import billing.smf.provider.SmfService;
import app.client.Repositories;
import app.events.EventTracker;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceService;
import app.core.products.ProductManagerFactoryImpl;
import app.valrovo.ui.PreloadClientRecord;
import app.valrovo.ui.ProductBillingFactory;

import com.velledex.utilities.ProductCategory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

import javax.inject.Provider;

public final class ValroVoComponentFactory
implements Factory {
    public final PreloadModule module;
    public final Provider<Context> contextProvider;
    public final Provider<ServiceDescriptor> authProvider;
    /**
     * Several field names differ from what they supply: this one gives Repositories,
     * sessionProvider TelephonyDeviceInfo, preferencesProvider PrivacyToggle, engineProvider
     * PreloadClientRecord, billingProvider EventTracker and accountProvider PreferenceResolver.
     */
    public final Provider<Repositories> deviceProvider;
    public final Provider<PreferenceService> settingsProvider;
    public final Provider<TelephonyDeviceInfo> sessionProvider;
    public final Provider<PrivacyToggle> preferencesProvider;
    public final Provider<PreloadClientRecord> engineProvider;
    public final Provider<SmfService> smfProvider;
    public final Provider<EventTracker> billingProvider;
    public final Provider<PreferenceResolver> accountProvider;

    public ValroVoComponentFactory(PreloadModule preloadModule, Provider<Context> provider, Provider<ServiceDescriptor> provider2, Provider<Repositories> provider3, Provider<PreferenceService> provider4, Provider<TelephonyDeviceInfo> provider5, Provider<PrivacyToggle> provider6, Provider<PreloadClientRecord> provider7, Provider<SmfService> provider8, Provider<EventTracker> provider9, Provider<PreferenceResolver> provider10) {
        this.module = preloadModule;
        this.contextProvider = provider;
        this.authProvider = provider2;
        this.deviceProvider = provider3;
        this.settingsProvider = provider4;
        this.sessionProvider = provider5;
        this.preferencesProvider = provider6;
        this.engineProvider = provider7;
        this.smfProvider = provider8;
        this.billingProvider = provider9;
        this.accountProvider = provider10;
    }

    @Override
    public Object get() {
        PreloadModule preloadModule = this.module;
        Context context = this.contextProvider.get();
        ServiceDescriptor serviceDescriptor = this.authProvider.get();
        Repositories repositories = this.deviceProvider.get();
        PreferenceService preferenceService = this.settingsProvider.get();
        TelephonyDeviceInfo deviceInfo2 = this.sessionProvider.get();
        PrivacyToggle privacyToggle = this.preferencesProvider.get();
        PreloadClientRecord preloadClientRecord = this.engineProvider.get();
        SmfService smfService = this.smfProvider.get();
        EventTracker eventTracker = this.billingProvider.get();
        PreferenceResolver preferenceResolver = this.accountProvider.get();
        Objects.requireNonNull(preloadModule);
        // The category is fixed, so this binding always yields manager factories for SECURE_WIFI.
        // The argument order differs from the manager's constructor below: here the client record
        // comes before the privacy toggle and the device info.
        ProductBillingFactory billingFactory = new ProductBillingFactory(context, serviceDescriptor, repositories, preferenceService, preloadClientRecord, privacyToggle, deviceInfo2, ProductCategory.SECURE_WIFI, smfService, eventTracker);
        // The manager factory receives the same Context, descriptor, repositories, preferences,
        // device info and client record instances as the billing factory, so the two share those
        // objects. The privacy toggle, SMF service and event tracker reach it only through
        // billingFactory.
        return Preconditions.checkNotNull((ProductManagerFactory)new ProductManagerFactoryImpl(context, serviceDescriptor, billingFactory, repositories, preferenceService, deviceInfo2, preloadClientRecord, preferenceResolver), "Cannot return null from a non-@Nullable @Provides method");
    }
}

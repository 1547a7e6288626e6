/*
 * Provides the BillingMethodProvider binding by building an SmfBillingMethodProvider from the
 * SmfService and PreferenceService its two providers supply. Both values are fetched before the
 * module check, so a failing provider throws before the module is examined.
 */
package app.cache.di;

import app.billing.product.smf.SmfBillingMethodProvider;
import billing.smf.provider.SmfService;
import app.preferences.PreferenceService;
import app.billing.product.BillingMethodProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

import javax.inject.Provider;

public final class CacheFactory
implements Factory {
    public final PreloadModule module;
    public final Provider<SmfService> smfProvider;
    public final Provider<PreferenceService> settingsProvider;

    public CacheFactory(PreloadModule preloadModule, Provider<SmfService> provider, Provider<PreferenceService> provider2) {
        this.module = preloadModule;
        this.smfProvider = provider;
        this.settingsProvider = provider2;
    }

    @Override
    public Object get() {
        PreloadModule preloadModule = this.module;
        SmfService smfService = this.smfProvider.get();
        PreferenceService preferenceService = this.settingsProvider.get();
        Objects.requireNonNull(preloadModule);
        // The cast sets the result's type to the interface. checkNotNull throws
        // NullPointerException with the given message only for a null value, and a freshly
        // constructed object is never null.
        return Preconditions.checkNotNull((BillingMethodProvider)new SmfBillingMethodProvider(smfService, preferenceService), "Cannot return null from a non-@Nullable @Provides method");
    }
}

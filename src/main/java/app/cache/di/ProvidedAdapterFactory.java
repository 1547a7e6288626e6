/*
 * Exposes the CacheServiceConfig under the ServiceDescriptor type by casting the object its
 * provider returns; it creates nothing itself.
 */
package app.cache.di;

import app.account.ServiceDescriptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

import javax.inject.Provider;

public final class ProvidedAdapterFactory
implements Factory {
    public final PreloadModule module;
    public final Provider<CacheServiceConfig> cacheServiceConfigProvider;

    public ProvidedAdapterFactory(PreloadModule module, Provider<CacheServiceConfig> cacheServiceConfigProvider) {
        this.module = module;
        this.cacheServiceConfigProvider = cacheServiceConfigProvider;
    }

    @Override
    public Object get() {
        PreloadModule preloadModule = this.module;
        CacheServiceConfig cacheServiceConfig = this.cacheServiceConfigProvider.get();
        // The module is checked after the config is fetched, so the config is obtained even when
        // the module is null.
        Objects.requireNonNull(preloadModule);
        // The config is returned as the ServiceDescriptor binding, so both names resolve to the
        // same object from cacheServiceConfigProvider.
        return Preconditions.checkNotNull((ServiceDescriptor)cacheServiceConfig, "Cannot return null from a non-@Nullable @Provides method");
    }
}

/*
 * A Dagger factory that builds an AppIdResolver by passing the Context from its provider to
 * AppModule.provideApplicationNameToUidResolver. Dagger's non-null check rejects a null result
 * from the module.
 */
package app.di;

import android.content.Context;

import app.cache.handler.AppIdResolver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppNameResolverFactory implements Factory<AppIdResolver> {
    public final AppModule module;
    public final Provider<Context> contextProvider;

    public AppNameResolverFactory(AppModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public AppIdResolver get() {
        return Preconditions.checkNotNull(module.provideApplicationNameToUidResolver(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}

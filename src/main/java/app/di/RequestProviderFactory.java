/*
 * Dagger factory that passes the WifiBondingManager from its provider to
 * AppModule.provideRequesterProvider and throws if the module returns null.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import app.cache.manager.WifiBondingManager;

@SuppressWarnings("rawtypes")
public final class RequestProviderFactory implements Factory {
  public final AppModule module;

  public final Provider<WifiBondingManager> requestProvider;

  public RequestProviderFactory(AppModule module,
      Provider<WifiBondingManager> requestProvider) {
    this.module = module;
    this.requestProvider = requestProvider;
  }

  @Override
  public Object get() {
    return Preconditions.checkNotNull(module.provideRequesterProvider(requestProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

/*
 * Dagger factory that passes the ServiceStateManager from its provider to
 * AppModule.providePeriodicCheckManagerAPI and throws if the module returns null.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import app.cache.manager.ServiceStateManager;

@SuppressWarnings("rawtypes")
public final class PeriodicCheckFactory implements Factory {
  public final AppModule module;

  public final Provider<ServiceStateManager> provider;

  public PeriodicCheckFactory(AppModule module, Provider<ServiceStateManager> provider) {
    this.module = module;
    this.provider = provider;
  }

  @Override
  public Object get() {
    return Preconditions.checkNotNull(module.providePeriodicCheckManagerAPI(provider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

/*
 * Dagger factory that passes the DefaultService from its provider to
 * AppModule.provideDevicePlatform and throws if the module returns null.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import app.cache.manager.DefaultService;

@SuppressWarnings("rawtypes")
public final class DevicePlatformFactory implements Factory {
  public final AppModule module;

  public final Provider<DefaultService> provider;

  public DevicePlatformFactory(AppModule module, Provider<DefaultService> provider) {
    this.module = module;
    this.provider = provider;
  }

  @Override
  public Object get() {
    return Preconditions.checkNotNull(module.provideDevicePlatform(provider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

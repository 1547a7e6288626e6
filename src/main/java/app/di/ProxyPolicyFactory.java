/*
 * Dagger factory that passes the BackgroundLimitChecker from its provider to
 * AppModule.providePrivacyToggle and throws if the module returns null.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import app.cache.manager.BackgroundLimitChecker;

@SuppressWarnings("rawtypes")
public final class ProxyPolicyFactory implements Factory {
  public final AppModule module;

  public final Provider<BackgroundLimitChecker> provider;

  public ProxyPolicyFactory(AppModule module, Provider<BackgroundLimitChecker> provider) {
    this.module = module;
    this.provider = provider;
  }

  @Override
  public Object get() {
    return Preconditions.checkNotNull(module.providePrivacyToggle(provider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

/*
 * Builds a new CacheServiceConfig on every get() from four injected values: the Context,
 * preference service, privacy toggle and security service provider. Unlike the other factories
 * here, it takes no module and does no null check on its result.
 */
package app.cache.di;

import android.content.Context;

import app.cache.manager.PrivacyToggle;
import app.cache.manager.SecurityServiceProvider;
import app.preferences.PreferenceService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CacheEngineFactory implements Factory {
  public final Provider<Context> contextProvider;

  public final Provider<PreferenceService> preferenceServiceProvider;

  public final Provider<PrivacyToggle> privacyToggleProvider;

  public final Provider<SecurityServiceProvider> securityServiceProviderProvider;

  public CacheEngineFactory(Provider<Context> contextProvider, Provider<PreferenceService> preferenceServiceProvider,
      Provider<PrivacyToggle> privacyToggleProvider, Provider<SecurityServiceProvider> securityServiceProviderProvider) {
    this.contextProvider = contextProvider;
    this.preferenceServiceProvider = preferenceServiceProvider;
    this.privacyToggleProvider = privacyToggleProvider;
    this.securityServiceProviderProvider = securityServiceProviderProvider;
  }

  @Override
  public Object get() {
    // The providers are read in the order of the config constructor's parameters, and each call
    // constructs a separate config object.
    return new CacheServiceConfig(contextProvider.get(), preferenceServiceProvider.get(), privacyToggleProvider.get(), securityServiceProviderProvider.get());
  }
}

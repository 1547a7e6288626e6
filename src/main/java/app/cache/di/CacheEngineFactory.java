package app.cache.di;

import android.content.Context;

import app.cache.manager.PrivacyToggle;
import app.cache.manager.SecurityServiceProvider;
import app.preferences.PreferenceService;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a new CacheServiceConfig on every get(); any sharing of one instance has to come from how
 * this factory is wrapped, not from this class.
 */
public final class CacheEngineFactory implements Factory {
  public final Provider<Context> contextProvider;

  public final Provider<PreferenceService> settingsProvider;

  public final Provider<PrivacyToggle> preferencesProvider;

  public final Provider<SecurityServiceProvider> managerProvider;

  public CacheEngineFactory(Provider<Context> provider, Provider<PreferenceService> provider2,
      Provider<PrivacyToggle> provider3, Provider<SecurityServiceProvider> provider4) {
    this.contextProvider = provider;
    this.settingsProvider = provider2;
    this.preferencesProvider = provider3;
    this.managerProvider = provider4;
  }

  @Override
  public Object get() {
    // Each provider is resolved once per call, in constructor order; all four must be bound or the
    // graph fails.
    return new CacheServiceConfig(contextProvider.get(), settingsProvider.get(), preferencesProvider.get(), managerProvider.get());
  }
}

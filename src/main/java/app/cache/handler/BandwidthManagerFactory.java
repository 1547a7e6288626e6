/*
 * Builds a new BandwidthManager on every get() call, fetching the PreferenceService and
 * AppIdResolver from their providers at that moment, so each instance receives whatever the
 * providers return then.
 */
package app.cache.handler;

import app.preferences.PreferenceService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BandwidthManagerFactory implements Factory {
  public final Provider<PreferenceService> preferenceServiceProvider;
  public final Provider<AppIdResolver> appIdResolverProvider;

  public BandwidthManagerFactory(Provider<PreferenceService> preferencestProvider,
      Provider<AppIdResolver> appIdResolverProvider) {
    this.preferenceServiceProvider = preferencestProvider;
    this.appIdResolverProvider = appIdResolverProvider;
  }

  @Override
  public Object get() {
    return new BandwidthManager(this.preferenceServiceProvider.get(), this.appIdResolverProvider
        .get());
  }
}

package app.cache.di;

import android.content.Context;

import app.cache.manager.BackgroundLimitChecker;
import app.preferences.PreferenceService;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a new BackgroundLimitChecker from the context and the preferences on each get() call.
 */
public final class ServiceStateModule implements Factory<BackgroundLimitChecker> {
  public final Provider<Context> contextProvider;

  public final Provider<PreferenceService> preferenceServiceProvider;

  public ServiceStateModule(Provider<Context> contextProvider, Provider<PreferenceService> preferenceServiceProvider) {
    this.contextProvider = contextProvider;
    this.preferenceServiceProvider = preferenceServiceProvider;
  }

  @Override
  public BackgroundLimitChecker get() {
    return new BackgroundLimitChecker(contextProvider.get(), preferenceServiceProvider.get());
  }
}

/*
 * Adapts CachedPreferences to Android's SharedPreferences interface by wrapping it in
 * DelegatingSharedPreferences.
 */
package app.di;

import android.content.SharedPreferences;

import app.preferences.CachedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SharedPreferencesFactory implements Factory<SharedPreferences> {
  public final AppModule module;

  public final Provider<CachedPreferences> preferencesProvider;

  public SharedPreferencesFactory(AppModule module, Provider<CachedPreferences> preferencesProvider) {
    this.module = module;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public SharedPreferences get() {
    CachedPreferences preferences = preferencesProvider.get();
    // A new wrapper is made on every get(), while the wrapped CachedPreferences is whatever the
    // provider returns, possibly the same object each time.
    DelegatingSharedPreferences sharedPreferences = new DelegatingSharedPreferences(preferences);
    AppModule.logger.debug("provideSharedPreferences: {}", sharedPreferences.toString());
    return Preconditions.checkNotNull(sharedPreferences,
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

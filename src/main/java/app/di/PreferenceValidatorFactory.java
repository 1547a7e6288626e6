/*
 * Dagger factory that passes the PreferenceResolver from its provider to
 * AppModule.providePreferenceValidator and throws if the module returns null.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import app.preferences.PreferenceResolver;

@SuppressWarnings("rawtypes")
public final class PreferenceValidatorFactory implements Factory {
  public final AppModule module;

  public final Provider<PreferenceResolver> provider;

  public PreferenceValidatorFactory(AppModule module, Provider<PreferenceResolver> provider) {
    this.module = module;
    this.provider = provider;
  }

  @Override
  public Object get() {
    return Preconditions.checkNotNull(module.providePreferenceValidator(provider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

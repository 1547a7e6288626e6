/*
 * Dagger factory whose get() returns AppModule.providesMelvinorPreferenceDefaults() and throws if
 * the module returns null.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings("rawtypes")
public final class PreferenceDefaultsFactory implements Factory {
  public final AppModule module;

  public PreferenceDefaultsFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    return Preconditions.checkNotNull(module.providesMelvinorPreferenceDefaults(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

package app.di;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RawSharedPreferencesFactory implements Factory<SharedPreferences> {
  public final AppModule module;

  public RawSharedPreferencesFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public SharedPreferences get() {
    AppModule module = this.module;
    // Dereferences sharedPreferences for logging first, so a null value throws
    // NullPointerException before the Preconditions message.
    AppModule.LOG.debug("provideRawSharedPreferences: {}", module.sharedPreferences.toString());
    return Preconditions.checkNotNull(module.sharedPreferences, "Cannot return null from a non-@Nullable @Provides method");
  }
}

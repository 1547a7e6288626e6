/*
 * Creates an ActivityUpdateManager around the Context supplied by the injected provider, logging
 * it at debug level and returning a new instance per call.
 */
package app.di;

import android.content.Context;

import app.activity.ActivityUpdateManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class UserActivityManagerFactory implements Factory {
  public final AppModule module;

  public final javax.inject.Provider<Context> contextProvider;

  public UserActivityManagerFactory(
      AppModule module,
      javax.inject.Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public Object get() {
    // The context is passed to the constructor unchecked; only the finished manager goes through
    // the non-null check.
    Context context = contextProvider.get();
    ActivityUpdateManager manager = new ActivityUpdateManager(context);
    AppModule.logger.debug("provideUserActivityManager: {}", manager);
    return Preconditions.checkNotNull(manager, "Cannot return null from a non-@Nullable @Provides method");
  }
}

/*
 * Dagger factory that builds the permission-needed notifier from a Context and an
 * EventNotificationRegistry, each freshly pulled from its provider. It passes them to
 * AppModule.providePermissionNeededNotifier and throws if the result is null.
 */
package app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import app.cache.manager.EventNotificationRegistry;

@SuppressWarnings("rawtypes")
public final class PermissionNotifierFactory implements Factory {
  public final AppModule module;

  public final Provider<Context> context;

  /**
   * The constructor's notifier parameter is stored here.
   */
  public final Provider<EventNotificationRegistry> notifierProvider;

  public PermissionNotifierFactory(AppModule module, Provider<Context> context,
      Provider<EventNotificationRegistry> notifier) {
    this.module = module;
    this.context = context;
    this.notifierProvider = notifier;
  }

  @Override
  public Object get() {
    return Preconditions.checkNotNull(
        module.providePermissionNeededNotifier(context.get(), notifierProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

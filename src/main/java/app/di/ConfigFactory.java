/*
 * Passes through whatever NotificationOverlayManager the injected provider yields. The non-null
 * check turns a null from that provider into a NullPointerException here, carrying the message
 * below, rather than letting it reach the consumer.
 */
package app.di;

import app.lifecycle.NotificationOverlayManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ConfigFactory implements Factory {
  public final AppModule module;

  public final javax.inject.Provider<NotificationOverlayManager> configProvider;

  public ConfigFactory(
      AppModule module,
      javax.inject.Provider<NotificationOverlayManager> configProvider) {
    this.module = module;
    this.configProvider = configProvider;
  }

  @Override
  public Object get() {
    NotificationOverlayManager config = configProvider.get();
    return Preconditions.checkNotNull(config, "Cannot return null from a non-@Nullable @Provides method");
  }
}

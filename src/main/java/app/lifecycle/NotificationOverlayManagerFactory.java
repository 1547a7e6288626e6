package app.lifecycle;

import android.content.Context;

import app.account.ServiceDescriptor;
import app.preferences.PreferenceService;

import dagger.internal.Factory;

/**
 * Provides a NotificationOverlayManager with its service descriptor set.
 */
public final class NotificationOverlayManagerFactory implements Factory<NotificationOverlayManager> {
  public final javax.inject.Provider<Context> contextProvider;

  public final javax.inject.Provider<PreferenceService> preferencesProvider;

  public final javax.inject.Provider<ServiceDescriptor> descriptorProvider;

  public NotificationOverlayManagerFactory(
      javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<PreferenceService> preferencesProvider,
      javax.inject.Provider<ServiceDescriptor> descriptorProvider) {
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
    this.descriptorProvider = descriptorProvider;
  }

  @Override
  public NotificationOverlayManager get() {
    NotificationOverlayManager manager = new NotificationOverlayManager(contextProvider.get(), preferencesProvider.get());
    manager.clientContext = descriptorProvider.get();
    return manager;
  }
}

package app.cache.di;

import android.content.Context;

import app.account.ServiceDescriptor;
import app.lifecycle.NotificationOverlayManager;
import app.preferences.PreferenceService;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a new NotificationOverlayManager from the context and the preferences on each get() call,
 * and sets its clientContext from the third provider.
 */
public final class NotificationOverlayManagerFactory implements Factory<NotificationOverlayManager> {
  public final Provider<Context> contextProvider;

  public final Provider<PreferenceService> preferenceServiceProvider;

  public final Provider<ServiceDescriptor> serviceDescriptorProvider;

  public NotificationOverlayManagerFactory(Provider<Context> contextProvider,
      Provider<PreferenceService> preferenceServiceProvider, Provider<ServiceDescriptor> serviceDescriptorProvider) {
    this.contextProvider = contextProvider;
    this.preferenceServiceProvider = preferenceServiceProvider;
    this.serviceDescriptorProvider = serviceDescriptorProvider;
  }

  @Override
  public NotificationOverlayManager get() {
    NotificationOverlayManager manager = new NotificationOverlayManager(contextProvider.get(), preferenceServiceProvider.get());
    manager.clientContext = serviceDescriptorProvider.get();
    return manager;
  }
}

package app.cache.di;

import android.content.Context;

import app.account.ServiceDescriptor;
import app.lifecycle.NotificationOverlayManager;
import app.preferences.PreferenceService;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a new NotificationOverlayManager from the context, the preferences and the service
 * descriptor on each get() call.
 */
public final class NotificationOverlayManagerFactory implements Factory<NotificationOverlayManager> {
  public final Provider<Context> contextProvider;

  public final Provider<PreferenceService> prefsProvider;

  public final Provider<ServiceDescriptor> descriptorProvider;

  public NotificationOverlayManagerFactory(Provider<Context> contextProvider,
      Provider<PreferenceService> prefsProvider, Provider<ServiceDescriptor> descriptorProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
    this.descriptorProvider = descriptorProvider;
  }

  @Override
  public NotificationOverlayManager get() {
    return new NotificationOverlayManager(contextProvider.get(), prefsProvider.get(), descriptorProvider.get());
  }
}

/*
 * Provides the ServiceProvider binding as a SimRestrictionNotifierImpl. Its four collaborators,
 * the context, PreferenceService, EventNotificationRegistry and VpnServiceCallbacks, each come
 * from their own provider.
 */
package app.di;

import android.content.Context;

import app.cache.manager.EventNotificationRegistry;
import app.cache.manager.ServiceProvider;
import app.core.di.manager.SimRestrictionNotifierImpl;
import app.cache.manager.VpnServiceCallbacks;
import app.preferences.PreferenceService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SimRestrictionNotifierFactory implements Factory<ServiceProvider> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public final Provider<PreferenceService> configProvider;

  public final Provider<EventNotificationRegistry> carrierProvider;

  public final Provider<VpnServiceCallbacks> dataProvider;

  public SimRestrictionNotifierFactory(AppModule module, Provider<Context> contextProvider, Provider<PreferenceService> configProvider, Provider<EventNotificationRegistry> carrierProvider,
      Provider<VpnServiceCallbacks> dataProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.configProvider = configProvider;
    this.carrierProvider = carrierProvider;
    this.dataProvider = dataProvider;
  }

  @Override
  public ServiceProvider get() {
    // All four providers are resolved on every get(), in the same order as the constructor
    // parameters they feed.
    Context context = contextProvider.get();
    PreferenceService config = configProvider.get();
    EventNotificationRegistry registry = carrierProvider.get();
    VpnServiceCallbacks callbacks = dataProvider.get();
    // Callers see only the ServiceProvider type; the concrete SimRestrictionNotifierImpl comes
    // from the app.core.di.manager package.
    SimRestrictionNotifierImpl notifier = new SimRestrictionNotifierImpl(context, config, registry, callbacks);
    // Passing notifier as a log argument defers its toString() until debug output is actually
    // enabled.
    AppModule.logger.debug("provideSimRestrictionNotifier: {}", notifier);
    return Preconditions.checkNotNull(notifier, "Cannot return null from a non-@Nullable @Provides method");
  }
}

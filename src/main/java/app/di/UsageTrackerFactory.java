/*
 * Builds an UpgradeReminderScheduler from the module's Context, a ServiceDescriptor and the
 * preference service, creating a new scheduler on each get call. The context is read directly from
 * the AppModule field, while the other two inputs come through injected providers.
 */
package app.di;

import app.account.ServiceDescriptor;
import app.lifecycle.UpgradeReminderScheduler;
import app.preferences.PreferenceService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class UsageTrackerFactory implements Factory {
  public final AppModule module;

  public final javax.inject.Provider<ServiceDescriptor> eventBusProvider;

  public final javax.inject.Provider<PreferenceService> apiProvider;

  public UsageTrackerFactory(
      AppModule module,
      javax.inject.Provider<ServiceDescriptor> eventBusProvider,
      javax.inject.Provider<PreferenceService> apiProvider) {
    this.module = module;
    this.eventBusProvider = eventBusProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public Object get() {
    ServiceDescriptor eventBus = eventBusProvider.get();
    PreferenceService api = apiProvider.get();
    // Constructor argument order is context, service descriptor, preference service.
    return Preconditions.checkNotNull(new UpgradeReminderScheduler(module.context, eventBus, api),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

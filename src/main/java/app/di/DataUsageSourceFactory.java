/*
 * Dagger factory that builds the data usage data source factory by passing a Context, Clock,
 * PreferenceService and ServiceDescriptor, each freshly pulled from its provider, to
 * AppModule.provideDataUsageDataSourceFactory. It throws if the result is null.
 */
package app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import app.account.ServiceDescriptor;
import app.preferences.Clock;
import app.preferences.PreferenceService;

@SuppressWarnings("rawtypes")
public final class DataUsageSourceFactory implements Factory {
  public final AppModule module;

  /**
   * A Provider, not the Context itself; get() resolves it on every call.
   */
  public final Provider<Context> context;

  public final Provider<Clock> clockProvider;

  public final Provider<PreferenceService> preferencesProvider;

  public final Provider<ServiceDescriptor> serviceProvider;

  public DataUsageSourceFactory(AppModule module, Provider<Context> context,
      Provider<Clock> clock, Provider<PreferenceService> preferencesProvider,
      Provider<ServiceDescriptor> serviceProvider) {
    this.module = module;
    this.context = context;
    this.clockProvider = clock;
    this.preferencesProvider = preferencesProvider;
    this.serviceProvider = serviceProvider;
  }

  @Override
  public Object get() {
    // The providers are resolved on each call, in the same order as the module method's
    // parameters.
    return Preconditions.checkNotNull(
        module.provideDataUsageDataSourceFactory(context.get(), clockProvider.get(),
            preferencesProvider.get(), serviceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

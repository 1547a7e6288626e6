/*
 * Dagger members injector for BaseProductIntentService. It holds one Provider per injected field,
 * and injectMembers calls each Provider's get and writes the result into the matching public field
 * of the service. The static inject methods each assign one field and can also be called on their
 * own, without an injector instance.
 */
package com.velledex.billing.services;

import dagger.MembersInjector;

import app.account.ServiceDescriptor;
import app.client.Repositories;
import app.preferences.PreferenceService;

import javax.inject.Provider;

public final class BaseProductIntentService_MembersInjector
    implements MembersInjector<BaseProductIntentService> {
  private final Provider<PreferenceService> moboSharedPrefsProvider;

  private final Provider<ServiceDescriptor> clientContextProvider;

  private final Provider<Repositories> dataUsageDataSourceFactoryProvider;

  public BaseProductIntentService_MembersInjector(
      Provider<PreferenceService> moboSharedPrefsProvider,
      Provider<ServiceDescriptor> clientContextProvider,
      Provider<Repositories> dataUsageDataSourceFactoryProvider) {
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    this.clientContextProvider = clientContextProvider;
    this.dataUsageDataSourceFactoryProvider = dataUsageDataSourceFactoryProvider;
  }

  /**
   * Static factory used in place of the constructor, taking the providers in the same order.
   */
  public static MembersInjector<BaseProductIntentService> create(
      Provider<PreferenceService> moboSharedPrefsProvider,
      Provider<ServiceDescriptor> clientContextProvider,
      Provider<Repositories> dataUsageDataSourceFactoryProvider) {
    return new BaseProductIntentService_MembersInjector(
        moboSharedPrefsProvider, clientContextProvider, dataUsageDataSourceFactoryProvider);
  }

  @Override
  public void injectMembers(BaseProductIntentService instance) {
    // Each call pulls a value from every provider at injection time, so whether the service shares
    // an instance with others depends on the binding behind each Provider.
    injectMoboSharedPrefs(instance, moboSharedPrefsProvider.get());
    injectClientContext(instance, clientContextProvider.get());
    injectDataUsageDataSourceFactory(instance, dataUsageDataSourceFactoryProvider.get());
  }

  public static void injectMoboSharedPrefs(
      BaseProductIntentService instance, PreferenceService moboSharedPrefs) {
    instance.moboSharedPrefs = moboSharedPrefs;
  }

  public static void injectClientContext(BaseProductIntentService instance, ServiceDescriptor clientContext) {
    instance.clientContext = clientContext;
  }

  public static void injectDataUsageDataSourceFactory(
      BaseProductIntentService instance, Repositories dataUsageDataSourceFactory) {
    instance.dataUsageDataSourceFactory = dataUsageDataSourceFactory;
  }
}

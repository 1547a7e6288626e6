package com.velledex.billing.services;

import dagger.MembersInjector;

import internal.core.billing.client.ClientContext;
import internal.core.billing.data.usage.DataUsageDataSourceFactory;
import internal.core.prefs.MoboSharedPrefs;

import javax.inject.Provider;

/**
 * Sets the three injected fields of BaseProductIntentService from their providers.
 */
public final class BaseProductIntentService_MembersInjector
    implements MembersInjector<BaseProductIntentService> {
  private final Provider<MoboSharedPrefs> moboSharedPrefsProvider;

  private final Provider<ClientContext> clientContextProvider;

  private final Provider<DataUsageDataSourceFactory> dataUsageDataSourceFactoryProvider;

  public BaseProductIntentService_MembersInjector(
      Provider<MoboSharedPrefs> moboSharedPrefsProvider,
      Provider<ClientContext> clientContextProvider,
      Provider<DataUsageDataSourceFactory> dataUsageDataSourceFactoryProvider) {
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    this.clientContextProvider = clientContextProvider;
    this.dataUsageDataSourceFactoryProvider = dataUsageDataSourceFactoryProvider;
  }

  public static MembersInjector<BaseProductIntentService> create(
      Provider<MoboSharedPrefs> moboSharedPrefsProvider,
      Provider<ClientContext> clientContextProvider,
      Provider<DataUsageDataSourceFactory> dataUsageDataSourceFactoryProvider) {
    return new BaseProductIntentService_MembersInjector(
        moboSharedPrefsProvider, clientContextProvider, dataUsageDataSourceFactoryProvider);
  }

  /**
   * Each provider is asked once per injection, in the order moboSharedPrefs, clientContext,
   * dataUsageDataSourceFactory.
   */
  @Override
  public void injectMembers(BaseProductIntentService instance) {
    injectMoboSharedPrefs(instance, moboSharedPrefsProvider.get());
    injectClientContext(instance, clientContextProvider.get());
    injectDataUsageDataSourceFactory(instance, dataUsageDataSourceFactoryProvider.get());
  }

  /**
   * The static setters let subclass injectors reuse the same field assignment without a
   * BaseProductIntentService_MembersInjector instance.
   */
  public static void injectMoboSharedPrefs(
      BaseProductIntentService instance, MoboSharedPrefs moboSharedPrefs) {
    instance.moboSharedPrefs = moboSharedPrefs;
  }

  public static void injectClientContext(BaseProductIntentService instance, ClientContext clientContext) {
    instance.clientContext = clientContext;
  }

  public static void injectDataUsageDataSourceFactory(
      BaseProductIntentService instance, DataUsageDataSourceFactory dataUsageDataSourceFactory) {
    instance.dataUsageDataSourceFactory = dataUsageDataSourceFactory;
  }
}

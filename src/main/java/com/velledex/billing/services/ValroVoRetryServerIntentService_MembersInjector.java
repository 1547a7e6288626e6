package com.velledex.billing.services;

import dagger.MembersInjector;

import internal.core.billing.client.ClientContext;
import internal.core.billing.data.usage.DataUsageDataSourceFactory;
import app.billing.ProductManagerFactory;
import internal.core.di.platform.PlatformRestrictions;
import internal.core.network.connection.ConnDetailsManager;
import internal.core.prefs.MoboSharedPrefs;
import internal.core.telephony.MoboTelephonyManager;

import javax.inject.Provider;

/**
 * Fills both the inherited RetryServerIntentService fields and the productManagerFactory of this
 * subclass.
 */
public final class ValroVoRetryServerIntentService_MembersInjector
    implements MembersInjector<ValroVoRetryServerIntentService> {
  private final Provider<ConnDetailsManager> connDetailsManagerProvider;

  private final Provider<MoboSharedPrefs> moboSharedPrefsProvider;

  private final Provider<DataUsageDataSourceFactory> dataSourceFactoryProvider;

  private final Provider<MoboTelephonyManager> telephonyManagerProvider;

  private final Provider<PlatformRestrictions> platformRestrictionsProvider;

  private final Provider<ClientContext> clientContextProvider;

  private final Provider<ProductManagerFactory> productManagerFactoryProvider;

  public ValroVoRetryServerIntentService_MembersInjector(
      Provider<ConnDetailsManager> connDetailsManagerProvider,
      Provider<MoboSharedPrefs> moboSharedPrefsProvider,
      Provider<DataUsageDataSourceFactory> dataSourceFactoryProvider,
      Provider<MoboTelephonyManager> telephonyManagerProvider,
      Provider<PlatformRestrictions> platformRestrictionsProvider,
      Provider<ClientContext> clientContextProvider,
      Provider<ProductManagerFactory> productManagerFactoryProvider) {
    this.connDetailsManagerProvider = connDetailsManagerProvider;
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    this.dataSourceFactoryProvider = dataSourceFactoryProvider;
    this.telephonyManagerProvider = telephonyManagerProvider;
    this.platformRestrictionsProvider = platformRestrictionsProvider;
    this.clientContextProvider = clientContextProvider;
    this.productManagerFactoryProvider = productManagerFactoryProvider;
  }

  public static MembersInjector<ValroVoRetryServerIntentService> create(
      Provider<ConnDetailsManager> connDetailsManagerProvider,
      Provider<MoboSharedPrefs> moboSharedPrefsProvider,
      Provider<DataUsageDataSourceFactory> dataSourceFactoryProvider,
      Provider<MoboTelephonyManager> telephonyManagerProvider,
      Provider<PlatformRestrictions> platformRestrictionsProvider,
      Provider<ClientContext> clientContextProvider,
      Provider<ProductManagerFactory> productManagerFactoryProvider) {
    return new ValroVoRetryServerIntentService_MembersInjector(
        connDetailsManagerProvider,
        moboSharedPrefsProvider,
        dataSourceFactoryProvider,
        telephonyManagerProvider,
        platformRestrictionsProvider,
        clientContextProvider,
        productManagerFactoryProvider);
  }

  /**
   * Inherited fields are set through the base injector's static setters, then
   * productManagerFactory last.
   */
  @Override
  public void injectMembers(ValroVoRetryServerIntentService instance) {
    RetryServerIntentService_MembersInjector.injectConnDetailsManager(
        instance, connDetailsManagerProvider.get());
    RetryServerIntentService_MembersInjector.injectMoboSharedPrefs(
        instance, moboSharedPrefsProvider.get());
    RetryServerIntentService_MembersInjector.injectDataSourceFactory(
        instance, dataSourceFactoryProvider.get());
    RetryServerIntentService_MembersInjector.injectTelephonyManager(
        instance, telephonyManagerProvider.get());
    RetryServerIntentService_MembersInjector.injectPlatformRestrictions(
        instance, platformRestrictionsProvider.get());
    RetryServerIntentService_MembersInjector.injectClientContext(
        instance, clientContextProvider.get());
    injectProductManagerFactory(instance, productManagerFactoryProvider.get());
  }

  public static void injectProductManagerFactory(
      ValroVoRetryServerIntentService instance, ProductManagerFactory productManagerFactory) {
    instance.productManagerFactory = productManagerFactory;
  }
}

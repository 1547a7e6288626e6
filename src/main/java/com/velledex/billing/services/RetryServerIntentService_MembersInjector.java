package com.velledex.billing.services;

import dagger.MembersInjector;

import internal.core.billing.client.ClientContext;
import internal.core.billing.data.usage.DataUsageDataSourceFactory;
import internal.core.di.platform.PlatformRestrictions;
import internal.core.network.connection.ConnDetailsManager;
import internal.core.prefs.MoboSharedPrefs;
import internal.core.telephony.MoboTelephonyManager;

import javax.inject.Provider;

/**
 * Sets the six injected fields of RetryServerIntentService from their providers.
 */
public final class RetryServerIntentService_MembersInjector
    implements MembersInjector<RetryServerIntentService> {
  private final Provider<ConnDetailsManager> connDetailsManagerProvider;

  private final Provider<MoboSharedPrefs> moboSharedPrefsProvider;

  private final Provider<DataUsageDataSourceFactory> dataSourceFactoryProvider;

  private final Provider<MoboTelephonyManager> telephonyManagerProvider;

  private final Provider<PlatformRestrictions> platformRestrictionsProvider;

  private final Provider<ClientContext> clientContextProvider;

  public RetryServerIntentService_MembersInjector(
      Provider<ConnDetailsManager> connDetailsManagerProvider,
      Provider<MoboSharedPrefs> moboSharedPrefsProvider,
      Provider<DataUsageDataSourceFactory> dataSourceFactoryProvider,
      Provider<MoboTelephonyManager> telephonyManagerProvider,
      Provider<PlatformRestrictions> platformRestrictionsProvider,
      Provider<ClientContext> clientContextProvider) {
    this.connDetailsManagerProvider = connDetailsManagerProvider;
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    this.dataSourceFactoryProvider = dataSourceFactoryProvider;
    this.telephonyManagerProvider = telephonyManagerProvider;
    this.platformRestrictionsProvider = platformRestrictionsProvider;
    this.clientContextProvider = clientContextProvider;
  }

  public static MembersInjector<RetryServerIntentService> create(
      Provider<ConnDetailsManager> connDetailsManagerProvider,
      Provider<MoboSharedPrefs> moboSharedPrefsProvider,
      Provider<DataUsageDataSourceFactory> dataSourceFactoryProvider,
      Provider<MoboTelephonyManager> telephonyManagerProvider,
      Provider<PlatformRestrictions> platformRestrictionsProvider,
      Provider<ClientContext> clientContextProvider) {
    return new RetryServerIntentService_MembersInjector(
        connDetailsManagerProvider,
        moboSharedPrefsProvider,
        dataSourceFactoryProvider,
        telephonyManagerProvider,
        platformRestrictionsProvider,
        clientContextProvider);
  }

  /**
   * Each provider is asked once per injection, starting with connDetailsManager and ending with
   * clientContext.
   */
  @Override
  public void injectMembers(RetryServerIntentService instance) {
    injectConnDetailsManager(instance, connDetailsManagerProvider.get());
    injectMoboSharedPrefs(instance, moboSharedPrefsProvider.get());
    injectDataSourceFactory(instance, dataSourceFactoryProvider.get());
    injectTelephonyManager(instance, telephonyManagerProvider.get());
    injectPlatformRestrictions(instance, platformRestrictionsProvider.get());
    injectClientContext(instance, clientContextProvider.get());
  }

  /**
   * These setters are static so the ValroVo subclass injector can call them for the inherited
   * fields.
   */
  public static void injectConnDetailsManager(
      RetryServerIntentService instance, ConnDetailsManager connDetailsManager) {
    instance.connDetailsManager = connDetailsManager;
  }

  public static void injectMoboSharedPrefs(RetryServerIntentService instance, MoboSharedPrefs moboSharedPrefs) {
    instance.moboSharedPrefs = moboSharedPrefs;
  }

  public static void injectDataSourceFactory(
      RetryServerIntentService instance, DataUsageDataSourceFactory dataSourceFactory) {
    instance.dataSourceFactory = dataSourceFactory;
  }

  public static void injectTelephonyManager(
      RetryServerIntentService instance, MoboTelephonyManager telephonyManager) {
    instance.telephonyManager = telephonyManager;
  }

  public static void injectPlatformRestrictions(
      RetryServerIntentService instance, PlatformRestrictions platformRestrictions) {
    instance.platformRestrictions = platformRestrictions;
  }

  public static void injectClientContext(
      RetryServerIntentService instance, ClientContext clientContext) {
    instance.clientContext = clientContext;
  }
}

/*
 * Dagger members injector for RetryServerIntentService. It keeps one Provider per injected field,
 * and injectMembers takes a value from each and writes it into the service's public fields in this
 * order: connection details, preferences, repositories, telephony info, privacy toggle, client
 * descriptor. Each field has its own static setter, and injectMembers goes through those setters
 * as well.
 */
package com.velledex.billing.services;

import dagger.MembersInjector;

import app.account.ServiceDescriptor;
import app.client.Repositories;
import app.cache.manager.PrivacyToggle;
import app.cache.config.ConnectionDetailsManager;
import app.preferences.PreferenceService;
import app.agent.TelephonyDeviceInfo;

import javax.inject.Provider;

public final class RetryServerIntentService_MembersInjector
    implements MembersInjector<RetryServerIntentService> {
  /**
   * Providers are held unchanged for the injector's lifetime, and get is only called during
   * injectMembers.
   */
  private final Provider<ConnectionDetailsManager> connDetailsManagerProvider;

  private final Provider<PreferenceService> moboSharedPrefsProvider;

  private final Provider<Repositories> dataSourceFactoryProvider;

  private final Provider<TelephonyDeviceInfo> telephonyManagerProvider;

  private final Provider<PrivacyToggle> platformRestrictionsProvider;

  private final Provider<ServiceDescriptor> clientContextProvider;

  /**
   * Parameter order matches create; each provider is typed, so passing them in the wrong slots
   * fails to compile.
   */
  public RetryServerIntentService_MembersInjector(
      Provider<ConnectionDetailsManager> connDetailsManagerProvider,
      Provider<PreferenceService> moboSharedPrefsProvider,
      Provider<Repositories> dataSourceFactoryProvider,
      Provider<TelephonyDeviceInfo> telephonyManagerProvider,
      Provider<PrivacyToggle> platformRestrictionsProvider,
      Provider<ServiceDescriptor> clientContextProvider) {
    this.connDetailsManagerProvider = connDetailsManagerProvider;
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    this.dataSourceFactoryProvider = dataSourceFactoryProvider;
    this.telephonyManagerProvider = telephonyManagerProvider;
    this.platformRestrictionsProvider = platformRestrictionsProvider;
    this.clientContextProvider = clientContextProvider;
  }

  /**
   * Static factory mirroring the constructor, with the same parameter order.
   */
  public static MembersInjector<RetryServerIntentService> create(
      Provider<ConnectionDetailsManager> connDetailsManagerProvider,
      Provider<PreferenceService> moboSharedPrefsProvider,
      Provider<Repositories> dataSourceFactoryProvider,
      Provider<TelephonyDeviceInfo> telephonyManagerProvider,
      Provider<PrivacyToggle> platformRestrictionsProvider,
      Provider<ServiceDescriptor> clientContextProvider) {
    return new RetryServerIntentService_MembersInjector(
        connDetailsManagerProvider,
        moboSharedPrefsProvider,
        dataSourceFactoryProvider,
        telephonyManagerProvider,
        platformRestrictionsProvider,
        clientContextProvider);
  }

  @Override
  public void injectMembers(RetryServerIntentService instance) {
    // Each get happens at injection time, so a Provider that builds new objects yields a fresh
    // instance per service, and values already in the fields are overwritten.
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
      RetryServerIntentService instance, ConnectionDetailsManager connDetailsManager) {
    // Plain field write with no null check; the service's onHandleIntent calls isConnected on this
    // field, so it must be set before an intent arrives.
    instance.connDetailsManager = connDetailsManager;
  }

  public static void injectMoboSharedPrefs(RetryServerIntentService instance, PreferenceService moboSharedPrefs) {
    // onHandleIntent reads and writes the purchase-sync flag through this field.
    instance.moboSharedPrefs = moboSharedPrefs;
  }

  public static void injectDataSourceFactory(
      RetryServerIntentService instance, Repositories dataSourceFactory) {
    instance.dataSourceFactory = dataSourceFactory;
  }

  public static void injectTelephonyManager(
      RetryServerIntentService instance, TelephonyDeviceInfo telephonyManager) {
    instance.telephonyManager = telephonyManager;
  }

  public static void injectPlatformRestrictions(
      RetryServerIntentService instance, PrivacyToggle platformRestrictions) {
    instance.platformRestrictions = platformRestrictions;
  }

  public static void injectClientContext(
      RetryServerIntentService instance, ServiceDescriptor clientContext) {
    instance.clientContext = clientContext;
  }
}

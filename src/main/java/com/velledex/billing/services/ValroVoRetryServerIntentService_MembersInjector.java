/*
 * Dagger members injector for ValroVoRetryServerIntentService. It holds providers for the six
 * fields declared on RetryServerIntentService plus productManagerFactory. injectMembers fills the
 * inherited fields through RetryServerIntentService_MembersInjector's static setters and then sets
 * productManagerFactory with its own setter. Each value is taken from its Provider at injection
 * time and overwrites whatever the field held.
 */
package com.velledex.billing.services;

import dagger.MembersInjector;

import app.account.ServiceDescriptor;
import app.client.Repositories;
import app.billing.ProductManagerFactory;
import app.cache.manager.PrivacyToggle;
import app.cache.config.ConnectionDetailsManager;
import app.preferences.PreferenceService;
import app.agent.TelephonyDeviceInfo;

import javax.inject.Provider;

public final class ValroVoRetryServerIntentService_MembersInjector
    implements MembersInjector<ValroVoRetryServerIntentService> {
  private final Provider<ConnectionDetailsManager> connDetailsManagerProvider;

  private final Provider<PreferenceService> moboSharedPrefsProvider;

  private final Provider<Repositories> dataSourceFactoryProvider;

  private final Provider<TelephonyDeviceInfo> telephonyManagerProvider;

  private final Provider<PrivacyToggle> platformRestrictionsProvider;

  private final Provider<ServiceDescriptor> clientContextProvider;

  /**
   * The only provider for a field declared on the subclass itself; the other six mirror the parent
   * injector's fields.
   */
  private final Provider<ProductManagerFactory> productManagerFactoryProvider;

  /**
   * Parameters arrive in the same order that create passes them.
   */
  public ValroVoRetryServerIntentService_MembersInjector(
      Provider<ConnectionDetailsManager> connDetailsManagerProvider,
      Provider<PreferenceService> moboSharedPrefsProvider,
      Provider<Repositories> dataSourceFactoryProvider,
      Provider<TelephonyDeviceInfo> telephonyManagerProvider,
      Provider<PrivacyToggle> platformRestrictionsProvider,
      Provider<ServiceDescriptor> clientContextProvider,
      Provider<ProductManagerFactory> productManagerFactoryProvider) {
    this.connDetailsManagerProvider = connDetailsManagerProvider;
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    this.dataSourceFactoryProvider = dataSourceFactoryProvider;
    this.telephonyManagerProvider = telephonyManagerProvider;
    this.platformRestrictionsProvider = platformRestrictionsProvider;
    this.clientContextProvider = clientContextProvider;
    this.productManagerFactoryProvider = productManagerFactoryProvider;
  }

  /**
   * Static factory with the constructor's parameter order, the subclass's own provider last.
   */
  public static MembersInjector<ValroVoRetryServerIntentService> create(
      Provider<ConnectionDetailsManager> connDetailsManagerProvider,
      Provider<PreferenceService> moboSharedPrefsProvider,
      Provider<Repositories> dataSourceFactoryProvider,
      Provider<TelephonyDeviceInfo> telephonyManagerProvider,
      Provider<PrivacyToggle> platformRestrictionsProvider,
      Provider<ServiceDescriptor> clientContextProvider,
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

  @Override
  public void injectMembers(ValroVoRetryServerIntentService instance) {
    // Going through the parent's setters keeps a single place that writes each inherited field,
    // and they are called in the same order as in the parent injector's injectMembers.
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
    // Set last; ValroVoRetryServerIntentService.getProductManager calls getOrCreateProductManager
    // on this field right after its component injection returns.
    injectProductManagerFactory(instance, productManagerFactoryProvider.get());
  }

  public static void injectProductManagerFactory(
      ValroVoRetryServerIntentService instance, ProductManagerFactory productManagerFactory) {
    // Plain assignment with no null check, so a null from the provider leaves getProductManager to
    // fail when it dereferences the field.
    instance.productManagerFactory = productManagerFactory;
  }
}

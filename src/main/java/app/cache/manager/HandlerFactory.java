/*
 * Dagger Factory that builds a ServiceStateManager from ten injected providers. The constructor
 * only stores the providers, so no dependency is resolved until get() is called. Each get() call
 * asks every provider for an instance and returns a new ServiceStateManager. The factory itself
 * keeps no built object, so whether dependencies are shared depends on the providers.
 */
package app.cache.manager;

import android.content.Context;

import app.account.ServiceDescriptor;
import app.agent.TelephonyDeviceInfo;
import app.agent.ReportFileProvider;
import app.cache.config.ConnectionDetailsManager;
import app.entity.StorageService;
import app.preferences.PreferenceService;

import agent.console.XmlSerializer;

import data.node.JsonParser;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Implements the raw Factory type, so get() returns Object and callers must cast the result to
 * ServiceStateManager.
 */
public final class HandlerFactory implements Factory {
  public final Provider<Context> contextProvider;

  public final Provider<PreferenceService> preferenceServiceProvider;

  public final Provider<StorageService> storageServiceProvider;

  public final Provider<ConnectionDetailsManager> connectionDetailsManagerProvider;

  public final Provider<TelephonyDeviceInfo> deviceInfoProvider;

  public final Provider<ServiceDescriptor> serviceDescriptorProvider;

  public final Provider<ConnectionStore> connectionStoreProvider;

  public final Provider<JsonParser> jsonParserProvider;

  public final Provider<XmlSerializer> xmlSerializerProvider;

  public final Provider<ReportFileProvider> reportFileProviderProvider;

  /**
   * Parameter order must match the order in which the providers are passed on in get(). Swapping
   * two providers of different types would no longer compile, but swapping ones of the same type
   * would not be caught.
   */
  public HandlerFactory(
      Provider<Context> contextProvider,
      Provider<PreferenceService> preferenceServiceProvider,
      Provider<StorageService> storageServiceProvider,
      Provider<ConnectionDetailsManager> connectionDetailsManagerProvider,
      Provider<TelephonyDeviceInfo> deviceInfoProvider,
      Provider<ServiceDescriptor> serviceDescriptorProvider,
      Provider<ConnectionStore> connectionStoreProvider,
      Provider<JsonParser> jsonParserProvider,
      Provider<XmlSerializer> xmlSerializerProvider,
      Provider<ReportFileProvider> reportFileProviderProvider) {
    this.contextProvider = contextProvider;
    this.preferenceServiceProvider = preferenceServiceProvider;
    this.storageServiceProvider = storageServiceProvider;
    this.connectionDetailsManagerProvider = connectionDetailsManagerProvider;
    this.deviceInfoProvider = deviceInfoProvider;
    this.serviceDescriptorProvider = serviceDescriptorProvider;
    this.connectionStoreProvider = connectionStoreProvider;
    this.jsonParserProvider = jsonParserProvider;
    this.xmlSerializerProvider = xmlSerializerProvider;
    this.reportFileProviderProvider = reportFileProviderProvider;
  }

  @Override
  public Object get() {
    // Java evaluates arguments left to right, so the providers are called in field order. A new
    // ServiceStateManager is created on every call.
    return new ServiceStateManager(
        contextProvider.get(),
        preferenceServiceProvider.get(),
        storageServiceProvider.get(),
        connectionDetailsManagerProvider.get(),
        deviceInfoProvider.get(),
        serviceDescriptorProvider.get(),
        connectionStoreProvider.get(),
        jsonParserProvider.get(),
        xmlSerializerProvider.get(),
        reportFileProviderProvider.get());
  }
}

package app.cache.manager;

import android.content.Context;

import app.account.ServiceDescriptor;
import app.agent.TelephonyDeviceInfo;
import app.agent.ReportFileProvider;
import app.cache.config.ConnectionDetailsManager;
import app.entity.StorageService;
import app.preferences.PreferenceService;

import agent.console.XmlSerializer;

import data.node.JsonParser2;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory that builds a new ServiceStateManager on every get(), resolving each provider at
 * that moment.
 */
public final class HandlerFactory implements Factory {
  public final Provider<Context> contextProvider;

  public final Provider<PreferenceService> storeProvider;

  public final Provider<StorageService> engineProvider;

  public final Provider<ConnectionDetailsManager> settingsProvider;

  public final Provider<TelephonyDeviceInfo> sessionProvider;

  public final Provider<ServiceDescriptor> guardProvider;

  public final Provider<ConnectionStore> handlerProvider;

  public final Provider<JsonParser2> trackerProvider;

  public final Provider<XmlSerializer> configProvider;

  public final Provider<ReportFileProvider> proxyProvider;

  /**
   * Providers are stored, not resolved, so dependencies are created lazily and never at factory
   * construction.
   */
  public HandlerFactory(
      Provider<Context> contextProvider,
      Provider<PreferenceService> storeProvider,
      Provider<StorageService> engineProvider,
      Provider<ConnectionDetailsManager> settingsProvider,
      Provider<TelephonyDeviceInfo> sessionProvider,
      Provider<ServiceDescriptor> guardProvider,
      Provider<ConnectionStore> handlerProvider,
      Provider<JsonParser2> trackerProvider,
      Provider<XmlSerializer> configProvider,
      Provider<ReportFileProvider> proxyProvider) {
    this.contextProvider = contextProvider;
    this.storeProvider = storeProvider;
    this.engineProvider = engineProvider;
    this.settingsProvider = settingsProvider;
    this.sessionProvider = sessionProvider;
    this.guardProvider = guardProvider;
    this.handlerProvider = handlerProvider;
    this.trackerProvider = trackerProvider;
    this.configProvider = configProvider;
    this.proxyProvider = proxyProvider;
  }

  @Override
  public Object get() {
    // Argument order must match the ServiceStateManager constructor; several parameters share
    // broad types, so a swap may still compile.
    return new ServiceStateManager(
        contextProvider.get(),
        storeProvider.get(),
        engineProvider.get(),
        settingsProvider.get(),
        sessionProvider.get(),
        guardProvider.get(),
        handlerProvider.get(),
        trackerProvider.get(),
        configProvider.get(),
        proxyProvider.get());
  }
}

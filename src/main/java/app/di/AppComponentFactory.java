/*
 * Builds a CacheSettingsController for Dagger. The factory holds twenty providers, and each get()
 * call asks every provider for a value in constructor-parameter order, then passes them all to a
 * new controller. Nothing is cached here, so whether two calls share dependencies depends only on
 * how each provider is scoped. Apart from the final provider fields, which the constructor sets
 * once, the class has no state.
 */
package app.di;

import android.content.Context;

import com.velledex.common.config.DataCompressionProxyManager;

import app.agent.CacheStore;
import app.agent.CacheTuner;
import app.cache.config.ConnectionStateManager;
import app.account.ServiceDescriptor;
import app.client.Repositories;
import app.cache.manager.ClientControl;
import app.cache.manager.PrivacyToggle;
import app.cache.manager.ResultCallback;
import app.cache.manager.VpnServiceCallbacks;
import app.network.captiveprobe.DcpTestCallback;
import app.network.captiveprobe.SessionListener;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.preferences.PreferenceStore;
import app.preferences.SurveyPrompter;
import app.cache.files.LastModifiedLookup;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Implements Dagger's Factory so a component can ask for CacheSettingsController. The controller
 * type lives in this package, so it needs no import.
 */
@SuppressWarnings("all")
public final class AppComponentFactory implements Factory<CacheSettingsController> {
  /**
   * Field names differ from the types they carry: this one supplies Context, but the next supplies
   * PreferenceService under the name dataStoreProvider. The controller receives each value by its
   * position in get(), not by name.
   */
  public final Provider<Context> contextProvider;

  public final Provider<PreferenceService> dataStoreProvider;

  public final Provider<PreferenceStore> prefsStoreProvider;

  public final Provider<ConnectionStateManager> remoteConfigProvider;

  public final Provider<DataCompressionProxyManager> dataCompressionProxyProvider;

  public final Provider<Repositories> domainBlacklistSourceProvider;

  public final Provider<CacheTuner> proxyServerProvider;

  public final Provider<DcpTestCallback> statsSourceProvider;

  public final Provider<NetworkPolicy> trafficCounterProvider;

  public final Provider<ClientControl> networkStatusProvider;

  public final Provider<SessionListener> appUsageTrackerProvider;

  public final Provider<ResultCallback> wifiMonitorProvider;

  public final Provider<LastModifiedLookup> cacheStoreProvider;

  public final Provider<CacheStore> proxyStatsProvider;

  public final Provider<MelvinorSettings> screenPolicyProvider;

  public final Provider<VpnServiceCallbacks> dataUsageTrackerProvider;

  public final Provider<ServiceDescriptor> appInfoProvider;

  /**
   * Written fully qualified because app.preferences.PreferenceStore is imported under the same
   * simple name; this provider supplies the app.agent type.
   */
  public final Provider<app.agent.PreferenceStore> notificationHelperProvider;

  public final Provider<PrivacyToggle> preferenceSyncProvider;

  public final Provider<SurveyPrompter> sessionManagerProvider;

  /**
   * Stores each provider without calling it, so building the factory resolves no dependency;
   * values are produced only when get() runs. A null provider is not checked here and would throw
   * NullPointerException in get().
   */
  public AppComponentFactory(Provider<Context> contextProvider,
      Provider<PreferenceService> dataStoreProvider,
      Provider<PreferenceStore> prefsStoreProvider,
      Provider<ConnectionStateManager> remoteConfigProvider,
      Provider<DataCompressionProxyManager> dataCompressionProxyProvider,
      Provider<Repositories> domainBlacklistSourceProvider,
      Provider<CacheTuner> proxyServerProvider, Provider<DcpTestCallback> statsSourceProvider,
      Provider<NetworkPolicy> trafficCounterProvider,
      Provider<ClientControl> networkStatusProvider,
      Provider<SessionListener> appUsageTrackerProvider,
      Provider<ResultCallback> wifiMonitorProvider,
      Provider<LastModifiedLookup> cacheStoreProvider,
      Provider<CacheStore> proxyStatsProvider,
      Provider<MelvinorSettings> screenPolicyProvider,
      Provider<VpnServiceCallbacks> dataUsageTrackerProvider,
      Provider<ServiceDescriptor> appInfoProvider,
      Provider<app.agent.PreferenceStore> notificationHelperProvider,
      Provider<PrivacyToggle> preferenceSyncProvider,
      Provider<SurveyPrompter> sessionManagerProvider) {
    this.contextProvider = contextProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.prefsStoreProvider = prefsStoreProvider;
    this.remoteConfigProvider = remoteConfigProvider;
    this.dataCompressionProxyProvider = dataCompressionProxyProvider;
    this.domainBlacklistSourceProvider = domainBlacklistSourceProvider;
    this.proxyServerProvider = proxyServerProvider;
    this.statsSourceProvider = statsSourceProvider;
    this.trafficCounterProvider = trafficCounterProvider;
    this.networkStatusProvider = networkStatusProvider;
    this.appUsageTrackerProvider = appUsageTrackerProvider;
    this.wifiMonitorProvider = wifiMonitorProvider;
    this.cacheStoreProvider = cacheStoreProvider;
    this.proxyStatsProvider = proxyStatsProvider;
    this.screenPolicyProvider = screenPolicyProvider;
    this.dataUsageTrackerProvider = dataUsageTrackerProvider;
    this.appInfoProvider = appInfoProvider;
    this.notificationHelperProvider = notificationHelperProvider;
    this.preferenceSyncProvider = preferenceSyncProvider;
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public CacheSettingsController get() {
    // Arguments are bound by position to the CacheSettingsController constructor. Adding or
    // reordering a provider therefore means changing the field list, the constructor and this call
    // together. Providers are called left to right; if one throws, the rest are not called and no
    // controller is made.
    return new CacheSettingsController(contextProvider.get(), dataStoreProvider.get(), prefsStoreProvider.get(), remoteConfigProvider.get(), dataCompressionProxyProvider.get(), domainBlacklistSourceProvider.get(), proxyServerProvider.get(), statsSourceProvider.get(), trafficCounterProvider.get(), networkStatusProvider.get(), appUsageTrackerProvider.get(), wifiMonitorProvider.get(), cacheStoreProvider.get(), proxyStatsProvider.get(), screenPolicyProvider.get(), dataUsageTrackerProvider.get(), appInfoProvider.get(), notificationHelperProvider.get(), preferenceSyncProvider.get(), sessionManagerProvider.get());
  }
}

/*
 * Provides a DcpTestThread that resolves seven collaborators, passes false as its start flag and
 * takes the pending reports from an app.agent PreferenceStore as its final argument. Unlike
 * ProxyTestRunner, this factory only builds the task and never calls start or run on it, leaving
 * execution to the receiver. A new task is produced on every get call.
 */
package app.di;

import com.velledex.common.config.DataCompressionProxyManager;

import app.agent.PreferenceStore;
import app.cache.config.ConnectionStateManager;
import app.cache.manager.WifiPrivacyController;
import app.network.captiveprobe.DcpAddressState;
import app.network.captiveprobe.DcpTestThread;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProxyTestTaskFactory implements Factory {
  public final AppModule module;

  public final javax.inject.Provider<ConnectionStateManager> settingsProvider;

  public final javax.inject.Provider<PreferenceService> prefsProvider;

  public final javax.inject.Provider<DcpAddressState> configProvider;

  public final javax.inject.Provider<WifiPrivacyController> proxyConfigProvider;

  public final javax.inject.Provider<DataCompressionProxyManager> proxyManagerProvider;

  public final javax.inject.Provider<NetworkPolicy> compressionProvider;

  /**
   * This PreferenceStore comes from app.agent, a different type from the
   * app.preferences.PreferenceStore injected by the preference factories.
   */
  public final javax.inject.Provider<PreferenceStore> configSourceProvider;

  public ProxyTestTaskFactory(
      AppModule module,
      javax.inject.Provider<ConnectionStateManager> settingsProvider,
      javax.inject.Provider<PreferenceService> prefsProvider,
      javax.inject.Provider<DcpAddressState> configProvider,
      javax.inject.Provider<WifiPrivacyController> proxyConfigProvider,
      javax.inject.Provider<DataCompressionProxyManager> proxyManagerProvider,
      javax.inject.Provider<NetworkPolicy> compressionProvider,
      javax.inject.Provider<PreferenceStore> configSourceProvider) {
    this.module = module;
    this.settingsProvider = settingsProvider;
    this.prefsProvider = prefsProvider;
    this.configProvider = configProvider;
    this.proxyConfigProvider = proxyConfigProvider;
    this.proxyManagerProvider = proxyManagerProvider;
    this.compressionProvider = compressionProvider;
    this.configSourceProvider = configSourceProvider;
  }

  @Override
  public Object get() {
    // Every provider is resolved before construction, so a failing provider throws before any task
    // object exists.
    ConnectionStateManager settings = settingsProvider.get();
    PreferenceService prefs = prefsProvider.get();
    DcpAddressState config = configProvider.get();
    WifiPrivacyController proxyConfig = proxyConfigProvider.get();
    DataCompressionProxyManager proxyManager = proxyManagerProvider.get();
    NetworkPolicy compression = compressionProvider.get();
    PreferenceStore configSource = configSourceProvider.get();
    // The seventh argument sits where ProxyTestRunner passes startImmediately, fixed here to
    // false. getPendingReports is evaluated once, when the task is provided.
    return Preconditions.checkNotNull(
        new DcpTestThread(settings, prefs, config, proxyConfig, proxyManager, compression, false, configSource.getPendingReports()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

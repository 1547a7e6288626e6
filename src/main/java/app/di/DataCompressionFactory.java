/*
 * Dagger factory for the data compression proxy handler. Each get() pulls one value from each of
 * six providers and passes them to AppModule.provideDataCompressionProxyHandler. It throws if the
 * module returns null. Whether callers share an instance depends on those providers and on the
 * module, since this factory caches nothing.
 */
package app.di;

import com.velledex.common.config.DataCompressionProxyManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import app.cache.config.ConnectionStateManager;
import app.network.captiveprobe.DcpAddressState;
import app.network.captiveprobe.DcpTestCallback;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;

@SuppressWarnings("rawtypes")
public final class DataCompressionFactory implements Factory {
  public final AppModule module;

  /**
   * Field names do not match their provided types: dcpConfigProvider yields
   * ConnectionStateManager, managerProvider DcpAddressState, settingsProvider DcpTestCallback and
   * clockProvider NetworkPolicy.
   */
  public final Provider<ConnectionStateManager> dcpConfigProvider;

  public final Provider<PreferenceService> preferencesProvider;

  public final Provider<DcpAddressState> managerProvider;

  public final Provider<DcpTestCallback> settingsProvider;

  public final Provider<DataCompressionProxyManager> dcpManagerProvider;

  public final Provider<NetworkPolicy> clockProvider;

  public DataCompressionFactory(AppModule module,
      Provider<ConnectionStateManager> dcpConfigProvider,
      Provider<PreferenceService> preferencesProvider,
      Provider<DcpAddressState> managerProvider,
      Provider<DcpTestCallback> settingsProvider,
      Provider<DataCompressionProxyManager> dcpManagerProvider,
      Provider<NetworkPolicy> clockProvider) {
    this.module = module;
    this.dcpConfigProvider = dcpConfigProvider;
    this.preferencesProvider = preferencesProvider;
    this.managerProvider = managerProvider;
    this.settingsProvider = settingsProvider;
    this.dcpManagerProvider = dcpManagerProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public Object get() {
    // The argument order must match the module method's parameter order: connection state,
    // preferences, address state, test callback, proxy manager and then network policy.
    return Preconditions.checkNotNull(
        module.provideDataCompressionProxyHandler(dcpConfigProvider.get(), preferencesProvider.get(), managerProvider.get(), settingsProvider.get(), dcpManagerProvider.get(), clockProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

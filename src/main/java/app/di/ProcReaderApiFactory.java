/*
 * Builds the UidResolver exposed as ProxyServer and, as a side effect, sets up per-app statistics.
 * It probes the proc reader, creates a StatsByAppHandler for the STATS_BY_APP preference,
 * registers that handler with the ResponseListener and writes the global
 * DataUsageAggregator.statsByApp flag. Each get() call registers a further handler and rewrites
 * that flag.
 */
package app.di;

import android.content.pm.PackageManager;
import android.util.Log;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.datausage.DataUsageAggregator;
import com.velledex.proxyserver.stats.ProcFileHelper;
import com.velledex.utilities.MelvinorPreference;

import app.agent.ResponseListener;
import app.network.captiveprobe.ProxyServer;
import app.proxy.usage.UidResolver;
import app.preferences.PreferenceService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class ProcReaderApiFactory implements Factory<ProxyServer> {
  public final AppModule module;

  public final Provider<ResponseListener> prefsProvider;

  public final Provider<PreferenceService> sessionProvider;

  public final Provider<ContextHolder> helperProvider;

  public ProcReaderApiFactory(AppModule module, Provider<ResponseListener> prefsProvider,
      Provider<PreferenceService> sessionProvider, Provider<ContextHolder> helperProvider) {
    this.module = module;
    this.prefsProvider = prefsProvider;
    this.sessionProvider = sessionProvider;
    this.helperProvider = helperProvider;
  }

  @Override
  public ProxyServer get() {
    AppModule module = this.module;
    ResponseListener networkMonitor = prefsProvider.get();
    PreferenceService dataStore = sessionProvider.get();
    ContextHolder helper = helperProvider.get();
    Map<Integer, String> procReaderSystemProcesses = MoboConfigInstance.get().getGlobal()
        .getProcReaderSystemProcesses();
    boolean useProcReader = MoboConfigInstance.get().getGlobal().isUseProcReader();
    boolean readerFailed;
    try {
      // throws an Error when the proc stats reader cannot be used
      ProcFileHelper.findUid(99999);
      readerFailed = false;
    } catch (Error e) {
      ContextHolder.LOG.error("Error initializing stat source reader, will turn off.", e);
      DataUsageAggregator.statsByApp = false;
      readerFailed = true;
      useProcReader = false;
    }
    PackageManager packageManager = helper.context.getPackageManager();
    // The resolver receives readerFailed and the possibly cleared useProcReader, so a failed probe
    // reaches it.
    UidResolver procReader = new UidResolver(helper.context, packageManager, procReaderSystemProcesses, readerFailed, useProcReader);
    MelvinorPreference preference = MelvinorPreference.STATS_BY_APP;
    StatsByAppHandler listener = new StatsByAppHandler(module, preference.getKey(), dataStore, procReader);
    preference.getKey();
    // The stored preference then sets the statsByApp flag, unless the probe failed above.
    boolean statsByApp = !readerFailed && listener.preferences.getBoolean(preference);
    Log.w("SharedPreferences", "ProcReader: " + statsByApp);
    // The same value drives store compression and the global flag. If the probe succeeded and the
    // stored preference is true, both become true; a failed probe gives false whatever is stored.
    listener.statsStore.setCompression(statsByApp);
    DataUsageAggregator.statsByApp = statsByApp;
    // The handler is registered only after the initial value has been applied above.
    networkMonitor.onStart(listener);
    AppModule.LOGGER.debug("provideProcReaderAPI: {}", procReader.toString());
    return Preconditions.checkNotNull(procReader, "Cannot return null from a non-@Nullable @Provides method");
  }
}

/*
 * A Dagger factory for CacheTuner that returns the injected BandwidthManager itself rather than
 * building a new object. On each get() it takes one instance from each provider and builds a
 * ConfigYmlUpdateHandler around the module and bandwidth manager. It pushes the current global
 * config into that handler's store, then registers the handler and an InstallRemoveLogHandler with
 * the ResponseListener.
 */
package app.di;

import android.util.Log;

import app.agent.CacheTuner;
import app.agent.ResponseListener;
import app.cache.handler.BandwidthManager;
import app.preferences.PreferenceService;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

import javax.inject.Provider;

public final class BitrateManagerFactory implements Factory<CacheTuner> {
    public final AppModule module;
    public final Provider<ResponseListener> responseListenerProvider;
    public final Provider<PreferenceService> preferenceServiceProvider;
    public final Provider<BandwidthManager> bandwidthManagerProvider;

    public BitrateManagerFactory(AppModule module, Provider<ResponseListener> responseListenerProvider, Provider<PreferenceService> preferenceServiceProvider, Provider<BandwidthManager> bandwidthManagerProvider) {
        this.module = module;
        this.responseListenerProvider = responseListenerProvider;
        this.preferenceServiceProvider = preferenceServiceProvider;
        this.bandwidthManagerProvider = bandwidthManagerProvider;
    }

    @Override
    public CacheTuner get() {
        AppModule appModule = this.module;
        ResponseListener responseListener = this.responseListenerProvider.get();
        PreferenceService preferenceService = this.preferenceServiceProvider.get();
        BandwidthManager bandwidthManager = this.bandwidthManagerProvider.get();
        Objects.requireNonNull(appModule);
        ConfigYmlUpdateHandler configYmlUpdateHandler = new ConfigYmlUpdateHandler(appModule, bandwidthManager);
        // Apply the current configuration right away before listening for updates
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        Log.w("MoboConfig", "Received YML update");
        // The handler's store is seeded from the current global config before the handler is
        // registered, so it does not start empty while it waits for the first update event.
        configYmlUpdateHandler.configStore.applyConfig(global);
        responseListener.onStart(configYmlUpdateHandler);
        // The second handler is built from the same module and bandwidth manager, so both
        // registered handlers act on the instance this method returns.
        responseListener.onStart(new InstallRemoveLogHandler(appModule, bandwidthManager));
        AppModule.logger.debug("provideBitrateManager: {}", bandwidthManager.toString());
        // The object handed out is the same BandwidthManager the two handlers were built with,
        // exposed through its CacheTuner type.
        return (CacheTuner) Preconditions.checkNotNull(bandwidthManager, "Cannot return null from a non-@Nullable @Provides method");
    }
}

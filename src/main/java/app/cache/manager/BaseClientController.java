/*
 * Owns the client's single cache manager and guards it with one lock. initialize creates the
 * manager through the subclass's resume and initCacheEngine, or refreshes the config of the one
 * already held. getStatus reads it, and applyConfig detaches and clears it. setRunning adds
 * shutdown times to a bounded history in preferences and then stops the tunnel callback. The
 * constructor checks the bonding policy and registers a TrialConfigCallback with the global
 * config, so trial config updates come back through this controller's lifecycle and trialManager
 * fields.
 */
package app.cache.manager;

import com.velledex.cacheengine.manager.ClientController;
import com.velledex.cacheengine.manager.InitializationException;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.account.ServiceDescriptor;
import app.agent.TelephonyDeviceInfo;
import data.node.JsonParser;
import app.agent.ResponseListener;
import app.agent.QuotaTracker;
import app.di.MelvinorSettings;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.client.DatabaseAccessor;
import app.client.Repositories;
import app.client.SchemaAccessorApi;
import app.entity.StorageService;
import app.network.captiveprobe.DcpTestCallback;
import app.preferences.Callback;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.preferences.SurveyManager;
import app.timing.ShutdownTimeHistory;
import app.timing.TimeHistory;
import datausage.store.BlacklistDao;
import datausage.store.SyncCallback;
import agent.console.ConnectionState;
import agent.console.ControlMessageSender;
import agent.console.MmcIntervals;
import agent.console.PostLogScheduler;

public abstract class BaseClientController implements ClientController {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ClientController.class.getSimpleName());
    /**
     * Guards every read and write of manager. initialize holds it for the whole creation, so two
     * callers cannot both create a manager.
     */
    public final Object managerLock = new Object();
    /**
     * Null until initialize succeeds, and null again after applyConfig. Other threads should read
     * it through getStatus.
     */
    public CacheManager manager;

    public final PreferenceService preferences;
    public final ConnectionStateManager configStore;
    public final ConnectionDetailsManager factory;
    public final SchemaAccessorApi connectionMonitor;
    public final ResponseListener managerRegistry;
    public final BlacklistDao eventRecorder;
    public final QuotaTracker networkInfo;
    public final JsonParser featureFlags;
    public final VpnServiceCallbacks callbacks;
    public final MelvinorSettings lifecycle;
    public final StorageService preferencesProvider;
    public final SyncCallback notifier;
    public final Repositories dataSource;
    public final NetworkPolicy diagnostics;
    public final ConnectionState storage;
    public final ConnectionStore scheduler;
    public final ServiceDescriptor classResolver;
    public final DcpTestCallback vpnTunnel;
    public final DatabaseAccessor usageTracker;
    public final TelephonyDeviceInfo statsReporter;
    public final ControlMessageSender trafficCounter;
    public final PostLogScheduler alarmController;
    public final MmcIntervals bondingState;
    public final CacheManagerControl state;

    public final SurveyManager trialManager;

    public BaseClientController(
            ConnectionStateManager configStore,
            ConnectionState storage,
            ServiceDescriptor classResolver,
            PreferenceService preferences,
            ConnectionStore scheduler,
            StorageService preferencesProvider,
            TelephonyDeviceInfo statsReporter,
            Repositories dataSource,
            DatabaseAccessor usageTracker,
            DcpTestCallback vpnTunnel,
            ConnectionDetailsManager factory,
            BlacklistDao eventRecorder,
            SchemaAccessorApi connectionMonitor,
            ResponseListener managerRegistry,
            CacheManagerControl state,
            SyncCallback notifier,
            JsonParser featureFlags,
            NetworkPolicy diagnostics,
            QuotaTracker networkInfo,
            ControlMessageSender trafficCounter,
            PostLogScheduler alarmController,
            MmcIntervals bondingState,
            VpnServiceCallbacks callbacks,
            MelvinorSettings lifecycle,
            SurveyManager trialManager
    ) {
        this.configStore = configStore;
        this.storage = storage;
        this.classResolver = classResolver;
        this.preferences = preferences;
        this.scheduler = scheduler;
        this.preferencesProvider = preferencesProvider;
        this.statsReporter = statsReporter;
        this.dataSource = dataSource;
        this.usageTracker = usageTracker;
        this.vpnTunnel = vpnTunnel;
        this.factory = factory;
        this.eventRecorder = eventRecorder;
        this.connectionMonitor = connectionMonitor;
        this.managerRegistry = managerRegistry;
        this.state = state;
        this.notifier = notifier;
        this.featureFlags = featureFlags;
        this.diagnostics = diagnostics;
        this.networkInfo = networkInfo;
        this.trafficCounter = trafficCounter;
        this.alarmController = alarmController;
        this.bondingState = bondingState;
        this.callbacks = callbacks;
        this.lifecycle = lifecycle;
        this.trialManager = trialManager;

        // Runs at construction, so the policy is checked even if no config update ever arrives.
        lifecycle.validateBondingPolicy();
        // The registered callback later reads lifecycle and trialManager, so this call must stay
        // after those fields are assigned.
        MoboConfigInstance.get(new TrialConfigCallback(this));
    }

    @Override
    public CacheManager getStatus() {
        // Returns null when no manager is active, so callers must check the result.
        synchronized (managerLock) {
            return manager;
        }
    }

    @Override
    public void disconnect() {
        // Passes true, so a disconnect also stores LAST_SHUTDOWN_TIMESTAMP, extends the shutdown
        // history and stops the tunnel callback.
        setRunning(true);
    }

    /**
     * Creates and initializes the manager, or refreshes the configuration of the existing one.
     *
     * @return True if a manager is active, false if initialization failed.
     */
    @Override
    public boolean initialize(final DormancyController dormancyController, final Callback<MoboConfig> configGetter, final Callback<Void> onCompleteListener, Callback<InitializationException> onErrorListener, int connectionType) {
        synchronized (managerLock) {
            CacheManager current = manager;
            if (current == null) {
                // resume is the subclass factory. Its result must be an AbstractCacheManager, or
                // the casts below throw ClassCastException.
                CacheManager created = resume();
                ((AbstractCacheManager) created).debugEnabled = true;
                try {
                    final Class<?> notificationActivityType = classResolver.getTaskClass();
                    ((AbstractCacheManager) created).initCacheEngine(dormancyController, configGetter, null, notificationActivityType, connectionType);
                    // Assigned only after initCacheEngine returns. A failed start therefore leaves
                    // manager null, and the method returns false.
                    manager = created;
                } catch (InitializationException e) {
                    LOG.warn("Error initializing Manager: " + e);
                } catch (RuntimeException e) {
                    LOG.warn("Error initializing Manager: " + e);
                }
                // Runs after the try whether or not initialization succeeded, and hands the
                // created instance to the registry.
                managerRegistry.onStart(created);
            } else {
                // An existing manager is kept and only refetches its config, using the same
                // dormancy controller, config source and connection type.
                current.fetchConfig(dormancyController, configGetter, null, classResolver.getTaskClass(), connectionType);
            }
            // True when a manager is held: either one was just created successfully or one already
            // existed.
            return manager != null;
        }
    }

    @Override
    public void setRunning(boolean shouldDeactivate) {
        LOG.debug("recordShutdown");
        if (shouldDeactivate) {
            // Only a deactivating call stores the last shutdown timestamp. The history below is
            // updated on every call.
            preferences.putLong(MelvinorPreference.LAST_SHUTDOWN_TIMESTAMP, System.currentTimeMillis());
        }
        int shutdownFrequencyDisableThreshold = MoboConfigInstance.get().getGlobal().getShutdownFrequencyDisableThreshold();
        ShutdownTimeHistory.shutdownLogger.warn("onShutdown: {}", System.currentTimeMillis());
        TimeHistory history = new ShutdownTimeHistory(preferences);
        long shutdownTime = System.currentTimeMillis();
        TimeHistory.logger.warn("adding initTime: {}", shutdownTime);
        history.times.add(shutdownTime);
        // Keep only the most recent shutdown times
        while (history.times.size() > shutdownFrequencyDisableThreshold) {
            history.times.pollFirst();
        }
        // Persists the trimmed history as strings under SHUTDOWN_TIMES, replacing the stored set.
        history.preferences.putStringSet(MelvinorPreference.SHUTDOWN_TIMES, history.timesAsStrings());
        // The tunnel callback is stopped only after the history has been saved.
        vpnTunnel.onStop();
    }

    @Override
    public void applyConfig(final DormancyController dormancyController) {
        final CacheManager oldManager;
        // The manager is detached under the lock, but onDone and clear run outside it, so a slow
        // teardown does not block getStatus or initialize. A second call finds null and does
        // nothing.
        synchronized (managerLock) {
            oldManager = manager;
            manager = null;
        }

        if (oldManager != null) {
            managerRegistry.onDone(oldManager);
            oldManager.clear();
        }
    }

    /**
     * Subclass factory for a new manager. initialize calls it while holding managerLock.
     */
    public abstract CacheManager resume();

    @Override
    public String getName() {
        // Joins the store's service, network, bonding and tunnel states, in that order and without
        // separators, into one string.
        String serviceType = "";
        serviceType += scheduler.getServiceState();
        serviceType += scheduler.getNetworkState();
        serviceType += scheduler.getBondingState();
        serviceType += scheduler.getTunnelState();
        return serviceType;
    }
}

/*
 * Provides the base lifecycle for the cache manager. initCacheEngine builds the preference,
 * account, statistics, data-usage and connection objects once; createCache then lazily builds a
 * single CacheEngine from them; fetchConfig refreshes configuration and restart tracking on an
 * initialized manager; and clear tears everything down. The initialized and shutDown flags,
 * guarded by stateLock, make the order one-way: initialize, then any number of createCache,
 * getSettings and fetchConfig calls, then clear, after which nothing initializes again.
 * onInitialized counts starts that follow an unrecorded shutdown in a new process and disables the
 * client when too many fall within the configured period. Subclasses supply failure reporting,
 * tethering restriction, MMC setup and client disabling, and must be MmcServiceController
 * instances, because initialization casts this to reach appContext.
 */
package app.cache.manager;

import android.content.res.Resources;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.domainblacklist.DomainBlacklist;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.manager.InitializationException;
import com.velledex.common.cache.authentication.AccountManagerLookup;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.manager.ServiceType;
import com.velledex.common.manager.statistics.StatisticResult;
import com.velledex.logger.LogLevel;
import com.velledex.manager.datausage.DataUsageAggregator;
import com.velledex.manager.datausage.DataUsageAggregatorIntermediate;
import com.velledex.manager.datausage.intermediate.DataUsageIntermediateStorage;
import com.velledex.manager.statistics.StatisticsSummarizer;
import com.velledex.utilities.DebugMode;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import app.agent.BaseCacheUsage;
import app.agent.CacheStore;
import app.agent.DynamicCacheAllocator;
import app.agent.TelephonyDeviceInfo;
import app.agent.AgentUtils;
import app.agent.QuotaTracker;
import app.agent.ReportFileProvider;
import app.agent.ResponseListener;
import agent.commands.AccountStore;
import agent.commands.TaskHost;
import agent.console.ConnectionState;
import agent.console.StatisticsCollector;
import agent.console.ControlMessageSender;
import agent.console.MmcCommunicationTask;
import agent.console.MmcIntervals;
import agent.console.PostLogScheduler;
import agent.console.XmlSerializer;
import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import app.billing.product.BillingMethodProvider;
import app.cache.handler.CacheEngine;
import app.cache.handler.ProxyContext;
import app.cache.base.AbstractCacheHandler;
import app.cache.config.CacheFileProvider;
import app.cache.config.CacheKeySet;
import app.cache.config.CacheRequestRegistry;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.timing.UnexpectedInitTimes;
import app.cache.stats.CacheStatsFactory;
import app.cache.stats.CacheStatsSession;
import app.di.DirectoryReaderFactoryImpl;
import app.di.MelvinorSettings;
import app.di.WifiUtils;
import app.core.common.BuildFlags;
import app.preferences.Callback;
import app.preferences.ConfigHolder;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceService;
import app.cache.files.LastModifiedLookup;
import app.network.captiveprobe.DcpTestCallback;
import app.network.captiveprobe.RequestRouter;
import app.proxy.usage.RequestStatsReporter;
import data.node.JsonParser;
import datausage.store.BlacklistDao;
import datausage.store.SyncCallback;
import org.apache.commons.lang3.StringUtils;
import app.account.match.AccountMatchMarker;
import app.account.match.CachedIdsResetListener;
import app.account.match.UrlCache;
import app.entity.StorageService;
import app.client.DatabaseAccessor;
import app.client.Repositories;
import app.client.SchemaAccessorApi;
import app.client.Sync;
import app.cache.CacheDirectories;
import app.cache.LazyPreferences;
import app.cache.PreferencesProvider;
import app.account.ServiceDescriptor;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;

public abstract class AbstractCacheManager implements CacheManager {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(CacheManager.class.getSimpleName());

    /**
     * Monitor guarding initialized, shutDown and cacheEngine. getSettings, createCache,
     * initCacheEngine, fetchConfig and clear lock it, and the helpers onInitialized,
     * configureDataUsageAggregator, updateMoboConfig and uninitializeCacheEngine are called here
     * only from inside those locked sections.
     */
    public final Object stateLock = new Object();

    public final StorageService objectManagerProvider;
    public final Repositories cacheStatisticsSource;
    public final TelephonyDeviceInfo tetheringListenerSource;
    public final DatabaseAccessor cacheDataSource;
    public final DcpTestCallback statsSource;
    public final ConnectionDetailsManager connectionDetails;
    public final ConnectionStateManager connectionManager;
    public final PreferenceService preferences;
    public final NetworkPolicy handlerHelper;
    public final ConnectionState connectionState;
    public final QuotaTracker serverQuotaManager;
    public final ControlMessageSender dataUsageConfig;
    public final PostLogScheduler statisticsConfig;
    public final ConnectionStore connectionStore;

    public final CacheManagerControl prefsUpdater;
    public final CacheFileProvider cacheProperties;
    public final ReportFileProvider reportFileProvider;
    public final MmcIntervals dataUsageQuota;
    public final VpnServiceCallbacks shutdownHelper;

    public final ServiceDescriptor serviceDescriptor;
    /**
     * Except for cacheHandler, these stay null until initCacheEngine assigns them, either directly
     * or through updateMoboConfig and onInitialized. createCache passes most of them straight into
     * the CacheEngine, which is why it refuses to run before initialization.
     */
    public DynamicCacheAllocator cacheUsageManager;
    public Sync cacheStorage;
    public StatisticsCollector statisticsCollector;
    public PreferencesProvider preferencesObjectManager;
    public Callback<MoboConfig> moboConfigCallback;
    public MmcCommunicationTask dataUsageTracker;
    public Callback<Void> unexpectedInitCallback;
    public CachedIdsResetListener accountLookupHelper;
    public AccountManager accountManager;
    public AccountMatchMarker accountManagerLookup;
    public AbstractCacheHandler cacheHandler;

    public final CacheStore baseCacheUsage;
    public XmlSerializer xmlSerializer;
    /**
     * Set at the start of initCacheEngine and used by configureDataUsageAggregator to start the
     * reporter. fetchConfig rejects any other instance, and clear stops it and then sets it to
     * null.
     */
    public DormancyController statHandler;

    /**
     * Passed to ManagerRestartTracker. Only when it is true does an unexpected start record the
     * current time in the list that is counted against the disable threshold.
     */
    public boolean debugEnabled = true;
    public final Random random;

    public final ResponseListener eventBus;
    public final EventSubscriber configSubscriber;
    public final MelvinorSettings appSettings;
    public final ClientControl clientControl;
    public final BillingMethodProvider billingProvider;
    public final SyncCallback tetheringCallbackHolder;
    public final BlacklistDao domainBlacklist;
    public final SchemaAccessorApi domainBlacklistSource;
    public final JsonParser sessionTracker;

    /**
     * initialized is set only as the last step of a successful initCacheEngine, and shutDown only
     * by clear. Neither is ever reset, so a manager that has been shut down cannot be initialized
     * again.
     */
    public boolean shutDown;
    public boolean initialized;
    /**
     * Holds the single engine that createCache creates lazily. Later createCache calls return it
     * unchanged, and clear uninitializes it and then sets it back to null.
     */
    public ProxyContext cacheEngine;

    /**
     * Only stores dependencies and builds the config subscriber; nothing is started or registered
     * until initCacheEngine runs.
     */
    public AbstractCacheManager(
            ConnectionStateManager connectionManager,
            ConnectionState connectionState,
            ServiceDescriptor serviceDescriptor,
            PreferenceService preferences,
            NetworkPolicy handlerHelper,
            ConnectionStore connectionStore,
            StorageService objectManagerProvider,
            TelephonyDeviceInfo tetheringListenerSource,
            Repositories cacheStatisticsSource,
            DatabaseAccessor cacheDataSource,
            DcpTestCallback statsSource,
            ConnectionDetailsManager connectionDetails,
            Random random,
            ResponseListener eventBus,
            CacheFileProvider cacheProperties,
            CacheManagerControl prefsUpdater,
            SyncCallback tetheringCallbackHolder,
            JsonParser sessionTracker,
            QuotaTracker serverQuotaManager,
            ControlMessageSender dataUsageConfig,
            PostLogScheduler statisticsConfig,
            MmcIntervals dataUsageQuota,
            BlacklistDao domainBlacklist,
            SchemaAccessorApi domainBlacklistSource,
            VpnServiceCallbacks shutdownHelper,
            AbstractCacheHandler cacheHandler,
            CacheStore baseCacheUsage,
            XmlSerializer xmlSerializer,
            ReportFileProvider reportFileProvider,
            MelvinorSettings appSettings,
            ClientControl clientControl,
            BillingMethodProvider billingProvider) {
        this.connectionManager = connectionManager;
        this.connectionState = connectionState;
        this.serviceDescriptor = serviceDescriptor;
        this.preferences = preferences;
        this.handlerHelper = handlerHelper;
        this.connectionStore = connectionStore;
        this.objectManagerProvider = objectManagerProvider;
        this.tetheringListenerSource = tetheringListenerSource;
        this.cacheStatisticsSource = cacheStatisticsSource;
        this.cacheDataSource = cacheDataSource;
        this.statsSource = statsSource;
        this.connectionDetails = connectionDetails;
        this.domainBlacklist = domainBlacklist;
        this.domainBlacklistSource = domainBlacklistSource;
        this.random = random;
        this.eventBus = eventBus;
        this.cacheProperties = cacheProperties;
        this.prefsUpdater = prefsUpdater;
        this.tetheringCallbackHolder = tetheringCallbackHolder;
        this.sessionTracker = sessionTracker;
        this.serverQuotaManager = serverQuotaManager;
        this.dataUsageConfig = dataUsageConfig;
        this.statisticsConfig = statisticsConfig;
        this.dataUsageQuota = dataUsageQuota;
        this.shutdownHelper = shutdownHelper;
        this.cacheHandler = cacheHandler;
        this.baseCacheUsage = baseCacheUsage;
        this.xmlSerializer = xmlSerializer;
        // Turns each config event into a tethering restriction: setTetheringRestriction(false)
        // when the global config allows tethering, and true otherwise. It is registered on
        // eventBus during initialization and removed first thing in clear.
        this.configSubscriber = new EventSubscriber() {
            @Override
            public void handleEvent(ConfigHolder event) {
                if (event.config.getGlobal().isAllowTethering())
                    AbstractCacheManager.this.setTetheringRestriction(false);
                else
                    AbstractCacheManager.this.setTetheringRestriction(true);
            }
        };
        this.reportFileProvider = reportFileProvider;
        this.appSettings = appSettings;
        this.clientControl = clientControl;
        this.billingProvider = billingProvider;
    }

    /**
     * Logs a warning and returns null before initialization or after clear, so callers must handle
     * null. Otherwise it returns the allocator built by initCacheEngine.
     */
    @Override
    public DynamicCacheAllocator getSettings() {
        synchronized (this.stateLock) {
            if (!this.initialized) {
                LOG.warn("Manager not initialized.");
                return null;
            } else if (this.shutDown) {
                LOG.warn("Manager already shut down.");
                return null;
            } else {
                return this.cacheUsageManager;
            }
        }
    }

    /**
     * Builds the engine at most once: if one already exists it is returned and every argument is
     * ignored, including pid and trafficMonitoring. It throws FileNotFoundException, not
     * IllegalStateException, when called before initCacheEngine or after clear.
     */
    @Override
    public ProxyContext createCache(Integer clientId, int pid, boolean paused, boolean trafficMonitoring, String connectionType, String profileSelectedManually, LastModifiedLookup mimeTypeLookup, CacheStatsFactory statsSourceListener) throws FileNotFoundException, AlreadyExistsException {
        synchronized (this.stateLock) {
            if (!this.initialized) {
                throw new FileNotFoundException("Manager not initialized.");
            } else if (this.shutDown) {
                throw new FileNotFoundException("Manager shut down");
            } else if (this.cacheEngine != null) {
                return this.cacheEngine;
            } else {
                // These connection settings are written only by the first call, the one that
                // creates the engine.
                this.connectionManager.pid = pid;
                this.connectionManager.enabled = trafficMonitoring;
                this.connectionManager.connectionSubType = profileSelectedManually;

                // A null clientId selects the log file suffix. Debug builds add the pid, so pid
                // 4321 gives cache_pid4321, while other builds use plain cache.
                if (clientId == null) {
                    if (BuildFlags.DEBUG) {
                        MoboLogger.INSTANCE.setSuffix("cache_pid" + Integer.toString(this.connectionManager.pid));
                    } else {
                        MoboLogger.INSTANCE.setSuffix("cache");
                    }
                }

                LOG.debug("initialize entered");
                LOG.debug("mobo_runtime_dir=" + MoboPaths.BIN_DIR);
                CacheDirectories.ensureDirectory();
                LOG.warn("CacheDir = " + CacheDirectories.getRootDirectory());

                // A failure to get the non-mobolized account is only logged.
                // connectionManager.account then keeps its previous value and engine creation
                // continues.
                try {
                    this.connectionManager.account = this.accountManager.getNonMobolizedAccount();
                } catch (Exception e) {
                    LOG.error("Error creating Non-mobolized account, ignoring: " + e.getMessage());
                }

                MoboConfigInstance.get(this.accountLookupHelper);

                CacheEngine cacheEngine =
                        new CacheEngine(
                                this.connectionManager, this.accountManager, this.accountManagerLookup, this.preferencesObjectManager, this.cacheStorage,
                                this.cacheUsageManager, this.cacheProperties, this.accountLookupHelper, new CacheKeySet(), this.statisticsCollector, this.random,
                                this.preferences, this.serviceDescriptor, mimeTypeLookup, this.statisticsConfig, statsSourceListener, this.baseCacheUsage);
                this.cacheEngine = cacheEngine;

                // Reporting starts only on the path that creates the engine, so returning an
                // existing engine never starts it twice.
                cacheEngine.startStatisticsReporting();
            }

            return this.cacheEngine;
        }
    }

    /**
     * Runs the one-time setup under stateLock. A second call after success, or any call after
     * clear, returns silently, so configuration changes must go through fetchConfig instead.
     * Because initialized is set only at the very end, a call that throws leaves it false and a
     * later call runs the setup again.
     */
    public void initCacheEngine(
            DormancyController statHandler,
            Callback<MoboConfig> moboConfigChangeCallback,
            Callback<Void> unexpectedInitializationNotificationCallback,
            Class<?> serviceClass,
            int pid) {
        try {
            Resources resources;
            synchronized (this.stateLock) {
                if (this.initialized || this.shutDown)
                    return;

                // *** Initialize variables and statics. ***

                // Initialize basic variables.
                LOG.warn(AgentUtils.memoryReport());
                // Stored first because configureDataUsageAggregator starts its reporter through
                // this field and fetchConfig compares against it.
                this.statHandler = statHandler;

                // Force disable check.
                boolean disabled = this.preferences.getBoolean(MelvinorPreference.MMC_CLIENT_DISABLED);
                // A disable flag from the MMC stops initialization. disableClient is told this is
                // not an init-time disable, and the unchecked exception thrown here reaches
                // reportInitFailure through the catch blocks at the end.
                if (disabled) {
                    this.disableClient("Client disabled due to instructions from the MMC", false);
                    throw new InitializationException("initCacheEngine... Client disabled by the MMC");
                }

                // Initialize DebugMode.
                RequestRouter.debugMode = DebugMode.values()[Integer.parseInt(this.preferences.getString(MelvinorPreference.DEBUG_MODE))];

                /**
                 * Copy embedded YAML file if necessary
                 */
                resources = ((MmcServiceController) this).appContext.getResources();
                // Just above, DEBUG_MODE must hold a numeric index into DebugMode.values(); any
                // other value throws and fails initialization. Here the embedded YAML is first
                // copied with the last argument false. Only if reading the global config then
                // throws IllegalStateException is the copy repeated with true.
                CacheUtilities.moveAssetToDirectory(resources, this.preferences.getString(MelvinorPreference.EMBEDDED_YML_FILENAME), CacheUtilities.g_yamlPath, false);
                try {
                    MoboConfigInstance.get().getGlobal();
                } catch (IllegalStateException e) {
                    CacheUtilities.moveAssetToDirectory(resources, this.preferences.getString(MelvinorPreference.EMBEDDED_YML_FILENAME), CacheUtilities.g_yamlPath, true);
                }

                // Enable tethering listening.
                this.eventBus.onStart(this.configSubscriber);

                // If BIN_DIR is invalid, set things up accordingly.
                MoboPaths binDir = MoboPaths.BIN_DIR;
                // Config events reach setTetheringRestriction from the registration just above. A
                // BIN_DIR that is null or shorter than five characters, such as /bin with four, is
                // treated as unset, and the paths are rebuilt from the app context and the
                // SAVE_TO_SDCARD preference.
                if ((binDir == null) || (binDir.toString().length() < 5)) {
                    LOG.debug("MoboPaths.BIN_DIR is null, reseting values");
                    CacheUtilities.setMoboPaths(((MmcServiceController) this).appContext, this.preferences.getBoolean(MelvinorPreference.SAVE_TO_SDCARD));
                }

                // Read the current log level.
                LogLevel logLevel = MoboLogger.INSTANCE.getLogLevel();

                this.statsSource.onReset();

                // Initialize our wrapper which checks for unexpected initializations.
                this.onInitialized(unexpectedInitializationNotificationCallback, pid);

                // The timestamp is cleared only after onInitialized, just above, has read it. A
                // stored -1 together with a new pid is what marks a start as unexpected, so
                // clearing it before that read would make every start in a new process look
                // unexpected.
                this.preferences.putLong(MelvinorPreference.LAST_SHUTDOWN_TIMESTAMP, -1L);
                LOG.debug("Cleared lastShutdownTime");

                // Check for and handle an unexpected shutdown.
                String reason = this.preferences.getString(MelvinorPreference.UNEXPECTED_SHUTDOWN_REASON);
                // A non-empty stored reason is reported only in developer mode and is then
                // cleared, so only one start ever handles each reason.
                if (!reason.isEmpty()) {
                    if (this.preferences.isDeveloperMode()) {
                        this.shutdownHelper.updateFlags(12, "Unexpected shutdown detected", reason, true, true);
                    }
                    this.preferences.putString(MelvinorPreference.UNEXPECTED_SHUTDOWN_REASON, "");
                }

                // Read in global default flag for DCP Forwarding
                boolean dcpForwarding = MoboConfigInstance.get().getGlobal().getDcpForwardingEnabledDefaultUserSetting();

                // Read in the duplicate response preference
                boolean dupResponse;
                if (this.preferences.hasPreference(MelvinorPreference.DUPLICATE_RESPONSE)) {
                    dupResponse = this.preferences.getBoolean(MelvinorPreference.DUPLICATE_RESPONSE);
                } else {
                    dupResponse = this.preferences.getBoolean(MelvinorPreference.DUPLICATE_RESPONSE);
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug("MoboPaths.BIN_DIR: " + binDir + " DEBUG_MODE: " +
                            RequestRouter.debugMode.name() + " LOGGING LEVEL: " + logLevel +
                            " PREF_DUPLICATE_RESPONSE: " + dupResponse + " DCP Forwarding: " + dcpForwarding);
                }

                // The config is loaded, registering the current change callback, before the object
                // stores are initialized, because their initialize call takes its global section.
                MoboConfig moboConfig = this.updateMoboConfig(moboConfigChangeCallback);

                this.objectManagerProvider.initialize(true, true, moboConfig.getGlobal());

                PreferencesManager preferencesManager = this.objectManagerProvider.getPreferencesManager();
                // LazyPreferences is filled synchronously under its own monitor, so
                // preferencesObjectManager already holds the current preferences before the
                // listeners are attached.
                LazyPreferences lazyPreferences = new LazyPreferences(preferencesManager);
                this.preferencesObjectManager = lazyPreferences;
                // Load the current preferences right away.
                synchronized (lazyPreferences) {
                    lazyPreferences.cachedPreferences = lazyPreferences.preferencesManager.get();
                }

                preferencesManager.addObjectManagerListener(new PreferenceLoader(this.preferencesObjectManager, LOG));
                preferencesManager.addObjectManagerListener(new ManagementConsoleGuidSync(this.preferences));

                this.cacheStorage = this.cacheStatisticsSource.getResponseHashes();

                // A new instance is created for each initialization. createCache later passes this
                // same instance to MoboConfigInstance.get and to the CacheEngine.
                this.accountLookupHelper = new CachedIdsResetListener();

                // Create account management structures.
                this.accountManager = this.objectManagerProvider.getAccountManager();
                UrlCache urlCache = new UrlCache();
                this.accountManagerLookup = new AccountManagerLookup(this.accountManager, urlCache);

                LinkedList<StatisticResult> favoriteStatistics = new LinkedList<>();
                StatisticsSummarizer statisticsSummarizer = new StatisticsSummarizer();
                // The favorites list starts empty. The collector is kept in a field and shared
                // with the engine that createCache builds.
                StatisticsCollector statisticsCollector = new StatisticsCollector(this.accountManager, statisticsSummarizer, favoriteStatistics);
                this.statisticsCollector = statisticsCollector;

                this.clientControl.onConnectionType(this.connectionDetails.currentType);

                // One AccountStore is handed to both the data-usage aggregator and the cache
                // allocator below, so both work from the same account view.
                AccountStore accountStore = new AccountStore(this.accountManager, this.accountManagerLookup, new DirectoryReaderFactoryImpl(), this.baseCacheUsage);

                // This must run after statHandler is set and the global config is loaded, because
                // it starts the reporter through statHandler and reads the global section.
                this.configureDataUsageAggregator(accountStore);
                // baseCacheUsage is started before accounts are enabled on it. An
                // ObjectManagerException while listing accounts is wrapped in
                // IllegalStateException, so it takes the runtime-exception path at the end.
                this.baseCacheUsage.start();
                try {
                    this.baseCacheUsage.enableAccounts((Account[]) this.accountManager.getAll(), false);
                } catch (ObjectManagerException e) {
                    throw new IllegalStateException(e);
                }

                // The CACHE_PERCENT preference is passed as read, with no range check here. The
                // allocator reads the same daily and overall domain statistics that the aggregator
                // was just given.
                this.cacheUsageManager = new DynamicCacheAllocator(true, this.accountManager, accountStore,
                        this.cacheStatisticsSource.getDailyDomainStatistics(), this.cacheStatisticsSource.getDomainStatistics(), MoboConfigInstance.get().getGlobal(),
                        this.preferences.getInt(MelvinorPreference.CACHE_PERCENT), this.preferences, new DirectoryReaderFactoryImpl(), this.handlerHelper, this.baseCacheUsage);

                // The connection type known at this moment is copied into connectionState and
                // connectionManager. The cache handler is active only when that type is WIFI; any
                // other type leaves it inactive.
                this.connectionState.connectionType = this.connectionDetails.currentType;
                this.connectionManager.setConnectionInfo(
                        this.connectionDetails.currentType,
                        this.connectionDetails.currentSubType,
                        WifiUtils.getWifiSecurityType(((MmcServiceController) this).appContext, this.connectionDetails.currentType, true),
                        this.preferences, this.handlerHelper);
                this.cacheHandler.active = this.connectionDetails.currentType.equals(ConnectionType.WIFI);

                this.connectionManager.duplicateResponse = dupResponse;
                // All four stores are wired into connectionStore before initMmc is called.
                this.connectionStore.setObjectStore(this.objectManagerProvider);
                this.connectionStore.setAccountStore(this.accountManager);
                this.connectionStore.setPreferencesStore(preferencesManager);
                this.connectionStore.setCacheManager(this.cacheUsageManager);


                LOG.debug("initializeMmc...");
                this.initMmc(preferencesManager);

                // Chrome caching follows its preference only for the VPN service type; other
                // service types leave it untouched.
                if (this.serviceDescriptor.getServiceType() == ServiceType.VPN) {
                    LOG.debug("enableChromeDCPCaching...");
                    this.connectionManager.updateChromeCaching(this.preferences.getBoolean(MelvinorPreference.CHROME_DCP_CACHING_ENABLE));
                }

                LOG.debug("setTetheringRestriction...");
                // Initialization always starts restricted. Later config events and clear, which
                // passes false, change the restriction afterwards.
                this.setTetheringRestriction(true);

                this.preferences.removeIfPresent(MelvinorPreference.NOT_RUNNING_SINCE_TIMESTAMP);
                MelvinorPreference preference = MelvinorPreference.OPTIMIZATION_LEVEL;
                // OPTIMIZATION_LEVEL is written with the resolver's default only when it is
                // absent; an existing value of any kind is kept.
                if (this.preferences.containsPreference(preference, false)) {
                    LOG.trace("OPTIMIZATION_LEVEL exists, created=false");
                } else {

                    String defaultValue = new PreferenceResolver().resolve(preference).getStringValue();
                    LOG.warn("OPTIMIZATION_LEVEL doesn't exist, creating with default=" + defaultValue);
                    this.preferences.putString(preference, defaultValue);
                }
                // Set last, so any exception above leaves the manager uninitialized.
                this.initialized = true;
                LOG.warn("ClientManager initialized");
                return;
            }
        } catch (RuntimeException e) {
            // A RuntimeException is reported and then rethrown unchanged.
            this.reportInitFailure("initializeDatabase FAILED! (Exception) " + e.getMessage());
            throw e;
        } catch (Throwable e) {
            // Checked exceptions and errors are reported too, then wrapped in
            // InitializationException so the method needs no throws clause.
            this.reportInitFailure("initializeDatabase FAILED! (Exception) " + e.getMessage());
            throw new InitializationException(e);
        }
    }

    /**
     * Wires the process-wide DataUsageAggregator and DataUsageAggregatorIntermediate singletons to
     * this manager's statistics tables, blacklist, quota tracker, global config and account
     * source, then starts statHandler's reporter. statHandler must already be non-null.
     * domainBlacklist must actually be a DomainBlacklist, or the cast fails.
     */
    public void configureDataUsageAggregator(TaskHost accountSource) {
        final RequestStatsReporter scheduleConfig = new RequestStatsReporter();
        scheduleConfig.statistics = this.statHandler;

        final DataUsageAggregator dataUsageAggregator = DataUsageAggregator.INSTANCE;
        dataUsageAggregator.setDailyDomainCachedBytesDataSource(this.cacheStatisticsSource.getDailyDomainStatistics());
        dataUsageAggregator.setDomainStatisticDataSource(this.cacheStatisticsSource.getDomainStatistics());
        dataUsageAggregator.setTrackedResourceDataSource(this.cacheStatisticsSource.getResourceStatistics());
        dataUsageAggregator.setUserStatisticsDataSource(this.cacheStatisticsSource.getUserStatistics());
        dataUsageAggregator.setMonthlyStatisticDataSource(this.cacheStatisticsSource.getMonthlyStatistics());

        final DataUsageIntermediateStorage dataUsageIntermediateStorage = DataUsageIntermediateStorage.INSTANCE;
        dataUsageAggregator.setDataUsageIntermediateStorage(dataUsageIntermediateStorage);

        dataUsageAggregator.setGlobalConfig(MoboConfigInstance.get().getGlobal());
        dataUsageAggregator.setAccountStore(accountSource);
        dataUsageAggregator.setDomainBlacklist((DomainBlacklist) this.domainBlacklist);
        dataUsageAggregator.setServerQuotaManager(this.serverQuotaManager);
        dataUsageAggregator.setDomainBlacklistDataSource(this.domainBlacklistSource.getSchemaTable());

        // The aggregator and the intermediate reference each other, and both use the one shared
        // intermediate storage instance.
        final DataUsageAggregatorIntermediate dataUsageAggregatorIntermediate = DataUsageAggregatorIntermediate.INSTANCE;
        dataUsageAggregatorIntermediate.setDataUsageIntermediateStorage(dataUsageIntermediateStorage);
        dataUsageAggregatorIntermediate.setDataUsageAggregator(dataUsageAggregator);

        dataUsageAggregator.setDataUsageAggregatorIntermediate(dataUsageAggregatorIntermediate);
        // The reporter is started only after every data source and link has been set.
        this.statHandler.startReporter(scheduleConfig);
    }

    /**
     * Records the notification callback, then decides whether this start is unexpected. If too
     * many unexpected starts happened recently, it disables the client and throws. It is called
     * from initCacheEngine and fetchConfig while stateLock is held.
     */
    public final void onInitialized(
            Callback<Void> unexpectedInitializationNotificationCallback, int pid) {
        if (this.unexpectedInitCallback != unexpectedInitializationNotificationCallback) {
            LOG.debug(new StringBuilder("Updating unexpectedInitializationNotificationCallback was ")
                    .append(this.unexpectedInitCallback).append(" now ").append(unexpectedInitializationNotificationCallback).toString());
            this.unexpectedInitCallback = unexpectedInitializationNotificationCallback;
        }

        // Read up front because existing MMC settings exempt the manager from the restart-based
        // disable below.
        boolean mmcSettingsExist = this.connectionStore.hasMmcSettings();

        ManagerRestartTracker managerRestartTracker =
                new ManagerRestartTracker(
                        this.preferences, MoboConfigInstance.get().getGlobal(),
                        this.debugEnabled, pid);
        // Loads the stored LAST_SHUTDOWN_TIMESTAMP into the tracker; initCacheEngine resets it to
        // -1 only after this method returns.
        UnexpectedInitTimes initTimes = new UnexpectedInitTimes(managerRestartTracker.preferences);
        long lastShutdownTime = managerRestartTracker.lastShutdownTime =
                managerRestartTracker.preferences.getLong(MelvinorPreference.LAST_SHUTDOWN_TIMESTAMP);
        Logger trackerLog = ManagerRestartTracker.LOG;
        MelvinorPreference pidPreference = MelvinorPreference.LAST_SHUTDOWN_PID;
        trackerLog.info("onInitialized: lastShutdownTime={} pid={}=>{}", lastShutdownTime,
                managerRestartTracker.preferences.getInt(pidPreference), managerRestartTracker.pid);

        // A changed pid without a recorded shutdown time means the previous process died unexpectedly.
        boolean unexpectedStart;
        // Example: stored pid 1200, current pid 1345 and stored timestamp -1 make the start
        // unexpected. With the same pid, as on a fetchConfig call within the same process, the
        // start is never unexpected. Whenever the pid differs, the stored pid is overwritten with
        // the current one.
        synchronized (managerRestartTracker) {
            int lastPid = managerRestartTracker.preferences.getInt(pidPreference);
            int currentPid = managerRestartTracker.pid;
            if (lastPid == currentPid) {
                unexpectedStart = false;
            } else {
                managerRestartTracker.preferences.putInt(pidPreference, currentPid);
                unexpectedStart = managerRestartTracker.lastShutdownTime == -1L;
            }
        }

        int recentUnexpectedInits;
        if (unexpectedStart) {
            trackerLog.warn("Starting after unexpected shutdown");
            // The callback fires only when it is non-null and the preferences are in developer
            // mode.
            if (unexpectedInitializationNotificationCallback != null && managerRestartTracker.preferences.isDeveloperMode()) {
                unexpectedInitializationNotificationCallback.callback(null);
            }
            if (managerRestartTracker.debugEnabled) {
                long currentTimeMillis = System.currentTimeMillis();
                UnexpectedInitTimes.unexpectedLogger.warn("adding initTime: {}", Long.valueOf(currentTimeMillis));
                initTimes.times.add(currentTimeMillis);
            }
            // Counts the recorded times inside the disable period, before any trimming. Example:
            // with a period of 3,600,000 ms and times 10, 50 and 70 minutes ago plus now, three
            // times fall within the hour, so the count is 3.
            recentUnexpectedInits = ((HashSet<?>) initTimes.timesAfter(System.currentTimeMillis()
                    - managerRestartTracker.globalConfig.getUnexpectedInitializationDisablePeriodMillis())).size();
            int unexpectedInitializationDisableThreshold = managerRestartTracker.globalConfig.getUnexpectedInitializationDisableThreshold();
            // The list is then cut to at most threshold entries by removing from the front with
            // pollFirst, and saved back to preferences as strings.
            while (initTimes.times.size() > unexpectedInitializationDisableThreshold) {
                initTimes.times.pollFirst();
            }
            initTimes.preferences.putStringSet(MelvinorPreference.UNEXPECTED_INITIALIZATION_TIMES, initTimes.timesAsStrings());
        } else {
            // An expected start counts as zero, so in that case only the simulate preference can
            // trigger the disable.
            recentUnexpectedInits = 0;
        }

        boolean tooManyUnexpectedInits = recentUnexpectedInits >= managerRestartTracker.globalConfig.getUnexpectedInitializationDisableThreshold();
        MelvinorPreference simulatePreference = MelvinorPreference.SIMULATE_TOO_MANY_UNEXPECTEDINITS;
        boolean simulateTooMany = managerRestartTracker.preferences.getBoolean(simulatePreference);
        // Disabling needs either too many inits or the simulate preference, and no MMC settings.
        // Debug builds additionally need the simulate preference, so a real excess on its own
        // disables only release builds.
        if ((tooManyUnexpectedInits || simulateTooMany) && !mmcSettingsExist) {
            boolean releaseBuild = !BuildFlags.DEBUG;
            boolean simulateEnabled = this.preferences.getBoolean(simulatePreference);
            if (releaseBuild || simulateEnabled) {
                // The excessive-restart flag is saved and prefsUpdater.connect() is called before
                // disableClient. The unchecked InitializationException then aborts the caller.
                this.preferences.putBoolean(MelvinorPreference.DISABLED_EXCESSIVE_RESTARTS, true);
                this.prefsUpdater.connect();
                this.disableClient("Too many unexpected initializations, disabling!", true);
                throw new InitializationException("Too many unexpected initializations, disabling!");
            }
        }
    }

    /**
     * Runs three teardown steps independently: maintenance mode, cancelling the stats session's
     * scheduled task, and closing and clearing the request handles. A RuntimeException in one step
     * is recorded and the remaining steps still run. If any step failed, a single RuntimeException
     * is thrown whose message holds one line per failure, so two failures give two lines.
     */
    public final void uninitializeCacheEngine(ProxyContext cacheEngine) {
        ArrayList<String> errors = new ArrayList<>();

        try {
            cacheEngine.setMaintenanceMode(true);
        } catch (RuntimeException e) {
            errors.add(e.getMessage());
        }

        try {
            CacheStatsSession cacheStats = cacheEngine.getStore();
            // The task is cancelled with interruption and the field nulled under the session's
            // monitor, so a second teardown finds nothing to cancel.
            synchronized (cacheStats) {
                ScheduledFuture<?> future = cacheStats.scheduledFuture;
                if (future != null) {
                    future.cancel(true);
                    cacheStats.scheduledFuture = null;
                }
            }
        } catch (RuntimeException e) {
            errors.add(e.getMessage());
        }

        try {
            CacheRequestRegistry cacheRequestRegistry = cacheEngine.getMetrics();
            // Every handle's resources are closed before the two maps are cleared; an exception
            // while closing skips both clears.
            for (CacheRequestRegistry.CacheRequestHandle requestState : cacheRequestRegistry._handles.values()) {
                requestState.closeResources();
            }
            cacheRequestRegistry._handles.clear();
            cacheRequestRegistry._uncachedKeys.clear();
        } catch (RuntimeException e) {
            errors.add(e.getMessage());
        }

        if (!errors.isEmpty()) {
            throw new RuntimeException(StringUtils.join(errors, "\n"));
        }
    }

    /**
     * Replaces the stored change callback only when a different reference arrives, null included,
     * then returns the config fetched with the stored callback.
     */
    public final MoboConfig updateMoboConfig(Callback<MoboConfig> moboConfigChangeCallback) {
        if (moboConfigChangeCallback != this.moboConfigCallback) {
            LOG.debug(new StringBuilder("Updating moboConfigChangeCallback was ")
                    .append(moboConfigCallback).append(" now ").append(moboConfigChangeCallback).toString());
            this.moboConfigCallback = moboConfigChangeCallback;
        }
        return MoboConfigInstance.get(this.moboConfigCallback);
    }

    /**
     * Refresh path for an initialized manager. It requires the same statHandler instance,
     * otherwise it throws IllegalStateException. It then re-registers the config callback and
     * reruns restart tracking. With the pid used at initialization, the start is not counted as
     * unexpected, but the disable check still runs with a count of zero.
     */
    @Override
    public void fetchConfig(DormancyController statHandler,
                            Callback<MoboConfig> moboConfigChangeCallback, Callback<Void> unexpectedInitializationNotificationCallback,
                            Class<?> serviceClass,
                            int pid) {

        synchronized (this.stateLock) {
            if (!this.initialized) {
                throw new IllegalStateException(
                        "Attempting to update uninitialized ClientManager!");
            }

            if (this.statHandler != statHandler) {
                throw new IllegalStateException(
                        "Unexpected update of statHandler!");
            }
            this.updateMoboConfig(moboConfigChangeCallback);
            this.onInitialized(unexpectedInitializationNotificationCallback,
                    pid);
        }
    }

    /**
     * Shuts down once. The first call after initialization sets shutDown and runs each teardown
     * step in its own try, so a failure is logged as a warning and the rest still run. Calls
     * before initialization or after shutdown only log. Each timed stop waits up to 1000 * 10 =
     * 10,000 ms.
     */
    @Override
    public void clear() {
        synchronized (this.stateLock) {
            if (!this.initialized) {
                LOG.warn("Manager not initialized.");
            } else if (this.shutDown) {
                LOG.warn("Manager already shut down.");
            } else {
                this.shutDown = true;

                // Unsubscribing before the reset means no later config event can apply a
                // restriction again after it.
                this.eventBus.onDone(this.configSubscriber);
                try {
                    this.setTetheringRestriction(false);
                } catch (RuntimeException e) {
                    LOG.warn("Error resetting tethering restriction.");
                }

                // The field is nulled in finally even if stopping fails, so statHandler ends up
                // null either way.
                if (this.statHandler != null) {
                    try {
                        this.statHandler.stopReporter(1000 * 10);
                    } catch (RuntimeException e) {
                        LOG.warn("Error shutting down MMC thread.");
                    } finally {
                        this.statHandler = null;
                    }
                }

                // The intermediate is terminated before the aggregator.
                try {
                    DataUsageAggregatorIntermediate.INSTANCE.terminate(1000 * 10);
                } catch (RuntimeException e) {
                    LOG.warn("Error shutting down Data Usage Aggregator Intermediate.");
                }

                try {
                    DataUsageAggregator.INSTANCE.terminate(1000 * 10);
                } catch (RuntimeException e) {
                    LOG.warn("Error shutting down Data Usage Aggregator.");
                }

                if (this.connectionManager.networkWatcher != null) {
                    try {
                        this.connectionManager.networkWatcher.stop(1000 * 10);
                    } catch (RuntimeException e) {
                        LOG.warn("Error shutting down MMC thread.");
                    } finally {
                        this.connectionManager.networkWatcher = null;
                    }
                }

                // The engine reference is dropped even if teardown fails. createCache would refuse
                // to return it anyway, since shutDown is already set.
                if (this.cacheEngine != null) {
                    try {
                        this.uninitializeCacheEngine(this.cacheEngine);
                    } catch (RuntimeException e) {
                        LOG.warn("Error uninitializing CacheEngine");
                    } finally {
                        this.cacheEngine = null;
                    }
                }

                // baseCacheUsage must be a BaseCacheUsage for this cast to succeed.
                try {
                    ((BaseCacheUsage) this.baseCacheUsage).dropAccount(1000 * 10);
                } catch (RuntimeException e) {
                    LOG.warn("Error stopping BaseCacheUsage thread.");
                }
            }
        }
    }

    /**
     * Called from both catch paths of initCacheEngine with the failure text, just before the
     * exception propagates.
     */
    public abstract void reportInitFailure(String details);

    /**
     * Called with true during initialization, with the negation of allowTethering on each config
     * event, and with false from clear.
     */
    public abstract void setTetheringRestriction(boolean allow);

    /**
     * Invoked once per successful initialization, after connectionStore is wired and before the
     * VPN and tethering steps.
     */
    public abstract void initMmc(PreferencesManager preferencesManager);

    /**
     * isInitDisable is false for a disable ordered by the MMC and true for too many unexpected
     * starts; initialization throws right after either call.
     */
    public abstract void disableClient(String msg, boolean isInitDisable);

}

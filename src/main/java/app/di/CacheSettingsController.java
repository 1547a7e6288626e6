/*
 * Reacts to individual setting changes for a caching and proxy agent. It pushes new values into
 * the proxy command objects, reapplies the data compression proxy configuration, broadcasts
 * numbered commands on a fixed action intent, or clears caches, statistics, backups and logs.
 * Collaborators injected through the constructor live in final fields. The account, preference,
 * object and cache managers arrive later through setters, so every path that uses them checks for
 * null first. Many handlers funnel into two helpers: applyDcpConfig, which rebuilds the proxy
 * config and may restart the connection, and interruptProxyThread. The enabled flag changes only
 * inside updateEnabledState, which start and onWhitelistChanged call.
 */
package app.di;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.logger.LogLevel;
import com.velledex.utilities.DcpServerRegion;
import com.velledex.utilities.DebugMode;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import app.agent.CacheStore;
import app.agent.CacheTuner;
import app.agent.DynamicCacheAllocator;
import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import app.account.ServiceDescriptor;
import app.cache.CacheDirectories;
import app.entity.StorageService;
import app.client.SqliteDatabase;
import app.client.Index;
import app.client.MailStore;
import app.client.MessageTable;
import app.client.ResourceStatisticReader;
import app.client.Repositories;
import app.client.Sync;
import app.cache.sqlstore.BaseDao;
import app.cache.sqlstore.DomainTotalStatisticDao;
import app.cache.sqlstore.DomainStatisticDao;
import app.cache.sqlstore.ResponseHashClearTask;
import app.cache.sqlstore.ResponseHashStore;
import app.cache.sqlstore.ResourceStatisticDao;
import app.util.ChartRenderer;
import app.account.match.AccountMatcher;
import app.network.captiveprobe.DcpTestCallback;
import app.network.captiveprobe.RequestRouter;
import app.network.captiveprobe.SessionListener;
import app.lifecycle.ServiceStarter;
import app.cache.config.ConnectionStateManager;
import app.preferences.Assertions;
import app.preferences.ConfigEntry;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceKeys;
import app.preferences.PreferenceService;
import app.preferences.PreferenceStore;
import app.preferences.SurveyPrompter;
import app.cache.files.LastModifiedLookup;
import app.cache.manager.ClientControl;
import app.cache.manager.PreferenceChangeHandler;
import app.cache.manager.PrivacyToggle;
import app.cache.manager.ResultCallback;
import app.cache.manager.VpnServiceCallbacks;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Each overridden on*Changed callback reads the current preference values itself rather than
 * taking them as arguments; only a few receive the changed MelvinorPreference. The prefStore used
 * throughout is not declared in this class, and the constructor hands it to the superclass.
 */
public class CacheSettingsController extends PreferenceChangeHandler {
    /**
     * Logger shared by every handler in this class; the bonding-policy handler logs through
     * MelvinorSettings.LOG instead.
     */
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(
            CacheSettingsController.class.getSimpleName());

    public final Context context;
    public final PreferenceStore localPreferences;
    public final DataCompressionProxyManager dcpManager;
    public final ConnectionStateManager proxyController;
    public final Repositories statisticsSources;
    public final CacheTuner networkStateHandler;
    public final DcpTestCallback statsReporter;
    public final NetworkPolicy configRepository;
    public final ClientControl trafficRedirectionMonitor;
    public final SessionListener proxyCommands;
    public final ResultCallback connectionRestarter;
    public final LastModifiedLookup cacheDirectoryScanner;
    public final CacheStore accountPurger;
    /**
     * Besides its optimization switch, the bonding-policy handler reads and writes preferences
     * through this object's own preferences field.
     */
    public final MelvinorSettings cacheSupervisor;
    public final VpnServiceCallbacks bandwidthOverlay;
    public final ServiceDescriptor serviceRegistry;
    public final app.agent.PreferenceStore networkState;
    public final PrivacyToggle serviceLauncher;
    /**
     * Null until setObjectStore is called; clear paths skip backup clearing while it is unset.
     */
    public StorageService objectStore;
    /**
     * Null until setAccountStore is called; while it is null, clearAccountCaches falls back to
     * deleting cache files directly and resetStatistics skips the object-database part.
     */
    public AccountManager accountStore;
    public PreferencesManager preferencesStore;
    /**
     * Null until setCacheManager is called; onDnsChanged does nothing while it is unset.
     */
    public DynamicCacheAllocator cacheManager;
    public SurveyPrompter notificationReminder;
    /**
     * Mirrors the ENABLED preference as read by the most recent updateEnabledState call, not its
     * live value; isEnabled and hasMmcSettings return this copy.
     */
    public boolean enabled = false;

    /**
     * Several parameters are stored under different field names, for example deviceIdRetriever
     * becomes accountPurger and networkResetHandler becomes serviceLauncher, so match them by
     * position when adding a dependency.
     */
    @Inject
    public CacheSettingsController(
            Context context,
              PreferenceService prefStore, PreferenceStore localPreferences,
            ConnectionStateManager controller, DataCompressionProxyManager dcpManager,
            Repositories dataSources,
              CacheTuner networkStateHandler, DcpTestCallback statsReporter,
            NetworkPolicy configRepository, ClientControl trafficRedirectionMonitor,
              SessionListener proxyCommands, ResultCallback connectionCommandRunner,
            LastModifiedLookup resource,
              CacheStore deviceIdRetriever, MelvinorSettings cacheSupervisor,
            VpnServiceCallbacks notificationController,
              ServiceDescriptor serviceDescriptor, app.agent.PreferenceStore currentCarrierProvider,
            PrivacyToggle networkResetHandler, SurveyPrompter notificationReminder) {
        super(prefStore);
        this.context = context;
        this.localPreferences = localPreferences;
        this.proxyController = controller;
        this.dcpManager = dcpManager;
        this.statisticsSources = dataSources;
        this.networkStateHandler = networkStateHandler;
        this.statsReporter = statsReporter;
        this.configRepository = configRepository;
        this.trafficRedirectionMonitor = trafficRedirectionMonitor;
        this.proxyCommands = proxyCommands;
        this.connectionRestarter = connectionCommandRunner;
        this.cacheDirectoryScanner = resource;
        this.accountPurger = deviceIdRetriever;
        this.cacheSupervisor = cacheSupervisor;
        this.bandwidthOverlay = notificationController;
        this.serviceRegistry = serviceDescriptor;
        this.networkState = currentCarrierProvider;
        this.serviceLauncher = networkResetHandler;
        this.notificationReminder = notificationReminder;
    }


    @Override
    public void onRegionChanged() {
        // Shares its whole effect with the read-phone-state prompt handler, which ends up
        // interrupting the proxy's network watcher thread.
        onUserPromptedForReadPhoneStatePerm();
    }

    public void onUserPromptedForReadPhoneStatePerm() {
        LOG.warn("onUserPromptedForReadPhoneStatePerm ");
        interruptProxyThread();
    }

    @Override
    @Subscribe
    public void onEvent(ConfigEntry event) {
        // The superclass sees the event first. The traffic redirection monitor then gets the same
        // event, and only after that is the broadcast sent, so receivers observe the change once
        // both have handled it.
        super.onEvent(event);

        trafficRedirectionMonitor.onEvent(event);

        // Broadcast that setting changed.
        Intent intent = new Intent("com.velledex.cacheengine.SETTINGS_CHANGE")
                .putExtra("preference_key", event.key);
        // The extra carries only the changed preference key, not its value; receivers must read
        // the value themselves.
        AccountMatcher.sendBroadcast(context, intent);
    }

    @Override
    public void onPreferenceKeyChanged(MelvinorPreference networkPreference) {
        // The handler is reset with no arguments; the changed preference itself is not passed on.
        networkStateHandler.reset();
    }

    @Override
    public void onServerRegionChanged(MelvinorPreference preference) {
        // Routed to a method with an empty body, so a server-region change has no effect here.
        onIgnoredPreferenceChanged(preference);
    }

    @Override
    public void onConnectivityChanged() {
        // Re-reads the duplicate-response detection setting into the proxy controller.
        onDuplicateResponseDetectionChanged();
    }

    @Override
    public void onBackgroundSyncChanged() {
        // Sends the restart command only while traffic redirection is started; see onMtuChanged.
        onMtuChanged();
    }

    public void onIgnoredPreferenceChanged(MelvinorPreference preference) {
    }

    @Override
    public void onDataSaverChanged() {
        // The agent GUID is blanked before the URLs are recomputed, and this happens whether or
        // not the stored address is found in the list below.
        prefStore.putString(MelvinorPreference.MMC_AGENT_GUID, "");

        // These three resource arrays are looked up by ids taken from serviceRegistry and are
        // treated as parallel lists. adminUrls and downloadUrls must be at least as long as
        // mmcAddresses, or indexing them below throws.
        String[] mmcAddresses = context.getResources().getStringArray(serviceRegistry.getMaxThreads());
        String[] adminUrls = context.getResources().getStringArray(serviceRegistry.getVersion());
        String[] downloadUrls = context.getResources().getStringArray(serviceRegistry.getPort());

        final String mmcValue;
        List<String> addressArray = Arrays.asList(mmcAddresses);

        final String mmcAddress = prefStore.getString(MelvinorPreference.MMC_ADDRESS);
        // indexOf compares with equals. If the stored address equals the second array entry,
        // mmcIndex is 1, and the second admin and download URLs are stored; a null or unknown
        // address gives -1.
        final int mmcIndex = addressArray.indexOf(mmcAddress);
        mmcValue = prefStore.getString(MelvinorPreference.MMC_ADDRESS);
        LOG.warn("mmcValue: {}, mmcIndex: {}", mmcValue, mmcIndex);

        // Index -1 here (stored MMC_ADDRESS not in the address array) keeps both URLs as they
        // were; the three string arrays are read in parallel, so the same index picks the admin
        // and download URLs for that address.
        if (mmcIndex >= 0) {
            prefStore.putString(MelvinorPreference.ADMIN_URL, adminUrls[mmcIndex]);
            prefStore.putString(MelvinorPreference.DOWNLOAD_URL, downloadUrls[mmcIndex]);
        }

        // The network watcher thread is interrupted even when the URLs were left unchanged.
        interruptProxyThread();
    }

    @Override
    public void onForwardingChanged() {
        // Starts the service whose class serviceRegistry reports, going through ServiceStarter
        // with the service launcher and registry as helpers.
        ServiceStarter.startServiceSafely(context,
                new Intent(context, serviceRegistry.getTaskClass()),
                serviceLauncher,
                serviceRegistry,
                false);
    }

    @Override
    public void onDeviceIdChanged() {
        // Sends the same numbered command as onSessionTimeoutChanged.
        ServiceManager.sendCommand(context, 120);
    }

    @Override
    public void onRoamingPolicyChanged() {
        // The toggle value comes from the local preference store, and a missing key counts as
        // false.
        ServiceManager.sendToggleCommand(context,
                localPreferences.getBoolean(MelvinorPreference.PROXY_USE_GLOBALPROXY.getKey(), false));
    }

    @Override
    public void onStorageChanged(MelvinorPreference preference) {
        // Only logs the new boolean value; nothing else reacts to this preference here.
        LOG.info(preference.getKey() + "value: " + prefStore.getBoolean(preference));
    }

    @Override
    public void onRetryPolicyChanged() {
        // ChartRenderer derives the secure flag from the whole preference store rather than from a
        // single key read here.
        proxyCommands.setSecure(ChartRenderer.isSecure(prefStore));
    }

    @Override
    public void onSubscriptionChanged() {
        // The string stored under WIFI_LOADBAL_PERCENT is passed to setHost unchanged.
        // onTrafficPolicyChanged writes this same key through the supervisor's preferences.
        String host = prefStore.getString(MelvinorPreference.WIFI_LOADBAL_PERCENT);
        proxyCommands.setHost(host);
    }

    @Override
    public void onBlacklistChanged() {
        // The stored log level is a string parsed as an integer level. The default level is set
        // before resetLogging so that the reset picks it up.
        LogLevel level = LogLevel.fromIntString(prefStore.getString(MelvinorPreference.LOG_LEVEL));

        MoboLogger.INSTANCE.setDefaultLevel(level);
        MoboLogger.INSTANCE.resetLogging();
    }

    /**
     * When ENABLED is true, it clears the excessive-restarts flag and empties the set of
     * unexpected initialization times, so an explicit enable starts from a clean restart history.
     * When ENABLED is false, it only clears the field.
     */
    public void updateEnabledState() {
        if (prefStore.getBoolean(MelvinorPreference.ENABLED)) {
            prefStore.putBoolean(MelvinorPreference.DISABLED_EXCESSIVE_RESTARTS, false);
            prefStore.putStringSet(MelvinorPreference.UNEXPECTED_INITIALIZATION_TIMES, new HashSet<String>());
            enabled = true;
        } else {
            enabled = false;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onServiceStateChanged() {
        // The integer under WIFI_LOADBAL_WIFITHRESHOLD becomes the proxy buffer size.
        proxyCommands.setBufferSize(
                prefStore.getInt(MelvinorPreference.WIFI_LOADBAL_WIFITHRESHOLD));
    }

    @Override
    public void onAccountChanged() {
        // The overlay is started or stopped to match SHOW_BANDWIDTH_OVERLAY on every call, so
        // repeated calls with the same value repeat the same start or stop.
        if (prefStore.getBoolean(MelvinorPreference.SHOW_BANDWIDTH_OVERLAY)) {
            bandwidthOverlay.start();
        } else {
            bandwidthOverlay.stop();
        }
    }

    @Override
    public void onNotificationChanged() {
        // CACHE_CLEAR_FLAG acts as a one-shot request. The clearing runs only when it is set, and
        // the flag is written back to false afterwards in every case, so the next change does not
        // clear again. Error strings from each step are discarded here.
        if (localPreferences.getBoolean(MelvinorPreference.CACHE_CLEAR_FLAG.getKey(), false)) {
            clearAccountCaches();
            resetStatistics();
            if (null != objectStore) {
                objectStore.clearBackups();
            }
            clearLogFiles();
        }
        localPreferences.putBoolean(MelvinorPreference.CACHE_CLEAR_FLAG.getKey(), false);
    }

    /**
     * Returns accumulated error lines, with an empty string meaning no error. If the account store
     * is unset, getAll throws, or the manager has shut down, accounts stays null and the method
     * deletes files under the Cache directory instead of going through accounts.
     */
    public String clearAccountCaches() {
        String error = "";
        Account[] accounts = null;
        if (null != accountStore) {
            try {
                accounts = accountStore.getAll();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Deleting cache for accounts: " + accounts.length);
                }
            } catch (ObjectManagerException e) {
                error += "Error getting all accounts\n";
                LOG.error("Getting all accounts", e);
            } catch (IllegalThreadStateException e) {
                // Ignore
                LOG.warn("AccountManager has shut down.", e);
            }
        }

        if (null != accounts) {
            for (Account account : accounts) {
                // Accounts without purge permission add one error line each but are still part of
                // the array passed to enableAccounts below.
                if (account.isUserCanPurgeCache()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Clearing account: " + account);
                    }
                    // A new reader factory is created for every purged account.
                    accountPurger.setAccountEnabled(account, true, new DirectoryReaderFactoryImpl());
                } else {
                    error += "User does not have permission to purge the cache\n";
                }
            }
            accountPurger.enableAccounts(accounts, true);
        } else {
            // Lets manually delete all the cache files
            File cacheDir = new File(MoboPaths.USER_DIR.toString() + "Cache");
            error += deleteCacheFiles(cacheDir);
        }

        // Command 10 is broadcast after either path, including when errors were recorded.
        Intent command = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                .putExtra("command", 10);
        AccountMatcher.sendBroadcast(context, command);
        return error;
    }

    /**
     * Deletes everything inside the logs directory except entries whose path ends in mobo.log; the
     * directory itself is kept.
     */
    public String clearLogFiles() {
        String error;
        File logsDir = new File(MoboPaths.USER_DIR.toString() + "logs");
        error = deleteCacheFiles(logsDir);
        return error;
    }

    @Override
    public void onLoggingChanged() {
        // An empty override, or a missing one since the default is "", removes the key entirely; a
        // non-empty one goes to the store's invalid-value reset. The network state handler is
        // reset in both cases.
        if (localPreferences.getString(MelvinorPreference.THROTTLING_MAX_KBPS_OVERRIDE.getKey(),
                "").length() == 0) {
            localPreferences.remove(MelvinorPreference.THROTTLING_MAX_KBPS_OVERRIDE.getKey());
        } else {
            prefStore.resetInvalidThrottlingOverride();
        }
        networkStateHandler.reset();
    }

    @Override
    public void onCellularPolicyChanged() {
        // Logs the quota value, then reapplies the proxy config with a connection restart.
        LOG.warn("{}: {}", MelvinorPreference.DCP_MAX_SERVER_QUOTA.getKey(),
                prefStore.getLong(
                        MelvinorPreference.DCP_MAX_SERVER_QUOTA));
        applyDcpConfig(true);
    }

    @Override
    public void setPreferencesStore(PreferencesManager preferencesStore) {
        this.preferencesStore = preferencesStore;
    }

    @Override
    public void setAccountStore(AccountManager accountStore) {
        this.accountStore = accountStore;
    }

    @Override
    public void setObjectStore(StorageService objectStore) {
        this.objectStore = objectStore;
    }

    @Override
    public void setCacheManager(DynamicCacheAllocator cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public void onProxyPortChanged() {
        // Clearing the approved detailed stats is the only effect of a proxy port change.
        prefStore.setMmcApprovedDetailedStats(null);
    }

    @Override
    public void onProxyModeChanged() {
        applyDcpConfig(true);
    }

    @Override
    public void onDnsChanged() {
        if (null != cacheManager) {
            // The percent comes from the local preferences and falls back to the global
            // dynamic-cache default. It is set before allocate, so it stays updated even when
            // reading the directory fails.
            cacheManager.percent = localPreferences.getInt(
                    MelvinorPreference.CACHE_PERCENT.getKey(),
                    MoboConfigInstance.get().getGlobal().getDynamicCacheTotalSizePercentDefault());
            try {
                // The allocator receives the size reported by a stat of the cache directory. A
                // missing directory raises NotFoundException, which is only logged.
                cacheManager.allocate(
                        cacheDirectoryScanner.stat(new File(MoboPaths.CACHE_DIR.getValue())).size);
            } catch (NotFoundException e) {
                LOG.warn("Error reading cache dir", e);
            }
        }
    }

    @Override
    public void onAutoSecureChanged() {
    }

    @Override
    public void onCollectionModeChanged() {
        // Interrupts the network watcher thread, if one is running.
        interruptProxyThread();
    }

    @Override
    public void onPreferenceReset() {
        proxyCommands.setPaused(
                ChartRenderer.isPaused(prefStore));
    }

    /**
     * Does nothing unless traffic redirection is in the STARTED state; otherwise it broadcasts
     * command 115 with the reason text "MTU changed".
     */
    public void onMtuChanged() {
        if (trafficRedirectionMonitor.getRedirectState()
                == NetworkTrafficRedirectingState.STARTED) {
            Intent restart = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                    .putExtra("command", 115)
                    .putExtra("string", "MTU changed");
            AccountMatcher.sendBroadcast(context, restart);
        }
    }

    @Override
    public void onCompressionChanged() {
        // LICENSE_ACTIVE defaults to false. When it is set, the registry is initialized and a
        // survey may be recorded as shown, and only then does applyDcpConfig restart the
        // connection. The paused and secure flags are pushed in either case.
        boolean melvinorOn =
                localPreferences.getBoolean(MelvinorPreference.LICENSE_ACTIVE.getKey(), false);
        if (melvinorOn) {
            serviceRegistry.initialize();
            if (notificationReminder.shouldShow(prefStore)) {
                LOG.warn("reminder: should notify");
                notificationReminder.onSurveyShown();
            }
        }
        applyDcpConfig(melvinorOn);

        proxyCommands.setPaused((ChartRenderer.isPaused(prefStore)));
        proxyCommands.setSecure((ChartRenderer.isSecure(prefStore)));
    }

    @Override
    public void onSecurityLevelChanged() {
        proxyCommands.setReuse(
                prefStore.getBoolean(MelvinorPreference.WIFI_RSSI_AUTOSWITCH));
    }

    @Override
    public void onManagementConsoleChanged() {
        // The debug message names the optimization level, which is what this handler logs before
        // reapplying the proxy config.
        LOG.debug("onOptimizationLevelChanged: now {}",
                prefStore.getString(MelvinorPreference.OPTIMIZATION_LEVEL));
        applyDcpConfig(true);
    }

    @Override
    public void onSessionTimeoutChanged() {
        ServiceManager.sendCommand(context, 120);
    }

    @Override
    public void onWifiBondingChanged() {
        proxyCommands.setPriority(
                Integer.parseInt(
                        prefStore.getString(
                                MelvinorPreference.DOUBLE_TAP_MINRSSI)));
    }

    @Override
    public void onWhitelistChanged() {
        // Two commands go out per call, 500 and 517 when ENABLED is true, otherwise 501 and 518.
        // updateEnabledState runs last so the enabled field follows the same preference value.
        if (prefStore.getBoolean(MelvinorPreference.ENABLED)) {
            Intent whitelistUpdated = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                    .putExtra("command", 500);
            AccountMatcher.sendBroadcast(context, whitelistUpdated);
            whitelistUpdated = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                    .putExtra("command", 517);
            AccountMatcher.sendBroadcast(context, whitelistUpdated);
        } else {
            Intent whitelistUpdated = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                    .putExtra("command", 501);
            AccountMatcher.sendBroadcast(context, whitelistUpdated);
            whitelistUpdated = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                    .putExtra("command", 518);
            AccountMatcher.sendBroadcast(context, whitelistUpdated);
        }
        updateEnabledState();
    }

    @Override
    public void onProxyHostChanged() {
        // The local key wins when present; otherwise the global configuration's Chrome
        // compression-proxy caching default applies.
        proxyController.updateChromeCaching(
                localPreferences.getBoolean(PreferenceKeys.ENABLE_CHROME_DCP_CACHING,
                        MoboConfigInstance.get().getGlobal().isEnableChromeDataCompressionProxyCaching()));
    }

    public void onDuplicateResponseDetectionChanged() {
        // Writes straight into the controller's field, with the global configuration supplying the
        // default when the local key is absent.
        proxyController.duplicateResponse =
                localPreferences.getBoolean(PreferenceKeys.DUPLICATE_RESPONSE_DETECTION,
                        MoboConfigInstance.get().getGlobal().isDuplicateResponseDetection());
    }

    @Override
    public void onVpnEnabledChanged() {
        // CLEAR_MAX_KBPS is a one-shot request flag: when set, it drops the throttling override,
        // and it is written back to false on every call.
        if (localPreferences.getBoolean(
                MelvinorPreference.CLEAR_MAX_KBPS.getKey(), false)) {
            localPreferences.remove(MelvinorPreference.THROTTLING_MAX_KBPS_OVERRIDE.getKey());
        }
        localPreferences.putBoolean(MelvinorPreference.CLEAR_MAX_KBPS.getKey(), false);
    }

    @Override
    public void onDataLimitChanged() {
        // The WIFI_PRIVACY value, with its global default, decides whether applyDcpConfig restarts
        // the connection. The current connection info is then reported to statsReporter.
        applyDcpConfig(
                localPreferences.getBoolean(PreferenceKeys.WIFI_PRIVACY,
                        MoboConfigInstance.get().getGlobal().isWifiPrivacy()));
        statsReporter.onNetworkInfo(proxyController.getCurrentConnectionInfo());
    }

    @Override
    public void onUpdateIntervalChanged() {
        // Logs the cellular forwarding flag, then reapplies the config with a connection restart.
        LOG.warn("{}: {}", MelvinorPreference.FORWARD_ALL_CELLULAR_TRAFFIC.getKey(),
                prefStore.getBoolean(
                        MelvinorPreference.FORWARD_ALL_CELLULAR_TRAFFIC));
        applyDcpConfig(true);
    }

    @Override
    public void onCacheSizeChanged() {
        // Re-sends the current enabled state to the supervisor; when optimization is off, nothing
        // happens.
        if (cacheSupervisor.isOptimizationEnabled()) {
            cacheSupervisor.setOptimizationEnabled(true);
        }
    }

    @Override
    public void onTrafficPolicyChanged() {
        // The selected policy name is read from the supervisor's preferences, not from prefStore.
        String policy = cacheSupervisor.preferences.getString(MelvinorPreference.WIFI_BONDING_POLICY);
        WifiBondingConfig wifiBonding = MoboConfigInstance.get().getGlobal().getWifiBonding();
        try {
            // Apply the load-balancing values configured for the selected bonding policy.
            String[] policyValues = wifiBonding.getPolicyValues(policy);
            // Entry 1 is stored as the percent string and entry 0 is parsed as the Wi-Fi
            // threshold. For values {"30","70"}, the percent becomes "70" and the threshold 30.
            // The array needs at least two entries, and entry 0 must parse as an integer.
            cacheSupervisor.preferences.putString(MelvinorPreference.WIFI_LOADBAL_PERCENT, policyValues[1]);
            cacheSupervisor.preferences.putInt(MelvinorPreference.WIFI_LOADBAL_WIFITHRESHOLD,
                    Integer.parseInt(policyValues[0]));
        } catch (NotFoundException e) {
            MelvinorSettings.LOG.warn("Current bonding policy does not exist: {}", policy);
            // An unknown policy name leaves both load-balancing values untouched and resets the
            // bonding policy instead.
            cacheSupervisor.resetBondingPolicy();
        }
    }

    @Override
    public void onLocationChanged() {
        String debugModeStr = prefStore.getString(MelvinorPreference.DEBUG_MODE);
        // A non-numeric DEBUG_MODE string throws NumberFormatException before any mode is set.
        int debugMode = Integer.parseInt(debugModeStr);
        switch (debugMode) {
            // Case 0 shares its body with default, so any unlisted number maps to NORMAL. For
            // example, "7" gives NORMAL, while "2" gives WRITE_TO_CACHE.
            case 0:
            default:
                RequestRouter.debugMode = DebugMode.NORMAL;
                break;
            case 1:
                RequestRouter.debugMode = DebugMode.PASSTHROUGH_ONLY;
                break;
            case 2:
                RequestRouter.debugMode = DebugMode.WRITE_TO_CACHE;
                break;
            case 3:
                RequestRouter.debugMode = DebugMode.READ_FROM_CACHE;
                break;
        }
    }

    @Override
    public void onPreferencesApplied() {
        // Assertions.DEBUG is a static flag that turns on only when developer mode and
        // DEVMODE_ASSERT_CRASH are both true; either being false turns it off.
        Assertions.DEBUG = prefStore.isDeveloperMode()
                && prefStore.getBoolean(MelvinorPreference.DEVMODE_ASSERT_CRASH);
    }

    @Override
    public void onPrivacyModeChanged() {
        LOG.warn("{}: {}", MelvinorPreference.PROTECT_SECURE_WIFIS.getKey(),
                prefStore.getBoolean(
                        MelvinorPreference.PROTECT_SECURE_WIFIS));
        applyDcpConfig(true);
    }

    @Override
    public void onTrackingChanged(MelvinorPreference rotationPreference) {
        // Sets ENABLED back to true only when the agent is off and not marked as disabled for
        // excessive restarts, so clearing that mark re-enables the agent.
        if (!prefStore.getBoolean(MelvinorPreference.DISABLED_EXCESSIVE_RESTARTS)
                && !prefStore.getBoolean(MelvinorPreference.ENABLED)) {
            LOG.warn("Re-enabling after turning off {}", MelvinorPreference.DISABLED_EXCESSIVE_RESTARTS.getKey());
            prefStore.putBoolean(MelvinorPreference.ENABLED, true);
        }
    }

    @Override
    public void onNetworkTypeChanged(MelvinorPreference pref) {
        // The changed preference's own key is read from the local store, with the global
        // allow-Wi-Fi-compression setting as default. The result decides whether the connection
        // restarts.
        applyDcpConfig(
                localPreferences.getBoolean(
                        pref.getKey(),
                        MoboConfigInstance.get().getGlobal().getAllowWifiCompression()));
    }

    @Override
    public void onWifiPrivacyChanged() {
        // Runs only when PROXY_STATE is non-zero. The storage paths are chosen first, based on
        // SAVE_TO_SDCARD, and then the cache directory is created under them.
        if (prefStore.getInt(MelvinorPreference.PROXY_STATE) != 0) {
            CacheUtilities.setMoboPaths(context,
                    localPreferences.getBoolean(
                            MelvinorPreference.SAVE_TO_SDCARD.getKey(),
                            MoboConfigInstance.get().getGlobal().isSaveToSdCard()));
            try {
                // A failure to create the directory is logged and the method carries on to log the
                // root directory.
                CacheDirectories.ensureDirectory();
            } catch (FileNotFoundException e1) {
                LOG.error("Can't create cache directory", e1);
            }
            LOG.warn("CacheDir = " + CacheDirectories.getRootDirectory());
            if (LOG.isDebugEnabled()) {
                LOG.debug("mobo_cache_dir: " + System.getProperty("mobo_cache_dir"));
            }
        }
    }

    @Override
    public void onSafeWebChanged() {
        // The config is reapplied with a restart before command 127 is broadcast.
        applyDcpConfig(true);

        AccountMatcher.sendBroadcast(context,
                new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                        .putExtra("command", 127));
    }

    /**
     * Returns accumulated error lines, with "" meaning success. The object-database counters are
     * reset only when both the preferences and account stores are set. Each statistics table is
     * then reset independently, so one failing table does not stop the others. Command 11 is
     * broadcast at the end regardless of errors.
     */
    public String resetStatistics() {
        String error = "";
        if (null != preferencesStore && null != accountStore) {
            Preferences preferences = preferencesStore.getActualPreferences();
            preferences.getStats().resetCounters();

            try {
                preferencesStore.updateObject(preferences);
                // A NotFoundException on one account adds an error line and the loop continues;
                // any other Throwable stops the remaining accounts and adds a single summary line.
                for (Account account : accountStore.findAllIncludingReserved()) {
                    account.getStats().resetCounters();
                    try {
                        accountStore.updateObject(account);
                    } catch (NotFoundException e) {
                        error += "Error reseting stats for account: "
                                + account.getDisplayName() + '\n';
                        LOG.error("Reseting stats for account", e);
                    }
                }
            } catch (Throwable e) {
                LOG.error("Error resetting ODB stats", e);
                error = error + "Error resetting ODB stats\n";
            }
        }

        if (null != statisticsSources) {
            // Each source is cast to BaseDao and to its concrete DAO type. An implementation of
            // another class would raise ClassCastException, which the SQLException handlers do not
            // catch.
            Index index = statisticsSources.getDailyDomainStatistics();
            try {
                ((BaseDao) index).openDatabase();
                // checkDatabase runs in the finally block, so it follows every successful
                // openDatabase whether the reset succeeds or fails. An open failure skips both and
                // yields the same message as a reset failure.
                try {
                    ((DomainStatisticDao) index).reset();
                } catch (SQLException e) {
                    error += "Error reseting stats for DailyDomainCachedBytesDataSource\n";
                    LOG.error("Reseting stats for DailyDomainCachedBytesDataSource", e);
                } finally {
                    ((BaseDao) index).checkDatabase();
                }
            } catch (SQLException e) {
                error += "Error reseting stats for DailyDomainCachedBytesDataSource\n";
                LOG.error("Reseting stats for DailyDomainCachedBytesDataSource", e);
            }

            MessageTable folders = statisticsSources.getDomainStatistics();
            try {
                ((BaseDao) folders).openDatabase();
                try {
                    ((DomainTotalStatisticDao) folders).reset();
                } catch (SQLException e) {
                    error += "Error reseting stats for DomainStatisticDataSource\n";
                    LOG.error("Reseting stats for DomainStatisticDataSource", e);
                } finally {
                    ((BaseDao) folders).checkDatabase();
                }
            } catch (SQLException e) {
                error += "Error reseting stats for DomainStatisticDataSource\n";
                LOG.error("Reseting stats for DomainStatisticDataSource", e);
            }

            MailStore contacts = statisticsSources.getUserStatistics();
            try {
                ((BaseDao) contacts).openDatabase();
                try {
                    contacts.reset();
                } catch (SQLException e) {
                    error += "Error reseting stats for UserStatisticDataSource\n";
                    LOG.error("Reseting stats for UserStatisticDataSource", e);
                } finally {
                    ((BaseDao) contacts).checkDatabase();
                }
            } catch (SQLException e) {
                error += "Error reseting stats for UserStatisticDataSource\n";
                LOG.error("Reseting stats for UserStatisticDataSource", e);
            }

            MailStore stores = statisticsSources.getMonthlyStatistics();
            try {
                ((BaseDao) stores).openDatabase();
                try {
                    stores.reset();
                } catch (SQLException e) {
                    error += "Error reseting stats for MonthlyStatisticDataSource\n";
                    LOG.error("Reseting stats for MonthlyStatisticDataSource", e);
                } finally {
                    ((BaseDao) stores).checkDatabase();
                }
            } catch (SQLException e) {
                error += "Error reseting stats for MonthlyStatisticDataSource\n";
                LOG.error("Reseting stats for MonthlyStatisticDataSource", e);
            }

            ResourceStatisticReader trackedResourceDataSource = statisticsSources.getResourceStatistics();
            try {
                ((BaseDao) trackedResourceDataSource).openDatabase();
                try {
                    ((ResourceStatisticDao) trackedResourceDataSource).reset();
                } catch (SQLException e) {
                    error += "Error reseting stats for TrackedResourceDataSource\n";
                    LOG.error("Reseting stats for TrackedResourceDataSource", e);
                } finally {
                    ((BaseDao) trackedResourceDataSource).checkDatabase();
                }
            } catch (SQLException e) {
                error += "Error reseting stats for TrackedResourceDataSource\n";
                LOG.error("Reseting stats for TrackedResourceDataSource", e);
            }

            Sync settingsDataSource = statisticsSources.getResponseHashes();
            try {
                ((BaseDao) settingsDataSource).openDatabase();
                // Unlike the tables above, failures while clearing the response hashes are only
                // logged and add nothing to the returned error text.
                try {
                    // Run the clearing task on the response hash store's database.
                    ResponseHashStore responseHashStore = (ResponseHashStore) settingsDataSource;
                    // The clear task runs inside a transaction on the response hash store's own
                    // database.
                    ResponseHashClearTask clearTask = new ResponseHashClearTask(responseHashStore);
                    ((SqliteDatabase) responseHashStore.database).runInTransaction(clearTask);
                } catch (SQLException e) {
                    LOG.error("Reseting stats for ResponseHashDataSource", e);
                } finally {
                    ((BaseDao) settingsDataSource).checkDatabase();
                }
            } catch (SQLException e) {
                LOG.error("Reseting stats for ResponseHashDataSource", e);
            }
        }

        Intent command = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                .putExtra("command", 11);
        AccountMatcher.sendBroadcast(context, command);
        return error;
    }

    /**
     * Returns the backup store's result, or a fixed message when no object store has been set.
     */
    public String clearObjectStoreBackups() {
        if (null != objectStore) {
            return objectStore.clearBackups();
        } else {
            return "ObjectStoreManager not set.";
        }
    }

    @Override
    public boolean hasMmcSettings() {
        // Reports the cached enabled field, which can lag the ENABLED preference until
        // updateEnabledState runs again.
        return isEnabled();
    }

    @Override
    public void start() {
        // Starting only copies ENABLED into the enabled field, with the reset of restart
        // bookkeeping that an enabled value brings.
        updateEnabledState();
    }

    @Override
    public String getServiceState() {
        // Each of these four getters performs the matching clear or reset and returns its error
        // text, so every call changes stored data and also broadcasts any command that operation
        // sends.
        return clearAccountCaches();
    }

    @Override
    public String getNetworkState() {
        return resetStatistics();
    }

    @Override
    public String getBondingState() {
        return clearObjectStoreBackups();
    }

    @Override
    public String getTunnelState() {
        return clearLogFiles();
    }

    public final void interruptProxyThread() {
        // networkWatcher may be null when no watcher is running. interrupt only signals the
        // thread, and that thread decides how to react.
        Thread connectionThread = proxyController.networkWatcher;
        if (connectionThread != null) {
            connectionThread.interrupt();
        }
    }

    /**
     * Recursively deletes the contents of cacheDir but never cacheDir itself. Any entry whose path
     * ends in mobo.log is skipped. A null listing, meaning the path is not a readable directory,
     * adds one error line.
     */
    public final String deleteCacheFiles(File cacheDir) {
        String error = "";
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                String filename = file.toString();
                if (!filename.endsWith("mobo.log")) {
                    // Subdirectories are emptied first because File.delete fails on a non-empty
                    // directory. For a tree with a.txt and sub/b.txt, b.txt and sub are removed
                    // and then a.txt; if sub holds a mobo.log, sub's delete fails and adds an
                    // error line.
                    if (file.isDirectory()) {
                        error += deleteCacheFiles(file);
                    }
                    if (!file.delete()) {
                        String msg = "Error deleting: " + file.toString();
                        error += msg + '\n';
                        LOG.error(msg);
                    }
                }
            }
        } else {
            error += "Error reading folder " + cacheDir.toString() + '\n';
            LOG.error(error);
        }
        return error;
    }

    /**
     * Always asks the manager for a new forwarding config built from the current connection info
     * and preferences. In developer mode it may show the proxy address; when enableCompression is
     * true, it then calls connectionRestarter with the pending reports.
     */
    public final void applyDcpConfig(boolean enableCompression) {
        // Request a new data proxy config.
        DataCompressionProxyForwardingConfig config =
                dcpManager
                        .updateDcpConfig(proxyController.getCurrentConnectionInfo(), prefStore,
                                configRepository);

        // Only communicate in developer mode.
        if (prefStore.isDeveloperMode()) {
            String region =
                    prefStore.getString(
                            MelvinorPreference.DCP_SERVER_REGION);

            // The address toast shows when debug logging is on or when a region other than AUTO is
            // selected, for example "DCP: host:8080".
            if (LOG.isDebugEnabled() || !region.equals(DcpServerRegion.AUTO.toString())) {
                // display address.
                StringBuilder builder = new StringBuilder("DCP: ");
                builder.append(config.getProxyHostname()).append(":").append(config.getProxyPort());
                bandwidthOverlay.showMessage(builder.toString(), Toast.LENGTH_LONG);
            }
        }
        if (enableCompression) {
            // The restart call happens outside the developer-mode check, so it runs for every
            // caller that passes true.
            connectionRestarter.onResult(false, networkState.getPendingReports(), true);
        }
    }

}

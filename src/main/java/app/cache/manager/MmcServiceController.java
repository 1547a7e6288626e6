/*
 * Subclass of AbstractCacheManager that supplies the Android-dependent steps. These are: stopping
 * the client service, starting the MMC communication task and management console thread, wiring
 * the data usage aggregators, showing init failures in a dialog, and toggling the OS tethering
 * restriction. Nearly every constructor argument goes to the superclass; only the application
 * context is kept here, and the methods use it to reach Android services. onEvent can call
 * disableClient, which in turn calls setTetheringRestriction(false). A single configuration change
 * can therefore end in a stopped service and a lifted restriction.
 */
package app.cache.manager;

import app.core.cache.manager.EapAkaRequest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.UserManager;
import android.preference.PreferenceManager;

import com.google.common.eventbus.Subscribe;
import com.velledex.cache.domainblacklist.DomainBlacklist;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.manager.ServiceType;
import com.velledex.manager.datausage.DataUsageAggregator;
import com.velledex.manager.datausage.DataUsageAggregatorIntermediate;
import com.velledex.manager.datausage.intermediate.DataUsageIntermediateStorage;
import com.velledex.utilities.MelvinorPreference;

import app.account.ServiceDescriptor;
import app.agent.CacheStore;
import app.agent.TelephonyDeviceInfo;
import app.agent.QuotaTracker;
import app.agent.ReportFileProvider;
import app.agent.ResponseListener;
import agent.console.ControlMessageSender;
import agent.console.ConnectionState;
import agent.console.ManagementConsoleManager;
import agent.console.MmcCommunicationTask;
import agent.console.MmcIntervals;
import agent.console.PostLogScheduler;
import agent.console.XmlSerializer;
import app.billing.product.BillingMethodProvider;
import app.cache.base.AbstractCacheHandler;
import app.cache.config.CacheFileProvider;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.client.DatabaseAccessor;
import app.client.Repositories;
import app.client.SchemaAccessorApi;
import app.di.MelvinorSettings;
import app.di.DirectoryReaderFactoryImpl;
import app.entity.StorageService;
import app.network.captiveprobe.DcpTestCallback;
import app.proxy.usage.RequestStatsReporter;
import app.preferences.Callback;
import app.preferences.ConfigEntry;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceKeys;
import app.preferences.PreferenceService;
import app.preferences.WallClock;
import agent.accounts.PreferencesManager;
import agent.commands.TaskHost;
import datausage.store.BlacklistDao;
import datausage.store.SyncCallback;
import data.node.JsonParser;

import java.util.Random;

import javax.inject.Inject;

public class MmcServiceController
        extends AbstractCacheManager {
    public final Context appContext;

    /**
     * The super call reorders the arguments. accountResources goes fifth, and synchinstance and
     * domainBlacklist go after nonTtlTask, so a parameter's position here does not match its
     * position in the superclass constructor.
     */
    @Inject
    public MmcServiceController(
            Context appContext,
            ConnectionStateManager connectionStateManager,
            ConnectionState nonTtl,
            ServiceDescriptor activities,
            PreferenceService preferences,
            ConnectionStore slidingDuration,
            StorageService services,
            TelephonyDeviceInfo aggregatorProvider,
            Repositories repositories,
            DatabaseAccessor factory,
            DcpTestCallback task,
            ConnectionDetailsManager storeProvider,
            BlacklistDao synchinstance,
            SchemaAccessorApi domainBlacklist,
            Random id,
            ResponseListener cacheManager,
            CacheFileProvider listener,
            CacheManagerControl rootServlets,
            SyncCallback manager,
            JsonParser cacheBase,
            NetworkPolicy accountResources,
            QuotaTracker schemaAccessor,
            ControlMessageSender eventBus,
            PostLogScheduler cacheDirectory,
            MmcIntervals nonTtlTask,
            VpnServiceCallbacks dataStoreProvider,
            AbstractCacheHandler tetheringRestriction,
            CacheStore cacheStoreProvider,
            XmlSerializer syncCallback,
            ReportFileProvider serverQuotaManager,
            MelvinorSettings purgeLogger,
            ClientControl nonEnableClientXL,
            BillingMethodProvider currentPass) {
        super(connectionStateManager, nonTtl, activities, preferences, accountResources, slidingDuration, services, aggregatorProvider, repositories, factory, task, storeProvider, id, cacheManager, listener, rootServlets, manager, cacheBase, schemaAccessor, eventBus, cacheDirectory, nonTtlTask, synchinstance, domainBlacklist, dataStoreProvider, tetheringRestriction, cacheStoreProvider, syncCallback, serverQuotaManager, purgeLogger, nonEnableClientXL, currentPass);
        // The only constructor argument kept here. It serves for service intents, default shared
        // preferences, dialogs, receivers and the system UserManager below.
        this.appContext = appContext;
    }

    @Override
    public void disableClient(String reason, boolean local) {
        LOG.error(reason);
        // VPN clients are stopped by sending ServiceManager command 112. Any other service type is
        // stopped through the task class the descriptor names.
        if (serviceDescriptor.getServiceType() == ServiceType.VPN) {
            ServiceManager.sendCommand(appContext, 112);
        } else {
            appContext.stopService(new Intent(appContext, serviceDescriptor.getTaskClass()));
        }
        if (local) {
            // Only persist the disabled state when the client was disabled locally
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            // commit() writes synchronously, so the disabled flag is stored before the tethering
            // restriction is lifted.
            prefs.edit().putBoolean(PreferenceKeys.enabledKey, false).commit();
        }
        // Lift the tethering restriction
        setTetheringRestriction(false);
    }

    @Override
    public void initMmc(PreferencesManager preferencesAccessor) {
        // The communication task must be built first because the console below receives it. It is
        // stored in the inherited dataUsageTracker field, which the registration callback also
        // reads.
        dataUsageTracker = new MmcCommunicationTask(new WallClock(), connectionState, preferencesAccessor, statisticsCollector,
                tetheringListenerSource, preferences, cacheUsageManager, dataUsageConfig, objectManagerProvider, domainBlacklist, cacheStatisticsSource.getDomainStatistics(),
                tetheringCallbackHolder, accountManager, accountManagerLookup, new DirectoryReaderFactoryImpl(),
                sessionTracker, statisticsConfig, dataUsageQuota,
                eventBus, cacheStatisticsSource.getUserStatistics(),
                cacheStatisticsSource.getMonthlyStatistics(), baseCacheUsage, xmlSerializer, reportFileProvider, appContext, LOG);

        final ManagementConsoleManager managementConsole = new ManagementConsoleManager(new WallClock(), connectionState, statisticsCollector,
                objectManagerProvider, accountManager, preferencesAccessor, preferences, dataUsageTracker,
                CacheUtilities.getOverridePhoneNumber(), statisticsConfig, dataUsageQuota, tetheringListenerSource, xmlSerializer, reportFileProvider);
        // start the console as a daemon thread
        synchronized (managementConsole) {
            // Daemon status has to be set before start(), since Thread.setDaemon throws
            // IllegalThreadStateException once the thread is alive. As a daemon, the console does
            // not keep the process running on its own.
            managementConsole.setDaemon(true);
            managementConsole.start();
            // The result is discarded here; the same call below reads the last post time.
            managementConsole.preferencesManager.getActualPreferences();
            ManagementConsoleManager.log.info("Initialized mgmt console thread");
        }
        long lastMmcPostTime = managementConsole.preferencesManager.getActualPreferences().getLastMmcPostTime();
        PostLogScheduler scheduler = managementConsole.ioScheduler;
        long elapsed = scheduler.clock.now() - lastMmcPostTime;
        // elapsed = now - last, so lastPostAttempt = now - (now - last). When both clock reads
        // agree, that equals lastMmcPostTime: last=1000 and now=5000 give elapsed 4000 and
        // lastPostAttempt 1000.
        scheduler.lastPostAttempt = scheduler.clock.now() - elapsed;
        PostLogScheduler.log.warn("resetState - lastPostAttempt: " + lastMmcPostTime);
        // Once connected, register with the MMC if no agent GUID is stored yet
        ConnectionDetailsManager hostTracker = connectionDetails;
        // The callback is added to the shared connectionDetails list, so it runs on every
        // connection callback, not just the first. It interrupts the console only while the stored
        // agent GUID is empty; once a GUID exists, later runs do nothing.
        hostTracker.callbacks.add(new Callback() {
            @Override
            public void callback(Object o) {
                if (dataUsageTracker.preferences.getString(MelvinorPreference.MMC_AGENT_GUID).isEmpty()) {
                    LOG.warn("MMC connected, attempting registration");
                    managementConsole.interrupt();
                }
            }
        });
        // Publishes the console thread to the connection manager as its networkWatcher, which
        // keeps it reachable after initMmc returns.
        connectionManager.networkWatcher = managementConsole;
    }

    @Override
    public void configureDataUsageAggregator(TaskHost activities) {
        // The reporter takes statHandler as its statistics source and is started only after the
        // aggregator wiring below.
        RequestStatsReporter tracker = new RequestStatsReporter();
        tracker.statistics = statHandler;
        // DataUsageAggregator and DataUsageAggregatorIntermediate are shared singletons, so these
        // setters change state for every user of INSTANCE.
        final DataUsageAggregator aggregator = DataUsageAggregator.INSTANCE;
        aggregator.setDailyDomainCachedBytesDataSource(cacheStatisticsSource.getDailyDomainStatistics());
        aggregator.setDomainStatisticDataSource(cacheStatisticsSource.getDomainStatistics());
        aggregator.setTrackedResourceDataSource(cacheStatisticsSource.getResourceStatistics());
        aggregator.setUserStatisticsDataSource(cacheStatisticsSource.getUserStatistics());
        aggregator.setMonthlyStatisticDataSource(cacheStatisticsSource.getMonthlyStatistics());
        aggregator.setDataUsageIntermediateStorage(DataUsageIntermediateStorage.INSTANCE);
        aggregator.setGlobalConfig(MoboConfigInstance.get().getGlobal());
        aggregator.setAccountStore(activities);
        // Requires the inherited domainBlacklist to be a DomainBlacklist; any other type throws
        // ClassCastException here and stops the remaining setup.
        aggregator.setDomainBlacklist((DomainBlacklist) domainBlacklist);
        aggregator.setServerQuotaManager(serverQuotaManager);
        aggregator.setDomainBlacklistDataSource(domainBlacklistSource.getSchemaTable());

        final DataUsageAggregatorIntermediate aggregatorIntermediate = DataUsageAggregatorIntermediate.INSTANCE;
        aggregatorIntermediate.setDataUsageIntermediateStorage(DataUsageIntermediateStorage.INSTANCE);
        aggregatorIntermediate.setDataUsageAggregator(aggregator);
        // The aggregator and the intermediate now reference each other and share one intermediate
        // storage instance.
        aggregator.setDataUsageAggregatorIntermediate(aggregatorIntermediate);

        statHandler.startReporter(tracker);

        // bind intermediate visitor
        aggregatorIntermediate.setVisitor(new EapAkaRequest(connectionDetails, statisticsConfig, appContext, preferences, handlerHelper));
    }

    @Override
    public void reportInitFailure(String details) {
        // Any exception from building or showing the dialog is swallowed, so reporting an init
        // failure never throws to the caller.
        try {
            // The dialog cannot be cancelled, so it closes only through OK, whose listener does
            // nothing beyond the default dismissal.
            new AlertDialog.Builder(this.appContext).setTitle("Error").setMessage(details).setCancelable(false).setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        } catch (Exception e) {
        }
    }

    @Override
    public void setTetheringRestriction(boolean disallow) {
        // When the global config allows tethering, no restriction is touched and
        // TETHERING_DISALLOWED is left unchanged.
        if (!MoboConfigInstance.get().getGlobal().isAllowTethering()) {
            boolean hasUserRestriction;
            try {
                // A failure reading the restriction counts as no restriction, so the method goes
                // on to set or clear it.
                hasUserRestriction = ((UserManager) appContext.getApplicationContext().getSystemService(Context.USER_SERVICE))
                        .hasUserRestriction(UserManager.DISALLOW_CONFIG_TETHERING);
            } catch (Exception e) {
                TetheringHelper.log.error("Error checking restriction DISALLOW_CONFIG_TETHERING", e);
                hasUserRestriction = false;
            }
            // Skips when the OS restriction is present but TETHERING_DISALLOWED is false, meaning
            // the stored flag does not account for it. Returning here leaves both the restriction
            // and the flag as they are.
            if (hasUserRestriction && !preferences.getBoolean(MelvinorPreference.TETHERING_DISALLOWED)) {
                LOG.warn("Tethering already restricted by OS, skipping");
                return;
            }
            TetheringHelper.log.warn("setUserRestriction: DISALLOW_CONFIG_TETHERING=" + disallow);
            try {
                boolean tetheringStopped = false;
                if (disallow) {
                    // keep the receiver registered only while active tethering is being stopped
                    TetheringHelper.TetherStateReceiver receiver = new TetheringHelper.TetherStateReceiver();
                    appContext.registerReceiver(receiver, new IntentFilter("android.net.conn.TETHER_STATE_CHANGED"));
                    // If stopping active tethering succeeds, the receiver stays registered and the
                    // restriction is not set on this path. If it fails, the receiver is removed
                    // immediately.
                    tetheringStopped = TetheringHelper.stopActiveTethering(appContext);
                    if (!tetheringStopped) {
                        try {
                            CacheUtilities.safeUnregisterReceiver(appContext, receiver);
                        } catch (Exception e) {
                        }
                    }
                }
                // With disallow=false, the restriction is always cleared. With disallow=true, it
                // is set only when stopActiveTethering returned false.
                if (!tetheringStopped || !disallow) {
                    TetheringHelper.setUserRestriction(appContext, disallow);
                }
            } catch (Exception e) {
                TetheringHelper.log.error("Error setting restriction DISALLOW_CONFIG_TETHERING", e);
            }
            // Stored even if setting the restriction threw, so the flag records the requested
            // value, not the outcome.
            preferences.putBoolean(MelvinorPreference.TETHERING_DISALLOWED, disallow);
        } else {
            if (disallow) {
                LOG.debug("Tethering always allowed");
            }
        }
    }

    @Subscribe
    public void onEvent(ConfigEntry config) {
        MelvinorPreference pref = MelvinorPreference.fromKey(config.key);
        // Keys that fromKey does not resolve end handling here.
        if (pref == null) {
            return;
        }
        // Only the preference at ordinal 26 is handled, so reordering MelvinorPreference changes
        // which key this reacts to.
        if (pref.ordinal() == 26) {
            LOG.info("Preference change detected: " + pref);

            if (preferences.getBoolean(MelvinorPreference.MMC_CLIENT_DISABLED)) {
                // Passes local=false, so the service is stopped and the tethering restriction
                // lifted without writing enabledKey=false.
                disableClient("Client disabled due to instructions from the MMC", false);
            }
        }
    }
}

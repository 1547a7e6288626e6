package app.di;

import android.content.Context;
import android.content.SharedPreferences;

import com.velledex.utilities.logging.MoboLogger;

import app.cache.files.ReaderOpener;
import app.cache.handler.AppIdResolver;
import app.cache.manager.AppService;
import app.cache.manager.BackgroundLimitChecker;
import app.cache.manager.CacheManagerControl;
import app.cache.manager.DefaultService;
import app.cache.manager.EventNotificationRegistry;
import app.cache.manager.PermissionListener;
import app.cache.manager.PermissionNeededBroadcaster;
import app.cache.manager.PrivacyToggle;
import app.account.ServiceDescriptor;
import app.cache.sqlstore.DataUsageDatabase;
import app.cache.sqlstore.StatsPreferences;
import app.client.DatabaseHelperHolder;
import app.client.Repositories;
import app.client.RepositoriesImpl;
import app.extras.GsonJsonParser;
import app.network.captiveprobe.DcpAddressState;
import app.network.captiveprobe.DcpTestCallback;
import app.network.captiveprobe.SessionListener;
import app.cache.config.ConnectionStateManager;
import app.cache.manager.ResultCallback;
import app.preferences.NetworkPolicy;
import com.velledex.common.config.DataCompressionProxyManager;
import app.preferences.PreferenceService;
import app.preferences.Clock;
import app.preferences.OptimizationLevelGuard;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceStore;
import app.preferences.PreferenceValidator;
import app.preferences.WallClock;
import data.node.JsonParser;

import dagger.Module;

import org.slf4j.Logger;

@Module
public class AppModule {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(AppModule.class.getName());
    public static final Logger LOGGER = LOG;
    public static final Logger logger = LOG;
    public final Context context;
    public final SharedPreferences sharedPreferences;


            /**
             * Both values are kept as given; RawSharedPreferencesFactory later rejects a null
             * preferences object at provision time.
             */
            public AppModule(Context applicationContext,
                    SharedPreferences preferences) {
        LOG.debug("MelvinorBaseModule constructor");
        context = applicationContext;
        sharedPreferences = preferences;


    }



    public Clock providesClock() {
        return new WallClock();
    }

    public JsonParser providesJsonParser() {
        return new GsonJsonParser();
    }

    public PreferenceResolver providesMelvinorPreferenceDefaults() {
        return new PreferenceResolver();
    }

    public PreferenceStore provideRawSharedPreferencesStore(SharedPreferences preferences) {
        return new SharedPreferencesStore(preferences);
    }

    public PreferenceValidator providePreferenceValidator(PreferenceResolver defaults) {
        return new OptimizationLevelGuard(defaults);
    }

    public ReaderOpener provideDirectoryReaderFactory(DirectoryReaderFactoryImpl factory) {
        return factory;
    }

    public AppService provideDevicePlatform(DefaultService service) {
        return service;
    }

    public PermissionListener providePermissionNeededNotifier(Context context, EventNotificationRegistry registry) {
        return new PermissionNeededBroadcaster(context, registry);
    }

    public PrivacyToggle providePrivacyToggle(BackgroundLimitChecker checker) {
        return checker;
    }

    public AppIdResolver provideApplicationNameToUidResolver(Context context) {
        return new PackageUidResolver(context.getPackageManager());
    }

    public EventNotificationRegistry provideEventNotificationRegistry(PreferenceService preferences) {
        return new PackageEventRegistry(preferences);
    }

    public Repositories provideDataUsageDataSourceFactory(Context context, Clock clock, PreferenceService preferences,
            ServiceDescriptor descriptor) {
        return new RepositoriesImpl(clock, new DatabaseHelperHolder(context, new DataUsageDatabase(), descriptor),
                new StatsPreferences(preferences), preferences);
    }

    public DcpTestCallback provideDataCompressionProxyNotificationState(DcpTestCallback notificationState) {
        return notificationState;
    }

    public CacheManagerControl providePeriodicCheckManagerAPI(CacheManagerControl stateManager) {
        return stateManager;
    }

    public ResultCallback provideDataCompressionProxyHandler(ConnectionStateManager settings, PreferenceService preferences,
            DcpAddressState status, DcpTestCallback registry, DataCompressionProxyManager proxyManager, NetworkPolicy compressionSettings) {
        return new ProxyTestRunner(this, settings, preferences, status, registry, proxyManager, compressionSettings);
    }

    public SessionListener provideRequesterProvider(SessionListener pathManager) {
        return pathManager;
    }
}

/*
 * Supplies the concrete client controller on top of BaseClientController. The @Inject constructor
 * receives the whole dependency set, hands most of it to the superclass and keeps seven objects
 * for itself. connect() migrates the object database file named in the global configuration, and
 * handleNetworkEvent reacts to network events. resume() combines the inherited fields with the
 * seven kept here into a new MmcServiceController.
 */
package app.di;

import android.content.Context;
import android.content.Intent;

import app.agent.CacheStore;
import app.agent.TelephonyDeviceInfo;
import app.agent.QuotaTracker;
import app.agent.ReportFileProvider;
import app.agent.ResponseListener;
import agent.console.ConnectionState;
import agent.console.ControlMessageSender;
import agent.console.MmcIntervals;
import agent.console.PostLogScheduler;
import agent.console.XmlSerializer;
import datausage.store.BlacklistDao;
import datausage.store.SyncCallback;
import app.billing.product.BillingMethodProvider;
import app.cache.base.AbstractCacheHandler;
import app.cache.config.CacheFileResolver;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.account.ServiceDescriptor;
import app.client.DatabaseAccessor;
import app.client.Repositories;
import app.client.SchemaAccessorApi;
import app.entity.StorageService;
import app.cache.manager.BaseClientController;
import app.cache.manager.CacheManager;
import app.cache.manager.CacheManagerControl;
import app.cache.manager.ClientControl;
import app.cache.manager.ConnectionStore;
import app.cache.manager.MmcServiceController;
import app.cache.manager.VpnServiceCallbacks;
import app.network.captiveprobe.DcpTestCallback;
import data.node.JsonParser;
import app.preferences.Assertions;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.preferences.SurveyManager;
import app.util.text.TextBuilders;

import com.velledex.cacheengine.manager.ClientController;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.manager.ServiceType;
import com.velledex.common.objectstore.ODBManager;

import java.util.Random;

import javax.inject.Inject;

public class CacheEngineService extends BaseClientController {

  public final Context context;
  /**
   * Holds the AbstractCacheHandler passed as cacheFile. The ServiceDescriptor parameter that is
   * also named store goes to the superclass instead.
   */
  public final AbstractCacheHandler store;
  public final CacheStore cacheManager;
  public final XmlSerializer storeFactory;
  public final ReportFileProvider networkSettings;

  public final ClientControl simRestrictions;

  public final BillingMethodProvider timer;

  /**
   * Dagger resolves each parameter from the graph. Adding or removing one means changing this
   * signature and, when the value belongs to the superclass, the super call at the matching
   * position.
   */
  @Inject
  public CacheEngineService(Context ctx, ConnectionStateManager cacheContext,
      ConnectionState mmcContext,
      ServiceDescriptor store,
      PreferenceService config,
      ConnectionStore sharedPreferenceStore, StorageService service,
      TelephonyDeviceInfo info,
      Repositories loggingService,
      DatabaseAccessor controller, DcpTestCallback datacompressionProxyTester,
      ConnectionDetailsManager cacheDnsProperties, BlacklistDao blacklistDao, SchemaAccessorApi schemaInfo,
      ResponseListener requestPerformer,
      CacheManagerControl serviceManager, SyncCallback storeSynchronizer, JsonParser jsonParser,
      NetworkPolicy networkPolicyProvider, QuotaTracker quota,
      ControlMessageSender protocolHandler,
      PostLogScheduler postLogScheduler,
      MmcIntervals pollData, VpnServiceCallbacks vpnServiceCallbacks, AbstractCacheHandler cacheFile,
      CacheStore cacheManager,
      XmlSerializer storeFactory, ReportFileProvider networkSettings, MelvinorSettings eapAkaResponse, SurveyManager surveyManager,
      ClientControl simRestrictions, BillingMethodProvider timer) {
    // The argument order must match BaseClientController's constructor. ctx, cacheFile,
    // cacheManager, storeFactory, networkSettings, simRestrictions and timer are left out of this
    // call and kept only on this class.
    super(cacheContext, mmcContext, store, config, sharedPreferenceStore, service, info, loggingService,
        controller, datacompressionProxyTester, cacheDnsProperties, blacklistDao, schemaInfo, requestPerformer, serviceManager, storeSynchronizer,
        jsonParser,
        networkPolicyProvider, quota, protocolHandler, postLogScheduler, pollData,
        vpnServiceCallbacks, eapAkaResponse, surveyManager);
    this.context = ctx;
    this.store = cacheFile;
    this.cacheManager = cacheManager;
    this.storeFactory = storeFactory;
    this.networkSettings = networkSettings;

    this.simRestrictions = simRestrictions;
    this.timer = timer;
  }

  @Override
  public void connect() {
    // Reads the database path from the global configuration each time connect() runs, so the
    // migration follows the current configuration rather than a value captured at construction.
    ODBManager.migrateFile(MoboConfigInstance.get().getGlobal().getDb());
  }

  @Override
  public void handleNetworkEvent(ClientController.NetworkEvent event) {
    LOG.warn("onNetworkEvent: {}", event);
    // Branches on the constant's ordinal: the first NetworkEvent constant lands in case 0 and the
    // second in case 1. Reordering that enum changes which branch runs.
    switch (event.ordinal()) {
      case 0:
        // The broadcast goes out only when the inherited classResolver reports the VPN service
        // type; every other type just logs a warning.
        if (classResolver.getServiceType() == ServiceType.VPN) {
          Context context = this.context;
          boolean started = ServiceManager.userCountDeferred;
          // The intent carries the ACTION_COMMAND action plus two int extras, under the keys
          // command and int.
          Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 113)
              .putExtra("int", 511);
          TextBuilders.sendPackageBroadcast(context, intent, intent);
        } else {
          LOG.warn("{}: Only applicable for VPN", event);
        }
        break;
      case 1:
        LOG.info("{}: ignored on Android", event);
        break;
      default:
        // Any constant beyond the first two reaches this assertion with a false condition and its
        // name in the message.
        Assertions.checkConditionWithMessage(false, "Unknown/unsupported: " + event);
    }
  }

  @Override
  public CacheManager resume() {
    // Builds a new MmcServiceController on every call. Arguments not declared in this class are
    // fields inherited from BaseClientController, and their order has to match that constructor.
    return new MmcServiceController(
        context,
        configStore,
        storage,
        classResolver,
        preferences,
        scheduler,
        preferencesProvider,
        statsReporter,
        dataSource,
        usageTracker,
        vpnTunnel,
        factory, eventRecorder,
        connectionMonitor,
        new Random(System.currentTimeMillis()),
        managerRegistry,
        new CacheFileResolver(),
        state,
        notifier,
        featureFlags,
        diagnostics,
        networkInfo,
        trafficCounter,
        alarmController,
        bondingState, callbacks, store, cacheManager, storeFactory, networkSettings,
        lifecycle,
        simRestrictions, timer);
  }
}

package com.velledex.cacheengine;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Messenger;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.ClientController;
import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.cacheengine.manager.ScreenReceiver;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import app.preferences.Callback;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.cache.base.AbstractCacheHandler;
import app.di.PreferenceEventForwarder;
import app.di.AppSubcomponent;
import app.di.CacheServiceStarter;
import app.di.MelvinorSettings;
import app.di.UserBackgroundReceiver;
import app.cache.manager.VpnServiceCallbacks;
import app.cache.manager.PrivacyToggle;
import app.cache.manager.SecurityServiceProvider;
import app.cache.manager.WifiCommandListener;
import app.cache.manager.StateListener;
import app.cache.manager.ServiceBundle;
import app.cache.manager.ResultCallback;
import app.cache.manager.ClientControl;
import app.cache.manager.DormancyController;
import app.channelserver.SocketManager;
import app.channelserver.TcpServer;
import app.client.Repositories;
import app.account.ServiceDescriptor;
import app.agent.CacheTuner;
import app.agent.UsageTracker;
import app.agent.ResponseListener;
import app.agent.PreferenceStore;
import app.agent.TelephonyDeviceInfo;
import app.proxy.usage.ServiceStateTracker;
import app.network.captiveprobe.SessionListener;
import app.network.captiveprobe.ProxyServer;
import app.network.captiveprobe.ProxyContext;
import app.network.captiveprobe.RequestRouter;
import app.network.captiveprobe.DcpTestCallback;
import app.cache.config.ConnectionStateManager;
import app.http.headers.TlsSocketHelper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class CacheService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, WifiCommandListener, SocketManager, Callback<MoboConfig> {
  public static final Logger logger = MoboLogger.INSTANCE.getLogger(CacheService.class.getSimpleName());
  private static final int STATUS_OFF = 1;
  private static final int STATUS_STARTING = 3;
  private static final int STATUS_RUNNING = 4;
  public int startState = 0;
  @Inject
  public StateListener phoneStateController;

  public final ConcurrentHashMap<SocketChannel, TlsSocketHelper> sessionsByChannel = new ConcurrentHashMap<>();
  public final AtomicInteger openedSockets = new AtomicInteger();
  public final AtomicInteger closedSockets = new AtomicInteger();
  public TcpServer cacheHandle = null;
  @Inject
  public PreferenceService preferenceStore;

  @Inject
  public TelephonyDeviceInfo serviceFactory;

  @Inject
  public PreferenceStore cacheFactory;
  public PhoneStateListener phoneStateListener = null;
  public boolean dormant = false;
  public boolean roaming = false;
  public boolean serviceBound = false;
  public boolean phoneListenerRegistered = false;
  @Inject
  public SessionListener cacheWriter;
  @Inject
  public DataCompressionProxyManager dataCompressionProxyManager;
  @Inject
  public MelvinorSettings settings;
  @Inject
  public ClientControl clientControl;
  public BroadcastReceiver packageReceiver;
  public IntentFilter packageFilter;
  @Inject
  public ResponseListener packageListenerRegistry;
  @Inject
  public ServiceBundle appInfo;
  @Inject
  public ProxyContext cacheStorage;
  public BroadcastReceiver screenReceiver;
  public IntentFilter screenFilter;
  public IntentFilter userBackgroundFilter;
  public BroadcastReceiver userBackgroundReceiver;
  public IntentFilter deviceIdleFilter;
  public BroadcastReceiver powerSaveReceiver;
  public CacheStateReceiver cacheStateReceiver;
  public CacheStateReceiver proxyCacheStateReceiver;
  @Inject
  public ProxyServer cacheReader;
  @Inject
  public UsageTracker configManager;
  @Inject
  public Repositories sessionFactory;
  @Inject
  public ServiceDescriptor serviceRegistry;

  @Inject
  public SecurityServiceProvider receiverProvider;

  @Inject
  public CacheTuner networkStateMonitor;
  @Inject
  public ConnectionStateManager connectionInfo;
  @Inject
  public ResultCallback resultCallback;

  @Inject
  public PrivacyToggle statsCollector;

  @Inject
  public AbstractCacheHandler caches;

  @Inject
  public VpnServiceCallbacks timeSource;

  @Inject
  public ClientController clientController;

  @Inject
  public DormancyController dormancyController;
  @Inject
  public NetworkPolicy networkInfoProvider;

  public PreferenceEventForwarder serviceStateListener;
  @Inject
  public DcpTestCallback proxyRegistry;
  public RequestRouter cacheEngine;
  public ExecutorService executor;

  // value passed to setThreadStatsTag before a socket is tagged
  private static final int TRAFFIC_STATS_UID = 0;

  public Method setThreadStatsUidMethod;

  /**
   * The 15 s timer is one-shot in effect: onTick does nothing and onFinish marks the connection
   * dormant. onDataActivity restarts it on every DATA_ACTIVITY_NONE and cancels it on any traffic,
   * so dormancy is only entered after 15 s of continuous inactivity or an explicit DORMANT report.
   */
  public final CountDownTimer dormancyTimer = new CountDownTimer(15000, 15000) {
    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
      enterDormantState();
    }
  };


  @Override
  public void recycle(TlsSocketHelper session) {
    if (session != null) {
      SelectionKey key = session.selectionKey;
      if (key != null) {
        try {
          // Clearing interest ops stops the selector from waking on this channel while the session
          // is parked. If the key was already cancelled the channel is gone, so the session is
          // dropped rather than stored.
          key.interestOps(0);
        } catch (CancelledKeyException cancelledKeyException) {
          // key already cancelled
          return;
        }
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Recycling ssl: " + session.hostName);
      }
      // The session is keyed by its channel so getSession can hand it back on reuse. This
      // dereferences selectionKey again, so a session with a null key reaching here would throw.
      sessionsByChannel.put((SocketChannel) session.selectionKey.channel(), session);
    }
  }

  @Override
  public void incrementOpenSocket() {
    openedSockets.incrementAndGet();
    if (logger.isDebugEnabled()) {
      logger.debug(String.format("Sockets open %d, closed %d, diff %d", openedSockets.intValue(), closedSockets.intValue(),
              openedSockets.intValue() - closedSockets.intValue()));
    }
  }

  @Override
  public boolean protectSocket(Socket socket) {
    return true;
  }

  @Override
  public void tagSocket(SocketChannel channel, int uid)
  {
    // Set the UID associated with the following data, so that it can be correctly attributed to an app
    TrafficStats.setThreadStatsTag(TRAFFIC_STATS_UID);
    try {
      // Invoked reflectively because setThreadStatsUid is not public API. If lookup failed in
      // onCreate this field is null, the call throws, and the catch below logs it and leaves the
      // socket untagged.
      setThreadStatsUidMethod.invoke(null, uid);

      TrafficStats.tagSocket(channel.socket());
      if (logger.isTraceEnabled()) {
        logger.trace("Tagged socket with uid " + uid);
      }
    } catch (Exception e) {
      logger.error("Tag error", e);
    }
  }

  @Override
  public void close(Channel channel) {
    if (channel != null) {
      if (channel instanceof SocketChannel) {
        // The session entry is removed before closing so a closed channel can never be looked up
        // through getSession.
        sessionsByChannel.remove(((SocketChannel) channel));
        try {
          TrafficStats.untagSocket(((SocketChannel) channel).socket());
        } catch (SocketException e) {
          logger.error("Could not untag socket.", e);
        }
      }
      try {
        logger.info("Connection closed: " + channel);
        // only channels that were still open are counted as closed
        if (channel.isOpen()) {
          channel.close();
          closedSockets.incrementAndGet();
        }
        if (logger.isDebugEnabled()) {
          logger.debug(String.format("Sockets open %d, closed %d, diff %d", openedSockets.intValue(), closedSockets.intValue(),
                  openedSockets.intValue() - closedSockets.intValue()));
        }
      } catch (IOException e) {
        logger.error("Could not close.", e);
      }
    }
  }

  @Override
  public void close(DatagramChannel datagramChannel) {
    if (datagramChannel != null) {
      try {
        datagramChannel.close();
      } catch (IOException e) {
        logger.error("Could not close.", e);
      }
    }
  }

  /**
   * Rebuilds the incompatible-app state from the installed package list: the pending list is
   * cleared and command 42 is sent first, then every package is re-added. Stops at the first
   * package that matches the shutdown patterns, since the service is already stopping.
   */
  public final void refreshIncompatibleApps() {
    PackageManager packageManager = getPackageManager();
    List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
    cacheEngine.pendingApps.clear();
    logger.warn("Clearing incompatible installed apps");
    sendCommand(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 42));
    for (PackageInfo packageInfo : packages) {
      if (stopIfIncompatibleApp(packageInfo.packageName)) {
        return;
      }
      boolean isLocked = isIncompatibleForegroundApp(packageInfo.packageName);
      if (isLocked) {
        logger.warn("Incompatible foreground app: " + packageInfo.packageName);
        cacheEngine.pendingApps.add(packageInfo.packageName);
      }
      if (isIncompatibleInstalledApp(packageInfo.packageName)) {
        addIncompatibleInstalledApp(packageInfo.packageName);
      }
    }
  }

  public final boolean stopIfIncompatibleApp(String packageName) {
    String[] incompatibleApps = MoboConfigInstance.get().getGlobal().getIncompatibleApps();
    if (incompatibleApps != null) {
      for (String pattern : incompatibleApps) {
        // Patterns are Java regular expressions matched against the whole package name, so "com.x"
        // does not match "com.x.y" unless the pattern allows a suffix.
        if (packageName.matches(pattern)) {
          logger.error("Incompatible app detected, shutting down: " + packageName);
          stopSelf();
          return true;
        }
      }
    }
    return false;
  }

  public final void addIncompatibleInstalledApp(String packageName) {
    logger.warn("Adding incompatible installed app: " + packageName);
    sendCommand(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 40).putExtra("string", packageName));
  }

  public static boolean isIncompatibleInstalledApp(String packageName) {
    String[] incompatibleInstalledApps = MoboConfigInstance.get().getGlobal().getIncompatibleInstalledApps();
    if (incompatibleInstalledApps != null) {
      for (String pattern : incompatibleInstalledApps) {
        if (packageName.matches(pattern)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * A null pattern array from the config means no package is treated as incompatible; the same
   * holds for the two sibling checks.
   */
  public final boolean isIncompatibleForegroundApp(String packageName) {
    String[] incompatibleForegroundApps = MoboConfigInstance.get().getGlobal().getIncompatibleForegroundApps();
    if (incompatibleForegroundApps != null) {
      for (String pattern : incompatibleForegroundApps) {
        if (packageName.matches(pattern)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public DatagramChannel createDatagramChannel(boolean blocking) throws IOException {
    DatagramChannel datagramChannel = DatagramChannel.open();
    datagramChannel.configureBlocking(blocking);
    return datagramChannel;
  }

  @SuppressLint("DefaultLocale")
  @Override
  public SocketChannel createChannel() throws IOException {
    SocketChannel socketChannel;
    try {
      socketChannel = SocketChannel.open();
      openedSockets.incrementAndGet();
      if (logger.isDebugEnabled()) {
        logger.debug(String.format("Sockets open %d, closed %d, diff %d", openedSockets.intValue(), closedSockets.intValue(),
                openedSockets.intValue() - closedSockets.intValue()));
      }
      socketChannel.configureBlocking(false);
    } catch (SocketException e) {
      String errorMessage = String.format("Sockets open %d, closed %d, diff %d", openedSockets.intValue(), closedSockets.intValue(),
              openedSockets.intValue() - closedSockets.intValue());
      logger.error(errorMessage);
      throw new IllegalStateException(errorMessage, e);
    }
    return socketChannel;
  }

  @Override
  public int getOpenSockets() {
    // Example: 120 opened and 117 closed gives 3 open sockets. Channels closed outside
    // close(Channel) are not subtracted.
    return openedSockets.get() - closedSockets.get();
  }

  @Override
  public TlsSocketHelper getSession(SocketChannel channel) {
    TlsSocketHelper SSLSession = null;
    if (channel != null) {
      SSLSession = sessionsByChannel.get(channel);
    }
    return SSLSession;
  }

  public abstract Class<?> getValroVoActivityClass();

  public Class<?> getProxyManagerClass() {
    return ProxyManager.class;
  }

  @Override
  public void callback(MoboConfig MoboConfig) {
    logger.warn("New yml");
    cacheEngine.addAlternateConnectHosts(MoboConfig.getGlobal().getAlternateConnectHosts().values().toArray(new String[]{}));
    cacheEngine.addBlacklistHosts(MoboConfigInstance.get().getGlobal().getAlternateConnectBlacklistHosts());
    refreshIncompatibleApps();
    phoneStateController.onStart();
    try {
      if (!MoboConfig.getGlobal().getUserDir().equalsIgnoreCase(MoboPaths.USER_DIR.toString())) {
        logger.error("User dir changed, but accounts NOT reinited: current=" + MoboPaths.USER_DIR + " new=" + MoboConfig.getGlobal().getUserDir());
      }
    } catch (NotFoundException notFoundException) {
      // user dir not available
    }
    CacheUtilities.handleDataWhitelistConfigChange(MoboConfig, preferenceStore, getApplicationContext(), null, logger);
  }

  @Override
  public void onCommand(Context context, int command, int number, String string) {
    switch (command) {
      case 401:
        logger.warn("disabling DCP");
        DataCompressionProxyForwardingConfig dataCompressionProxyForwardingConfig = dataCompressionProxyManager.getDcpConfig(connectionInfo.getCurrentConnectionInfo(),
                preferenceStore, networkInfoProvider);
        Class<?> activityClass = getValroVoActivityClass();
        // The secure-wifi-down activity is shown at most once, until command 400 resets the shown
        // flag.
        if (dataCompressionProxyForwardingConfig.isUseSSL() && dataCompressionProxyForwardingConfig.isEnableForwarding()) {
          if (!preferenceStore.getBoolean(MelvinorPreference.SECURE_WIFI_DOWN_ACTIVITY_SHOWN) && activityClass != null) {
            startActivity(new Intent(getApplicationContext(), activityClass)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            preferenceStore.putBoolean(MelvinorPreference.SECURE_WIFI_DOWN_ACTIVITY_SHOWN, true);
          }
        }
        break;
      case 400:
        logger.warn("enabling DCP");
        preferenceStore.putBoolean(MelvinorPreference.SECURE_WIFI_DOWN_ACTIVITY_SHOWN, false);
        break;
      case 115:
        logger.warn("Restarting: " + string);
        // Exits the whole process; with START_STICKY the system may recreate the service
        // afterwards.
        System.exit(-1);
        break;
      case 503:
        logger.warn("STOP_SERVICE");
        stopSelf();
        break;
      default:
        break;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public final void sendCommand(Intent intent) {
    app.account.match.AccountMatcher.sendBroadcast(getApplicationContext(), intent);
  }

  @Override
  public void onCreate() {
    // Injection must happen first; every @Inject field used below is null until then.
    super.onCreate();
    ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).getComponent()).injectCacheService(this);

    CacheUtilities.registerForServiceManagerActions(settings, this, receiverProvider
            .getService(serviceRegistry
                    .getServiceType()), logger, "Registered " + "ServiceManager for Connectivity and AP broadcast");
    if (CacheUtilities.registerForConnectivityAction(this, receiverProvider.getSoftwareUpdateManager())) {
      logger.warn("Registered SoftwareUpdateManager");
    } else {
      logger.error("Failed to register SoftwareUpdateManager");
    }
    if (CacheUtilities.registerForConnectivityAction(this, receiverProvider.getHeadsUpReceiver())) {
      logger.warn("Registered ValroVoHeadsUpNotificationReceiver");
    } else {
      logger.error("Failed to register ValroVoHeadsUpNotificationReceiver");
    }

    serviceStateListener = new PreferenceEventForwarder(this);
    String version;
    try {
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      logger.error("Getting the WelviZa version", e);
      version = "unknown";
    }
    logger.warn("Created (v" + version + ")");
    packageListenerRegistry.onStart(serviceStateListener);
    cacheStateReceiver = new CacheStateReceiver(this);
    // A second receiver delivers the same state broadcasts to the DCP test callback, as the VPN
    // service does.
    proxyCacheStateReceiver = new CacheStateReceiver((WifiCommandListener) proxyRegistry);
    packageReceiver = new PackageStateListener(packageListenerRegistry) {
      @Override
      public void onPackageAdded(String packageName, int uid) {
        logger.warn("Package added: " + packageName);
        if (!stopIfIncompatibleApp(packageName)) {
          boolean isLocked = isIncompatibleForegroundApp(packageName);
          if (isLocked) {
            logger.warn("Adding incompatible foreground app: " + packageName);
            cacheEngine.pendingApps.add(packageName);
          }
          if (isIncompatibleInstalledApp(packageName)) {
            addIncompatibleInstalledApp(packageName);
          }
        }
      }

      @Override
      public void onPackageRemoved(String packageName, int uid) {
        logger.warn("Package removed: " + packageName);
        boolean isLocked = isIncompatibleForegroundApp(packageName);
        if (isLocked) {
          logger.warn("Removing incompatible foreground app: " + packageName);
          cacheEngine.pendingApps.remove(packageName);
        }
        if (isIncompatibleInstalledApp(packageName)) {
          logger.warn("Removing incompatible installed app: " + packageName);
          sendCommand(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 41).putExtra("string", packageName));
        }
        // Applied for every removed package's uid, whether or not it was incompatible.
        cacheReader.setLimit(uid);
      }
    };
    packageFilter = new IntentFilter();
    packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
    packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    packageFilter.addDataScheme("package");
    phoneStateListener = new PhoneStateListener() {
      @Override
      public void onServiceStateChanged(ServiceState ss) {
        // roaming is not checked while the global proxy is in use
        if (!preferenceStore.getBoolean(MelvinorPreference.PROXY_USE_GLOBALPROXY)) {
          if (logger.isDebugEnabled()) {
            logger.debug("PSL service state: " + ss);
          }
          if (ss.getRoaming() != roaming) {
            roaming = ss.getRoaming();
            phoneStateController.onError("roaming");
          }
        } else {
          logger.warn("Skipping PSL service state check, using global proxy");
        }
        super.onServiceStateChanged(ss);
      }

      @Override
      public void onDataConnectionStateChanged(int state, int networkType) {
        connectionInfo.setConnectionInfo(null, app.account.match.AccountMatcher.dataConnectionText(state, networkType), null,
                preferenceStore, networkInfoProvider);
        if (logger.isDebugEnabled()) {
          logger.debug("PhoneStateListener ConnectionStateChange, ConnectionSubType: " + connectionInfo.getCurrentConnectionInfo().subType);
        }
        super.onDataConnectionStateChanged(state, networkType);
      }

      @Override
      public void onDataActivity(int dataActivity) {
        // DORMANT enters the dormant state at once; NONE starts the 15 s countdown; any traffic
        // cancels it and leaves dormancy.
        if (dataActivity == TelephonyManager.DATA_ACTIVITY_DORMANT) {
          dormancyTimer.cancel();
          enterDormantState();
        }
        if (dataActivity == TelephonyManager.DATA_ACTIVITY_NONE) {
          dormancyTimer.cancel();
          dormancyTimer.start();
        }
        if (dataActivity == TelephonyManager.DATA_ACTIVITY_IN ||
                dataActivity == TelephonyManager.DATA_ACTIVITY_OUT ||
                dataActivity == TelephonyManager.DATA_ACTIVITY_INOUT) {
          dormancyTimer.cancel();
          if (dormant) {
            dormancyController.setActiveSince(new Date());
            // Assumes dormancyController is a ServiceStateTracker; any other implementation throws
            // ClassCastException here.
            logger.info("Phone State FROM DORMANT by connection: " + ((ServiceStateTracker) dormancyController).connection.networkName);
            dormant = false;
          }
        }
        if (logger.isDebugEnabled()) {
          logger.debug("PhoneStateListener CONNECTIVITY_CHANGE, Data Activity: " + app.account.match.AccountMatcher.dataActivityName(dataActivity));
        }
        super.onDataActivity(dataActivity);
      }
    };
    screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    boolean isScreenOn = powerManager.isScreenOn();
    screenReceiver = new ScreenReceiver(getApplicationContext(), isScreenOn);
    int sdkVersion = Build.VERSION.SDK_INT;

    // The null checks keep these receivers from being registered twice if onCreate runs again on
    // the same instance.
    if (userBackgroundReceiver == null) {
      userBackgroundFilter = new IntentFilter();
      userBackgroundFilter.addAction(Intent.ACTION_USER_BACKGROUND);
      userBackgroundReceiver = new UserBackgroundReceiver(this);
      registerReceiver(userBackgroundReceiver, userBackgroundFilter);
    }
    if (sdkVersion >= 23) {
      if (powerSaveReceiver == null) {
        deviceIdleFilter = new IntentFilter();
        deviceIdleFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        deviceIdleFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        deviceIdleFilter.addAction("android.os.action.POWER_SAVE_WHITELIST_CHANGED");
        powerSaveReceiver = CacheUtilities.makePowerManagerReceiver(logger);
        registerReceiver(powerSaveReceiver, deviceIdleFilter);
      }
    }
    executor = Executors.newSingleThreadExecutor();
    try {
      // Looked up once here; a missing method leaves the field null and tagSocket then logs an
      // error for each socket.
      setThreadStatsUidMethod = TrafficStats.class.getDeclaredMethod("setThreadStatsUid", int.class);
      setThreadStatsUidMethod.setAccessible(true);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    }

    // Also start the ProxyManager
    startService(new Intent(this, getProxyManagerClass()));
  }

  /**
   * Marks the phone data connection as dormant.
   */
  public final void enterDormantState() {
    dormancyController.reset();
    dormancyController.setActiveSince(null);
    logger.info("Phone State TO DORMANT!");
    dormant = true;
  }

  @Override
  public void onStateChanged(Context paramContext, int paramInt) {
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String prefName) {
  }

  @Override
  public void onDestroy() {
    logger.warn("Destroy");
    packageListenerRegistry.onDone(serviceStateListener);

    logger.warn("Stop");
    clientController.disconnect();
    // The state before shutdown decides below whether the config is applied again, so it is
    // captured before being overwritten.
    int oldState = startState;
    startState = clientControl.getCode(2);

    if (executor != null) {
      // shutdownNow interrupts a still-running starter task.
      executor.shutdownNow();
    }

    CacheUtilities.safeUnregisterReceiver(this, cacheStateReceiver);
    CacheUtilities.safeUnregisterReceiver(this, packageReceiver);
    CacheUtilities.safeUnregisterReceiver(this, screenReceiver);
    if (userBackgroundReceiver != null) {
      CacheUtilities.safeUnregisterReceiver(this, userBackgroundReceiver);
    }
    if (powerSaveReceiver != null) {
      CacheUtilities.safeUnregisterReceiver(this, powerSaveReceiver);
    }
    CacheUtilities.safeUnregisterReceiver(this, proxyCacheStateReceiver);

    if (receiverProvider.getService(serviceRegistry
            .getServiceType()) != null) {
      logger.warn("Unregistered ServiceManager");
      CacheUtilities.safeUnregisterReceiver(this, receiverProvider
              .getService(
                      serviceRegistry
                              .getServiceType()));
    }
    if (receiverProvider.getSoftwareUpdateManager() != null) {
      logger.warn("Unregistered SoftwareUpdateManager");
      CacheUtilities.safeUnregisterReceiver(this, receiverProvider.getSoftwareUpdateManager());
    }

    if (receiverProvider.getHeadsUpReceiver() != null) {
      logger.warn("Unregistered ValroVoHeadsUpNotificationReceiver");
      CacheUtilities.safeUnregisterReceiver(this, receiverProvider.getHeadsUpReceiver());
    }

    phoneStateController.onStop();
    if (cacheHandle != null) {
      cacheHandle.shutdown();
      cacheHandle = null;
    }
    if (phoneStateListener != null) {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
      phoneListenerRegistered = false;
    }
    // Only a service that had fully started applies the dormancy config on the way down.
    if (oldState == STATUS_RUNNING) {
      logger.warn("Service stopped after starting.");
      clientController.applyConfig(dormancyController);
    }
    cacheReader.stop();
    ServiceManager.cancelNotification(getApplicationContext(), 2);
    startState = clientControl.getCode(STATUS_OFF);
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
    }
    stopService(new Intent(this, getProxyManagerClass()));
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // phoneListenerRegistered is already false if the earlier unregister ran, so this second
    // unregister only runs when that one was skipped.
    if (telephonyManager != null && phoneStateListener != null && phoneListenerRegistered) {
      telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
      phoneListenerRegistered = false;
    }

    super.onDestroy();
  }

  public final void startAndBindService() {
    Intent intent = new Intent(this, getProxyManagerClass());
    startService(intent);
    if (!serviceBound) {
      logger.warn("binding to service");
      // serviceBound reflects the bind result, so a failed bind is retried on the next call.
      serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  public ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      logger.warn("onServiceConnected");
      new Messenger(service);
      TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
      if (!telephonyManager.isNetworkRoaming()) {
        phoneStateController.onStart();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      logger.warn("onServiceDisconnected");
      serviceBound = false;
      // The proxy manager is restarted and rebound whenever its connection drops.
      startAndBindService();
    }
  };

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    // Initialisation runs only on the first start; later starts only resume phone-state handling
    // when not roaming.
    if (startState == 0) {
      if (intent != null && intent.getStringExtra("cache_service_keep_alive") != null) {
        logger.warn("Service started by keep-alive");
      }
      logger.warn("Initialize");
      phoneStateController.onStop();

      startState = clientControl.getCode(STATUS_STARTING);

      cacheEngine = new RequestRouter(this, dormancyController, cacheStorage, cacheFactory,
       networkInfoProvider,
              cacheWriter, appInfo, serviceRegistry, resultCallback, caches, timeSource);
      // Startup work runs on the single-thread executor so onStartCommand returns without blocking
      // the main thread.
      executor.submit(new CacheServiceStarter(this));
    } else {
      // Unlike the first-start branch this does not check for a null intent, and START_STICKY
      // redelivery can pass null.
      if (intent.getStringExtra("cache_service_keep_alive") != null) {
        logger.warn("Already started");
      }
      clientControl.getCode(startState);
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      if (!telephonyManager.isNetworkRoaming()) {
        phoneStateController.onStart();
      }
    }
    // START_STICKY asks the system to restart the service after it is killed.
    return START_STICKY;
  }
}

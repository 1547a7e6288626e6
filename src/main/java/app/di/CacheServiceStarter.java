/*
 * Runs the cache service's startup once the client controller accepts initialization. It fills the
 * cache engine's host lists and registers the service's broadcast receivers. If no server exists
 * yet, it starts a local TCP server on the configured proxy port. Finally it records the start
 * state and starts and binds the managing service. All state it reads and changes lives on the
 * CacheService it was given.
 */
package app.di;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.channelserver.ConnectionAcceptor;
import app.channelserver.ServerConfig;
import app.channelserver.TcpServer;
import app.cache.manager.HeartbeatService;
import app.lifecycle.ConnectivityUtils;
import app.network.captiveprobe.RequestRouter;

import com.velledex.cacheengine.CacheService;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import org.slf4j.Logger;

/**
 * Starts the cache service.
 */
public class CacheServiceStarter implements Runnable {
  public final CacheService service;

  public CacheServiceStarter(CacheService service) {
    this.service = service;
  }

  @Override
  public void run() {
    // If initialize returns false, run() does nothing: no receivers are registered, no server
    // starts and nothing is bound.
    if (service.clientController.initialize(service.dormancyController,
        service, null, null, android.os.Process.myPid())) {
      Logger logger = CacheService.logger;
      logger.warn("Start");

      // Runs before the host lists below are filled, so the engine is already initialized when
      // whiteList and the alternate hosts are added.
      service.cacheEngine.initCacheEngine();

      final RequestRouter httpProxy = service.cacheEngine;
      // The domains from getBlockedDomains are added to the router's whiteList field; a repeated
      // run adds them to the same collection again.
      httpProxy.whiteList.addAll(httpProxy.proxyContext.getBlockedDomains());

      GlobalConfig config = MoboConfigInstance.get().getGlobal();
      // Passing a zero-length array lets toArray allocate a String array of the right size for the
      // map's values.
      httpProxy.addAlternateConnectHosts(config.getAlternateConnectHosts().values()
          .toArray(new String[0]));
      httpProxy.addBlacklistHosts(config.getAlternateConnectBlacklistHosts());

      /*
       * Register Receivers
       */
      service.registerReceiver(service.cacheStateReceiver, service.cacheStateReceiver.stateChangeFilter);
      service.registerReceiver(service.proxyCacheStateReceiver, service.proxyCacheStateReceiver.stateChangeFilter);

      service.registerReceiver(service.packageReceiver, service.packageFilter);

      // Register broadcast receiver for Screen Change
      service.registerReceiver(service.screenReceiver, service.screenFilter);

      service.refreshIncompatibleApps();

      TelephonyManager telephonyManager = ((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE));

      // The reader, the server and the phone listener are set up only while cacheHandle is null,
      // so a later run keeps the server already stored there.
      if (service.cacheHandle == null) {
        service.cacheReader.start();
        Logger heartbeatLogger = HeartbeatService.logger;
        int proxyPort = config.getProxyPort();
        RequestRouter router = service.cacheEngine;
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        // Binds to the loopback address only, with one unit of parallelism per available
        // processor; on an eight-core device the ServerConfig gets 8.
        ServerConfig serverConfig = new ServerConfig("127.0.0.1", proxyPort, router, availableProcessors);
        (service.cacheHandle = new TcpServer(serverConfig)).start(null, service.cacheStorage, service);
        // The acceptor is set after start(), on the server instance just stored in
        // service.cacheHandle.
        service.cacheHandle.setAcceptor(new ConnectionAcceptor(serverConfig, service.cacheHandle, service));

        logger.info("PhoneStateListener started...");
        // The flag keeps the phone state listener from being registered twice across runs.
        if (!service.phoneListenerRegistered) {
          telephonyManager.listen(service.phoneStateListener, 193);
          service.phoneListenerRegistered = true;
        }

        service.connectionInfo.setConnectionInfo(null, ConnectivityUtils.getSecurityType(service.getApplicationContext(), service.cacheStorage.getConnectionType(), null, false),
            null, service.preferenceStore, service.networkInfoProvider);
      }

      // Records code 4 from clientControl as the start state before startAndBindService runs.
      service.startState = service.clientControl.getCode(4);

      // Create manager and connection
      service.startAndBindService();
    }
  }
}

/*
 * Runs a foreground IntentService whose worker thread registers a WifiSessionReceiver for
 * connectivity and cancel broadcasts, then blocks on waitLock until it is notified or interrupted.
 * The receiver is built with this service, so it can reach the public actionIntent and waitLock
 * while the worker waits. The receiver is unregistered in the finally block. isNonWifiConnection
 * refreshes connectionConfig and reports whether the current connection type is anything other
 * than WIFI.
 */
package com.velledex.cacheengine.manager;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.logging.MoboLogger;

import app.di.AppSubcomponent;
import app.cache.manager.PrivacyToggle;
import app.cache.manager.WifiSessionReceiver;
import app.account.ServiceDescriptor;
import app.lifecycle.ForegroundServiceHelper;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.preferences.ConnectionInfo;

import javax.inject.Inject;

import org.slf4j.Logger;

public class WifiSessionListenerIntentService extends IntentService {

    public static final Logger logger = MoboLogger.INSTANCE
            .getLogger(WifiSessionListenerIntentService.class.getSimpleName());

    /**
     * The worker thread parks here for each intent. Because IntentService handles intents one at a
     * time, queued intents also wait until this lock is notified.
     */
    public final Object waitLock = new Object();
    public BroadcastReceiver sessionReceiver;

    @Inject
    public ConnectionStateManager connectionInfoProvider;

    @Inject
    public ConnectionDetailsManager connectionConfig;

    @Inject
    public PrivacyToggle settingsStore;

    @Inject
    public ServiceDescriptor securityHelper;

    public ForegroundServiceHelper sessionHelper;

    /**
     * Holds the current intent's EXTRA_ACTION_INTENT only while that intent is being handled; it
     * is reset to null afterwards.
     */
    public Intent actionIntent;

    public WifiSessionListenerIntentService() {
        super(WifiSessionListenerIntentService.class.getSimpleName());
    }

    /**
     * @return isNonWifi
     */
    public final boolean isNonWifiConnection() {
        connectionConfig.onConnectionChange(false);

        ConnectionInfo connectionInfo = connectionInfoProvider.getCurrentConnectionInfo();
        logger.warn("onReceive: connectionType={} isSecured={}",
                connectionInfo.connectionType, connectionInfo.isSecure());

        // Any value other than WIFI, including null, gives true.
        return connectionInfo.connectionType != ConnectionType.WIFI;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Foreground start comes before injection; the receiver is built last so that it sees a
        // fully injected service.
        sessionHelper = new ForegroundServiceHelper(this);
        sessionHelper.startForegroundWithoutIntent();

        ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).getComponent())
                .injectWifiSessionListener(this);
        sessionReceiver = new WifiSessionReceiver(this);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        sessionHelper.handleIntent(intent);
        actionIntent = intent.getParcelableExtra("EXTRA_ACTION_INTENT");

        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction("com.melvinor.WifiSessionListenerIntentService.CANCEL_LISTENER");
            // Registered without a handler, so onReceive runs on the main thread and can fire
            // while this worker thread is blocked below.
            registerReceiver(sessionReceiver, intentFilter);

            synchronized (waitLock) {
                try {
                    // Returns when another thread calls notify on waitLock.
                    waitLock.wait();

                    logger.warn("Finished");
                } catch (InterruptedException e) {
                    logger.warn("Wait interrupted, exiting");
                }
            }
        } finally {
            // Runs after a normal wake, an interrupt, or a failure while registering, so the
            // receiver never stays registered past this intent.
            CacheUtilities.safeUnregisterReceiver(this, sessionReceiver);
            actionIntent = null;
        }
    }
}

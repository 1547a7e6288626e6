/*
 * An Android service that keeps a background "MarcoPolo" thread testing the proxy endpoint once
 * per controller interval, and escalates after repeated failures. onCreate sets up log4j,
 * injection, a connectivity and command receiver, the HeartbeatService controller and a repeating
 * alarm aimed back at this service. onStartCommand then starts the heartbeat thread, which calls
 * heartbeat(). heartbeat() may resume a paused proxy and runs ProxyTestTask, which records
 * proxyAlive and either re-registers the proxy or, after five straight failures, calls the
 * controller and sends a restart command. All of these share the "ProxyManagerSvc" preferences
 * file plus the failCount, wasAlive and running fields, and onCreate must finish before anything
 * else runs because it sets log and proxyController.
 */
package com.velledex.cacheengine.manager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.widget.Toast;

import com.velledex.cacheengine.CacheService;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.util.text.TextBuilders;
import app.lifecycle.NotificationOverlayManager;
import app.preferences.Callback;
import app.preferences.PreferenceService;
import app.di.AppSubcomponent;
import app.cache.manager.HeartbeatService;
import app.cache.manager.WifiCommandListener;
import app.cache.manager.WifiProxyManager;
import app.client.util.ClientUtils;
import app.account.match.AccountMatcher;

import de.mindpipe.android.logging.log4j.LogCatAppender;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;
import org.slf4j.Logger;

/**
 *
 * It monitors the CF service and detects if it's alive.
 * If not, restarts it.
 *
 */
public class ProxyManager extends Service {
    /**
     * Filled by melvinorContext.injectProxyManager in onCreate, and copied to the static connJob
     * only while that is still null, so the first instance's value stays in use for the whole
     * process.
     */
    @Inject
    public PreferenceService injectedConnJob;

    /**
     * Read by ProxyTestTask only through isDeveloperMode, to decide whether failure toasts are
     * shown.
     */
    public static PreferenceService connJob; // the active impl
    /**
     * Set by createController in onCreate. Its interval sets the heartbeat sleep, the
     * double-heartbeat window, the test connection timeouts and the join timeout in stopHeartbeat.
     */
    public HeartbeatService proxyController;
    /**
     * Stays null until onCreate assigns it, and nearly every method logs, so onCreate must run
     * first.
     */
    public Logger log = null;
    /**
     * Its binder is what onBind returns to bound clients.
     */
    public Messenger messenger = new Messenger(new Handler());
    /**
     * Guards running and heartbeatThread, so start and stop cannot interleave.
     */
    public final Object lock = new Object();
    /**
     * Loop condition of the heartbeat thread. startHeartbeat sets it and stopHeartbeat clears it.
     */
    public boolean running = false;
    /**
     * Set true by a passing test. After five failures it picks command 115 (restart) over 502
     * (start), and is cleared once used.
     */
    public boolean wasAlive = false;
    public Thread heartbeatThread;
    /**
     * Counts consecutive failed proxy tests. A pass resets it to 0, and it is also reset when it
     * reaches 5 and the escalation runs.
     */
    public int failCount = 0;
    /**
     * Assigned only in startHeartbeat. heartbeat() and ProxyTestTask read through this field, so
     * they need startHeartbeat to have run first.
     */
    public SharedPreferences prefs;

    /**
     * Built in onCreate around a StateListener; the same receiver is unregistered in onDestroy.
     */
    public CacheStateReceiver stateReceiver;

    /**
     * Only a holder for the callback type that ProxyTestTask passes when re-registering the proxy.
     */
    public static class ProxyCheck {
        /** The callback of a proxy re-registration; the controller reports its result to it. */
        public abstract static class ProxyManagerCallback implements Callback {
        }
    }

    /**
     * Turns numeric commands from stateReceiver into controller calls and preference edits. Its
     * controller is set by onCreate after construction, so commands that arrive before that are
     * logged and dropped.
     */
    public class StateListener implements WifiCommandListener {
        /**
         * Written by stateReceiver before each dispatch; the 504 command hands it to
         * controller.onIntent.
         */
        public Intent lastIntent;
        public HeartbeatService controller;

        /**
         * Opens the "ProxyManagerSvc" file itself, so it works before startHeartbeat sets the
         * prefs field. Synchronous edits go into one editor that is applied once at the end.
         * Controller callbacks use their own prefs.edit() because they may fire after this method
         * has returned. Unlisted commands change nothing.
         */
        @Override
        public void onCommand(final Context context, int command, int value, final String arg) {
            log.warn("onCommand: command={}", command);
            if (controller == null) {
                log.error("ProxyController not configured! ProxyManager.StateListener ignoring command=" + command);
                return;
            }

            boolean save = false;
            final SharedPreferences prefs = context.getSharedPreferences("ProxyManagerSvc", MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();

            // Commands that only touch preferences set save. Commands 2, 40 and 3 wait for the
            // controller's Boolean result in a callback instead.
            switch(command) {
                case 2:
                    log.debug("PROXY_DISABLE");
                    // Command 2 (logged as PROXY_DISABLE) stops the heartbeat only if the
                    // controller reports true.
                    controller.start(context, new Callback() {
                        @Override
                        public void callback(Object result) {
                            if ((Boolean) result) {
                                stopHeartbeat();
                            }
                        }
                    });
                    break;
                case 30:
                    // Commands 30 and 31 flip enabled and swap the interval only on a real change,
                    // so a repeated screen event does nothing. The heartbeat loop reads interval
                    // before each pass, so the new value takes effect on the next sleep.
                    if(!controller.enabled) {
                        controller.enabled = true;
                        controller.interval = HeartbeatService.screenOnInterval;
                        log.info("The screen is ON ");
                    }
                    break;
                case 31:
                    if(controller.enabled) {
                        controller.enabled = false;
                        controller.interval = HeartbeatService.screenOffInterval;
                        log.info("The screen is OFF ");
                    }
                    break;
                case 40:
                    TextBuilders.warnConcat("Pausing proxy, incompatible app installed: ", arg, log);
                    // Command 40 sets incompatible_app_installed only after the controller
                    // succeeds. While that flag is set, heartbeat() runs no proxy tests.
                    controller.configure(context, controller.getPort(prefs), new Callback() {
                        @Override
                        public void callback(Object result) {
                            if((Boolean) result) {
                                prefs.edit().putBoolean("incompatible_app_installed", true).apply();
                            } else {
                                log.error("Can't unset proxy");
                            }
                        }
                    });
                    break;
                case 41:
                    TextBuilders.warnConcat("Incompatible app uninstalled: ", arg, log);
                    boolean incompatibleApplication = false;
                    // Command 41 scans every installed package and stops at the first one
                    // CacheService still reports as incompatible. The flag is removed only when no
                    // match is found, which includes an empty package list.
                    for (PackageInfo info : context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA)) {
                        if (CacheService.isIncompatibleInstalledApp(info.packageName)) {
                            TextBuilders.warnBuilder(TextBuilders.newStringBuilder("Incompatible app still installed: "),
                                    info.packageName, log);
                            incompatibleApplication = true;
                            break;
                        }
                    }
                    if(!incompatibleApplication) {
                        log.warn("No more incompatible apps installed");
                        editor.remove("incompatible_app_installed");
                        save = true;
                    }
                    break;
                case 42:
                    log.warn("Clearing incompatible apps installed");
                    // Command 42 clears the flag with no scan.
                    editor.remove("incompatible_app_installed");
                    save = true;
                    break;
                case 3:
                    log.warn("PROXY_PAUSE");
                    // Command 3 stores arg as the pause app only after the controller succeeds.
                    // heartbeat() later compares that stored value with the foreground package.
                    controller.configure(context, controller.getPort(prefs), new Callback() {
                        @Override
                        public void callback(Object result) {
                            if((Boolean) result) {
                                prefs.edit().putString(MelvinorPreference.PAUSE_APP.getKey(), arg).apply();
                            } else {
                                log.error("Can't unset proxy");
                            }
                        }
                    });
                    break;
                case 119:
                    log.warn("CAPTIVE_PORTAL_LOGGED_IN");
                    // Command 119 clears the pause, so the next heartbeat tests the proxy again.
                    editor.remove(MelvinorPreference.PAUSE_APP.getKey());
                    save = true;
                    break;
                case 116:
                    TextBuilders.warnConcat("f/g app: app=", arg, log);
                    // Command 116 stores arg as the pause app right away, with no controller call.
                    editor.putString(MelvinorPreference.PAUSE_APP.getKey(), arg);
                    save = true;
                    break;
                case 504:
                    log.warn("PROXY_ENABLE");
                    // Port and exclusions are written to the editor here but applied only at the
                    // end of the method. Until then, onIntent and any test task started just below
                    // still read the previously saved values.
                    editor.putInt("port", value);
                    editor.putString("exclusions", arg);
                    controller.onIntent(context, lastIntent);

                      // The test is skipped while a pause app is saved. startHeartbeat is a no-op
                      // if the thread is already running.
                      if(!prefs.contains(MelvinorPreference.PAUSE_APP.getKey())) {
                          new ProxyTestTask().execute(context);
                      }

                    startHeartbeat();
                    save = true;
                    break;
                case 4:
                    log.warn("Using apn proxy");
                    // Commands 4 and 5 choose APN or global mode. stateReceiver's connectivity
                    // branch acts only when useGlobal is false.
                    editor.putBoolean("useGlobal", false);
                    save = true;
                    break;
                case 5:
                    log.warn("Using global proxy");
                    editor.putBoolean("useGlobal", true);
                    save = true;
                    break;
            }

            // Applied once, so a command that changes nothing writes nothing.
            if(save)
                editor.apply();
        }

        @Override
        public void onStateChanged(Context context,int state) {
            // ignore
        }
    }

    // Tests the proxy URL off the main thread
    public class ProxyTestTask extends AsyncTask{
        /**
         * The Context arrives as the first execute argument. Every Throwable is caught and logged,
         * so a failed test never surfaces from the task; the result is always null.
         */
        @Override
        public Object doInBackground(Object[] objects) {
            try {
                runProxyTest((Context) objects[0]);
            } catch (Throwable t) {
                log.warn("Unexpected error, ignoring", t);
            }
            return null;
        }


        /**
         * The test URL comes from proxyController.getKey(prefs), and both timeouts equal the
         * controller interval cast to int. The test passes only when the response is HTTP 200 and
         * ClientUtils.isResponseOk accepts it. The outcome updates wasAlive, failCount and
         * proxyAlive, and can trigger re-registration or escalation.
         */
        public final void runProxyTest(final Context context) {
            final String url = proxyController.getKey(prefs);
            // The previously stored result; it defaults to false, so the first pass ever counts as
            // a change.
            final boolean alive = prefs.getBoolean("proxyAlive", false);
            boolean result = false;
            HttpURLConnection connection = null;
            String message = null;
            try {
                try {
                    URL testUrl = new URL(url);
                    int interval = (int)proxyController.interval;
                    connection = ClientUtils.openConnection(testUrl, interval, interval);
                    if(log.isDebugEnabled()) {
                        log.debug("TestProxy URL: " + url);
                    }
                    // Forces the request. HttpURLConnection throws IOException here for error
                    // statuses, which leaves result false.
                    connection.getInputStream();
                    int responseCode = connection.getResponseCode();
                    message = connection.getResponseMessage();
                    if(responseCode == HttpURLConnection.HTTP_OK && ClientUtils.isResponseOk(connection)){
                        result = true;
                    }
                } catch (IOException e) {
                    // Network errors only log. They fall through to the failure path like a
                    // non-200 response.
                    log.warn("ERROR {}: {}", url, e.getMessage());
                }

                if(result) {
                    wasAlive = true;
                    failCount = 0;
                    log.debug("MarcoPolo passed: alive={} result={} url={}", alive, result, url);
                } else {
                    ++failCount;
                    log.error("MarcoPolo failed {}: alive={} url={} response={}",failCount, alive, url, message);

                    if(connJob.isDeveloperMode()) {
                        NotificationOverlayManager.showToast(context, "MarcoPolo failed", Toast.LENGTH_SHORT);
                    }
                }

                // Traces: stored alive true with result true does nothing; stored false with
                // result true stores true and re-registers; any failure stores false, and
                // escalates once failCount reaches 5, e.g. on the fifth consecutive failure.
                if (!result || alive != result) {
                    prefs.edit().putBoolean("proxyAlive", result).apply();

                    if (result) {
                        log.warn("PROXY is alive, Reenabling proxy...");
                        // Re-registers with the saved port and exclusions, and restarts the
                        // heartbeat only if registration succeeds.
                        proxyController.register(context, proxyController.getPort(prefs), prefs.getString("exclusions", null), new ProxyCheck.ProxyManagerCallback() {
                            @Override
                            public void callback(Object result) {
                                if((Boolean) result) {
                                    startHeartbeat();
                                }
                            }
                        });
                    } else if(failCount >= 5) {
                        // Reset before the controller call, so the next escalation needs five
                        // fresh failures.
                        failCount = 0;
                        log.error(proxyController.getStatus(context));
                        proxyController.start(context, new Callback() {
                            @Override
                            public void callback(Object result) {
                                Boolean success = (Boolean) result;
                                // startHeartbeat sets this count to 1, so the first escalation
                                // after a start gives 0 and, if the controller succeeded, stops
                                // the heartbeat. Later escalations drop it below zero.
                                int disableCount = prefs.getInt("heartbeatDisableCount", 0) - 1;
                                prefs.edit().putInt("heartbeatDisableCount", disableCount).apply();
                                log.warn("Disabled proxy: wasAlive={} fails={} disableCount={}",
                                        wasAlive, failCount, disableCount);

                                if(success && disableCount <= 0) {
                                    stopHeartbeat();
                                }

                                String notice;
                                int command;
                                // The choice depends on whether any test passed since the last
                                // escalation, and wasAlive is cleared so the next escalation sends
                                // 502.
                                if(wasAlive) {
                                    command = 115;
                                    notice = "VPN unresponsive, restarting it";
                                    wasAlive = false;
                                } else {
                                    command = 502;
                                    notice = "VPN unresponsive, starting it";
                                }

                                // Sends the chosen command with the notice as the "string" extra.
                                ServiceManager.sendCommandWithExtra(context, command, "string", notice);

                                if (connJob.isDeveloperMode()) {
                                    NotificationOverlayManager.showToast(context, notice, Toast.LENGTH_LONG);
                                }
                            }
                        });
                    }
                }
            } finally {
                // Runs on every path, including when the request threw before any response.
                if(connection != null){
                    connection.disconnect();
                }
            }
        }

    }

    /**
     * Runs one heartbeat: resumes a paused proxy when the pausing app left the foreground
     * and tests the proxy.
     */
    public static void heartbeat(final ProxyManager thiz, Context context) {
        // lastHeartbeat is overwritten before the checks, so even a skipped call restarts the
        // window. Example: with interval 30000, a call 10000 ms after the last one skips the pause
        // check.
        long now = System.currentTimeMillis();
        long lastHeartbeat = thiz.prefs.getLong("lastHeartbeat", 0);
        thiz.prefs.edit().putLong("lastHeartbeat", now).apply();
        String pauseApp = thiz.prefs.getString(MelvinorPreference.PAUSE_APP.getKey(), null);
        boolean unpauseProxy = false;
        boolean incompatibleAppInstalled = thiz.prefs.getBoolean("incompatible_app_installed", false);

        // This branch skips only the pause check. The test below still runs when nothing is
        // paused.
        if(now-lastHeartbeat < thiz.proxyController.interval) {
            if(thiz.log.isDebugEnabled()) {
                thiz.log.warn("Double heartbeat, ignoring: {}", now-lastHeartbeat);
            }
        } else if(pauseApp != null) {
            try {
                // Throws NotFoundException without system permissions. In that case the pause
                // stays in place and no test runs this round.
                String foregroundApp = getForegroundPackage(context);
                thiz.log.info("Paused for {}, foreground: {}", pauseApp, foregroundApp);
                if (!pauseApp.equals(foregroundApp)) {
                    thiz.log.warn("Pausing app no longer foreground: "+ pauseApp);
                    pauseApp = null;
                    unpauseProxy = true;
                    // The pause key is removed from storage, and the local pauseApp is set to
                    // null, so the test below runs in this same call.
                    thiz.prefs.edit().remove(MelvinorPreference.PAUSE_APP.getKey()).apply();
                }
            } catch (NotFoundException e) {
                thiz.log.error(TextBuilders.newStringBuilder("Unable to resume after pausing app: ")
                        .append(e.getMessage()).toString());
            }
        }

        if(unpauseProxy) {
            // Broadcasts command 117 to announce the resume.
            Intent i = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 117);
            TextBuilders.sendPackageBroadcast(context, i, i);
        }

        // The test runs only when nothing is paused and no incompatible app flag is set.
        if(pauseApp == null) {
            if(!incompatibleAppInstalled) {
                thiz.new ProxyTestTask().execute(context);
            }
        }
    }

    private static TimeUnit SECS = TimeUnit.SECONDS;
    private static long STALE = SECS.toMillis(60);
    @SuppressLint("NewApi")
    public static String getForegroundPackage(Context context) throws NotFoundException {
        if(!CacheUtilities.hasSystemPermissions(context)) {
            throw new NotFoundException("Unable to see f/g app");
        }
        ActivityManager service = (ActivityManager) context.getSystemService("activity");
        List<ActivityManager.RunningTaskInfo> l = service.getRunningTasks(1);
        ActivityManager.RunningTaskInfo info = l.get(0);
        return info.baseActivity.getPackageName();
    }

    /**
     * Must build a PendingIntent that matches the one from onCreate: same request code 9376 and an
     * Intent for this class. Extras are ignored when PendingIntents are matched, so omitting the
     * keep-alive extra still finds the alarm.
     */
    public final void cancelHeartbeatAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent proxyManagerIntent = AccountMatcher.createPendingIntent(context,
                9376, new Intent(context, this.getClass()), 0);
        alarmMgr.cancel(proxyManagerIntent);
        log.warn("Stopped cache service alarm ");
    }

    /**
     * Its prefs name matches the file this service reads and writes.
     */
    public HeartbeatService createController() {
        return new WifiProxyManager("ProxyManagerSvc");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive the messenger's binder.
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Every start, including alarm deliveries aimed at this class, calls startHeartbeat, which
        // ignores repeats while running. START_STICKY asks the system to recreate the service
        // after it is killed.
        startHeartbeat();
        return START_STICKY;
    }

    //TODO: may start multiple times
    public final void startHeartbeat() {
        // Holding lock makes the check of running and the thread creation a single step for
        // concurrent callers.
        synchronized(lock) {
            if(!running) {
                log.warn("startHeartbeat");
                prefs =  getSharedPreferences("ProxyManagerSvc", MODE_PRIVATE);
                // Resets the count that the five-failure escalation decrements, so the first
                // escalation after a start can stop the heartbeat.
                prefs.edit().putInt("heartbeatDisableCount", 1).apply();

                if(heartbeatThread != null) {
                    log.warn("heartbeat thread current state: {}", heartbeatThread.getState());
                } else {
                    log.warn("starting heartbeat thread");
                }

                // Set before the thread starts, so the loop condition is already true when run()
                // begins.
                running = true;

                heartbeatThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (running) {
                                try {
                                    log.debug("onHeartbeat");
                                    // The interval is read before heartbeat(), so a change made
                                    // during this pass affects only the next sleep.
                                    long interval = proxyController.interval;
                                    heartbeat(ProxyManager.this, getApplicationContext());
                                    Thread.sleep(interval);
                                } catch (InterruptedException e) {
                                    log.warn("heartbeat thread interrupted.");
                                } catch(Exception e) {
                                    log.error("Unexpected error", e);
                                }
                            }
                        } finally {
                            log.warn("Exiting: run={}", running);
                        }
                    }
                });

                // The thread name matches the MarcoPolo test log messages.
                heartbeatThread.setName("MarcoPolo");
                heartbeatThread.start();
            } else {
                log.warn("startHeartbeat: already running, skipping");
            }
        }
    }

    public final void stopHeartbeat() {
        log.warn("stopping heartbeat thread");
        // The alarm is cancelled before taking the lock, so alarm-driven restarts stop along with
        // the thread.
        cancelHeartbeatAlarm(getApplicationContext());
        synchronized(lock) {
            running = false;
            if(heartbeatThread != null) {
                heartbeatThread.interrupt();
                try {
                    // Waits at most one interval in milliseconds, and an interval of 0 makes join
                    // wait without limit. The field is nulled in finally, even if the thread
                    // outlives the wait.
                    heartbeatThread.join(proxyController.interval);
                    if (heartbeatThread.isAlive()) {
                        log.error("heartbeatThread still alive");
                    }
                } catch (InterruptedException e) {
                    log.warn("InterruptedException ", e);
                } finally {
                    heartbeatThread = null;
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // Sets up logging first so later steps can log, then injects dependencies, registers the
        // receiver, creates the controller and schedules the keep-alive alarm.
        super.onCreate();
        CacheUtilities.initApplication(getApplication());

        // log4j: rolling file plus logcat, root level WARN
        String logFileName = CacheUtilities.getLogFileName(this, "proxymanager.log");
        int maxLogFiles = MoboConfigInstance.get().getGlobal().getMaxLogFiles();
        Category root = org.apache.log4j.Logger.getRootLogger();
        // Resetting drops any existing appenders, so a recreated service does not add duplicate
        // ones.
        LogManager.getLoggerRepository().resetConfiguration();
        LogLog.setInternalDebugging(false);
        PatternLayout fileLayout = new PatternLayout("%d{ISO8601} %p %c{1} (%t) - %x%m%n");
        RollingFileAppender fileAppender;
        try {
            fileAppender = new RollingFileAppender(fileLayout, logFileName);
        } catch (IOException e) {
            throw new RuntimeException("Exception configuring log system", e);
        }
        fileAppender.setMaxBackupIndex(maxLogFiles);
        // 5242880 bytes is 5 × 1024 × 1024, so each log file rolls at 5 MiB.
        fileAppender.setMaximumFileSize(5242880L);
        fileAppender.setImmediateFlush(true);
        org.apache.log4j.Logger.getRootLogger().addAppender(fileAppender);
        org.apache.log4j.Logger.getRootLogger().addAppender(new LogCatAppender(new PatternLayout("%m%n")));
        root.setLevel(Level.WARN);

        log = MoboLogger.INSTANCE.getLogger(ProxyManager.class.getSimpleName());
        log.warn("onCreate");

        // Synchronized on the instance while the static connJob is set, so only the first injected
        // value is kept.
        synchronized(this) {
            AppSubcomponent melvinorContext = (AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).getComponent();
            melvinorContext.injectProxyManager(this);
            if(connJob == null) {
                log.warn("ConnJob: initializing...");
                connJob = injectedConnJob;
            }
        }

        // Every broadcast is first stored on the listener as lastIntent. Connectivity changes are
        // handled here, and all other actions go to the CacheStateReceiver superclass.
        stateReceiver = new CacheStateReceiver(new StateListener()) {
            @Override
            public void onReceive(Context context, Intent intent) {
                ((StateListener)listener).lastIntent = intent;
                if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    // connectivity changed: test CF
                    SharedPreferences prefs = context.getSharedPreferences("ProxyManagerSvc", MODE_PRIVATE);
                    // Defaults to true, so nothing happens here until command 4 has saved false.
                    boolean useGlobal = prefs.getBoolean("useGlobal", true);
                    if(!useGlobal) {
                        android.net.ConnectivityManager conn = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = conn.getActiveNetworkInfo();
                        log.info("Active network: "+activeNetwork);
                        if(activeNetwork != null) {
                            int port = proxyController.getPort(prefs);
                            boolean proxyEnabled = prefs.getBoolean("proxyEnabled", false);
                            boolean isConnected = activeNetwork.isConnectedOrConnecting();
                            boolean isWifi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
                            // Acts only on a connected or connecting Wi-Fi network. It tests the
                            // proxy if proxyEnabled is set, and otherwise calls the controller's
                            // isEnabled check, whose result is not used here.
                            if(isWifi && isConnected) {
                                //already connected
                                log.info("CF running: {}", proxyEnabled);
                                if(proxyEnabled) {
                                    new ProxyTestTask().execute(context);
                                } else{
                                    proxyController.isEnabled(context, port);
                                }
                            }
                        }
                    }
                } else {
                   super.onReceive(context, intent);
                }
            }
        };

        // The actions are added before registerReceiver, since the filter is read when the
        // receiver is registered.
        stateReceiver.stateChangeFilter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
        stateReceiver.stateChangeFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        stateReceiver.stateChangeFilter.addAction("com.velledex.cacheengine.HEARTBEAT");
        registerReceiver(stateReceiver, stateReceiver.stateChangeFilter);

        // The controller is created after registration and then handed to the listener, which
        // drops commands until this point.
        proxyController = createController();
        ((StateListener) stateReceiver.listener).controller = proxyController;


        // The first alarm fires one interval from now and then repeats. RTC alarms do not wake the
        // device, and FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request
        // code.
        long interval = MoboConfigInstance.get().getGlobal().getProxyManagerAlarmInterval();
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, this.getClass());
        intent.putExtra("command", "cache_service_keep_alive");
        PendingIntent pending = AccountMatcher.createPendingIntent(this, 9376, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // set initial delay to interval
        alarmMgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval,
                interval, pending);
        // The value logged is the controller's interval, not the alarm interval read above.
        log.warn(TextBuilders.newStringBuilder("Started cache service alarm, interval: ").append(proxyController.interval).toString());
    }

    @Override
    public void onDestroy() {
        // Shutdown order: unregister the receiver, stop the thread, cancel the alarm, then make
        // the controller call with an empty callback.
        log.warn("onDestroy");
        super.onDestroy();
        CacheUtilities.safeUnregisterReceiver(this, stateReceiver);
        stopHeartbeat();
        cancelHeartbeatAlarm(this);
        proxyController.start(this, new Callback() {
            @Override
            public void callback(Object result) {
            }
        });
    }

    @Override
    public void onLowMemory() {
        log.warn("onLowMemory");
        super.onLowMemory();
    }
}

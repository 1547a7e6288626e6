/*
 * Checks for a software update, posts a notification whose tap broadcasts an install action, and
 * drives the install through an InstallerHelper. launchUpdateInstaller posts the helper's creation
 * and binding to the main thread. It then blocks the calling thread on updateLock for the
 * configured wait time. When the helper connects, onConnected starts the self-update, and onStatus
 * tears the helper down and notifies updateLock to release the waiting thread. The whole check
 * runs only when the global config has a JSON URL, and privacyChecker is injected in onCreate
 * before any intent is handled.
 */
package com.melvinor.welviza.preload;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.manager.SoftwareUpdateCheckIntentService;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.manager.ServiceType;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;
import com.evdaro.ce.installerhelper.InstallerHelper;

import app.account.match.AccountMatcher;
import app.cache.di.PreloadComponent;
import app.lifecycle.NotificationOverlayManager;
import app.preferences.NetworkPolicy;
import app.preferences.StringUtils;

import javax.inject.Inject;

import org.slf4j.Logger;

public class PreloadSoftwareUpdateCheckIntentService extends SoftwareUpdateCheckIntentService implements InstallerHelper.InstallerListener {
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(PreloadSoftwareUpdateCheckIntentService.class.getSimpleName());

    /**
     * Main-looper handler, so the InstallerHelper is created and bound on the main thread while
     * the caller of launchUpdateInstaller waits.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily inside launchUpdateInstaller's runnable and set back to null in onStatus;
     * onConnected treats null as "not created yet".
     */
    public InstallerHelper installerHelper;
    /**
     * Monitor shared by launchUpdateInstaller, which waits on it, and onStatus, which notifies it.
     */
    public Object updateLock = new Object();

    /**
     * Set by the injection in onCreate and dereferenced in shouldShowUpdateNotification for PROXY
     * service types.
     */
    @Inject
    public NetworkPolicy privacyChecker;

    @Override
    public boolean shouldShowUpdateNotification() {
        // Starts from the stored WIFI_PRIVACY flag; for PROXY, an available NetworkPolicy also
        // turns it on, e.g. privacy off but isAvailable true gives true.
        boolean retval = preferences.getBoolean(MelvinorPreference.WIFI_PRIVACY);
        LOGGER.debug("wifi privacy on? " + retval);
        if (appResources.getServiceType() == ServiceType.PROXY) {
            retval |= privacyChecker.isAvailable();
            LOGGER.warn("retval? " + retval);
        }
        // Because of the short-circuit, the superclass check runs only when the privacy condition
        // already holds.
        return retval && super.shouldShowUpdateNotification();
    }

    @Override
    public void onCreate() {
        // Injection follows super.onCreate, and it must finish before any intent is handled
        // because privacyChecker is used there.
        super.onCreate();
        ((PreloadComponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(this.getApplicationContext())
                .getComponent())
                .injectSoftwareUpdateCheck(this);
    }

    @Override
    public Notification buildUpdateNotification() {

        Intent installIntent = new Intent("com.velledex.cacheengine.SOFTWAREUPDATEINVOKE");
        // An explicit package keeps the install broadcast inside this app.
        installIntent.setPackage(this.getPackageName());
        PendingIntent pendingInstallIntent = AccountMatcher.getBroadcastPendingIntent(this, 500, installIntent, 0);

        NotificationCompat.Builder builder = NotificationOverlayManager.createDefaultChannel(this);
        builder.setContentTitle("Update is available for " + appResources.getName());
        builder.setContentText("Press here to apply it.");
        builder.setSmallIcon(appResources.getMinThreads());
        builder.setContentIntent(pendingInstallIntent);
        // Clearing the notification fires the dismiss broadcast, while tapping it fires the
        // install broadcast built above.
        builder.setDeleteIntent(AccountMatcher.getBroadcastPendingIntent(this, 232, new Intent("com.velledex.cacheengine.DISMISS_UPGRADE_NOTIFICATION_INTENT"), 0));
        builder.setColor(Color.BLACK);


        Notification notify = builder.build();
        // Plain assignment replaces whatever flags the builder set, leaving only FLAG_AUTO_CANCEL
        // so a tap removes the notification.
        notify.flags = Notification.FLAG_AUTO_CANCEL;

        return notify;
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        // Without a non-empty update URL, the intent is dropped after logging and the superclass
        // never checks versions.
        if (StringUtils.isNotEmpty(MoboConfigInstance.get().getGlobal().getJsonUrl())) {
            LOGGER.warn("PreloadSoftwareUpdateCheckIS onHandleIntent");
            super.onHandleIntent(intent);
        } else {
            LOGGER.warn("PreloadSoftwareUpdateCheckIS onHandleIntent: no update url, skipping version check");
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void showUpdateNotificationIfNeeded() {
        // Returns without building anything when the privacy or superclass condition fails.
        if (!shouldShowUpdateNotification()) {
            return;
        }

        Notification notification = buildUpdateNotification();
        // Posted with the update notification's id 4: id 1 is the services' foreground notification,
        // which goes when the service ends.
        postNotification(4, notification);
    }

    @Override
    public boolean launchUpdateInstaller() {

        LOGGER.warn("InstallSSWF: invokeUpdater with handler in Superclass onHandleIntent");

        // The runnable runs later on the main thread, so the wait below can begin before binding
        // has even started.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A helper is reused until onStatus clears it, and this service is registered as
                // its listener only once.
                if (installerHelper == null) {
                    installerHelper = new InstallerHelper(PreloadSoftwareUpdateCheckIntentService.this);
                    if (!installerHelper.listeners.contains(PreloadSoftwareUpdateCheckIntentService.this)) {
                        installerHelper.listeners.add(PreloadSoftwareUpdateCheckIntentService.this);
                    }
                }

                try {
                    // A false result is only logged, so the caller still waits the full timeout.
                    boolean result = installerHelper.bindToInstaller();
                    LOGGER.warn("InstallSSWF: bindToInstaller: {}", result);
                } catch (InstallerHelper.InstallerHelperCustomException e) {
                    LOGGER.warn("InstallSSWF: installerHelper failed to bind: {}", e);
                }
            }
        });

        // Block until the installer reports it has finished or the configured wait time elapses.
        synchronized (updateLock) {
            try {
                LOGGER.warn("InstallSSWF: waiting for update: {}", MoboConfigInstance.get().getGlobal().getUpdateWaitTime());
                // Returns on onStatus's notify or after the timeout; by Object.wait rules a wait
                // time of 0 waits with no timeout.
                updateLock.wait(MoboConfigInstance.get().getGlobal().getUpdateWaitTime());
            } catch (InterruptedException e) {
                // An interrupt is swallowed and the method still returns.
                e.printStackTrace();
            }
        }
        // Returns true on every path, whether the installer finished or the wait timed out.
        return true;
    }

    @Override
    public void onConnected() {
        LOGGER.warn("InstallSSWF: Ready, ");

        LOGGER.warn("InstallSSWF: startUpdate");

        // With no helper, this rebuilds one through launchUpdateInstaller, which also blocks this
        // callback's thread for up to the wait time.
        if (null == installerHelper) {
            launchUpdateInstaller();
            LOGGER.warn("InstallSSWF: unable to startUpdate involkingUpdater to initialize intallerHelper.=");
            return;
        }

        LOGGER.warn("InstallSSWF: mHelper startUpdate with package: {}, url: {}", getPackageName(), MoboConfigInstance.get().getGlobal().getJsonUrl().toString());
        try {
            // Passes the config JSON URL, this package's name and null; a false result is logged
            // but not acted on.
            if (!installerHelper.startSelfUpdate(MoboConfigInstance.get().getGlobal().getJsonUrl().toString(), getPackageName(), null)) {
                LOGGER.warn("InstallSSWF: Update failed to start");
            }
        } catch (InstallerHelper.InstallerHelperCustomException e) {
            LOGGER.warn("InstallSSWF: exception in startSelfUpdate");
            e.printStackTrace();
            // Skips the final log when starting the update threw.
            return;
        }
        LOGGER.warn("InstallSSWF: startUpdate finished");
    }

    @Override
    public void onInstallComplete() {
        // This and the following listener callbacks only log and change no state.
        LOGGER.warn("InstallSSWF: Download Started");

    }

    @Override
    public void onDisconnected() {
        LOGGER.warn("InstallSSWF: Not Ready");
    }

    @Override
    public void onStateChanged(int state) {
        LOGGER.warn("InstallSSWF: Download Finished: {}", state);
    }

    @Override
    public void onDownloadStarted(String packageName) {
        LOGGER.warn("InstallSSWF: Started");

    }

    @Override
    public void onProgress(int progress) {
        LOGGER.warn("InstallSSWF: Download Updated: {}", progress);

    }

    @Override
    public void onDownloadComplete(String packageName) {
        LOGGER.warn("InstallSSWF: Unstall Started");

    }

    @Override
    public void onError(String packageName, int errorCode, String errorMessage) {
        LOGGER.warn("InstallSSWF: Uninstall Finished");

    }

    @Override
    public void onStatus(String packageName, int statusCode, String resultMessage) {
        // The only path that clears the helper and releases the waiter; unbind errors are ignored,
        // and the finally block still drops the messenger and reports the disconnect.
        if (installerHelper != null) {
            if (installerHelper.isBound()) {
                try {
                    installerHelper.context.unbindService(installerHelper.connection);
                } catch (Exception ex) {
                } finally {
                    installerHelper.serviceMessenger = null;
                    installerHelper.notifyDisconnected();
                }
            }
            if (installerHelper.listeners.contains(this)) {
                installerHelper.listeners.remove(this);
            }
            // Cleared so that the next launchUpdateInstaller builds a fresh helper and listener
            // registration.
            installerHelper = null;
            LOGGER.warn("InstallSSWF: cleared mHelper");
        }

        // Wake the thread waiting in launchUpdateInstaller.
        synchronized (updateLock) {
            // notify wakes a single waiter; if no thread is waiting yet, the signal is lost and a
            // later wait runs to its timeout.
            updateLock.notify();
        }

        LOGGER.warn("InstallSSWF: Finished, resultMessage: {}", resultMessage);
    }


}

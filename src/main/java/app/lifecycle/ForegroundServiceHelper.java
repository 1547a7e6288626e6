/*
 * Moves a wrapped Service into the foreground with a notification and keeps that notification
 * current. initialize must run first: it builds the static notificationBuilder that every helper
 * instance shares and that startForegroundIfNeeded, updateNotification and updateStatusText all
 * read. startForegroundIfNeeded sets the per-instance foreground flag, which gates notification
 * updates, and onDestroy clears it when leaving the foreground. The notification is always posted
 * and replaced under id 1.
 */
package app.lifecycle;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.velledex.utilities.logging.MoboLogger;

import app.cache.manager.BackgroundLimitChecker;
import app.preferences.PreferenceService;
import androidx.core.app.NotificationCompat;

import org.slf4j.Logger;

public class ForegroundServiceHelper {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ForegroundServiceHelper.class.getSimpleName());
    public static final Logger LOG = logger;
    public static final Logger LOGGER = logger;
    public static final String START_FOREGROUND = "com.melvinor.sprint.valrovo.START_FOREGROUND";

    /**
     * Static, so one builder serves all helpers. It is null until initialize runs, and a
     * startForegroundIfNeeded call before that fails with an exception that is caught and logged
     * there.
     */
    public static NotificationCompat.Builder notificationBuilder;
    public static int notificationId;

    public final Service service;
    public boolean foreground = false;

    public ForegroundServiceHelper(Service service) {
        this.service = service;
    }

    public final boolean startForegroundIfNeeded(Intent intent) {
        try {
            // it's ok for this to be 'false' it will still go foreground if OS demands it.
            boolean requested = intent != null ? intent.getBooleanExtra(START_FOREGROUND, false) : false;
            if (requested) {
                logger.warn("Received intent extra {}", START_FOREGROUND);
            }

            // Either the intent extra or a detected background limit is enough, and a null intent
            // counts as not requested.
            if (requested || BackgroundLimitChecker.limitsDetected) {
                service.startForeground(1, notificationBuilder.build());
                foreground = true;
                logger.warn("SVC: startForeground: {}", service.getClass());
            }
        } catch (RuntimeException ex) {
            logger.error("Unable to foreground: service={} {}", service.getClass(), ex.getMessage());
        }

        // Reports the flag, not this call's outcome: once an earlier call succeeded it stays true
        // even when nothing was requested now.
        return foreground;
    }

    public boolean startForegroundWithoutIntent() {
        return startForegroundIfNeeded(null);
    }

    public boolean handleIntent(Intent intent) {
        logger.info("onHandleIntent intent={}", intent);
        return startForegroundIfNeeded(intent);
    }

    public final void updateNotification(Context context) {
        if (foreground) {
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Reusing id 1 replaces the notification posted by startForeground instead of adding a
            // second one.
            nm.notify(1, notificationBuilder.build());
        }
    }

    public void initialize(Context context, PreferenceService preferenceService) {
        notificationBuilder = ForegroundServiceNotification.buildForegroundNotification(context, notificationId, preferenceService);
        updateNotification(context);
    }

    public void updateStatusText(Context context, String status) {
        notificationBuilder.setContentText(status);
        updateNotification(context);
    }

    /**
     * Leaves the foreground state the helper entered, removing its notification.
     */
    public void onDestroy() {
        if (foreground) {
            service.stopForeground(true);
            foreground = false;
        }
    }
}

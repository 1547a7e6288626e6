package com.velledex.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for reminder alarms: the alarm's intent carries a prebuilt notification under
 * "notification" and its id under "notification_id" (see NotificationAlarms). A subclass names
 * its alarm action, the id range it owns and what to do after a reboot, when the alarms are gone.
 */
public abstract class NotificationPublisher extends BroadcastReceiver {

    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION = "notification";

    public abstract boolean isCancellableId(int id);

    public abstract boolean isNotificationAction(String action);

    public abstract void onBootCompleted();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            onBootCompleted();
        } else if (isNotificationAction(action)) {
            Notification notification = intent.getParcelableExtra(NOTIFICATION);
            int id = intent.getIntExtra(NOTIFICATION_ID, 0);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notification != null && manager != null) {
                if (isCancellableId(id)) {
                    // a reminder of this publisher's range replaces the one still showing
                    manager.cancel(id);
                }
                manager.notify(id, notification);
            }
        }
    }
}

/*
 * Runnable that cancels the notification with the stored id; if the system notification service is
 * unavailable it only logs an error.
 */
package app.lifecycle;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationCanceller implements Runnable {

    public final Context context;
    public final int id;

    public NotificationCanceller(Context context, int id) {
        this.context = context;
        this.id = id;
    }

    @Override
    public void run() {
        Context context = this.context;
        int id = this.id;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(id);
        } else {
            // Logs through NotificationOverlayManager's logger, since this class has none.
            NotificationOverlayManager.LOGGER.error("Unable to clear id {}", id);
        }
    }
}

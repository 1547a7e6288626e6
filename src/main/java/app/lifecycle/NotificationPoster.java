/*
 * Runnable that builds and posts a notification from values captured at construction. A null
 * PendingIntent is replaced by one that launches the app. The builder comes from
 * NotificationOverlayManager.createDefaultChannel, and the extra flags are OR-ed onto the built
 * Notification. The result is posted under the given id, so it replaces any notification already
 * showing with that id.
 */
package app.lifecycle;

import app.account.match.AccountMatcher;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.MoboConfigInstance;

public final class NotificationPoster implements Runnable {

    public final Context context;
    public final int id;
    public final String title;
    public final String text;
    public final int icon;
    public final int flags;
    public final boolean playSound;
    public final PendingIntent intent;

    public NotificationPoster(Context context, int id, String title, String text, int icon, int flags, boolean playSound, PendingIntent intent) {
        this.context = context;
        this.id = id;
        this.title = title;
        this.text = text;
        this.icon = icon;
        this.flags = flags;
        this.playSound = playSound;
        this.intent = intent;
    }

    @Override
    public void run() {
        Context context = this.context;
        int id = this.id;
        String title = this.title;
        String text = this.text;
        int icon = this.icon;
        int flags = this.flags;
        boolean playSound = this.playSound;
        PendingIntent pendingIntent = this.intent;
        // Without a supplied intent, tapping the notification opens the app's launcher activity.
        if (pendingIntent == null) {
            Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            pendingIntent = AccountMatcher.getActivityPendingIntent(context, 0, launchIntentForPackage, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationCompat.Builder builder = NotificationOverlayManager.createDefaultChannel(context);
        builder.setContentTitle(title);
        builder.setSmallIcon(icon);
        // 1 is NotificationCompat.PRIORITY_HIGH.
        builder.setPriority(1);
        builder.setContentIntent(pendingIntent);
        // Null or empty text leaves the content text unset, so only the title shows.
        if (text != null && !(text.length() <= 0)) {
            builder.setContentText(text);
        }
        if (playSound) {
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }
        BrandingConfig branding = MoboConfigInstance.get().getGlobal().getBrandingConfig();
        // The branding colour is applied only outside night mode; Color.parseColor throws
        // IllegalArgumentException for a malformed hex string.
        if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) !=
                Configuration.UI_MODE_NIGHT_YES) {
            builder.setColor(Color.parseColor(branding.getNotificationIconColorHex()));
        }
        Notification notification = builder.build();
        // Flags are OR-ed in after build(), so they add to those the builder set instead of
        // replacing them.
        notification.flags |= flags;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(id, notification);
        } else {
            NotificationOverlayManager.LOGGER.error("Unable to notify id {}: {} / {}", id, title, text);
        }
    }
}

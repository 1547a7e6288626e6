package app.lifecycle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.preferences.PreferenceService;

import org.slf4j.Logger;

/**
 * The app's notification, toast and dialog helpers: the default notification channel and its
 * builders, the launch intent, and the %%NAME%% placeholders of the configured texts.
 */
public class NotificationOverlayManager {

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(NotificationOverlayManager.class.getSimpleName());

    public static final Logger logger = LOGGER;

    public static final String DEFAULT_CHANNEL_ID = "default";

    public final Context context;

    public final PreferenceService preferences;

    public ServiceDescriptor clientContext;

    public NotificationOverlayManager(final Context context, final PreferenceService preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    /**
     * Creates the default channel where the platform has channels and returns a builder on it.
     */
    public static NotificationCompat.Builder createDefaultChannel(final Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID, getAppName(context), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID);
    }

    /**
     * Creates the channel where the platform has channels and returns a builder on it; a light
     * colour of -1 leaves the channel without lights.
     */
    public static NotificationCompat.Builder createChannel(final Context context, final String name, final String description,
                                                           final int importance, final String channelId, final int lightColor) {
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(channelId) == null) {
                final NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                channel.setDescription(description);
                if (lightColor != -1) {
                    channel.enableLights(true);
                    channel.setLightColor(lightColor);
                }
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context, channelId);
    }

    public static NotificationCompat.Builder createBuilder(final Context context) {
        return createDefaultChannel(context).setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    /**
     * The intent that opens the app's launcher activity.
     */
    public static Intent createLaunchIntent(final Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        }
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static boolean hasActiveNotification(final Context context, final int id) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return false;
        }
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (notification.getId() == id) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNotificationShown(final Context context, final int id) {
        return hasActiveNotification(context, id);
    }

    public static String getAppName(final Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * Fills %%APPNAME%%, %%CARRIER%% and %%SSID%% in the text; other placeholders are left for the
     * caller.
     */
    public static String resolveTemplate(final String text, final Context context, final PreferenceService preferences) {
        if (text == null) {
            return null;
        }
        String resolved = text.replace("%%APPNAME%%", getAppName(context));
        if (resolved.contains("%%CARRIER%%")) {
            final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            resolved = resolved.replace("%%CARRIER%%", telephony == null ? "" : telephony.getNetworkOperatorName());
        }
        if (resolved.contains("%%SSID%%")) {
            final WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            final String ssid = info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
            resolved = resolved.replace("%%SSID%%", ssid);
        }
        return resolved;
    }

    public static void showToast(final Context context, final String text, final int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Shows a dialog with one button; with finish set, the button closes the activity too.
     */
    public static void showErrorDialog(final Activity activity, final String title, final String message, final int buttonText, final boolean finish) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finish) {
                            activity.finish();
                        }
                    }
                }).show();
        LOGGER.warn("Error dialog: {}: {}", title, message);
    }
}

package app.lifecycle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.utilities.logging.MoboLogger;

import com.velledex.utilities.MelvinorPreference;

import app.account.ServiceDescriptor;
import app.account.match.AccountMatcher;
import app.cache.SsidHelper;
import app.cache.manager.VpnServiceCallbacks;
import app.preferences.PreferenceService;

import org.slf4j.Logger;

/**
 * The app's notification, toast and dialog helpers: the default notification channel and its
 * builders, the launch intent, and the %%NAME%% placeholders of the configured texts. As the
 * VpnServiceCallbacks the graph hands out, it posts and cancels the service's notifications by id,
 * shows toasts, and keeps the status overlay (a text window over other apps, once the user allows
 * overlays; request code 456 asks for that).
 */
public class NotificationOverlayManager implements VpnServiceCallbacks {

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(NotificationOverlayManager.class.getSimpleName());

    public static final Logger logger = LOGGER;

    public static final String DEFAULT_CHANNEL_ID = "default";

    public final Context context;

    public final PreferenceService preferences;

    public ServiceDescriptor clientContext;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public volatile boolean overlayRunning;

    public volatile String statusText = "";

    public TextView overlayView;

    public int priority = NotificationCompat.PRIORITY_DEFAULT;

    public NotificationOverlayManager(final Context context, final PreferenceService preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    /**
     * Creates the default channel where the platform has channels and returns a builder on it.
     */
    public static NotificationCompat.Builder createDefaultChannel(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
     * Fills %%APPNAME%%, %%CARRIER%%, %%SSID%% and %%CONNNAME%% in the text; other placeholders are
     * left for the caller.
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
        if (resolved.contains("%%CONNNAME%%")) {
            // The current network as the Secure Wi-Fi status names it: "Home" on Wi-Fi is
            // "Home Wi-Fi", another network takes the carrier's name, an empty one is "Cellular".
            final boolean wifi = ConnectivityUtils.getConnectionType(context) == ConnectionType.WIFI;
            final String connName = wifi ? ConnectivityUtils.getWifiSsid(context) : CacheUtilities.getNetworkName(context);
            resolved = resolved.replace("%%CONNNAME%%", SsidHelper.connectionName(wifi && connName != null, connName));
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

    /**
     * Posts notification id; without forceShow it follows the user's notification-icon preference.
     * A link opens in a view intent, else the launcher opens; icon 0 takes the app's notification
     * icon.
     */
    public void postNotification(final int id, final String title, final String text, final int icon, final int flags,
                                 final boolean forceShow, final boolean sound, final String link) {
        if (!forceShow && !preferences.getBoolean(MelvinorPreference.GUI_NOTIFICATION_ICON_SHOW)) {
            LOGGER.info("Notification {} not shown: {}", id, title);
            return;
        }
        final Intent intent = link != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                : createLaunchIntent(context);
        final NotificationCompat.Builder builder = createDefaultChannel(context)
                .setContentTitle(title == null ? getAppName(context) : title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(icon != 0 ? icon : clientContext.getNotificationIcon())
                .setAutoCancel(true)
                .setPriority(priority)
                .setContentIntent(AccountMatcher.getActivityPendingIntent(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        if (sound) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        final Notification notification = builder.build();
        notification.flags |= flags;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }

    @Override
    public void updateFlags(final int id, final String title, final String text, final boolean forceShow, final boolean clearable) {
        postNotification(id, title, text, 0, clearable ? 0 : Notification.FLAG_NO_CLEAR, forceShow, false, null);
    }

    @Override
    public void updateStatus(final int id, final String title, final String text, final boolean forceShow, final boolean clearable,
                             final boolean sound, final String link) {
        postNotification(id, title, text, 0, clearable ? 0 : Notification.FLAG_NO_CLEAR, forceShow, sound, link);
    }

    /** A message the console sent: always shown, with its own icon, flags and sound. */
    @Override
    public void updateDetails(final int id, final String title, final String text, final int icon, final int flags, final boolean sound) {
        postNotification(id, title, text, icon, flags, true, sound, null);
    }

    /** Cancels notification id once its condition is over. */
    @Override
    public void setState(final int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    @Override
    public void showMessage(final CharSequence message, final int duration) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        });
    }

    @Override
    public boolean isRunning() {
        return overlayRunning;
    }

    @Override
    public boolean isPaused() {
        return !overlayRunning;
    }

    @Override
    public boolean isConnected() {
        return overlayView != null;
    }

    /** Shows the status overlay where the user allows overlays. */
    @Override
    public void start() {
        overlayRunning = true;
        refresh();
    }

    @Override
    public void stop() {
        overlayRunning = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (overlayView != null) {
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(overlayView);
                    overlayView = null;
                }
            }
        });
    }

    /** Brings the overlay in line with the running flag and the status text. */
    @Override
    public void refresh() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!overlayRunning || (overlayView == null && !Settings.canDrawOverlays(context))) {
                    return;
                }
                if (overlayView == null) {
                    overlayView = new TextView(context);
                    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                    : WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            PixelFormat.TRANSLUCENT);
                    params.gravity = Gravity.TOP | Gravity.START;
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(overlayView, params);
                }
                overlayView.setText(statusText);
            }
        });
    }

    @Override
    public void setStatusText(final String text) {
        statusText = text;
        refresh();
    }

    @Override
    public void reportError(final String text) {
        setStatusText(text);
    }

    @Override
    public void clearStatus() {
        setStatusText("");
    }

    /** The priority of the notifications posted from now on. */
    @Override
    public void setPriority(final int priority) {
        this.priority = priority;
    }

    /** Asks the user to allow overlays, from the activity given, unless already allowed. */
    @Override
    public void notifyResult(final Object activity) {
        if (activity instanceof Activity && !Settings.canDrawOverlays(context)) {
            ((Activity) activity).startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName())), 456);
        }
    }
}

/*
 * Builds the ongoing notification shown while the app's foreground services run. A builder from
 * NotificationOverlayManager's channel helper gets a small icon and a tap action that opens the
 * app's launch activity, when one exists. It also gets a text taken from config. That text goes
 * through the static notificationTextCache transformer when one is set, or comes from the
 * localized background-running template otherwise. Any error while choosing the text falls back to
 * a fixed sentence built from the application name.
 */
package app.lifecycle;

import app.account.match.AccountMatcher;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;
import app.preferences.Transformer;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;

import org.slf4j.Logger;

/*
    Foreground service notification builder. It builds the notification shown
    for the foreground services.
 */
public class ForegroundServiceNotification {
    /**
     * When set, this receives the configured foreground text, or null if that text is null or
     * empty, and its result becomes the notification text. When null, the localized template is
     * resolved instead.
     */
    public static Transformer<String, String> notificationTextCache;
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ForegroundServiceNotification.class.getSimpleName());

    static {
        new HashMap<>();
    }

    /**
     * Main logic to build foreground service notifications.
     *
     * @param context System context
     * @param iconID iconID - smallIcon resource ID
     * @param preferenceService Preference service for resolving parametrized string
     * @return the configured notification builder
     */
    public static NotificationCompat.Builder buildForegroundNotification(Context context,
                                                  int iconID,
                                                  PreferenceService preferenceService){
        String channelText;

        NotificationCompat.Builder builder = NotificationOverlayManager
                .createChannel(context, "Services", "Services", 2, "2233", -1);

        PackageManager packageManager = context.getPackageManager();
        final String PKG = context.getPackageName();

        // Set icon
        builder.setSmallIcon(iconID);

        // Set action
        Intent intent = packageManager.getLaunchIntentForPackage(PKG);
        // getLaunchIntentForPackage returns null when the package has no launcher activity. The
        // notification then has no tap action and only a warning is logged.
        if (intent != null) {
            PendingIntent launchApp = AccountMatcher.getActivityPendingIntent(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(launchApp);
        } else {
            logger.warn("Can't set launch intent for package {}", PKG);
        }

        String origString = MoboConfigInstance.get().getGlobal().getForegroundNotificationText();

        // Resolve template for localised string
        try {
            // On the cache path a null or empty config string is mapped to null, so the
            // transformer sees one form for "no configured text".
            if (notificationTextCache != null){
                if (origString == null || origString.isEmpty()){
                    channelText = notificationTextCache.func(null);
                } else {
                    channelText = notificationTextCache.func(origString);
                }
            } else {
                channelText = NotificationOverlayManager.resolveTemplate(
                        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationRunningBackground.name()),
                        context,
                        preferenceService
                );
            }

        } catch (Throwable e){
            // Fall back to a fixed text on any error.
            channelText = String.format("%s mobile data services enabled.",
                    CacheUtilities.getApplicationName(context));
        }

        builder.setContentText(channelText);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        // The color is given as ARGB, and the leading 0xff makes it fully opaque.
        builder.setColor(0xff7da8bb);
        // The builder is returned unbuilt, so the caller can add more settings before calling
        // build.
        return builder;
    }
}

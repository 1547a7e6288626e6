/*
 * Helper tied to one service class for captive portal notifications. It builds broadcast
 * PendingIntents that deliver a numeric command to that service, and it cancels the posted
 * notification while tracking whether one is shown.
 */
package app.cache.captiveportal;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.utilities.logging.MoboLogger;

import app.agent.marker.Marker;
import app.account.match.AccountMatcher;

import org.slf4j.Logger;

public class VpnNotificationController implements Marker {

  public static Logger LOG = MoboLogger.INSTANCE.getLogger(VpnNotificationController.class.getSimpleName());

  public final Context context;
  public final Class<? extends ServiceManager> serviceClass;

  // Whether the notification is currently posted.
  public boolean notificationShown = false;

  public VpnNotificationController(Context context, Class<? extends ServiceManager> serviceClass) {
    this.context = context;
    this.serviceClass = serviceClass;
  }

  /**
   * Targets serviceClass explicitly with the ACTION_COMMAND action and puts the code in the
   * "command" extra. FLAG_CANCEL_CURRENT drops any earlier pending intent with the same reqCode,
   * so only the newest one stays valid.
   */
  public final PendingIntent createCommandPendingIntent(int command, int reqCode) {
    Intent commandIntent = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
        .setComponent(new ComponentName(context, serviceClass.getName()))
        .putExtra("command", command);
    return AccountMatcher.getBroadcastPendingIntent(context, reqCode, commandIntent, PendingIntent.FLAG_CANCEL_CURRENT);
  }

  /**
   * Cancels notification id 1989 and resets notificationShown, the only place shown that clears
   * the flag.
   */
  public void clearNotification() {
    LOG.warn("CP: clearing notification");
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(1989);
    notificationShown = false;
  }

}

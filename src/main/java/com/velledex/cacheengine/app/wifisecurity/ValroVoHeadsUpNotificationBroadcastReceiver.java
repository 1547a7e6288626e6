/*
 * Shows a heads-up notification that asks the user to secure the current Wi-Fi network, and
 * removes it when the connection stops being Wi-Fi. showValroVoHeadsUp builds three inner intents
 * (add security, proceed without, dismiss). Each is wrapped as an extra in an activity intent from
 * createHeadsUpIntent. It then posts notification 2231 and registers a connectivity receiver.
 * onReceive injects its fields, then handles connectivity broadcasts. When the connection type is
 * not Wi-Fi it calls cancelHeadsUp, which unregisters the receiver, cancels 2231 and stops the
 * session listener. The static lastSsid and lastSecured fields are shared across calls to suppress
 * repeat prompts.
 */
package com.velledex.cacheengine.app.wifisecurity;

import app.account.match.AccountMatcher;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.wifisecurity.BaseValroVoHeadsUpNotificationBroadcastReceiver;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.account.ServiceDescriptor;
import app.events.EventTracker;
import app.util.ChartRenderer;
import app.util.text.TextBuilders;
import app.preferences.Assertions;
import app.preferences.ConnectionInfo;
import app.cache.manager.ClientControl;
import app.di.AppSubcomponent;
import app.preferences.PreferenceService;
import app.cache.manager.SecurityServiceProvider;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.lifecycle.NotificationOverlayManager;
import app.cache.resources.DrawableIds;
import app.cache.resources.SetupWizardStrings;
import app.core.wifi.WifiNetworkManager;

import java.util.ArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;

public class ValroVoHeadsUpNotificationBroadcastReceiver extends BaseValroVoHeadsUpNotificationBroadcastReceiver {
  public static final Logger logger = MoboLogger.INSTANCE.getLogger(ValroVoHeadsUpNotificationBroadcastReceiver.class.getSimpleName());

  /**
   * Holds the last prompted network name and security state across all calls. When they match and
   * notification 2231 is still active, showValroVoHeadsUp returns early.
   */
  public static String lastSsid = "";
  public static boolean lastSecured = false;

  /**
   * The injected fields are filled by injectValroVoHeadsUpNotificationBroadcastReceiver at the
   * start of onReceive and stay null until then. The static methods take their collaborators as
   * parameters instead.
   */
  @Inject
  public WifiNetworkManager wifiNetworkManager;

  @Inject
  public ClientControl connectionManager;

  @Inject
  public PreferenceService preferences;

  @Inject
  public ServiceDescriptor analytics;

  @Inject
  public EventTracker analyticsLogger;

  @Inject
  public SecurityServiceProvider receiverProvider;

  @Inject
  public ConnectionDetailsManager connectivityState;

  @Inject
  public ConnectionStateManager connectionInfoProvider;

  /**
   * Unregister the receiver, cancel the notification, optionally ignore the current ssid
   * and cancel the wifi session listener
   */
  public static void cancelHeadsUp(Context context, boolean ignoreCurrent, WifiNetworkManager wifiNetworkManager,
                                   BroadcastReceiver headsUpReceiver) {
    // Notification id 2231 must match the id passed to notify in showValroVoHeadsUp, or this
    // cancel would leave the prompt on screen.
    CacheUtilities.safeUnregisterReceiver(context, headsUpReceiver);
    ((NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2231);
    // When ignoreCurrent is false, as onReceive passes it, the current ssid stays eligible for
    // future prompts.
    if (ignoreCurrent) {
      String ssid = wifiNetworkManager.getCurrentSsid();
      wifiNetworkManager.setIgnoredSsid(ssid);
    }

    // Stop listening for wifi session changes
    Intent cancelListenerIntent = new Intent("com.melvinor.WifiSessionListenerIntentService.CANCEL_LISTENER");
    TextBuilders.sendPackageBroadcast(context, cancelListenerIntent, cancelListenerIntent);
  }

  /**
   * The caller's actions and proceedActions lists are appended to in place, one tracking action
   * each, so reusing a list for another call adds another entry. A non-null intent becomes the
   * full-screen target only when secured is false.
   */
  public static void showValroVoHeadsUp(final Context context, final ArrayList actions, final ArrayList proceedActions,
                                           final WifiNetworkManager wifiNetworkManager, final String connectionType,
                                           final boolean secured, final EventTracker eventTracker,
                                           final BroadcastReceiver headsUpReceiver,
                                           final Intent intent) {
    // set the text
    String ssid = wifiNetworkManager.getCurrentSsid();
    // getCurrentSsid is used without a null check. An empty name is replaced by the localized
    // unknown-network string, and that string is what lastSsid stores and the text shows.
    if (ssid.isEmpty()) {
      ssid = context.getString(SetupWizardStrings.unknown_wifi);
    }

    // don't prompt again for the same ssid and security state while the notification is still shown
    if ((lastSsid.equals(ssid) && lastSecured == secured) && NotificationOverlayManager.hasActiveNotification(context, 2231)) {
      logger.warn("Add security already prompted: ssid {}", ssid);
      return;
    } else {
      // The pair is recorded before the notification is built. Example: a call for ssid Cafe,
      // unsecured, stores Cafe/false. A second identical call returns early while 2231 is shown.
      // It prompts again once the notification is gone or secured becomes true.
      lastSsid = ssid;
      lastSecured = secured;
    }

    logger.warn("Add security prompt: Current ssid {}", ssid);
    // keep the ssid we are prompting the user about
    wifiNetworkManager.setPromptedSsid(ssid, secured, 1);

    /**
     * Add security action list
     */
    Intent intentAdd = new Intent();
    intentAdd.setAction("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION");
    // Each inner intent carries its action list under the same extra key, along with the ssid and
    // connection subtype. The handler therefore gets the network as it was when the prompt was
    // built, even if it changes later.
    actions.add(PENDING_ACTION.TRACK_ADDSECURITY);
    intentAdd.putExtra("heads_up_notification_intent_extra_action", actions);
    intentAdd.putExtra("heads_up_notification_intent_extra_ssid", ssid);
    intentAdd.putExtra("heads_up_notification_intent_extra_connection_subtype", connectionType);
    // If the inner intent is later broadcast, setPackage limits its delivery to this app's own
    // package.
    intentAdd.setPackage(context.getPackageName());

    /**
     * Proceed without security action list
     */
    Intent intentSkip = new Intent();
    intentSkip.setAction("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION");
    proceedActions.add(PENDING_ACTION.TRACK_PROCEEDWITHOUT);
    intentSkip.putExtra("heads_up_notification_intent_extra_action", proceedActions);
    intentSkip.putExtra("heads_up_notification_intent_extra_ssid", ssid);
    intentSkip.putExtra("heads_up_notification_intent_extra_connection_subtype", connectionType);
    intentSkip.setPackage(context.getPackageName());

    /**
     * Initialize dismiss action list
     */
    Intent intentDismiss = new Intent();
    intentDismiss.setAction("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION");
    // This list is built fresh, unlike the two caller-supplied lists, so the dismiss path holds
    // only TRACK_IGNORE.
    ArrayList dismissActionList = new ArrayList();
    dismissActionList.add(PENDING_ACTION.TRACK_IGNORE);
    intentDismiss.putExtra("heads_up_notification_intent_extra_action", dismissActionList);
    intentDismiss.putExtra("heads_up_notification_intent_extra_ssid", ssid);
    intentDismiss.putExtra("heads_up_notification_intent_extra_connection_subtype", connectionType);
    intentDismiss.setPackage(context.getPackageName());
    // ___ end action renewal

    int smallIcon = DrawableIds.ic_notification_swf;

    final GlobalConfig brandingConfig = MoboConfigInstance.get().getGlobal();

    // Each button gets its own wrapper that opens NotificationHandlerActivity with the inner
    // intent as an extra. This is why onReceive rejects that action when it arrives directly.
    final Intent addSecurityIntent = createHeadsUpIntent(context);
    addSecurityIntent.putExtra("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION", intentAdd);

    final Intent dismissIntent = createHeadsUpIntent(context);
    dismissIntent.putExtra("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION", intentDismiss);

    final Intent proceedIntent = createHeadsUpIntent(context);
    proceedIntent.putExtra("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION", intentSkip);

    FeatureUIConfig.BaseFeatureUIConfig swfConfig = brandingConfig.getFeatureUI().getValroVoFeatureUI();

    NotificationCompat.Builder mBuilder = NotificationOverlayManager.createDefaultChannel(context);
    mBuilder.setContentTitle(swfConfig.getFeatureTitle());
    mBuilder.setContentText(String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.tapToProtectWifi.name()), ssid));
    // Request codes 5, 2, 3 and 1 differ because the wrappers otherwise compare equal. Without
    // distinct codes, FLAG_UPDATE_CURRENT would make them share one pending intent and overwrite
    // each other's extras. Tapping the body and tapping the add-security button both open
    // addSecurityIntent.
    mBuilder.setContentIntent(AccountMatcher.getActivityPendingIntent(context, 5, addSecurityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    final PendingIntent dismissNotificationIntent =
        AccountMatcher.getActivityPendingIntent(context, 2, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    // The delete intent fires when the user clears the notification, so a swipe-away goes through
    // the dismiss path.
    mBuilder.setDeleteIntent(dismissNotificationIntent);
    mBuilder.setSmallIcon(smallIcon);
    // Auto-cancel removes the notification on a content tap. An empty vibration pattern plus
    // defaults limited to DEFAULT_SOUND keep only the default sound.
    mBuilder.setAutoCancel(true);
    mBuilder.setPriority(Notification.PRIORITY_MAX);
    mBuilder.setVibrate(new long[0]);
    mBuilder.setDefaults(Notification.DEFAULT_SOUND);
    mBuilder.addAction(DrawableIds.ic_action_clear,
        context.getResources().getText(SetupWizardStrings.skip),
        AccountMatcher.getActivityPendingIntent(context, 3, proceedIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    );
    mBuilder.addAction(DrawableIds.ic_action_vpn_key,
        context.getResources().getText(SetupWizardStrings.add_security),
        AccountMatcher.getActivityPendingIntent(context, 1, addSecurityIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    );
    NotificationCompat.BigTextStyle expandedTextStyle = new NotificationCompat.BigTextStyle();
    expandedTextStyle.bigText(String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.tapToProtectWifi.name()), ssid));
    mBuilder.setStyle(expandedTextStyle);

    // tint the icon unless night mode is on
    final int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    // The night bits are masked out of uiMode, so any other value, including undefined, gets the
    // branding color. Color.parseColor throws IllegalArgumentException on an unparseable hex
    // string.
    if (nightModeFlags != Configuration.UI_MODE_NIGHT_YES) {
      mBuilder.setColor(Color.parseColor(brandingConfig.getBrandingConfig().getNotificationIconColorHex()));
    }

    // These branches replace the feature title set above. Example: secured true gives the app name
    // and no full-screen intent. Secured false with a null intent keeps the feature title and
    // tracks no event.
    if (secured) { // wifi is security enable, log secured event
      eventTracker.trackPurchase("secured_headsup", "01 - Secured WiFi notif", null, -1L);
      mBuilder.setContentTitle(CacheUtilities.getApplicationName(context));
    } else if (intent != null) { // wifi is not secured, log unsecured event and set the full screen intent
      eventTracker.trackPurchase("secured_headsup", "01 - Unsecured WiFi notif", null, -1L);
      mBuilder.setContentTitle(context.getResources().getText(SetupWizardStrings.unsecured_wifi));
      final PendingIntent mainNotificationIntent = AccountMatcher.getActivityPendingIntent(
          context,
          1,
          intent, PendingIntent.FLAG_UPDATE_CURRENT
      );
      // Passing true marks the full-screen intent as high priority, so the system may launch it
      // directly instead of only showing the heads-up.
      mBuilder.setFullScreenIntent(mainNotificationIntent, true);
    }

    logger.warn("Launching heads up: ssid={}", ssid);
    // launch or update notification
    NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
    // Reusing id 2231 replaces an existing prompt instead of stacking a second one.
    mNotificationManager.notify(2231, mBuilder.build());

    // look for connection changes and cancel out heads up
    boolean receiverRegistered = CacheUtilities.registerForConnectivityAction(context, headsUpReceiver);
    // Registration comes after notify, so the receiver is watching while the notification it may
    // cancel is up. A failure is only logged, and the notification stays until the user acts on
    // it.
    if (receiverRegistered) {
      logger.warn("Registered ValroVoHeadsUpNotificationBroadcastReceiver");
    } else {
      logger.error("Failed to register ValroVoHeadsUpNotificationBroadcastReceiver");
    }
  }

  /**
   * SINGLE_TOP delivers a tap to an existing top instance instead of stacking a new one. NEW_TASK
   * is needed to start an activity from a non-activity context. Every wrapper carries the same
   * flow tag.
   */
  public static Intent createHeadsUpIntent(Context context) {
    Intent i = new Intent(context, NotificationHandlerActivity.class);
    i.putExtra("analytics_flow_tag", "secured_headsup");
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return i;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The system creates the receiver without injection, so the component is looked up through the
    // application context. Injection runs on every delivery, before any field is read.
    AppSubcomponent cmp = (AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(context.getApplicationContext()).getComponent();
    cmp.injectValroVoHeadsUpNotificationBroadcastReceiver(this);

    //noinspection ConstantConditions
    String action = intent.getAction();
    logger.warn("onReceive: {}", action);
    //noinspection ConstantConditions
    if (action.equalsIgnoreCase("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION")) {
      // Passing false makes the check fail every time. This action is meant to reach
      // NotificationHandlerActivity, not this receiver.
      Assertions.checkConditionWithMessage(false, "Invalid action (must forward to NotificationHandlerActivity)");
    } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
      // Every connectivity broadcast is reported to connectivityState before the type check,
      // whether or not it leads to cancelling.
      connectivityState.onConnectionChange(false);
      final ConnectionInfo connectionInfo = connectionInfoProvider.getCurrentConnectionInfo();
      logger.warn("onReceive: connectionType={} isSecured={}", connectionInfo.connectionType, connectionInfo.isSecure());
      if (connectionInfo.connectionType != ConnectionType.WIFI) {
        // cancel prompt if we are no longer in explicit wifi connection
        logger.warn("wifi disconnected cancelheadsupnotification");
        // ignoreCurrent is false, so leaving Wi-Fi does not mark the network ignored. The receiver
        // unregistered is the one the provider returns, which is not necessarily this instance.
        cancelHeadsUp(context, false, wifiNetworkManager, receiverProvider.getHeadsUpReceiver());
      }
    } else {
      // unhandled intent
      logger.error("received unknown action: {}", action);
    }

  }
}

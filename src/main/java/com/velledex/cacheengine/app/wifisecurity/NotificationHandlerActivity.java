/*
 * Handles a tap on a secure Wi-Fi heads-up notification without showing a layout: onCreate unwraps
 * a nested intent from its launch intent, checks its action, runs each PENDING_ACTION from a
 * serialized list through performAction in list order, then cancels the heads-up via
 * ValroVoHeadsUpNotificationBroadcastReceiver.cancelHeadsUp and finishes. performAction reads the
 * SSID and connection subtype extras from that nested intent and, by the action's ordinal, writes
 * to the injected PreferenceStore, asks ClientControl to redirect, records analytics events or
 * starts an activity built by createActionIntent. Injection at the top of onCreate has to come
 * before any action runs, since every branch uses injected fields.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.wifisecurity.BaseValroVoHeadsUpNotificationBroadcastReceiver;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Constants;
import com.velledex.utilities.WifiSecurityType;
import com.velledex.utilities.logging.MoboLogger;

import app.agent.PreferenceStore;
import app.core.wifi.WifiNetworkManager;
import app.di.AppSubcomponent;
import app.cache.manager.ClientControl;
import app.cache.manager.SecurityServiceProvider;
import app.preferences.PreferenceService;
import app.account.ServiceDescriptor;
import app.events.EventTracker;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Runs the pending actions carried by a secure wifi heads-up notification intent,
 * cancels the heads-up notification and finishes right away.
 */
public class NotificationHandlerActivity extends Activity {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(NotificationHandlerActivity.class.getSimpleName());

    @Inject
    public PreferenceStore valroVoStore;

    @Inject
    public PreferenceService preferences;

    @Inject
    public ClientControl vpnStateManager;

    @Inject
    public ServiceDescriptor notificationTarget;

    @Inject
    public EventTracker analyticsTracker;

    @Inject
    public SecurityServiceProvider notificationState;

    // Get the intent for the service descriptor
    public static Intent createActionIntent(Context context, ServiceDescriptor serviceDescriptor) {

        // The target comes from the descriptor; SubscriptionsActivity gets its intent from its own
        // factory, while any other class gets an explicit intent tagged with the secured_headsup
        // analytics flow.
        Class<?> launchActivityClass = serviceDescriptor.getActivityClass();

        Intent intent;

        if (launchActivityClass == SubscriptionsActivity.class) {
            // special case: go to the subscriptions screen
            intent = SubscriptionsActivity.createIntent(context, "subscribe", false);
        }
        else {
            intent = new Intent(context, launchActivityClass);
            intent.putExtra("analytics_flow_tag", "secured_headsup");
        }

        // setFlags replaces any flags already on the intent, including ones
        // SubscriptionsActivity.createIntent may set; NEW_TASK is needed because performAction
        // starts the intent from the application context, and SINGLE_TOP reuses a target already
        // on top.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext())
                .getComponent()).injectNotificationHandlerActivity(this);

        Context context = getApplicationContext();

        // get the serialized list of BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION from extra
        Intent extraIntent = getIntent();
        if (extraIntent != null) {
            // The notification's own intent travels as a parcelable extra stored under the same
            // string its action must match below.
            Intent intent = extraIntent.getParcelableExtra("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION");
            String action = intent.getAction();

            logger.warn("onReceive: {}", action);

            // Case is ignored when matching; any other action skips both the pending actions and
            // the heads-up cancel, though the activity still finishes.
            if (action.equalsIgnoreCase("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION")) {
                boolean shouldTrackAddSecurity = false;

                final String ANALYTICS_FLOW_TAG = "secured_headsup";

                // Unchecked cast: the extra must be a serialized ArrayList of PENDING_ACTION; if
                // it is missing, no actions run but cancelHeadsUp below still does.
                List<BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION> pendingActions =
                        (ArrayList<BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION>)intent.getSerializableExtra("heads_up_notification_intent_extra_action");

                if (pendingActions != null) {
                    for (BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION pendingAction : pendingActions) {
                        logger.warn("action: {}", pendingAction);
                        // Each action reads the same nested intent, and the flow tag passed here
                        // becomes the first argument of every trackPurchase call.
                        performAction(pendingAction, intent, context, ANALYTICS_FLOW_TAG);

                        // Only records whether TRACK_ADDSECURITY appeared anywhere in the list; a
                        // repeated entry changes nothing.
                        if (pendingAction.equals(BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION.TRACK_ADDSECURITY)) {
                            shouldTrackAddSecurity = true;
                        }
                    }

                }

                logger.warn("is PENDING_ACTION.TRACK_ADDSECURITY: {} cancelHeadsUpNotification",
                        shouldTrackAddSecurity);
                // valroVoStore is cast to WifiNetworkManager, so the injected store must implement
                // that type or a ClassCastException is thrown here.
                ValroVoHeadsUpNotificationBroadcastReceiver.cancelHeadsUp(context, shouldTrackAddSecurity,
                        (WifiNetworkManager) valroVoStore, notificationState.getHeadsUpReceiver());
            }
        }

        // Reached on every path that does not throw, so the activity never stays open after
        // handling the intent.
        finish();
    }

    // performs a single pending action of the notification, selected by its position in the enum
    private void performAction(BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION action,
                               Intent intent, Context context,
                               String propertyName) {

        Intent intentLaunch;

        logger.warn("performAction: {}", action);

        String ssid = intent.getStringExtra("heads_up_notification_intent_extra_ssid");
        String type = intent.getStringExtra("heads_up_notification_intent_extra_connection_subtype");
        // A missing subtype becomes an empty string so equals needs no null check; isSecure feeds
        // the getIntValue calls and chooses the config value in ordinal 8.
        boolean isSecure = (type == null ? "" : type).equals(WifiSecurityType.SECURED.toString());

        // Branches are picked by ordinal, so each case is tied to the declaration order of
        // PENDING_ACTION; inserting or reordering constants there changes which branch runs.
        // Ordinal 9 and any ordinal above 10 fall to default and do nothing.
        switch (action.ordinal()) {
            case 0:
                logger.warn("LAUNCH_VPN - new Secured Session SSID={}", ssid);

                // Stores 1 as the timeout for this SSID, then asks ClientControl to redirect with
                // SERVICE_CHANGE as the reason.
                valroVoStore.putTimeout(ssid, 1);
                vpnStateManager.shouldRedirect(Constants.StateChangeReason.SERVICE_CHANGE);
                break;
            case 1:
                // Same credentials write as ordinal 2, followed by starting the activity of the
                // injected notificationTarget.
                valroVoStore.putCredentials(ssid, type, true);

                intentLaunch = createActionIntent(context, notificationTarget);
                logger.warn("{} intent {}", BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION.LAUNCH_SECURE_WIFI_ACTIVITY, intentLaunch);
                context.startActivity(intentLaunch);
                break;
            case 2:
                valroVoStore.putCredentials(ssid, type, true);
                break;
            case 3:
                valroVoStore.putCredentials(ssid, type, false);
                break;
            case 4:
                // The store's retry count is passed with the SSID and security flag; ordinal 5
                // passes a fixed 1 in its place.
                int retryCount = valroVoStore.getRetryCount();

                logger.warn("performAction ADD_DO_NOT_WARN: {} {}", ssid, retryCount);

                valroVoStore.getIntValue(ssid, isSecure, retryCount);
                break;
            case 5:
                valroVoStore.getIntValue(intent.getStringExtra("heads_up_notification_intent_extra_ssid"),
                        isSecure, 1);
                break;
            case 6:
                // Ordinals 6, 7 and 8 record events that differ only in their label; all pass the
                // flow tag, a null third argument and -1L.
                analyticsTracker.trackPurchase(propertyName,
                        "02 - Secured WiFi notif - Add Security", null, -1L);
                break;
            case 7:
                analyticsTracker.trackPurchase(propertyName,
                        "02 - Secured WiFi notif - Decline", null, -1L);
                break;
            case 8:
                // Chooses the secure or insecure proceed-without value from the global
                // notification config by isSecure, passes it to getIntValue and then records the
                // Ignore event.
                int noWarnMs = isSecure ?
                        MoboConfigInstance.get().getGlobal().getNotifications().getAddSecuritySecureNetworkProceedWithoutTimes():
                        MoboConfigInstance.get().getGlobal().getNotifications().getAddSecurityInsecureNetworkProceedWithoutTimes();

                valroVoStore.getIntValue(intent.getStringExtra("heads_up_notification_intent_extra_ssid"),
                        isSecure, noWarnMs);

                analyticsTracker.trackPurchase(propertyName,
                        "02 - Secured WiFi notif - Ignore", null, -1L);
                break;
            case 10:
                // Builds the same launch intent as ordinal 1 but without storing credentials
                // first.
                intentLaunch = createActionIntent(context, notificationTarget);
                logger.warn("{} intentLaunch {}",
                        BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION.LAUNCH_SECURE_WIFI_ACTIVITY_FOR_READ_PHONE_STATE,
                        intentLaunch);
                context.startActivity(intentLaunch);
                break;
            default:
                break;
        }
    }
}

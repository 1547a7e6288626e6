/*
 * Drives the VPN cache service's two notifications: ID 1 for the service itself and ID 2 for Wi-Fi
 * privacy. handleState chooses between the stopped notice and the running notice. It decides from
 * the state field, from whether a service-state update is allowed, and from whether another VPN
 * holds the redirect. doOnWifiPrivacychanged and doDcpAccessibleNotification each rebuild the
 * forwarding config from the current connection, then show or cancel ID 2. The preference listener
 * reacts only to the notification-icon setting: it either re-posts both notices or cancels them
 * and leaves the foreground. isStartActivity opens VpnWelviZaActivity whenever the stored VPN flag
 * is false.
 */
package com.velledex.cacheengine.vpn;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.app.wifisecurity.ValroVoDownNotificationActivity;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.utilities.Constants.StateChangeReason;
import com.velledex.utilities.MelvinorPreference;

import androidx.core.app.NotificationCompat;

import app.preferences.Callback;
import app.preferences.StringUtils;
import app.di.WifiUtils;
import app.cache.manager.WifiCommandListener;
import app.channelserver.SocketManager;
import app.core.strings.R;
import app.lifecycle.NotificationOverlayManager;

/**
 * VPN cache service that shows the VPN and Wi-Fi privacy notifications.
 */
public class VpnCacheService extends BaseVpnCacheService
        implements SocketManager, WifiCommandListener, Callback<MoboConfig>, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The service implements Callback<MoboConfig> itself, so it hands back its own instance.
     */
    @Override
    public Callback<MoboConfig> getSimpleCallbackAPI() {
        return this;
    }

    /**
     * isStartActivity reads the VPN flag through this getter, so changing the returned preference
     * changes which flag gates the welcome screen.
     */
    @Override
    public MelvinorPreference getPrefHasVpn() {
        return MelvinorPreference.HASVPN;
    }

    private int getNotificationIcon() {
        return true ? app.core.res.R.drawable.ic_notify_silhouette : app.core.res.R.drawable.ic_notify_vpn;
    }

    private int getNotificationIconWiFiPrivacy() {
        return true ? app.core.res.R.drawable.icon_wifi_privacy_silhouette : app.core.res.R.drawable.icon_wifi_privacy;
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP brings an existing main activity forward instead of
     * stacking a new one. NEW_TASK is needed because a service is not an activity context.
     */
    private Intent getTargetIntent() {
        return new Intent(getApplicationContext(), clientContext.getMainActivityClass()).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Posts ID 1 straight through NotificationManager. Its content intent is a broadcast carrying
     * the START_DISABLED_MELVINOR_NOTIFICATION action, which VpnServiceManager.onReceive turns
     * into enableAndLaunch. Nothing is posted when GUI_NOTIFICATION_ICON_SHOW is false.
     */
    private void showServiceStoppedNotification() {
        Context context = getApplicationContext();
        String title = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationVpnDisabledTitle.name());
        String contentText = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationVpnReenableText.name());
        int notificationIconResource = getNotificationIcon();
        Intent intent = new Intent().setAction("com.velledex.cacheengine.START_DISABLED_MELVINOR_NOTIFICATION");
        boolean key = moboSharedPrefs.getBoolean(MelvinorPreference.GUI_NOTIFICATION_ICON_SHOW);
        if (key) {
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String safeTitle = StringUtils.orDefault(title, "");
            String safeBody = StringUtils.orDefault(contentText, "");
            NotificationCompat.Builder mBuilder = NotificationOverlayManager.createDefaultChannel(context);
            mBuilder.setContentTitle(safeTitle);
            mBuilder.setContentText(safeBody);
            mBuilder.setSmallIcon(notificationIconResource);
            // With FLAG_UPDATE_CURRENT, a later post that uses request code 0 and an equal intent
            // updates the existing PendingIntent's extras instead of keeping the old ones.
            mBuilder.setContentIntent(app.account.match.AccountMatcher.getBroadcastPendingIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            mBuilder.setColor(Color.BLACK);
            // This uses the same ID 1 as the running notice in handleState, so whichever is posted
            // last replaces the other.
            mNotifyMgr.notify(1, mBuilder.build());
        }
    }

    /**
     * Returns true only when all four checks pass: forwarding on, SSL on, settings changes not
     * allowed, and state equal to 4. For example, forwarding on with SSL off gives false, and both
     * callers then cancel ID 2.
     */
    private boolean showWifiPrivacyNotification(DataCompressionProxyForwardingConfig dcpConfig) {
        return dcpConfig.isEnableForwarding() && dcpConfig.isUseSSL() &&
                !serviceManagerState.isChangeAllowed(StateChangeReason.SETTINGS_CHANGE) &&
                state == 4;
    }

    @Override
    public void doDcpAccessibleNotification(boolean accessibleResponse) {
        // The config is rebuilt on each call from the current connection and optimization level,
        // so a network change between calls can flip the outcome.
        final DataCompressionProxyForwardingConfig dcpConfig =
        		dcpManager.getDcpConfig(cacheEngineContext.getCurrentConnectionInfo(), moboSharedPrefs, effectiveOptimizationLevel);


        // Cancelling here also clears a stale privacy notice left over from an earlier network.
        if (!showWifiPrivacyNotification(dcpConfig)) {
            /** If DCP forwarding feature is disabled, Disable the notification banner*/
        	ServiceManager.cancelNotification(getApplicationContext(), 2);
        } else {
            // Clearing the shown flag on an accessible response re-arms the full-screen warning,
            // so each new outage can show it once.
            if (accessibleResponse) {
                /** Reset the secure wifi down notification display toggle */
                moboSharedPrefs.putBoolean(MelvinorPreference.SECURE_WIFI_DOWN_ACTIVITY_SHOWN, false);
                /** DCP is reachable. Show Wifi Privacy normal */
                ServiceManager.showNotification(getApplicationContext(),
                        2,
                        getString(R.string.wifi_privacy_notification_header),
                        WifiUtils.formatIfPresent(getString(R.string.wifi_privacy_notification_content_with_ssid),
                                ssidPrefs,
                                getString(R.string.wifi_privacy_notification_content_dcp_accessible)),
                        getNotificationIconWiFiPrivacy(), getTargetIntent(), false, moboSharedPrefs, true);
            } else {
                /** DCP is not reachable. Notify DCP is not reachable */
                ServiceManager.showNotification(getApplicationContext(),
                        2,
                        getString(R.string.wifi_privacy_notification_header),
                        getString(R.string.wifi_privacy_notification_content_dcp_not_accessible),
                        getNotificationIconWiFiPrivacy(), getTargetIntent(), false, moboSharedPrefs, true);

                // The SECURE_WIFI_DOWN_ACTIVITY_SHOWN flag limits the full-screen warning to one
                // launch until the next accessible response resets it.
                if (dcpConfig.isUseSSL() && dcpConfig.isEnableForwarding()
                        && !moboSharedPrefs.getBoolean(MelvinorPreference.SECURE_WIFI_DOWN_ACTIVITY_SHOWN)) {
                    /** Show the secure wifi down screen only if DCP is down. */
                    Intent mIntent = new Intent(getApplicationContext(), ValroVoDownNotificationActivity.class);
                    // CLEAR_TASK together with NEW_TASK empties any existing task of that activity
                    // before starting it. NEW_TASK is also required because this is a service
                    // context.
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                     Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                     Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mIntent);
                    // Set show the ValroVoDownNotificationActivity only once
                    moboSharedPrefs.putBoolean(MelvinorPreference.SECURE_WIFI_DOWN_ACTIVITY_SHOWN, true);
                }
            }
        }
    }

    @Override
    public void doOnWifiPrivacychanged(boolean wifiPrivacyenabled) {
    	DataCompressionProxyForwardingConfig dcpConfig =
    			dcpManager.getDcpConfig(cacheEngineContext.getCurrentConnectionInfo(), moboSharedPrefs, effectiveOptimizationLevel);
        // Either condition alone clears ID 2. For example, privacy enabled but SSL off still
        // cancels the notice.
        if (!wifiPrivacyenabled || !showWifiPrivacyNotification(dcpConfig)) {
            /** Wifi privacy is off or DCP forwarding is not enabled. Clear notification banner */
            LOGGER.warn("doOnWifiPrivacyChanged, clear notification");
            ServiceManager.cancelNotification(getApplicationContext(), 2);
        } else {
            /** If disconnected when service starting or not started
             * then don't show Wifi privacy notification
             */
            // if service has started, should indicate WiFi privacy on or off
            if (state == 4 ||
                    (state == 3 && app.account.match.AccountMatcher.isNoOtherVpn(getApplicationContext(), LOGGER, serviceManagerState.getRedirectState()))) {
                // This uses the same header, text and icon as the accessible case in
                // doDcpAccessibleNotification, so both paths produce an identical ID 2 notice.
                ServiceManager.showNotification(getApplicationContext(),
                        2,
                        getString(R.string.wifi_privacy_notification_header),
                        WifiUtils.formatIfPresent(getString(R.string.wifi_privacy_notification_content_with_ssid),
                                ssidPrefs,
                                getString(R.string.wifi_privacy_notification_content_dcp_accessible)),
                        getNotificationIconWiFiPrivacy(), getTargetIntent(), false, moboSharedPrefs, true);
            }
        }
    }

    /**
     * Shows the notification that fits the current service state.
     */
    @Override
    public void handleState() {
        Intent endIntent = getTargetIntent();

        // State 1 takes the else branch. Any other state shows the stopped notice if a
        // service-state update is allowed or another VPN holds the redirect. For example, state 4
        // with updates not allowed and no other VPN posts the running cache notice as ID 1.
        if (state != 1) {
            if (serviceManagerState.isChangeAllowed(StateChangeReason.SERVICE_STATE_UPDATE) ||
                    !(app.account.match.AccountMatcher.isNoOtherVpn(getApplicationContext(), LOGGER, serviceManagerState.getRedirectState()))) {
                showServiceStoppedNotification();
            } else {
                ServiceManager.showNotification(getApplicationContext(),
                        1,
                        getString(R.string.notification_cache_header),
                        getString(R.string.notification_cache_content), getNotificationIcon(),
                        endIntent, false, moboSharedPrefs, true);
            }
        } else {
            // In state 1, ID 2 is cancelled as well, so no Wi-Fi privacy notice remains beside the
            // stopped notice.
            showServiceStoppedNotification();
            ServiceManager.cancelNotification(getApplicationContext(), 2);
        }
    }

    @Override
    public void onCreateImpl() {
        super.onCreateImpl();
        // Injection runs after the base class has finished its own creation steps.
        MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).inject(this);
    }

    @Override
    public boolean isStartActivity() {
        // Returns true only after launching the welcome activity. When the flag is already true,
        // nothing is started and false is returned.
        boolean result = false;

        // A missing preference takes its default (false), which also leads to the prompt.
        boolean hasVpn = moboSharedPrefs.getBoolean(getPrefHasVpn());

        if (!hasVpn) {
            // REORDER_TO_FRONT brings an existing instance of the activity to the front instead of
            // creating a second one.
            Intent intent = new Intent(getApplicationContext(), VpnWelviZaActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            result = true;
        }
        return result;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
        // The base listener sees every key first; this override acts on only one key.
        super.onSharedPreferenceChanged(sharedPref, key);
        Context context = getApplicationContext();
        // Keys are compared case-insensitively, and every other key is ignored here.
        if (key.equalsIgnoreCase(MelvinorPreference.GUI_NOTIFICATION_ICON_SHOW.getKey())) {
            boolean enabled = moboSharedPrefs.getBoolean(MelvinorPreference.GUI_NOTIFICATION_ICON_SHOW);
            if (enabled) {
                String title = getString(R.string.notification_cache_header);
                String message = getString(R.string.notification_cache_content);
                // In state 1 the disabled title and the resolved re-enable text replace the cache
                // texts, so the posted notice matches the stopped state.
                if (state == 1) {
                    title = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationVpnDisabledTitle.name());
                    message = NotificationOverlayManager.resolveTemplate(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationVpnReenableText.name()), context, moboSharedPrefs);
                }
                // Whichever text is shown, the intent passed is the
                // START_DISABLED_MELVINOR_NOTIFICATION action that VpnServiceManager handles.
                ServiceManager.showNotification(getApplicationContext(),
                        1,
                        title,
                        message, getNotificationIcon(),
                        new Intent().setAction("com.velledex.cacheengine.START_DISABLED_MELVINOR_NOTIFICATION"),
                        false, moboSharedPrefs, true);

                // also restart the notification icon asking for wifi privacy
                boolean wifiPrivacyState = moboSharedPrefs.getBoolean(MelvinorPreference.WIFI_PRIVACY);
                // ID 2 is rebuilt through the normal privacy path, so it reappears only when that
                // path's checks pass.
                doOnWifiPrivacychanged(wifiPrivacyState);
            } else {
                // Both IDs are cancelled when the icon setting is turned off.
                ServiceManager.cancelNotification(getApplicationContext(), 2);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(1);
                LOGGER.debug("SVC: stopForeground");
                // The true argument also removes the notification tied to the foreground state.
                stopForeground(true);
            }
        }
    }
}

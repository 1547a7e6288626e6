/*
 * Proxy handler that drives the cache task service: it starts and stops the service class named by
 * the service descriptor, and reacts to polled network state, SSID changes and disconnects by
 * clearing the VPN-revoked preference and cancelling the heads-up notification. On network changes
 * it sends a keep-alive command when the connected network type becomes 0. State changes,
 * including a registration event reporting REGISTERED or ALREADY_REGISTERED, are passed with their
 * reason to PreloadValroVoIntentService. lastNetworkType is the only state this class keeps; the
 * rest comes from ProxyHandler fields such as context, preferences, securityState and apnConfig.
 */
package app.cache.di;

import android.content.Context;
import android.content.Intent;

import com.melvinor.welviza.preload.PreloadServiceManager;
import com.melvinor.welviza.preload.wifisecurity.PreloadValroVoIntentService;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.billing.services.ValroVoRetryServerIntentService;
import com.velledex.cacheengine.app.wifisecurity.ValroVoHeadsUpNotificationBroadcastReceiver;
import com.velledex.cacheengine.manager.BaseServiceManagerState;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.manager.statistics.MmcRegistrationEvent;
import com.velledex.utilities.Constants;
import com.velledex.utilities.MelvinorPreference;

import agent.console.RegistrationListener;
import agent.console.ServiceHost;
import app.account.ServiceDescriptor;
import app.agent.TelephonyDeviceInfo;
import app.agent.PreferenceStore;
import app.agent.ResponseListener;
import app.cache.base.AbstractCacheHandler;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.cache.manager.ResultCallback;
import app.cache.manager.NetworkState;
import app.cache.manager.ProxyHandler;
import app.cache.manager.ValroVoTask;
import app.cache.manager.ServiceProvider;
import app.cache.manager.StateListener;
import app.cache.manager.VpnServiceCallbacks;
import app.client.Repositories;
import app.lifecycle.ServiceStarter;
import app.network.captiveprobe.DcpTestCallback;
import app.network.captiveprobe.SessionListener;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.preferences.SurveyManager;

import org.slf4j.Logger;

public class ValroVoPreloadManager extends ProxyHandler implements ServiceHost {

    /**
     * Network type of the last connected state that reported one. It is null until then, so the
     * first connected report of type 0 also triggers a keep-alive when the ENABLED preference is
     * set.
     */
    public Integer lastNetworkType;

    public ValroVoPreloadManager(final Context context,
            final StateListener autoUpdateListener,
            final PreferenceService preferences,
            final PreferenceStore pendingPrefs,
            final ConnectionDetailsManager connManager,
            final ConnectionStateManager connectionStateManager,
            final NetworkPolicy networkPolicy,
            final ServiceDescriptor serviceDescriptor,
            final Repositories repositories,
            final TelephonyDeviceInfo deviceInfo,
            final ServiceProvider serviceProvider,
            final DcpTestCallback callback,
            final ResponseListener serviceName,
            final ResultCallback resultCallback,
            final AbstractCacheHandler cacheHandler,
            final SessionListener connectionStateChangedListener,
            final SurveyManager valroVoConnectionState,
            final VpnServiceCallbacks extServiceCallbackActivity) {
        super(
                context,
                autoUpdateListener,
                preferences,
                pendingPrefs,
                connManager,
                connectionStateManager,
                networkPolicy,
                serviceDescriptor,
                repositories,
                deviceInfo,
                serviceProvider,
                callback,
                serviceName,
                resultCallback,
                cacheHandler,
                connectionStateChangedListener,
                valroVoConnectionState,
                extServiceCallbackActivity);
        // This runs after super() so that the fields inherited from ProxyHandler are set before
        // this instance is handed out inside a RegistrationListener.
        serviceName.onStart(new RegistrationListener(this));
    }

    @Override
    public void startService() {
        Intent serviceIntent = new Intent(context, getServiceClass());
        // The descriptor's task class is started through ServiceStarter, with backgroundLimits
        // passed in, rather than by calling context.startService directly.
        ServiceStarter.startServiceSafely(context, serviceIntent, backgroundLimits, serviceDescriptor, false);

    }

    @Override
    public void onNetworkPolled(NetworkState state, final boolean disconnected) {
        // The log runs before the skip check, so the two values tested below are recorded even for
        // states that are skipped.
        BaseServiceManagerState.logger.warn("vpnRevoked? " + preferences.getBoolean(MelvinorPreference.VPN_REVOKED)
                + ", is secured conn type? " + securityState.getConnectionType().isSecured());

        // Assumes every polled state is a ValroVoTask; any other NetworkState throws
        // ClassCastException here.
        if (((ValroVoTask)state).shouldSkip()) {
            // A skipped state leaves both the revoked flag and the heads-up notification
            // untouched.
            return;
        }

        // The revoked flag is cleared here only once the current connection type reports secured
        // again; otherwise it stays set.
        if (preferences.getBoolean(MelvinorPreference.VPN_REVOKED) && securityState.getConnectionType().isSecured()) {
            preferences.putBoolean(MelvinorPreference.VPN_REVOKED, false);
        }

        // A disconnect cancels the heads-up whether or not the flag above was cleared.
        if (disconnected) {
            BaseServiceManagerState.logger.warn("doAfterPollingNetwork: ssidChanged - cancelHeadsUpNotification");
            ValroVoHeadsUpNotificationBroadcastReceiver.cancelHeadsUp(context, false, stringUtils, apnConfig.getHeadsUpReceiver());
        }
    }

    @Override
    public void onSsidChanged(final String ssid, final boolean disconnected, final boolean autoFix) {
        // The base SSID handling runs first; the flag reset and heads-up cancel follow it.
        super.onSsidChanged(ssid, disconnected, autoFix);

        if (disconnected) {
            BaseServiceManagerState.logger.warn("vpn revoked? " + preferences.getBoolean(MelvinorPreference.VPN_REVOKED));
            BaseServiceManagerState.logger.warn("onSsidChanged: cancelHeadsUpNotification");

            // Unlike onNetworkPolled, a disconnect here clears the revoked flag without checking
            // the connection type.
            preferences.putBoolean(MelvinorPreference.VPN_REVOKED, false);
            ValroVoHeadsUpNotificationBroadcastReceiver.cancelHeadsUp(context, false, stringUtils, apnConfig.getHeadsUpReceiver());
        }
    }

    @Override
    public void onNetworkChanged(NetworkState networkState) {
        // Track network type changes and notify the service when switching to mobile
        final ValroVoTask state = (ValroVoTask) networkState;
        // States that are not connected or have no network type leave lastNetworkType as it was.
        // For example, the types 1 then 0 send one keep-alive, and a further 0 sends none because
        // lastNetworkType is already 0.
        if (state.isConnected() && state.hasNetworkType()) {
            if (state.getNetworkType() == 0
                    && preferences.getBoolean(MelvinorPreference.ENABLED)
                    && (lastNetworkType == null || lastNetworkType.intValue() != 0)) {

                BaseServiceManagerState.logger.warn("Network type changed from " + lastNetworkType + " to " + state.getNetworkType()
                        + " sending service keep-alive");
                // Unlike startService(), this path calls context.startService directly and does
                // not go through ServiceStarter.
                final Intent serviceIntent = new Intent(context, serviceDescriptor.getTaskClass());
                serviceIntent.putExtra("command", "cache_service_keep_alive");
                context.startService(serviceIntent);
            }

            // Save last network type
            lastNetworkType = state.getNetworkType();
        }
    }

    @Override
    public Class<?> getServiceClass() {
        // The same task class backs startService, stopService and the keep-alive intent.
        return serviceDescriptor.getTaskClass();
    }

    @Override
    public void stopService() {
        final Intent serviceIntent = new Intent(context, getServiceClass());
        context.stopService(serviceIntent);
    }

    @Override
    public void onStateChanged(final Constants.StateChangeReason reason) {
        // Every state change, including the registration one below, reaches
        // PreloadValroVoIntentService together with its reason.
        launchIntentService(PreloadValroVoIntentService.class, reason);
    }

    /** RegistrationListener's event: once the console knows this client, the state is re-checked. */
    public void onMmcRegistrationEventChanged(final MmcRegistrationEvent event) {
        // Both events map to the one MMC_REGISTERED reason; every other event is ignored.
        if (event == MmcRegistrationEvent.REGISTERED || event == MmcRegistrationEvent.ALREADY_REGISTERED) {
            onStateChanged(Constants.StateChangeReason.MMC_REGISTERED);
        }
    }

    @Override
    public void onDisconnected(final Object reason) {
        // The base disconnect handling runs first, then the retry service is started.
        super.onDisconnected(reason);
        final Logger preloadLogger = PreloadServiceManager.logger;
        // Each disconnect starts the retry server service through ServiceStarter, whatever the
        // connection type.
        Intent intent = new Intent(context, ValroVoRetryServerIntentService.class);
        ServiceStarter.startServiceSafely(context, intent, backgroundLimits, serviceDescriptor, false);

        // Notification 3 is cancelled only for secured connection types.
        if(securityState.getConnectionType().isSecured()) {
            ServiceManager.cancelNotification(context, 3);
        }

        // The heads-up is cancelled for every connection type except WIFI, so on Wi-Fi it is left
        // showing.
        if (securityState.getConnectionType() != ConnectionType.WIFI) {
            ValroVoHeadsUpNotificationBroadcastReceiver.cancelHeadsUp(context, false, stringUtils, apnConfig.getHeadsUpReceiver());
        }
    }

}

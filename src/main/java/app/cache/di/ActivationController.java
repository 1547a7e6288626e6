/*
 * Decides on resume whether to hold back the cache service until the license and setup state
 * settle, and otherwise drives the Wi-Fi boost VPN handler. checkAndNotifyInitialActivation is the
 * gate: it may post an activation notification, and it returns true when the caller should wait.
 * onBeforeResume and resumeIfActive call it first and act only when it returns false, so every
 * resume can post the notification again. The other overrides forward lifecycle events to
 * ServiceManager as numeric commands or to WifiBoostVpnHandler, using state inherited from
 * ValroVoPreloadManager.
 */
package app.cache.di;

import android.content.Context;
import android.content.Intent;

import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.vpn.VpnPromptActivity;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Constants;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.agent.TelephonyDeviceInfo;
import app.agent.PreferenceStore;
import app.agent.ResponseListener;
import app.cache.base.AbstractCacheHandler;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.wifi.vpn.prompt.WifiBoostVpnHandler;
import app.cache.manager.ResultCallback;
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

public class ActivationController extends ValroVoPreloadManager {
    public static final Logger log = MoboLogger.INSTANCE.getLogger(ActivationController.class.getSimpleName());

    /**
     * Passes every dependency straight to the parent; the fields used below, such as preferences,
     * notificationHelper and serviceDescriptor, are inherited from it.
     */
    public ActivationController(Context context, StateListener listener, PreferenceService preferences, PreferenceStore store, ConnectionDetailsManager connectionDetailsManager, ConnectionStateManager connectionStateManager, NetworkPolicy networkPolicy, ServiceDescriptor taskIntent, Repositories repositories, TelephonyDeviceInfo deviceInfo2, ServiceProvider serviceProvider, DcpTestCallback dcpTestCallback, ResponseListener responseListener, ResultCallback resultCallback, AbstractCacheHandler cacheHandler, SessionListener sessionLogger, SurveyManager surveyManager, VpnServiceCallbacks vpnServiceCallbacks) {
        super(context, listener, preferences, store, connectionDetailsManager, connectionStateManager, networkPolicy, taskIntent, repositories, deviceInfo2, serviceProvider, dcpTestCallback, responseListener, resultCallback, cacheHandler, sessionLogger, surveyManager, vpnServiceCallbacks);
    }

    @Override
    public boolean checkAndNotifyInitialActivation() {
        log.info("checkAndNotifyInitialActivation: isShowingMainUI: {}, isWizardShown: {}, isActiveLicenseSourceEmpty: {}", isShowingMainUI(), preferences.getBoolean(MelvinorPreference.SETUP_WIZARD_SHOWN), preferences.getString(MelvinorPreference.ACTIVE_LICENSE_SOURCE).isEmpty());

        boolean shouldNotifyActivation = false;

        // The notification only applies while neither the main UI nor the wizard has been seen and
        // a license source has been recorded; the source is read again below for matching.
        if (!isShowingMainUI() && !preferences.getBoolean(MelvinorPreference.SETUP_WIZARD_SHOWN) && !preferences.getString(MelvinorPreference.ACTIVE_LICENSE_SOURCE).isEmpty()) {
            String licenseSource = preferences.getString(MelvinorPreference.ACTIVE_LICENSE_SOURCE);
            String filekey = null;

            shouldNotifyActivation = true;

            log.warn("Notify activation:  {}", licenseSource);

            // Both subscription kinds share one text. Any other source leaves filekey null, so no
            // notification is posted, yet the method still returns true.
            if (licenseSource.equals(LicenseType.SOC_SUBSCRIPTION.name())
                    || licenseSource.equals(LicenseType.SUBSCRIPTION.name())) {
                filekey = LocalizedTextConfig.CustomizableStrings.notifSubscribedText.name();
            } else if (licenseSource.equals(LicenseType.SERVICE_PLAN.name())) {
                filekey = LocalizedTextConfig.CustomizableStrings.notifServicePlanText.name();
            }

            if (filekey != null) {
                String text = LocalizedTextConfig.get(filekey);
                final int notificationId = 17;
                // Posts with a fixed notification id and a URI aimed at the setup-wizard screen.
                notificationHelper.updateStatus(notificationId, null, text, true, true, true, "sswf://setupscreen/wizard");
            }
        }
        log.warn("should notify activation: {}", shouldNotifyActivation);
        // Without a notification, the caller still waits while the license-backed main UI has
        // never been shown and the configured setup wizard reports it is not completed.
        if (!shouldNotifyActivation) {
            boolean shouldWaitForUi = false;
            if (!preferences.getBoolean(MelvinorPreference.MAIN_UI_SHOWN_WITH_LICENSE) && !MoboConfigInstance.get().getGlobal().getSetupWizardConfig().isWizardCompleted(preferences)) {
                shouldWaitForUi = true;
                log.warn("shouldWaitForUI true");
            } else {
                log.info("shouldWaitForUI false");
            }
            if (!shouldWaitForUi) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void startService() {
        // Starts the descriptor's task class, passing the inherited background limits, then sends
        // command 111 through ServiceManager.
        ServiceStarter.startServiceSafely(context, new Intent(context, serviceDescriptor.getTaskClass()), backgroundLimits, serviceDescriptor, false);
        ServiceManager.sendCommand(context, 111);
    }

    @Override
    public void stopService() {
        ServiceManager.sendCommand(context, 112);
    }

    @Override
    public void resetServiceState() {
        ServiceManager.sendCommand(context, 515);
    }

    @Override
    public void onBeforeResume() {
        // Prompts for the VPN only when no wait is needed, passing the last disconnect reason
        // along.
        if (!checkAndNotifyInitialActivation()) {
            log.info("onBeforeResume: Do not wait for license state change");
            WifiBoostVpnHandler.promptVpnOnResume(cacheHandler, preferences, context, serviceDescriptor, lastDisconnectReason);
        }
    }

    @Override
    public void updateHeadsUp(Constants.StateChangeReason reason) {
        // The second flag is true while working, and is also true for a settings change whatever
        // isWorking holds.
        WifiBoostVpnHandler.sendHeadsUpCommand(context, isOn, isWorking || reason == Constants.StateChangeReason.SETTINGS_CHANGE);
    }

    @Override
    public void onSsidChanged(String newSsid) {
        WifiBoostVpnHandler.sendSsidCommand(context, newSsid);
    }

    @Override
    public void resumeIfActive() {
        // Uses the same gate as onBeforeResume, but resumes caching with VpnPromptActivity as the
        // prompt screen instead of prompting.
        if (!checkAndNotifyInitialActivation()) {
            log.info("ResumCaching");
            WifiBoostVpnHandler.resumeCaching(context,VpnPromptActivity.class,preferences, lastDisconnectReason,serviceDescriptor,backgroundLimits);
        }
    }
}

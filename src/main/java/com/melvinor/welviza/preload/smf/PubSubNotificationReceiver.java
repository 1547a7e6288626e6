/*
 * Turns incoming broadcast actions into license-refresh requests. Each onReceive injects its
 * dependencies and returns early when the stored license state is already licensed. Device,
 * account and plan changes are forwarded unchanged. A SOC change is forwarded only when its
 * actionType is "added" and its JSON data yields at least one code. sendLicensingChange puts the
 * reason in refresh_extra, adds the code list for SOC changes, and starts
 * PubSubLicenseRefreshService through ServiceStarter.
 */
package com.melvinor.welviza.preload.smf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.di.PreloadComponent;
import app.lifecycle.ServiceStarter;
import app.preferences.PreferenceService;
import app.cache.manager.PrivacyToggle;
import app.cache.manager.ClientControl;
import app.account.ServiceDescriptor;
import app.util.ChartRenderer;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * The BroadcastReceiver that receives notifications from the SMF.
 */
public class PubSubNotificationReceiver extends BroadcastReceiver {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(PubSubNotificationReceiver.class.getSimpleName());
    /**
     * These four fields are injected at the start of every onReceive and are null before that.
     */
    @Inject public PreferenceService licenseStore;
    @Inject public PrivacyToggle connectionState;
    @Inject public ServiceDescriptor serviceHelper;
    @Inject public ClientControl configState;

    /**
     * Starts PubSubLicenseRefreshService with the reason of the licensing change.
     */
    public final void sendLicensingChange(final Context context, final String refreshReason, Object extra) {
        LOG.warn("Pubsub: Licensing change: {}", refreshReason);
        final Intent i = new Intent(context, PubSubLicenseRefreshService.class);
        i.putExtra("refresh_extra", refreshReason);
        // The cast is unchecked. onReceive passes an ArrayList, so it holds there, but any other
        // List implementation would throw ClassCastException.
        if (refreshReason.equals("com.evdaro.ms.services.action.SOC_CHANGE") &&
                (extra != null) && (extra instanceof List)) {
            i.putStringArrayListExtra("addedSOCList", (ArrayList<String>) extra);
        }
        ServiceStarter.startServiceSafely(context, i, connectionState, serviceHelper, false);
    }

    /**
     * Gets the various notifications from SMF and starts PubSubLicenseRefreshService
     * for the licensing changes.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        final String receivedData = intent.getStringExtra("data");
        LOG.warn("PubSub: receiving intent: {} data: {}", action, receivedData);
        // Injection has to come before the licensed check, because that check reads licenseStore.
        PreloadComponent component = (PreloadComponent) MelvinorContextRegistry.INSTANCE.
                getMelvinorContext(context.getApplicationContext()).getComponent();
        component.injectPubSubReceiver(this);

        /*
         * Don't do any licensing checks when already licensed.
         */
        if (ChartRenderer.isLicensed(licenseStore, null)) {
            LOG.warn("PubSub: already licensed, ignore pubsub msg");
            return;
        }
        // A broadcast with a null action would make this switch throw NullPointerException.
        switch (action) {
            case "com.evdaro.ms.services.action.DEVICE_CHANGE":
                LOG.warn("PubSub: Device change");
                sendLicensingChange(context, "com.evdaro.ms.services.action.DEVICE_CHANGE", null);
                break;
            case "com.evdaro.ms.services.action.ACCOUNT_CHANGE":
                LOG.warn("PubSub: Plan change");
                sendLicensingChange(context, "com.evdaro.ms.services.action.ACCOUNT_CHANGE", null);
                break;
            case "com.evdaro.ms.services.action.PLAN_CHANGE":
                LOG.warn("PubSub: Plan change");
                sendLicensingChange(context, "com.evdaro.ms.services.action.PLAN_CHANGE", null);
                break;
            case "com.evdaro.ms.services.action.SOC_CHANGE":
                LOG.warn("pubsub: handleSocNotfiication");
                final String actionType = intent.getStringExtra("actionType");
                // Only the exact value "added" goes on. A null or any other actionType returns
                // without starting the service.
                if (actionType == null || !actionType.equals("added")) {
                    LOG.warn("pubsub: SOC action not needed: {}", actionType);
                    return;
                }
                LOG.warn("pubsub: SOC action added");
                final String data  = intent.getStringExtra("data"); // {"addedSOCList": [{"soc": ...}, ...]}
                List<String> receivedReadySocCodes = new ArrayList<>();
                try {
                    // For data {"addedSOCList":[{"soc":"X"},{"soc":"Y"}]}, the list becomes
                    // ["X","Y"].
                    JSONObject json = new JSONObject(data);
                    final JSONArray addedSOCList = json.getJSONArray("addedSOCList");
                    // If getJSONObject or getString throws partway through, the loop stops but the
                    // codes already added stay in the list and are still sent below.
                    for (int mm = 0; mm < addedSOCList.length(); mm++) {
                        String asoc = addedSOCList.getJSONObject(mm).getString("soc");
                        if (asoc != null) {
                            LOG.warn("pubsub: soc code in list: {}", asoc);
                            receivedReadySocCodes.add(asoc);
                        }
                    }
                } catch (JSONException df1) {
                    LOG.warn("pubsub: unable to parse soc msg: {}", data);
                }
                // When parsing finds no codes, no service is started, so malformed or empty data
                // is only logged.
                if (!receivedReadySocCodes.isEmpty()) {
                    sendLicensingChange(context, "com.evdaro.ms.services.action.SOC_CHANGE", receivedReadySocCodes);
                }
                break;
            default:
                // Unknown actions are only logged and start nothing.
                LOG.warn("pubsub: action unknown: {}", action);
        }
    }
}

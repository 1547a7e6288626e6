/*
 * Runs as a periodic task that reports a disabled client to MMC and asks MMC whether a client it
 * disabled may be enabled again. Each run first sends any pending disable reports;
 * LastSeenStateCallback and MmcReportedCallback store their outcomes in preferences so a report
 * that succeeds is not sent again. The run then stops unless the activator is paused. The enabled
 * check also needs a Wi-Fi connection when config limits software updates to Wi-Fi, and it runs
 * only while MMC_CLIENT_DISABLED is set. All state is read from and written to the shared
 * PreferenceService.
 */
package app.cache.manager;

import app.agent.TelephonyDeviceInfo;
import app.cache.config.ConnectionDetailsManager;
import app.preferences.Callback;
import app.preferences.ControlMessenger;
import app.preferences.KeyProvider;
import app.preferences.PreferenceService;
import app.util.ChartRenderer;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.utilities.DeviceGuid;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Map;

import org.slf4j.Logger;

public class ClientEnabledChecker implements Runnable, KeyProvider {

    public final CacheManagerControl activator;
    public final ConnectionDetailsManager connection;
    public final PreferenceService preferences;
    public final TelephonyDeviceInfo deviceIdSource;
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ClientEnabledChecker.class.getSimpleName());

    public ClientEnabledChecker(CacheManagerControl activator, ConnectionDetailsManager connection, PreferenceService settings, TelephonyDeviceInfo deviceIdSource) {
        this.activator = activator;
        this.connection = connection;
        this.preferences = settings;
        this.deviceIdSource = deviceIdSource;
    }

    /**
     * Returns the owner guid associated with this MMC.
     * It will return the default owner guid from the global config if it can't be found.
     */
    public final String getOwnerGuid() {
        String json;

        json = preferences.getString(MelvinorPreference.MMC_OWNER_GUID);
        // An empty stored value counts the same as a missing one, so both null and "" fall back to
        // the owner guid from global config.
        if (json == null || json.length() == 0) {
            LOG.error("No MCOG found - Using Exampleco default owner guid.");
            json = MoboConfigInstance.get().getGlobal().getManagementConsoleOwnerGuid();
        }
        return json;

    }

    /**
     * Sends one disable report to MMC and tells the callback whether it worked. The result is true
     * only when the response code is "200". Any Throwable, such as a missing or empty code, a
     * failed cast of the response, or an exception thrown inside callback(true), is logged and
     * turned into callback(false). The callback therefore always runs before this method returns.
     */
    public final void reportDisabledClient(Callback<Boolean> callback) {
        try {
            LOG.warn("Report user disabled client to MMC, excessiveRestarts={}, backgroundExecutionLimits={}, licenseOrFeatureActive={}", preferences.getBoolean(MelvinorPreference.DISABLED_EXCESSIVE_RESTARTS), preferences.getBoolean(MelvinorPreference.BACKGROUND_EXECUTION_LIMITS_DETECTED), ChartRenderer.isLicenseActive(preferences, null));
            String ownerGuid = getOwnerGuid();

            Map headers = ControlMessenger.buildHeaders(preferences.getString(MelvinorPreference.MMC_AGENT_GUID));

            String deviceId = deviceIdSource.getDeviceId();
            // The device guid is fetched or created even when the flags below leave the phone
            // number header empty.
            DeviceGuid deviceGuid = DeviceGuid.getOrCreate(deviceId, null, this.preferences);
            String phoneNumberStr;

            // The phone number header carries the device GUID value only when both config flags
            // are set; otherwise it is sent empty.
            if (MoboConfigInstance.get().getGlobal().isPostPhoneNumberToMmc() && MoboConfigInstance.get().getGlobal().isPostPhoneNumberToMmcWhenDisabled()) {
                phoneNumberStr = deviceGuid.value;
            } else {
                phoneNumberStr = "";
            }

            headers.put(AgentRequestHeader.PHONE_NUMBER.getToken(), phoneNumberStr);
            headers.put(AgentRequestHeader.OWNER_GUID.getToken(), ownerGuid);
            headers.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");

            String autoDisabledStr;
            // Excessive restarts take precedence: when both flags are set, the header says
            // "excessive restarts". Background limits are reported with or without an active
            // license, and with neither flag set the header is empty.
            if (preferences.getBoolean(MelvinorPreference.DISABLED_EXCESSIVE_RESTARTS)) {
                autoDisabledStr = "excessive restarts";
            } else if (preferences.getBoolean(MelvinorPreference.BACKGROUND_EXECUTION_LIMITS_DETECTED)) {
                if (ChartRenderer.isLicenseActive(preferences, null)) {
                    autoDisabledStr = "background execution limits, but license active";
                } else {
                    autoDisabledStr = "background execution limits, no purchase";
                }
            } else {
                autoDisabledStr = "";
            }
            headers.put(AgentRequestHeader.AUTO_DISABLED.getToken(), autoDisabledStr);

            AgentControlMessage agentMessage = new AgentControlMessage();

            AgentControlMessage responseMessage = (AgentControlMessage) ControlMessenger.sendControlMessage("userDisabledWelviZa", preferences.getString(MelvinorPreference.MMC_ADDRESS), headers, null, true, System.currentTimeMillis(), agentMessage, null, null, null, LOG);
            String responseCode = responseMessage.getResponseCode();

            if (responseCode == null || responseCode.equals("")) {
                throw new RuntimeException("Missing response code.");
            } else if (!responseCode.equals("200")) {
                throw new RuntimeException("Exception on server side, error code: " + responseCode);
            }

            callback.callback(true);
        } catch (Throwable e) {
            LOG.warn(e.toString(), e);
            callback.callback(false);
        }
    }

    @Override
    public void run() {
        // A disable is reported only when ENABLED has actually been stored (hasPreference excludes
        // a key never written), reads false, and the client was last seen enabled. Example: with
        // ENABLED=false stored and LAST_SEEN_ENABLED_STATE=true, a report is sent; on success
        // LastSeenStateCallback stores false, so the next run skips it.
        final boolean isDisabled = !preferences.getBoolean(MelvinorPreference.ENABLED) && preferences.hasPreference(MelvinorPreference.ENABLED) && preferences.getLastSeenEnabledState();

        if (isDisabled) {

            reportDisabledClient(new LastSeenStateCallback(this, false));
        }

        // MmcReportedCallback sets the reported flag only on success, so a failed report is
        // retried on the next run.
        if (preferences.getBoolean(MelvinorPreference.BACKGROUND_EXECUTION_LIMITS_DETECTED) && !preferences.getBoolean(MelvinorPreference.BACKGROUND_EXECUTION_LIMITS_MMC_REPORTED)) {
            reportDisabledClient(new MmcReportedCallback(this));
        }

        // Both reports above run regardless of pause state; only the enabled check below requires
        // a paused activator.
        if (!activator.isPaused()) {
            return;
        }

        // When updates are limited to Wi-Fi, any other connection type skips the check for this
        // run.
        if (MoboConfigInstance.get().getGlobal().isSoftwareUpdateWifiOnly() && this.connection.currentType != ConnectionType.WIFI) {

            LOG.debug("Skipping client enabled check, ConnectionType=" + this.connection.currentType);
            return;
        }

        if (preferences.getBoolean(MelvinorPreference.MMC_CLIENT_DISABLED)) {

            try {
                LOG.debug("Check with MMC for enabled client");

                Map headers = ControlMessenger.buildHeaders(preferences.getString(MelvinorPreference.MMC_AGENT_GUID));

                String ownerGuid = getOwnerGuid();

                headers.put(AgentRequestHeader.OWNER_GUID.getToken(), ownerGuid);
                headers.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");

                AgentControlMessage agentMessage = new AgentControlMessage();
                AgentControlMessage responseMessage = (AgentControlMessage) ControlMessenger.sendControlMessage("checkClientEnabled", preferences.getString(MelvinorPreference.MMC_ADDRESS), headers, null, true, System.currentTimeMillis(), agentMessage, null, null, null, LOG);
                // The UPDATED header is checked before the response code. A missing header is
                // therefore the error reported even when the code is also bad.
                String enabled = (String) responseMessage.getRecognizedHeaders().get(AgentRequestHeader.UPDATED);

                String agentGuid = responseMessage.getAgentGuid();
                String responseCode = responseMessage.getResponseCode();

                if (enabled == null || enabled.equals("")) {
                    throw new RuntimeException("Updated flag missing (response: " + responseCode + ", agentGuid:" + agentGuid + ") server response:" + ((responseMessage.getContentText() != null) ? responseMessage.getContentText() : ""));
                } else if (responseCode == null || responseCode.equals("")) {
                    throw new RuntimeException("Missing response code.");
                } else if (!responseCode.equals("200")) {
                    throw new RuntimeException("Exception on server side, error code: " + responseCode);
                }

                // Boolean.valueOf is true only for "true" in any letter case. Any other value
                // leaves the client disabled, and the check repeats on later runs.
                if (Boolean.valueOf(enabled)) {
                    LOG.warn("Client enabled - activate the client!");

                    preferences.putBoolean(MelvinorPreference.MMC_CLIENT_DISABLED, false);

                    // Only the MMC flag is cleared when the user's own ENABLED flag is off;
                    // activator.getStatus is called only when it is on.
                    if (preferences.getBoolean(MelvinorPreference.ENABLED)) {
                        activator.getStatus();
                    }
                }
            } catch (Throwable e) {
                LOG.error(e.toString(), e);
            }
        }
    }

    @Override
    public String getKey() {
        // A fixed key that identifies this task through KeyProvider.
        return "ClientEnabledCheck";
    }
}

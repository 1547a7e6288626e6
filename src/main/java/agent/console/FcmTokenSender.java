/*
 * Stores a new FCM token in preferences and, once the agent holds a registration GUID, reports the
 * token to the management console as a one-item JSON client message. The token is saved before any
 * check, so it is kept even when sending is skipped or fails. JSON write errors and checked send
 * failures are logged rather than thrown, and every path returns the same preferences object that
 * was passed in.
 */
package agent.console;

import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.MessageException;
import com.velledex.agent.messaging.model.ClientMessage;
import com.velledex.agent.messaging.model.FcmFromClient;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;

import org.apache.commons.lang3.StringUtils;
import data.node.JsonParser;
import app.extras.GsonJsonParser;
import app.preferences.PreferenceService;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

public class FcmTokenSender {

    /**
     * Used so that contentLength counts encoded bytes.
     */
    public static final Charset utf8Charset;


    public static PreferenceService handleFcmToken(final String fcmToken, final PreferenceService preferences, final JsonParser parser, final ControlMessageSender messageSender, final Logger logger) {
        preferences.putString(MelvinorPreference.FCM_TOKEN, fcmToken);
        logger.debug("handleFcmToken - Send fcmToken={}", fcmToken);
        // A missing or empty agent GUID falls back to 0, which is treated as not registered: the
        // method returns here and no message is sent.
        final String agentGuid = StringUtils.defaultIfEmpty(preferences.getString(MelvinorPreference.MMC_AGENT_GUID), "0");
        if (agentGuid.equals("0")) {
            logger.warn("sendFcmToken not registered with the MMC!");
            return preferences;
        }
        final HashMap<String, String> headerMap = new HashMap<>();
        byte[] fcmTokenData = null;
        try {
            // The payload is a ClientMessage whose item list holds a single FcmFromClient carrying
            // the token.
            ClientMessage<FcmFromClient> payload = new ClientMessage<>();
            final List<FcmFromClient> payloadItems = new ArrayList<>();
            payload.setItemList(payloadItems);
            final FcmFromClient fcmFromClient = new FcmFromClient();
            fcmFromClient.setFcmToken(fcmToken);
            payloadItems.add(fcmFromClient);
            // Assumes the parser is a GsonJsonParser; any other JsonParser throws
            // ClassCastException.
            final String payloadString = ((GsonJsonParser)parser).gson.toJson(payload);
            if (payloadString != null) {
                fcmTokenData = payloadString.getBytes(FcmTokenSender.utf8Charset);
            }
        }
        catch (com.google.gson.JsonIOException e) {
            logger.error("IOException fcmToken={}", fcmToken, e);
        }
        if (fcmTokenData == null) {
            return preferences;
        }
        final int mmcVersion = MoboConfigInstance.get().getGlobal().getManagementConsoleAgentVersion();
        headerMap.put(AgentRequestHeader.AGENT_GUID.getToken(), agentGuid);
        // The owner GUID also defaults to 0 when missing, but unlike the agent GUID this value is
        // still sent.
        final String ownerGuid = StringUtils.defaultIfEmpty(preferences.getString(MelvinorPreference.MMC_OWNER_GUID), "0");
        headerMap.put(AgentRequestHeader.OWNER_GUID.getToken(), ownerGuid);
        headerMap.put(AgentRequestHeader.AGENT_VERSION.getToken(), String.valueOf(mmcVersion));
        headerMap.put("contentType", "application/json");
        // This is the byte length of the UTF-8 payload, not its character count, so multibyte
        // characters make it larger than payloadString.length().
        headerMap.put("contentLength", String.valueOf(fcmTokenData.length));
        headerMap.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");
        ClientControlMessage clientControlMessage = new ClientControlMessage();
        try {
            clientControlMessage = (ClientControlMessage)messageSender.send("fcmToken", preferences.getString(MelvinorPreference.MMC_ADDRESS), headerMap, fcmTokenData, true, System.currentTimeMillis(), clientControlMessage);
        }
        catch (IOException e) {
            logger.error("handleFcmToken - sendFcmToken FAILED! - IOException", e);
        }
        catch (MessageException e) {
            logger.error("handleFcmToken - sendFcmToken FAILED! - MessageException", e);
        }
        catch (TimeoutException e) {
            logger.error("handleFcmToken - sendFcmToken FAILED! - TimeoutException", e);
        }
        // The caller never learns the outcome, because the result is only logged here.
        if (clientControlMessage == null) {
            logger.error("handleFcmToken - sendFcmToken FAILED!");
        }
        else {
            logger.debug("handleFcmToken - sendFcmToken Successful!");
        }
        return preferences;
    }

    static {
        utf8Charset = Charset.forName("UTF-8");
    }
}

package com.velledex.cacheengine.firebase;

import app.agent.ProblemReportSender;
import app.agent.ReportFileProvider;
import data.node.JsonArray;
import data.node.JsonNode;
import data.node.JsonObject;
import data.node.JsonParser;
import data.node.JsonPrimitive;
import app.di.AppSubcomponent;
import app.cache.manager.VpnServiceCallbacks;
import app.preferences.PreferenceService;
import app.push.OverrideYamlHandler;
import app.push.UserMessage;
import app.entity.StorageService;
import app.util.ChartRenderer;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velledex.agent.messaging.model.FcmMessageType;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.fcmtasks.FCMTaskKey;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * This class extends the FirebaseMessagingService so that we can receive the downstream messages from the FCM.
 */
public class MelvinorFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Receives FCM data messages that either carry a task list (problem report, config update,
     * notification) or request a direct config fetch.
     */
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(MelvinorFirebaseMessagingService.class.getName());

    @Inject
    public PreferenceService preferenceStore;
    @Inject
    public ReportFileProvider notifier;
    @Inject
    public StorageService yamlLoader;
    @Inject
    public JsonParser taskStore;
    @Inject
    public VpnServiceCallbacks notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> taskData = remoteMessage.getData();

        OverrideYamlHandler configYamlHandler = new OverrideYamlHandler(taskStore, preferenceStore, notifier, yamlLoader, notificationManager);

        // A task list takes priority over a direct config-fetch key when a message carries both.
        if (taskData != null && taskData.containsKey(FCMTaskKey.TASK_LIST.getKey())) {

            // When the transactional flag is true, the first failed task stops all later tasks.
            // When it is false or missing, a failed task is skipped. parseBoolean yields false for
            // null.
            boolean isTx = Boolean.parseBoolean(taskData.get(FCMTaskKey.IS_TRANSACTIONAL.getKey()));
            JsonArray taskArray = configYamlHandler.parser.getArray(taskData.get(FCMTaskKey.TASK_LIST.getKey()));
            OverrideYamlHandler.LOG.warn("FCM: taskArray count: {}", taskArray.size());
            taskArray = (JsonArray) configYamlHandler.parser.getArray(taskData.get(FCMTaskKey.TASK_LIST.getKey()));
            OverrideYamlHandler.LOG.warn("FCM: taskArray count: {}", taskArray.size());
            // Each element is cast to JsonObject, so a non-object element throws
            // ClassCastException and ends processing.
            for (int i = 0; i < taskArray.size(); i++) {
                JsonObject taskObject = (JsonObject) taskArray.get(i);
                if (taskObject.hasKey(FCMTaskKey.SEND_PR.getKey())) {
                    OverrideYamlHandler.LOG.warn("FCM:PR task");
                    JsonNode prTask = taskObject.get(FCMTaskKey.SEND_PR.getKey());
                    // Stays null unless the task is an object whose "description" is a primitive.
                    // The following contains() calls need it to be non-null.
                    String description = null;
                    if (prTask.isObject()) {
                        JsonNode prTaskObj = ((JsonObject) prTask).get("description");
                        if (prTaskObj.isPrimitive())
                            description = ((JsonPrimitive) prTaskObj).asString();
                    }
                    String agentGUID = configYamlHandler.store.getString(MelvinorPreference.MMC_AGENT_GUID);
                    String ownerGUID = configYamlHandler.store.getString(MelvinorPreference.MMC_OWNER_GUID);
                    // Placeholders are filled with the stored agent and owner GUIDs before the
                    // report is built.
                    if (description.contains("%AGENT_GUID%"))
                        description = description.replace("%AGENT_GUID%", agentGUID);
                    if (description.contains("%OWNER_GUID%"))
                        description = description.replace("%OWNER_GUID%", ownerGUID);
                    if (!ProblemReportSender.sendSilentReport(ProblemReportSender.buildParams(description, configYamlHandler.store, configYamlHandler.catalog, configYamlHandler.client), configYamlHandler.store, null)) {
                        OverrideYamlHandler.LOG.warn("FCM: failed to send PR from FCM");
                        if (isTx)
                            return;
                        else
                            continue;
                    }
                } else if (taskObject.hasKey(FCMTaskKey.UPDATE_YML.getKey())) {
                    OverrideYamlHandler.LOG.warn("FCM:YML task");
                    // Stays null unless the task value is a primitive, in which case handleNewYaml
                    // receives null.
                    String yamlUrl = null;
                    JsonNode ymlTask = taskObject.get(FCMTaskKey.UPDATE_YML.getKey());
                    if (ymlTask.isPrimitive())
                        yamlUrl = ((JsonPrimitive) ymlTask).asString();
                    if (!configYamlHandler.handleNewYaml(yamlUrl)) {
                        OverrideYamlHandler.LOG.warn("FCM: failed to retrieve new YML");
                        if (isTx) {
                            return;
                        } else {
                            continue;
                        }
                    }
                } else if (taskObject.hasKey(FCMTaskKey.DISPLAY_NOTIFICATION.getKey())) {
                    OverrideYamlHandler.LOG.warn("FCM:MSG task");
	                UserMessage msg = new UserMessage(taskObject.get(FCMTaskKey.DISPLAY_NOTIFICATION.getKey()));
	                int icon;
	                int flags;
	                // With alternate icons, the icon comes from the iOS field and the flags from
	                // the Android icon field. Otherwise both come from the Android fields.
	                if (ChartRenderer.isIos())
	                {
		                icon = msg.iconIos;
		                flags = msg.iconAndroid;
	                }
	                else
	                {
		                icon = msg.iconAndroid;
		                flags = msg.flagsAndroid;
	                }
                    configYamlHandler.session.updateDetails(
			                562319,
		                    msg.title,
		                    msg.description,
		                    icon,
		                    flags,
		                    msg.playSound
                    );
                }
            }
        } else if (taskData != null && taskData.containsKey(FcmMessageType.SEND_YAML.toString())) {
            OverrideYamlHandler.LOG.warn("Received FCM to get the YAML from S3");
            String yamlPath = taskData.get(FcmMessageType.SEND_YAML.toString());
            OverrideYamlHandler.LOG.info("yamlPath=" + yamlPath);
            // The boolean result is ignored here, so a failed fetch is not reported.
            configYamlHandler.handleNewYaml(yamlPath);
        }
    }


    @Override
    public void onNewToken(String token) {
        logger.warn("FCMService Received new FCM token");
        // The new token is forwarded as command 505 to the service, which handles persisting and
        // using it.
        ServiceManager.sendCommandWithExtra(getApplicationContext(), 505, MelvinorPreference.FCM_TOKEN.getKey(), token);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.warn("FCMService MelvinorFirebaseMessagingService onCreate");
        ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(this.getApplicationContext()).getComponent()).injectFirebaseMessagingService(this);
    }
}

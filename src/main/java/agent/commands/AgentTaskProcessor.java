/*
 * Runs agent tasks of type "agentUtil", each carrying a list of plugin settings. For each setting,
 * the task type name selects a delegate definition. The delegate gets the shared collaborators
 * through configureDelegate, is configured from the setting's property map, and is then executed.
 * Every setting produces a result that is recorded on the agent in a finally block. The result
 * starts as FAILED and becomes OK only when execute returns, or MISCONFIGURED when configure
 * throws. The constructor first copies the agent config's base GUID into the preferences when it
 * differs.
 */
package agent.commands;

import com.velledex.agent.messaging.model.AgentConfig;
import com.velledex.agent.messaging.model.AgentPluginSetting;
import com.velledex.agent.messaging.model.AgentTask;
import com.velledex.agent.messaging.model.AgentUtilTask;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.agent.AgentUtilTaskDef;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import agent.accounts.PreferencesManager;
import agent.console.MmcRequestListener;
import app.agent.CacheStore;
import app.cache.files.ReaderOpener;
import app.preferences.PreferenceService;
import app.util.text.TextBuilders;
import data.node.JsonParser;
import datausage.store.SyncCallback;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Processes agent tasks by handing each task setting to its delegate
 * and recording a result for each of them.
 *
 */
public class AgentTaskProcessor {
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(AgentTaskProcessor.class.getName());

    public final TaskAgent agent;

    public final TaskHost taskHost;
    public final AgentConfig agentConfig;

    public final Preferences preferences;
    public final PreferencesManager preferencesManager;
    public final PreferenceService preferenceService;
    public final ReaderOpener settingsStore;
    public final SyncCallback blacklistManager;
    public final JsonParser settingsReader;

    public final CacheStore accountCache;

    public AgentTaskProcessor(TaskAgent agent,
                              AgentConfig agentConfig,
                              TaskHost taskHost,
                              Preferences preferences,
                              PreferencesManager preferencesManager,
                              PreferenceService preferenceService,
                              ReaderOpener settingsStore,
                              SyncCallback blacklistManager,
                              JsonParser settingsReader,
                              CacheStore accountCache) throws ObjectManagerException, NotFoundException {
        this.agent = agent;
        this.agentConfig = agentConfig;
        this.taskHost = taskHost;
        this.preferences = preferences;

        this.preferencesManager = preferencesManager;
        this.preferenceService = preferenceService;
        this.settingsStore = settingsStore;
        this.blacklistManager = blacklistManager;
        this.settingsReader = settingsReader;
        this.accountCache = accountCache;

        // Save the agent config's base GUID to the preferences when they differ
        if (agentConfig.getBaseGuid() != null) {
            // The stored base GUID may be null; preferences are saved only when the value
            // actually changes.
            if (!agentConfig.getBaseGuid().equals(preferences.getManagementConsoleBaseGuid())) {
                preferences.setManagementConsoleBaseGuid(agentConfig.getBaseGuid());
                preferencesManager.savePreferences(preferences);
            }
        }
    }

    /**
     * The delegate must extend AbstractTaskDelegate, since the unchecked cast throws
     * ClassCastException otherwise. The common fields are filled before the subtype-specific ones.
     */
    public final void configureDelegate(TaskDelegate delegate, MmcRequestListener requestListener) {
        ((AbstractTaskDelegate) delegate).taskHost = taskHost;
        ((AbstractTaskDelegate) delegate).taskAgent = agent;
        ((AbstractTaskDelegate) delegate).settingsStore = settingsStore;
        ((AbstractTaskDelegate) delegate).settingsReader = settingsReader;
        ((AbstractTaskDelegate) delegate).accountCache = accountCache;

        // The three subtype checks are independent. The request listener reaches only
        // SiteConfigSyncTask and ProblemReportCommand, and the blacklist manager reaches only
        // BlacklistUpdateTask.
        if (delegate instanceof SiteConfigSyncTask) {
            ((SiteConfigSyncTask) delegate).debugSettings = preferenceService;
            ((SiteConfigSyncTask) delegate).iosYamlHandler = requestListener;
        }

        if (delegate instanceof ProblemReportCommand) {
            ((ProblemReportCommand) delegate).uploader = requestListener;
        }

        if (delegate instanceof BlacklistUpdateTask) {
            ((BlacklistUpdateTask) delegate).blacklistManager = blacklistManager;
        }
    }

    public final void processTask(AgentTask agentTask, MmcRequestListener requestListener) throws IllegalStateException {
        // Any other task type is rejected before a result is created, so nothing is recorded for
        // it; processTaskList catches and logs this exception.
        if (!"agentUtil".equals(agentTask.getTaskEnum())) {
            throw new IllegalStateException(TextBuilders.newStringBuilder("Unhandled task type: ").append(agentTask.getTaskEnum()).toString());
        }

        AgentUtilTask agentUtilTask = (AgentUtilTask) agentTask;
        List<AgentPluginSetting> agentPluginSettingList = agentUtilTask.getAgentPluginSettingList();

        // A null setting list is treated as empty, so the task records no results.
        if (agentPluginSettingList == null) {
            agentPluginSettingList = new ArrayList<>();
        }

        for (int i = 0; i < agentPluginSettingList.size(); i++) {
            AgentPluginSetting agentPluginSetting = agentPluginSettingList.get(i);
            String agentGuid = preferences.getManagementConsoleAgentGuid();
            String taskType = agentPluginSetting.getTaskType();
            long begTime = System.currentTimeMillis();

            // Defaults mark the result as failed, so every path that does not reach a successful
            // execute reports FAILED unless changed below.
            AgentUtilTaskResult rslt = new AgentUtilTaskResult();
            rslt.setAgentGuid(agentGuid);
            rslt.setTaskType(taskType);
            rslt.setSuccessFlag(false);
            rslt.setResultCode("FAILED");
            rslt.setTransactionId(agentUtilTask.getTransactionId());
            rslt.setDateTimeMillis(begTime);

            try {
                LOGGER.info("Processing task: " + taskType);

                TaskDelegate delegate;
                AgentUtilTaskDef taskDef = AgentUtilTaskDef.MAPPING_BY_EXTERNAL_NAME.get(taskType);
                if (null != taskDef) {
                    delegate = taskDef.createDelegate();
                } else {
                    rslt.setResultData("Unhandled Task type: " + taskType);
                    LOGGER.info("Unrecognized task type: " + taskType);
                    // continue still runs the finally block, so an unknown type is recorded as
                    // FAILED with the message as its result data.
                    continue;
                }

                configureDelegate(delegate, requestListener);
                try {
                    // Only a RuntimeException is expected here; it marks the result MISCONFIGURED
                    // and skips execution of this setting.
                    delegate.configure(agentPluginSetting.getPropertyMap());
                } catch (RuntimeException ex) {
                    rslt.setExceptionMessage(ex.getMessage());
                    rslt.setResultCode("MISCONFIGURED");
                    LOGGER.warn("Task misconfigured: {}", ex.getMessage(), ex);
                    continue;
                }
                try {
                    // An exception from execute leaves the result code as FAILED with the
                    // exception message attached.
                    String result = delegate.execute(agentGuid, preferenceService);
                    rslt.setResultData(result);
                    rslt.setResultCode("OK");
                    rslt.setSuccessFlag(true);
                } catch (RuntimeException ex) {
                    rslt.setExceptionMessage(ex.getMessage());
                    LOGGER.warn("Error processing task [" + taskType + "]: " + ex.getMessage(), ex);
                } catch (Exception ex) {
                    rslt.setExceptionMessage(ex.getMessage());
                    LOGGER.warn("Error processing task [" + taskType + "]: " + ex.getMessage(), ex);
                }
            } finally {
                // The duration covers delegate creation, configuration and execution, measured
                // from the same begTime stored as the result's timestamp.
                rslt.setDuration(System.currentTimeMillis() - begTime);
                agent.recordTaskResult(rslt);
            }
        }
    }

    /**
     * Process a list of Agent tasks.
     *
     * @param agentTaskList list of tasks to process
     */
    public void processTaskList(List<AgentTask> agentTaskList, MmcRequestListener requestListener) {
        // A null list is ignored. An IllegalStateException from one task is logged without
        // stopping the tasks after it.
        if (agentTaskList != null) {
            for (int i = 0; i < agentTaskList.size(); i++) {
                try {
                    // The listener passed in is forwarded to the delegates.
                    processTask(agentTaskList.get(i), requestListener);
                } catch (IllegalStateException ex) {
                    LOGGER.warn(TextBuilders.newStringBuilder("processTaskList: error processing task: ").append(ex.getMessage()).toString());
                }
            }
        }
    }
}

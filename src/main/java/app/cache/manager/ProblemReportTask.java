/*
 * Runs one remotely requested problem report on its own thread and always reports the outcome back
 * to the console. It starts from a result marked FAILED, applies the task's report options,
 * fetches the account and preferences managers, then calls ProblemReportCheck.sendProblemReport.
 * The result is set to OK only if that call returns normally. The finally block records the
 * elapsed time and posts the result through ControlMessenger.postLogs.
 */
package app.cache.manager;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.model.AgentPluginSetting;
import com.velledex.agent.messaging.model.AgentUtilTask;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.utilities.MelvinorPreference;

import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import app.preferences.ControlMessenger;

public class ProblemReportTask implements Runnable {
    public final String agentGuid;
    public final String ownerGuid;
    public final ProblemReportCheck reportCheck;
    public final AgentPluginSetting setting;
    public final AgentUtilTask task;
    public final String taskType;

    public ProblemReportTask(ProblemReportCheck problemReportCheck, String agentGuid, String taskType, AgentUtilTask task, AgentPluginSetting setting, String ownerGuid) {
        this.reportCheck = problemReportCheck;
        this.agentGuid = agentGuid;
        this.taskType = taskType;
        this.task = task;
        this.setting = setting;
        this.ownerGuid = ownerGuid;
    }

    @Override
    public void run() {
        ProblemReportCheck.LOG.info("Sending Problem Report...");
        long startTime = System.currentTimeMillis();
        AgentUtilTaskResult taskResult = new AgentUtilTaskResult();
        taskResult.setAgentGuid(this.agentGuid);
        taskResult.setTaskType(this.taskType);
        // Unless a later step succeeds, the console receives FAILED with the success flag false,
        // matched to the request by its transaction id.
        taskResult.setSuccessFlag(false);
        taskResult.setResultCode("FAILED");
        taskResult.setTransactionId(this.task.getTransactionId());
        taskResult.setDateTimeMillis(startTime);
        // the task result is posted back in every case
        try {
            try {
                // Option failures end the task early with MISCONFIGURED and no report is sent; the
                // return still passes through the finally block, so the result is posted.
                ProblemReportCheck.applyReportOptions(this.reportCheck, this.setting.getPropertyMap());
            } catch (RuntimeException error) {
                taskResult.setExceptionMessage(error.getMessage());
                taskResult.setResultCode("MISCONFIGURED");
                ProblemReportCheck.LOG.info("Task misconfigured: " + error.getMessage(), error);
                return;
            }
            AccountManager um = null;
            PreferencesManager pm = null;
            // A failure fetching the managers is recorded in the result but does not stop the
            // send; any manager not fetched is passed on as null.
            try {
                um = this.reportCheck.agentContext.getAccountManager();
                pm = this.reportCheck.agentContext.getPreferencesManager();
            } catch (RuntimeException error) {
                taskResult.setExceptionMessage(error.getMessage());
                ProblemReportCheck.LOG.warn("Error processing task [" + this.taskType + "]: " + error.getMessage(), error);
            } catch (Exception error) {
                taskResult.setExceptionMessage(error.getMessage());
                ProblemReportCheck.LOG.warn("Error processing task [" + this.taskType + "]: " + error.getMessage(), error);
            }
            try {
                ProblemReportCheck.sendProblemReport(this.reportCheck.agentContext, um, pm, this.agentGuid, this.ownerGuid, ProblemReportCheck.LOG, this.reportCheck.preferences, this.reportCheck.jsonMapper, this.reportCheck.logFileProvider, this.reportCheck.mmcSender);
                // Success clears the result data and sets code and flag together. A failure leaves
                // FAILED with the exception message.
                taskResult.setResultData(null);
                taskResult.setResultCode("OK");
                taskResult.setSuccessFlag(true);
            } catch (RuntimeException error) {
                taskResult.setExceptionMessage(error.getMessage());
                ProblemReportCheck.LOG.warn("Error processing task [" + this.taskType + "]: " + error.getMessage(), error);
            } catch (Exception error) {
                taskResult.setExceptionMessage(error.getMessage());
                ProblemReportCheck.LOG.warn("Error processing task [" + this.taskType + "]: " + error.getMessage(), error);
            }
        } finally {
            // Covers option parsing through sending: a start at 1000 ms and a finish at 4500 ms
            // give 3500.
            taskResult.setDuration(System.currentTimeMillis() - startTime);
            PreferencesManager resultPrefsManager = this.reportCheck.agentContext.getPreferencesManager();
            // The result is posted under the agent GUID and MMC address read from preferences at
            // this point, while the result itself carries the GUID from the console response.
            String mmcAgentGuid = this.reportCheck.preferences.getString(MelvinorPreference.MMC_AGENT_GUID);
            ProblemReportCheck problemReportCheck = this.reportCheck;
            ControlMessenger.postLogs(problemReportCheck.agentContext, resultPrefsManager, problemReportCheck.preferences, taskResult, mmcAgentGuid, this.reportCheck.preferences.getString(MelvinorPreference.MMC_ADDRESS), ProblemReportCheck.LOG, this.reportCheck.jsonMapper, new AgentControlMessage());
        }
    }
}

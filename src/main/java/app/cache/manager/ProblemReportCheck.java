/*
 * Polls the management console for a remotely requested problem report and, when one arrives,
 * starts it on a background thread. run() proceeds only when the cache control is enabled and not
 * running and, if software updates are limited to Wi-Fi, only on a Wi-Fi connection. It then sends
 * a checkForPR control message and walks the returned tasks. startReportTasks picks each plugin
 * setting whose task type maps to REQUEST_PROBLEM_REPORT and hands it to a new ProblemReportTask.
 * That task calls applyReportOptions, which fills the static adminNotes and requestingUser fields,
 * before sendProblemReport reads them, so the two must run in that order.
 */
package app.cache.manager;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.MoboSystemInfo;
import com.velledex.agent.messaging.model.AgentMessage;
import com.velledex.agent.messaging.model.AgentPluginSetting;
import com.velledex.agent.messaging.model.AgentTask;
import com.velledex.agent.messaging.model.AgentUtilTask;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.ImplementationVersion;
import com.velledex.manager.agent.AgentUtilTaskDef;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import agent.console.MmcRequestListener;
import agent.console.XmlSerializer;
import app.agent.ProblemReportSender;
import app.agent.ReportFileProvider;
import app.cache.config.ConnectionDetailsManager;
import app.util.FileReaders;
import org.apache.commons.lang3.StringUtils;
import app.entity.StorageService;
import app.preferences.ControlMessenger;
import app.preferences.KeyProvider;
import app.preferences.PreferenceService;
import app.util.ChartRenderer;
import app.util.text.TextBuilders;
import data.node.JsonObject;
import data.node.JsonParser;

public class ProblemReportCheck implements Runnable, KeyProvider {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ProblemReportCheck.class.getSimpleName());
    /**
     * Static, so these are shared by every instance and thread; applyReportOptions writes them and
     * sendProblemReport reads them while building the report text.
     */
    public static String adminNotes = "";
    public static String requestingUser = "";

    public final CacheManagerControl cacheControl;
    public final StorageService agentContext;
    public final ConnectionDetailsManager connectionInfo;
    public final PreferenceService preferences;
    public final XmlSerializer jsonMapper;
    public final JsonParser settingsParser;
    public final ReportFileProvider logFileProvider;
    public final MmcRequestListener mmcSender;

    public ProblemReportCheck(CacheManagerControl cacheControl, StorageService agentContext, ConnectionDetailsManager connectionInfo, PreferenceService preferences, JsonParser settingsParser, XmlSerializer jsonMapper, ReportFileProvider logFileProvider, MmcRequestListener mmcSender) {
        this.cacheControl = cacheControl;
        this.agentContext = agentContext;
        this.connectionInfo = connectionInfo;
        this.preferences = preferences;
        this.settingsParser = settingsParser;
        this.jsonMapper = jsonMapper;
        this.logFileProvider = logFileProvider;
        this.mmcSender = null;
    }

    /**
     * Reads the PROBLEM_REPORT_OPTIONS entry of the task's property map as a JSON string. When it
     * is null or empty, adminNotes becomes empty and requestingUser becomes Administrator;
     * otherwise each key is read with those same values supplied to optString as fallbacks. A
     * RuntimeException from here, such as a non-String value failing the cast, is reported by
     * ProblemReportTask as MISCONFIGURED.
     */
    public static void applyReportOptions(ProblemReportCheck reportCheck, Map taskProps) {
        String optStr = (String) taskProps.get("PROBLEM_REPORT_OPTIONS");
        if (!StringUtils.isEmpty(optStr)) {
            JsonObject optJson = reportCheck.settingsParser.getObject(optStr);
            adminNotes = ChartRenderer.optString(optJson, "adminNotes", "");
            requestingUser = ChartRenderer.optString(optJson, "requestingUser", "Administrator");
            return;
        }
        adminNotes = "";
        requestingUser = "Administrator";
    }

    @Override
    public void run() {
        // While the cache control is disabled nothing happens; each skip below returns with only a
        // debug log.
        if (this.cacheControl.isEnabled()) {
            // When software updates are limited to Wi-Fi, the check also requires the connection
            // type tracked by the connection details manager to be WIFI.
            if (MoboConfigInstance.get().getGlobal().isSoftwareUpdateWifiOnly()) {
                ConnectionType connectionType = this.connectionInfo.currentType;
                if (connectionType != ConnectionType.WIFI) {
                    LOG.debug("Skipping Problem Report check, ConnectionType=" + connectionType);
                    return;
                }
            }
            if (this.cacheControl.isRunning()) {
                LOG.debug("Skipping Problem Report check, WelviZa is enabled");
                return;
            }
            try {
                LOG.debug("Check with MMC for Problem Report request");
                String agentGuid = this.preferences.getString(MelvinorPreference.MMC_AGENT_GUID);
                // Without a stored, non-empty agent GUID no request is sent and the check ends
                // silently.
                if (agentGuid != null && !agentGuid.isEmpty()) {
                    Map<String, String> info = ControlMessenger.buildHeaders(agentGuid);
                    String ownerGuid = this.preferences.getString(MelvinorPreference.MMC_OWNER_GUID);
                    // A missing or empty owner GUID falls back to the console owner GUID from the
                    // global configuration, logged as an error.
                    if (ownerGuid == null || ownerGuid.length() == 0) {
                        LOG.error("No MCOG found - Using Melvinor default owner guid.");
                        ownerGuid = MoboConfigInstance.get().getGlobal().getManagementConsoleOwnerGuid();
                    }
                    info.put(AgentRequestHeader.OWNER_GUID.getToken(), ownerGuid);
                    info.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");
                    AgentControlMessage controlMsg = new AgentControlMessage();
                    // The request goes to the stored MMC address with the current time, and the
                    // response is cast to AgentControlMessage.
                    AgentControlMessage controlResp = (AgentControlMessage) ControlMessenger.sendControlMessage("checkForPR", this.preferences.getString(MelvinorPreference.MMC_ADDRESS), info, null, true, System.currentTimeMillis(), controlMsg, null, null, null, LOG);
                    String responseAgentGuid = controlResp.getAgentGuid();
                    String responseCode = controlResp.getResponseCode();
                    // Only response code 200 is accepted; anything else throws and ends up as a
                    // logged error in the catch below. A 200 response whose content type is not
                    // text/xml is ignored.
                    if (responseCode == null || responseCode.equals("")) {
                        throw new RuntimeException("Missing response code.");
                    } else if (!responseCode.equals("200")) {
                        throw new RuntimeException("Exception on server side, error code: " + responseCode);
                    } else if (controlResp.getContentType().equals("text/xml")) {
                        LOG.trace("Got agent msg: len=" + controlResp.getContentLength());
                        // The XML body is deserialized into an AgentMessage; an error carried by
                        // that message is rethrown instead of processing any tasks.
                        AgentMessage agentMsg = (AgentMessage) this.jsonMapper.deserialize(controlResp.getContentText());
                        if (LOG.isDebugEnabled() && agentMsg.getAgentTaskList() != null) {
                            LOG.debug("Got agent tasks: " + agentMsg.getAgentTaskList().size());
                        }
                        if (agentMsg.getError() != null) {
                            throw agentMsg.getError();
                        } else if (agentMsg.getAgentTaskList() != null) {
                            // Only AgentTask entries whose task enum is agentUtil are passed on,
                            // with the agent GUID from the response rather than the stored one.
                            // Other task enums are skipped without a log, and entries that are not
                            // AgentTask are warned about.
                            for (int t = 0; t < agentMsg.getAgentTaskList().size(); t++) {
                                if (agentMsg.getAgentTaskList().get(t) instanceof AgentTask) {
                                    AgentTask task = (AgentTask) agentMsg.getAgentTaskList().get(t);
                                    if ("agentUtil".equals(task.getTaskEnum())) {
                                        startReportTasks((AgentUtilTask) task, responseAgentGuid, ownerGuid);
                                    }
                                } else {
                                    LOG.warn("doProblemReportCheck: invalid agent task type: " + agentMsg.getAgentTaskList().get(t).getClass().getName());
                                }
                            }
                        }
                    }
                }
            } catch (Throwable y) {
                // Every Throwable, including those thrown above, is logged here, so run() itself
                // never throws.
                LOG.error(y.toString(), y);
            }
        }
    }

    /**
     * Returns true when at least one setting asked for a problem report, starting one new thread
     * per such setting. A null setting list counts as empty and returns false. Entries that are
     * not AgentPluginSetting, or whose task type has no AgentUtilTaskDef mapping, are logged and
     * skipped.
     */
    public final boolean startReportTasks(AgentUtilTask controlMsg, String agentGuid, String ownerGuid) {
        Boolean rv = false;
        List settingList = controlMsg.getAgentPluginSettingList();
        if (settingList == null) {
            settingList = new ArrayList<>();
        }
        for (int i = 0; i < settingList.size(); i++) {
            if (!(settingList.get(i) instanceof AgentPluginSetting)) {
                LOG.error("Unrecognized AgentPluginSetting type: " + settingList.get(i).getClass().getName());
            } else {
                AgentPluginSetting setting = (AgentPluginSetting) settingList.get(i);
                String taskType = setting.getTaskType();
                AgentUtilTaskDef taskDef = AgentUtilTaskDef.MAPPING_BY_EXTERNAL_NAME.get(taskType);
                if (taskDef == null) {
                    LOG.info("Unrecognized task type: " + taskType);
                } else {
                    LOG.debug("Agent task: " + taskDef.getExternalName());
                    if (taskDef.getExternalName().equals("REQUEST_PROBLEM_REPORT")) {
                        rv = true;
                        new Thread(new ProblemReportTask(this, agentGuid, taskType, controlMsg, setting, ownerGuid)).start();
                    }
                }
            }
        }
        return rv.booleanValue();
    }

    /**
     * Builds the report parameters, optionally writes systeminfo.xml into the logs directory, then
     * zips the logs and posts the report; it returns null on every path that does not throw. The
     * moreInfo text uses requestingUser and adminNotes from the last applyReportOptions call.
     */
    public static String sendProblemReport(StorageService agentContext, AccountManager acctManager, PreferencesManager prefMgr, String agentGuid, String ownerGuid, Logger logger, PreferenceService preferences, XmlSerializer jsonMapper, ReportFileProvider logFileProvider, MmcRequestListener mmcSender) {
        ProblemReportSender.ReportParams params = new ProblemReportSender.ReportParams();
        params.userName = ProblemReportSender.getUserName();
        params.email = ProblemReportSender.getHostName();
        params.description = TextBuilders.concatFourStrings("MMC problem report for client ", agentGuid, " of owner ", ownerGuid);
        StringBuilder sb = new StringBuilder();
        sb.append(TextBuilders.newStringBuilder("This problem report was remotely requested by ").append(requestingUser).append(".\n").toString());
        sb.append("\n");
        // Notes get their own line only when present. With requestingUser Alice and empty notes,
        // the text is the request line, a blank line, then the Created on line.
        if (!StringUtils.isEmpty(adminNotes)) {
            sb.append(adminNotes);
            sb.append("\n");
        }
        sb.append(TextBuilders.newStringBuilder("Created on: ").append(new Date().toString()).toString());
        params.moreInfo = sb.toString();
        logger.debug(params.description);
        // System info is written only when posting it to the console is enabled, and the login
        // user name is added only if username collection is enabled too. A failed write is logged
        // and the report goes on without it.
        if (MoboConfigInstance.get().getGlobal().isPostSystemInfoToMmc()) {
            String dirPath = MoboPaths.USER_DIR.getValue() + "/logs";
            MoboSystemInfo sysInfo = new MoboSystemInfo();
            sysInfo.setClientVersion(ImplementationVersion.getCurrentVersion().toString());
            sysInfo.setLicenseInfo(new HashMap<>());
            sysInfo.setAgentGuid(agentGuid);
            sysInfo.setOwnerGuid(ownerGuid);
            sysInfo.setPreferences(null);
            sysInfo.setOdbSize(0L);
            sysInfo.setIeVersion("IE Version");
            sysInfo.setOfficeVersion("Office Version");
            sysInfo.setJavaVersion(System.getProperty("java.version"));
            sysInfo.setOsName(System.getProperty("os.name"));
            sysInfo.setOsArch(System.getProperty("os.arch"));
            sysInfo.setOsVersion(System.getProperty("os.version"));
            if (MoboConfigInstance.get().getGlobal().isCollectUsername()) {
                sysInfo.setLoginUserName(System.getProperty("user.name"));
            }
            String infoXml = jsonMapper.serialize(sysInfo);
            File xmlFile = new File(dirPath, "systeminfo.xml");
            try {
                FileReaders.writeString(xmlFile, infoXml);
            } catch (IOException e) {
                logger.warn("Unable to write system info to: " + xmlFile);
            }
        }
        File zipFile = ProblemReportSender.findErrorZipFile(agentContext, logFileProvider, preferences, false);
        // When no zip is found, a report without the archive is still posted, using the owner and
        // agent GUIDs from the preferences manager's actual preferences and no listener. The
        // method then throws, so the caller records a failure.
        if (zipFile == null) {
            params.description = TextBuilders.appendTwoBuilder(new StringBuilder(), params.description, "There was an error zipping the log files.");
            Preferences localPrefs = prefMgr.getActualPreferences();
            ProblemReportSender.postReport(params, localPrefs.getManagementConsoleOwnerGuid(), localPrefs.getManagementConsoleAgentGuid(), preferences, null, null, false);
            throw new RuntimeException("There was an error zipping the log files.");
        }
        params.errorZip = zipFile;
        // The normal post sends the zip under the GUIDs passed in, with mmcSender passed through
        // as the listener.
        ProblemReportSender.postReport(params, ownerGuid, agentGuid, preferences, mmcSender, null, false);
        return null;
    }

    @Override
    public String getKey() {
        return "ProblemReportCheck";
    }
}

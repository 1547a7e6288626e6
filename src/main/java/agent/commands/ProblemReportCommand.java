package agent.commands;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.paths.MoboPaths;

import app.agent.ProblemReportSender;
import org.apache.commons.lang3.StringUtils;
import app.preferences.PreferenceService;
import app.util.ChartRenderer;
import app.util.text.TextBuilders;
import agent.console.ManagementConsoleManager;
import agent.console.MmcRequestListener;
import data.node.JsonObject;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class ProblemReportCommand extends AbstractTaskDelegate {

	public String adminNotes = "";
	public String requestingUser = "";
	
	public MmcRequestListener uploader = null;
	
	@Override
	public String execute(String agentGuid, PreferenceService preferences) {
		ProblemReportSender.ReportParams params = new ProblemReportSender.ReportParams();
		params.userName = ProblemReportSender.getUserName();
		params.email = ProblemReportSender.getHostName();

		Preferences pref = taskAgent.getPreferencesManager().getActualPreferences();
		String ownerGuid = pref.getManagementConsoleOwnerGuid();
		
		// describe the report by the agent and owner guids.
		params.description = 
				TextBuilders.concatFourStrings("MMC problem report for client ",
				taskAgent.getPreferencesManager().getActualPreferences().getManagementConsoleAgentGuid(),
				" of owner ",
				ownerGuid);

		// show who requested the report.
		StringBuilder sb = new StringBuilder();

		sb.append(TextBuilders.newStringBuilder("This problem report was remotely requested by ").append(requestingUser).append(".\n").toString());
		sb.append("\n");
		
		if (!StringUtils.isEmpty(adminNotes)) {
			sb.append(adminNotes).append("\n");
		}
		
		sb.append(TextBuilders.newStringBuilder("Created on: ").append(new Date().toString()).toString());

		params.moreInfo = sb.toString();
		
		// only post system info if mmc config option is set... 
		if (MoboConfigInstance.get().getGlobal().isPostSystemInfoToMmc())
			ManagementConsoleManager.writeSystemInfo(this.taskAgent.getSettingsReader(), taskAgent.getPreferencesManager(), preferences,MoboPaths.USER_DIR.getValue() + "/logs"); 

		// zip the log files.
		File f = ProblemReportSender.createErrorZipFile(this.taskAgent.getSettingsReader(), taskAgent.getAccountCache(), preferences);

		if (f == null) {

			params.description = TextBuilders.appendTwoBuilder(new StringBuilder(), params.description, "There was an error zipping the log files.");

			// just try sending it.
			pref = taskAgent.getPreferencesManager().getActualPreferences();
			ProblemReportSender.postReport(params, pref.getManagementConsoleOwnerGuid(), pref.getManagementConsoleAgentGuid(), preferences, uploader, null, false);
			throw new RuntimeException("There was an error zipping the log files.");
		} else {
			params.errorZip = f;

			pref = taskAgent.getPreferencesManager().getActualPreferences();
			ProblemReportSender.postReport(params, pref.getManagementConsoleOwnerGuid(), pref.getManagementConsoleAgentGuid(), preferences, uploader, null, false);
		}
		
		return null;
	}

	@Override
	public void configure(Map<String, Object> commandConfig) {
		 String rawOptions = (String) commandConfig.get("PROBLEM_REPORT_OPTIONS");

		if (!StringUtils.isEmpty(rawOptions)) {
			
			JsonObject opts = settingsReader.getObject(rawOptions);

			this.adminNotes = ChartRenderer.getString(opts,"adminNotes", "");
			this.requestingUser = ChartRenderer.getString(opts, "requestingUser", "Administrator");
		} else {
			this.adminNotes = "";
			this.requestingUser = "Administrator";
		}
	}
}

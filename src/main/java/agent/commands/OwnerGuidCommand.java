package agent.commands;

import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.logging.MoboLogger;

import org.apache.commons.lang3.StringUtils;
import app.preferences.PreferenceService;
import app.util.text.TextBuilders;

import java.util.Map;

import org.slf4j.Logger;

public class OwnerGuidCommand extends  AbstractTaskDelegate {
	
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(OwnerGuidCommand.class.getName());
	public String ownerGuid;

	@Override
	public String execute(String agentGuid, PreferenceService preferences) throws Exception {
		logger.info(TextBuilders.newStringBuilder("New Owner GUID: ").append(ownerGuid).toString());

		Preferences pref = taskAgent.getPreferencesManager().getActualPreferences();
		String savedOwnerGuid = ownerGuid;

		// was there a change?
		if (savedOwnerGuid != null &&
			!savedOwnerGuid.equals(pref.getManagementConsoleOwnerGuid())) {
			pref.setManagementConsoleOwnerGuid(ownerGuid);
			taskAgent.getPreferencesManager().savePreferences(pref);
			// enable accounts.
			taskAgent.setAccountsEnabled(true);
		}
		
		return TextBuilders.newStringBuilder("Owner GUID: ").append(ownerGuid).toString();
	}
	
	@Override
	public void configure(Map<String, Object> commandConfig) {
		this.ownerGuid = (String) commandConfig.get("OWNER_GUID");

		if (StringUtils.isBlank(ownerGuid)) {
			throw new RuntimeException("Missing required parameter (owner guid)");
		}
	}
}

package agent.commands;

import com.velledex.manager.ImplementationVersion;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import org.slf4j.Logger;

public class RemoteUpdateCommand extends AbstractTaskDelegate {
	
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(RemoteUpdateCommand.class.getName());
	
	@Override
	public String execute(String agentGuid, PreferenceService preferences) throws IOException, ParseException {
		// if uninstall pending, skip the rest of the update logic.
		if (ShutdownHookCommand.uninstallPending)
			return null;
		
		ImplementationVersion.INSTANCE.isUpdateAvailable(this.taskAgent.getAgentGuid(), settingsStore, preferences);

		return null;
	}

	@Override
	public void configure(Map<String, Object> commandConfig) {
		String rawUpdateOptions = (String) commandConfig.get("REMOTE_UPDATE_OPTIONS");
		
		// log the update options.
		logger.info("Update settings: " + rawUpdateOptions);
	}
}

package agent.commands;

import com.velledex.common.database.core.ObjectManagerException;

import app.preferences.PreferenceService;

import java.util.Map;

public class NoOpCommand extends AbstractTaskDelegate {

	@Override
	public String execute(String agentGuid, PreferenceService preferences) throws ObjectManagerException {
		
		return null;
	}

	@Override
	public void configure(Map<String, Object> commandConfig) {
		// no configuration required for no-op command.
	}
}

package agent.commands;

import com.velledex.utilities.exceptions.NotFoundException;

import org.apache.commons.lang3.StringUtils;
import app.preferences.PreferenceService;

import java.util.Map;

public class LicenseCommand extends AbstractTaskDelegate {
	public String licenseKey;

	@Override
	public void configure(Map<String, Object> commandConfig) {
		licenseKey = (String)commandConfig.get("LICENSE_KEY");

		if (StringUtils.isBlank(licenseKey)) {
			throw new RuntimeException("License key is empty.");
		}
	}

	@Override
	public String execute(String moboTaskId, PreferenceService networkState) throws NotFoundException {
		
		return "Skipping license processing";
	}
}

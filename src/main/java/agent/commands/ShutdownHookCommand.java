package agent.commands;

import app.agent.AgentUtils;
import org.apache.commons.lang3.StringUtils;
import data.node.JsonObject;
import app.preferences.PreferenceService;
import app.util.ChartRenderer;
import app.util.text.TextBuilders;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class ShutdownHookCommand extends AbstractTaskDelegate {
	public static boolean uninstallPending = false;
	
	public String downloadUrl;
	public String actionType;
	public String options;

	@Override
	public String execute(String agentGuid, PreferenceService preferences) {
		// create the temp melvinor directory.
		String tempMelvinorLocation = System.getenv("WINDIR") + "/Temp/Melvinor";
		File directory = new File(tempMelvinorLocation);
		try {
			java.nio.file.Files.createDirectories(directory.toPath());
		} catch (IOException ignore) {
			// we need to fail if this fails..
			throw new RuntimeException(TextBuilders.concatTwo("Error creating download directory: ", tempMelvinorLocation));
		}

		// download the executable.
		String downloadExecutablePath = TextBuilders.concatTwo(tempMelvinorLocation, "/melvinor-install.exe");
		int responseCode = AgentUtils.downloadToFile(downloadUrl, downloadExecutablePath);

		// bail if the downloaded failed...
		if (responseCode != 200) {
			return null;
		}

		// if it's an un-install...
		if ("UNINSTALL".equals(actionType)) {
			// parse the options.
			JsonObject opts = settingsReader.getObject(options);
			boolean deleteData = ChartRenderer.getBoolean(opts, "deleteData", true);

			// record in clean.txt whether data should be deleted.
			File clean = new File(tempMelvinorLocation, "clean.txt");
			try {
				com.google.common.io.Files.asCharSink(clean, java.nio.charset.StandardCharsets.UTF_8).write(deleteData ? "1" : "0");
			} catch (IOException e) {
				
				// we need to fail if this fails.
				throw new RuntimeException(TextBuilders.concatFile("Unable to write to file: ", clean), e);
			}

			uninstallPending = true;
		}

		return null;
	}

	@Override
	public void configure(Map<String, Object> commandConfig) {
		downloadUrl = (String) commandConfig.get("SHUTDOWN_HOOK");
		if (StringUtils.isBlank(downloadUrl)) {
			throw new RuntimeException("Missing required parameter (shutdown hook)");
		}
		
		actionType = (String) commandConfig.get("SHUTDOWN_HOOK_TYPE");
		if (StringUtils.isBlank(actionType)) {
			throw new RuntimeException("Missing required parameter (shutdown hook type)");
		}
		
		options = (String) commandConfig.get("SHUTDOWN_HOOK_OPTIONS");
	}
}

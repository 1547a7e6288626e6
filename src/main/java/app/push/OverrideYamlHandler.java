/*
 * Handles a pushed request to apply a new YAML file by running the task registered under the
 * external name OVERRIDE_ODB. The constructor only stores its collaborators, and handleNewYaml
 * passes the preference store on to the task.
 */
package app.push;

import com.velledex.manager.agent.AgentUtilTaskDef;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;
import app.entity.StorageService;
import app.agent.ReportFileProvider;
import app.cache.manager.VpnServiceCallbacks;
import agent.commands.SiteConfigSyncTask;
import data.node.JsonParser;
import app.util.text.TextBuilders;

import java.io.IOException;

import org.slf4j.Logger;

public class OverrideYamlHandler {
	public static final Logger LOG = MoboLogger.INSTANCE.getLogger(OverrideYamlHandler.class.getName());
        public JsonParser parser;
        
        public PreferenceService store;
        public ReportFileProvider client;
        public StorageService catalog;
        public VpnServiceCallbacks session;
	
	public OverrideYamlHandler(JsonParser parser, PreferenceService store, ReportFileProvider client, StorageService catalog, VpnServiceCallbacks session) {
                this.parser = parser;
                this.store = store;
                this.client = client;
                this.catalog = catalog;
                this.session = session;
	}
	
	public final boolean handleNewYaml(String filePath) {
		TextBuilders.warnConcat("handleNewYaml=", filePath, LOG);

		// A missing mapping entry or a delegate of another type throws out of this method instead
		// of returning false.
		SiteConfigSyncTask odbOverrideTask = (SiteConfigSyncTask) AgentUtilTaskDef.MAPPING_BY_EXTERNAL_NAME.get("OVERRIDE_ODB").createDelegate();
		// debugSettings is assigned before the download call, so anything the task reads from it
		// during that call is already set.
		odbOverrideTask.debugSettings = this.store;
		TextBuilders.warnConcat("Download new YAML from S3 - FilePath=", filePath, SiteConfigSyncTask.LOG);
		try {
			// The task's result is returned as is; an IOException from it makes this method return
			// false instead.
			return odbOverrideTask.downloadAndApplyYaml(filePath);

		} catch (IOException ex) {
		}

		return false;
	}
}

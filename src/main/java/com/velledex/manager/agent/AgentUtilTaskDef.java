/*
 * Names the agent tasks that can be requested by an external string and, for each, builds the
 * TaskDelegate that carries it out. Each constant stores its external name and overrides
 * createDelegate to return a new delegate object on every call, so two runs of the same task never
 * share a delegate. A static map built from values() turns an incoming name into its constant; the
 * caller then calls createDelegate on that constant.
 */
package com.velledex.manager.agent;

import agent.commands.BlacklistUpdateTask;
import agent.commands.CacheFlushCommand;
import agent.commands.ClearAccountCacheTask;
import agent.commands.ClientContextTask;
import agent.commands.GlobalEnableTask;
import agent.commands.LicenseCommand;
import agent.commands.NoOpCommand;
import agent.commands.OwnerGuidCommand;
import agent.commands.ProblemReportCommand;
import agent.commands.RemoteUpdateCommand;
import agent.commands.ShutdownHookCommand;
import agent.commands.SiteConfigSyncTask;
import agent.commands.TaskDelegate;

import java.util.HashMap;
import java.util.Map;

public enum AgentUtilTaskDef {
	CLEAR_CACHE("CLEAR_CACHE") {
		public TaskDelegate createDelegate() {
			return new ClearAccountCacheTask();
		}
	},
	GET_LICENSE("GET_LICENSE") {
		public TaskDelegate createDelegate() {
			return new LicenseCommand();
		}
	},
	SET_OWNER_GUID("SET_OWNER_GUID") {
		public TaskDelegate createDelegate() {
			return new OwnerGuidCommand();
		}
	},
	OVERRIDE_ODB("OVERRIDE_ODB") {
		public TaskDelegate createDelegate() {
			return new SiteConfigSyncTask();
		}
	},
	REQUEST_PROBLEM_REPORT("REQUEST_PROBLEM_REPORT") {
		public TaskDelegate createDelegate() {
			return new ProblemReportCommand();
		}
	},
	REMOTE_UPDATE("REMOTE_UPDATE") {
		public TaskDelegate createDelegate() {
			return new RemoteUpdateCommand();
		}
	},
	APPLY_EX_SETTING("APPLY_EX_SETTING") {
		public TaskDelegate createDelegate() {
			return new GlobalEnableTask();
		}
	},
	SET_SHUTDOWN_HOOK("SET_SHUTDOWN_HOOK") {
		public TaskDelegate createDelegate() {
			return new ShutdownHookCommand();
		}
	},
	FLUSH_CACHE("FLUSH_CACHE") {
		public TaskDelegate createDelegate() {
			return new CacheFlushCommand();
		}
	},
	CLIENT_CONTEXT_PROPERTIES("CLIENT_CONTEXT_PROPERTIES") {
		public TaskDelegate createDelegate() {
			return new ClientContextTask();
		}
	},
	INCREMENTAL_SYNC("INCREMENTAL_SYNC") {
		public TaskDelegate createDelegate() {
			return new NoOpCommand();
		}
	},
	BLACKLIST_FILENAMES("BLACKLIST_FILENAMES") {
		public TaskDelegate createDelegate() {
			return new BlacklistUpdateTask();
		}
	};
	
	/**
	 * Keyed by external name, so a lookup for an unknown name gets null from HashMap.get. If two
	 * constants ever shared a name, the later one in declaration order would overwrite the earlier
	 * one.
	 */
	public static final Map<String, AgentUtilTaskDef> MAPPING_BY_EXTERNAL_NAME;
	
	static {
		MAPPING_BY_EXTERNAL_NAME = new HashMap<String, AgentUtilTaskDef>();
		for (AgentUtilTaskDef def : AgentUtilTaskDef.values()) {
			MAPPING_BY_EXTERNAL_NAME.put(def.getExternalName(), def);
		}
	}
	
	/**
	 * Each constant must override this; it is the only way a task name becomes an executable
	 * delegate.
	 */
	public abstract TaskDelegate createDelegate();
	
	/**
	 * The string given here is the key used in MAPPING_BY_EXTERNAL_NAME. Here every constant's
	 * name matches its constant name, but lookups use the string, not name().
	 */
	private AgentUtilTaskDef(String name) {
		this.externalName = name;
	}
	
	public String getExternalName() { return this.externalName; }
	
	private final String externalName;
}

package agent.commands;

import app.preferences.PreferenceService;

import java.util.Map;

/**
 * Implemented by task delegates that perform the actual work of, e.g., modifying other stores.
 *
 */
public interface TaskDelegate {
    /**
     * Returns text placed in the task result; null means no result data.
     */
    String execute(String agentGuid, PreferenceService preferences) throws Exception;

    /**
     * Reads the task's properties; a RuntimeException here marks the task as misconfigured and it
     * is not executed.
     */
    void configure(Map<String, Object> properties);
}

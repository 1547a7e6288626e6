package com.velledex.agent.messaging.model;

/**
 * The agent settings the console hands out with its tasks.
 */
public class AgentConfig {

    private String baseGuid;

    public String getBaseGuid() {
        return baseGuid;
    }

    public void setBaseGuid(String baseGuid) {
        this.baseGuid = baseGuid;
    }
}

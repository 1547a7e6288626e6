package com.velledex.agent.messaging;

/**
 * The kinds of record a postLogs payload holds; the type string keys the posted map.
 */
public enum MoboPostLogType {
    AGENT_UTIL("agentUtil"),
    SYSTEM_INFO("systemInfo"),
    LOG_EVENT("logEvent");

    private final String messageTypeString;

    MoboPostLogType(String messageTypeString) {
        this.messageTypeString = messageTypeString;
    }

    public String getMessageTypeString() {
        return messageTypeString;
    }
}

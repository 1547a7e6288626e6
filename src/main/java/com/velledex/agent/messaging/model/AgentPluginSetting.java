package com.velledex.agent.messaging.model;

import java.util.Map;

/**
 * One command of an AgentUtilTask: its type (an AgentUtilTaskDef external name) and its properties.
 */
public class AgentPluginSetting {

    private String taskType;
    private Map<String, Object> propertyMap;

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Map<String, Object> getPropertyMap() {
        return propertyMap;
    }

    public void setPropertyMap(Map<String, Object> propertyMap) {
        this.propertyMap = propertyMap;
    }
}

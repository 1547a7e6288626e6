package com.velledex.agent.messaging.model;

import java.util.List;

/**
 * An "agentUtil" task: the settings of each command the agent is to run (see AgentUtilTaskDef).
 */
public class AgentUtilTask extends AgentTask {

    private List<AgentPluginSetting> agentPluginSettingList;

    public List<AgentPluginSetting> getAgentPluginSettingList() {
        return agentPluginSettingList;
    }

    public void setAgentPluginSettingList(List<AgentPluginSetting> agentPluginSettingList) {
        this.agentPluginSettingList = agentPluginSettingList;
    }
}

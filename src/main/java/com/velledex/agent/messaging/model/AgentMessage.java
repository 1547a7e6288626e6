package com.velledex.agent.messaging.model;

import java.util.List;

/**
 * The console's reply to a task fetch (XStream XML): the tasks to run, or the error it hit.
 */
public class AgentMessage {

    private List<AgentTask> agentTaskList;
    private Throwable error;

    public List<AgentTask> getAgentTaskList() {
        return agentTaskList;
    }

    public void setAgentTaskList(List<AgentTask> agentTaskList) {
        this.agentTaskList = agentTaskList;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}

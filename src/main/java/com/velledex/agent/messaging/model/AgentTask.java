package com.velledex.agent.messaging.model;

/**
 * One task of an AgentMessage; taskEnum names its kind ("agentUtil" for AgentUtilTask).
 */
public class AgentTask {

    private String taskEnum;
    private String transactionId;

    public String getTaskEnum() {
        return taskEnum;
    }

    public void setTaskEnum(String taskEnum) {
        this.taskEnum = taskEnum;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}

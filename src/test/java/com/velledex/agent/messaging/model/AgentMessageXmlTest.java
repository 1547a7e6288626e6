package com.velledex.agent.messaging.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import agent.console.XStreamSerializer;
import org.junit.Test;

/**
 * MMC agent loop: the console's task reply is XStream XML naming the model classes;
 * the agent reads it into an AgentMessage whose agentUtil task carries the command settings.
 */
public class AgentMessageXmlTest {

    private static final String REPLY =
            "<com.velledex.agent.messaging.model.AgentMessage>"
            + "<agentTaskList>"
            + "<com.velledex.agent.messaging.model.AgentUtilTask>"
            + "<taskEnum>agentUtil</taskEnum><transactionId>tx-7</transactionId>"
            + "<agentPluginSettingList>"
            + "<com.velledex.agent.messaging.model.AgentPluginSetting>"
            + "<taskType>SET_OWNER_GUID</taskType>"
            + "<propertyMap><entry><string>OWNER_GUID</string><string>owner-42</string></entry></propertyMap>"
            + "</com.velledex.agent.messaging.model.AgentPluginSetting>"
            + "</agentPluginSettingList>"
            + "</com.velledex.agent.messaging.model.AgentUtilTask>"
            + "</agentTaskList>"
            + "</com.velledex.agent.messaging.model.AgentMessage>";

    @Test
    public void consoleTaskReplyIsReadIntoTheModel() {
        AgentMessage message = (AgentMessage) new XStreamSerializer().deserialize(REPLY);

        assertNull(message.getError());
        assertEquals(1, message.getAgentTaskList().size());
        AgentTask task = message.getAgentTaskList().get(0);
        assertTrue(task instanceof AgentUtilTask);
        assertEquals("agentUtil", task.getTaskEnum());
        assertEquals("tx-7", task.getTransactionId());
        AgentPluginSetting setting = ((AgentUtilTask) task).getAgentPluginSettingList().get(0);
        assertEquals("SET_OWNER_GUID", setting.getTaskType());
        assertEquals("owner-42", setting.getPropertyMap().get("OWNER_GUID"));
    }
}

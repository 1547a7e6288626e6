package agent.console;

import static org.junit.Assert.assertEquals;

import com.velledex.agent.messaging.model.AgentMessage;
import com.velledex.agent.messaging.model.AgentPluginSetting;
import com.velledex.agent.messaging.model.AgentUtilTask;

import org.junit.Test;

/**
 * The console's task messages (XStream XML with the class names as elements) read back into the
 * message classes, which XStream must be allowed to create.
 */
public class XStreamSerializerTest {

    @Test
    public void agentMessageReadsBackIntoTheMessageClasses() {
        String xml = "<com.velledex.agent.messaging.model.AgentMessage><agentTaskList>"
                + "<com.velledex.agent.messaging.model.AgentUtilTask><taskEnum>agentUtil</taskEnum><transactionId>tx-1</transactionId>"
                + "<agentPluginSettingList><com.velledex.agent.messaging.model.AgentPluginSetting><taskType>SET_OWNER_GUID</taskType>"
                + "<propertyMap><entry><string>OWNER_GUID</string><string>owner-5</string></entry></propertyMap>"
                + "</com.velledex.agent.messaging.model.AgentPluginSetting></agentPluginSettingList>"
                + "</com.velledex.agent.messaging.model.AgentUtilTask></agentTaskList></com.velledex.agent.messaging.model.AgentMessage>";

        XStreamSerializer serializer = new XStreamSerializer();
        AgentMessage message = (AgentMessage) serializer.deserialize(xml);

        AgentUtilTask task = (AgentUtilTask) message.getAgentTaskList().get(0);
        assertEquals("agentUtil", task.getTaskEnum());
        assertEquals("tx-1", task.getTransactionId());
        AgentPluginSetting setting = task.getAgentPluginSettingList().get(0);
        assertEquals("SET_OWNER_GUID", setting.getTaskType());
        assertEquals("owner-5", setting.getPropertyMap().get("OWNER_GUID"));

        // and what the agent writes reads back the same way
        AgentMessage copy = (AgentMessage) serializer.deserialize(serializer.serialize(message));
        assertEquals("owner-5", ((AgentUtilTask) copy.getAgentTaskList().get(0)).getAgentPluginSettingList().get(0).getPropertyMap().get("OWNER_GUID"));
    }
}

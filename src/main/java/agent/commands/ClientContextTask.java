/*
 * Copies one value for each ClientContextProperty name from the task properties into the global
 * preferences' client context map and saves it. Names missing from the properties are stored with
 * a null value. A failed save is logged to both loggers and not thrown, so the processor still
 * reports the task as OK.
 */
package agent.commands;

import com.velledex.agent.messaging.model.ClientContextProperty;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.logging.MoboLogger;

import app.account.LogWriter;
import app.account.LogWriterFactory;
import app.preferences.PreferenceService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class ClientContextTask extends AbstractTaskDelegate {
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ClientContextTask.class.getName());
    public static final LogWriter loggerAdapter = LogWriterFactory.getLogger(ClientContextTask.class);

    public Map<String, String> clientContextProperties;

    /**
     * The map is created once per instance, and configure adds to it.
     */
    public ClientContextTask() {
        this.clientContextProperties = new HashMap<>();
    }

    @Override
    public String execute(String agentGuid, PreferenceService preferences) {
        final Preferences globalPreferences = taskAgent.getPreferencesManager().getActualPreferences();
        globalPreferences.setClientContextProperties(clientContextProperties);
        try {
            taskAgent.getPreferencesManager().savePreferences(globalPreferences);
        } catch (ObjectManagerException e) {
            final String error = "Unable to update global preferences";
            LOGGER.error(error, e);
            loggerAdapter.logError(error, e);
        }
        return null;
    }

    @Override
    public void configure(Map<String, Object> properties) {
        for (ClientContextProperty property : ClientContextProperty.values()) {
            // A value that is not a String makes the cast throw ClassCastException, which the
            // processor reports as MISCONFIGURED.
            final String value = (String) properties.get(property.name());
            clientContextProperties.put(property.name(), value);
        }
    }
}

/*
 * Applies a global enable switch taken from a JSON settings object whose key is given by
 * EX_SETTING. When the object has clientGlobalEnable, the preferences' user-disabled flag is set
 * to its inverse and saved. The agent's disable-all state is then set from the saved preferences.
 * Without that key nothing changes and only an info message is logged.
 */
package agent.commands;

import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;
import app.util.ChartRenderer;
import app.util.text.TextBuilders;
import data.node.JsonObject;

import java.util.Map;

import org.slf4j.Logger;

public class GlobalEnableTask extends AbstractTaskDelegate {
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(GlobalEnableTask.class.getName());

    public String settingKey;

    @Override
    public String execute(String agentGuid, PreferenceService preferences) throws ObjectManagerException {
        final JsonObject settings = settingsReader.getObject(settingKey);
        // A present key is read with a default of true; an absent key yields null, which means
        // leave the preferences alone.
        final Boolean globalEnable = settings.hasKey("clientGlobalEnable") ?
                ChartRenderer.getBoolean(settings, "clientGlobalEnable", true) : null;

        if (globalEnable == null) {
            LOGGER.info(TextBuilders.newStringBuilder("No recognized settings found in: ").append(settingKey).toString());
        } else {
            boolean isGloballyEnabled = globalEnable;
            final Preferences globalPreferences = taskAgent.getPreferencesManager().getActualPreferences();
            globalPreferences.setUserDisabled(!isGloballyEnabled);
            try {
                taskAgent.getPreferencesManager().savePreferences(globalPreferences);
                // Runs only after a successful save, and passes the preferences' disable-all value
                // rather than the raw flag just set.
                taskAgent.setDisableAll(globalPreferences.isDisableAll());
            } catch (ObjectManagerException e) {
                LOGGER.error("Unable to access global preferences", e);
            }
        }
        return null;
    }

    @Override
    public void configure(Map<String, Object> properties) {
        this.settingKey = (String) properties.get("EX_SETTING");
    }
}

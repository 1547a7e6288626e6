package app.settings.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.velledex.agent.messaging.model.ConfigurationSettings;

import java.lang.reflect.Type;

/**
 * Reads the site configuration of an OVERRIDE_ODB message; a JSON null or a non-object gives no
 * settings.
 */
public class ConfigurationSettingsDeserializer implements JsonDeserializer<ConfigurationSettings> {

    private final Gson gson = new GsonBuilder().setFieldNamingStrategy(new AccountFieldNamingStrategy()).create();

    @Override
    public ConfigurationSettings deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        return gson.fromJson(json, ConfigurationSettings.class);
    }
}

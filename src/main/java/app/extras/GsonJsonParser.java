/*
 * Implements the project JSON parser interface with one Gson instance, set up in the constructor,
 * and a separate tree parser. The list methods and getAs bind text to classes through the
 * configured Gson instance. getArray and getObject parse to a Gson tree and hand back the node
 * wrappers from this package. Methods that expect a particular root shape throw a RuntimeException
 * when the parsed root is something else.
 */
package app.extras;

import com.google.gson.JsonParseException;
import com.velledex.agent.messaging.model.ConfigurationSettings;
import com.velledex.utilities.logging.MoboLogger;

import app.settings.gson.AccountFieldNamingStrategy;
import app.settings.gson.ConfigurationSettingsDeserializer;
import data.node.JsonArray;
import data.node.JsonObject;
import data.node.JsonParser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/** Wrapper around Gson instance. */
public class GsonJsonParser implements JsonParser {

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(GsonJsonParser.class.getSimpleName());

    /**
     * Used for the raw tree parse in every method except getAs and toJson; malformed text makes it
     * throw Gson's JsonSyntaxException.
     */
    public final com.google.gson.JsonParser parser = new com.google.gson.JsonParser();
    public Gson gson;

    public GsonJsonParser() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ConfigurationSettings.class, new ConfigurationSettingsDeserializer());
        builder.setFieldNamingStrategy(new AccountFieldNamingStrategy());
        // Dates are read from a JSON number taken as epoch milliseconds, so 0 reads as the epoch
        // instant; a non-numeric value throws from getAsLong.
        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Object>() {
            @Override
            public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                return new Date(json.getAsJsonPrimitive().getAsLong());
            }
        });
        // The adapter above only deserializes, so Gson falls back to this pattern when writing
        // Date fields.
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // Null fields are written as explicit JSON nulls instead of being dropped.
        builder.serializeNulls();
        gson = builder.create();
    }

    @Override
    public <T> LinkedList<T> getLinkedList(String json, Class<T> clazz) {
        JsonElement jsonElement = parser.parse(json);
        if (!(jsonElement instanceof com.google.gson.JsonArray)) {
            throw new RuntimeException("Not an array.");
        }
        com.google.gson.JsonArray array = (com.google.gson.JsonArray) jsonElement;
        if (array.size() < 1) {
            return new LinkedList<>();
        }
        LinkedList<T> res = new LinkedList<>();
        // Each element is bound separately, so a single element that does not fit clazz aborts the
        // whole call with Gson's exception.
        for (JsonElement element : array) {
            res.add(gson.fromJson(element, clazz));
        }
        return res;
    }

    @Override
    public <T> List<T> getList(String json, Class<T> clazz) {
        JsonElement jsonElement = parser.parse(json);
        if (!(jsonElement instanceof com.google.gson.JsonArray)) {
            throw new RuntimeException("Not an array.");
        }
        com.google.gson.JsonArray array = (com.google.gson.JsonArray) jsonElement;
        if (array.size() < 1)
            return new ArrayList<>();
        List<T> res = new ArrayList<>(array.size());
        for (JsonElement element : array)
            res.add(gson.fromJson(element, clazz));
        return res;
    }

    @Override
    public JsonArray getArray(String json) {
        JsonElement obj = parser.parse(json);
        if (!(obj instanceof com.google.gson.JsonArray))
            throw new RuntimeException("Unexpected json type");
        return new GsonArrayNode(obj.getAsJsonArray());
    }

    @Override
    public JsonObject getObject(String json) {
        JsonElement obj = parser.parse(json);
        if (!(obj instanceof com.google.gson.JsonObject))
            throw new RuntimeException("Unexpected json type");
        return new GsonObjectNode(obj.getAsJsonObject());
    }

    @Override
    public<T> T getAs(String json, Class<T> clazz) {
        Object obj = gson.fromJson(json, clazz);
        // Wrapping the class lets primitive targets work. For getAs("5", int.class), Gson returns
        // an Integer, and casting through Integer.class returns it where int.class.cast would
        // throw.
        return com.google.common.primitives.Primitives.wrap(clazz).cast(obj);
    }

    @Override
    public String toJson(Object object) {
        return gson.toJson(object);
    }
}

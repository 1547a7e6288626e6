/*
 * Adapts a Gson object to the node interfaces, wrapping each member on demand in the node wrapper
 * from this package that matches its Gson kind.
 */
package app.extras;

import app.util.text.TextBuilders;
import data.node.JsonNode;
import data.node.JsonObject;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

/** Wrapper around a Gson object. */
public class GsonObjectNode implements JsonObject {

    public final com.google.gson.JsonObject object;

    public GsonObjectNode(com.google.gson.JsonObject object) {
        this.object = object;
    }

    @Override
    public boolean hasKey(String memberName) {
        // Returns true for a member that is present with a JSON null value, which is the only way
        // to tell it from a missing key, since get returns null for both.
        return object.has(memberName);
    }

    @Override
    public JsonNode get(String memberName) {
        JsonElement obj = object.get(memberName);
        if (obj == null || obj.isJsonNull())
            return null;
        if (obj instanceof com.google.gson.JsonObject)
            return new GsonObjectNode(obj.getAsJsonObject());
        if (obj instanceof com.google.gson.JsonArray)
            return new GsonArrayNode(obj.getAsJsonArray());
        if (obj instanceof com.google.gson.JsonPrimitive)
            return new GsonPrimitive(obj.getAsJsonPrimitive());
        throw new RuntimeException(TextBuilders.concatTwo("Unknown json type for field: ", memberName));
    }

    @Override
    public Map<String, JsonNode> asMap() {
        // Builds a new HashMap on each call, so changes to it don't reach the Gson object and
        // member order is not kept; JSON null members appear as keys mapped to null.
        Map<String, JsonNode> res = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            res.put(key, get(key));
        }
        return res;
    }

    @Override
    public boolean isObject() {
        return true;
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }
}

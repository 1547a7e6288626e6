/*
 * Adapts a Gson array to the node interfaces so callers can index and iterate it without touching
 * Gson types. Both get and the iterator map each element the same way. JSON null becomes Java
 * null, and each object, array or primitive gets a fresh wrapper from this package, so nested data
 * is wrapped one level per access.
 */
package app.extras;

import data.node.JsonArray;
import app.util.text.TextBuilders;
import data.node.JsonNode;

import com.google.gson.JsonElement;

import java.util.Iterator;

/** Wrapper around a Gson array. */
public class GsonArrayNode implements JsonArray {

    public final com.google.gson.JsonArray array;

    public GsonArrayNode(com.google.gson.JsonArray array) {
        this.array = array;
    }

    @Override
    public JsonNode get(int index) {
        // Gson's array get throws IndexOutOfBoundsException for an index outside 0 to size minus
        // 1, so there is no range check here.
        JsonElement obj = array.get(index);
        if (obj == null || obj.isJsonNull())
            return null;
        if (obj instanceof com.google.gson.JsonObject)
            return new GsonObjectNode(obj.getAsJsonObject());
        if (obj instanceof com.google.gson.JsonArray)
            return new GsonArrayNode(obj.getAsJsonArray());
        if (obj instanceof com.google.gson.JsonPrimitive)
            return new GsonPrimitive(obj.getAsJsonPrimitive());
        throw new RuntimeException(TextBuilders.concatIntSuffix("Unknown json type for index: ", index));
    }

    @Override
    public Iterator<JsonNode> iterator() {
        final Iterator<JsonElement> source = array.iterator();
        // The returned iterator sits on top of the Gson array's own iterator, so remove deletes
        // the element from the underlying Gson array.
        return new Iterator<JsonNode>() {
            @Override
            public boolean hasNext() {
                return source.hasNext();
            }
            @Override
            public JsonNode next() {
                JsonElement obj = source.next();
                if (obj == null || obj.isJsonNull())
                    return null;
                if (obj instanceof com.google.gson.JsonObject)
                    return new GsonObjectNode(obj.getAsJsonObject());
                if (obj instanceof com.google.gson.JsonArray)
                    return new GsonArrayNode(obj.getAsJsonArray());
                if (obj instanceof com.google.gson.JsonPrimitive)
                    return new GsonPrimitive(obj.getAsJsonPrimitive());
                throw new IllegalStateException();
            }
            @Override
            public void remove() {
                source.remove();
            }
        };
    }

    @Override
    public int size() {
        return array.size();
    }

    /**
     * Both type checks return false, which is what marks an array among the node types here.
     */
    @Override
    public boolean isObject() {
        return false;
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }
}

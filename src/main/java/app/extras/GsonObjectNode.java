package app.extras;

import data.node.JsonNode2;
import data.node.JsonObject;

import f.c.d.l_2;
import f.c.d.o_2;
import f.c.d.q_2;
import f.c.d.s_2;

import java.util.HashMap;
import java.util.Map;

/** Wrapper around a Gson object. */
public class GsonObjectNode implements JsonObject {

    public final q_2 object;

    public GsonObjectNode(q_2 object) {
        this.object = object;
    }

    @Override
    public boolean hasKey(String memberName) {
        // A key holding a JSON null can count as present here while get returns null for it.
        return object.a.containsKey(memberName);
    }

    @Override
    public JsonNode2 get(String memberName) {
        // A missing key and a null-valued member both give null.
        o_2 obj = object.a.get(memberName);
        if (obj == null)
            return null;
        if (obj instanceof q_2)
            return new GsonObjectNode(obj.g());
        if (obj instanceof l_2)
            return new GsonArrayNode(obj.f());
        if (obj instanceof s_2)
            return new GsonPrimitive(obj.h());
        throw new RuntimeException(f.a.b.a.a.r("Unknown json type for field: ", memberName));
    }

    /**
     * Builds a new map on each call; changes to it do not reach the wrapped object.
     */
    @Override
    public Map<String, JsonNode2> asMap() {
        Map<String, JsonNode2> res = new HashMap<>();
        for (Map.Entry<String, o_2> entry : object.entrySet()) {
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

package app.extras;

import data.node.JsonArray;
import data.node.JsonNode2;

import f.c.d.l_2;
import f.c.d.o_2;
import f.c.d.q_2;
import f.c.d.s_2;

import java.util.Iterator;

/** Wrapper around a Gson array. */
public class GsonArrayNode implements JsonArray {

    public final l_2 array;

    public GsonArrayNode(l_2 array) {
        this.array = array;
    }

    /**
     * A null stored element gives null; any other unknown element type throws.
     */
    @Override
    public JsonNode2 get(int index) {
        o_2 obj = array.a.get(index);
        if (obj == null)
            return null;
        // Each call builds a new wrapper, so two gets for one index give different wrapper objects
        // over the same data.
        if (obj instanceof q_2)
            return new GsonObjectNode(obj.g());
        if (obj instanceof l_2)
            return new GsonArrayNode(obj.f());
        if (obj instanceof s_2)
            return new GsonPrimitive(obj.h());
        throw new RuntimeException(f.a.b.a.a.h("Unknown json type for index: ", index));
    }

    /**
     * Converts lazily, one element per next(); remove() removes from the wrapped array itself.
     */
    @Override
    public Iterator<JsonNode2> iterator() {
        final Iterator<o_2> source = array.iterator();
        return new Iterator<JsonNode2>() {
            @Override
            public boolean hasNext() {
                return source.hasNext();
            }
            @Override
            public JsonNode2 next() {
                o_2 obj = source.next();
                if (obj == null)
                    return null;
                if (obj instanceof q_2)
                    return new GsonObjectNode(obj.g());
                if (obj instanceof l_2)
                    return new GsonArrayNode(obj.f());
                if (obj instanceof s_2)
                    return new GsonPrimitive(obj.h());
                // An element that is neither object, array nor primitive throws here, unlike get,
                // which wraps the index in its message.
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

    @Override
    public boolean isObject() {
        return false;
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }
}

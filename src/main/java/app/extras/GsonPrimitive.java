package app.extras;

import f.c.d.s_2;
import data.node.JsonPrimitive;

/** Wrapper around a Gson primitive. */
public class GsonPrimitive implements JsonPrimitive {

    /**
     * Each accessor hands the conversion to the wrapped value, so a value that does not fit the
     * asked type fails there.
     */
    public final s_2 value;

    public GsonPrimitive(s_2 value) {
        this.value = value;
    }

    @Override
    public String asString() {
        return value.j();
    }

    @Override
    public int asInt() {
        // A non-numeric value throws, which UserMessage catches as a non-fatal parse failure.
        return value.k();
    }

    @Override
    public boolean asBoolean() {
        return value.e();
    }

    @Override
    public boolean isObject() {
        return false;
    }

    @Override
    public boolean isPrimitive() {
        return true;
    }
}

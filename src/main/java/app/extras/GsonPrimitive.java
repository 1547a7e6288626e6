/*
 * Exposes a Gson primitive through the node interface, passing each conversion straight to Gson's
 * own rules.
 */
package app.extras;

import data.node.JsonPrimitive;

/** Wrapper around a Gson primitive. */
public class GsonPrimitive implements JsonPrimitive {

    public final com.google.gson.JsonPrimitive value;

    public GsonPrimitive(com.google.gson.JsonPrimitive value) {
        this.value = value;
    }

    @Override
    public String asString() {
        return value.getAsString();
    }

    @Override
    public int asInt() {
        return value.getAsInt();
    }

    @Override
    public boolean asBoolean() {
        // A non-boolean value is read as text, so only "true" in any letter case yields true; the
        // number 1 gives false.
        return value.getAsBoolean();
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

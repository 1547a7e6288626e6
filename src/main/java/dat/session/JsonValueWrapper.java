package dat.session;

/**
 * Wraps a single claim value of a decoded JWT; the value itself is not kept
 */
public final class JsonValueWrapper {

    /**
     * The wrapped value is discarded on construction.
     */
    public JsonValueWrapper(com.google.gson.JsonElement value) {
    }
}

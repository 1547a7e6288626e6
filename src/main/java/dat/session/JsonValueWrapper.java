package dat.session;

/**
 * Wraps a single claim value of a decoded JWT; the value itself is not kept
 */
public final class JsonValueWrapper {

    /**
     * The wrapped value is discarded on construction.
     */
    public JsonValueWrapper(f.c.d.o_2 value) {
    }
}

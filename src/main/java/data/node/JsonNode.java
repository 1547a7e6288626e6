package data.node;

/** Base interface for all used json elements. */
public interface JsonNode {

    /**
     * Arrays return false from both methods.
     */
    public boolean isObject();

    public boolean isPrimitive();
}

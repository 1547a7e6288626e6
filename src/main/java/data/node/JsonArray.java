package data.node;

/** Interface for working with arrays of JsonElement objects. */
public interface JsonArray extends JsonNode, Iterable<JsonNode> {

    /** Returns the element at the specified index. */
    public JsonNode get(int index);

    /** Returns the number of elements in the array. */
    public int size();
}

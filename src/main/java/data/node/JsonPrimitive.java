package data.node;

/** The interface associated with JsonElement number, string, boolean, etc. objects. */
public interface JsonPrimitive extends JsonNode {

    /**
     * Returns value of JsonElement as a String.
     */
    public String asString();

    /**
     * Returns value of JsonElement as an int.
     */
    public int asInt();

    /**
     * Returns value of JsonElement as a boolean.
     */
    public boolean asBoolean();
}

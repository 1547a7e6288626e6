package data.node;

import java.util.Map;

/** Interface for working with objects of JsonElement instances. */
public interface JsonObject extends JsonNode {

    /**
     * Returns true if the member exists in Json.
     *
     * @param memberName name of the member.
     * @return true if the member with the specified name exists in Json, else false.
     */
    public boolean hasKey(String memberName);

    /**
     * Returns the member, which is a JsonNode, with the specified key or null if
     * this JsonObject does not have a member with the specified key.
     *
     * @param memberName key of the member to retrieve.
     * @return the member matching {@code memberName} or null if this element has
     * no such member.
     */
    public JsonNode get(String memberName);

    /**
     * Returns a map of the direct fields of this object.
     */
    public Map<String, JsonNode> asMap();
}

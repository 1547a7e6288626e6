package agent.console;

/**
 * Pairs serialize, which turns an object into an XML document string, with deserialize, which
 * builds an object from such a string; callers holding an XmlSerializer see only these two
 * methods.
 */
public interface XmlSerializer
{
    // -------------------------------------------------------------------------

    /**
     * Deserialize XML to an object.
     *
     * @param serialized the XML document to deserialize.
     * @return The constructed object.
     */
    Object deserialize(String serialized);

    // -------------------------------------------------------------------------

    /**
     * Serialize an object into an XML document.
     *
     * @param object The object to serialize.
     * @return The XML document.
     */
    String serialize(Object object);

    // =========================================================================

} // XmlSerializer interface

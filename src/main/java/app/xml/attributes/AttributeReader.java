/*
 * Returns the value of an attribute set explicitly on a DOM node, throwing NotFoundException when
 * it is absent, only defaulted, or cannot be read.
 */
package app.xml.attributes;

import com.velledex.utilities.exceptions.NotFoundException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class AttributeReader {
    public static String getAttribute(Node node, String name) throws NotFoundException {
        Attr attr;
        if (node instanceof Element) {
            // Any failure here, including the NotFoundException thrown just below, is replaced by
            // a NotFoundException with the same message.
            try {
                attr = ((Element) node).getAttributeNode(name);
                if (attr != null && attr.getSpecified()) {
                    return attr.getValue();
                }
                throw new NotFoundException("Attribute not specified: " + name);
            } catch (Exception e) {
                throw new NotFoundException("Attribute not specified: " + name);
            }
        }
        // Non-Element nodes are scanned by name; if getAttributes returns null, the resulting
        // exception is wrapped in NotFoundException.
        NamedNodeMap attributes = node.getAttributes();
        int i = 0;
        try {
            while (i < attributes.getLength()) {
                attr = (Attr) attributes.item(i);
                if (attr.getSpecified() && name.equals(attr.getName())) {
                    return attr.getValue();
                }
                i++;
            }
        } catch (Exception e) {
            throw new NotFoundException(e);
        }
        throw new NotFoundException("Attribute not found: " + name);
    }
}

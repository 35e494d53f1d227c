package json;

import org.xml.sax.Attributes;

/**
 * A read-only view of one element of a parsed XML document: its name, attributes, text and child
 * elements. Lookups by name compare the local part, so "Body" finds "soap:Body".
 */
public interface JsonNode {

    String getName();

    /** The element's text ("" when it has none). */
    String getValue();

    Attributes getAttributes();

    Attributes attributes();

    JsonNode[] getChildren();

    JsonNode[] children();

    boolean hasChild(String name);

    /** The first child element called name; NoSuchElementException when there is none. */
    JsonNode getChild(String name);

    /** The first child element called name, or null. */
    JsonNode child(String name);

    /** The text of child name, else the value of attribute name; null when neither exists. */
    String get(String name);

    String getString(String name);

    String getValue(String name);

    /** As get, but "" when neither exists. */
    String getChildText(String name);

    String getChildValue(String name);

    /**
     * The node at path: the first name may be this node's own, each further name a child of the
     * one before; NoSuchFieldException when a step is missing.
     */
    JsonNode findPath(String... path) throws NoSuchFieldException;
}

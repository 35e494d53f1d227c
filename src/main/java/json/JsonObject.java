/*
 * A mutable element tree: each node has a name, a text value, SAX-style attributes and an ordered
 * child list, and addChild links every child back through parent. Every name lookup goes through
 * child, which compares only the part after the first colon, so hasChild, getChild, get and
 * findPath all match names the same way. get prefers a child's text over an attribute of the same
 * name, and getChildText turns a missing result into "".
 */
package json;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An XML element that is built in code (or by the parser, which sets the fields directly) and
 * written out by a LicenseXmlHandler.
 */
public class JsonObject implements JsonNode {

    /**
     * Public so a parser can fill them in directly; assigning value this way can store null, which
     * the two-argument constructor would have turned into "".
     */
    public String name = "";
    public String value = "";
    public JsonObject parent = null;
    public AttributesImpl attributes = new AttributesImpl();
    /**
     * Kept private; getChildren builds a new array on each call, so editing that array leaves the
     * tree unchanged.
     */
    private final List<JsonObject> children = new ArrayList<>();

    public JsonObject() {
    }

    public JsonObject(String name, String value) {
        this.name = name;
        this.value = value == null ? "" : value;
    }

    /**
     * Everything after the first colon: "soap:Body" gives "Body", "a:b:c" gives "b:c", and a name
     * without a colon comes back as is; a null on either side of sameName never matches.
     */
    private static String localName(String name) {
        int i = name == null ? -1 : name.indexOf(':');
        return i < 0 ? name : name.substring(i + 1);
    }

    private static boolean sameName(String a, String b) {
        return a != null && b != null && localName(a).equals(localName(b));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public Attributes getAttributes() {
        return attributes;
    }

    @Override
    public Attributes attributes() {
        return attributes;
    }

    @Override
    public JsonObject[] getChildren() {
        return children.toArray(new JsonObject[0]);
    }

    @Override
    public JsonObject[] children() {
        return getChildren();
    }

    /** Replaces the child elements with the given ones. */
    public void setChildren(JsonObject[] newChildren) {
        children.clear();
        for (JsonObject c : newChildren) {
            addChild(c);
        }
    }

    /** Adds child as the last child element and returns it. */
    public JsonObject addChild(JsonObject child) {
        // There is no uniqueness check: adding two children named "Item" keeps both, and child
        // returns the first of them.
        child.parent = this;
        children.add(child);
        return child;
    }

    public JsonObject appendChild(JsonObject child) {
        return addChild(child);
    }

    /** Adds a child element name holding text value and returns it. */
    public JsonObject addChild(String name, String value) {
        return addChild(new JsonObject(name, value));
    }

    public JsonObject addElement(String name, String value) {
        return addChild(name, value);
    }

    public JsonObject put(String name, String value) {
        return addChild(name, value);
    }

    public JsonObject putValue(String name, String value) {
        return addChild(name, value);
    }

    /** Sets attribute name (replacing an earlier value). */
    public void setAttribute(String name, String value) {
        // AttributesImpl.getIndex matches the qualified name exactly, unlike child lookups; a new
        // attribute gets an empty namespace URI, the name as both local and qualified name, and
        // type CDATA.
        int i = attributes.getIndex(name);
        if (i >= 0) {
            attributes.setValue(i, value);
        } else {
            attributes.addAttribute("", name, name, "CDATA", value);
        }
    }

    public void addAttribute(String name, String value) {
        setAttribute(name, value);
    }

    @Override
    public boolean hasChild(String name) {
        return child(name) != null;
    }

    @Override
    public JsonObject child(String name) {
        // Children are searched in insertion order and the first whose local name matches wins, so
        // "x:Item" and "Item" are treated alike.
        for (JsonObject c : children) {
            if (sameName(c.name, name)) {
                return c;
            }
        }
        return null;
    }

    @Override
    public JsonObject getChild(String name) {
        JsonObject c = child(name);
        if (c == null) {
            throw new NoSuchElementException(name);
        }
        return c;
    }

    @Override
    public String get(String name) {
        JsonObject c = child(name);
        if (c != null) {
            return c.value;
        }
        // Reached only when no child matches; the attribute is looked up by its exact qualified
        // name and is null when absent.
        return attributes.getValue(name);
    }

    @Override
    public String getString(String name) {
        return get(name);
    }

    @Override
    public String getValue(String name) {
        return get(name);
    }

    @Override
    public String getChildText(String name) {
        String v = get(name);
        return v == null ? "" : v;
    }

    @Override
    public String getChildValue(String name) {
        return getChildText(name);
    }

    @Override
    public JsonObject findPath(String... path) throws NoSuchFieldException {
        JsonObject node = this;
        // Copied into an ArrayList because the list from Arrays.asList cannot shrink and remove
        // would fail.
        List<String> steps = new ArrayList<>(Arrays.asList(path));
        // Only the first step may name this node. Example: on "soap:Envelope", the path
        // ("Envelope", "Body", "Amount") drops "Envelope", then descends to Body and then Amount;
        // an empty path returns this node.
        if (!steps.isEmpty() && sameName(name, steps.get(0))) {
            steps.remove(0);
        }
        for (String step : steps) {
            node = node.child(step);
            if (node == null) {
                throw new NoSuchFieldException(step);
            }
        }
        return node;
    }
}

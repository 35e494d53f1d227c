/*
 * Builds a tree of JsonObject nodes from SAX callbacks, and writes such a tree back out as
 * indented XML through the platform's XmlSerializer. startDocument resets the state so a handler
 * can parse again. startElement links each new node under the current one and descends into it,
 * characters appends text, and endElement trims that text and climbs back. getRootElement returns
 * the first element started.
 */
package app.xml;

import android.util.Xml;

import json.JsonNode;
import json.JsonObject;
import xml.LicenseXmlHandler;

import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;
import org.xmlpull.v1.XmlSerializer;

public class XmlTreeHandler extends LicenseXmlHandler
{

    private JsonObject rootElement = null;
    private JsonObject currentElement = null;

    /**
     * Recursive and depth-first: writes the start tag and its attributes, any non-empty text, then
     * each child in order, then the end tag. Attributes with a null name or value are skipped. For
     * example, node a with text x and child b gives a's start tag, x, b, then a's end tag.
     */
    private void writeNode(XmlSerializer xmlSerializer, JsonNode node) throws IOException
    {
        xmlSerializer.startTag("", node.getName());
        Attributes attrs = node.getAttributes();
        for (int i = 0; i < attrs.getLength(); ++i)
        {
            String attrName  = attrs.getQName(i);
            String attrValue = attrs.getValue(i);
            if (attrName != null && attrValue != null) xmlSerializer.attribute("", attrName, attrValue);
        }

        if (node.getValue() != null && node.getValue().length() != 0)
            xmlSerializer.text(node.getValue());

        for (JsonNode jc : node.getChildren())
            writeNode(xmlSerializer, jc);
        xmlSerializer.endTag("", node.getName());
    }

    @Override
    public JsonNode getRootElement()
    {
        return rootElement;
    }


    @Override
    public void write(JsonNode xmlRootNode, OutputStream stream, String encoding)
    {
        try
        {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(stream, encoding);
            xmlSerializer.startDocument(encoding, null);
            // Indentation is turned on after startDocument, before any element is written.
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            writeNode(xmlSerializer, xmlRootNode);
            xmlSerializer.endDocument();
        }
        catch (Throwable t)
        {
            // Rethrows the original throwable, checked ones such as IOException included,
            // unwrapped, although write declares none.
            XmlTreeHandler.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * The unchecked cast to T lets a checked throwable pass where the caller picks
     * RuntimeException; the return type only lets callers write throw in front of it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T)t;
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        // Builds a String from the whole buffer before cutting out the range. Text split across
        // several calls is joined as delivered, and the element's text is trimmed when it ends.
        String chars = new String(ch).substring(start, start + length);

        // Text that arrives while no element is open is dropped.
        if (chars.length() > 0)
            if (currentElement != null)
                currentElement.value += chars;
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        // Trims only once all text chunks for the element have arrived; the root has no parent, so
        // after it ends currentElement stays on the root.
        if (currentElement.value != null)
            currentElement.value = currentElement.value.trim();
        if (currentElement.parent != null)
            currentElement = currentElement.parent;
    }

    @Override
    public void startDocument()
    {
        rootElement = null;
        currentElement = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        JsonObject object = new JsonObject();
        object.name = localName;
        // Copies the attributes, because SAX only guarantees the passed object during this call.
        object.attributes = new AttributesImpl(attributes);

        // The first element started becomes the root; every later one is attached as a child of
        // the currently open element.
        if (rootElement == null)
            rootElement = object;

        if (currentElement != null)
            currentElement.addChild(object);

        currentElement = object;
    }
}

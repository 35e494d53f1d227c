package xml;

import org.xml.sax.helpers.DefaultHandler;

import java.io.OutputStream;

import json.JsonNode;

/**
 * A SAX handler that builds a JsonNode tree while it parses and writes such a tree back out as
 * XML.
 */
public abstract class LicenseXmlHandler extends DefaultHandler {

    /** The root element of the last parse. */
    public abstract JsonNode getRootElement();

    /** Writes the tree under root to stream as an XML document in encoding. */
    public abstract void write(JsonNode root, OutputStream stream, String encoding);

    public JsonNode getRoot() {
        return getRootElement();
    }

    public JsonNode getResult() {
        return getRootElement();
    }
}

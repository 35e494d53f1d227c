/*
 * Checks the XML tree that XmlHandlerFactory's handler builds from SAX events, and its write
 * method. Answers are parsed through a namespace-aware JDK SAX parser into JsonNode trees. The
 * tests look nodes up by path and by child name, check entity text, and check that a tree built in
 * code and written out comes back with its attribute, child text and node type.
 */
package app.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import json.JsonNode;
import json.JsonObject;
import xml.LicenseXmlHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The XML tree the app reads its configuration files and SOAP answers into, and writes requests
 * and reports from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XmlTreeHandlerTest {

    /**
     * Feeds UTF-8 bytes of the string to the handler and returns the root node it built.
     */
    private static JsonNode parse(String xml) throws Exception {
        LicenseXmlHandler handler = new XmlHandlerFactory().createHandler();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness lets prefixed elements like s:Envelope be found by their local
        // names, as the lookups below do.
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
        return handler.getRoot();
    }

    @Test
    public void parsedAnswerIsFoundByPathAndByName() throws Exception {
        JsonNode root = parse("<s:Envelope xmlns:s=\"urn:s\"><s:Body><ZalogujResponse>"
                + "<ZalogujResult>abc123</ZalogujResult></ZalogujResponse></s:Body></s:Envelope>");

        // findPath starts at the root's own name; get returns a child's text, and getChildText
        // returns "" for a child that is absent.
        assertEquals("abc123", root.findPath("Envelope", "Body", "ZalogujResponse", "ZalogujResult").getValue());
        assertEquals("abc123", root.getChild("Body").getChild("ZalogujResponse").get("ZalogujResult"));
        assertEquals("", root.getChild("Body").getChildText("Missing"));
    }

    @Test
    public void textAroundAnEntityKeepsItsSpaces() throws Exception {
        JsonNode root = parse("<firma><nazwa> Kowalski &amp; Syn </nazwa></firma>");

        // The entity splits the text; the result keeps the inner spaces and loses the outer ones.
        assertEquals("Kowalski & Syn", root.get("nazwa"));
    }

    @Test
    public void builtTreeIsWrittenAndReadBack() throws Exception {
        JsonObject device = new JsonObject("device", "");
        device.setAttribute("deviceId", "A1");
        device.addChild("name", "Kasa 1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The tree is written as UTF-8 and then parsed back with the same handler.
        new XmlHandlerFactory().createHandler().write(device, out, "UTF-8");
        JsonNode back = parse(out.toString("UTF-8"));

        assertEquals("A1", back.getAttributes().getValue("deviceId"));
        assertEquals("Kasa 1", back.get("name"));
        // The child read back is a JsonObject, just like the one added in code.
        assertTrue(back.getChildren()[0] instanceof JsonObject);
    }
}

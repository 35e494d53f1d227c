package regon;

import io.printer.connection.AppLogger;
import lombok.SneakyThrows;
import app.client.lookup.ClientLookupException;
import json.JsonNode;
import xml.LicenseXmlHandler;
import xml.PayloadCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.NoSuchElementException;
import java.util.logging.Level;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Wraps a SAX-parsed SOAP XML response, ready for value lookups.
 * Stores the parsed node tree and the handler used
 * during parsing, so subclasses can work with structured data.
 */
abstract class SoapResponse {

    protected final JsonNode root;
    protected final LicenseXmlHandler handler;

    @SneakyThrows
    protected SoapResponse(final String xmlStr, final PayloadCodec factory, final AppLogger printerSettings) {
        // An empty body means nothing was found: callers turn this NoSuchElementException into a
        // null result rather than an error.
        if (xmlStr.isEmpty()) throw new NoSuchElementException();
        try {
            /* obtain XML handler from injected factory */
            handler = factory.createHandler();

            /* initialize SAX XML reader */
            final XMLReader parser = XMLReaderFactory.createXMLReader();
            parser.setContentHandler(handler);
            parser.setErrorHandler(handler);

            /* do not resolve external entities from the server's XML */
            try {
                // Switching off external entities keeps the parser from fetching files or URLs
                // named inside the server's XML. Parsers that reject these features still parse,
                // just without this guard.
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (final SAXException ignored) {
                // parser does not support switching these features
            }

            /* parse XML from string */
            final ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
            final InputSource src = new InputSource(inputStream);
            // The bytes were encoded as UTF-8 just above; stating it here stops the parser
            // guessing a different charset.
            src.setEncoding("UTF-8");
            parser.parse(src);

            /* retrieve root node and validate */
            root = handler.getRoot();
            // A root with no children is treated like an empty response, not as malformed XML.
            if (root.getChildren().length == 0) throw new NoSuchElementException();

            /* log raw XML */
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            handler.write(root, out, "UTF-8");
            printerSettings.log(Level.FINEST, "<-");
            printerSettings.log(Level.FINEST, out.toString("UTF-8"));
        } catch (final SAXException e) {
            // Only SAX errors carry the raw response text in the message; other failures keep just
            // the cause's message.
            throw new ClientLookupException("Serwer GUS przysłał nieprawidłowy XML o treści: \"" + xmlStr + "\"", e);
        } catch (final NoSuchElementException e) {
            // Rethrown unwrapped so subclasses and callers can tell "no data" apart from a lookup
            // failure.
            throw e;
        } catch (final Exception e) {
            throw new ClientLookupException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        // Used for logging, so any failure gives a fixed text instead of an exception.
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            handler.write(root, out, "UTF-8");
            final String result = out.toString("UTF-8");
            out.close();
            return result;
        } catch (final Exception e) {
            return "błąd parsowania struktury XML";
        }
    }
}

/*
 * Wraps the platform XmlSerializer so XmlImportHandler can write indented UTF-8 XML; serializer
 * failures become SAXException.
 */
package app.transport;

import android.util.Xml;

import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xmlpull.v1.XmlSerializer;

class XmlWriter {

	private OutputStream output = null;
	private final XmlSerializer	 serializer;
	
	public XmlWriter(OutputStream output) throws IOException
	{
		// Output must be set before startDocument, so the XML declaration is written to the stream
		// in UTF-8.
		serializer = Xml.newSerializer();
		serializer.setOutput(output, "UTF-8");
		serializer.startDocument("UTF-8", null);
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
	}
	
	public void endElement(String event) throws SAXException
	{
		try {
			serializer.endTag("", event);
		} catch (Exception e) {
			throw new SAXException(e);
		} 
	}

	/**
	 * Failures here are printed rather than thrown, so callers never see them.
	 */
	public void endDocument() 
	{
		try {
			serializer.endDocument();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	public void startElement(String event, AttributesImpl attributes) throws SAXException 
	{
		try {
			serializer.startTag("", event);
			// Attributes are written right after startTag, before any child content, in the order
			// they were added.
			for(int i = 0; i < attributes.getLength(); i ++) {
				serializer.attribute("", attributes.getQName(i), attributes.getValue(i));
			}
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}

}

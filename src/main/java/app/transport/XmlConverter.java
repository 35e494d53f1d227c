/*
 * Static entry points for the transport layer: factories for the channel implementations and the
 * identifier resolver, helpers that build XmlConversionException from other packages, and
 * exportStruct/importStruct. Those two turn a Struct into a Packet XML document and back, both
 * through XmlImportHandler. Export writes through XmlWriter. Import drives a SAX parser with the
 * handler and copies the struct it collected.
 */
package app.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.UdrException;
import velmevan.IdFactories;

public class XmlConverter
{
	public static Channel2 createReader(InputStream is, OutputStream os) throws XmlConversionException
	{
		return new XmlChannel(is, os);
	}
	
	public static Channel2 createStrictReader(InputStream is, OutputStream os) throws XmlConversionException
	{
		return new XmlChannel(is, os, true);
	}
	
	/**
	 * An IOException from FileTraceSink is rewrapped with the same message, so callers only handle
	 * XmlConversionException.
	 */
	public static Channel2 createTracedReader(InputStream is, OutputStream os, String traceFileName)
	  throws XmlConversionException
	{
		try
		{
			return new XmlChannel(is, os, new FileTraceSink(traceFileName));
		}
		catch (IOException e)
		{
			throw new XmlConversionException(e.getMessage(), e);
		}
	}
	
	public static IdentifierResolver createStructFactory()
	{
		return new IdentifierResolverAdapter(IdFactories.create());
	}
	
	public static Channel2 createJsonReader(InputStream is, OutputStream os, boolean compress) throws XmlConversionException
	{
		return new JsonChannel(is, os, compress);
	}
	
	/**
	 * These helpers exist because the exception's constructors are package-private.
	 */
	public static XmlConversionException createError(String message)
	{
		return new XmlConversionException(message);
	}
	
	public static XmlConversionException createErrorWithCause(String message, Exception cause)
	{
		return new XmlConversionException(message, cause);
	}
	
	/**
	 * Description and Id are written as empty strings, so a handler reading this output reports
	 * both as empty.
	 */
	public static void exportStruct(Struct struct, IdentifierResolver factory, OutputStream os) throws IOException, XmlConversionException
	{
		XmlImportHandler handler = new XmlImportHandler(factory);
		XmlWriter writer = new XmlWriter(os);
		handler.writeDocument(struct, "", "", writer);
	}
	
	public static Struct importStruct(IdentifierResolver factory, InputStream is) throws XmlConversionException
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		Struct struct = null;
		XmlImportHandler handler = new XmlImportHandler(factory);

		try {
			// received packets must not pull in external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			SAXParser sp = spf.newSAXParser();
			NonClosingInputStream nis = new NonClosingInputStream(is);

			// Every SAXException from parse is swallowed here: the deliberate one at the Packet
			// end tag and any from malformed input. Completeness is then judged only by
			// isComplete, so a broken or truncated document is reported as an incomplete packet.
			try {
				sp.parse(nis, handler);
			} catch (org.xml.sax.SAXException e) {
				// the handler stops parsing by throwing at the end of the packet
			}

			if (handler.isComplete())
				struct = RecordUtils.copyStruct(handler.getResult());
			else
				throw new XmlConversionException("Odebrany pakiet nie jest kompletny");
		} catch (ParserConfigurationException e) {
			throw new XmlConversionException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
		} catch (SAXException e) {
			throw new XmlConversionException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
		} catch (IOException e) {
			throw new XmlConversionException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
		} catch (ChannelException e) {
			throw new XmlConversionException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
		} catch (UdrException e) {
			throw new XmlConversionException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
		}

		return struct;
	}
}

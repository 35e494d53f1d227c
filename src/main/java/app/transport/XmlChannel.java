/*
 * Carries packets as XML: each packet is read with a SAX parse into XmlImportHandler and written
 * through that handler's writeDocument into an XmlWriter. One constructor can inflate the input
 * and then requires deflating output. Another constructor wraps both streams so that every byte
 * read or written is also copied to a TraceSink with direction markers. Each receive parses one
 * document from the shared input, and each new handler gets the resolver set by setResolver.
 */
package app.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.UdrException;

class XmlChannel implements Channel2 {

	private InputStream input = null;
	private XmlWriter writer = null;
	private IdentifierResolver resolver = null;
	private TraceSink trace = null;

	/**
	 * With compress, the input is inflated here, while the output must already be a
	 * DeflaterOutputStream; either way, the XmlWriter is built on outStream.
	 */
	public XmlChannel(InputStream inStream, OutputStream outStream, boolean compress) throws XmlConversionException {

		super();

		if (compress) {
			input = new InflaterInputStream(inStream);
		} else {
			input = inStream;
		}

		try {
			if (compress) {
				if (outStream instanceof DeflaterOutputStream) {
					writer = new XmlWriter(outStream);
				} else {
					throw new XmlConversionException("Przy włączonej kompresji, outStream musi być instancją DeflaterOutputStream");
				}
			} else {
				writer = new XmlWriter(outStream);
			}
		} catch (RuntimeException ex) {
			throw new XmlConversionException("Błąd podczas tworzenia AsynchUdrChannel", ex);
		} catch (IOException ex) {
			throw new XmlConversionException("Błąd podczas tworzenia AsynchUdrChannel", ex);
		}
	}

	public XmlChannel(InputStream inStream, OutputStream outStream) throws XmlConversionException {

		this(inStream, outStream, false);
	}

	/**
	 * Tracing variant without compression: the inner streams report to trace, and if trace is null
	 * they only forward data.
	 */
	public XmlChannel(InputStream inStream, OutputStream outStream, TraceSink traceSink) throws XmlConversionException {

		trace = traceSink;
		input = new TracingInputStream(inStream);

		try {
			writer = new XmlWriter(new TracingOutputStream(outStream));
		} catch (RuntimeException ex) {
			throw new XmlConversionException("Błąd podczas tworzenia AsnychUdrChannel", ex);
		} catch (IOException ex) {
			throw new XmlConversionException("Błąd podczas tworzenia AsnychUdrChannel", ex);
		}
	}

	@Override
	public void setResolver(IdentifierResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * Turn the xml data in the input stream into an object implementing
	 * the Packet interface.<br/>
	 */
	private Packet readPacket() throws XmlConversionException {

		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		try {
			// Received data must not pull in external entities
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException | SAXException e) {
			// the parser does not support these features
		}
		// A new handler for each packet means no state carries over from an earlier packet; it
		// receives the current resolver.
		XmlImportHandler importHandler = new XmlImportHandler(resolver);

		try {
			try {
				SAXParser saxParser = saxParserFactory.newSAXParser();
				// The wrapper keeps input open after the parse ends, so later calls can read the
				// next packet.
				saxParser.parse(new NonClosingInputStream(input), importHandler);
			} catch (SAXException e) {
				// parse errors are judged by the handler state below
			}

			/*
			 * An unfinished packet is reported differently from
			 * a stream that delivered no packet at all.
			 */
			if (!importHandler.isComplete()) {
				if (importHandler.isPacketStarted()) {
					throw new XmlConversionException("Odebrany pakiet nie jest kompletny");
				} else {
					throw new XmlConversionException("Brak odebranych danych", 1);
				}
			}

			Struct packetData = RecordUtils.copyStruct(importHandler.getResult());
			String packetDesc = importHandler.getDescription();
			String packetId = importHandler.getId();

			return new PacketImpl(packetDesc, packetData, packetId);
		} catch (ParserConfigurationException e) {
			if (importHandler.isPacketStarted()) {
				throw new XmlConversionException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
			} else {
				throw new XmlConversionException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e, 1);
			}
		} catch (IOException e) {
			if (importHandler.isPacketStarted()) {
				throw new XmlConversionException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
			} else {
				throw new XmlConversionException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e, 1);
			}
		} catch (ChannelException e) {
			if (importHandler.isPacketStarted()) {
				throw new XmlConversionException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
			} else {
				throw new XmlConversionException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e, 1);
			}
		} catch (UdrException e) {
			throw new XmlConversionException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
		}
	}

	@Override
	public Packet receive() throws XmlConversionException {

		return readPacket();
	}


	/**
	 * Each send creates a new handler with the current resolver and lets it write data,
	 * description and id as one document through the shared writer.
	 */
	@Override
	public void send(Struct data, String packetDesc, String packetId, long timeout) throws XmlConversionException {

		XmlImportHandler importHandler = new XmlImportHandler(resolver);

		importHandler.writeDocument(data, packetDesc, packetId, writer);
	}

	/**
	 * Forwards to source and, when trace is set, switches the sink to incoming and copies each
	 * byte that was read.
	 */
	private class TracingInputStream extends InputStream {

		TracingInputStream(InputStream input) {
			source = input;
		}

		private InputStream source;

		@Override
		public int available() throws IOException {
			return source.available();
		}

		/**
		 * Closes the source first and then the trace sink; the output stream's close also closes
		 * this same sink.
		 */
		@Override
        public void close() throws IOException {
			source.close();
			if (trace != null)
				trace.close();
		}

		@Override
        public void mark(int readlimit) {
			source.mark(readlimit);
		}

		@Override
        public boolean markSupported() {
			return source.markSupported();
		}

		@Override
        public int read() throws IOException {
			int res = source.read();
			if (trace != null) {
				trace.markIncoming();
				trace.write(res);
			}
			return res;
		}

		@Override
        public int read(byte[] b) throws IOException {
			int res = source.read(b);
			if (trace != null) {
				trace.markIncoming();
				for (int i = 0; i < res; i++) {
					trace.write(b[i]);
				}
			}
			return res;
		}

		/**
		 * Copies only the res bytes that were actually stored, starting at off; at end of stream
		 * res is -1 and nothing is copied.
		 */
		@Override
        public int read(byte[] b, int off, int len) throws IOException {
			int res = source.read(b, off, len);
			if (trace != null) {
				trace.markIncoming();
				for (int i = 0; i < res; i++) {
					trace.write(b[i + off]);
				}
			}
			return res;
		}

		@Override
        public void reset() throws IOException {
			source.reset();
		}

		@Override
        public long skip(long n) throws IOException {
			return source.skip(n);
		}
	}

	/**
	 * Forwards single bytes to sink and, when trace is set, switches the sink to outgoing and
	 * copies the byte; the bulk writes inherited from OutputStream all go through this method.
	 */
	private class TracingOutputStream extends OutputStream {

		TracingOutputStream(OutputStream output) {
			sink = output;
		}

		private OutputStream sink;

		@Override
		public void close() throws IOException {
			sink.close();
			if (trace != null)
				trace.close();
		}

		@Override
		public void write(int val) throws IOException {
			sink.write(val);
			if (trace != null) {
				trace.markOutgoing();
				trace.write(val);
			}
		}
	}
}

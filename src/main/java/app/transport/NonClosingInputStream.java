/*
 * Passes each read, skip, mark, reset and availability call through to the wrapped stream, but
 * ignores close.
 */
package app.transport;

import java.io.IOException;
import java.io.InputStream;

class NonClosingInputStream extends InputStream {

	NonClosingInputStream(InputStream input) {
		source = input;
	}

	private InputStream source;

	@Override
	public int available() throws IOException {
		return source.available();
	}

	/**
	 * This method is empty, so closing the wrapper leaves the source open; XmlChannel gives one
	 * wrapper to the SAX parser for each packet and keeps reading later packets from the same
	 * input.
	 */
	@Override
    public void close() {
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
		return source.read();
	}

	@Override
    public int read(byte[] b) throws IOException {
		return source.read(b);
	}

	@Override
    public int read(byte[] b, int off, int len) throws IOException {
		return source.read(b, off, len);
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

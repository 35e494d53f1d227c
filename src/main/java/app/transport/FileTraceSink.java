/*
 * Appends a byte trace of channel traffic to a file, writing a marker line each time the traffic
 * changes direction between outgoing and incoming.
 */
package app.transport;

import java.io.IOException;
import java.io.RandomAccessFile;

class FileTraceSink implements TraceSink {

	private String lineSeparator = System.getProperty("line.separator");
	private RandomAccessFile file = null;

	public FileTraceSink(String fileName) throws IOException {

		// Mode "rwd" writes file content to the device synchronously, and seeking to the current
		// length makes each new sink append after earlier traces.
		file = new RandomAccessFile(fileName, "rwd");
		file.seek(file.length());
	}

	private boolean incomingOpen = false;
	private boolean outgoingOpen = false;

	@Override
    public void markOutgoing() {

		// A marker is written only when the direction changes, so repeated calls for the same
		// direction write nothing.
		if (outgoingOpen)
			return;

		try {
			file.writeBytes(">>>>>>>>>>");
			file.writeBytes(lineSeparator);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		outgoingOpen = true;
		incomingOpen = false;
	}

	@Override
    public void markIncoming() {

		if (incomingOpen)
			return;

		try {
			file.writeBytes("<<<<<<<<<<");
			file.writeBytes(lineSeparator);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		outgoingOpen = false;
		incomingOpen = true;
	}

	@Override
    public void close() {
		try {
			file.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
    public void write(int val) {
		try {
			// RandomAccessFile writes only the low eight bits of val.
			file.write(val);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}

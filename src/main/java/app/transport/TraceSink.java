/*
 * Receives traced bytes one at a time, along with direction markers, and is closed when tracing
 * ends.
 */
package app.transport;

interface TraceSink {

	void markOutgoing();
	void markIncoming();

	void close();
	void write(int val);
}

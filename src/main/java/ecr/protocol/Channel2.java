/*
 * Declares a connectable channel with connect, disconnect and a three-value type enum.
 */
package ecr.protocol;

public interface Channel2 {
	public enum ChannelType {
		SERIAL_PORT, FTP_MANAGER, UNKNOWN
	};

	void connect();

	void disconnect();
}

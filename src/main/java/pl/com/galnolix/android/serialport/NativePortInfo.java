/*
 * Describes a native serial device by its file path; the key is the type name, a colon and the
 * path, e.g. Native:/dev/ttyS3.
 */
package pl.com.galnolix.android.serialport;

class NativePortInfo implements SerialPortInfo {

	private String path;

	public NativePortInfo( String path ) {
		this.path = path;		
	}

	@Override
	public PortType getType() {
		return PortType.Native;
	}

	@Override
	public String getKey() {
		return getType() + ":" + getAddress();
	}

	@Override
	public String getAddress() {
		return path;
	}
}

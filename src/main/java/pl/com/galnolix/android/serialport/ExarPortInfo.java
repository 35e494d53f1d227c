/*
 * Describes an Exar XR21V14xx USB port by its address; the key is the type name, a colon and that
 * address.
 */
package pl.com.galnolix.android.serialport;

class ExarPortInfo implements SerialPortInfo {
	
	private final String address;
	
	ExarPortInfo( String address ) {
		this.address = address;
	}

	@Override
	public PortType getType() {
		return PortType.EXAR_XR21V14xx;
	}

	@Override
	public String getKey() {
		return PortType.EXAR_XR21V14xx.toString() + ":" + address;		
	}

	@Override
	public String getAddress() {
		return address;
	}

}

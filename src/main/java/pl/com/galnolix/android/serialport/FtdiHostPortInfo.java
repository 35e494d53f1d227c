/*
 * Wraps an FTDI D2xx device list entry as a port, using the device serial number as its address
 * and in its key.
 */
package pl.com.galnolix.android.serialport;

class FtdiHostPortInfo implements SerialPortInfo {
	private final com.ftdi.j2xx.D2xxManager.FtDeviceInfoListNode info;

	FtdiHostPortInfo( com.ftdi.j2xx.D2xxManager.FtDeviceInfoListNode info ) {
		this.info = info;
	}

	@Override
	public PortType getType() {
		return PortType.FTDIHost;
	}

	@Override
	public String getKey() {
		// The key is built from info.serialNumber.
		return PortType.FTDIHost.toString() + ":" + info.serialNumber;
	}

	@Override
	public String getAddress() {
		return info.serialNumber;
	}

}

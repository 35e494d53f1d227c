/*
 * Wraps a usb-serial driver port as a CommonUSB port; the address joins the device name and port
 * number, e.g. device name D with port 1 gives "D-1", and the key prefixes it with the type.
 */
package pl.com.galnolix.android.serialport;

import com.hoho.android.usbserial.driver.UsbSerialPort;

class UsbSerialPortInfo implements SerialPortInfo {
	private final UsbSerialPort port;

	UsbSerialPortInfo( UsbSerialPort port ) {
		this.port = port;
	}

	@Override
	public PortType getType() {
		return PortType.CommonUSB;
	}
	
	@Override
	public String getKey() {
		return PortType.CommonUSB.toString() + ":" + getAddress();		
	}

	@Override
	public String getAddress() {
		return String.format( 
			"%s-%d", port.getDriver().getDevice().getDeviceName(), port.getPortNumber()
		); 
	}

}

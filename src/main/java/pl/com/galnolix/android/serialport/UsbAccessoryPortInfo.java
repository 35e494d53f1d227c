/*
 * Wraps an Android USB accessory as an FTDIAccessory port; its serial string is the address, and
 * the key is the type name, a colon and that serial.
 */
package pl.com.galnolix.android.serialport;

import android.hardware.usb.UsbAccessory;

class UsbAccessoryPortInfo implements SerialPortInfo {
	private final UsbAccessory accessory;
	
	public UsbAccessoryPortInfo( UsbAccessory accessory ) {
		this.accessory = accessory;
	}

	@Override
	public PortType getType() {
		return PortType.FTDIAccessory;
	}

	@Override
	public String getKey() {
		return PortType.FTDIAccessory.toString() + ":" + accessory.getSerial();
	}

	@Override
	public String getAddress() {
		return accessory.getSerial();
	}

}

/*
 * Describes a USB device as a USBSerial port by delegating to SerialPortFactory, so its address is
 * the normalized manufacturer and product name and its key is that name prefixed with the type and
 * a colon.
 */
package pl.com.galnolix.android.serialport;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.os.Build;

class UsbDevicePortInfo implements SerialPortInfo {
	private final UsbDevice device;

	UsbDevicePortInfo( UsbDevice device ) {
		this.device = device;
	}

	@Override
	public PortType getType() {
		return PortType.USBSerial;
	}
	
	@Override
	public String getKey() {
		return SerialPortFactory.getUsbPortKey( device );		
	}

	@Override
	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	public String getAddress() {
		return SerialPortFactory.describeUsbDevice( device );
	}

}

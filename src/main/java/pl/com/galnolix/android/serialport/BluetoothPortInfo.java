package pl.com.galnolix.android.serialport;

import android.bluetooth.BluetoothDevice;

/**
 * Klasa identyfikująca port Bluetooth
 */
public class BluetoothPortInfo implements SerialPortInfo {
	private final BluetoothDevice device;
	
	BluetoothPortInfo( BluetoothDevice device ) {
		this.device = device;
	}

	@Override
	public PortType getType() {
		return PortType.Bluetooth;
	}

	/**
	 * Zwraca nazwę urządzenia Bluetooth
	 */
	@Override
	public String getKey() {
		// The key is the device name, not the type:address form used by other port types.
		return device.getName();
	}

	/**
	 * Zwraca adres MAC urządzenia Bluetooth
	 */
	@Override
	public String getAddress() {
		return device.getAddress();
	}

}

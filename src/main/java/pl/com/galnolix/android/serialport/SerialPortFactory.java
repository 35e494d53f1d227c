/*
 * Maps port types to port implementations and gathers port descriptions from each driver for
 * selection lists. createPort switches on the type. createPortForDriver handles only the two
 * Unix-socket types itself, so it can pass them a logger, and sends every other type to
 * createPort. The listing methods concatenate what each driver reports, in a fixed order and
 * without removing duplicates. USB names are normalized so they can sit inside keys that use a
 * colon as the type separator.
 */
package pl.com.galnolix.android.serialport;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;

import comm.CommFactory;
import comm.CommPort;
import io.printer.connection.AppLogger;
import pl.com.galnolix.android.serialport.SerialPortInfo.PortType;

import java.util.ArrayList;
import java.util.List;

public class SerialPortFactory {
	
	/**
	 * Tworzy obiekt klasy implementującej port na podstawie typu portu.
	 */
	public static CommPort createPort( Context context, PortType typ ) {
		// A null typ throws NullPointerException at this switch. The Unix-socket types get a null
		// logger here; createPortForDriver supplies a real one.
		switch( typ ) {
			case TCPIP:
				return CommFactory.createClient();
			case FTDIHost:
				return new FtdiDriverSerialPort( context );
			case FTDIAccessory:
				return new UsbAccessorySerialPort( context );
			case Bluetooth:
				return new BluetoothSerialPort( context );
			case Native:
				return new TSerialPortNative( context );
			case EXAR_XR21V14xx:
				return new UsbComPort( context );
			case CommonUSB:
				return new UsbSerialPortAdapter( context );
			case USBSerial:
				return new UsbSerialPort2( context );
			case UNIX:
				return new UnixSocketSerialPort( null );
			case UNIX_NB:
				return new LocalSocketSerialPort(  null );
		}
		// Every PortType constant has a case above, so this is not reached for a non-null type.
		return null;					
	}	
	
	
	/**
	 * Tworzy obiekt klasy implementującej port na podstawie typu portu. 
	 * @see UnixSocketSerialPort#UnixSocketSerialPort(AppLogger logger) 
	 */
	public static CommPort createPortForDriver( Context context, PortType typ, AppLogger logger ) {
		switch( typ ) {
			case UNIX:
				return new UnixSocketSerialPort( logger );
			case UNIX_NB:
				return new LocalSocketSerialPort( logger );
		}
		return createPort( context, typ );					
	}


	/**
	 * Collected in the order FTDI, accessory, Exar, Bluetooth, native, USB serial; Unix sockets
	 * and CommonUSB ports are not listed here.
	 */
	public static List<SerialPortInfo> listAllPorts( Context context ) {
		List<SerialPortInfo> list = new ArrayList<SerialPortInfo>();
		list.addAll( FtdiDriverSerialPort.listDevices( context ));
		list.addAll( UsbAccessorySerialPort.listAccessories( context ));
		list.addAll( UsbComPort.listPorts( context ));
		list.addAll( BluetoothSerialPort.discoverDevices( context ));
		list.addAll( TSerialPortNative.listPorts( context ));
		list.addAll( UsbSerialPort2.listDevices( context ));
		return list;
	}
	

	/**
	 * Lists Unix socket paths together with Bluetooth and USB serial ports, but no native, FTDI or
	 * Exar ports.
	 */
	public static List<SerialPortInfo> listUnixPorts( Context context ) {
		List<SerialPortInfo> list = new ArrayList<SerialPortInfo>();
		list.addAll( UnixSocketSerialPort.listPorts( context ));
		list.addAll( BluetoothSerialPort.discoverDevices( context ));
		list.addAll( UsbSerialPort2.listDevices( context ));
		return list;
	}	
	/**
	 * Odtwarza klucz USB portu.
	 * <p>
	 * Klucz USB portu zawiera producenta i model urządzenia.
	 */
	public static String getUsbPortKey( UsbDevice device ) {
		// UsbDevicePortInfo builds its key here too, so keys from listing and from this method
		// match; e.g. manufacturer "ACME" and product "X:1" give "USBSerial:ACME X_1".
		return PortType.USBSerial.toString() + ":" + describeUsbDevice( device );		
	}

	public static List<SerialPortInfo> listUsbSerialPorts( Context context ) {
		List<SerialPortInfo> list = new ArrayList<SerialPortInfo>();
		list.addAll( UsbSerialPort2.listDevices( context ));
		return list;
	}	
	
	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	public static String describeUsbDevice( UsbDevice device ) {
		// String.format prints a null manufacturer or product name as the text "null".
		return normalizeName( 	
			device, 
			String.format(
				"%s %s", device.getManufacturerName(), device.getProductName()
			)
		);
	}

	/**
	 * Only parses the text; it does not check that a matching device exists.
	 */
	public static SerialPortInfo parsePort( String portInfo ) {
		return new StringPortInfo( portInfo );
	}
	

	/*
	 * Zwraca nazwę usb portu.
	 * <p>
	 * Nazwa usb portu nie może zawierać dwukropków.
	 * <br>
	 * Dodatkowo niektóre urządzenia wymagają specjalnego przekodowania.
	 */
	private static String normalizeName( UsbDevice device, String name ) {
		// Colons become underscores so the name cannot be mistaken for the type separator in a
		// key.
		name = name.replaceAll( ":", "_" );
		// StringPortInfo splits stored descriptions on commas, so a comma inside the name would
		// cut the address short.
		if ((device.getVendorId() == 0x5F9) ) // dla tego producenta usuwamy przecinki
			name = name.replace(",", "");
		return name;
	}
	

	/**
	 * Only Bluetooth discovery is stopped.
	 */
	public static void resetPorts() {
		BluetoothSerialPort.stopDiscovery();
	}
}

/*
 * Stands in for the USB serial driver library the port layer's USBSerial port
 * (pl.com.galnolix.android.serialport.UsbSerialPort2) was built on, which can't be had here: a
 * device layer. It knows no USB serial chip, so it supports no device and creates no connection
 * (no USB device exists under Robolectric either); only the members the port calls are declared.
 */
package usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/** A serial connection over one USB device. */
public abstract class UsbSerialConnection {

    /** Whether a driver exists for the device: none here. */
    public static boolean isSupported(UsbDevice device) {
        return false;
    }

    /** The connection for a supported device, null for any other. */
    public static UsbSerialConnection create(UsbDevice device, UsbDeviceConnection connection) {
        return null;
    }

    public abstract boolean open();

    public abstract boolean isOpen();

    public abstract void close();

    public abstract void setBaudRate(int baudRate);

    public abstract void setDataBits(int dataBits);

    public abstract void setStopBits(int stopBits);

    public abstract void setParity(int parity);

    public abstract void setDataListener(UsbDataListener listener);

    public abstract void write(byte[] data);
}

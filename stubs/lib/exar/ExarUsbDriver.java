/*
 * Stands in for the Exar XR21V14xx USB UART driver the port layer's EXAR port
 * (pl.com.galnolix.android.serialport.UsbComPort) was built on, which can't be had here: a device
 * layer. It opens no device (no USB device exists under Robolectric); only the members the port
 * calls are declared.
 */
package exar;

import android.app.PendingIntent;
import android.hardware.usb.UsbManager;

/** Driver of an attached Exar XR21V14xx device. */
public class ExarUsbDriver {

    private final UsbManager usbManager;

    public ExarUsbDriver(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    public void requestPermission(PendingIntent permissionIntent) {
    }

    /** Opens the device: there is none to open here. */
    public boolean open() {
        return false;
    }

    public void configure(int port, int baudRate, int dataBits, int stopBits, int parity, int flowControl,
            boolean loopback) {
    }

    public void close() {
    }

    /** The USB product id of the opened device; 0 when none is open. */
    public int getProductId() {
        return 0;
    }
}

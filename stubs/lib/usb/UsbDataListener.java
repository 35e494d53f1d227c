/*
 * Stands in for the USB serial driver library the port layer's USBSerial port
 * (pl.com.galnolix.android.serialport.UsbSerialPort2) was built on, which can't be had here: a
 * device layer. Only the member the port calls is declared.
 */
package usb;

/** Receives the bytes a USB serial connection reads. */
public interface UsbDataListener {

    void onData(byte[] data);
}

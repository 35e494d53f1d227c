/*
 * Stands in for the usb-serial-for-android library (com.hoho.android.usbserial), which is not
 * served here: a device layer that can't be had. Only the members the port layer calls
 * (pl.com.galnolix.android.serialport.UsbSerialPortAdapter/UsbSerialPortInfo) are declared.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/** One serial port of a USB serial device. */
public interface UsbSerialPort {

    int DATABITS_5 = 5;
    int DATABITS_6 = 6;
    int DATABITS_7 = 7;
    int DATABITS_8 = 8;

    int STOPBITS_1 = 1;
    int STOPBITS_1_5 = 3;
    int STOPBITS_2 = 2;

    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    int PARITY_MARK = 3;
    int PARITY_SPACE = 4;

    UsbSerialDriver getDriver();

    int getPortNumber();

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Reads into dest, waiting at most timeoutMillis (0: no limit); returns the bytes read. */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    void write(byte[] src, int timeoutMillis) throws IOException;

    void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException;

    boolean getCTS() throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;
}

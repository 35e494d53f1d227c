/*
 * Stands in for the usb-serial-for-android library (com.hoho.android.usbserial), which is not
 * served here: a device layer that can't be had. Only the members the port layer calls are
 * declared.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** The driver of one USB serial device and its ports. */
public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}

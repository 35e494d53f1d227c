/*
 * Stands in for the usb-serial-for-android library (com.hoho.android.usbserial), which is not
 * served here: a device layer that can't be had. It knows no USB serial chip, so it finds no
 * driver (no USB device exists under Robolectric either).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/** Finds the drivers of the attached USB serial devices. */
public class UsbSerialProber {

    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** Drivers for the attached devices this prober knows: none here. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        return new ArrayList<UsbSerialDriver>();
    }
}

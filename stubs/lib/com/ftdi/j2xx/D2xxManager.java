/*
 * Stands in for FTDI's D2xx Java driver for Android (com.ftdi.j2xx), which is not served here: a
 * device layer that can't be had. It finds no FTDI device (no USB device exists under
 * Robolectric), so it lists none and opens none; only the members the port layer
 * (pl.com.galnolix.android.serialport.FtdiDriverSerialPort/FtdiHostPortInfo) calls are declared.
 */
package com.ftdi.j2xx;

import android.content.Context;

import java.io.IOException;

/** Lists and opens the attached FTDI devices. */
public class D2xxManager {

    /** A driver failure. */
    public static class D2xxException extends IOException {
        public D2xxException(String message) {
            super(message);
        }
    }

    /** One entry of the device list. */
    public static class FtDeviceInfoListNode {
        public String serialNumber;
    }

    private static D2xxManager instance;

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (instance == null) {
            instance = new D2xxManager();
        }
        return instance;
    }

    private D2xxManager() {
    }

    /** Rescans the attached devices and returns their count: none here. */
    public int createDeviceInfoList(Context context) {
        return 0;
    }

    /** The list entry at index, from the last createDeviceInfoList. */
    public FtDeviceInfoListNode getDeviceInfoListDetail(int index) {
        return null;
    }

    /** Opens the device with that serial number; null when there is none. */
    public FT_Device openBySerialNumber(Context context, String serialNumber) {
        return null;
    }
}

/*
 * Stands in for the Sunmi scan library's image (the camera-frame decoder of Sunmi devices), which
 * can't be had here. Only the members CameraBarcodeReader uses are declared.
 */
package com.sunmi.scan;

/** One frame to decode: its size, pixel format and data. */
public class Image {

    private final int width;
    private final int height;
    private final String format;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}

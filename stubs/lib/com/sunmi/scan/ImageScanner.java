/*
 * Stands in for the Sunmi scan library's decoder (the camera-frame decoder of Sunmi devices), which
 * can't be had here. Only the members CameraBarcodeReader uses are declared. Without the device's
 * decoder it finds no code in an image: scanImage answers 0 and there are no results.
 */
package com.sunmi.scan;

import java.util.ArrayList;
import java.util.List;

/** Decodes codes in a camera frame. */
public class ImageScanner {

    private final List<Symbol> results = new ArrayList<>();

    public ImageScanner() {
    }

    /** Sets one decoder option (symbology, option, value); the stand-in has none to set. */
    public int setConfig(int symbology, int option, int value) {
        return 0;
    }

    /** Returns how many codes were found in the image: none here. */
    public int scanImage(Image image) {
        results.clear();
        return results.size();
    }

    /** The codes found by the last scanImage. */
    public List<Symbol> getResults() {
        return results;
    }
}

/*
 * Stands in for the Sunmi scan library's decoded symbol (the camera-frame decoder of Sunmi devices),
 * which can't be had here. Only the members CameraBarcodeReader uses are declared.
 */
package com.sunmi.scan;

/** One code found in a frame. */
public class Symbol {

    private final String result;

    Symbol(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}

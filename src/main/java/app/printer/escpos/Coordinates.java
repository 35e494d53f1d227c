/*
 * Mutable x/y pair used for command sizes, offsets and cursors, with both fields exposed to Gson.
 */
package app.printer.escpos;

import com.google.gson.annotations.Expose;

/**
 * Printer Coordinates Pointer
 */
public class Coordinates {
    @Expose(deserialize = true, serialize = true)
    public int x;
    @Expose(deserialize = true, serialize = true)
    public int y;
}

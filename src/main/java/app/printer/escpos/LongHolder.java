/*
 * Mutable long wrapper exposed to Gson, used for the driver value that EscPosPrinterView copies
 * into each command's style.
 */
package app.printer.escpos;

import com.google.gson.annotations.Expose;

public class LongHolder {
    @Expose(deserialize = true, serialize = true)
    private long value;

    LongHolder(long val) {
        value = val;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}

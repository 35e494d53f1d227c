/*
 * Wraps a long as a bit set that can be serialized with Gson. setFlag ORs the mask in when true
 * and clears those bits when false, and hasFlag is true when any bit of the mask is set.
 */
package app.printer.escpos;

import com.google.gson.annotations.Expose;

public class BitFlags {
    @Expose(deserialize = true, serialize = true)
    private long value;

    BitFlags(long val) {
        value = val;
    }

    public long getValue() {
        return value;
    }

    public boolean hasFlag(long flag) {
        return (value & flag) > 0;
    }

    public void setFlag(boolean value, long flag) {
        this.value = value ? this.value | flag : this.value & ~flag;
    }

    public void setValue(long value) {
        this.value = value;
    }
}

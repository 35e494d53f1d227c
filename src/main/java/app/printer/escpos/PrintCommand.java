/*
 * Data model for one emulated command. Under a Gson instance that honours Expose, only size and
 * data are written, type, source, style, size and data are read, and the other fields are skipped.
 * The constructor defaults type to PRN_IMG, gives every command its own flag, holder and
 * coordinate objects, and sets the encoding to US-ASCII.
 */
package app.printer.escpos;

import com.google.gson.annotations.Expose;

/**
 * Printer command data model
 */
public class PrintCommand {
    @Expose(deserialize = true, serialize = false)
    public CommandType  type;
    @Expose(deserialize = true, serialize = false)
    public BitFlags source;
    @Expose(deserialize = true, serialize = false)
    public LongHolder style;
    @Expose(deserialize = false, serialize = false)
    public Coordinates  offset;
    @Expose(deserialize = true, serialize = true)
    public Coordinates  size;
    @Expose(deserialize = false, serialize = false)
    public String text;
    @Expose(deserialize = false, serialize = false)
    public boolean      flagged;
    @Expose(deserialize = false, serialize = false)
    public String       encoding;
    @Expose(deserialize = true, serialize = true)
    public byte[]       data;

    public PrintCommand() {
        type = CommandType.PRN_IMG;
        source = new BitFlags(0);
        style = new LongHolder(0);
        offset = new Coordinates();
        size = new Coordinates();
        text = "";
        flagged = false;
        encoding = "US-ASCII";
    }
}

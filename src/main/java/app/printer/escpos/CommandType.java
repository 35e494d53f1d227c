/*
 * Kinds of emulated print command, each given an int code by its constructor.
 */
package app.printer.escpos;

/**
 * ESCPOS printer emulated commands
 */
public enum CommandType {
    PRN_NONE(0),
    PRN_TEXT(1),
    PRN_CUT(2),
    PRN_FEED(3),
    PRN_IMG(4),
    PRN_INFO(5);

    private final int code;

    CommandType(int _code) {
        this.code = _code;
    }
}

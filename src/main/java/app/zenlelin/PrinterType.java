/*
 * Lists the kinds of output device: fiscal printer, text printer or kitchen server.
 */
package app.zenlelin;

public enum PrinterType {
    FISCAL_PRINTER,
    TEXT_PRINTER,
    KITCHEN_SERVER
}

/*
 * Per-view printer settings: font metrics, margins, cursor, style flags, driver value and charset,
 * filled in by EscPosPrinterView.setPosition.
 */
package app.printer.escpos;

import java.nio.charset.Charset;

public class PrinterConfig {
    public int fontWidth = 8;
    public int fontHeight = 12;
    public int fontSpacing = 6;
    public int marginLeft = 0;
    public int marginTop = 0;
    public Coordinates buffer;
    public BitFlags state;
    public LongHolder driver;
    public Charset charset;
}

/*
 * Printer details parsed by EscPosPrinterView.setInfo from an info record.
 */
package app.printer.escpos;

public class PrinterInfo {
    int model;
    int version;
    int serial;
    int copies;
    int paperWidth;
    String firmware = "";
    String date = "";
    public String name = "";
}

/*
 * Empty type that EscPosPrinterView.getHistory declares as its return type.
 */
package app.printer.escpos;

public class HistoryRecord {}

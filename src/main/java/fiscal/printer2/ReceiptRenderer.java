/*
 * Prints sale items and text on a printer model using a given code page.
 */
package fiscal.printer2;

public interface ReceiptRenderer {

  void print(PrinterModel model, FiscalPrinter.SaleItem[] items, String text, int codePage) throws PrinterException;
}

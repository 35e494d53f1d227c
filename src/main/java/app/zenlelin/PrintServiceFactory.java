/*
 * Picks the PrintService implementation. create builds a KitchenPrinter from the database, printer
 * config, fiscal printer, printer collection and logger, while createDefault returns an
 * EmptyDocumentListener that needs no arguments.
 */
package app.zenlelin;

import app.db.PosDatabase;
import app.printer.PrinterCollection;
import fiscal.printer2.FiscalPrinter;
import io.printer.connection.AppLogger;

public class PrintServiceFactory {
    public static PrintService create(PosDatabase db, OrderPrinterConfig config, FiscalPrinter printer,
                               PrinterCollection printerCollection, AppLogger logger) {
        return new KitchenPrinter(db, config, printer, printerCollection, logger);
    }

    public static PrintService createDefault() {
        return new EmptyDocumentListener();
    }
}

/*
 * Static factories: one wraps a channel in a remote printer session, the other builds a printer
 * resource named by the given type, with the fixed resource type "FiscalPrinter".
 */
package fiscal.printer;

import app.connection.Channel2;
import app.remote.Resource;
import fiscal.printer2.FiscalPrinter;
import fiscal.printer2.PrinterSession;

public class FiscalPrinters {
    public static PrinterSession createConnection(Channel2 connection) {
        return new RemoteFiscalConnection(connection);
    }

    public static Resource createPrinter(String type, FiscalPrinter settings) {
        return new FiscalPrinterAdapter(type, "FiscalPrinter", settings);
    }
}

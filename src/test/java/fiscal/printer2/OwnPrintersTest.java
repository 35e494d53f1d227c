package fiscal.printer2;

import static org.junit.Assert.assertTrue;

import io.printer.connection.Loggers;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/**
 * The app's own printers as the factory makes them (the spoof printer's shift report, printed from
 * the sale screen's shift close key: SaleCashTest).
 */
public class OwnPrintersTest {

    @Test
    public void theConsolePrinterPrintsANonFiscalPrintout() throws Exception {
        MapPrefs prefs = new MapPrefs();
        FiscalPrinter printer = PrinterFactory.createPrinter("SpoofTestFiscalPrinter", prefs, prefs, Loggers.createConsole(),
                null, false, null, false, null, false, null);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            printer.printNonFiscalItems(null, new PrintLine[] { new PrintLine("KOPIA PARAGONU", true, true) });
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("KOPIA PARAGONU"));
    }
}

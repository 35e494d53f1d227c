package fiscal.printer2;

import static org.junit.Assert.fail;

import decimal.Amounts;
import java.math.BigDecimal;
import org.junit.Test;

/**
 * The app's own console printer, wrapped in LockedFiscalPrinter as PrinterFactory wraps every
 * driver, refuses an item outside a receipt (its receipt printed: RemoteServicesTest, whose
 * shared printer it is, and the sale screen's tests).
 */
public class SpoofFiscalPrinterTest {

    @Test
    public void anItemWithoutAnOpenReceiptIsRefused() throws Exception {
        FiscalPrinter printer = spoofPrinter();
        try {
            printer.printItem(null, "Chleb", "szt",
                    new SignedAmount(new BigDecimal("23"), false), Amounts.ONE, Amounts.ONE,
                    new Discount(0, BigDecimal.ZERO), null, "", false);
            fail("an item outside a receipt must be refused");
        } catch (PrinterException expected) {
            // the receipt was never begun
        }
    }

    /** The spoof printer wrapped as PrinterFactory wraps every driver. */
    static FiscalPrinter spoofPrinter() {
        MapPrefs prefs = new MapPrefs();
        io.printer.connection.AppLogger logger = io.printer.connection.Loggers.createConsole();
        return new LockedFiscalPrinter(new SpoofFiscalPrinter(prefs, prefs, logger, null, false), prefs, prefs, logger, false, null, false);
    }
}

package fiscal.printer2;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.report.PrefStore;
import app.report.ReportException;
import decimal.Amounts;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The app's own console printer, wrapped in LockedFiscalPrinter as PrinterFactory wraps every driver,
 * prints one fiscal receipt the way the sale path does: begin, one item, finish. Waits in src/test/pending until
 * PrinterFactory (which LockedFiscalPrinter and the spoof printers call) and the drivers it names are in the build.
 */
public class SpoofFiscalPrinterTest {

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private PrintStream saved;

    @Before
    public void captureConsole() {
        saved = System.out;
        System.setOut(new PrintStream(console, true));
    }

    @After
    public void restoreConsole() {
        System.setOut(saved);
    }

    @Test
    public void printsAReceiptFromBeginToFinish() throws Exception {
        FiscalPrinter printer = spoofPrinter();

        FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");
        FiscalPrinter.Receipt receipt = printer.beginTransaction(cashier, "1", "S-7", true, null, null, "12");
        printer.printItem(receipt, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false),
                Amounts.fromInt(2), Amounts.fromDecimal(new BigDecimal("3.50")),
                new Discount(0, BigDecimal.ZERO), null, "", false);
        assertTrue(printer.isReceiptOpen());
        printer.finishReceipt(receipt, Amounts.fromDecimal(new BigDecimal("7.00")), new Discount(0, BigDecimal.ZERO),
                new FiscalPrinter.SaleItem[0], new FiscalPrinter.AdditionalInfo[0]);

        String out = console.toString("UTF-8");
        assertTrue(out, out.contains("[RECEIPT BEGIN]"));
        assertTrue(out, out.contains("Chleb"));
        assertTrue(out, out.contains("[RECEIPT END]"));
        assertTrue(!printer.isReceiptOpen());
    }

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
    private static FiscalPrinter spoofPrinter() {
        MapPrefs prefs = new MapPrefs();
        io.printer.connection.AppLogger logger = io.printer.connection.Loggers.createConsole();
        return new LockedFiscalPrinter(new SpoofFiscalPrinter(prefs, prefs, logger, null, false), prefs, prefs, logger, false, null, false);
    }

    /** Settings section held in a map: only the defaults are asked for. */}

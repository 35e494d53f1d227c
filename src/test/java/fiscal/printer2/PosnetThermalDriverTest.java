package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.report.PrefStore;
import app.report.ReportException;
import comm.CommFactory;
import decimal.Amounts;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.PosnetThermalStandIn;

/**
 * The Posnet-Thermal family (FiscalPrinterBase and the drivers on it) against its stand-in over TCP
 * on 127.0.0.1: the printer is built by PrinterFactory as the app builds it, from the model name and
 * the Port setting "host;port". Waits in src/test/pending until the FiscalPrinter API and its
 * factory are in the build.
 */
public class PosnetThermalDriverTest {

    private PosnetThermalStandIn device;
    private FiscalPrinter printer;
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Before
    public void connect() throws Exception {
        device = new PosnetThermalStandIn();
        MapPrefs prefs = new MapPrefs();
        prefs.putString("Port", device.getAddress());
        printer = PrinterFactory.createPrinter("Thermal201", prefs, prefs, io.printer.connection.Loggers.createConsole(),
                CommFactory.createClient(), false, null, false, null, false, null);
    }

    /** The model's driver as the factory makes it, on the stand-in's port. */
    static FiscalPrinter open(String model, PosnetThermalStandIn device) throws Exception {
        MapPrefs prefs = new MapPrefs();
        prefs.putString("Port", device.getAddress());
        return PrinterFactory.createPrinter(model, prefs, prefs, io.printer.connection.Loggers.createConsole(),
                CommFactory.createClient(), false, null, false, null, false, null);
    }

    /** A receipt of 2 x Chleb at 3.50, paid 7.00 in cash. */
    static void sellBreadForCash(FiscalPrinter printer, FiscalPrinter.Cashier cashier) throws Exception {
        FiscalPrinter.Receipt receipt = printer.beginTransaction(cashier, "1", "S-7", true, null, null, "12");
        printer.printItem(receipt, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false), Amounts.fromInt(2),
                Amounts.fromDecimal(new BigDecimal("3.50")), new Discount(0, BigDecimal.ZERO), null, "", false);
        SaleSummary paid = new SaleSummary();
        paid.setCash(new BigDecimal("7.00"));
        paid.setCurrencyCode("PLN");
        paid.setTotal(new BigDecimal("7.00"));
        printer.finishReceipt(receipt, Amounts.fromDecimal(new BigDecimal("7.00")), new Discount(0, BigDecimal.ZERO),
                new FiscalPrinter.SaleItem[] { paid }, new FiscalPrinter.AdditionalInfo[0]);
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    @Test
    public void printsAFiscalReceiptThroughItsFrames() throws Exception {
        FiscalPrinter.Receipt receipt = printer.beginTransaction(cashier, "1", "S-7", true, null, null, "12");
        printer.printItem(receipt, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false), Amounts.fromInt(2),
                Amounts.fromDecimal(new BigDecimal("3.50")), new Discount(0, BigDecimal.ZERO), null, "", true);
        printer.finishReceipt(receipt, Amounts.fromDecimal(new BigDecimal("7.00")), new Discount(0, BigDecimal.ZERO),
                new FiscalPrinter.SaleItem[0], new FiscalPrinter.AdditionalInfo[0]);

        List<String> frames = device.getFrames();
        assertEquals("0$h", frames.get(0));
        assertTrue(frames.toString(), frames.get(1).startsWith("1$lChleb"));
        assertTrue(frames.toString(), frames.get(1).endsWith("/3.50/7.00/"));
        // Thermal 201 prints its lines under the receipt (12$z .. 28;0$z) before the close
        assertTrue(frames.toString(), frames.contains("12$z"));
        assertTrue(frames.toString(), frames.contains("28;0$z"));
        assertTrue(frames.toString(), frames.get(frames.size() - 1).startsWith("1;0;0;0$e"));
        assertFalse(printer.isReceiptOpen());
        // the device counted the receipt and its cash
        FiscalPrinter.DeviceStatus status = printer.getFiscalReport(3);
        assertEquals(1, status.getReceiptCount());
        assertEquals(0, Amounts.fromDecimal(new BigDecimal("7.00")).compareTo2(status.getCash()));
    }

    @Test
    public void printsTheDailyReportAndCashSlips() throws Exception {
        printer.printPlnPayment(cashier, "1", Amounts.fromInt(100), "", "");
        printer.printPaymentPln(cashier, "1", Amounts.fromInt(40), "", "");
        printer.printDailyReport(new FiscalPrinter.Payment2[0], cashier, "1");

        List<String> frames = device.getFrames();
        assertTrue(frames.toString(), frames.contains("0#i100.00/"));
        assertTrue(frames.toString(), frames.contains("0#d40.00/"));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.matches("1;\\d+;\\d+;\\d+#r")));
    }

    @Test
    public void aCommandTheDeviceRejectsFails() throws Exception {
        device.failNext(6);
        try {
            printer.beginTransaction(cashier, "1", "S-8", true, null, null, "12");
            fail("the device reported an error for the command");
        } catch (PrinterException expected) {
            assertEquals(PrinterException.ErrorCode.LINE_ERROR, expected.getInfo().getCode());
            assertEquals(6, expected.getInfo().getErrorNumber());
        }
    }

    /** Settings section held in a map. */}

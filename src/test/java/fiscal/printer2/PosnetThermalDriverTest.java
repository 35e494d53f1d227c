package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import comm.CommFactory;
import decimal.Amounts;
import decimal.Decimal;
import java.math.BigDecimal;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.PosnetThermalStandIn;

/**
 * The Posnet-Thermal family (FiscalPrinterBase and the drivers on it) against its stand-in over TCP
 * on 127.0.0.1: the printer is built by PrinterFactory as the app builds it, from the model name and
 * the Port setting "host;port". The other drivers' tests open their printer and print their
 * receipts, invoice and cash slips through this test's helpers.
 */
public class PosnetThermalDriverTest {

    private PosnetThermalStandIn device;
    private FiscalPrinter printer;
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Before
    public void connect() throws Exception {
        device = new PosnetThermalStandIn();
        printer = open("Thermal201", device.getAddress());
    }

    /** The model's driver as the factory makes it, on the stand-in's port ("host;port"). */
    static FiscalPrinter open(String model, String address) throws Exception {
        MapPrefs prefs = new MapPrefs();
        prefs.putString("Port", address);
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

    /** The invoices' buyer: a company in Warszawa with its NIP. */
    static FiscalPrinter.Address buyer() {
        return new FiscalPrinter.Address() {
            @Override public String getCity() { return "Warszawa"; }
            @Override public String getZipCode() { return "00-001"; }
            @Override public String getNip() { return "5250001009"; }
            @Override public String getStreetBuildingApartment() { return "Prosta 1"; }
            @Override public String getName() { return "Firma Sp. z o.o."; }
            @Override public String getNameAbbrev() { return "Firma"; }
        };
    }

    /** A VAT invoice for a buyer (address and NIP): 2 x Chleb at 3.50, paid 7.00 in cash. */
    static void invoiceBreadForCash(FiscalPrinter printer, FiscalPrinter.Cashier cashier) throws Exception {
        SaleSummary paid = new SaleSummary();
        paid.setCash(new BigDecimal("7.00"));
        invoiceBread(printer, cashier, "", paid);
    }

    /** The same invoice under the given payment form (none when empty), its 7.00 paid as given. */
    static void invoiceBread(FiscalPrinter printer, FiscalPrinter.Cashier cashier, String paymentForm, SaleSummary paid) throws Exception {
        FiscalPrinter.Receipt invoice = printer.beginReceipt(cashier, "1", "7", new app.catalog.CatalogItem(), "Gotowka", paymentForm,
                datetime.DateUtils.now(), buyer(), null, "", new ReceiptRow(), null);
        printer.printRecord(invoice, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false), Amounts.fromInt(2),
                Amounts.fromDecimal(new BigDecimal("3.50")), new Discount(0, BigDecimal.ZERO), new String[6], "");
        paid.setCurrencyCode("PLN");
        paid.setTotal(new BigDecimal("7.00"));
        printer.endReceipt(invoice, Amounts.fromDecimal(new BigDecimal("7.00")), new Discount(0, BigDecimal.ZERO),
                new FiscalPrinter.SaleItem[] { paid }, new FiscalPrinter.AdditionalInfo[0]);
    }

    /** The sale screen's cash in of 100.00 ("Wplata") and cash out of 40.00 ("Wyplata"), as slips with their payment forms. */
    static void printCashInAndOut(FiscalPrinter printer, FiscalPrinter.Cashier cashier) throws Exception {
        Decimal in = Amounts.fromInt(100);
        Decimal out = Amounts.fromInt(40);
        printer.printPaymentWithMethods(cashier, "1", "", "Wplata", new FiscalPrinter.Payment[] {
                PrinterFactory.createSession("", "", "PLN", true, in, Amounts.ONE, in) });
        printer.printSale(cashier, "1", "", "Wyplata", new FiscalPrinter.Payment[] {
                PrinterFactory.createSession("", "", "PLN", true, out, Amounts.ONE, out) });
    }

    /** A cash in of 100.00 and a cash out of 40.00 in PLN, then the daily report. */
    static void printCashSlipsAndDailyReport(FiscalPrinter printer, FiscalPrinter.Cashier cashier) throws Exception {
        printer.printPlnPayment(cashier, "1", Amounts.fromInt(100), "", "");
        printer.printPaymentPln(cashier, "1", Amounts.fromInt(40), "", "");
        printer.printDailyReport(new FiscalPrinter.Payment2[0], cashier, "1");
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    @Test
    public void printsAFiscalReceiptThroughItsFrames() throws Exception {
        sellBreadForCash(printer, cashier);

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
        printCashSlipsAndDailyReport(printer, cashier);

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
}

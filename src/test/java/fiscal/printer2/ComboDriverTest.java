package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import decimal.Amounts;
import java.math.BigDecimal;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.ComboStandIn;

/**
 * The Posnet "Combo" family (FiscalPrinter3 = Combo 101, and the drivers on it) against its
 * stand-in over TCP on 127.0.0.1, built by PrinterFactory from the model name "Combo101" and the
 * Port setting "host;port".
 */
public class ComboDriverTest {

    private ComboStandIn device;
    private FiscalPrinter printer;
    /**
     * The same cashier opens every receipt in these tests.
     */
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Before
    public void connect() throws Exception {
        device = new ComboStandIn();
        printer = PosnetThermalDriverTest.open("Combo101", device.getAddress());
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    /**
     * Passed wherever a line or a receipt total carries no discount.
     */
    private static Discount noDiscount() {
        return new Discount(0, BigDecimal.ZERO);
    }

    /**
     * Returns the first command that equals the name or starts with the name plus a space, so
     * "trline" does not match a longer name that begins with it. It returns null when there is no
     * match, and the assertNotNull calls then print the whole list.
     */
    private static String find(List<String> commands, String name) {
        for (String c : commands)
            if (c.equals(name) || c.startsWith(name + " "))
                return c;
        return null;
    }

    @Test
    public void printsAFiscalReceiptThroughItsFrames() throws Exception {
        FiscalPrinter.Receipt receipt = printer.beginTransaction(cashier, "1", "S-7", false, null, null, "12");
        printer.printItem(receipt, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false), Amounts.fromInt(2),
                Amounts.fromDecimal(new BigDecimal("3.50")), noDiscount(), null, "", true);
        SaleSummary cash = new SaleSummary();
        cash.setDefaultCurrency(true);
        cash.setCash(new BigDecimal("7.00"));
        // The total is 2 x 3.50 = 7.00, all paid in cash, so both trpayment and trend carry 7.00.
        printer.finishReceipt(receipt, Amounts.fromDecimal(new BigDecimal("7.00")), noDiscount(),
                new FiscalPrinter.SaleItem[] { cash }, new FiscalPrinter.AdditionalInfo[0]);

        List<String> commands = device.getCommands();
        assertNotNull(commands.toString(), find(commands, "trinit"));
        String line = find(commands, "trline");
        assertNotNull(commands.toString(), line);
        // 23 % is the printer's first VAT rate (index 0); 2 pieces at 3.50
        assertTrue(line, line.startsWith("trline naChleb") && line.contains(" vt0") && line.contains(" pr3.50")
                && line.contains(" il2 ") && line.contains(" jmszt"));
        String payment = find(commands, "trpayment");
        assertNotNull(commands.toString(), payment);
        assertTrue(payment, payment.contains(" wa7.00"));
        String end = find(commands, "trend");
        assertNotNull(commands.toString(), end);
        assertTrue(end, end.contains(" to7.00") && end.contains(" fp7.00"));
        assertEquals(1, device.getReceiptCount());
        assertEquals(1, printer.getFiscalReport(1).getReceiptCount());
    }

    @Test
    public void printsTheCashSlipsAndTheDailyReport() throws Exception {
        // Runs the helper shared with PosnetThermalDriverTest, so the same operations are checked
        // here as Combo commands.
        PosnetThermalDriverTest.printCashSlipsAndDailyReport(printer, cashier);

        List<String> commands = device.getCommands();
        // form 29: cash in on its line 7, cash out on its line 14
        assertTrue(commands.toString(), commands.stream().anyMatch(c -> c.startsWith("formline s1100.00") && c.endsWith(" fn29 fl7")));
        assertTrue(commands.toString(), commands.stream().anyMatch(c -> c.startsWith("formline s140.00") && c.endsWith(" fn29 fl14")));
        assertNotNull(commands.toString(), find(commands, "dailyrep"));
    }

    @Test
    public void aRefusedLineFailsWithThePrinterErrorNumber() throws Exception {
        FiscalPrinter.Receipt receipt = printer.beginTransaction(cashier, "1", "S-8", false, null, null, "12");
        device.failNext("trline", 2052);
        try {
            printer.printItem(receipt, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false), Amounts.fromInt(1),
                    Amounts.fromDecimal(new BigDecimal("3.50")), noDiscount(), null, "", true);
            fail("the refused line must fail");
        } catch (PrinterException e) {
            // The printer's error number must reach the caller through the exception's info.
            assertNotNull(e.getInfo());
            assertEquals(2052, e.getInfo().getErrorNumber());
        }
    }

    /** One Chleb at 3.50 paid in cash, the buyer's NIP (info line 4) under the receipt. */
    private void sellBreadToTheBuyer(String systemNumber, FiscalPrinter.Callback eDocument) throws Exception {
        FiscalPrinter.Receipt receipt = printer.beginTransaction(cashier, "1", systemNumber, false, null, eDocument, "12");
        printer.printItem(receipt, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false), Amounts.fromInt(1),
                Amounts.fromDecimal(new BigDecimal("3.50")), noDiscount(), null, "", true);
        SaleSummary cash = new SaleSummary();
        cash.setDefaultCurrency(true);
        cash.setCash(new BigDecimal("3.50"));
        printer.finishReceipt(receipt, Amounts.fromDecimal(new BigDecimal("3.50")), noDiscount(),
                new FiscalPrinter.SaleItem[] { cash }, new FiscalPrinter.AdditionalInfo[] { new TextReceiptLine(4, "1234567890") });
    }

    @Test
    public void comboOnlineSendsTheEDocumentIdAndTheBuyersNipBeforeTheTotal() throws Exception {
        // The Combo101 from setup is closed before the field is replaced, because @After closes
        // only the printer the field holds at the end.
        printer.closeConnection();
        printer = PosnetThermalDriverTest.open("ComboOnline_a", device.getAddress());
        FiscalPrinter.Callback eDocument = new FiscalPrinter.Callback() {
            @Override public String getLine(int i) { return i == 1 ? "EDOC-1" : ""; }
            @Override public void setLine(int position, String text) { }
        };
        sellBreadToTheBuyer("S-9", eDocument);

        List<String> commands = device.getCommands();
        assertTrue(commands.toString(), commands.contains("eparagonidznext idEDOC-1"));
        int nip = commands.indexOf("trnipset ni1234567890");
        // indexOf on find's result locates the first trend, and the NIP command must come before
        // it.
        assertTrue(commands.toString(), nip >= 0 && nip < commands.indexOf(find(commands, "trend")));
        assertEquals(1, device.getReceiptCount());
    }

    @Test
    public void comboHdClosesTheReceiptWithItsOwnFooter() throws Exception {
        printer.closeConnection();
        printer = PosnetThermalDriverTest.open("ComboHD_a", device.getAddress());
        sellBreadToTheBuyer("S-10", null);

        List<String> commands = device.getCommands();
        int nip = commands.indexOf("trnipset ni1234567890");
        int end = commands.indexOf(find(commands, "trend"));
        assertTrue(commands.toString(), nip >= 0 && nip < end);
        assertTrue(commands.toString(), commands.get(end).contains(" fp3.50"));
        // On ComboHD the footer command trftrend is the very last command sent, after trend.
        assertEquals("trftrend", commands.get(commands.size() - 1));
        assertEquals(1, device.getReceiptCount());
    }

    @Test
    public void aDiscountInTheUnitPriceClosesWithTheTotalThePrinterBooks() throws Exception {
        // 3 x Chleb at 3.50 less 1.00 with the discount in the unit price: 3.17 each, 9.51 booked
        for (String model : new String[] { "Combo101", "Combo103_a" }) {
            // Each model gets a printer built directly with PrintLineDiscount set to false. The
            // price works out as 3 x 3.50 = 10.50, less 1.00 gives 9.50, and 9.50 / 3 = 3.1666
            // rounds to 3.17, so 3 x 3.17 = 9.51 is what the receipt must close with.
            printer.closeConnection();
            MapPrefs prefs = new MapPrefs();
            prefs.putString("Port", device.getAddress());
            prefs.putBoolean("PrintLineDiscount", false);
            printer = PrinterFactory.createPrinter(model, prefs, prefs, io.printer.connection.Loggers.createConsole(),
                    comm.CommFactory.createClient(), false, null, false, null, false, null);
            FiscalPrinter.Receipt receipt = printer.beginTransaction(cashier, "1", "S-11", false, null, null, "12");
            printer.printItem(receipt, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false), Amounts.fromInt(3),
                    Amounts.fromDecimal(new BigDecimal("3.50")), new Discount(2, BigDecimal.ONE), null, "", false);
            SaleSummary cash = new SaleSummary();
            cash.setDefaultCurrency(true);
            cash.setCash(new BigDecimal("9.51"));
            printer.finishReceipt(receipt, Amounts.fromDecimal(new BigDecimal("9.51")), noDiscount(),
                    new FiscalPrinter.SaleItem[] { cash }, new FiscalPrinter.AdditionalInfo[0]);

            List<String> commands = device.getCommands();
            String line = commands.stream().filter(c -> c.startsWith("trline ")).reduce((a, b) -> b).orElse("");
            String end = commands.stream().filter(c -> c.startsWith("trend ")).reduce((a, b) -> b).orElse("");
            assertTrue(model + ": " + line, line.contains(" pr3.17") && line.contains(" il3 "));
            assertTrue(model + ": " + end, end.contains(" to9.51"));
        }
    }
}

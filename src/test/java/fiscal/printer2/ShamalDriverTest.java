package fiscal.printer2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import decimal.Amounts;
import java.math.BigDecimal;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.FasyShamalStandIn;

/**
 * The Fasy Shamal driver (ShamalPrinter: ESC P frames with a sequence number) against its stand-in
 * over TCP on 127.0.0.1 (factory name "FasyShamal100"): a receipt's item line names the VAT letter
 * of the printer's rate table, and the non-fiscal close sends each non-cash payment form ("%g",
 * slot and amount) before "%f", skipping the zero ones; the cash in and out slips (")c", ")d") and
 * the daily report (")a").
 */
public class ShamalDriverTest {

    private FasyShamalStandIn device;
    private FiscalPrinter printer;
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Before
    public void connect() throws Exception {
        device = new FasyShamalStandIn();
        printer = PosnetThermalDriverTest.open("FasyShamal100", device.getAddress());
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    @Test
    public void closesANonFiscalReceiptWithItsPaymentForms() throws Exception {
        FiscalPrinter.Receipt receipt = printer.beginTransaction(cashier, "1", "S-7", false, null, null, "12");
        printer.printItem(receipt, "Chleb", "szt", new SignedAmount(new BigDecimal("8"), false), Amounts.fromInt(2),
                Amounts.fromDecimal(new BigDecimal("3.50")), new Discount(0, BigDecimal.ZERO), null, "", true);
        SaleSummary paid = new SaleSummary();
        paid.setCard(new BigDecimal("5.00"));
        paid.setCash(new BigDecimal("2.00"));
        paid.setTotal(new BigDecimal("7.00"));
        printer.finishReceipt(receipt, Amounts.fromDecimal(new BigDecimal("7.00")), new Discount(0, BigDecimal.ZERO),
                new FiscalPrinter.SaleItem[] { paid }, new FiscalPrinter.AdditionalInfo[0]);

        List<String> frames = device.getFrames();
        // 8 % is the printer's second rate: the line's name carries its letter B
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.startsWith("%c") && f.contains("\rChleb B\r")));
        int card = indexOf(frames, "%g", "\r1\r5.00\r");
        int close = indexOf(frames, "%f", "\r7.00\r");
        assertTrue(frames.toString(), card >= 0 && close > card);
        assertFalse(frames.toString(), frames.stream().anyMatch(f -> f.startsWith("%g") && f.contains("\r2\r")));
    }

    @Test
    public void printsTheCashSlipsAndTheDailyReport() throws Exception {
        PosnetThermalDriverTest.printCashSlipsAndDailyReport(printer, cashier);

        List<String> frames = device.getFrames();
        assertTrue(frames.toString(), indexOf(frames, ")c", "\r100.00\r") >= 0);
        assertTrue(frames.toString(), indexOf(frames, ")d", "\r40.00\r") >= 0);
        assertTrue(frames.toString(), indexOf(frames, ")a", "\r0\r") >= 0);
    }

    private static int indexOf(List<String> frames, String command, String part) {
        for (int i = 0; i < frames.size(); i++)
            if (frames.get(i).startsWith(command) && frames.get(i).contains(part))
                return i;
        return -1;
    }
}

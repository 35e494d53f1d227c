package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.Struct;
import comm.CommFactory;
import decimal.Amounts;
import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.UposFptStandIn;

/**
 * The UPOS FPT family (UposFpt260Printer, base of the FPT-260FV2 and FPT-88FVA drivers) against its
 * stand-in over TCP on 127.0.0.1 (Port setting "host;port"): a fiscal receipt opens with "C", the
 * item goes with the VAT slot the printer reported, the cash payment follows and "E" closes it; the
 * driver checks the printer's closed-receipt counter moved by one.
 */
public class UposFptDriverTest {

    private UposFptStandIn device;
    private UposFpt260Printer printer;
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Before
    public void connect() throws Exception {
        device = new UposFptStandIn();
        MapPrefs prefs = new MapPrefs();
        prefs.putString("Port", device.getAddress());
        // The same map is passed as both preference arguments, so "Port" is present in whichever
        // one the driver reads; the CommFactory client carries the TCP traffic.
        printer = new UposFpt260Printer(prefs, prefs, io.printer.connection.Loggers.createConsole(), CommFactory.createClient());
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    @Test
    public void printsAFiscalReceiptThroughItsFrames() throws Exception {
        // Opens the receipt; by the end the device must have received a "C" frame.
        FiscalPrinter.Receipt receipt = printer.beginTransaction(cashier, "1", "S-7", true, null, null, "12");
        // A quantity of 2 at 3.50 gives the line value 7.00 that the item frame must end with
        // after "|a"; the zero Discount leaves that value unchanged.
        printer.printItem(receipt, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false), Amounts.fromInt(2),
                Amounts.fromDecimal(new BigDecimal("3.50")), new Discount(0, BigDecimal.ZERO), null, "", true);
        // A cash payment of 10.00 against a 7.00 total leaves 3.00 change; the frames "RE10.00"
        // and "RB3.00" asserted below carry these two amounts.
        SaleSummary cash = new SaleSummary();
        cash.setCurrencyCode("PLN");
        cash.setCash(new BigDecimal("10.00"));
        cash.setChange(new BigDecimal("3.00"));
        // The 7.00 total equals the single item's value, and no additional info lines are passed.
        printer.finishReceipt(receipt, Amounts.fromDecimal(new BigDecimal("7.00")), new Discount(0, BigDecimal.ZERO),
                new FiscalPrinter.SaleItem[] {cash}, new FiscalPrinter.AdditionalInfo[0]);

        List<String> frames = device.getFrames();
        // The item frame is found relative to "C" rather than by a fixed index, so frames sent
        // before the receipt opens do not shift the check.
        assertTrue(frames.toString(), frames.contains("C"));
        String item = frames.get(frames.indexOf("C") + 1);
        assertTrue(item, item.startsWith("DChleb"));
        assertTrue(item, item.endsWith("|a7.00|A"));
        assertTrue(frames.toString(), frames.contains("RE10.00"));
        assertTrue(frames.toString(), frames.contains("RB3.00"));
        // With "E" as the last frame nothing follows the close, and a count of 1 on the device
        // shows the close was counted.
        assertEquals("E", frames.get(frames.size() - 1));
        assertEquals(1, device.getReceiptCount());
        assertTrue(!printer.isReceiptOpen());
    }

    @Test
    public void aCloseThePrinterDidNotCountFailsAndKeepsTheReceipt() throws Exception {
        FiscalPrinter.Receipt receipt = printer.beginTransaction(cashier, "1", "S-8", true, null, null, "12");
        printer.printItem(receipt, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false), Amounts.fromInt(1),
                Amounts.fromDecimal(new BigDecimal("3.50")), new Discount(0, BigDecimal.ZERO), null, "", true);
        device.loseNextClose();
        try {
            // The total of 3.50 is one item at 3.50, and the payment array is empty.
            printer.finishReceipt(receipt, Amounts.fromDecimal(new BigDecimal("3.50")), new Discount(0, BigDecimal.ZERO),
                    new FiscalPrinter.SaleItem[0], new FiscalPrinter.AdditionalInfo[0]);
            fail("a close without the counter moving must fail");
        } catch (PrinterException expected) {
            // the receipt stays with the driver, so the sale can be recovered
        }
        // The counter is still 0 and the receipt is still open: the failed close left the receipt
        // with the driver.
        assertEquals(0, device.getReceiptCount());
        assertTrue(printer.isReceiptOpen());
    }

    /**
     * A cashier's shift report sent to the shared printer (PrintCustomReport) and printed by the
     * FPT-260FV2 driver (FiscalReceiptPrinter, factory name "UposFPT260FV2"): the start row shows
     * when the shift opened and the end row when it closed.
     */
    @Test
    public void theShiftReportShowsWhenTheShiftEnded() throws Exception {
        FiscalPrinter fv2 = PosnetThermalDriverTest.open("UposFPT260FV2", device.getAddress());
        MapStruct shift = new MapStruct();
        // The four operator fields all get "1".
        for (String name : new String[] { "OperatorName", "OperatorFirstName", "OperatorFamilyName", "ECRNumber" })
            shift.putString(name, "1");
        // GregorianCalendar months count from zero, so 11 is December: 2026-12-14 08:00 here and
        // 16:30 on the next line, the same strings the final assertions look for.
        shift.putDate("ShiftBeginTime", new GregorianCalendar(2026, 11, 14, 8, 0).getTime());
        shift.putDate("ShiftEndTime", new GregorianCalendar(2026, 11, 14, 16, 30).getTime());
        // Every money total and every count is zero, so only the shift times differ in the printed
        // report; PaymentInfo is an empty table of structs.
        for (String name : new String[] { "TotalIncome", "TotalOutcome", "TotalCashIn", "TotalCashOut", "TotalCash",
                "TotalCashInForBill", "TotalChange", "TotalDeposit", "TotalDepositReturned", "TotalKaucjaDRS",
                "TotalKaucjaDRSReturned", "TotalKaucjaDRSCount", "TotalKaucjaDRSReturnedCount", "WartKuponowKaucyjnych",
                "TotalPrepaid", "TotalBill", "TotalSale", "TotalDiscountRazem", "TotalDiscountParagony",
                "TotalDiscountFaktury", "TotalPercentDiscount", "TotalValueDiscount" })
            shift.putDecimal(name, BigDecimal.ZERO);
        for (String name : new String[] { "TotalReceiptCount", "TotalCanceledReceiptCount", "TotalStornoCount",
                "IleKuponowKaucyjnych", "TotalPrepaidCount", "TotalBillCount", "ReceiptWithDiscountCount",
                "FakturyWithDiscountCount" })
            shift.putInteger(name, 0);
        shift.putTable("PaymentInfo", new ArrayTable(Struct.FieldType.STRUCT));
        // The packet names the function and carries the shift as Params; execute gets it through
        // the callback's getResult.
        MapStruct packet = new MapStruct();
        packet.putString("Function", "PrintCustomReport");
        packet.putStruct("Params", shift);
        try {
            // onResult ignores progress, and the reply's Result boolean alone decides success.
            Struct reply = PrinterFactory.wrapPrinter(fv2).execute(new ResultProducer.Callback() {
                @Override public void onResult(String what, boolean success) { }
                @Override public Struct getResult() { return packet; }
            });
            assertTrue(reply.getBoolean("Result"));
        } finally {
            fv2.closeConnection();
        }

        // the rows are wrapped to the report's 26 columns, so a time may go on the next line
        String printed = String.join("\n", device.getFrames());
        // The begin row runs from "Poczatek" to "Koniec" and the end row from "Koniec" to the
        // first dashed separator; the frames are joined with newlines, and the date and time are
        // checked separately so that either may be wrapped onto the next line.
        String begin = printed.substring(printed.indexOf("Poczatek"), printed.indexOf("Koniec"));
        String end = printed.substring(printed.indexOf("Koniec"), printed.indexOf("-----"));
        assertTrue(printed, begin.contains("2026-12-14") && begin.contains("08:00"));
        assertTrue(printed, end.contains("2026-12-14") && end.contains("16:30"));
    }
}

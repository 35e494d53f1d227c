package fiscal.printer2;

import static org.junit.Assert.assertTrue;

import decimal.Amounts;
import java.math.BigDecimal;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import stubs.fiscal.PosnetThermalStandIn;

/**
 * The Posnet-Thermal drivers that close a receipt with their own payment-form command "$y" and the
 * lines under the logo ("$z"), Innova Market 492 and Andros 100, and Emar Printo 57T with its "$x"
 * close, against the Posnet-Thermal stand-in over TCP on 127.0.0.1 (factory names
 * "InnovaMarket492", "Andros100", "EmarPrinto57T"): a receipt paid by card (named) and cash sends
 * the card as form 1 with its value (form 2 is the cheque; the cash is what the forms leave of the
 * total), or their flags and amounts.
 */
public class PosnetPaymentFormsDriverTest {

    private PosnetThermalStandIn device;
    private FiscalPrinter printer;
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    private void connect(String model) throws Exception {
        device = new PosnetThermalStandIn();
        printer = PosnetThermalDriverTest.open(model, device.getAddress());
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    private void printReceiptPaidByCardAndCash() throws Exception {
        FiscalPrinter.Receipt receipt = printer.beginTransaction(cashier, "1", "S-7", true, null, null, "12");
        printer.printItem(receipt, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false), Amounts.fromInt(2),
                Amounts.fromDecimal(new BigDecimal("3.50")), new Discount(0, BigDecimal.ZERO), null, "", true);
        SaleSummary paid = new SaleSummary();
        paid.setCard(new BigDecimal("5.00"));
        paid.setCardDescription(new FiscalPrinter.NamedAmount[] { new ReceiptItem("Karta Visa", new BigDecimal("5.00"), BigDecimal.ZERO) });
        paid.setCash(new BigDecimal("2.00"));
        paid.setCurrencyCode("PLN");
        paid.setTotal(new BigDecimal("7.00"));
        printer.finishReceipt(receipt, Amounts.fromDecimal(new BigDecimal("7.00")), new Discount(0, BigDecimal.ZERO),
                new FiscalPrinter.SaleItem[] { paid }, new FiscalPrinter.AdditionalInfo[0]);
    }

    @Test
    public void innovaMarketClosesWithItsPaymentForms() throws Exception {
        connect("InnovaMarket492");
        printReceiptPaidByCardAndCash();

        List<String> frames = device.getFrames();
        String close = frames.stream().filter(f -> f.contains("$y")).findFirst().orElse("");
        assertTrue(close, close.contains("\rvisa\r"));
        assertTrue(close, close.contains("/5.00/") && !close.contains("PLN"));
        assertTrue(frames.toString(), frames.get(frames.size() - 1).equals("28;0$z"));
    }

    @Test
    public void androsSendsEachPaymentFormBeforeTheClose() throws Exception {
        connect("Andros100");
        printReceiptPaidByCardAndCash();

        List<String> frames = device.getFrames();
        int card = frames.indexOf("1;1$b5.00/visa\r");
        int close = frames.stream().filter(f -> f.contains("$y")).findFirst().map(frames::indexOf).orElse(-1);
        assertTrue(frames.toString(), card >= 0 && close > card);
        assertTrue(frames.toString(), frames.stream().noneMatch(f -> f.contains("$b2.00")));
        assertTrue(frames.toString(), frames.contains("28;0$z"));
    }

    @Test
    public void emarPrintoClosesWithTheFlagsOfItsPaymentForms() throws Exception {
        connect("EmarPrinto57T");
        printReceiptPaidByCardAndCash();

        List<String> frames = device.getFrames();
        String close = frames.stream().filter(f -> f.contains("$x")).findFirst().orElse("");
        // flags: cash and card (with credit) set, cheque and vouchers not; values total, discount,
        // cash, card, cheque, vouchers
        assertTrue(frames.toString(), close.contains(";1;1;0;0;0;0;1$x"));
        assertTrue(close, close.contains("7.00/0.00/2.00/5.00/0.00/0.00/"));
    }
}

package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import decimal.Amounts;
import java.math.BigDecimal;
import java.util.List;
import org.junit.Test;
import stubs.fiscal.PosnetThermalStandIn;

/**
 * The values the device stand-ins receive from the drivers (amounts, prices, totals), each test
 * for one mended fault: the printer made by PrinterFactory from the model name and the Port
 * setting "host;port", as the sale path calls it.
 */
public class DeviceResultsTest {

    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Test
    public void aPosnetLineGoesWithItsDiscountedValueAndTheCloseAgrees() throws Exception {
        try (PosnetThermalStandIn device = new PosnetThermalStandIn()) {
            FiscalPrinter printer = PosnetThermalDriverTest.open("Thermal201", device.getAddress());
            // 2 x Chleb at 3.50 with 10 % off: 6.30, as the receipt's total
            FiscalPrinter.Receipt receipt = printer.beginTransaction(cashier, "1", "S-7", true, null, null, "12");
            printer.printItem(receipt, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false), Amounts.fromInt(2),
                    Amounts.fromDecimal(new BigDecimal("3.50")), new Discount(1, BigDecimal.TEN), null, "", false);
            SaleSummary paid = new SaleSummary();
            paid.setCash(new BigDecimal("6.30"));
            paid.setCurrencyCode("PLN");
            paid.setTotal(new BigDecimal("6.30"));
            printer.finishReceipt(receipt, Amounts.fromDecimal(new BigDecimal("6.30")), new Discount(0, BigDecimal.ZERO),
                    new FiscalPrinter.SaleItem[] { paid }, new FiscalPrinter.AdditionalInfo[0]);
            printer.closeConnection();

            List<String> frames = device.getFrames();
            String line = frames.stream().filter(f -> f.startsWith("1$lChleb")).findFirst().orElse(frames.toString());
            assertEquals(line, "A/3.15/6.30/", line.split("\r")[2]);
            assertTrue(frames.toString(), frames.get(frames.size() - 1).endsWith("\r6.30/6.30/"));
        }
    }
}

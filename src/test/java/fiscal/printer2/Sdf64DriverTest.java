package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * The Novitus SDF64 driver (ThermalReceiptPrinter, factory name "NovitusSDF64", on the Aldelin
 * Online driver) against the Posnet-Thermal stand-in taking frames without a checksum too, over
 * TCP on 127.0.0.1 (Port setting "host;port"): on connecting it logs in and sets the printer up
 * with its own frames (ESC P ... ESC \, no checksum), then a receipt goes out as its base prints
 * it; its cash in/out slips are its own "$w" lines.
 */
public class Sdf64DriverTest {

    private PosnetThermalStandIn device;
    private FiscalPrinter printer;
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Before
    public void connect() throws Exception {
        device = PosnetThermalStandIn.withOptionalChecksum();
        MapPrefs prefs = new MapPrefs();
        prefs.putString("Port", device.getAddress());
        printer = PrinterFactory.createPrinter("NovitusSDF64", prefs, prefs, io.printer.connection.Loggers.createConsole(),
                CommFactory.createClient(), false, null, false, null, false, null);
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    @Test
    public void logsInSetsUpAndPrintsAReceipt() throws Exception {
        FiscalPrinter.Receipt receipt = printer.beginTransaction(cashier, "1", "S-7", true, null, null, "12");
        printer.printItem(receipt, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false), Amounts.fromInt(2),
                Amounts.fromDecimal(new BigDecimal("3.50")), new Discount(0, BigDecimal.ZERO), null, "", false);
        SaleSummary paid = new SaleSummary();
        paid.setCash(new BigDecimal("7.00"));
        paid.setCurrencyCode("PLN");
        paid.setTotal(new BigDecimal("7.00"));
        printer.finishReceipt(receipt, Amounts.fromDecimal(new BigDecimal("7.00")), new Discount(0, BigDecimal.ZERO),
                new FiscalPrinter.SaleItem[] { paid }, new FiscalPrinter.AdditionalInfo[0]);

        List<String> frames = device.getFrames();
        assertEquals("6#padministrator\r0\radmin\r", frames.get(0));
        assertTrue(frames.toString(), frames.contains("0$r"));
        assertTrue(frames.toString(), frames.contains("3$i"));
        int begin = frames.indexOf("0$h");
        assertTrue(frames.toString(), begin > 0);
        assertEquals("1$lChleb\r2\r-/3.50/7.00/", frames.get(begin + 1));
        assertTrue(frames.toString(), frames.get(begin + 2).startsWith("1;0;0;0$e"));
        assertEquals(1, printer.getFiscalReport(3).getReceiptCount());
    }

    @Test
    public void printsItsCashSlipLines() throws Exception {
        Decimal in = Amounts.fromInt(100);
        Decimal out = Amounts.fromInt(40);
        printer.printPaymentWithMethods(cashier, "1", "", "Wplata", new FiscalPrinter.Payment[] {
                PrinterFactory.createSession("", "", "PLN", true, in, Amounts.ONE, in) });
        printer.printSale(cashier, "1", "", "Wyplata", new FiscalPrinter.Payment[] {
                PrinterFactory.createSession("", "", "PLN", true, out, Amounts.ONE, out) });

        List<String> frames = device.getFrames();
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.startsWith("200;1;0;0;0;0;0$wKasjer:") && f.endsWith("Jan Kowalski\r")));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.startsWith("200;1;0;0;0;0;0$w") && f.endsWith(" 100.00 PLN\r")));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.startsWith("200;1;0;0;0;0;0$w") && f.endsWith(" 40.00 PLN\r")));
    }
}

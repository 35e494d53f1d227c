package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.PosnetThermalStandIn;

/**
 * The Duo Pro 310 driver (DuoPro310Printer, factory name "DuoPro310"; the Duo Pro 302 driver
 * ResetPrinter is built on it) against the Posnet-Thermal stand-in over TCP on 127.0.0.1 (Port
 * setting "host;port"), called as the sale path calls it: its own sale line ("$l" with the
 * quantity to three places) and close ("$x": payment-form flags, cashier, system number, total and
 * the forms), and its daily report.
 */
public class DuoProDriverTest {

    private PosnetThermalStandIn device;
    private FiscalPrinter printer;
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Before
    public void connect() throws Exception {
        device = new PosnetThermalStandIn();
        printer = PosnetThermalDriverTest.open("DuoPro310", device.getAddress());
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    @Test
    public void printsAReceiptThroughItsFrames() throws Exception {
        PosnetThermalDriverTest.sellBreadForCash(printer, cashier);

        List<String> frames = device.getFrames();
        assertEquals("0$h", frames.get(0));
        assertTrue(frames.get(1), frames.get(1).startsWith("1$lChleb "));
        assertTrue(frames.get(1), frames.get(1).endsWith("\r2.000\rA/3.50/7.00/"));
        // one line under the receipt (its system number), cash paid: flags 1 (lines), 0, 0, 0, cash
        assertEquals("1;0;0;0;1;0;0;0;0;0;1$x1 Jan Kowalski\r#S-7\r\r\r\r\r\r\r\r\r7.00/0.00/7.00/0.00/0.00/0.00/0.00/0.00/0.00/",
                frames.get(2));
        assertTrue(!printer.isReceiptOpen());
    }

    @Test
    public void printsTheDailyReport() throws Exception {
        printer.printDailyReport(null, cashier, "1");

        Calendar today = Calendar.getInstance();
        String report = String.format("1;%d;%d;%d#r", today.get(Calendar.YEAR) % 100, today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH));
        assertTrue(device.getFrames().toString(), device.getFrames().contains(report));
    }
}

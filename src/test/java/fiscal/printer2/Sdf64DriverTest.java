package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        printer = PosnetThermalDriverTest.open("NovitusSDF64", device.getAddress());
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    @Test
    public void logsInSetsUpAndPrintsAReceipt() throws Exception {
        PosnetThermalDriverTest.sellBreadForCash(printer, cashier);

        List<String> frames = device.getFrames();
        assertEquals("6#padministrator\r0\radmin\r", frames.get(0));
        assertTrue(frames.toString(), frames.contains("0$r"));
        assertTrue(frames.toString(), frames.contains("3$i"));
        int begin = frames.indexOf("0$h");
        assertTrue(frames.toString(), begin > 0);
        assertEquals("1$lChleb\r2\rA/3.50/7.00/", frames.get(begin + 1));
        assertTrue(frames.toString(), frames.get(begin + 2).startsWith("1;0;0;0$e"));
        assertEquals(1, printer.getFiscalReport(3).getReceiptCount());
    }

    @Test
    public void printsItsCashSlipLines() throws Exception {
        PosnetThermalDriverTest.printCashInAndOut(printer, cashier);

        List<String> frames = device.getFrames();
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.startsWith("200;1;0;0;0;0;0$wKasjer:") && f.endsWith("Jan Kowalski\r")));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.startsWith("200;1;0;0;0;0;0$w") && f.endsWith(" 100.00 PLN\r")));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.startsWith("200;1;0;0;0;0;0$w") && f.endsWith(" 40.00 PLN\r")));
    }
}

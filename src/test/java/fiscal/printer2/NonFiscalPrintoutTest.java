package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import item.OrderException;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.PosnetThermalStandIn;

/**
 * The non-fiscal printout primitives of FiscalPrinterBase (printTextLine, sendRawLine,
 * printBlankLines: "$w" lines) through the Bono LAN driver, built by PrinterFactory as the app
 * builds it, against the Posnet-Thermal stand-in over TCP on 127.0.0.1.
 */
public class NonFiscalPrintoutTest {

    private PosnetThermalStandIn device;
    private FiscalPrinter printer;

    @Before
    public void connect() throws Exception {
        device = new PosnetThermalStandIn();
        printer = PosnetThermalDriverTest.open("AldelinBonoLAN_a", device.getAddress());
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    @Test
    public void theOrderNumberSlipGoesOutAsPrintoutLines() throws Exception {
        printer.notifyItemChanged(1234, "jan", "5");

        List<String> frames = device.getFrames();
        // header 200, bold and centred title (its 'Ó' in Mazovia, 0xA3), then blank lines, the table line and the number
        assertEquals("200;0;1;0;0;1;0$wNUMER ZAM\u00a3WIENIA\r", frames.get(0));
        assertTrue(frames.toString(), frames.contains("200;0;0;0;0;0;0$w\r"));
        assertTrue(frames.toString(), frames.contains("200;0;0;0;0;0;0$wNumer stolika:" + String.format("%24s", "5") + "\r"));
        assertEquals("200;0;0;0;0;0;0$wNumer: " + String.format("%31s", "1234") + "\r", frames.get(frames.size() - 1));
    }

    @Test
    public void aLineThePrinterRefusesFailsTheSlip() throws Exception {
        device.failNext(3);
        try {
            printer.notifyItemChanged(7, "jan", "");
            fail("the printer refused the first line");
        } catch (OrderException expected) {
            assertTrue(expected.getCause() instanceof PrinterException);
        }
    }
}

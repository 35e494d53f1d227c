package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.report.PrefStore;
import app.report.ReportException;
import comm.CommFactory;
import item.OrderException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.PosnetThermalStandIn;

/**
 * The non-fiscal printout primitives of FiscalPrinterBase (printTextLine, sendRawLine,
 * printBlankLines: "$w" lines) through the Bono LAN driver, built by PrinterFactory as the app
 * builds it, against the Posnet-Thermal stand-in over TCP on 127.0.0.1. Waits in src/test/pending
 * until the FiscalPrinter API and its factory are in the build.
 */
public class NonFiscalPrintoutTest {

    private PosnetThermalStandIn device;
    private FiscalPrinter printer;

    @Before
    public void connect() throws Exception {
        device = new PosnetThermalStandIn();
        MapPrefs prefs = new MapPrefs();
        prefs.putString("Port", device.getAddress());
        printer = PrinterFactory.createPrinter("AldelinBonoLAN_a", prefs, prefs, io.printer.connection.Loggers.createConsole(),
                CommFactory.createClient(), false, null, false, null, false, null);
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
        // header 200, bold and centred title, then blank lines, the table line and the number
        assertEquals("200;0;1;0;0;1;0$wNUMER ZAM\u00d3WIENIA\r", frames.get(0));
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

    /** Settings section held in a map. */}

package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.PosnetThermalStandIn;

/**
 * The Emar Printo Line driver (AldelinPrinterDriver, factory name "EmarPrintoLine"; Emar Tempo 3,
 * its base BasePrinterDriver, prints as the Posnet-Thermal base) against the Posnet-Thermal
 * stand-in over TCP on 127.0.0.1 (Port setting "host;port"), called as the sale path calls it: the
 * receipt closes with its "$y" frame (flags, cashier, system number, total and the cash form) and
 * the lines under it ("$z"); its own cash in/out slips go out as "$w" form lines.
 */
public class EmarDriverTest {

    private PosnetThermalStandIn device;
    private FiscalPrinter printer;
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Before
    public void connect() throws Exception {
        device = new PosnetThermalStandIn();
        printer = PosnetThermalDriverTest.open("EmarPrintoLine", device.getAddress());
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    @Test
    public void closesTheReceiptWithItsOwnFrames() throws Exception {
        PosnetThermalDriverTest.sellBreadForCash(printer, cashier);

        List<String> frames = device.getFrames();
        assertEquals("0$h", frames.get(0));
        assertEquals("1$lChleb\r2\rA/3.50/7.00/", frames.get(1));
        // the close: its flags, then cashier, system number and the total / cash paid values
        assertEquals("0;3;0;0;0;1;1;1;0;0;1;0$y1\rJan Kowalski\rS-7\r\r\r\r\r\r7.00/0.00/0.00/7.00/0.00/0.00/0.00/", frames.get(2));
        assertEquals("12$z", frames.get(3));
        assertEquals("28;0$z", frames.get(4));
        assertTrue(!printer.isReceiptOpen());
    }

    @Test
    public void printsItsCashSlipLines() throws Exception {
        PosnetThermalDriverTest.printCashInAndOut(printer, cashier);

        List<String> frames = device.getFrames();
        assertTrue(frames.toString(), frames.contains("18;0;0;0;0;0;0$w01\rWPLATA 100.00 PLN\r\r"));
        assertTrue(frames.toString(), frames.contains("18;0;0;0;0;0;0$w01\rWYPLATA 40.00 PLN\r\r"));
        assertTrue(frames.toString(), frames.contains("18;0;0;0;0;0;0$w\rKasjer: jan\r\r"));
    }
}


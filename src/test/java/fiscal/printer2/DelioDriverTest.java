package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.PosnetThermalStandIn;

/**
 * The Novitus Delio 300 SP05 driver (ReceiptPrinter, factory name "NovitusDelio300SP05", on the
 * Aldelin Quarto driver) against the Posnet-Thermal stand-in over TCP on 127.0.0.1 (Port setting
 * "host;port"), called as the sale path calls it: the receipt closes with its "$y" frame naming the
 * payment form, then one "$b" line per payment form and the lines under it ("28;0$z").
 */
public class DelioDriverTest {

    private PosnetThermalStandIn device;
    private FiscalPrinter printer;
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Before
    public void connect() throws Exception {
        device = new PosnetThermalStandIn();
        printer = PosnetThermalDriverTest.open("NovitusDelio300SP05", device.getAddress());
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
        String close = frames.get(2);
        assertTrue(close, close.startsWith("0;3;0;0;0;0;0;1;1;0;1;0;0$y1\rJan Kowalski\rS-7\r"));
        assertTrue(close, close.endsWith("7.00/7.00/0.00/7.00/7.00/0.00/"));
        assertEquals("1;0$b7.00/Gotowka\r", frames.get(3));
        assertEquals("28;0$z", frames.get(4));
        assertTrue(!printer.isReceiptOpen());
    }
}


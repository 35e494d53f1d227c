package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.PosnetThermalStandIn;

/**
 * The Aldelin Quarto driver (AldelinQuartoPrinter, factory names "AldelinQuarto", "_a".."_e"; the
 * Delio 300 SP01 driver AldelinReceiptPrinter closes through it) against the Posnet-Thermal
 * stand-in over TCP on 127.0.0.1 (Port setting "host;port"), called as the sale path calls it: the
 * receipt closes with its "$y" frame (flags, cashier, system number, total, paid). (Its daily
 * report goes out too, then waits 30 s on the status query whose command is lost: not run here.)
 */
public class QuartoDriverTest {

    private PosnetThermalStandIn device;
    private FiscalPrinter printer;
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Before
    public void connect() throws Exception {
        device = new PosnetThermalStandIn();
        printer = PosnetThermalDriverTest.open("AldelinQuarto", device.getAddress());
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    @Test
    public void closesTheReceiptWithItsOwnFrame() throws Exception {
        PosnetThermalDriverTest.sellBreadForCash(printer, cashier);

        List<String> frames = device.getFrames();
        assertEquals("0$h", frames.get(0));
        assertEquals("1$lChleb\r2\rA/3.50/7.00/", frames.get(1));
        String close = frames.get(2);
        assertTrue(close, close.startsWith("0;3;0;0;0;0;0;1;0;0;1;0$y1\r"));
        assertTrue(close, close.endsWith("\rS-7\r7.00/7.00/0.00/7.00/0.00/"));
        assertTrue(!printer.isReceiptOpen());
    }
}

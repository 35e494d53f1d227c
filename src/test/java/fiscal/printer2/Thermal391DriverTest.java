package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.PosnetThermalStandIn;

/**
 * The Thermal 391 driver (ThermalFiscalPrinter, factory name "Thermal391") against the
 * Posnet-Thermal stand-in over TCP on 127.0.0.1 (Port setting "host;port"), called as the sale path
 * calls it: the receipt closes with its own "$x" frame (payment-form flags, system number, total
 * and the forms in the printer's slot order: cash first).
 */
public class Thermal391DriverTest {

    private PosnetThermalStandIn device;
    private FiscalPrinter printer;
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Before
    public void connect() throws Exception {
        device = new PosnetThermalStandIn();
        printer = PosnetThermalDriverTest.open("Thermal391", device.getAddress());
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
        assertTrue(close, close.startsWith("1;0;0;0;1;0;0;0;0;0;1$x"));
        assertTrue(close, close.contains("Nr systemowyS-7\r"));
        assertTrue(close, close.endsWith("7.00/0.00/7.00/0.00/0.00/0.00/0.00/0.00/0.00/"));
        assertEquals(3, frames.size());
        assertTrue(!printer.isReceiptOpen());
    }
}


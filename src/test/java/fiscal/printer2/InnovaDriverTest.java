package fiscal.printer2;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.PosnetThermalStandIn;

/**
 * The Innova DF1 driver (DocumentPrinterBase, factory name "InnovaDF1"; the DF1_b driver
 * InnovaDF1BPrinter is built on it) against the Posnet-Thermal stand-in over TCP on 127.0.0.1
 * (Port setting "host;port"): a VAT invoice as the sale path begins it (payment form, buyer
 * address and NIP in the "$h" header), its line and its close.
 */
public class InnovaDriverTest {

    private PosnetThermalStandIn device;
    private FiscalPrinter printer;
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Before
    public void connect() throws Exception {
        device = new PosnetThermalStandIn();
        printer = PosnetThermalDriverTest.open("InnovaDF1", device.getAddress());
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    @Test
    public void printsAnInvoiceForTheBuyer() throws Exception {
        PosnetThermalDriverTest.invoiceBreadForCash(printer, cashier);

        List<String> frames = device.getFrames();
        assertEquals("0;0;1;0;0;0;0$hGotowka\rFirma Sp. z o.o.\rProsta 1\rWarszawa 00-001\r5250001009\r", frames.get(0));
        assertEquals("1$lChleb\r2\rA/3.50/7.00/", frames.get(1));
        assertEquals("1;0;0;0$e001\r7.00/7.00/", frames.get(2));
        assertEquals(3, frames.size());
    }
}

package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.ElzabStandIn;

/**
 * The Elzab family (ElzabOmega14Printer and the Mera drivers on DataExchange) against its stand-in
 * over TCP on 127.0.0.1, built by PrinterFactory from the model name "ElzabMera301" and the Port
 * setting "host;port".
 */
public class ElzabDriverTest {

    private ElzabStandIn device;
    private FiscalPrinter printer;
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Before
    public void connect() throws Exception {
        device = new ElzabStandIn();
        printer = PosnetThermalDriverTest.open("ElzabMera301", device.getAddress());
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    @Test
    public void printsAFiscalReceiptThroughItsCommands() throws Exception {
        PosnetThermalDriverTest.sellBreadForCash(printer, cashier);

        List<String> commands = device.getCommands();
        int open = commands.indexOf("21:");
        assertTrue(commands.toString(), open >= 0);
        String item = commands.get(open + 1);
        assertTrue(item, item.startsWith("06: Chleb"));
        // 23 % is the printer's first VAT rate: the line carries ESC '1' before its total (7.00 = 700)
        assertTrue(item, item.endsWith("\u001b1\u00bc\u0002\u0000\u0000"));
        assertTrue(commands.toString(), commands.get(open + 2).startsWith("07:"));
        assertEquals("24:", commands.get(commands.size() - 1));
        assertEquals(1, printer.getFiscalReport(1).getReceiptCount());
    }

    @Test
    public void printsTheCashSlipsAndTheDailyReport() throws Exception {
        PosnetThermalDriverTest.printCashSlipsAndDailyReport(printer, cashier);

        List<String> commands = device.getCommands();
        assertTrue(commands.toString(), commands.stream().anyMatch(c -> c.startsWith("73:2020") && c.contains("100.00")));
        assertTrue(commands.toString(), commands.stream().anyMatch(c -> c.startsWith("73:3020") && c.contains("40.00")));
        assertTrue(commands.toString(), commands.contains("25:"));
    }
}

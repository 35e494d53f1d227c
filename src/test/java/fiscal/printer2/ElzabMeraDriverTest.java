package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.ElzabStandIn;

/**
 * The Elzab Mera 302 driver (ReceiptPrinter2, factory name "ElzabMera302"; its subclasses drive
 * the Mera EFV 201 and Mera 401) against the Elzab stand-in over TCP on 127.0.0.1 (Port setting
 * "host;port"), called as the sale path calls it: its own sale line command (0x05, the line with
 * its price), its own cash in/out printouts and the daily report; and the Mera EFV 201's VAT
 * invoice (InvoicePrinter: the header 0x4D, the buyer block 0x4E and its NIP 0x4F before the lines).
 */
public class ElzabMeraDriverTest {

    private ElzabStandIn device;
    private FiscalPrinter printer;
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Before
    public void connect() throws Exception {
        connect("ElzabMera302");
    }

    private void connect(String model) throws Exception {
        if (printer != null)
            disconnect();
        device = new ElzabStandIn();
        printer = PosnetThermalDriverTest.open(model, device.getAddress());
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    @Test
    public void printsAFiscalReceiptWithItsSaleLines() throws Exception {
        PosnetThermalDriverTest.sellBreadForCash(printer, cashier);

        List<String> commands = device.getCommands();
        int open = commands.indexOf("21:");
        assertTrue(commands.toString(), open >= 0);
        // the line with its price: name, quantity 2.000 (2000), unit, price 3.50 (350), then the
        // printer's symbol of 23 % (ESC '1') and the value 7.00 (700)
        String item = commands.get(open + 1);
        assertTrue(item, item.startsWith("05: Chleb"));
        assertTrue(item, item.contains("0\u00d0\u0007\u0000\u0000\u0003szt \u005e\u0001\u0000\u0000"));
        assertTrue(item, item.endsWith("\u001b1\u00bc\u0002\u0000\u0000"));
        assertEquals("07:\u00bc\u0002\u0000\u0000", commands.get(open + 2));
        assertTrue(commands.get(open + 3), commands.get(open + 3).startsWith("81:1GOTOWKA"));
        assertEquals("24:", commands.get(commands.size() - 1));
        assertEquals(1, printer.getFiscalReport(1).getReceiptCount());
    }

    @Test
    public void printsItsCashSlipsAndTheDailyReport() throws Exception {
        PosnetThermalDriverTest.printCashInAndOut(printer, cashier);
        printer.printDailyReport(null, cashier, "1");

        List<String> commands = device.getCommands();
        assertTrue(commands.toString(), commands.stream().anyMatch(c -> c.startsWith("73:") && c.contains("WPLATA 100.00 PLN")));
        assertTrue(commands.toString(), commands.stream().anyMatch(c -> c.startsWith("73:") && c.contains("WYPLATA 40.00 PLN")));
        assertEquals("25:", commands.get(commands.size() - 1));
    }

    @Test
    public void theMeraEfvPrintsAnInvoiceForTheBuyer() throws Exception {
        connect("ElzabMeraEFV201");
        PosnetThermalDriverTest.invoiceBreadForCash(printer, cashier);

        List<String> commands = device.getCommands();
        int header = commands.stream().filter(c -> c.startsWith("4D:")).findFirst().map(commands::indexOf).orElse(-1);
        assertTrue(commands.toString(), header >= 0);
        // six buyer lines of 40 characters: name, street, postcode and city, then blank ones
        String block = commands.get(header + 1);
        assertEquals(3 + 240, block.length());
        assertEquals(String.format("4E:%-40s%-40s%-40s", "Firma Sp. z o.o.", "Prosta 1", "00-001 Warszawa"), block.substring(0, 123));
        assertEquals("4F:5250001009   ", commands.get(header + 2));
        assertTrue(commands.get(header + 3), commands.get(header + 3).startsWith("05: Chleb"));
        assertEquals("24:", commands.get(commands.size() - 1));
    }
}

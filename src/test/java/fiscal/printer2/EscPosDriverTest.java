package fiscal.printer2;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.EscPosStandIn;

/**
 * The ESC/POS receipt printer's driver (FiscalPrinterEscPosPrinter, factory name
 * "FiscalPrinterEscPos") against a network printer stand-in over TCP on 127.0.0.1 (Port setting
 * "host;port"), called as the sale path calls it: the bill with its line and total, and the cash
 * in/out receipts the driver prints itself, with their texts from the printer message bundle.
 */
public class EscPosDriverTest {

    private EscPosStandIn device;
    private FiscalPrinter printer;
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Before
    public void connect() throws Exception {
        device = new EscPosStandIn();
        printer = PosnetThermalDriverTest.open("FiscalPrinterEscPos", device.getAddress());
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    /** What the printer received, once it holds the given text (the bytes come over TCP). */
    private String printedWith(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !device.getText().contains(text); i++)
            Thread.sleep(20);
        return device.getText();
    }

    @Test
    public void printsTheBillWithItsLineAndTotal() throws Exception {
        PosnetThermalDriverTest.sellBreadForCash(printer, cashier);

        String printed = printedWith("DO ZAPLATY");
        assertTrue(printed, printed.startsWith("\u001b@"));
        assertTrue(printed, printed.contains("RACHUNEK"));
        assertTrue(printed, printed.contains("Jan Kowalski"));
        assertTrue(printed, printed.contains("2.00 szt x 3.50 = 7.00"));
        assertTrue(printed, printed.contains("7.00"));
        assertTrue(printed, !printed.contains("TFiscalPrinterEscPos"));
    }

    @Test
    public void printsItsCashInAndOutReceipts() throws Exception {
        PosnetThermalDriverTest.printCashInAndOut(printer, cashier);

        String printed = printedWith("40.00 PLN");
        // the double-size titles wrap onto two lines
        int deposit = printed.indexOf("POKWITOWANIE\nWPLATY");
        int withdrawal = printed.indexOf("POKWITOWANIE\nWYPLATY");
        assertTrue(printed, deposit >= 0 && withdrawal > deposit);
        assertTrue(printed, printed.indexOf("100.00 PLN", deposit) < withdrawal);
        assertTrue(printed, printed.indexOf("40.00 PLN", withdrawal) > withdrawal);
    }
}

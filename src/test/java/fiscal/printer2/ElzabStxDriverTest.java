package fiscal.printer2;

import static org.junit.Assert.assertTrue;

import decimal.Amounts;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.ElzabStxStandIn;

/**
 * The Elzab STX family (ElzabStxFiscalPrinter and its codec ReceiptFormatter) against its stand-in
 * over TCP on 127.0.0.1, built by PrinterFactory from the model name "ElzabSTX" and the Port
 * setting "host;port": a non-fiscal printout and a cash-out slip go out as STX frames, one per
 * printout line, each line laid out by the codec (style digits, then the text in 42 columns).
 */
public class ElzabStxDriverTest {

    private ElzabStxStandIn device;
    private FiscalPrinter printer;
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Before
    public void connect() throws Exception {
        device = new ElzabStxStandIn();
        printer = PosnetThermalDriverTest.open("ElzabSTX", device.getAddress());
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    @Test
    public void printsNonFiscalLinesAsFramesOfTheCodec() throws Exception {
        printer.printNonFiscalItems(null, new PrintLine[] { new PrintLine("Zamowienie 12", true, false, true),
                new PrintLine("Stolik 4", false, false, false) });

        List<String> frames = device.getFrames();
        // bold + centered, then plain: the codec's style digits before the text
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.endsWith("101Zamowienie 12")));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.endsWith("000Stolik 4")));
    }

    @Test
    public void printsTheCashOutSlip() throws Exception {
        FiscalPrinter.Payment cash = PrinterFactory.createSession("GOT", "Gotowka", "PLN", true, Amounts.fromInt(100),
                Amounts.fromInt(100), Amounts.fromInt(100));
        printer.printSale(cashier, "7", "", "", new FiscalPrinter.Payment[] { cash });

        List<String> frames = device.getFrames();
        // label on the left, value right-aligned in the 42-column line
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.contains("000Kasa:") && f.endsWith(" 7")));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.endsWith(" 100.00 PLN")));
    }
}

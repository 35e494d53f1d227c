package fiscal.printer2;

import static org.junit.Assert.assertTrue;

import app.connection.Channel2;
import app.connection.ChannelFactory;
import app.remote.ResourceServer;
import app.remote.ResourceServerFactory;
import app.version.Versions;
import decimal.Amounts;
import fiscal.printer.FiscalPrinters;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Printer sharing: a RemoteFiscalPrinter sends a receipt over TCP on 127.0.0.1 to the resource
 * server, where FiscalCommandHandler (with FiscalDataMapper) replays it on the shared console
 * printer. Both printers are made by PrinterFactory as the settings make them. Robolectric: the
 * resource protocol writes its messages with android.util.Xml.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteFiscalPrinterTest {

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private PrintStream saved;

    @Before
    public void captureConsole() {
        saved = System.out;
        System.setOut(new PrintStream(console, true));
    }

    @After
    public void restoreConsole() {
        System.setOut(saved);
    }

    @Test
    public void aReceiptSentToTheSharedPrinterIsPrintedThere() throws Exception {
        AppLogger logger = Loggers.createConsole();
        MapPrefs prefs = new MapPrefs();
        int port = freePort();

        ResourceServer server = ResourceServerFactory.create(logger, port, Versions.defaultVersion(), false, 0, false, 0, false);
        try {
            FiscalPrinter shared = PrinterFactory.createPrinter("SpoofFiscalPrinter", prefs, prefs, logger, null, false, null,
                    false, null, false, null);
            server.addResource(FiscalPrinters.createPrinter("FP", shared));

            Channel2 channel = ChannelFactory.createChannel("127.0.0.1", port, "FP", "FiscalPrinter", "kasa 2",
                    Versions.defaultVersion(), logger, 10000, false, false, false);
            FiscalPrinter remote = PrinterFactory.createPrinter("RemoteFiscalPrinter", prefs, prefs, logger, null, false,
                    FiscalPrinters.createConnection(channel), false, null, false, null);

            FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");
            FiscalPrinter.Receipt receipt = remote.beginTransaction(cashier, "2", "S-9", true, null, null, "12");
            remote.printItem(receipt, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false),
                    Amounts.fromInt(2), Amounts.fromDecimal(new BigDecimal("3.50")),
                    new Discount(0, BigDecimal.ZERO), new String[0], "", false);
            remote.finishReceipt(receipt, Amounts.fromDecimal(new BigDecimal("7.00")), new Discount(0, BigDecimal.ZERO),
                    new FiscalPrinter.SaleItem[0], new FiscalPrinter.AdditionalInfo[0]);

            String out = console.toString("UTF-8");
            assertTrue(out, out.contains("[RECEIPT BEGIN]"));
            assertTrue(out, out.contains("Chleb"));
            assertTrue(out, out.contains("[RECEIPT END]"));
            channel.close();
        } finally {
            server.close();
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

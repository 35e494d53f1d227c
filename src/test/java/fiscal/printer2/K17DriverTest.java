package fiscal.printer2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.db.result.MapStruct;
import comm.CommFactory;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.PosnetThermalStandIn;

/**
 * The K17 printer's driver (FiscalPrinterDriver, factory name "AldelinK17") against the
 * Posnet-Thermal stand-in in its K17 mode (frames closed by the four-digit rotating checksum) over
 * TCP on 127.0.0.1, the printer made by PrinterFactory from the model name and the Port setting
 * "host;port", called as the sale path calls it (main FiscalReceiptPrinter): a receipt paid in
 * cash, the cash in/out slips the driver prints itself, the daily report; the receipt QR text of
 * the maintenance menu as the receipt's number, and the invoice document (queryStatus).
 */
public class K17DriverTest {

    private PosnetThermalStandIn device;
    private FiscalPrinter printer;
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Before
    public void connect() throws Exception {
        device = new PosnetThermalStandIn(true);
        printer = PosnetThermalDriverTest.open("AldelinK17", device.getAddress());
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    @Test
    public void printsAFiscalReceiptThroughItsFrames() throws Exception {
        PosnetThermalDriverTest.sellBreadForCash(printer, cashier);

        List<String> frames = device.getFrames();
        int begin = frames.indexOf("0$h");
        assertTrue(frames.toString(), begin >= 0);
        // sale line 1 (not a void), the name with its VAT letter, the quantity and unit, then
        // the value columns price/total
        String item = frames.get(begin + 1);
        assertTrue(item, item.startsWith("1;0;0;0$lChleb "));
        assertTrue(item, item.contains("\r2 szt\r"));
        assertTrue(item, item.endsWith("/3.50/7.00/"));
        // the close: the cashier, the system number, the total and the cash paid
        String close = frames.get(frames.size() - 1);
        assertTrue(close, close.contains("$y"));
        assertTrue(close, close.contains("\rJan Kowalski\rS-7\r7.00/7.00/"));
        assertFalse(printer.isReceiptOpen());
    }

    @Test
    public void printsItsCashSlipsAndTheDailyReport() throws Exception {
        PosnetThermalDriverTest.printCashInAndOut(printer, cashier);
        printer.printDailyReport(null, cashier, "1");

        List<String> frames = device.getFrames();
        // the driver's own slips, printed line by line ("$w") under a bold title
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.endsWith("$wWPLATA\r")));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.contains("$wWplata srodkow") && f.endsWith(" 100.00 PLN\r")));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.endsWith("$wWYPLATA\r")));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.contains("$wWyplata srodkow") && f.endsWith(" 40.00 PLN\r")));
        // the daily report for the printer's date
        Calendar today = Calendar.getInstance();
        String report = String.format("1;%d;%d;%d#r", today.get(Calendar.YEAR) % 100, today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH));
        assertTrue(frames.toString(), frames.contains(report));
    }

    @Test
    public void theReceiptQrTextSetInTheMaintenanceMenuIsTheReceiptsNumber() throws Exception {
        // the maintenance menu's receipt QR dialog: FiscalPrinter/PrintQR on, QRCode with the system number's mark
        MapPrefs prefs = new MapPrefs();
        prefs.putString("Port", device.getAddress());
        prefs.putBoolean("PrintQR", true);
        prefs.putString("QRCode", "eparagon.pl/@systemNo");
        printer.closeConnection();
        printer = PrinterFactory.createPrinter("AldelinK17", prefs, prefs, io.printer.connection.Loggers.createConsole(),
                CommFactory.createClient(), false, null, false, null, false, null);
        PosnetThermalDriverTest.sellBreadForCash(printer, cashier);

        List<String> frames = device.getFrames();
        String close = frames.get(frames.size() - 1);
        assertTrue(close, close.contains("$y") && close.contains("\rJan Kowalski\r@eparagon.pl/S-7\r"));
    }

    @Test
    public void anInvoicePrintsItsPaymentDate() throws Exception {
        // the invoice document as the shared printer's vatInvoice command hands it on, due on 2026-12-29
        MapStruct data = ElzabStxDriverTest.invoiceData();
        data.putDate("PaymentDate", new java.util.GregorianCalendar(2026, Calendar.DECEMBER, 29).getTime());
        printer.queryStatus(FiscalDataMapper.parseReceipt(data), new FiscalPrinter.SaleItem[0], false);

        List<String> frames = device.getFrames();
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.contains("Termin p") && f.endsWith(" 29-12-2026\r")));
    }
}

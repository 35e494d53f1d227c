package fiscal.printer2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pl.com.galnolix.android.andropos.AppStartTest;
import pl.com.galnolix.android.andropos.activities.reports.ProductListReportData;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.fiscal.ElzabStxStandIn;

/**
 * The report screens' printout (TAppAndroPos.getReportPrinter(): the fiscal printer document):
 * the product list's data source laid out in its report layout (res/raw/products_report) and
 * printed as a non-fiscal printout of the fiscal printer (the spoof printer; Elzab STX against its
 * stand-in on 127.0.0.1); the progress dialog's Checkable (ready = the dialog was closed) stops the printout.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportPrinterTest {

    private TAppAndroPos app;

    @Before
    public void start() {
        app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        app.initModules(AppStartTest.QUIET, null, true, false);
    }

    private ProductListReportData twoProducts() {
        MatrixCursor c = new MatrixCursor(new String[] { "Name", "Price1", "ProductType", "StockAmount",
                "Barcode_DefaultBarcode", "VatRateId", "UnitNameId" });
        c.addRow(new Object[] { "Chleb", "4.50", "0", "10", "5900001", 0, 0 });
        c.addRow(new Object[] { "Mleko", "3.20", "0", "7", "5900002", 0, 0 });
        return new ProductListReportData(c, false);
    }

    @Test
    public void theProductListPrintsItsLayoutRowByRow() throws Exception {
        // the app's spoof printer (its printout goes to standard output), wrapped as PrinterFactory wraps drivers
        FiscalListener reports = new ReportPrinter(SpoofFiscalPrinterTest.spoofPrinter(), app.getTemplateSource());
        PrintStream saved = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true, "UTF-8"));
        try {
            reports.printReport(twoProducts(), null);
        } finally {
            System.setOut(saved);
        }

        List<String> frames = List.of(console.toString("UTF-8").split("\\R"));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.contains("Lista towar")));
        String first = frames.stream().filter(f -> f.contains("Chleb")).findFirst().orElse("");
        assertTrue(frames.toString(), first.matches(".*1 +Chleb +.* 4\\.50$"));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.matches(".*2 +Mleko +.* 3\\.20$")));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.matches("Liczba.* +2$")));
        assertFalse(frames.toString(), frames.stream().anyMatch(f -> f.contains("@T")));
    }

    @Test
    public void aClosedProgressDialogStopsThePrintout() throws Exception {
        // a driver that checks before each line (Elzab STX)
        try (ElzabStxStandIn elzab = new ElzabStxStandIn()) {
            FiscalPrinter stx = PosnetThermalDriverTest.open("ElzabSTX", elzab.getAddress());
            FiscalListener reports = new ReportPrinter(stx, app.getTemplateSource());

            reports.printReport(twoProducts(), () -> true);
            stx.closeConnection();

            List<String> frames = elzab.getFrames();
            assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.contains("WYDRUK ANULOWANY")));
            // no line of the report went out (plain text lines carry the style digits 000)
            assertFalse(frames.toString(), frames.stream().anyMatch(f -> f.contains("000")));
        }
    }
}

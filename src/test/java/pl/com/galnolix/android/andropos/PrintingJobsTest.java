package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import app.buttons.SaleButton;
import app.db.PosDatabase;
import app.filter.Filter;
import app.filter.ProductFilter;
import fiscal.text.StringUtils;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.FragmentPreferences;
import pl.com.galnolix.android.andropos.activities.FragmentPreferencesTest;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportProductSales;
import pl.com.galnolix.android.andropos.commonui.TTextPrintersPreference;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.fiscal.EscPosStandIn;
import stubs.fiscal.PosnetThermalStandIn;
import stubs.printer.TextPrinterStandIn;

/**
 * Non-fiscal printing jobs from the screens that start them: a frozen receipt's kitchen order on
 * the text printer the settings name (OrderPrinters: freeze mode, text printers; TextPrinter1 on a
 * stand-in printer on 127.0.0.1), the text printers' settings test page (UTF8 code page), and the product sales
 * report's layout printed on the fiscal printer (ESC/POS, on a stand-in; a Posnet-family printer in
 * its code page), and the PDFs of a receipt
 * and an invoice written from their details' keys and opened in the app's preview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PrintingJobsTest {

    private ActivityController<ActivitySale> screen;

    @After
    public void closeScreen() throws Exception {
        if (screen == null) return;
        screen.pause().stop().destroy();
        TAppAndroPos.getInstance().getOrderPrintService().dispose();
        new GastroSaleScreenTest().letSoundsEnd();
    }

    @Test
    public void freezingAReceiptPrintsTheKitchenOrderOnTheTextPrinter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(app);
        try (TextPrinterStandIn kitchen = new TextPrinterStandIn()) {
            KitchenOrdersTest.kitchenPrinter("ReceiptFreeze", kitchen);
            screen = GastroSaleScreenTest.openSale(saleIntent);
            ActivitySale sale = screen.get();
            GastroSaleScreenTest.editor(sale).addItemByCode("5900000000017");
            GastroSaleScreenTest.idle();
            sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_FreezeReceipt, "");
            GastroSaleScreenTest.waitFor(() -> GastroSaleScreenTest.editor(sale).getItemCount() == 0);

            assertTrue(kitchen.waitFor("Chleb pszenny", 20000));
            String ticket = kitchen.getText();
            assertTrue(ticket, ticket.contains("ZLECENIE"));
            // the order number the receipt takes from the kitchen-order numbering (first: 1)
            assertTrue(ticket, ticket.contains("ZAMOWIENIE: 1 "));
            assertTrue(ticket, ticket.contains("Chleb pszenny              1.000\n"));
        }
    }

    /** The devices page's text printers: one added on TCP/IP, its test key prints the test page, OK saves it. */
    @Test
    public void textPrinterAddedInTheSettingsPrintsItsTestPage() throws Exception {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        try (TextPrinterStandIn device = new TextPrinterStandIn()) {
            FragmentPreferences page = FragmentPreferencesTest.openPage(app, "devices");
            TTextPrintersPreference printers = (TTextPrintersPreference) page.findPreference("TextPrinters/DeviceParameters");
            printers.performClick(page.getPreferenceScreen());
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) printers.getDialog();
            dialog.findViewById(R.id.btnAdd).performClick();
            ListView list = dialog.findViewById(R.id.lv_printerList);
            assertEquals(1, list.getAdapter().getCount());

            View row = list.getAdapter().getView(0, null, list);
            ((Spinner) row.findViewById(R.id.spConnType)).setSelection(1);
            ((EditText) row.findViewById(R.id.etEthernetIP)).setText("127.0.0.1");
            ((EditText) row.findViewById(R.id.etEthernetPort)).setText(String.valueOf(device.getPort()));
            // the UTF8 code page: the test page's Polish letters go out as their UTF-8 bytes
            Spinner codePage = row.findViewById(R.id.sp_Charset);
            codePage.setSelection(java.util.Arrays.asList(app.getResources().getStringArray(R.array.list_printer_charset)).indexOf("UTF8"));
            row.findViewById(R.id.btnTest).performClick();
            assertTrue(device.waitFor("Strona: 1", 20000));
            assertTrue(device.getText(), device.getText().contains("WYDRUK TESTOWY"));
            String utf8 = new String("ąćęłńóśźż".getBytes(java.nio.charset.StandardCharsets.UTF_8), java.nio.charset.StandardCharsets.ISO_8859_1);
            assertTrue(device.getText(), device.getText().contains(utf8));

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("TCPIP:127.0.0.1;" + device.getPort(), app.basicSettings("TextPrinter1").readStringOr("Port", ""));
        }
    }

    /**
     * The product sales report's print key: its layout (res/raw/sale_report) filled from the sold
     * receipts and printed as a non-fiscal printout of the fiscal printer the settings name (the
     * ESC/POS printer on a stand-in on 127.0.0.1).
     */
    @Test
    public void productSalesReportPrintsItsLayoutOnTheFiscalPrinter() throws Exception {
        try (EscPosStandIn device = new EscPosStandIn()) {
            AppStartTest.fiscalPrinter("FiscalPrinterEscPos", device.getAddress());
            ReportScreensTest sold = new ReportScreensTest();
            sold.sellTwoReceipts();
            sold.menu.onBtnListProductsSales(null);
            ActivityReportProductSales report = Robolectric.buildActivity(ActivityReportProductSales.class,
                    shadowOf(sold.menu).getNextStartedActivity()).setup().get();
            ReportScreensTest.waitForRows(report.findViewById(R.id.acty_rl_lvItems), 1);
            int before = device.getText().length();

            report.onBtnPrint(null);
            for (int i = 0; i < 500 && !device.getText().substring(before).contains("Str"); i++)
                GastroSaleScreenTest.idle();
            String printout = device.getText().substring(before);
            assertTrue(printout, printout.contains("Raport sprzeda"));
            assertTrue(printout, printout.contains("Chleb"));
            // the value and the total whole on its 32-character line
            assertTrue(printout, printout.contains(" 10.50"));
            TAppAndroPos.getInstance().getFiscalPrinter().closeConnection();
        }
    }

    /**
     * The same report on a Posnet-family printer (Novitus SDF64, on the Posnet stand-in): its "$w"
     * lines carry the Polish letters in Mazovia, the printer's code page, though the layout's
     * engine encodes each line more than once ("sprzedaży", the butter's "Masło", not '?').
     */
    @Test
    public void productSalesReportGoesToAPosnetPrinterInItsCodePage() throws Exception {
        try (PosnetThermalStandIn device = PosnetThermalStandIn.withOptionalChecksum()) {
            AppStartTest.fiscalPrinter("NovitusSDF64", device.getAddress());
            ReportScreensTest sold = new ReportScreensTest();
            sold.sellTwoReceipts();
            PosDatabase db = TAppAndroPos.getInstance().getDatabase();
            sold.sell(db, db.queryJoined(new Filter[]{ProductFilter.ofId(2)}), "1", "7.99");
            sold.menu.onBtnListProductsSales(null);
            ActivityReportProductSales report = ListEditTest.started(ActivityReportProductSales.class);
            ReportScreensTest.waitForRows(report.findViewById(R.id.acty_rl_lvItems), 2);

            report.onBtnPrint(null);
            GastroSaleScreenTest.waitFor(() -> device.getFrames().stream().anyMatch(f -> f.contains("Str")));
            String printout = StringUtils.convert(String.join("\n", device.getFrames()), StringUtils.Encoding.MAZOVIA, StringUtils.Encoding.UTF8);
            assertTrue(printout, printout.contains("$w        Raport sprzedaży towarów"));
            assertTrue(printout, printout.contains(" Masło 200 g "));
            TAppAndroPos.getInstance().getFiscalPrinter().closeConnection();
        }
    }

    /** The last receipt's details (the sale screen's key): its PDF key writes the receipt's PDF and opens the app's preview on it. */
    @Test
    @Config(shadows = ReportResults2Test.PdfDocumentStandIn.class)
    public void lastReceiptsPdfKeyWritesThePdfThePreviewOpens() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        ActivitySale sale = screen.get();
        SalePaymentTest.sellBreadPaidWith(sale, "Gotówka");
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_LastReceipt, "");
        GastroSaleScreenTest.idle();
        androidx.fragment.app.DialogFragment details = (androidx.fragment.app.DialogFragment) sale.getSupportFragmentManager().findFragmentByTag("TAG_DIALOGRECEIPT");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        details.getDialog().findViewById(R.id.dlg_receipt_btnPrintToPdf).performClick();
        assertPreviewOfAPdfWritten();
    }

    /** An invoice's details (the sale menu's invoices browser): its PDF key writes the invoice's PDF and opens the app's preview on it. */
    @Test
    @Config(shadows = ReportResults2Test.PdfDocumentStandIn.class)
    public void invoicesPdfKeyWritesThePdfThePreviewOpens() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        InvoiceTest.unprintedInvoice();
        androidx.fragment.app.DialogFragment details = new InvoiceTest().invoiceDetails(screen.get());
        details.getDialog().findViewById(R.id.dlg_invoice_btnPrintToPdf).performClick();
        assertPreviewOfAPdfWritten();
    }

    /** The app's PDF preview started (no PDF viewer app here) on a file written in the files folder. */
    private static void assertPreviewOfAPdfWritten() throws Exception {
        Intent preview = AppStartTest.waitForStartedActivity(RuntimeEnvironment.getApplication());
        assertEquals(pl.com.galnolix.android.andropos.activities.ActivityPdfPreview.class.getName(), preview.getComponent().getClassName());
        android.net.Uri pdf = preview.getParcelableExtra("PDF");
        assertTrue(pdf.toString(), new java.io.File(RuntimeEnvironment.getApplication().getFilesDir().getPath() + pdf.getPath()).isFile());
    }
}

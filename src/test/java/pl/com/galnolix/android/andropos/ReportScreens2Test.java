package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.db.PosDatabase;
import app.filter.Filter;
import app.filter.ProductFilter;
import app.ui.AppContext;
import app.util.ResultCallback;
import pl.com.galnolix.android.andropos.activities.NumpadDialog;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListFiscalModulePrints;
import pl.com.galnolix.android.andropos.activities.lists.ActivityOperationsECopy;
import pl.com.galnolix.android.andropos.activities.lists.ActivityOperationsProtectedMemory;
import pl.com.galnolix.android.andropos.activities.reports.ActivityInvoiceList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityListProtectedMemoryBrowserByID;
import pl.com.galnolix.android.andropos.activities.reports.ActivityListProtectedMemoryBrowserByReport;
import pl.com.galnolix.android.andropos.activities.reports.ActivityListProtectedMemoryBrowserRecord;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReceiptList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportECopyPrints;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportPackagesSales;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportProductSales;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.fiscal.FiscalModuleStandIn;
import stubs.fiscal.UposFptStandIn;

/**
 * Further report screens, opened from the maintenance menu after ReportScreensTest's start (login,
 * two receipts sold): the e-copy and protected-memory screens read the fiscal module through the
 * app's reader (TAppAndroPos.getFiscalMemory()) on the port of the FiscalPrinter settings, here the
 * module stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ReportScreens2Test {
    private final ReportScreensTest base = new ReportScreensTest();
    private FiscalModuleStandIn module;

    @Before
    public void start() throws Exception {
        base.sellTwoReceipts();
        // a fiscal module holding 42 documents; the printer of the start stays the spoof printer (offline: BASIC reader)
        module = new FiscalModuleStandIn(42);
        AppContext.getSettings().writeString("FiscalPrinter", "Port", module.getAddress().replace("Port:", "TCPIP:"));
        AppContext.getSettings().flush();
    }

    @After
    public void stop() throws Exception {
        module.close();
    }

    @Test
    public void ecopyReportFromMemoryReadsTheRangeAndOrdersTheReport() throws Exception {
        base.menu.onBtnECopyPrints(null);
        ActivityReportECopyPrints screen = ListEditTest.started(ActivityReportECopyPrints.class);
        screen.onBtnReportFromMemory(null);
        Dialog dialog = ReportScreensTest.waitForDialog(screen).getDialog();
        // receipts (the first print type): the module's range of them fills the number fields
        assertEquals("1", ((EditText) dialog.findViewById(R.id.et_noFrom)).getText().toString());
        assertEquals("42", ((EditText) dialog.findViewById(R.id.et_noTo)).getText().toString());
        // by numbers, OK: the report is ordered and the reader waits until the module has done it
        ((Spinner) dialog.findViewById(R.id.s_printRange)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
        List<String> frames = waitForFrame("@ER");
        assertTrue(frames.toString(), frames.contains("@EI0/1/"));
        // selector 2 (numbers), receipts (1) from the cache memory (1), receipts 1..42
        assertTrue(frames.toString(), frames.contains("@ER2/1/1/\r1\r42\r\r\r"));
        // the dialog closes once the module has done it
        GastroSaleScreenTest.waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void ecopyOperationClosesTheMedia() throws Exception {
        base.menu.onBtnECopy(null);
        ActivityOperationsECopy screen = ListEditTest.started(ActivityOperationsECopy.class);
        screen.onBtnCloseMedia(null);
        // close (4) the internal medium (1)
        assertTrue(waitForFrame("@ET").contains("@ET1/4/"));
    }

    @Test
    public void protectedMemoryInfoShowsTheModulesCounters() throws Exception {
        try (UposFptStandIn printer = onlinePrinter()) {
            base.menu.onBtnProtectedMemory(null);
            ActivityOperationsProtectedMemory screen = ListEditTest.started(ActivityOperationsProtectedMemory.class);
            screen.onBtnInfo(null);
            List<String> rows = texts(ReportScreensTest.waitForDialog(screen).getDialog().getWindow().getDecorView());
            // the last JPK id (42 documents) and the documents still to send, as the module told them
            int last = rows.indexOf(app().getString(R.string.acty_protected_memory_operations_info_row_last_jpkid));
            assertEquals(rows.toString(), "42", rows.get(last + 1));
            int toSend = rows.indexOf(app().getString(R.string.acty_protected_memory_operations_info_row_to_send));
            assertEquals(rows.toString(), "42", rows.get(toSend + 1));
        }
    }

    @Test
    public void protectedMemoryBrowserListsTheDocumentsById() throws Exception {
        try (UposFptStandIn printer = onlinePrinter()) {
            base.menu.onBtnProtectedMemory(null);
            ActivityOperationsProtectedMemory hub = ListEditTest.started(ActivityOperationsProtectedMemory.class);
            hub.onBtnBrowserByID(null);
            ActivityListProtectedMemoryBrowserByID browser = ListEditTest.started(ActivityListProtectedMemoryBrowserByID.class);
            // the last id comes from the module; the last three documents
            assertEquals("42", ((EditText) browser.findViewById(R.id.acty_pl_etJPKEnd)).getText().toString());
            ((EditText) browser.findViewById(R.id.acty_pl_etJPKStart)).setText("40");
            browser.onBtnLoad(null);
            ListView list = browser.findViewById(R.id.acty_pl_lvPositions);
            ReportScreensTest.waitForRows(list, 3);
            View first = list.getAdapter().getView(0, null, list);
            assertEquals("40", ((TextView) first.findViewById(R.id.row_tvJPKID)).getText().toString());
            assertEquals("2024-01-31 13:45", ((TextView) first.findViewById(R.id.row_Date)).getText().toString());
            assertEquals(app().getString(R.string.acty_protected_memory_browser_receipt), ((TextView) first.findViewById(R.id.row_Type)).getText().toString());
            View last = list.getAdapter().getView(2, null, list);
            assertEquals(app().getString(R.string.acty_protected_memory_browser_dailyreport), ((TextView) last.findViewById(R.id.row_Type)).getText().toString());
            // a row opens the document: its JPK, then the copy of its printout
            list.performItemClick(first, 0, list.getAdapter().getItemId(0));
            ActivityListProtectedMemoryBrowserRecord record = ListEditTest.started(ActivityListProtectedMemoryBrowserRecord.class);
            TextView shown = record.findViewById(R.id.tv_printDate);
            GastroSaleScreenTest.waitFor(() -> shown.getText().toString().contains("dataJPK"));
            record.findViewById(R.id.acty_rl_btnPrintView).performClick();
            GastroSaleScreenTest.waitFor(() -> shown.getText().toString().contains("PARAGON FISKALNY\nNR 40"));
        }
    }

    @Test
    public void protectedMemoryBrowserListsTheDailyReports() throws Exception {
        try (UposFptStandIn printer = onlinePrinter()) {
            base.menu.onBtnProtectedMemory(null);
            ActivityOperationsProtectedMemory hub = ListEditTest.started(ActivityOperationsProtectedMemory.class);
            hub.onBtnBrowserByReport(null);
            ActivityListProtectedMemoryBrowserByReport browser = ListEditTest.started(ActivityListProtectedMemoryBrowserByReport.class);
            // reports 41 up to the end the module gave
            ((EditText) browser.findViewById(R.id.acty_pl_etJPKStart)).setText("41");
            browser.onBtnLoad(null);
            ListView list = browser.findViewById(R.id.acty_pl_lvPositions);
            ReportScreensTest.waitForRows(list, 2);
            View last = list.getAdapter().getView(1, null, list);
            assertEquals("42", ((TextView) last.findViewById(R.id.row_tvJPKID)).getText().toString());
            assertEquals("2024-01-31 21:00", ((TextView) last.findViewById(R.id.row_Date)).getText().toString());
            assertEquals(app().getString(R.string.acty_protected_memory_browser_dailyreport), ((TextView) last.findViewById(R.id.row_Type)).getText().toString());
        }
    }

    @Test
    public void lastPrintOfAReceiptIsPrintedAgain() throws Exception {
        try (UposFptStandIn printer = onlinePrinter()) {
            base.menu.onBtnProtectedMemory(null);
            ActivityOperationsProtectedMemory hub = ListEditTest.started(ActivityOperationsProtectedMemory.class);
            hub.onBtnReportLastPrint(null);
            Dialog dialog = ReportScreensTest.waitForDialog(hub).getDialog();
            // filter "receipt": the last document (42) is a daily report, the receipt before it is printed
            ((Spinner) dialog.findViewById(R.id.s_printType)).setSelection(1);
            dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
            GastroSaleScreenTest.waitFor(() -> printer.getFrames().toString().contains("NR 41"));
            String printed = printer.getFrames().toString();
            assertTrue(printed, printed.contains("WYDRUK DANYCH Z PAM."));
            assertTrue(printed, printed.contains("PARAGON FISKALNY"));
        }
    }

    @Test
    public void lastPrintOfAnEmptyMemoryEndsWithNoPrintFound() throws Exception {
        module.close();
        module = new FiscalModuleStandIn(0);
        try (UposFptStandIn printer = onlinePrinter()) {
            base.menu.onBtnProtectedMemory(null);
            ActivityOperationsProtectedMemory hub = ListEditTest.started(ActivityOperationsProtectedMemory.class);
            hub.onBtnReportLastPrint(null);
            Dialog dialog = ReportScreensTest.waitForDialog(hub).getDialog();
            dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
            // no document: the search stops at the memory's start and says so
            String none = app().getString(R.string.lt_pmemory_report_noLastPrint);
            GastroSaleScreenTest.waitFor(() -> AppStartTest.latestAlert() != null && AppStartTest.alertText(AppStartTest.latestAlert()).contains(none));
        }
    }

    @Test
    public void receiptsBrowserFiltersByValue() throws Exception {
        ActivityReceiptList list = receiptList();
        // from 5.00: the 2 x 3.50 receipt alone
        list.findViewById(R.id.acty_rl_btnValueMin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NumpadDialog pad = (NumpadDialog) ReportScreensTest.waitForDialog(list);
        ((TextView) pad.getDialog().findViewById(R.id.lt_dlgnum_tvEdit)).setText("5.00");
        pad.getDialog().findViewById(R.id.btn_numkbd_OK).performClick();
        ListView receipts = list.findViewById(R.id.acty_rl_lvItems);
        GastroSaleScreenTest.waitFor(() -> receipts.getAdapter().getCount() == 1);
        assertEquals("7.00", ((TextView) list.findViewById(R.id.acty_rl_tvTabTotal)).getText().toString());
    }

    @Test
    public void receiptsBrowserPeriodPickedInThePicker() throws Exception {
        ActivityReceiptList list = receiptList();
        // the date field opens the period picker; a period that ended yesterday holds none of today's receipts
        list.findViewById(R.id.acty_rl_etDateStart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ReportScreensTest.waitForDialog(list).getDialog();
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, -1);
        for (int id : new int[]{R.id.lt_dlg_dpp_dpStart, R.id.lt_dlg_dpp_dpEnd})
            ((android.widget.DatePicker) picker.findViewById(id)).updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.dlg_mem_btnOk).performClick();
        ListView receipts = list.findViewById(R.id.acty_rl_lvItems);
        GastroSaleScreenTest.waitFor(() -> receipts.getAdapter().getCount() == 0);
        // "all" brings both back
        list.findViewById(R.id.acty_rl_btnDateAll).performClick();
        GastroSaleScreenTest.waitFor(() -> receipts.getAdapter().getCount() == 2);
    }

    @Test
    public void receiptsBrowserPrintsTheList() throws Exception {
        ActivityReceiptList list = receiptList();
        String printed = spoofPrintout(() -> list.onBtnPrint(null));
        // the receipts report laid out for the printer's line: its title, one row per receipt, the count
        assertTrue(printed, printed.contains("Lista paragonów"));
        assertTrue(printed, Pattern.compile("(?m)^Liczba.* 2$").matcher(printed).find());
    }

    /**
     * The product sales, receipts, package sales and invoices reports on the spoof printer's 26-character line:
     * names are cut; figures, ids, barcodes, dates and hours print whole and apart (rows in two lines), a row whose
     * first field is right-aligned stays under its heading, the period (of two dates, as the period key picks it)
     * whole on a line of its own, the shop's postal code and NIP whole and the page count in the footer.
     */
    @Test
    public void reportPrintoutsKeepTheirFiguresWhole() throws Exception {
        // a third receipt: butter 1 x 7.99 (18.49 in all); returnable bottles: 12 x 15.00 sold, 2 brought back
        PosDatabase db = TAppAndroPos.getInstance().getDatabase();
        base.sell(db, db.queryJoined(new Filter[]{ProductFilter.ofId(2)}), "1", "7.99");
        app.catalog.Product bottle = ReportResults2Test.bottle(db);
        base.sell(db, bottle, "12", "15.00");
        ReportResults2Test.returnPackages(db, bottle, "2", "15.00");
        String dateAndHour = " +\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d$";
        // the shop's data as the shop data dialog saves it (name, city, postal code, NIP)
        app.catalog.CatalogItem shop = new app.catalog.CatalogItem();
        shop.setEmail("Sklep Testowy");
        shop.setHeader("Gdańsk");
        shop.setCurrency("80-001");
        shop.setTrailer("5840000000");
        db.writeShopInfo(shop);
        TAppAndroPos.getInstance().loadShopInfo();

        base.menu.onBtnListProductsSales(null);
        ActivityReportProductSales sales = ListEditTest.started(ActivityReportProductSales.class);
        ListView salesRows = sales.findViewById(R.id.acty_rl_lvItems);
        ReportScreensTest.waitForRows(salesRows, 2);
        // the period key: the period of the screen's two date fields (six days back to today), its rows read
        // again and laid out before the print reads them
        Object today = ((androidx.cursoradapter.widget.CursorAdapter) salesRows.getAdapter()).getCursor();
        sales.findViewById(R.id.acty_rl_btnDatePeriod).performClick();
        GastroSaleScreenTest.waitFor(() -> ((androidx.cursoradapter.widget.CursorAdapter) salesRows.getAdapter()).getCursor() != today
                && !salesRows.isLayoutRequested());
        String salesPrinted = spoofPrintout(() -> sales.onBtnPrint(null));
        assertFiguresWhole(salesPrinted, "3.50", "10.50", "7.99", "18.49", "5900000000017");

        base.menu.onBtnListReceipts(null);
        ActivityReceiptList list = ListEditTest.started(ActivityReceiptList.class);
        ReportScreensTest.waitForRows(list.findViewById(R.id.acty_rl_lvItems), 5);
        String receipts = spoofPrintout(() -> list.onBtnPrint(null));
        assertFiguresWhole(receipts, "7.00", "3.50", "7.99", "180.00", "-30.00", "168.49");
        // each receipt's id, date and hour on its first line
        assertEquals(receipts, 5, rows(receipts, "^\\d+" + dateAndHour));

        base.menu.onBtnListPackagesSales(null);
        ActivityReportPackagesSales packages = ListEditTest.started(ActivityReportPackagesSales.class);
        ReportScreensTest.waitForRows(packages.findViewById(R.id.acty_rl_lvItems), 1);
        String packagesPrinted = spoofPrintout(() -> packages.onBtnPrint(null));
        // the net figures, then the issued and returned ones right-aligned under their headings
        assertEquals(packagesPrinted, 1, rows(packagesPrinted, "^1 +Butel.* 10 +150\\.00$"));
        assertEquals(packagesPrinted, 1, rows(packagesPrinted, "^ +12 +180\\.00 +2 +30\\.00$"));

        // an invoice (1 bread) to a buyer by NIP
        InvoiceTest.unprintedInvoice();
        base.menu.onBtnListInvoice(null);
        ActivityInvoiceList invoices = ListEditTest.started(ActivityInvoiceList.class);
        ReportScreensTest.waitForRows(invoices.findViewById(R.id.acty_invlist_lvItems), 1);
        String invoicesPrinted = spoofPrintout(() -> invoices.onBtnPrint(null));
        assertFiguresWhole(invoicesPrinted, "4.50");
        assertEquals(invoicesPrinted, 1, rows(invoicesPrinted, "^\\d+" + dateAndHour));

        // the period on a line of its own under its label, whole
        String date = "\\d\\d\\.\\d\\d\\.\\d{4}";
        assertEquals(salesPrinted, 1, rows(salesPrinted, "^" + date + " - " + date + "$"));
        for (String printed : new String[]{receipts, packagesPrinted, invoicesPrinted})
            assertEquals(printed, 1, rows(printed, "^Od dnia " + date + "$"));
        for (String printed : new String[]{salesPrinted, receipts, packagesPrinted, invoicesPrinted}) {
            // the shop's postal code and NIP
            assertFiguresWhole(printed, "80-001", "5840000000");
            // page 1 of 1
            assertEquals(printed, 1, rows(printed, "^ +Str +1/1$"));
        }
    }

    /** How many lines of printed match the pattern. */
    private static int rows(String printed, String pattern) {
        java.util.regex.Matcher rows = Pattern.compile("(?m)" + pattern).matcher(printed);
        int count = 0;
        while (rows.find())
            count++;
        return count;
    }

    private static void assertFiguresWhole(String printed, String... figures) {
        for (String figure : figures)
            assertTrue(figure + " in\n" + printed, Pattern.compile("(?m)(^| )" + Pattern.quote(figure) + "( |$)").matcher(printed).find());
    }

    /** What the spoof printer (the start's printer) prints to standard output for the key, up to its page footer. */
    private static String spoofPrintout(Runnable key) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true, "UTF-8"));
        try {
            key.run();
            GastroSaleScreenTest.waitFor(() -> console.toString("UTF-8").contains("Str"));
        } finally {
            System.setOut(saved);
        }
        return console.toString("UTF-8");
    }

    /** The receipts browser as the maintenance menu opens it, its two receipts listed. */
    private ActivityReceiptList receiptList() throws Exception {
        base.menu.onBtnListReceipts(null);
        ActivityReceiptList list = ListEditTest.started(ActivityReceiptList.class);
        ReportScreensTest.waitForRows(list.findViewById(R.id.acty_rl_lvItems), 2);
        return list;
    }

    /**
     * An online printer (the UPOS FPT 260 driver, its stand-in) made by the start as the settings
     * name it. Its fiscal module is read on the same Port setting; the two protocols of the one
     * device have a stand-in each here, so the setting names the module after the printer was made
     * (the reader is made at its first use).
     */
    private UposFptStandIn onlinePrinter() throws Exception {
        UposFptStandIn printer = new UposFptStandIn();
        AppStartTest.fiscalPrinter("UposFPT260FV", printer.getAddress());
        CountDownLatch restarted = new CountDownLatch(1);
        TAppAndroPos.getInstance().restartModules(base.menu, null, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                restarted.countDown();
            }

            @Override
            public void onFailure(Object reason) {
                restarted.countDown();
            }
        });
        while (!restarted.await(20, TimeUnit.MILLISECONDS))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TAppAndroPos.getInstance().getFiscalPrinter().isOnline());
        AppContext.getSettings().writeString("FiscalPrinter", "Port", module.getAddress().replace("Port:", "TCPIP:"));
        AppContext.getSettings().flush();
        return printer;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The texts of the TextViews under view, in order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    @Test
    public void ecopyPrintBrowserPrintsARangeFromTheCard() throws Exception {
        base.menu.onBtnECopy(null);
        ActivityOperationsECopy hub = ListEditTest.started(ActivityOperationsECopy.class);
        hub.onBtnPrintBrowserElectronicCopy(null);
        ActivityListFiscalModulePrints browser = ListEditTest.started(ActivityListFiscalModulePrints.class);
        ((EditText) browser.findViewById(R.id.fmp_etFrom)).setText("3");
        ((EditText) browser.findViewById(R.id.fmp_etTo)).setText("5");
        browser.onBtnPrint(null);
        // documents 3..5 of the electronic copy (0)
        assertTrue(waitForFrame("0;0;0@EP").contains("0;0;0@EP3/5/\r\r\r1/"));
    }

    /** The module's frames once one starting with prefix came (the screens send on threads of their own). */
    private List<String> waitForFrame(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + AppStartTest.TIMEOUT_MS;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> frames = module.getFrames();
            for (String frame : frames)
                if (frame.startsWith(prefix))
                    return frames;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no " + prefix + " frame: " + module.getFrames());
    }
}

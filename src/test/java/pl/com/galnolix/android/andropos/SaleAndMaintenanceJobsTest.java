/*
 * Runs one-off jobs end to end from the demo cashier's sale screen, the maintenance menu and the
 * settings page, each through helpers of the other test classes, and checks the outcome in the
 * sale editor, the database, the captured printer text or a listening endpoint. The printer rule
 * records printed text only from capturePrinter on, so each test starts the capture just before
 * the step whose output it checks. A test that opens the sale screen keeps its controller in
 * screen, and closeScreen hands it to closeSale after every test. The journal test resets the
 * app's static journal both before the start and in its finally block, so no other test inherits
 * it.
 */
package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.idle;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.waitFor;

import android.app.Dialog;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import pl.com.galnolix.android.andropos.activities.ActivityMenuMaintenance;
import pl.com.galnolix.android.andropos.activities.ActivitySale;

/**
 * Jobs that run from the start but had no test of their own: each from the demo
 * cashier's sale screen or the maintenance menu, through the app's own code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SaleAndMaintenanceJobsTest {

    /**
     * Set only by openSale; closeScreen passes it to closeSale after every test, including tests
     * that never opened the sale screen.
     */
    private ActivityController<ActivitySale> screen;
    /**
     * JUnit rule wrapped around each test: capture() starts recording and text() returns what has
     * been printed since.
     */
    @Rule public final SpoofPrinterOutput printer = new SpoofPrinterOutput();

    @After
    public void closeScreen() throws Exception {
        GastroSaleScreenTest.closeSale(screen);
    }

    /** What the spoof printer (the settings' default) prints from now on. */
    private void capturePrinter() throws Exception {
        printer.capture();
    }

    /**
     * Read again on every call, so the lambdas passed to waitFor see text printed after the wait
     * began.
     */
    private String printed() throws Exception {
        return printer.text();
    }

    private ActivitySale openSale() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        return screen.get();
    }

    /** The receipts saved, as the receipts list reads them. */
    private static int receipts() {
        // Only the receipt document type is asked for, so parked receipts and invoices are not
        // counted; the size of the id list is the count.
        return pl.com.galnolix.android.andropos.main.TAppAndroPos.getInstance().getDatabase().getReceiptIds(null, true,
                new app.db.PosDatabase.DocumentType[]{app.db.PosDatabase.DocumentType.dtReceipt}).size();
    }

    private static ActivityMenuMaintenance openMenu() throws Exception {
        // A new instance is made only to run its start steps in their order, startApp and then
        // openMenu.
        MaintenanceScreensTest start = new MaintenanceScreensTest();
        start.startApp();
        return start.openMenu();
    }

    // --- the sale ------------------------------------------------------------------------------

    @Test
    public void priceKeySellsTheNextProductAtTheTypedPrice() throws Exception {
        ActivitySale sale = openSale();
        // Typing 3.20 and then pressing the price key sets the price of the next product sold, so
        // the scanned bread gives one line with price and total both 3.20.
        SaleEditTest.type(sale, "3.20");
        SaleEditTest.key(sale, ActionType.actn_Price);
        SaleEditTest.sell(sale, "5900000000017");
        assertEquals(1, editor(sale).getItemCount());
        assertEquals("3.20", editor(sale).getItem(0).getItem().getPrice().format("0.00"));
        assertEquals("3.20", editor(sale).getTotal().format("0.00"));
    }

    @Test
    public void lastReceiptKeyShowsTheReceiptJustPaid() throws Exception {
        ActivitySale sale = openSale();
        SalePaymentTest.sellBreadPaidWith(sale, "Gotówka");
        SaleEditTest.key(sale, ActionType.actn_LastReceipt);
        // The last receipt key shows its details in a dialog fragment under this tag; null means
        // no dialog was opened.
        DialogFragment shown = (DialogFragment) sale.getSupportFragmentManager().findFragmentByTag("TAG_DIALOGRECEIPT");
        assertNotNull("receipt dialog", shown);
        Dialog dialog = shown.getDialog();
        String value = ((TextView) dialog.findViewById(R.id.lt_dialogreceipt_tvRcptValue)).getText().toString();
        // Accepts either a dot or a comma as the decimal separator of the shown value.
        assertTrue(value, value.contains("4.50") || value.contains("4,50"));
    }

    @Test
    public void transferPaymentKeepsThePaymentDatePicked() throws Exception {
        ActivitySale sale = openSale();
        // Pressing the transfer form opens the payment date dialog that the shared check below
        // answers.
        SalePaymentTest.sellBreadAndPress(sale, "Przelew");
        assertTransferDueInTwoWeeks(sale);
    }

    @Test
    public void transferShortcutKeyPaysWithThePaymentDatePicked() throws Exception {
        ActivitySale sale = openSale();
        SaleEditTest.sell(sale, "5900000000017");
        // the sale panel's payment key of the demo's transfer form (id 3), as key setup writes it
        sale.handleKeyAction(app.buttons.SaleButton.btn_sale_A1, ActionType.actn_ShortcutPayment, "PMT;PaymentFormId=3;ExternalId=");
        // Idled so that the key's dialog is added before the check looks for it.
        idle();
        assertTransferDueInTwoWeeks(sale);
    }

    /** The payment date two weeks from today picked in the date dialog: the receipt is paid by transfer and its plan keeps that date. */
    private static void assertTransferDueInTwoWeeks(ActivitySale sale) throws Exception {
        // Calendar.add carries the 14 days across the end of a month or year.
        java.util.Calendar due = java.util.Calendar.getInstance();
        due.add(java.util.Calendar.DAY_OF_MONTH, 14);
        android.app.DatePickerDialog picker = null;
        // The dialog is found by its fragment class, not by a tag; if several match, the last one
        // wins, and none fails the assert below.
        for (androidx.fragment.app.Fragment f : sale.getSupportFragmentManager().getFragments())
            if (f instanceof pl.com.galnolix.android.andropos.activities.DatePaymentDialog)
                picker = (android.app.DatePickerDialog) ((DialogFragment) f).getDialog();
        assertNotNull("payment date dialog", picker);
        // Calendar and DatePickerDialog both count months from 0, so the values pass straight
        // across.
        picker.updateDate(due.get(java.util.Calendar.YEAR), due.get(java.util.Calendar.MONTH), due.get(java.util.Calendar.DAY_OF_MONTH));
        AppStartTest.press(picker, android.content.DialogInterface.BUTTON_POSITIVE);
        // The editor is emptied once the receipt is saved, so the saved receipt is read only after
        // that.
        waitFor(() -> editor(sale).getItemCount() == 0);

        app.receipt.Receipt saved = SalePaymentTest.savedReceipt();
        assertEquals("Przelew", saved.getPayments().get(0).getPaymentForm().getName());
        // Reads the PaymentPlan table directly; only its first row is checked.
        android.database.Cursor plan = pl.com.galnolix.android.andropos.main.TAppAndroPos.getInstance().getDbHelper()
                .getReadableDatabase().rawQuery("SELECT PaymentDate FROM PaymentPlan", null);
        assertTrue("no payment plan saved", plan.moveToFirst());
        String date = plan.getString(0);
        plan.close();
        // startsWith lets a time part follow the yyyy-MM-dd date.
        assertTrue(date, date.startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(due.getTime())));
    }

    @Test
    public void cashStateKeyShowsTheCashTakenInTheShift() throws Exception {
        ActivitySale sale = openSale();
        SalePaymentTest.sellBreadPaidWith(sale, "Gotówka");
        SaleEditTest.key(sale, ActionType.actn_ReportCashValue);
        android.view.ViewGroup funds = SaleCashTest.waitForDialog(sale).findViewById(R.id.lt_dialogcashiershift_ltFunds);
        // the first row: the PLN cash fund, the bread paid in cash
        assertEquals("4.50", ((TextView) funds.getChildAt(0).findViewById(R.id.lt_dialogcashiershift_tvLineFundsColumn3)).getText().toString());
    }

    @Test
    public void unassignClientKeyTakesTheBuyerOffTheReceipt() throws Exception {
        ActivitySale sale = openSale();
        // The buyer is set directly on the editor. The alert already showing before the key is
        // kept and given to answerYes, so the confirmation can be told apart from it.
        editor(sale).setCustomerId(1);
        Dialog before = AppStartTest.latestAlert();
        SaleEditTest.key(sale, ActionType.actn_UnassignClient);
        SaleCashTest.answerYes(before);
        waitFor(() -> editor(sale).getCustomerId() == 0);
    }

    @Test
    public void logoutKeyEndsTheCashiersSession() throws Exception {
        ActivitySale sale = openSale();
        Dialog before = AppStartTest.latestAlert();
        SaleEditTest.key(sale, ActionType.actn_Logout);
        SaleCashTest.answerYes(before);
        // The sale screen finishing and the operator being null show that the session ended.
        waitFor(sale::isFinishing);
        assertTrue(pl.com.galnolix.android.andropos.main.TAppAndroPos.getApp().getOperator() == null);
    }

    // --- the card service's refund from the sale screen ----------------------------------------

    @Test
    public void cardRefundKeyRefundsTheAmountTypedThroughTheDemoCardService() throws Exception {
        app.ui.PrefsNamespace services = ((pl.com.galnolix.android.andropos.main.TAppAndroPos)
                org.robolectric.RuntimeEnvironment.getApplication()).getSection("CardPaymentService");
        // The demo card service becomes the only device of the CardPaymentService section,
        // committed before the sale screen opens.
        services.putStringArray("Devices", new String[]{"CPDEMOService"});
        services.commit();
        ActivitySale sale = openSale();
        capturePrinter();
        SaleEditTest.key(sale, ActionType.actn_CardServiceRefund);
        // 5.00 is typed into the amount prompt; the refund dialog is then looked up under its tag.
        SaleCashTest.typeAmount(sale, "5.00");
        DialogFragment card = (DialogFragment) sale.getSupportFragmentManager().findFragmentByTag("TAG_CARDPAYMENT_REFUND");
        assertNotNull("card refund dialog", card);
        // the demo terminal asks the cashier to check the signature (yes) and whether to print a copy (no)
        SalePaymentTest.answerDemoTerminal(card, () -> card.getDialog() == null || !card.getDialog().isShowing());
        // the refund's slip, with the signature line, went to the fiscal printer
        assertTrue(printed(), printed().contains("[printRTAS() - Receipt Transaction Approval Signature]"));
    }

    // --- the fiscal printer's reports from the maintenance menu --------------------------------

    @Test
    public void periodicReportFromTheMenuIsPrintedForTheDatesPicked() throws Exception {
        ActivityMenuMaintenance menu = openMenu();
        menu.onBtnFiscalReportPeriodic(null);
        idle();
        Dialog dialog = AppStartTest.shownDialog(menu);
        ((DatePicker) dialog.findViewById(R.id.dlg_fr_dpFrom)).updateDate(2026, 10, 3);
        ((DatePicker) dialog.findViewById(R.id.dlg_fr_dpTo)).updateDate(2026, 11, 14);
        // DatePicker months count from 0, so indexes 10 and 11 appear as months 11 and 12 in the
        // printed line. The capture starts just before OK, so only the report's output is checked.
        capturePrinter();
        dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
        // Polled until the report's header line arrives, and only then are the dates checked.
        waitFor(() -> printed().contains("[PRINT PERIODIC REPORT]"));
        assertTrue(printed(), printed().contains("Start date: 03.11.2026, End date: 14.12.2026"));
    }

    @Test
    public void monthlyReportFromTheMenuCoversTheWholeMonthPicked() throws Exception {
        ActivityMenuMaintenance menu = openMenu();
        menu.onBtnFiscalReportMonthly(null);
        idle();
        Dialog dialog = AppStartTest.shownDialog(menu);
        ((DatePicker) dialog.findViewById(R.id.dlg_fr_dpFrom)).updateDate(2026, 1, 17);
        // Only a start date is picked, month index 1 on day 17; the printed range still runs from
        // the 1st to the 28th, the first and last days of that month.
        capturePrinter();
        dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
        waitFor(() -> printed().contains("[PRINT PERIODIC REPORT]"));
        assertTrue(printed(), printed().contains("Start date: 01.02.2026, End date: 28.02.2026"));
    }

    @Test
    public void fiscalPrinterTestConnectionOfTheSettingsReadsThePrintersClock() throws Exception {
        // The device listens at the address written into the settings as the fiscal printer and
        // records every frame it receives; try-with-resources closes it.
        try (stubs.fiscal.PosnetThermalStandIn device = new stubs.fiscal.PosnetThermalStandIn()) {
            AppStartTest.fiscalPrinter("Thermal201", device.getAddress());
            pl.com.galnolix.android.andropos.main.TAppAndroPos app = AppStartTest.startModules();
            android.preference.Preference test = pl.com.galnolix.android.andropos.activities.FragmentPreferencesTest
                    .openPage(app, "devices").findPreference("FiscalPrinter/TestConnection");
            // The frame count before the click, so only frames sent by the connection test are
            // counted afterwards.
            int before = device.getFrames().size();
            test.getOnPreferenceClickListener().onPreferenceClick(test);
            Dialog[] result = new Dialog[1];
            // The latest dialog is stored in result[0] inside the lambda. The wait ends only on a
            // showing AlertDialog whose text is neither empty nor the progress message.
            waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                    && (result[0] = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).isShowing()
                    && AppStartTest.alertText(result[0]) != null
                    && AppStartTest.alertText(result[0]).length() > 0
                    // the progress window (an AlertDialog too) shows the stage until the result comes
                    && !AppStartTest.alertText(result[0]).toString().equals(app.getString(R.string.preferences_fiscalprinter_test)));
            // After the progress message, the dialog must show the success text, not a failure.
            assertEquals(app.getString(R.string.preferences_fiscalprinter_test_success),
                    AppStartTest.alertText(result[0]).toString());
            AppStartTest.press(result[0], android.content.DialogInterface.BUTTON_POSITIVE);
            idle();
            // the test's own connection asked the printer of the settings for its clock
            assertTrue(device.getFrames().toString(), device.getFrames().size() > before);
        }
    }

    // --- the maintenance menu's service buttons ------------------------------------------------

    @Test
    public void clearDocumentsRemovesTheReceiptsAndKeepsTheLists() throws Exception {
        ActivitySale sale = openSale();
        SalePaymentTest.sellBreadPaidWith(sale, "Gotówka");
        pl.com.galnolix.android.andropos.main.TAppAndroPos.getInstance().getAuthHandler().setAuthorized(true);
        ActivityMenuMaintenance menu = org.robolectric.Robolectric.buildActivity(ActivityMenuMaintenance.class,
                new android.content.Intent(sale, ActivityMenuMaintenance.class)).setup().get();
        android.database.sqlite.SQLiteDatabase sql = pl.com.galnolix.android.andropos.main.TAppAndroPos.getInstance().getDbHelper().getReadableDatabase();
        // The one receipt the sale saved, before the clear.
        assertEquals(1, receipts());
        menu.onBtnServiceDbClear(null);
        idle();
        android.widget.ListView options = AppStartTest.shownDialog(menu).findViewById(R.id.lt_dialogSelection_ListView);
        // Picks row 0 of the selection list. Two confirmations follow, and the second is found as
        // the alert after the first.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        Dialog first = SaleCashTest.answerYes(null);
        SaleCashTest.answerYes(first);
        waitFor(() -> receipts() == 0);
        // 5 product rows remain after the clear, so only the documents were removed.
        assertEquals(5, android.database.DatabaseUtils.queryNumEntries(sql, "Product"));
    }

    @Test
    public void gastroTransitionTakesTheProductOfTheCodeTyped() throws Exception {
        ActivityMenuMaintenance menu = openMenu();
        menu.onBtnGastroTransitions(null);
        android.content.Intent next = org.robolectric.Shadows.shadowOf(menu).getNextStartedActivity();
        android.app.Activity list = org.robolectric.Robolectric.buildActivity(
                pl.com.galnolix.android.andropos.activities.lists.ActivityListGastroTransitions.class, next).setup().get();
        android.widget.ListView rows = list.findViewById(R.id.acty_gt_lvItems);
        // The demo data gives the transition list at least one row to tap.
        assertTrue("no transition rows", rows.getAdapter().getCount() > 0);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        idle();
        Dialog pad = AppStartTest.shownDialog((androidx.fragment.app.FragmentActivity) list);
        ((TextView) pad.findViewById(R.id.lt_dlgnum_tvEdit)).setText("5900000000017");
        // The code typed on the numeric pad chooses the product of the first transition, which is
        // then saved.
        pad.findViewById(R.id.btn_numkbd_OK).performClick();
        idle();
        // saved: read again as the screen reads it
        assertEquals("Chleb pszenny", pl.com.galnolix.android.andropos.main.TAppAndroPos.getInstance().getDatabase()
                .getGastroTransitionList().getItems().get(0).getDisplayName());
    }

    // --- the electronic receipt journal on its serial port -------------------------------------

    @Test
    public void serialJournalMadeAtStartWritesToThePortOfTheSettings() throws Exception {
        try (stubs.journal.JournalEndpointStub receiver = stubs.journal.JournalEndpointStub.tcp()) {
            // the journal on the serial connection the devices page names (here a port setting of the TCP kind)
            app.ui.AppContext.getSettings().writeString("Monitoring", "ConnectionType", "SerialPort");
            // The TCP form of the connect string: the host, a semicolon, then the receiver's port.
            app.ui.AppContext.getSettings().writeString("Monitoring", "SerialConnectString", "TCPIP:127.0.0.1;" + receiver.getPort());
            app.ui.AppContext.getSettings().flush();
            // Drops any journal made earlier in this process, so that startModules builds one from
            // these settings.
            resetJournal();
            pl.com.galnolix.android.andropos.main.TAppAndroPos pos = AppStartTest.startModules();
            // the journal the start made: a cashier's receipt begins (the events the sale screen fires)
            app.journal.ReceiptListenerSet journal = pl.com.galnolix.android.andropos.main.TAppAndroPos.getReceiptListeners();
            // The cashier login and the start of a receipt are fired as the sale screen fires
            // them; the journal writes them to the port as JSON lines.
            journal.onCashierLogin("1", "Jan Kowalski");
            journal.onTransactionStarted(new app.receipt.Receipt(0, 1, 0, 1, 0,
                    discount.ReceiptTypes.DiscountType.DISCOUNT_IN_VALUE_1, app.db.PosDatabase.DocumentType.dtReceipt)
                    .createReceiptWriter(40, pos.getDatabase()));
            // Waits up to 5000 ms for one line; its kasjer field must carry the cashier id "1"
            // given at the login.
            String line = receiver.next(5000);
            assertNotNull("nothing reached the journal's port", line);
            assertEquals("1", new org.json.JSONObject(line).getString("kasjer"));
        } finally {
            // Reset again so that later tests do not reuse a journal bound to this test's
            // receiver.
            resetJournal();
        }
    }

    /** The journal is made once a process, on first use: each test that names one makes its own. */
    static void resetJournal() throws Exception {
        // The static field is reached by reflection. A journal that exists is disposed before the
        // field is set to null, so the next use makes a new one.
        java.lang.reflect.Field f = pl.com.galnolix.android.andropos.main.TAppAndroPos.class.getDeclaredField("receiptListeners");
        f.setAccessible(true);
        if (f.get(null) != null)
            ((app.journal.ReceiptListenerSet) f.get(null)).dispose();
        f.set(null, null);
    }
}

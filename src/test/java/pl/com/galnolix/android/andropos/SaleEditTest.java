/*
 * Drives the sale screen of the demo cashier through its own keys and dialogs, then checks the
 * receipt editor's line count, line values and totals against prices worked out by hand. Each test
 * opens a fresh sale screen through startSale, which keeps the controller in a field so the @After
 * method can close it even when an assertion fails. The static helpers type, sell and key feed the
 * screen the way a cashier would: key events for digits and Enter, and handleKeyAction for the
 * function keys. Each step ends with idle so that posted work has run before the next assertion.
 * Dialogs are found through the fragment manager or the latest shown dialog, and their buttons are
 * clicked directly.
 */
package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.idle;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.waitFor;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import app.buttons.SaleButton;
import app.db.PosDatabase;
import app.db.QueryFilter;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.ReceiptSplitDialog;
import pl.com.galnolix.android.andropos.activities.reports.ActivityFrozenList;
import pl.com.galnolix.android.andropos.activities.reports.ProductInfoDialog;
import pl.com.galnolix.android.andropos.activities.reports.ReceiptDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Editing a receipt on the sale screen, after the demo cashier logs in, with the screen's own
 * keys: storno (last line, by barcode typed or scanned, by list, the line's menu, the C key with
 * nothing typed), cancel, check-price, package
 * return (one line, lasting), quantity, price level, line and receipt discounts (percent, amount,
 * a defined surcharge from the database), the buyer's tax id, freeze under a name and restore from
 * the frozen receipts' list, and a frozen receipt split in two.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SaleEditTest {

    /**
     * Set by startSale and read by closeScreen; it stays null only if a test fails before opening
     * the screen.
     */
    private ActivityController<ActivitySale> screen;

    /**
     * Runs after every test, so a failing assertion still closes the sale screen before the next
     * test builds one.
     */
    @After
    public void closeScreen() throws InterruptedException {
        GastroSaleScreenTest.closeSale(screen);
    }

    /**
     * Every test starts here instead of calling openSale directly, so the controller is always
     * stored for closeScreen.
     */
    private ActivitySale startSale() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        return screen.get();
    }

    /** Types the text on the sale screen's keyboard (digits, '.' as the comma key). */
    static void type(ActivitySale sale, String text) {
        // Only digits and '.' are meant here; any other character maps to an unrelated key code,
        // because the code is computed as an offset from KEYCODE_0.
        for (char c : text.toCharArray()) {
            // A worked case: '7' gives KEYCODE_0 + 7, which is KEYCODE_7, while '.' gives
            // KEYCODE_COMMA, the keyboard's decimal separator.
            int code = c == '.' ? KeyEvent.KEYCODE_COMMA : KeyEvent.KEYCODE_0 + (c - '0');
            // Only the ACTION_DOWN event is sent; the screen acts on key-down, so no matching
            // key-up is needed.
            sale.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
    }

    /** A code typed and entered (the keyboard's Enter: the PLU key's path). */
    static void sell(ActivitySale sale, String code) throws InterruptedException {
        // The digits land in the typed field first, and Enter then sells whatever code that field
        // holds.
        type(sale, code);
        sale.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /**
     * Every function key is sent as if it came from button A1 with an empty parameter; the action
     * type alone picks the handler.
     */
    static void key(ActivitySale sale, ActionType action) throws InterruptedException {
        sale.handleKeyAction(SaleButton.btn_sale_A1, action, "");
        idle();
    }

    @Test
    public void stornoOfTheLastLineByBarcodeAndByList() throws Exception {
        ActivitySale sale = startSale();
        // Bread costs 4.50, butter 7.99 and water 2.49, so the three lines give 14.98.
        sell(sale, "5900000000017");
        sell(sale, "5900000000024");
        sell(sale, "5900000000048");
        assertEquals(3, editor(sale).getItemCount());
        assertEquals("14.98", editor(sale).getTotal().format("0.00"));

        // The last line sold is water, so 14.98 - 2.49 leaves 12.49.
        key(sale, ActionType.actn_StornoByLast);
        assertEquals(2, editor(sale).getItemCount());
        assertEquals("12.49", editor(sale).getTotal().format("0.00"));

        // A code typed before the barcode-storno key removes the line with that code, here the
        // bread: 12.49 - 4.50 = 7.99.
        type(sale, "5900000000017");
        key(sale, ActionType.actn_StornoByBarcode);
        assertEquals(1, editor(sale).getItemCount());
        assertEquals("7.99", editor(sale).getTotal().format("0.00"));

        // the key with nothing typed: barcode-storno mode, the next scan takes its line off
        sell(sale, "5900000000017");
        // Nothing is typed when this key is pressed, so it switches the mode on; the bread sold
        // next is taken off again and the total stays at 7.99.
        key(sale, ActionType.actn_StornoByBarcode);
        sell(sale, "5900000000017");
        assertEquals(1, editor(sale).getItemCount());
        assertEquals("7.99", editor(sale).getTotal().format("0.00"));
        // Pressing the key again leaves barcode-storno mode, so the water sold next is added
        // normally.
        key(sale, ActionType.actn_StornoByBarcode);

        sell(sale, "5900000000048");
        // The list storno shows the two lines, butter and water; tapping row 0 removes the butter
        // and leaves 2.49.
        key(sale, ActionType.actn_StornoByList);
        ListView lines = sale.findViewById(R.id.lv_Items);
        assertEquals(2, lines.getAdapter().getCount());
        lines.performItemClick(lines.getAdapter().getView(0, null, lines), 0, 0);
        idle();
        assertEquals(1, editor(sale).getItemCount());
        assertEquals("2.49", editor(sale).getTotal().format("0.00"));
        assertEquals(1, lines.getAdapter().getCount());
    }

    @Test
    public void theCKeyWithNothingTypedTakesTheLastLineOffTheList() throws Exception {
        ActivitySale sale = startSale();
        sell(sale, "5900000000017");
        sell(sale, "5900000000024");
        // The C key is simulated by a bare View that carries the key's id, because onBtnClickDigit
        // tells its keys apart only by their id.
        android.view.View clear = new android.view.View(sale);
        clear.setId(R.id.btn_sale_DiC);
        sale.onBtnClickDigit(clear);
        idle();
        // With nothing typed, C removes the last line (butter 7.99), so 12.49 drops to 4.50 and
        // one row remains in the list.
        assertEquals("4.50", editor(sale).getTotal().format("0.00"));
        assertEquals(1, ((ListView) sale.findViewById(R.id.lv_Items)).getAdapter().getCount());
    }

    /** A returnable bottle (package type 1, 0.50), code 5900000000055. */
    static SQLiteDatabase addBottle() {
        // Writes straight into the app's database while the screen is open; later sales of code
        // 5900000000055 find product 6 through its Barcode row.
        SQLiteDatabase db = TAppAndroPos.getInstance().getDbHelper().getWritableDatabase();
        // ProductType 1 marks the product as a package, the type the package-return keys accept;
        // Price1 0.50 is its price.
        db.execSQL("INSERT INTO Product (ProductId, Name, AbbrevName, VatRateId, UnitNameId, ProductType, GroupId, Price1, Precission, IsActive, HideOnPos)"
                + " VALUES (6, 'Butelka zwrotna', 'Butelka', 4, 1, 1, 2, 0.50, 0, 1, 0)");
        // IsDefault 1 makes this the product's main code; PriceLevel 0 and Price 0 leave the price
        // to the product row.
        db.execSQL("INSERT INTO Barcode (ProductId, Code, IsDefault, Multiplier, ProductName, PriceLevel, Price) VALUES (6, '5900000000055', 1, 1, 'Butelka zwrotna', 0, 0)");
        return db;
    }

    @Test
    public void checkPricePackageReturnQuantityAndPriceLevel() throws Exception {
        ActivitySale sale = startSale();
        SQLiteDatabase db = addBottle();
        // the bread's second price
        db.execSQL("UPDATE Product SET Price2 = 4.00 WHERE ProductId = 1");

        // check-price: the product's card, nothing sold, the mode ends
        key(sale, ActionType.actn_CheckProduct);
        sell(sale, "5900000000017");
        // In check-price mode the scanned code only shows the card, so no line is added.
        assertEquals(0, editor(sale).getItemCount());
        // The card is a dialog fragment, so it is picked out of the screen's fragments by its
        // type.
        ProductInfoDialog info = null;
        for (Fragment f : sale.getSupportFragmentManager().getFragments())
            if (f instanceof ProductInfoDialog)
                info = (ProductInfoDialog) f;
        // Entry 0 holds the product's name and entry 3 its price, as this test reads them.
        assertEquals("Chleb pszenny", info.getEntries().get(0).getValue());
        assertEquals("4.50", info.getEntries().get(3).getValue());
        info.dismiss();
        idle();

        // the permanent package-return mode: each bottle taken back at -1 until the key again
        key(sale, ActionType.actn_PackageReturnPermanent);
        sell(sale, "5900000000055");
        sell(sale, "5900000000055");
        key(sale, ActionType.actn_PackageReturnPermanent);
        assertEquals("-1", editor(sale).getItem(1).getItem().getQuantity().format("0"));
        assertEquals("-1.00", editor(sale).getTotal().format("0.00"));
        // the one-line key: a product that is no package is not taken back
        key(sale, ActionType.actn_PackageReturn);
        sell(sale, "5900000000017");
        // The bread is no package, so it is refused and the count stays at 2.
        assertEquals(2, editor(sale).getItemCount());
        // The second press switches the one-line return off, because the refused sale did not use
        // it up.
        key(sale, ActionType.actn_PackageReturn);
        // the refused code stays typed for correction: the C key clears it
        android.view.View clear = new android.view.View(sale);
        clear.setId(R.id.btn_sale_DiC);
        // Clears the bread's code that stayed typed after the refusal, so it does not run into the
        // quantity typed next.
        sale.onBtnClickDigit(clear);

        // quantity typed before the product
        type(sale, "3");
        // The typed 3 becomes the quantity of the next product sold, so the butter line costs 3 ×
        // 7.99 = 23.97.
        key(sale, ActionType.actn_Quantity);
        sell(sale, "5900000000024");
        assertEquals("3", editor(sale).getItem(2).getItem().getQuantity().format("0"));

        // price level 2 for the next product only
        key(sale, ActionType.actn_PriceLevel);
        // The level dialog lists the price levels; row 1 is level 2, which gives the bread its
        // Price2 of 4.00.
        Dialog levels = AppStartTest.shownDialog(sale);
        ListView choices = levels.findViewById(R.id.lt_dialogSelection_ListView);
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        idle();
        sell(sale, "5900000000017");
        sell(sale, "5900000000017");
        assertEquals("4.00", editor(sale).getItem(3).getItem().getPrice().format("0.00"));
        assertEquals("4.50", editor(sale).getItem(4).getItem().getPrice().format("0.00"));
        // Worked total: -1.00 + 23.97 + 4.00 + 4.50 = 31.47.
        assertEquals("31.47", editor(sale).getTotal().format("0.00"));
    }
    @Test
    public void cancelKeyCancelsTheReceiptAfterTheQuestion() throws Exception {
        ActivitySale sale = startSale();
        sell(sale, "5900000000017");
        sell(sale, "5900000000024");
        // The UUID of the open receipt is kept so the test can show that the cancelled receipt was
        // replaced by a new one, and not just emptied.
        java.util.UUID cancelled = editor(sale).getUuid();
        // The latest alert is taken before the key, so answerYes is handed the last dialog seen
        // before the cancel question opens.
        Dialog before = AppStartTest.latestAlert();

        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_CancelReceipt, "");
        MaintenanceScreensTest.answerYes(before);
        waitFor(() -> editor(sale).getItemCount() == 0);
        assertNotEquals(cancelled, editor(sale).getUuid());
        assertEquals("0.00", editor(sale).getTotal().format("0.00"));
        assertEquals(0, ((ListView) sale.findViewById(R.id.lv_Items)).getAdapter().getCount());
    }

    @Test
    public void lineAndReceiptDiscountsTypedAndDefined() throws Exception {
        ActivitySale sale = startSale();
        // Row 7 is a surcharge (DefaultValue -10, so a negative discount) and row 8 a 5% discount;
        // the test uses both from the screen.
        TAppAndroPos.getInstance().getDbHelper().getWritableDatabase().execSQL(
                "INSERT INTO DiscountDefined (DiscountDefinedId, IsActive, Type, Name, Purpose, Days, Hours, DefaultValue, MaxValue,"
                        + " IsEditable, IsObligatory, IsPriceModify, RestrictionType, PurchaseValueFrom, PurchaseValueTo, ProductGroupId, ExternalId)"
                        + " VALUES (7, 1, 1, 'Narzut 10%', 2, '', '', -10, 0, 0, 0, 0, 1, 0, 0, 0, ''),"
                        + " (8, 1, 1, 'Rabat 5%', 1, '', '', 5, 0, 0, 0, 0, 1, 0, 0, 0, '')");
        // 10% off the bread, 1.00 off the butter (typed before the key)
        sell(sale, "5900000000017");
        type(sale, "10");
        key(sale, ActionType.actn_DiscountPercItem);
        // 4.50 less 10% is 4.05.
        assertEquals("4.05", editor(sale).getItem(0).getItem().getTotalBrutto().format("0.00"));
        sell(sale, "5900000000024");
        type(sale, "1");
        key(sale, ActionType.actn_DiscountValueItem);
        // 7.99 less 1.00 is 6.99, so the receipt comes to 4.05 + 6.99 = 11.04.
        assertEquals("6.99", editor(sale).getItem(1).getItem().getTotalBrutto().format("0.00"));
        assertEquals("11.04", editor(sale).getTotal().format("0.00"));

        // 50% off the receipt: every line; then 2.00 off the receipt, spread by the lines' values
        type(sale, "50");
        key(sale, ActionType.actn_DiscountPercReceipt);
        // 6.25 comes from the undiscounted prices, 2.25 + 4.00 (3.995 rounded), so the receipt
        // percent replaces the earlier line discounts.
        assertEquals("6.25", editor(sale).getTotal().format("0.00"));
        type(sale, "2");
        key(sale, ActionType.actn_DiscountValueReceipt);
        // 10.49 is 12.49 - 2.00: the money discount replaces the 50% one and is taken from the
        // undiscounted sum.
        assertEquals("10.49", editor(sale).getTotal().format("0.00"));

        // the defined receipt surcharge (-10%) from the database, by its key
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_ShortcutDiscountDefined, "7");
        idle();
        // A surcharge of 10% raises the bread to 4.50 × 1.1 = 4.95, and the receipt to 12.49 × 1.1
        // = 13.739, shown as 13.74.
        assertEquals("4.95", editor(sale).getItem(0).getItem().getTotalBrutto().format("0.00"));
        assertEquals("13.74", editor(sale).getTotal().format("0.00"));
        // ... and on a line sold after it
        sell(sale, "5900000000048");
        // The surcharge also covers a line sold after it: 2.49 × 1.1 = 2.739, shown as 2.74.
        assertEquals("2.74", editor(sale).getItem(2).getItem().getTotalBrutto().format("0.00"));
        // the list of defined discounts (its key): 5% for the last line
        key(sale, ActionType.actn_discountList);
        Dialog list = ((androidx.fragment.app.DialogFragment) sale.getSupportFragmentManager()
                .findFragmentByTag("TAG_DISCOUNTLIST")).getDialog();
        ListView rows = list.findViewById(R.id.lt_dialogSelection_ListView);
        // Both defined discounts are listed; row 1 is taken as the 5% one.
        assertEquals(2, rows.getAdapter().getCount());
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        idle();
        // The chosen 5% replaces the surcharge on that line: 2.49 × 0.95 = 2.3655, shown as 2.37,
        // so the total is 13.74 + 2.37 = 16.11.
        assertEquals("2.37", editor(sale).getItem(2).getItem().getTotalBrutto().format("0.00"));
        assertEquals("16.11", editor(sale).getTotal().format("0.00"));
    }

    @Test
    public void buyerTaxIdGoesOnTheReceipt() throws Exception {
        ActivitySale sale = startSale();
        sell(sale, "5900000000017");
        key(sale, ActionType.actn_CustomerID);
        Dialog dialog = AppStartTest.shownDialog(sale);
        ((TextView) dialog.findViewById(R.id.lt_dlg_mem_ci_etCode)).setText("5250001003");
        ((CheckBox) dialog.findViewById(R.id.lt_dlg_mem_ci_cbNip)).setChecked(true);
        // With the tax-id box ticked, the code is stored as the id01_Nip type when OK is pressed.
        dialog.findViewById(R.id.dlg_mem_btnOk).performClick();
        idle();
        assertEquals(PosDatabase.TaxIdType.id01_Nip, editor(sale).getTaxIdType());
        // The receipt keeps the buyer's tax id in its type-name field, which is the field the
        // assertion reads.
        assertEquals("5250001003", editor(sale).getReceipt().getTypeName());

        // stored with the receipt (frozen and read back)
        app.receipt.Receipt stored = editor(sale).getReceipt();
        key(sale, ActionType.actn_FreezeReceipt);
        waitFor(() -> editor(sale).getItemCount() == 0);
        // Reads the frozen document back from the database by the stored receipt's getDecimals
        // value and the POS id, to show that the tax id was saved.
        app.receipt.Receipt read = TAppAndroPos.getInstance().getDatabase2().getDocumentAt(stored.getDecimals(),
                TAppAndroPos.getInstance().getPos().getId());
        assertEquals(PosDatabase.TaxIdType.id01_Nip, read.getTaxIdType());
        assertEquals("5250001003", read.getTypeName());
    }
    @Test
    public void receiptFrozenUnderANameIsRestoredFromTheFrozenList() throws Exception {
        ActivitySale sale = startSale();
        // This switch makes the freeze key ask for a name before it stores the receipt.
        PreferenceManager.getDefaultSharedPreferences(sale).edit().putBoolean("Basic/AskForFrozenRcptName", true).commit();
        sell(sale, "5900000000017");
        sell(sale, "5900000000024");

        key(sale, ActionType.actn_FreezeReceipt);
        Dialog name = AppStartTest.shownDialog(sale);
        // the cashier takes a moment to type (the dialog shows the keyboard 200 ms after it opens)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        ((TextView) name.findViewById(R.id.lt_dlg_mem_frn_etName)).setText("Pan Nowak");
        // OK freezes bread and butter (12.49) under the name, and the screen then starts an empty
        // receipt.
        name.findViewById(R.id.dlg_mem_btnOk).performClick();
        waitFor(() -> editor(sale).getItemCount() == 0);

        // the frozen receipts' list (the browse key); a tap brings the receipt back, and the
        // receipt open meanwhile is frozen on the cashier's yes
        sell(sale, "5900000000048");
        key(sale, ActionType.actn_BrowseFrozens);
        // The frozen list is started for a result, so its intent is taken from the
        // started-for-result queue.
        Intent browse = shadowOf(sale).getNextStartedActivityForResult().intent;
        ActivityController<ActivityFrozenList> listScreen = Robolectric.buildActivity(ActivityFrozenList.class, browse).setup();
        ListView rows = listScreen.get().findViewById(R.id.acty_rl_lvItems);
        // The list fills asynchronously, so the test waits for its single row before tapping it.
        waitFor(() -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // The tap sets the list screen's result intent, which is handed back to the sale screen
        // below.
        Intent chosen = shadowOf(listScreen.get()).getResultIntent();
        listScreen.pause().stop().destroy();
        // The sale screen is paused before the result arrives and resumed after it, as it would be
        // when coming back from another screen.
        screen.pause();
        Dialog before = AppStartTest.latestAlert();
        shadowOf(sale).receiveResult(browse, android.app.Activity.RESULT_OK, chosen);
        screen.resume().postResume();
        // Answers yes to freezing the open water receipt (2.49) so the chosen one can take its
        // place.
        MaintenanceScreensTest.answerYes(before);
        ListView lines = sale.findViewById(R.id.lv_Items);
        waitFor(() -> lines.getAdapter().getCount() == 2);
        assertEquals(2, editor(sale).getItemCount());
        assertEquals("12.49", editor(sale).getTotal().format("0.00"));
        // The freeze name is kept as the receipt's text info.
        assertEquals("Pan Nowak", editor(sale).getReceipt().getTextInfo());
        // both frozen now (the restored one stays stored until it is frozen again or paid)
        java.util.List<String> totals = frozenTotals();
        // frozenTotals keeps the database's order, so the list is sorted before it is compared.
        java.util.Collections.sort(totals);
        assertEquals(java.util.Arrays.asList("12.49", "2.49"), totals);

        // cancelled after the restore, it leaves the stored frozen receipts
        before = AppStartTest.latestAlert();
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_CancelReceipt, "");
        MaintenanceScreensTest.answerYes(before);
        waitFor(() -> editor(sale).getItemCount() == 0);
        // Cancelling the restored receipt also removes its stored frozen copy, leaving only 2.49.
        assertEquals(java.util.Arrays.asList("2.49"), frozenTotals());
    }
    @Test
    public void frozenReceiptSplitInTwoFromTheFrozenList() throws Exception {
        ActivitySale sale = startSale();
        PreferenceManager.getDefaultSharedPreferences(sale).edit().putBoolean("Kitchen/kitchenActive", true).commit();
        sell(sale, "5900000000017");
        sell(sale, "5900000000024");
        key(sale, ActionType.actn_FreezeReceipt);
        waitFor(() -> editor(sale).getItemCount() == 0);

        // the frozen list; a long press opens the receipt, its split button the split dialog
        key(sale, ActionType.actn_BrowseFrozens);
        Intent browse = shadowOf(sale).getNextStartedActivityForResult().intent;
        ActivityController<ActivityFrozenList> listScreen = Robolectric.buildActivity(ActivityFrozenList.class, browse).setup();
        ActivityFrozenList frozen = listScreen.get();
        ListView rows = frozen.findViewById(R.id.acty_rl_lvItems);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        // The long-click listener is called directly with row 0, the way a long press would reach
        // it, to open the receipt dialog.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
        idle();
        ReceiptDialog receiptDialog = null;
        for (Fragment f : frozen.getSupportFragmentManager().getFragments())
            if (f instanceof ReceiptDialog)
                receiptDialog = (ReceiptDialog) f;
        receiptDialog.getDialog().findViewById(R.id.dlg_receipt_btnRcptSplit).performClick();
        idle();
        // The split dialog is a child fragment of the receipt dialog and is found there by its
        // tag.
        Dialog split = ((ReceiptSplitDialog) receiptDialog.getChildFragmentManager().findFragmentByTag("DialogReceiptSplit")).getDialog();

        // the butter moves to the new receipt, then OK stores both
        ListView base = split.findViewById(R.id.dialog_itemList_base);
        ListView moved = split.findViewById(R.id.dialog_itemList_new);
        // Row 1 is the butter, the second line sold; its move button puts it on the new receipt.
        base.getAdapter().getView(1, null, base).findViewById(R.id.row_receiptSplitItem_btnMove).performClick();
        waitFor(() -> moved.getAdapter().getCount() == 1);
        assertEquals(1, base.getAdapter().getCount());
        split.findViewById(R.id.dlg_mem_btnOk).performClick();
        // OK stores the two halves as separate frozen receipts, bread 4.50 and butter 7.99.
        waitFor(() -> frozenTotals().size() == 2);
        java.util.List<String> totals = frozenTotals();
        java.util.Collections.sort(totals);
        assertEquals(java.util.Arrays.asList("4.50", "7.99"), totals);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        listScreen.pause().stop().destroy();
    }

    /**
     * Collects the totals of the active frozen receipts as two-decimal strings; the result is
     * empty when there are none.
     */
    static java.util.List<String> frozenTotals() throws Exception {
        java.util.List<String> totals = new java.util.ArrayList<>();
        for (app.receipt.ReceiptHeader h : TAppAndroPos.getInstance().getDatabase2().getReceiptHeaders(
                QueryFilter.forDocType(PosDatabase.DocumentType.dtFrozenReceipt), QueryFilter.forIsActive(true)).getItems())
            totals.add(h.getTotalBrutto().format("0.00"));
        return totals;
    }
    @Test
    public void lineMenuGivesADiscountChangesTheQuantityAndRemovesTheLine() throws Exception {
        ActivitySale sale = startSale();
        // the bread's price is open to change (discounts from the line's menu need it)
        TAppAndroPos.getInstance().getDbHelper().getWritableDatabase().execSQL("UPDATE Product SET PriceModifyLevel = 1 WHERE ProductId = 1");
        sell(sale, "5900000000017");
        sell(sale, "5900000000024");
        ListView lines = sale.findViewById(R.id.lv_Items);

        // The last number is the menu row: 3 gives a 20% discount, so 4.50 × 0.8 = 3.60.
        lineMenu(sale, lines, 0, 3);   // bread: "Rabat %" 20
        numpad(sale, "20");
        assertEquals("3.60", editor(sale).getItem(0).getItem().getTotalBrutto().format("0.00"));
        // Row 2 changes the quantity; 3 × 7.99 = 23.97, so the total is 3.60 + 23.97 = 27.57.
        lineMenu(sale, lines, 1, 2);   // butter: "Zmień ilość" 3
        numpad(sale, "3");
        assertEquals("3", editor(sale).getItem(1).getItem().getQuantity().format("0"));
        assertEquals("27.57", editor(sale).getTotal().format("0.00"));
        // Row 0 removes the bread line and leaves 23.97.
        lineMenu(sale, lines, 0, 0);   // bread: "Usuń pozycję"
        assertEquals(1, editor(sale).getItemCount());
        assertEquals("23.97", editor(sale).getTotal().format("0.00"));
        assertEquals(1, lines.getAdapter().getCount());
    }

    /** A tap on the receipt's line opens its menu; the row is chosen. */
    private static void lineMenu(ActivitySale sale, ListView lines, int line, int row) throws InterruptedException {
        // A tap on the line opens the menu; it is a dialog fragment found by the tag
        // TAG_MENUITEM_SELECTION.
        lines.performItemClick(lines.getAdapter().getView(line, null, lines), line, 0);
        idle();
        Dialog menu = ((androidx.fragment.app.DialogFragment) sale.getSupportFragmentManager()
                .findFragmentByTag("TAG_MENUITEM_SELECTION")).getDialog();
        ListView rows = menu.findViewById(R.id.lt_dialogSelection_ListView);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        idle();
    }

    private static void numpad(ActivitySale sale, String value) throws InterruptedException {
        // Expects the number pad opened by the menu row to be the dialog shown; the value is
        // written into its field and confirmed with OK.
        Dialog pad = AppStartTest.shownDialog(sale);
        ((TextView) pad.findViewById(R.id.lt_dlgnum_tvEdit)).setText(value);
        pad.findViewById(R.id.btn_numkbd_OK).performClick();
        idle();
    }
}

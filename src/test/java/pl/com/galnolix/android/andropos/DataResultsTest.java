package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.idle;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.waitFor;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.util.SparseIntArray;

import app.auth.Permission;
import app.buttons.ActionType;
import app.catalog.FractionRecord;
import app.catalog.OperatorProfile;
import app.catalog.PackagingRecord;
import app.catalog.PaymentForm;
import app.catalog.PointsRule;
import app.catalog.Product;
import app.catalog.ProductGroup;
import app.coupon.api.Coupon;
import app.dataexchange2.RuleImporter;
import app.db.PosDatabase;
import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.journal.ReceiptEventListener;
import app.storage.TokenStore;
import app.util.ResultCallback;
import document.display.DisplayData;
import drs.DrsHandler;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.reports.ProductInfoDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Values of the data part checked where they land: the electronic journal's entries, the
 * cash documents' numbering, the catalog as the screens read it back through the database, the
 * archive's files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DataResultsTest {

    private ActivityController<ActivitySale> screen;

    @After
    public void closeScreen() throws Exception {
        GastroSaleScreenTest.closeSale(screen);
        SaleAndMaintenanceJobsTest.resetJournal();
    }

    /** The started app (its database open), with the demo data when asked. */
    private static TAppAndroPos startedApp(boolean demoData) throws Exception {
        TAppAndroPos app = AppStartTest.startModules();
        if (demoData)
            AppStartTest.insertDemoData(app, Robolectric.buildActivity(Activity.class).setup().get());
        return app;
    }

    /** The arguments of each call of the named journal event, from a listener added to the journal. */
    private static List<Object[]> journalCalls(String event) {
        List<Object[]> calls = new CopyOnWriteArrayList<>();
        TAppAndroPos.getReceiptListeners().addListener((ReceiptEventListener) Proxy.newProxyInstance(
                DataResultsTest.class.getClassLoader(), new Class<?>[] {ReceiptEventListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals(event))
                        calls.add(args);
                    return null;
                }));
        return calls;
    }

    @Test
    public void journalNamesTheSavedReceiptByItsNumber() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        List<Object[]> finished = journalCalls("onTransactionFinished");

        SalePaymentTest.sellBreadPaidWith(screen.get(), "Gotówka");

        assertEquals(1, finished.size());
        app.journal.Receipt saved = (app.journal.Receipt) finished.get(0)[5];
        // "Zapis dokumentu (dtReceipt#<number>)": the receipt's own number, not the POS id
        assertEquals(saved.getTransactionId(), String.valueOf(finished.get(0)[3]));
    }

    @Test
    public void receiptNoteLongerThanOneRowIsSavedWhole() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        List<Object[]> finished = journalCalls("onTransactionFinished");
        SalePaymentTest.sellBreadPaidWith(screen.get(), "Gotówka");
        int receiptId = Integer.parseInt(((app.journal.Receipt) finished.get(0)[5]).getTransactionId());
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        StringBuilder note = new StringBuilder();
        while (note.length() < 600)
            note.append("Dostawa pod wskazany adres. ");
        note.append("Koniec uwag.");

        // the receipt details' note key (ReceiptDialog.saveNote): the note set, then the document updated
        app.receipt.Receipt receipt = db.getDocumentAt(receiptId, 0);
        receipt.setDocumentComment(note.toString());
        db.updateDocument(receipt);

        // stored in rows of up to 255 characters and read back joined: nothing past the first row is lost
        assertTrue(db.getDocumentAt(receiptId, 0).getDocumentText().endsWith("Koniec uwag."));
    }

    @Test
    public void frozenReceiptKeepsTheIndexItsKitchenOrdersCarry() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        ActivitySale sale = screen.get();
        SaleEditTest.sell(sale, "5900000000017");
        app.receipt.Receipt live = GastroSaleScreenTest.editor(sale).getReceipt();
        SaleEditTest.key(sale, ActionType.actn_FreezeReceipt);
        waitFor(() -> GastroSaleScreenTest.editor(sale).getItemCount() == 0);

        // restored as the frozen list reads it: the kitchen orders' ReceiptContainerId stays the receipt's own
        app.receipt.Receipt restored = TAppAndroPos.getInstance().getDatabase2().getDocumentAt(live.getDecimals(), 0);
        assertEquals(live.getCachedIndex(), restored.getCachedIndex());
    }

    @Test
    public void documentCarryingTheDrsServicesMessageStillLoadsAndKeepsIt() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        SalePaymentTest.sellBreadPaidWith(screen.get(), "Gotówka");
        TAppAndroPos pos = TAppAndroPos.getInstance();
        PosDatabase db = pos.getDatabase2();
        app.receipt.Receipt saved = SalePaymentTest.savedReceipt();
        // the DRS service's message for the document, logged on it as the service does (a description type with no field of its own)
        new DrsHandler(pos.getSettingsStore(), 1, pos.getLogger(), db)
                .configure(saved.getNumber(), saved.getDecimals(), "Kupon odrzucony", false, false);

        // read again (the receipts list's details, the DRS sender, the export): it loads, and the message stays with it
        app.receipt.Receipt read = db.getDocumentAt(saved.getDecimals(), -1);
        assertEquals("Kupon odrzucony", read.findDescription(app.receipt.DescriptionType.DescDRSSendErrorMessage));
    }

    /** The sale screen's cash-in key (system buttons panel) with the amount typed. */
    static void cashIn(ActivitySale sale, String amount) throws Exception {
        sale.findViewById(R.id.btn_sale_tabSysButtons).performClick();
        idle();
        SaleCashTest.key(sale, ActionType.actn_CashIn).performClick();
        idle();
        SaleCashTest.typeAmount(sale, amount);
    }

    @Test
    public void cashInsAreJournalledUnderTheCashiersNameAndNumberedOneAfterAnother() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        List<Object[]> cashIns = journalCalls("onRecordsReceived"); // each is journalled once stored and numbered
        cashIn(screen.get(), "50.00");
        waitFor(() -> cashIns.size() == 1);
        // "Wpłata do kasy, kasa: .., kasjer: <name>, kwota: 50.00": the cashier, not the session number
        assertEquals(TAppAndroPos.getInstance().getOperator().getFullName(), cashIns.get(0)[0]);
        assertEquals("50.00", ((DisplayData[]) cashIns.get(0)[1])[0].getGross().format("0.00"));
        cashIn(screen.get(), "30.00");
        waitFor(() -> cashIns.size() == 2);

        // KP 1, KP 2: the next cash-in is number 3 (the numbering kept the document's counter, not the POS id)
        assertEquals(3, TAppAndroPos.getInstance().describeDocument(PosDatabase.DocumentType.dtCashIn, 0).counter);
    }

    @Test
    public void drsEanListKeepsEachPackagingWithItsFraction() throws Exception {
        TAppAndroPos app = startedApp(false);
        PosDatabase db = app.getDatabase2();
        // an entry of the server's EAN list, stored as the DRS service stores each page
        JSONObject ean = new JSONObject().put("ean", "5901234000011").put("name", "Butelka PET 0,5 l")
                .put("fraction", 2).put("fraction_name", "Plastik PET").put("value", "50");
        new DrsHandler(app.getSettingsStore(), 1, app.getLogger(), db)
                .sendProducts(new app.rpc.Product[] {TokenStore.parseItem(ean)}, false);

        PackagingRecord bottle = db.findPackagingByEan("5901234000011", true, true); // as the sale looks it up
        assertEquals("Butelka PET 0,5 l", bottle.getName());
        assertEquals("0.50", bottle.getDeposit().format("0.00"));
        FractionRecord fraction = db.getDrsFractions(true, false).findByAlias(bottle.getExtFrakId()); // the product form's list
        assertEquals("Plastik PET", fraction.getName());
        assertEquals("PET", fraction.getCode());
    }

    @Test
    public void activeOperatorsAuthorizeAndLogInByRole() throws Exception {
        TAppAndroPos app = startedApp(true);

        // the authorization prompt's password check: the demo cashier's password "1"
        assertEquals("Jan Kowalski", app.getAuthHandler().findAuthorizer(Permission.Sale, "1", false).getFullName());
        // the maintenance menu's test receipts log in the first cashier
        app.loginWithRole(OperatorProfile.OperatorRole.Cashier);
        assertEquals("Jan Kowalski", app.getOperator().getFullName());
    }

    @Test
    public void productInfoShowsTheProductsUnit() throws Exception {
        TAppAndroPos app = startedApp(true);
        Product bread = app.getDatabase2().buildSearchQuery("5900000000017", false);

        // the product list's "details": name, barcode, index, price, VAT rate, unit, group...
        ProductInfoDialog info = new ProductInfoDialog(app.getDatabase2(), bread, app, bread.getName());
        assertEquals("szt.", info.getEntries().get(5).getValue());
    }

    @Test
    public void groupTreeSavedIsSeenByTheCachedGroupList() throws Exception {
        TAppAndroPos app = startedApp(false);
        PosDatabase db = app.getDatabase2();
        ProductGroup drinks = new ProductGroup();
        drinks.setName("Napoje");
        db.saveProductGroup(drinks, false);
        ProductGroup juices = new ProductGroup();
        juices.setName("Soki");
        db.saveProductGroup(juices, false);
        db.getProductGroupTree(true, false, true, true, false); // a screen's group list, kept in the cache

        SparseIntArray tree = new SparseIntArray();
        tree.put(juices.getGroupId(), drinks.getGroupId());
        db.saveProductGroupTree(tree); // the product groups screen's save

        assertEquals(drinks.getGroupId(), db.getProductGroupTree(true, false, true, true, false).getParentMap().get(juices.getGroupId()));
    }

    @Test
    public void paymentFormSavedIsSeenByTheCachedList() throws Exception {
        TAppAndroPos app = startedApp(false);
        PosDatabase db = app.getDatabase2();
        db.getPaymentForms(true, true, false); // the payment dialog's list, kept in the cache

        PaymentForm voucher = new PaymentForm();
        voucher.setName("Bon towarowy");
        voucher.setActive(true);
        db.saveDocument(voucher, false, false); // the payment forms screen's save

        assertNotNull(db.getPaymentForms(true, true, false).findById(voucher.getId()));
    }

    @Test
    public void archiveToAFolderTakesTheSystemReportAlong() throws Exception {
        TAppAndroPos app = startedApp(false);
        File card = new File(app.getCacheDir(), "card");
        // the maintenance menu's archive to a memory card: the system report first, then the archive
        app.buildSystemReport();
        app.getArchiver().backupToFile(card, Robolectric.buildActivity(Activity.class).setup().get(), progress -> { },
                new ResultCallback() {
                    @Override public void onSuccess(Object data) { }
                    @Override public void onFailure(Object error) { }
                });
        waitFor(() -> AppStartTest.latestAlert() != null // the notice "saved to <folder>"
                && String.valueOf(AppStartTest.alertText(AppStartTest.latestAlert())).contains(card.getPath()));

        // the report (appinfo.xml) goes with the data: the restore's folder list and the version check read it there
        File[] copies = new File(card, "Backup").listFiles();
        assertTrue(new File(copies[0], "appinfo.xml").isFile());
    }

    @Test
    public void ruleImportFindsTheExcludedGroupByItsServerId() throws Exception {
        TAppAndroPos app = startedApp(false);
        ProductGroup drinks = new ProductGroup();
        drinks.setName("Napoje");
        drinks.setExternalId("31"); // the server's group 31, as the exchange stores it
        app.getDatabase2().saveProductGroup(drinks, false);

        // a promotion rule of the store server (type 1030) that leaves out the group 31
        MapStruct row = new MapStruct();
        row.putInteger("RegulaId", 501);
        row.putInteger("Typ", 1030);
        row.putString("Nazwa", "Rabat bez napojów");
        row.putInteger("Aktywny", 1);
        row.putInteger("Priorytet", 1);
        row.putInteger("TypKarty", 0);
        row.putInteger("WersjaBazy_7_4_121", 1);
        for (String f : new String[] {"DataCzasOd", "DataCzasDo", "Zmiana"})
            row.putDate(f, null);
        for (String f : new String[] {"Number1", "Number2", "Number3", "Number4"})
            row.putDecimal(f, null);
        for (String f : new String[] {"Int1", "Int2", "Int3", "Int4"})
            row.putInteger(f, 0);
        row.putString("Str1", "");
        row.putString("Str2", "");
        row.putTable("RegulaParam", new ArrayTable(Struct.FieldType.STRUCT));
        row.putTable("RegulaTowar", new ArrayTable(Struct.FieldType.STRUCT));
        MapStruct excluded = new MapStruct();
        excluded.putDecimal("ExternalAsId", new java.math.BigDecimal(31));
        row.putTable("regulaasort", RecordUtils.createTable(excluded));

        // as the exchange's rule import (and the PC-Loyalty store) builds it
        PointsRule rule = RuleImporter.buildRule(row, app.getLogger(), true);

        assertEquals(Coupon.ImportStatus.Completed, rule.getParent().getStatus());
        assertEquals(drinks.getGroupId(), (int) rule.getRanges().get(0).getParam1()); // excluded (type 0): the local group
    }
}

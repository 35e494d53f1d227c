package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.ui.AppContext;
import datetime.DateUtils;
import io.printer.connection.Loggers;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.tpk.TpkServerStub;

/**
 * Results of the receipt export's jobs: what the receipt export's REST API stand-in (/apd/v1) receives for a
 * receipt sold on the sale screen from the start and from the register key of the export's settings
 * dialog, and the customer the company lookup by NIP makes
 * from the GUS REGON register's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ExportResultsTest {

    private ActivityController<ActivitySale> screen;

    @After
    public void closeScreen() throws Exception {
        GastroSaleScreenTest.closeSale(screen);
    }

    @Test
    public void soldReceiptReachesTheApiAsSold() throws Exception {
        AppContext.getSettings().writeString("FiscalPrinter", "DeviceType", "SpoofFiscalPrinter");
        AppContext.getSettings().flush();
        screen = GastroSaleScreenTest.openSale();
        ActivitySale sale = screen.get();
        sale.findViewById(R.id.btn_sale_tabKeyboard).performClick();
        GastroSaleScreenTest.idle();
        SalePaymentTest.sellBread(sale);
        GastroSaleScreenTest.editor(sale).setTaxId(app.db.PosDatabase.TaxIdType.id01_Nip, "5260250274");
        SalePaymentTest.payWith(sale, "Gotówka");
        // the numbers a counting printer gives, stored as the fiscalizer stores them (the spoof printer counts none)
        app.receipt.Receipt sold = SalePaymentTest.savedReceipt();
        TAppAndroPos.getInstance().getDatabase().updateReceiptPrinterStatus(sold.getDecimals(), sold.getNumber(),
                app.receipt.Receipt.FiscalStatus.ps1_Fiscalized, 123, 45, 7);
        try (TpkServerStub server = new TpkServerStub()) {
            AppContext.getSettings().writeString("TPK", "Api", server.getAddress());
            AppContext.getSettings().flush();
            JSONObject sent = sentToTheApi(server);
            JSONObject header = sent.getJSONObject("receiptHeader");
            JSONObject line = sent.getJSONArray("receiptPositions").getJSONObject(0);
            // the MCUID the registration handed out (as the diagnostics send it), not the device hash
            assertEquals("MCU1", sent.getString("mcuid"));
            // the buyer's NIP on the receipt, the cashier who sold it, the product by its name
            assertEquals("5260250274", header.getString("taxPayerId"));
            assertEquals("1", header.getString("casherId"));
            assertEquals("Jan Kowalski", header.getString("casherName"));
            assertEquals("Chleb pszenny", line.getString("prodName"));
            // the printer's receipt number as stored with the receipt
            assertEquals("123", header.getString("receiptNumber"));
            assertEquals("7", header.getString("dailyReportNumber"));
            assertEquals(header.getString("receiptNumber"), line.getString("receiptNumber"));
            assertEquals("D", line.getString("vat"));
            assertEquals(4.5, line.getDouble("price"), 0.001);
            assertEquals(4.5, header.getDouble("valueTotal"), 0.001);
        }
    }

    /**
     * The receipt export's registration from its settings dialog (the general page's receipt export
     * category, which Sunmi and fiscal terminals keep): the register key registers at the API address
     * typed there.
     */
    @Test
    public void theExportSettingsRegisterKeyRegistersAtTheApiTypedThere() throws Exception {
        try (TpkServerStub server = new TpkServerStub()) {
            TAppAndroPos app = AppStartTest.startModules();
            // the export's client is static: none yet, as after a start with the export off
            java.lang.reflect.Field client = pl.com.galnolix.receiptexport.ExportService.class.getDeclaredField("tpkCommunicator");
            client.setAccessible(true);
            client.set(null, null);
            app.getDeviceInfo().setDeviceType(device2.DeviceTypeDetector.DeviceType.Sunmi);
            pl.com.galnolix.android.andropos.activities.FragmentPreferences page =
                    pl.com.galnolix.android.andropos.activities.FragmentPreferencesTest.openPage(app, "general");
            pl.com.galnolix.receiptexport.TNielsenPreferences tpk = (pl.com.galnolix.receiptexport.TNielsenPreferences) page.findPreference("Unused/TPK");
            tpk.performClick(page.getPreferenceScreen());
            GastroSaleScreenTest.idle();
            android.app.Dialog dialog = tpk.getDialog();
            ((android.widget.CheckBox) dialog.findViewById(R.id.tpk_enabledCheckBox)).setChecked(true);
            ((android.widget.EditText) dialog.findViewById(R.id.tpk_locationIdEdit)).setText("SKLEP-7");
            ((android.widget.EditText) dialog.findViewById(R.id.tpk_apiEdit)).setText(server.getAddress());

            dialog.findViewById(R.id.tpk_registerButton).performClick();

            GastroSaleScreenTest.waitFor(() -> server.getRequests().contains("POST /apd/v1/auth/registration"));
        }
    }

    @Test
    public void soleTraderFoundByNipFillsTheNewCustomer() throws Exception {
        try (stubs.lookup.GusRegonStub gus = new stubs.lookup.GusRegonStub("test-key")) {
            gus.addSoleTrader("7811234567", "301234567", "Jan", "Nowak", "USŁUGI JAN NOWAK",
                    "Poznań", "61001", "ul. Długa", "5", "2");
            TAppAndroPos app = AppStartTest.startModules();
            app.ui.PrefsNamespace prefs = app.getPrefs("ImportKontr");
            prefs.putString("GUS_Url", gus.getUrl());
            prefs.putString("GUS_Token", "test-key");
            prefs.commit();

            // as the customer list's NIP lookup makes the customer it opens
            app.catalog.Customer customer = new app.catalog.Customer(app.getClientSearch().findClient("781-123-45-67", null));
            assertEquals("USŁUGI JAN NOWAK", customer.getName());
            assertEquals("7811234567", customer.getNip());
            assertEquals("61-001", customer.getPostalCode());
            assertEquals("Poznań", customer.getTown());
            assertEquals("ul. Długa", customer.getStreet());
            assertEquals("5", customer.getHouse());
            assertEquals("2", customer.getApartmentNo());
        }
    }

    @Test
    public void invoiceToAReceiptNamesItsReceiptInTheStoreExport() throws Exception {
        InvoiceTest invoices = new InvoiceTest();
        try {
            ActivitySale sale = invoices.saleScreen();
            GastroSaleScreenTest.editor(sale).addItemByCode("5900000000017");
            GastroSaleScreenTest.editor(sale).setTaxId(app.db.PosDatabase.TaxIdType.id01_Nip, "5260250274");
            app.receipt.Receipt receipt = invoices.payInCash(sale);
            pl.com.galnolix.android.andropos.activities.InvoiceIssueDialog issue = invoices.invoiceToReceipt(sale, receipt);
            issue.setCustomerById(InvoiceTest.saveBuyer());
            GastroSaleScreenTest.idle();
            issue.getDialog().findViewById(R.id.dlg_mem_btnOk).performClick();
            app.db.PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
            GastroSaleScreenTest.waitFor(() -> invoicesToReceipts(db).size() == 1);

            app.receipt.ReceiptHeaderList saved = invoicesToReceipts(db);
            app.receipt.Receipt invoice = db.getDocumentAt(saved.get(0).getReceiptId(), saved.get(0).getPosId());
            app.db.result.Struct export = invoice.buildSyncPayload(db, app.version.Versions.of(7, 8, 64, 161), false);
            // the receipt the invoice was issued to (its own id picks the relation)
            app.db.result.Table related = export.getTable("RelatedReceipts");
            assertEquals(1, related.getCount());
            assertEquals(receipt.getNumber(), (int) ((app.db.result.Struct) related.getRow(0)).getInteger("RelatedPosId"));
        } finally {
            invoices.closeScreen();
        }
    }

    private static app.receipt.ReceiptHeaderList invoicesToReceipts(app.db.PosDatabase db) throws Exception {
        return db.getReceiptHeaders(app.db.QueryFilter.forDocType(app.db.PosDatabase.DocumentType.dtInvoiceFromReceipt),
                app.db.QueryFilter.forIsActive(true));
    }

    /** The export's registration and one send of the receipts waiting (as its job sends them): the body the API got. */
    private static JSONObject sentToTheApi(TpkServerStub server) throws Exception {
        new pl.com.galnolix.receiptexport.ExportService("TPK", "ABC12345678", "1234", Loggers.createConsole(), false, false);
        Object client = call(Class.forName("pl.com.galnolix.receiptexport.ExportService"), null, "getTpkCommunicator", "TPK");
        call(client.getClass(), client, "register");
        Object waiting = call(Class.forName("pl.com.galnolix.receiptexport.ReceiptQueries"), null, "findReceipts",
                DateUtils.startOfDay(DateUtils.now()), false, 10);
        assertTrue((Boolean) call(client.getClass(), client, "sendReceipts", waiting));
        return new JSONArray(server.getReceipts().get(0)).getJSONObject(0);
    }

    private static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : type.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        throw new NoSuchMethodException(name);
    }
}

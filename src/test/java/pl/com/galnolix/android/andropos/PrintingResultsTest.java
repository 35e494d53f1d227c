package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import app.buttons.SaleButton;
import app.db.PosDatabase;
import app.ui.PrefsNamespace;
import decimal.Amounts;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.reports.ActivityFrozenList;
import pl.com.galnolix.android.andropos.activities.reports.ReceiptDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.fiscal.EscPosStandIn;
import stubs.printer.TextPrinterStandIn;

/**
 * What the non-fiscal printouts hold, checked at the stand-in printers on 127.0.0.1: a gastro
 * order split over the kitchen printers its products name, sent from the frozen receipts list or
 * printed on the built-in ESC/POS printer; the shop's data in an ESC/POS receipt's header; the
 * dot-matrix printer's cash in, cashier report, log in and euro receipt formats; the PAX
 * terminal's built-in printer (its print service a stand-in): every receipt printed, the shop's NIP
 * in its header, a changed kitchen order's signs (a text printer's UTF8 code page:
 * PrintingJobsTest's test page); the kitchen's message broker joined under this POS's number; a
 * kitchen order goes to the text printer that the settings name after the modules restart; the
 * ESC/POS print bridge started on an SDF64 terminal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PrintingResultsTest {

    private ActivityController<ActivitySale> screen;

    @After
    public void closeScreen() throws Exception {
        if (screen != null) TAppAndroPos.getInstance().getOrderPrintService().dispose();
        GastroSaleScreenTest.closeSale(screen);
    }

    /**
     * Orders printed on the printers each product names (PrintConfigured): the bread's on text
     * printer 1, the butter's on text printer 2, each with its quantity and this POS's number.
     */
    @Test
    public void frozenOrderGoesToEachProductsKitchenPrinterWithThePosNumber() throws Exception {
        Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(RuntimeEnvironment.getApplication());
        try (TextPrinterStandIn kitchen = new TextPrinterStandIn(); TextPrinterStandIn bar = new TextPrinterStandIn()) {
            KitchenOrdersTest.kitchenPrinter("ReceiptFreeze", kitchen);
            TAppAndroPos pos = TAppAndroPos.getInstance();
            PrefsNamespace orders = pos.basicSettings("OrderPrinters");
            orders.putString("PrintProducts", "PrintConfigured");
            orders.commit();
            textPrinterNo(pos.basicSettings("TextPrinter1"), 1);
            PrefsNamespace second = pos.basicSettings("TextPrinter2");
            second.putString("Port", "TCPIP:127.0.0.1;" + bar.getPort());
            second.putString("Format", "32_characters");
            second.putString("SeqNextLine", "0A");
            textPrinterNo(second, 2);
            pos.getDbHelper().getWritableDatabase().execSQL("UPDATE Product SET KitchenPrinterNumbers = ProductId WHERE ProductId IN (1, 2)");

            screen = GastroSaleScreenTest.openSale(saleIntent);
            ActivitySale sale = screen.get();
            GastroSaleScreenTest.editor(sale).setQuantity(Amounts.parse("2"));
            GastroSaleScreenTest.editor(sale).addItemByCode("5900000000017");
            GastroSaleScreenTest.editor(sale).addItemByCode("5900000000024");
            GastroSaleScreenTest.idle();
            sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_FreezeReceipt, "");

            assertTrue(kitchen.waitFor("Chleb pszenny              2.000\n", 20000));
            assertTrue(bar.waitFor("Maslo 200 g                1.000\n", 20000));
            assertFalse(kitchen.getText(), kitchen.getText().contains("Mas"));
            assertFalse(bar.getText(), bar.getText().contains("Chleb"));
            // the station: this POS's number (Pos.Number of the demo POS: 1)
            assertTrue(kitchen.getText(), kitchen.getText().contains("Stanowisko: 1 "));
        }
    }

    /** The ESC/POS printer's receipt header: the shop's postal code and city as the shop data hold them. */
    @Test
    public void escPosReceiptHeaderHoldsTheShopsPostalCodeAndCity() throws Exception {
        Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(RuntimeEnvironment.getApplication());
        try (EscPosStandIn device = new EscPosStandIn()) {
            PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
            db.writeTriple("DaneSklepu", "name", "Sklep Testowy");
            db.writeTriple("DaneSklepu", "zipcode", "00-950");
            db.writeTriple("DaneSklepu", "city", "Warszawa");
            TAppAndroPos.getInstance().loadShopInfo();
            AppStartTest.fiscalPrinter("FiscalPrinterEscPos", device.getAddress());
            screen = GastroSaleScreenTest.openSale(saleIntent);
            // the next start (as ActivityMain's start thread runs it) makes the printer of the FiscalPrinter section
            TAppAndroPos.getInstance().initModules(AppStartTest.QUIET, screen.get(), true, true);
            SalePaymentTest.sellBreadPaidWith(screen.get(), "Gotówka");

            GastroSaleScreenTest.waitFor(() -> device.getText().contains("Nr sys"));
            String receipt = device.getText();
            assertTrue(receipt, receipt.contains("Sklep Testowy\n"));
            assertTrue(receipt, receipt.contains("00-950 Warszawa\n"));
            TAppAndroPos.getInstance().getFiscalPrinter().closeConnection();
        }
    }

    /** A frozen receipt's order sent from the frozen receipts list (its details' kitchen key); it has no comment. */
    @Test
    public void frozenReceiptsKitchenKeyPrintsItsOrder() throws Exception {
        Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(RuntimeEnvironment.getApplication());
        try (TextPrinterStandIn kitchen = new TextPrinterStandIn()) {
            KitchenOrdersTest.kitchenPrinter("OnlyKitchenButton", kitchen);
            screen = GastroSaleScreenTest.openSale(saleIntent);
            ActivitySale sale = screen.get();
            GastroSaleScreenTest.editor(sale).addItemByCode("5900000000024");
            GastroSaleScreenTest.idle();
            sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_FreezeReceipt, "");
            GastroSaleScreenTest.waitFor(() -> GastroSaleScreenTest.editor(sale).getItemCount() == 0);
            sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_BrowseFrozens, "");
            Intent browse = org.robolectric.Shadows.shadowOf(sale).getNextStartedActivityForResult().intent;
            ActivityController<ActivityFrozenList> listScreen = org.robolectric.Robolectric.buildActivity(ActivityFrozenList.class, browse).setup();
            ListView rows = listScreen.get().findViewById(R.id.acty_rl_lvItems);
            GastroSaleScreenTest.waitFor(() -> rows.getAdapter().getCount() == 1);
            rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
            GastroSaleScreenTest.idle();
            ReceiptDialog details = null;
            for (androidx.fragment.app.Fragment f : listScreen.get().getSupportFragmentManager().getFragments())
                if (f instanceof ReceiptDialog)
                    details = (ReceiptDialog) f;
            details.getDialog().findViewById(R.id.dlg_receipt_btnRcptKtnPrint).performClick();

            assertTrue(kitchen.waitFor("Maslo 200 g                1.000\n", 20000));
            assertTrue(kitchen.waitFor("--------------------------------\n\n\n\n", 20000));
            // an order without a comment: no comment header
            assertFalse(kitchen.getText(), kitchen.getText().contains("KOMENTARZ"));
            listScreen.pause().stop().destroy();
        }
    }

    /**
     * Kitchen orders on the built-in printer (OrderPrinters DeviceType Internal): the frozen
     * order printed on the fiscal printer the settings name (ESC/POS, on a stand-in).
     */
    @Test
    public void frozenOrderIsPrintedOnTheBuiltInEscPosPrinter() throws Exception {
        try (EscPosStandIn device = new EscPosStandIn()) {
            AppStartTest.fiscalPrinter("FiscalPrinterEscPos", device.getAddress());
            Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(RuntimeEnvironment.getApplication());
            PrefsNamespace orders = TAppAndroPos.getInstance().basicSettings("OrderPrinters");
            orders.putString("PrintMethod", "ReceiptFreeze");
            orders.putString("DeviceType", "Internal");
            orders.putString("PrintProducts", "PrintAll");
            orders.commit();
            screen = GastroSaleScreenTest.openSale(saleIntent);
            ActivitySale sale = screen.get();
            GastroSaleScreenTest.editor(sale).setQuantity(Amounts.parse("3"));
            GastroSaleScreenTest.editor(sale).addItemByCode("5900000000017");
            GastroSaleScreenTest.idle();
            sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_FreezeReceipt, "");

            GastroSaleScreenTest.waitFor(() -> device.getText().contains("Chleb"));
            String order = device.getText();
            assertTrue(order, order.contains("Zlecenie nr 1\n"));
            assertTrue(order, order.contains("Chleb pszenny              3.000\n"));
            assertTrue(order, order.contains("Jan Kowalski\n"));
            TAppAndroPos.getInstance().getFiscalPrinter().closeConnection();
        }
    }

    /**
     * The dot-matrix printer's text formats (FiscalPrinter/DeviceType MatrixPrinter40): a cash in
     * on the sale screen's key printed from the cash in/out format, then the shift closed on its
     * key printed from the cashier report format with the cash in counted.
     */
    @Test
    public void cashInAndCashierReportArePrintedFromTheMatrixPrintersFormats() throws Exception {
        try (TextPrinterStandIn printer = new TextPrinterStandIn()) {
            matrixPrinter(printer);
            screen = GastroSaleScreenTest.openSale();
            ActivitySale sale = screen.get();
            DataResultsTest.cashIn(sale, "50.00");
            assertTrue(printer.getText(), printer.waitFor("Kasjer: Jan Kowalski", 20000));
            assertTrue(printer.getText(), printer.getText().contains("WPLATA DO KASY"));
            assertTrue(printer.getText(), printer.getText().contains("RAZEM                              50.00\n"));

            SaleCashTest.key(sale, ActionType.actn_CashierShiftClose).performClick();
            Dialog report = SaleCashTest.waitForDialog(sale);
            Dialog before = AppStartTest.latestAlert();
            report.findViewById(R.id.dlg_cashiershift_btnCloseShift).performClick();
            SaleCashTest.answerYes(before);
            // the cashier is logged out and the sale screen closes
            GastroSaleScreenTest.waitFor(sale::isFinishing);
            assertTrue(printer.getText(), printer.waitFor("Wartosc storn", 20000));
            String printout = printer.getText();
            assertTrue(printout, printout.contains("RAPORT KASJERA"));
            assertTrue(printout, printout.contains("Wplaty                             50.00\n"));
            assertTrue(printout, printout.contains("Gotowka w kasie                    50.00\n"));
        }
    }

    /** The cashier's log on printed at the login (Basic/CashierPrintLogOnOff) from the dot-matrix printer's log in/out format. */
    @Test
    public void cashierLoginIsPrintedFromTheMatrixPrintersFormat() throws Exception {
        try (TextPrinterStandIn printer = new TextPrinterStandIn()) {
            matrixPrinter(printer);
            app.ui.AppContext.getSettings().writeBoolean("Basic", "CashierPrintLogOnOff", true);
            app.ui.AppContext.getSettings().flush();
            screen = GastroSaleScreenTest.openSale();

            assertTrue(printer.getText(), printer.waitFor("Data: ", 20000));
            String printout = printer.getText();
            assertTrue(printout, printout.contains("ZALOGOWANIE KASJERA"));
            assertTrue(printout, printout.contains("Kasjer: Jan Kowalski "));
            assertTrue(printout, printout.contains("Identyfikator: kasjer "));
            assertTrue(printout, printout.contains("Kasa: 1 "));
        }
    }

    /**
     * A receipt paid in euro on the dot-matrix printer: its currency row holds the euro amount at
     * the rate and its value in zloty (1.05 EUR at 4.30 for the 4.50 loaf, 4.52), as the receipt's
     * details and its PDF show them.
     */
    @Test
    public void receiptPaidInEuroShowsTheEuroAmountAndItsZlotyValueOnTheMatrixPrinter() throws Exception {
        try (TextPrinterStandIn printer = new TextPrinterStandIn()) {
            matrixPrinter(printer);
            screen = GastroSaleScreenTest.openSale();
            ActivitySale sale = screen.get();
            GastroSaleScreenTest.editor(sale).addItemByCode("5900000000017");
            GastroSaleScreenTest.idle();
            SalePaymentTest.paymentKey(SalePaymentTest.openPayment(sale), "EUR").performClick();

            assertTrue(printer.getText(), printer.waitFor("Kasjer: Jan Kowalski", 20000));
            assertTrue(printer.getText(), printer.getText().contains("1.05 EUR            4.3000          4.52\n"));
        }
    }

    /**
     * Kitchen orders on the PAX terminal's built-in printer (FiscalPrinter/DeviceType PaxPrinter,
     * its print service a stand-in; the connection kept between commands): the order sent again
     * after a product is added is a changed order, whose quantities carry their sign apart.
     */
    @Test
    public void changedKitchenOrderOnThePaxPrinterShowsTheQuantitysSignApart() throws Exception {
        stubs.pax.PaxPrintServiceStandIn service = paxPrintService();
        app.ui.AppContext.getSettings().writeBoolean("FiscalPrinter", "DisconnectEveryCmd", false);
        app.ui.AppContext.getSettings().flush();
        Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(RuntimeEnvironment.getApplication());
        PrefsNamespace orders = TAppAndroPos.getInstance().basicSettings("OrderPrinters");
        orders.putString("PrintMethod", "OnlyKitchenButton");
        orders.putString("DeviceType", "Internal");
        orders.putString("PrintProducts", "PrintAll");
        orders.commit();
        screen = GastroSaleScreenTest.openSale(saleIntent);
        ActivitySale sale = screen.get();
        GastroSaleScreenTest.editor(sale).addItemByCode("5900000000017");
        GastroSaleScreenTest.idle();
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_KitchenSend, "");
        GastroSaleScreenTest.waitFor(() -> service.getPrintouts().size() == 1);
        GastroSaleScreenTest.editor(sale).addItemByCode("5900000000024");
        GastroSaleScreenTest.idle();
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_KitchenSend, "");
        GastroSaleScreenTest.waitFor(() -> service.getPrintouts().size() == 2);

        String changed = service.getPrintouts().get(1);
        assertTrue(changed, changed.contains("Nastąpiły zmiany"));
        // name, the sign, the quantity unsigned (42 characters a line)
        assertTrue(changed, changed.contains("\"Masło 200 g                 +        1.000\""));
    }

    /**
     * The PAX terminal's built-in printer under the settings' default (the connection closed after
     * each command): each receipt sold is printed, the second one too.
     */
    @Test
    public void eachReceiptSoldIsPrintedOnThePaxPrinter() throws Exception {
        stubs.pax.PaxPrintServiceStandIn service = paxPrintService();
        screen = GastroSaleScreenTest.openSale();
        ActivitySale sale = screen.get();
        int before = service.getPrintouts().size();
        SalePaymentTest.sellBreadPaidWith(sale, "Gotówka");
        SalePaymentTest.sellBreadPaidWith(sale, "Gotówka");

        GastroSaleScreenTest.waitFor(() -> service.getPrintouts().size() == before + 2);
        for (String receipt : service.getPrintouts().subList(before, before + 2))
            assertTrue(receipt, receipt.contains("Chleb pszenny"));
    }

    /** The PAX printer's receipt header: the shop's NIP as the shop data hold it (not its bank's name). */
    @Test
    public void paxReceiptHeaderHoldsTheShopsNip() throws Exception {
        Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(RuntimeEnvironment.getApplication());
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        db.writeTriple("DaneSklepu", "nip", "5250001009");
        db.writeTriple("DaneSklepu", "bankname", "Bank Testowy");
        TAppAndroPos.getInstance().loadShopInfo();
        stubs.pax.PaxPrintServiceStandIn service = paxPrintService();
        screen = GastroSaleScreenTest.openSale(saleIntent);
        // the next start (as ActivityMain's start thread runs it) makes the printer of the FiscalPrinter section
        TAppAndroPos.getInstance().initModules(AppStartTest.QUIET, screen.get(), true, true);
        int before = service.getPrintouts().size();
        SalePaymentTest.sellBreadPaidWith(screen.get(), "Gotówka");

        GastroSaleScreenTest.waitFor(() -> service.getPrintouts().size() > before);
        String receipt = service.getPrintouts().get(before);
        assertTrue(receipt, receipt.contains("\"NIP: 5250001009\""));
    }

    /**
     * With the kitchen on, the kitchen printing's listener joins kitchen server 1's message broker
     * (Moquette on 127.0.0.1) under this point of sale's number (the demo POS: 1), so that several
     * points of sale can listen to one kitchen.
     */
    @Test
    public void kitchenListenerJoinsTheKitchensBrokerUnderThePosNumber() throws Exception {
        android.app.Application application = RuntimeEnvironment.getApplication();
        Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(application);
        int port = app.zenlelin.MqttKitchenBrokerTest.freePort();
        io.moquette.broker.Server broker = app.zenlelin.MqttKitchenBrokerTest.startBroker(port);
        try {
            PrefsNamespace kitchen = TAppAndroPos.getInstance().basicSettings("Kitchen");
            kitchen.putBoolean("kitchenActive", true);
            kitchen.commit();
            android.preference.PreferenceManager.getDefaultSharedPreferences(application).edit()
                    .putString("KitchenServer_1_IpAddress", "127.0.0.1")
                    .putInt("KitchenServer_1_MessageBrokerPort", port).commit();
            screen = GastroSaleScreenTest.openSale(saleIntent);
            TAppAndroPos.getInstance().getOrderPrintService();

            GastroSaleScreenTest.waitFor(() -> !broker.listConnectedClients().isEmpty());
            assertEquals("mPOS1", broker.listConnectedClients().iterator().next().getClientID());
        } finally {
            TAppAndroPos.getInstance().getOrderPrintService().dispose();
            broker.stopServer();
        }
    }

    /** The PAX terminal's print service (a stand-in) and its built-in printer as the settings' fiscal printer. */
    private static stubs.pax.PaxPrintServiceStandIn paxPrintService() {
        stubs.pax.PaxPrintServiceStandIn service = new stubs.pax.PaxPrintServiceStandIn();
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName("pl.pep.mngapp", "pl.pep.mngapp.aidl.TerminalManagementApiService"), service);
        app.ui.AppContext.getSettings().writeString("FiscalPrinter", "DeviceType", "PaxPrinter");
        app.ui.AppContext.getSettings().flush();
        return service;
    }

    /** The settings' fiscal printer: the dot-matrix printer (its text formats) on the stand-in. */
    private static void matrixPrinter(TextPrinterStandIn printer) {
        app.ui.AppContext.getSettings().writeString("FiscalPrinter", "SeqNextLine", "0A");
        AppStartTest.fiscalPrinter("MatrixPrinter40", printer.getAddress());
    }

    @Test
    public void kitchenKeyPrintsOnTheTextPrinterSetBeforeTheModulesRestart() throws Exception {
        Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(RuntimeEnvironment.getApplication());
        try (TextPrinterStandIn first = new TextPrinterStandIn(); TextPrinterStandIn second = new TextPrinterStandIn()) {
            KitchenOrdersTest.kitchenPrinter("OnlyKitchenButton", first);
            screen = GastroSaleScreenTest.openSale(saleIntent);
            ActivitySale sale = screen.get();
            GastroSaleScreenTest.editor(sale).addItemByCode("5900000000017");
            GastroSaleScreenTest.idle();
            sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_KitchenSend, "");
            assertTrue(first.waitFor("Chleb pszenny", 20000));

            // the text printer moved in the settings; going back from them restarts the modules (ActivityLoginBase)
            PrefsNamespace printer = TAppAndroPos.getInstance().basicSettings("TextPrinter1");
            printer.putString("Port", "TCPIP:127.0.0.1;" + second.getPort());
            printer.commit();
            DeviceReadingsTest.restartModules(sale);

            GastroSaleScreenTest.editor(sale).addItemByCode("5900000000024");
            GastroSaleScreenTest.idle();
            sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_KitchenSend, "");
            assertTrue(second.getText(), second.waitFor("Maslo 200 g", 20000));
        }
    }

    /**
     * On a Novitus SDF64 terminal the start runs the ESC/POS print bridge (NoviPrinter), which
     * prints the SDF fiscal service's printouts on the built-in printer.
     */
    @Test
    @Config(qualifiers = "w400dp-h800dp-port-mdpi") // the terminal is held upright
    public void onAnSdf64TerminalTheStartRunsTheEscPosPrintBridge() throws Exception {
        TAppAndroPos.getInstance().getDeviceInfo().setDeviceType(device2.DeviceTypeDetector.DeviceType.AldelinSDF64);
        screen = GastroSaleScreenTest.openSale();

        org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        java.util.List<String> started = new java.util.ArrayList<>();
        for (Intent service = app.getNextStartedService(); service != null; service = app.getNextStartedService())
            started.add(String.valueOf(service.getComponent()));
        assertTrue(started.toString(), started.toString().contains("pl.aldelin.noviprinter.NoviPrinterService"));
    }

    private static void textPrinterNo(PrefsNamespace printer, int number) {
        printer.putInt("PrinterNo", number);
        printer.commit();
    }
}

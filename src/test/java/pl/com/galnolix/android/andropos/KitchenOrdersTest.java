package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;

import io.moquette.broker.Server;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import app.buttons.SaleButton;
import app.ui.PrefsNamespace;
import app.zenlelin.MqttKitchenBrokerTest;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.printer.TextPrinterStandIn;

/**
 * The sale screen's kitchen keys, after the demo cashier logs in: "Do kuchni" sends the open
 * receipt's order, with the comment typed on the comment key, to the kitchen printer the settings
 * name (print method "only the kitchen
 * button", TextPrinter1 on a stand-in on 127.0.0.1), and "Wydane" lists the orders the kitchen
 * reported done over its message broker (Moquette on 127.0.0.1 as the kitchen server's broker);
 * the orders marked as handed out leave the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class KitchenOrdersTest {

    /**
     * Set by openSale in each test; a null value means no screen was opened and there is nothing
     * to close.
     */
    private ActivityController<ActivitySale> screen;
    /**
     * Set only by startBroker, so only the order list test has a broker to stop.
     */
    private Server broker;

    @After
    public void closeAll() throws Exception {
        // The order print service is disposed only after a sale screen was opened, since only then
        // was it used.
        if (screen != null) {
            // The activity goes through pause, stop and destroy in that order, as Android would
            // close it.
            screen.pause().stop().destroy();
            TAppAndroPos.getInstance().getOrderPrintService().dispose();
        }
        if (broker != null) broker.stopServer();
        // A new GastroSaleScreenTest instance is used only to let sounds started by the screen
        // finish before the next test.
        new GastroSaleScreenTest().letSoundsEnd();
    }

    @Test
    public void kitchenCommentTypedOnTheKeyIsPrintedOnTheKitchenTicket() throws Exception {
        Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(RuntimeEnvironment.getApplication());
        try (TextPrinterStandIn kitchen = new TextPrinterStandIn()) {
            ActivitySale sale = saleWithLoafForTheKitchen(saleIntent, kitchen);
            // The key id is only the source of the action; the action type decides that the
            // kitchen comment dialog opens.
            sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_KitchenComment, "");
            GastroSaleScreenTest.idle();
            // findFragmentByTag returns null if the dialog was not shown, and that fails here with
            // a NullPointerException.
            Dialog comment = ((DialogFragment) sale.getSupportFragmentManager().findFragmentByTag("TAG_KITCHENCOMMENT")).getDialog();
            ((EditText) comment.findViewById(R.id.lt_dialog_mem_goi_etOrderDesc)).setText("Bez glutenu");
            // OK stores the comment for the open receipt, and the send action below prints it.
            comment.findViewById(R.id.dlg_mem_btnOk).performClick();
            GastroSaleScreenTest.idle();
            sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_KitchenSend, "");

            assertTrue(kitchen.waitFor("Bez glutenu", 20000));
            assertTrue(kitchen.getText(), kitchen.getText().contains("Chleb pszenny"));
            assertTrue(kitchen.getText(), kitchen.getText().contains("ZLECENIE"));
            // the receipt stays open on the sale screen
            assertEquals(1, GastroSaleScreenTest.editor(sale).getItemCount());
        }
    }

    @Test
    public void splitKeyParksTheOpenReceiptInTwo() throws Exception {
        Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(RuntimeEnvironment.getApplication());
        try (TextPrinterStandIn kitchen = new TextPrinterStandIn()) {
            ActivitySale sale = saleWithLoafForTheKitchen(saleIntent, kitchen);
            // The second code is added after the loaf, so the butter becomes row 1 of the split
            // dialog's base list.
            GastroSaleScreenTest.editor(sale).addItemByCode("5900000000024");
            GastroSaleScreenTest.idle();
            // a split given up leaves the open receipt whole
            splitOffTheButter(sale).findViewById(R.id.dlg_mem_btnCancel).performClick();
            GastroSaleScreenTest.idle();
            // The whole receipt still totals 12.49, that is 4.50 plus 7.99, which are the two
            // parts asserted below.
            assertEquals("12.49", GastroSaleScreenTest.editor(sale).getTotal().format("0.00"));
            // A fresh split dialog is opened and the butter moved again, this time confirmed.
            splitOffTheButter(sale).findViewById(R.id.dlg_mem_btnOk).performClick();

            // both parts parked, none fiscalised unpaid; the screen starts a new receipt
            GastroSaleScreenTest.waitFor(() -> SaleEditTest.frozenTotals().size() == 2);
            java.util.List<String> totals = SaleEditTest.frozenTotals();
            // Sorting makes the check independent of which part was parked first; as strings,
            // "4.50" sorts before "7.99".
            java.util.Collections.sort(totals);
            assertEquals(java.util.Arrays.asList("4.50", "7.99"), totals);
            GastroSaleScreenTest.waitFor(() -> GastroSaleScreenTest.editor(sale).getItemCount() == 0);
        }
    }

    @Test
    public void ordersTheKitchenReportsDoneAreListedAndTheHandedOutOneLeaves() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(app);
        // Starting the broker also stores it in the field for closeAll.
        int port = startBroker();
        // kitchen server 1 (the app's default count) on 127.0.0.1, its message broker on the stand-in
        PrefsNamespace kitchenSettings = TAppAndroPos.getInstance().basicSettings("Kitchen");
        kitchenSettings.putBoolean("kitchenActive", true);
        kitchenSettings.commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KitchenServer_1_IpAddress", "127.0.0.1")
                .putInt("KitchenServer_1_MessageBrokerPort", port).commit();

        screen = GastroSaleScreenTest.openSale(saleIntent);
        ActivitySale sale = screen.get();
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_GastroOrderComplete, "");
        GastroSaleScreenTest.idle();
        // Before any report the completed orders grid is empty.
        assertEquals(0, orderGrid(sale).getAdapter().getCount());
        // Cancel closes the dialog, so the later action opens a fresh one with the reported order.
        dialog(sale).findViewById(R.id.dlg_mem_btnCancel).performClick();
        GastroSaleScreenTest.idle();

        // the kitchen reports order 17 done (repeated until the POS has subscribed)
        Mqtt3BlockingClient kitchen = MqttClient.builder().useMqttVersion3().identifier("kitchen")
                .serverHost("127.0.0.1").serverPort(port).buildBlocking();
        kitchen.connect();
        try {
            // The loop publishes at most for 20 s, once every 200 ms, and stops as soon as the
            // print service holds a document.
            long end = System.currentTimeMillis() + 20_000;
            while (TAppAndroPos.getInstance().getOrderPrintService().getDocuments().isEmpty()
                    && System.currentTimeMillis() < end) {
                // A message published before the POS has subscribed is not delivered to it, which
                // is why the publish is repeated instead of sent once.
                kitchen.publishWith().topic("PCGMB").qos(MqttQos.EXACTLY_ONCE)
                        .payload("KITCHEN_ORDER_STATUS:Done:17".getBytes(StandardCharsets.UTF_8)).send();
                Thread.sleep(200);
            }
        } finally {
            // Disconnecting in finally frees the client even if publishing throws.
            kitchen.disconnect();
        }

        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_GastroOrderComplete, "");
        GastroSaleScreenTest.idle();
        GridView grid = orderGrid(sale);
        // The repeated publishes produce a single listed order, as checked here.
        assertEquals(1, grid.getAdapter().getCount());
        // The click selects the listed order, and OK then marks it handed out.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        dialog(sale).findViewById(R.id.dlg_mem_btnOk).performClick();
        GastroSaleScreenTest.idle();
        // Marking the order handed out removes it from the print service's documents.
        assertTrue(TAppAndroPos.getInstance().getOrderPrintService().getDocuments().isEmpty());
    }

    /** Kitchen orders printed, at the print method's moment, on text printer 1: the stand-in (32 characters a line). */
    static void kitchenPrinter(String printMethod, TextPrinterStandIn kitchen) {
        TAppAndroPos pos = TAppAndroPos.getInstance();
        PrefsNamespace orders = pos.basicSettings("OrderPrinters");
        // The caller's print method decides when orders print; OrderPrinters sends them to a text
        // printer and prints every product.
        orders.putString("PrintMethod", printMethod);
        orders.putString("DeviceType", "TextPrinter");
        orders.putString("PrintProducts", "PrintAll");
        orders.commit();
        PrefsNamespace printer = pos.basicSettings("TextPrinter1");
        printer.putString("Port", "TCPIP:127.0.0.1;" + kitchen.getPort());
        printer.putString("Format", "32_characters");
        printer.putString("SeqNextLine", "0A");
        // Each namespace is committed separately; without commit its values would not be saved.
        printer.commit();
    }

    /** The sale screen with a loaf on the open receipt; orders go to the kitchen stand-in on the kitchen key only. */
    private ActivitySale saleWithLoafForTheKitchen(Intent saleIntent, TextPrinterStandIn kitchen) throws Exception {
        // The printer settings are written before openSale, so the screen is opened with them
        // already saved.
        kitchenPrinter("OnlyKitchenButton", kitchen);
        // Kept in the field so closeAll closes this screen after the test.
        screen = GastroSaleScreenTest.openSale(saleIntent);
        ActivitySale sale = screen.get();
        GastroSaleScreenTest.editor(sale).addItemByCode("5900000000017");
        GastroSaleScreenTest.idle();
        return sale;
    }

    /** The split key; the butter (second line) moved to the new receipt. */
    private static Dialog splitOffTheButter(ActivitySale sale) throws Exception {
        // Opens the split dialog on whatever the open receipt holds; each call opens a new dialog.
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_ReceiptSplit, "");
        GastroSaleScreenTest.idle();
        Dialog split = ((DialogFragment) sale.getSupportFragmentManager().findFragmentByTag("DialogReceiptSplit")).getDialog();
        ListView base = split.findViewById(R.id.dialog_itemList_base);
        ListView moved = split.findViewById(R.id.dialog_itemList_new);
        // Row 1 of the base list is the receipt's second line; its move button sends it to the new
        // receipt's list.
        base.getAdapter().getView(1, null, base).findViewById(R.id.row_receiptSplitItem_btnMove).performClick();
        // The move may update the list later, so this waits until the new list shows one row.
        GastroSaleScreenTest.waitFor(() -> moved.getAdapter().getCount() == 1);
        // The dialog is returned still open, so the caller chooses OK or Cancel.
        return split;
    }

    private int startBroker() throws Exception {
        // A free port is picked so the broker does not clash with one already in use.
        int port = MqttKitchenBrokerTest.freePort();
        broker = MqttKitchenBrokerTest.startBroker(port);
        return port;
    }

    private static Dialog dialog(ActivitySale sale) {
        // Returns null once the fragment is gone, so callers use it only while the completed
        // orders dialog is open.
        return ((DialogFragment) sale.getSupportFragmentManager().findFragmentByTag("TAG_ORDERSCOMPLETED")).getDialog();
    }

    private static GridView orderGrid(ActivitySale sale) {
        // The grid holds one cell per completed order that the dialog lists.
        return dialog(sale).findViewById(R.id.dialog_orderscompleted_grid);
    }
}

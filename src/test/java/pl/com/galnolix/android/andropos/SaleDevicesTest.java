package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.idle;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.waitFor;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.buttons.ActionType;
import app.buttons.ButtonSpec;
import app.buttons.SaleButton;
import app.ui.PrefsNamespace;
import device2.DeviceTypeDetector;
import pl.com.galnolix.android.andropos.activities.ActivityRad3;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.FragmentPreferences;
import pl.com.galnolix.android.andropos.activities.FragmentPreferencesTest;
import pl.com.galnolix.android.andropos.commonui.TRAD3Preference;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.devices.AldelinDisplayStandIn;
import stubs.devices.AngelScaleStandIn;
import stubs.devices.SsiScannerStandIn;

/**
 * The devices of the sale screen, each set in the settings and started by the app itself: a
 * barcode scanner on the BarcodeReader1 port (a scanner behind a serial-to-network box, TCP on
 * 127.0.0.1) speaking SSI delivers a demo product's code, and the sale screen puts that product on
 * the receipt; both readers of the port settings (BarcodeReader1, BarcodeReader2, the "Standard"
 * protocol) feed one sale screen; the "Aldelin" pole display of the CustomerDisplay settings shows the
 * sold line and, at the total, the sum, a line discount in money and the amount to pay; the M-Platform key opens the RAD3 screen;
 * the Angel scale of the Scales settings (its stand-in on 127.0.0.1) gives the quantity of a
 * weighed product through the sale screen's weigh button; a scanner on a Bluetooth port sells its
 * code; RAD3 switched on in its settings dialog serves the M-Platform key, and stops when switched off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SaleDevicesTest {

    private ActivityController<ActivitySale> screen;

    @After
    public void closeScreen() throws Exception {
        GastroSaleScreenTest.closeSale(screen);
        TAppAndroPos app = TAppAndroPos.getInstance();
        if (app != null && app.getCardService() != null)
            app.getCardService().disconnect();
        if (app != null && app.getPosDisplay() != null)
            app.getPosDisplay().dispose();
    }

    /** A barcode reader of the port settings (BarcodeReader1 or 2) behind a serial-to-network box listening here. */
    private static void readerOn(String section, ServerSocket box) {
        deviceOn(section, null, box.getLocalPort());
    }

    /** The device of the settings section (of the given type, when one is given) on a local TCP port. */
    private static void deviceOn(String section, String deviceType, int port) {
        PrefsNamespace settings = ((TAppAndroPos) RuntimeEnvironment.getApplication()).getSection(section);
        if (deviceType != null)
            settings.putString("DeviceType", deviceType);
        settings.putString("Port", "TCPIP:127.0.0.1;" + port);
        settings.commit();
    }

    @Test
    public void scaleWeightIsTheQuantityOfTheWeighedProduct() throws Exception {
        try (ServerSocket scanner = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             AngelScaleStandIn scale = new AngelScaleStandIn()) {
            scanner.setSoTimeout(10000);
            scale.setWeight("1.250");
            readerOn("BarcodeReader1", scanner);
            deviceOn("Scales", "Angel", scale.getPort());
            screen = GastroSaleScreenTest.openSale();
            ActivitySale sale = screen.get();
            // the weigh button of the function panel sets the quantity of the product that comes next
            actionButton(sale.getWindow().getDecorView(), ActionType.actn_ProductWeight).performClick();
            waitFor(() -> editor(sale).getQuantity().toBigDecimal().compareTo(new java.math.BigDecimal("1.250")) == 0);
            try (Socket peer = scanner.accept()) {
                OutputStream out = peer.getOutputStream();
                out.write("2000003\r".getBytes("US-ASCII"));
                out.flush();
                waitFor(() -> editor(sale).getItemCount() == 1);
            }
            assertEquals("Jabłka", editor(sale).getItem(0).getItem().getProductInfo().getName());
            assertEquals(0, editor(sale).getItem(0).getItem().getQuantity().toBigDecimal().compareTo(new java.math.BigDecimal("1.250")));
        } finally {
            for (app.scale.Scale s : TAppAndroPos.getInstance().getPosScales())
                s.close();
        }
    }

    @Test
    public void ssiScannerCodeGoesOnTheReceipt() throws Exception {
        try (SsiScannerStandIn scanner = new SsiScannerStandIn()) {
            scanner.scan("5900000000048");
            PrefsNamespace settings = ((TAppAndroPos) RuntimeEnvironment.getApplication()).getSection("BarcodeReader1");
            settings.putString("Port", "TCPIP:127.0.0.1;" + scanner.getPort());
            settings.putString("Protocol", "SSI");
            settings.commit();
            screen = GastroSaleScreenTest.openSale();
            ActivitySale sale = screen.get();
            waitFor(() -> editor(sale).getItemCount() == 1);
            assertEquals("Woda mineralna 1,5 l", editor(sale).getItem(0).getItem().getProductInfo().getName());
        }
    }

    @Test
    public void bothReadersOfThePortSettingsSellOnOneSaleScreen() throws Exception {
        try (ServerSocket first = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             ServerSocket second = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            first.setSoTimeout(10000);
            second.setSoTimeout(10000);
            readerOn("BarcodeReader1", first);
            readerOn("BarcodeReader2", second);
            screen = GastroSaleScreenTest.openSale();
            ActivitySale sale = screen.get();
            try (Socket peer1 = first.accept(); Socket peer2 = second.accept()) {
                OutputStream out = peer2.getOutputStream();
                out.write("5900000000048\r".getBytes("US-ASCII"));
                out.flush();
                waitFor(() -> editor(sale).getItemCount() == 1);
                out = peer1.getOutputStream();
                out.write("5900000000024\r".getBytes("US-ASCII"));
                out.flush();
                waitFor(() -> editor(sale).getItemCount() == 2);
            }
            assertEquals("Woda mineralna 1,5 l", editor(sale).getItem(0).getItem().getProductInfo().getName());
            assertEquals("Masło 200 g", editor(sale).getItem(1).getItem().getProductInfo().getName());
        }
    }

    @Test
    public void poleDisplayShowsTheSoldLineAndTheAmountToPay() throws Exception {
        try (ServerSocket scanner = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             AldelinDisplayStandIn display = new AldelinDisplayStandIn()) {
            scanner.setSoTimeout(10000);
            readerOn("BarcodeReader1", scanner);
            deviceOn("CustomerDisplay", "Aldelin", display.getPort());
            screen = GastroSaleScreenTest.openSale();
            ActivitySale sale = screen.get();
            try (Socket peer = scanner.accept()) {
                OutputStream out = peer.getOutputStream();
                out.write("5900000000024\r".getBytes("US-ASCII"));
                out.flush();
                waitFor(() -> editor(sale).getItemCount() == 1);
            }
            waitFor(() -> frame(display, 0x60) != null);
            // the line frame: the quantity (up to 3 decimals) and the name padded to 40, each after its length byte
            String line = new String(frame(display, 0x60), StandardCharsets.ISO_8859_1);
            String quantity = decimal.Amounts.ONE.formatWithDigits(3);
            assertTrue(line, line.contains((char) quantity.length() + quantity + (char) 40 + "Mas"));

            // 10 % off the line (7.99), then the total key
            SaleEditTest.type(sale, "10");
            SaleEditTest.key(sale, ActionType.actn_DiscountPercItem);
            actionButton(sale.getWindow().getDecorView(), ActionType.actn_Total).performClick();
            // the totals frame: sum before discounts, the discount in money (not its rate), to pay (4 bytes each, in grosze)
            waitFor(() -> frame(display, 0x62) != null);
            java.nio.ByteBuffer totals = java.nio.ByteBuffer.wrap(frame(display, 0x62));
            assertEquals(799, totals.getInt(0));
            assertEquals(80, totals.getInt(4));
            assertEquals(719, totals.getInt(8));
        }
    }

    static byte[] frame(AldelinDisplayStandIn display, int command) {
        for (AldelinDisplayStandIn.Frame f : display.frames())
            if (f.command == command)
                return f.payload;
        return null;
    }

    @Test
    public void mplatformKeyOpensTheRad3Screen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        screen = GastroSaleScreenTest.openSale();
            ActivitySale sale = screen.get();
        shadowOf(app).clearNextStartedActivities();
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_MplatformRad3, "");
        Intent opened = shadowOf(sale).getNextStartedActivity();
        assertEquals(ActivityRad3.class.getName(), opened.getComponent().getClassName());
        // RAD3 is not switched on in the settings (its licence terms are accepted there): the screen says its service is not started
        ActivityRad3 rad3 = Robolectric.buildActivity(ActivityRad3.class, opened).setup().get();
        idle();
        Dialog shown = AppStartTest.latestAlert();
        assertEquals(app.getString(R.string.activity_rd_notStarted), String.valueOf(AppStartTest.alertText(shown)));
        rad3.finish();
    }

    /**
     * RAD3 switched on in its settings dialog (the general page's M-Platform category, which
     * Sunmi and fiscal terminals show), its licence terms accepted: the modules' restart makes the
     * link, and the M-Platform key's screen opens its menu.
     */
    @Test
    public void rad3SwitchedOnInItsSettingsDialogOpensItsMenuFromTheMplatformKey() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        ActivitySale sale = screen.get();
        TAppAndroPos app = TAppAndroPos.getInstance();
        app.getDeviceInfo().setDeviceType(DeviceTypeDetector.DeviceType.Sunmi);
        FragmentPreferences page = FragmentPreferencesTest.openPage(app, "general");
        TRAD3Preference rad3 = (TRAD3Preference) page.findPreference("Unused/RAD3");
        rad3.performClick(page.getPreferenceScreen());
        idle();
        AlertDialog dialog = (AlertDialog) rad3.getDialog();
        ((CheckBox) dialog.findViewById(R.id.cbChecked)).setChecked(true);
        Dialog licence = ShadowDialog.getLatestDialog();
        ((CheckBox) licence.findViewById(R.id.cb_dlg_mpl_accept)).setChecked(true);
        licence.findViewById(R.id.dlg_mem_btnOk).performClick();
        AppStartTest.press(dialog, DialogInterface.BUTTON_POSITIVE);
        idle();
        DeviceReadingsTest.restartModules(sale);

        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_MplatformRad3, "");
        ActivityRad3 menu = Robolectric.buildActivity(ActivityRad3.class, shadowOf(sale).getNextStartedActivity()).setup().get();
        WebView browser = menu.findViewById(R.id.wvRadBrowser);
        assertEquals(app.getRad3Service().getTerminalNumber() + "/menu", shadowOf(browser).getLastLoadedUrl());
        menu.finish();
    }

    /** RAD3 switched off in the settings stops with the modules' restart (leaving the settings). */
    @Test
    public void rad3SwitchedOffStopsWhenTheModulesRestart() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        ActivitySale sale = screen.get();
        PrefsNamespace settings = TAppAndroPos.getInstance().getSection("MplatformRAD3");
        settings.putBoolean("RAD3Enabled", true);
        settings.commit();
        DeviceReadingsTest.restartModules(sale);
        assertTrue(TAppAndroPos.getInstance().getRad3Service() != null);

        settings.putBoolean("RAD3Enabled", false);
        settings.commit();
        DeviceReadingsTest.restartModules(sale);
        assertEquals(null, TAppAndroPos.getInstance().getRad3Service());
    }

    /** A scanner paired over Bluetooth (the port "Bluetooth:" and its address): its code goes on the receipt. */
    @Test
    public void bluetoothScannerCodeGoesOnTheReceipt() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PrefsNamespace settings = ((TAppAndroPos) RuntimeEnvironment.getApplication()).getSection("BarcodeReader1");
        settings.putString("Port", "Bluetooth:00;11;22;33;44;55");
        settings.commit();
        screen = GastroSaleScreenTest.openSale();
        ActivitySale sale = screen.get();
        waitFor(() -> bluetoothSocket() != null);
        // the scanner's end of the RFCOMM socket that the reader's port opened
        OutputStream scanner = shadowOf(bluetoothSocket()).getInputStreamFeeder();
        scanner.write("5900000000048\r".getBytes("US-ASCII"));
        scanner.flush();
        waitFor(() -> editor(sale).getItemCount() == 1);
        assertEquals("Woda mineralna 1,5 l", editor(sale).getItem(0).getItem().getProductInfo().getName());
    }

    /** The socket of the Bluetooth port of the app's reader (the one reader of BarcodeReader1). */
    private static BluetoothSocket bluetoothSocket() throws Exception {
        Object[] readers = ReflectionHelpers.getField(TAppAndroPos.getInstance().getCardService(), "readers");
        app.barcode.SerialReaderConfig[] ports = ReflectionHelpers.getField(readers[0], "ports");
        return ReflectionHelpers.getField(ports[0].getPort(), "socket");
    }

    static Button actionButton(View view, ActionType action) {
        if (view instanceof Button && view.getTag(R.id.TAG_BTNDEF) instanceof ButtonSpec
                && ((ButtonSpec) view.getTag(R.id.TAG_BTNDEF)).getActionType() == action)
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = actionButton(((ViewGroup) view).getChildAt(i), action);
                if (found != null)
                    return found;
            }
        return null;
    }
}

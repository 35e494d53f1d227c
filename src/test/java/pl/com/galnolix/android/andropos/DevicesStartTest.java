package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.idle;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.waitFor;

import android.app.Application;
import android.content.Intent;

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

import app.buttons.ActionType;
import app.buttons.SaleButton;
import app.ui.PrefsNamespace;
import pl.com.galnolix.android.andropos.activities.ActivityRad3;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.devices.AldelinDisplayStandIn;

/**
 * Devices and screens the start or the sale screen brings up from the settings: both barcode
 * readers of the port settings (BarcodeReader1, BarcodeReader2: scanners behind serial-to-network
 * boxes, TCP on 127.0.0.1) feed one sale screen; the "Aldelin" pole display of the CustomerDisplay settings shows the sold line and, at
 * the total, the amount to pay; the M-Platform key opens the RAD3 screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DevicesStartTest {

    private ActivityController<ActivitySale> screen;

    @After
    public void closeScreen() throws Exception {
        if (screen != null)
            screen.pause().stop().destroy();
        TAppAndroPos app = TAppAndroPos.getInstance();
        if (app != null && app.getCardService() != null)
            app.getCardService().disconnect();
        if (app != null && app.getPosDisplay() != null)
            app.getPosDisplay().dispose();
        new GastroSaleScreenTest().letSoundsEnd();
    }

    private ActivitySale startSale() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        return screen.get();
    }

    @Test
    public void bothReadersOfThePortSettingsSellOnOneSaleScreen() throws Exception {
        try (ServerSocket first = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             ServerSocket second = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            first.setSoTimeout(10000);
            second.setSoTimeout(10000);
            TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
            PrefsNamespace reader1 = app.getSection("BarcodeReader1");
            reader1.putString("Port", "TCPIP:127.0.0.1;" + first.getLocalPort());
            reader1.commit();
            PrefsNamespace reader2 = app.getSection("BarcodeReader2");
            reader2.putString("Port", "TCPIP:127.0.0.1;" + second.getLocalPort());
            reader2.commit();
            ActivitySale sale = startSale();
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
            TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
            PrefsNamespace reader = app.getSection("BarcodeReader1");
            reader.putString("Port", "TCPIP:127.0.0.1;" + scanner.getLocalPort());
            reader.commit();
            PrefsNamespace customerDisplay = app.getSection("CustomerDisplay");
            customerDisplay.putString("DeviceType", "Aldelin");
            customerDisplay.putString("Port", "TCPIP:127.0.0.1;" + display.getPort());
            customerDisplay.commit();
            ActivitySale sale = startSale();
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

            SaleDevicesTest.actionButton(sale.getWindow().getDecorView(), ActionType.actn_Total).performClick();
            // the totals frame: sum, discount, to pay (4 bytes each, in grosze) and a closing zero
            waitFor(() -> frame(display, 0x62) != null);
            byte[] totals = frame(display, 0x62);
            long toPay = ((totals[8] & 0xffL) << 24) | ((totals[9] & 0xffL) << 16) | ((totals[10] & 0xffL) << 8) | (totals[11] & 0xffL);
            assertEquals(editor(sale).getTotal().toBigDecimal().movePointRight(2).longValueExact(), toPay);
        }
    }

    private static byte[] frame(AldelinDisplayStandIn display, int command) {
        for (AldelinDisplayStandIn.Frame f : display.frames())
            if (f.command == command)
                return f.payload;
        return null;
    }

    @Test
    public void mplatformKeyOpensTheRad3Screen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivitySale sale = startSale();
        shadowOf(app).clearNextStartedActivities();
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_MplatformRad3, "");
        Intent opened = shadowOf(sale).getNextStartedActivity();
        assertEquals(ActivityRad3.class.getName(), opened.getComponent().getClassName());
        // RAD3 is not switched on in the settings (its licence terms are accepted there): the screen says its service is not started
        ActivityRad3 rad3 = Robolectric.buildActivity(ActivityRad3.class, opened).setup().get();
        idle();
        android.app.AlertDialog shown = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.activity_rd_notStarted), String.valueOf(shadowOf(shown).getMessage()));
        rad3.finish();
    }
}

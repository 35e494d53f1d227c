package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import app.buttons.ButtonSpec;
import app.ui.PrefsNamespace;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.devices.AngelScaleStandIn;
import stubs.devices.SsiScannerStandIn;

/**
 * The devices of the sale screen, each set in the settings and started by the app itself: a
 * barcode scanner on the BarcodeReader1 port (a scanner behind a serial-to-network box, TCP on
 * 127.0.0.1) speaking SSI delivers a demo product's code, and the sale screen puts that product on
 * the receipt (the "Standard" protocol: DevicesStartTest's two readers);
 * the Angel scale of the Scales settings (its stand-in on 127.0.0.1) gives the quantity of a
 * weighed product through the sale screen's weigh button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SaleDevicesTest {

    private ActivityController<ActivitySale> screen;

    @After
    public void closeScreen() throws Exception {
        if (screen != null)
            screen.pause().stop().destroy();
        TAppAndroPos app = TAppAndroPos.getInstance();
        if (app != null && app.getCardService() != null)
            app.getCardService().disconnect();
        new GastroSaleScreenTest().letSoundsEnd();
    }

    @Test
    public void scaleWeightIsTheQuantityOfTheWeighedProduct() throws Exception {
        try (ServerSocket scanner = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             AngelScaleStandIn scale = new AngelScaleStandIn()) {
            scanner.setSoTimeout(10000);
            scale.setWeight("1.250");
            TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
            PrefsNamespace settings = app.getSection("BarcodeReader1");
            settings.putString("Port", "TCPIP:127.0.0.1;" + scanner.getLocalPort());
            settings.commit();
            PrefsNamespace scales = app.getSection("Scales");
            scales.putString("DeviceType", "Angel");
            scales.putString("Port", "TCPIP:127.0.0.1;" + scale.getPort());
            scales.commit();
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

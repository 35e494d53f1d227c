package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.idle;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.waitFor;

import android.app.Dialog;
import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.ui.AppContext;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import stubs.fiscal.FasyShamalStandIn;

/**
 * A receipt sold and paid on the sale screen on a Fasy Shamal printer (DeviceType "FasyShamal100",
 * made by the start's PrinterFactory, on its stand-in): the sale path's line limit is the printer's
 * line count (getMaxLinesCount), not its line width, so the receipt is printed and closed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ReceiptLineLimitTest {

    private ActivityController<ActivitySale> screen;

    @After
    public void closeScreen() throws Exception {
        if (screen != null)
            screen.pause().stop().destroy();
        new GastroSaleScreenTest().letSoundsEnd();
    }

    @Test
    public void aShamalReceiptIsPrintedAndClosed() throws Exception {
        try (FasyShamalStandIn device = new FasyShamalStandIn()) {
            AppContext.getSettings().writeString("FiscalPrinter", "DeviceType", "FasyShamal100");
            AppContext.getSettings().writeString("FiscalPrinter", "Port", "TCPIP:" + device.getAddress());
            AppContext.getSettings().flush();
            Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(RuntimeEnvironment.getApplication());
            screen = Robolectric.buildActivity(ActivitySale.class, saleIntent).setup();
            ActivitySale sale = screen.get();
            idle();
            sale.findViewById(R.id.btn_sale_tabKeyboard).performClick();
            idle();
            SalePaymentTest.sellBread(sale);
            Dialog payment = SalePaymentTest.openPayment(sale);
            SalePaymentTest.paymentKey(payment, "Gotówka").performClick();
            waitFor(() -> editor(sale).getItemCount() == 0);

            // the bread's line, then the receipt's close with its total (a limit of 0 cancelled it at the line)
            List<String> frames = device.getFrames();
            int line = -1, close = -1;
            for (int i = 0; i < frames.size(); i++) {
                if (frames.get(i).startsWith("%c") && frames.get(i).contains("\rChleb")) line = i;
                if (frames.get(i).startsWith("%f") && frames.get(i).contains("\r4.50\r")) close = i;
            }
            assertTrue(frames.toString(), line >= 0 && close > line);
        }
    }
}

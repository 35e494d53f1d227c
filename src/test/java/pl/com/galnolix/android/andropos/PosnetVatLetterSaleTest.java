package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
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
import stubs.fiscal.PosnetThermalStandIn;

/**
 * A receipt sold and paid on the sale screen, on a Posnet-Thermal printer (DeviceType "Thermal201",
 * made by the start's PrinterFactory, on its stand-in): the sale path hands the driver no VAT slot,
 * so each line carries the letter of the printer's own slot for the product's rate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PosnetVatLetterSaleTest {

    private ActivityController<ActivitySale> screen;

    @After
    public void closeScreen() throws Exception {
        if (screen != null)
            screen.pause().stop().destroy();
        new GastroSaleScreenTest().letSoundsEnd();
    }

    @Test
    public void aReceiptLineCarriesThePrintersLetterForItsRate() throws Exception {
        try (PosnetThermalStandIn device = new PosnetThermalStandIn()) {
            AppContext.getSettings().writeString("FiscalPrinter", "DeviceType", "Thermal201");
            AppContext.getSettings().writeString("FiscalPrinter", "Port", "TCPIP:" + device.getAddress());
            AppContext.getSettings().flush();
            Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(RuntimeEnvironment.getApplication());
            screen = Robolectric.buildActivity(ActivitySale.class, saleIntent).setup();
            ActivitySale sale = screen.get();
            idle();
            sale.findViewById(R.id.btn_sale_tabKeyboard).performClick();
            idle();
            // the bread (5 %) on the sale screen's keys, paid in cash
            SalePaymentTest.sellBread(sale);
            Dialog payment = SalePaymentTest.openPayment(sale);
            SalePaymentTest.paymentKey(payment, "Gotówka").performClick();
            waitFor(() -> editor(sale).getItemCount() == 0);

            // the printer's table (its status) holds 5 % in slot C; the line goes with C, not '-'
            List<String> frames = device.getFrames();
            String line = frames.stream().filter(f -> f.startsWith("1$lChleb")).findFirst().orElse(frames.toString());
            assertEquals(line, "C/4.50/4.50/", line.split("\r")[2]);
            assertTrue(frames.toString(), frames.get(frames.size() - 1).startsWith("1;0;0;0$e"));
        }
    }
}

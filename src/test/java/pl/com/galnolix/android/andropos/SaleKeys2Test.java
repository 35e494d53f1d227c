package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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
import pl.com.galnolix.android.andropos.activities.ActivitySale;

/**
 * The sale screen's preliminary bill key, after the demo cashier logs in: the open receipt's bill
 * goes to the fiscal printer (the app's own spoof printer) and the receipt stays open for payment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SaleKeys2Test {

    private ActivityController<ActivitySale> screen;
    private final ByteArrayOutputStream printer = new ByteArrayOutputStream();
    private final PrintStream console = System.out;

    @After
    public void closeScreen() throws InterruptedException {
        System.setOut(console);
        if (screen != null)
            screen.pause().stop().destroy();
        new GastroSaleScreenTest().letSoundsEnd();
    }

    @Test
    public void preliminaryBillKeyPrintsTheOpenReceiptsBillAndKeepsItOpen() throws Exception {
        screen = Robolectric.buildActivity(ActivitySale.class,
                GastroSaleScreenTest.loginDemoCashier(RuntimeEnvironment.getApplication())).setup();
        ActivitySale sale = screen.get();
        GastroSaleScreenTest.idle();
        GastroSaleScreenTest.editor(sale).addItemByCode("5900000000017");
        GastroSaleScreenTest.idle();

        System.setOut(new PrintStream(printer, true, "UTF-8"));
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_PreliminaryBill, "");
        GastroSaleScreenTest.idle();

        String printed = printer.toString("UTF-8");
        assertTrue(printed, printed.contains("[PRELIMINARY BILL]"));
        assertEquals(1, GastroSaleScreenTest.editor(sale).getItemCount());
    }
}

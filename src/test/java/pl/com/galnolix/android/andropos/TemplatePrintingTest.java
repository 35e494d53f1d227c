package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.idle;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.waitFor;

import android.app.Dialog;
import android.preference.ListPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.printer2.NonFiscalPrinter;
import app.ui.AppContext;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.FragmentPreferences;
import pl.com.galnolix.android.andropos.activities.FragmentPreferencesTest;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.printer.TextPrinterStandIn;

/**
 * Template printouts of the settings' dot-matrix printer (FiscalPrinter/DeviceType MatrixPrinter40,
 * picked on the devices page; on a stand-in printer on 127.0.0.1): the start makes the non-fiscal printer, and a receipt sold
 * on the sale screen is printed from its text format (res/raw/txt_fiscal_receipt), paged as its
 * control sequences say.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TemplatePrintingTest {

    private ActivityController<ActivitySale> screen;

    @After
    public void closeScreen() throws Exception {
        GastroSaleScreenTest.closeSale(screen);
    }

    @Test
    public void receiptPaidInCashIsPrintedFromItsTextFormatOnTheMatrixPrinter() throws Exception {
        try (TextPrinterStandIn printer = new TextPrinterStandIn()) {
            // the devices page: the matrix printer picked as the fiscal printer's type opens its control sequences
            FragmentPreferences page = FragmentPreferencesTest.openPage((TAppAndroPos) RuntimeEnvironment.getApplication(), "devices");
            ListPreference type = (ListPreference) page.findPreference("FiscalPrinter/DeviceType");
            assertTrue(type.getOnPreferenceChangeListener().onPreferenceChange(type, "MatrixPrinter40"));
            type.setValue("MatrixPrinter40");
            assertTrue(page.findPreference("FiscalPrinter/ControlParameters").isEnabled());
            AppContext.getSettings().writeString("FiscalPrinter", "Port", "TCPIP:127.0.0.1;" + printer.getPort());
            AppContext.getSettings().writeString("FiscalPrinter", "SeqNextLine", "0A");
            // the matrix printer's control sequences (TControlParametersData): 12 lines a page, form feed
            AppContext.getSettings().writeString("FiscalPrinter", "SeqLinesPerPage", "12");
            AppContext.getSettings().writeString("FiscalPrinter", "SeqNextPage", "0C");
            AppContext.getSettings().flush();
            screen = GastroSaleScreenTest.openSale();
            ActivitySale sale = screen.get();
            assertTrue(TAppAndroPos.getInstance().getFiscalPrinter() instanceof NonFiscalPrinter);
            sale.findViewById(R.id.btn_sale_tabKeyboard).performClick();
            editor(sale).addItemByCode("5900000000017");
            idle();

            Dialog payment = SalePaymentTest.openPayment(sale);
            SalePaymentTest.paymentKey(payment, "Gotówka").performClick();
            waitFor(() -> editor(sale).getItemCount() == 0);

            assertTrue(printer.getText(), printer.waitFor("SUMA PLN", 20000));
            String printout = printer.getText();
            assertTrue(printout, printout.contains("PARAGON NIEFISKALNY"));
            assertTrue(printout, printout.contains("Chleb pszenny"));
            assertTrue(printout, printout.contains("1 x 4.50        4.50"));
            assertTrue(printout, printout.contains("SUMA PLN                            4.50\n"));
            assertTrue(printout, printout.contains("Gotowka                             4.50\n"));
            assertEquals(printout, 1, printout.split("PARAGON NIEFISKALNY").length - 1);
            // the receipt's ~17 lines on two pages of 12: one page break inside, one at its end
            assertEquals(printout, 2, printout.chars().filter(c -> c == '\f').count());
        }
    }
}

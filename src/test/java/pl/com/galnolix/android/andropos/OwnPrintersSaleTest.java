package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.db.PosDatabase;
import app.receipt3.ReceiptEditor;
import app.ui.AppContext;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.fiscal.UposFptStandIn;

/**
 * The fiscal printer job of the sale path: an invoice saved by the sale's editor reaches the
 * printer's invoice header with its number and payment form in the places the drivers read them
 * (a UPOS FPT-260FV, made by the start's PrinterFactory, on its stand-in). The own spoof printer's
 * shift report from the shift close key: SaleCashTest.shiftCloseKeyClosesTheCashiersShift.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class OwnPrintersSaleTest {

    @After
    public void letSoundsEnd() throws InterruptedException {
        new GastroSaleScreenTest().letSoundsEnd();
    }

    @Test
    public void anInvoiceReachesThePrinterWithItsNumberAndPaymentForm() throws Exception {
        try (UposFptStandIn device = new UposFptStandIn()) {
            AppContext.getSettings().writeString("FiscalPrinter", "DeviceType", "UposFPT260FV");
            AppContext.getSettings().writeString("FiscalPrinter", "Port", "TCPIP:" + device.getAddress());
            AppContext.getSettings().flush();
            GastroSaleScreenTest.loginDemoCashier(RuntimeEnvironment.getApplication());
            ReceiptEditor invoice = new ReceiptEditor(RuntimeEnvironment.getApplication(), TAppAndroPos.getInstance().getDatabase(),
                    PosDatabase.DocumentType.dtInvoice, TAppAndroPos.getStorage());
            invoice.addItemByCode("5900000000017");
            invoice.setCustomerId(InvoiceTest.saveBuyer());
            invoice.acceptReceipt(null);
            // "C" + the invoice number, "Ra" + the payment form ("-": nothing paid yet), the bread in its 5 % slot
            java.util.List<String> frames = device.getFrames();
            assertTrue(frames.toString(), frames.contains("C" + invoice.getReceipt().getLabel()));
            assertTrue(frames.toString(), frames.contains("Ra-"));
            assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.startsWith("DChleb") && f.endsWith("|C")));
        }
    }
}

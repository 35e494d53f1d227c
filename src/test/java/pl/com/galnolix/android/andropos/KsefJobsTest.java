package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.idle;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.waitFor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.db.PosDatabase;
import app.db.QueryFilter;
import app.db.result.Struct;
import app.receipt.DescriptionType;
import app.receipt.Receipt;
import app.receipt.ReceiptHeaderList;
import app.util.AndroidUtils;
import app.version.Versions;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.InvoiceIssueDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.ksef.KsefProxyStub;

/**
 * KSeF e-invoices as the cashier handles them: an invoice to a receipt is validated in KSeF from
 * the invoice dialog and issued, then sent from the invoice details (SendInvoiceTask) and its
 * status polled to acceptance. The KSeF proxy is a stand-in on 127.0.0.1 (KSeFKonfig Adres/Port).
 * The send checks the network first: the device is on line here, so no address outside is asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", instrumentedPackages = "app.util",
        shadows = KsefJobsTest.OnLine.class)
public class KsefJobsTest {

    @Implements(AndroidUtils.class)
    public static class OnLine {
        @Implementation
        public static boolean hasNetwork() {
            return true;
        }
    }

    private final InvoiceTest invoices = new InvoiceTest();
    private KsefProxyStub proxy;

    @After
    public void close() throws Exception {
        invoices.closeScreen();
        if (proxy != null)
            proxy.close();
    }

    @Test
    public void invoiceToAReceiptIsValidatedIssuedAndSentToKsef() throws Exception {
        ActivitySale sale = saleWithKsef();
        // a receipt with the buyer's NIP, of 2 breads (5 %) and a water (23 %), paid in cash; the invoice to it for the buyer
        editor(sale).addItemByCode("5900000000017");
        editor(sale).addItemByCode("5900000000017");
        editor(sale).addItemByCode("5900000000048");
        editor(sale).setTaxId(PosDatabase.TaxIdType.id01_Nip, "5260250274");
        Receipt receipt = invoices.payInCash(sale);
        InvoiceIssueDialog issue = invoices.invoiceToReceipt(sale, receipt);
        issue.setCustomerById(InvoiceTest.saveBuyer());
        idle();
        assertTrue(issue.getDialog().findViewById(R.id.dlg_issueInvoice_validateInKsef).isEnabled());
        issue.getDialog().findViewById(R.id.dlg_issueInvoice_validateInKsef).performClick();
        waitFor(issue::isCommentSelected);
        // the seller is the shop (its NIP), also when the KSeF configuration holds a token
        JsonObject validated = proxy.getLastRequest("/api/pcksef/validate/invoice").getAsJsonObject("Faktura");
        assertEquals("5250001009", validated.getAsJsonObject("Podmiot1").getAsJsonObject("DaneIdentyfikacyjne").get("NIP").getAsString());

        issue.getDialog().findViewById(R.id.dlg_mem_btnOk).performClick();
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        waitFor(() -> invoicesToReceipts(db).size() == 1);

        // the invoice details' send: accepted, its KSeF number logged, the cashier told
        Dialog details = invoices.invoiceDetails(sale).getDialog();
        View send = details.findViewById(R.id.dlg_invoice_sendToKsef);
        send.performClick();
        idle();
        waitFor(() -> "4".equals(invoice(db).findDescription(DescriptionType.DescStatusWysylkiKsef)));
        InvoiceTest.answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !send.isEnabled());

        // sent: the buyer's NIP, each VAT group's net and tax, the gross total, the receipt's three lines and payment
        JsonObject faktura = proxy.getLastRequest("/api/pcksef/auth/invoice").getAsJsonObject("Faktura");
        assertEquals("5260250274", faktura.getAsJsonObject("Podmiot2").getAsJsonObject("DaneIdentyfikacyjne").get("NIP").getAsString());
        JsonObject fa = faktura.getAsJsonObject("Fa");
        assertEquals("8.57 0.43 2.02 0.47 11.49", fa.get("P_13_3").getAsString() + " " + fa.get("P_14_3").getAsString() + " "
                + fa.get("P_13_1").getAsString() + " " + fa.get("P_14_1").getAsString() + " " + fa.get("P_15").getAsString());
        assertEquals(3, fa.getAsJsonArray("FaWiersz").size());
        assertEquals("1 1", fa.getAsJsonObject("Platnosc").get("Zaplacono").getAsString() + " " + fa.getAsJsonObject("Platnosc").get("FormaPlatnosci").getAsString());

        // the invoice keeps its KSeF numbers and hands them on in the store server's export
        Receipt invoice = invoice(db);
        assertEquals("KSEF-ER-1", invoice.findDescription(DescriptionType.DescNrFakturyKSeF));
        Struct export = invoice.buildSyncPayload(db, Versions.of(7, 8, 64, 161), false);
        assertEquals("ER-1 SESJA-" + proxy.getPort(), export.getString("zntxNrReferencyjnyElementuKSeF") + " " + export.getString("zntxNrReferencyjnyKSeF"));
    }

    @Test
    public void invoiceOfAnEarlierRunIsSentFromItsDetails() throws Exception {
        ActivitySale sale = saleWithKsef();
        // an invoice saved before this start (not sent yet); no invoice dialog was opened since
        Receipt saved = InvoiceTest.unprintedInvoice();
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        View send = invoices.invoiceDetails(sale).getDialog().findViewById(R.id.dlg_invoice_sendToKsef);
        send.performClick();
        idle();
        waitFor(() -> "4".equals(db.getDocumentAt(saved.getDecimals(), saved.getNumber()).findDescription(DescriptionType.DescStatusWysylkiKsef)));
    }

    /** The sale screen of the demo cashier; the shop's data and the KSeF configuration as the store server sends them. */
    private ActivitySale saleWithKsef() throws Exception {
        ActivitySale sale = invoices.saleScreen();
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        db.writeTriple("DaneSklepu", "name", "Sklep Testowy");
        db.writeTriple("DaneSklepu", "nip", "525-000-10-09");
        TAppAndroPos.getInstance().loadShopInfo();
        proxy = new KsefProxyStub();
        db.writeTriple("KSeFKonfig", "Srodowisko", "1");
        db.writeTriple("KSeFKonfig", "Adres", "http://127.0.0.1");
        db.writeTriple("KSeFKonfig", "Port", String.valueOf(proxy.getPort()));
        db.writeTriple("KSeFKonfig", "Token", "TK4x7Q2");
        return sale;
    }

    private static ReceiptHeaderList invoicesToReceipts(PosDatabase db) throws Exception {
        return db.getReceiptHeaders(QueryFilter.forDocType(PosDatabase.DocumentType.dtInvoiceFromReceipt), QueryFilter.forIsActive(true));
    }

    private static Receipt invoice(PosDatabase db) throws Exception {
        ReceiptHeaderList saved = invoicesToReceipts(db);
        return db.getDocumentAt(saved.get(0).getReceiptId(), saved.get(0).getPosId());
    }
}

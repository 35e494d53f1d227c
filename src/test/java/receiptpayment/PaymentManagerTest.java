/*
 * Robolectric tests that build a receipt of two scanned products in a fresh database, then drive
 * the editor's PaymentManager. A helper saves a default currency, a cash form that allows change,
 * a card form that doesn't, a VAT rate and a product with a barcode. It then adds that product to
 * a new ReceiptEditor twice. The tests set amounts on payment entries, then commit or roll back.
 * They check the receipt's recorded payments, each entry's amount and the manager's remaining
 * total.
 */
package receiptpayment;

import static org.junit.Assert.assertEquals;

import app.catalog.Currency2;
import app.catalog.PaymentForm;
import app.catalog.Product;
import app.catalog.VatRate;
import app.db.PosDatabase;
import app.db.PosDatabase2;
import app.devicedb.AndroPosDbHelper;
import app.receipt.ReceiptPayment;
import app.receipt3.ReceiptEditor;
import decimal.Amounts;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Waits for app/receipt3/ReceiptEditor (the ActivityMain cycle). The payment dialog's keys write
 * amounts into the editor's PaymentManager: cash over the total is committed to the receipt with
 * the change, a cancelled dialog rolls back what was typed after the last commit.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {

    /**
     * One console logger serves both the database helper and PosDatabase2.
     */
    private final AppLogger logger = Loggers.createConsole();

    /**
     * Builds an active payment form. The change flag is what separates cash, which may give
     * change, from card, which may not.
     */
    private PaymentForm form(int id, String name, PosDatabase.PaymentType type, boolean change) {
        PaymentForm form = new PaymentForm();
        form.setId(id);
        form.setName(name);
        form.setType(type);
        form.setChangeAllowed(change);
        form.setActive(true);
        return form;
    }

    /** Two bottles of water (2 x 2.49 = 4.98) on a receipt; PLN is the default currency. */
    private ReceiptEditor receiptOfTwoWaters() throws Exception {
        AndroPosDbHelper helper = new AndroPosDbHelper(RuntimeEnvironment.getApplication(), null, logger, null);
        // Opens the writable database before PosDatabase2 wraps the helper, so the saves below
        // have a database to write to.
        helper.getWritableDatabase();
        PosDatabase2 db = new PosDatabase2(helper, logger);
        Currency2 pln = new Currency2();
        pln.setCurrencyId(1);
        pln.setName("Złoty polski");
        pln.setCode("PLN");
        // A rate of one and the default flag make PLN the currency the amounts below are in.
        pln.setRate(Amounts.ONE);
        pln.setDefault(true);
        pln.setActive(true);
        db.saveReceipt(pln, true);
        db.saveDocument(form(1, "Gotówka", PosDatabase.PaymentType.pt00_Cash, true), true, false);
        db.saveDocument(form(2, "Karta", PosDatabase.PaymentType.pt02_Card, false), true, false);
        VatRate rate = new VatRate(Amounts.parse("8"));
        rate.setVatRateId(2);
        rate.setActive(true);
        db.saveBonus(rate, true);
        Product product = new Product();
        product.setName("Woda mineralna 1,5 l");
        product.setPrice1(Amounts.parse("2.49"));
        product.setVatRate(rate);
        product.setUnitNameId(1);
        product.setActive(true);
        // The same code is scanned twice in receiptOfTwoWaters, which is how the receipt gets its
        // two units.
        product.setBarcode("5901234123457", false);
        db.saveItem(product, true);

        // The editor is built last, after the forms, rate and product exist, so it can find them.
        ReceiptEditor editor = new ReceiptEditor(RuntimeEnvironment.getApplication(), db,
                PosDatabase.DocumentType.dtReceipt, null);
        editor.addItemByCode("5901234123457");
        editor.addItemByCode("5901234123457");
        return editor;
    }

    @Test
    public void cashOverTheTotalIsCommittedWithTheChange() throws Exception {
        ReceiptEditor editor = receiptOfTwoWaters();
        // The editor's payment side is reached through getRcEditorPort.
        PaymentManager payments = editor.getRcEditorPort();

        // Cash is typed at 10.00 against a 4.98 total.
        payments.findDefault().findByFormType(PosDatabase.PaymentType.pt00_Cash).setAmount(Amounts.parse("10.00"));
        // The total is what is still owed: 4.98 - 10.00 = -5.02. A negative value means the
        // customer paid too much.
        assertEquals("-5.02", payments.getTotal().format("0.00"));
        // Only commit writes the typed amounts to the receipt; before it, getPayments would not be
        // checked here.
        payments.commit();

        List<ReceiptPayment> recorded = editor.getReceipt().getPayments();
        assertEquals(1, recorded.size());
        assertEquals("10.00", recorded.get(0).getValue().format("0.00"));
        // The change is the overpayment: 10.00 - 4.98 = 5.02. It is stored on the same cash
        // payment, not as a separate one.
        assertEquals("5.02", recorded.get(0).getChange().format("0.00"));
    }

    @Test
    public void rollbackKeepsOnlyWhatWasCommitted() throws Exception {
        ReceiptEditor editor = receiptOfTwoWaters();
        PaymentManager payments = editor.getRcEditorPort();
        PaymentEntry cash = payments.findDefault().findByFormType(PosDatabase.PaymentType.pt00_Cash);
        PaymentEntry card = payments.findDefault().findByFormType(PosDatabase.PaymentType.pt02_Card);

        cash.setAmount(Amounts.parse("2.00"));
        // This commit fixes 2.00 of cash as the point that a later rollback returns to.
        payments.commit();
        card.setAmount(Amounts.parse("2.98"));
        // Rollback undoes only the card amount typed after the commit.
        payments.rollback();

        assertEquals("2.00", cash.getAmount().format("0.00"));
        assertEquals("0.00", card.getAmount().format("0.00"));
        // The total is 4.98 - 2.00 = 2.98. Had the 2.98 card amount survived the rollback, the
        // total would be 0.00.
        assertEquals("2.98", payments.getTotal().format("0.00"));
    }
}

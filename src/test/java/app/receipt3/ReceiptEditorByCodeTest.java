/*
 * Checks that selling by barcode through ReceiptEditor adds one receipt line per sale, that
 * findItem returns the most recent line of a code, and that an unknown code throws
 * DocumentException without adding a line. Each test builds a fresh Robolectric database holding
 * one active VAT rate and one active product, then drives the editor only through its code-based
 * calls.
 */
package app.receipt3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import app.catalog.Product;
import app.catalog.VatRate;
import app.db.PosDatabase;
import app.db.PosDatabase2;
import app.devicedb.AndroPosDbHelper;
import app.receipt.ReceiptItem;
import decimal.Amounts;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Waits for app/receipt3/ReceiptEditor (the ActivityMain cycle). A product key or a typed code
 * sells the active product of that barcode; the key's storno finds the latest line of the code;
 * an unknown code is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptEditorByCodeTest {

    private final AppLogger logger = Loggers.createConsole();

    /**
     * Builds the database both tests sell from; the VAT rate is saved before the product that
     * refers to it, and the product carries the barcode the tests type.
     */
    private PosDatabase2 databaseWithWater() throws Exception {
        AndroPosDbHelper helper = new AndroPosDbHelper(RuntimeEnvironment.getApplication(), null, logger, null);
        helper.getWritableDatabase();
        PosDatabase2 db = new PosDatabase2(helper, logger);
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
        product.setBarcode("5901234123457", false);
        db.saveItem(product, true);
        return db;
    }

    @Test
    public void twoSalesByCodeMakeTwoLinesAndTheLatestIsFound() throws Exception {
        ReceiptEditor editor = new ReceiptEditor(RuntimeEnvironment.getApplication(), databaseWithWater(),
                PosDatabase.DocumentType.dtReceipt, null);

        // Two sales of the same code give two separate lines rather than one line of quantity two,
        // so the total is 2 × 2.49 = 4.98.
        editor.addItemByCode("5901234123457");
        ReceiptItem second = editor.addItemByCode("5901234123457");

        assertEquals(2, editor.getItemCount());
        assertEquals("Woda mineralna 1,5 l", second.getProductInfo().getName());
        assertEquals("4.98", editor.getTotal().format("0.00"));
        // assertSame proves findItem returns the later line object, not the first one; a code that
        // was never sold yields null.
        assertSame(second, editor.findItem("5901234123457"));
        assertNull(editor.findItem("0000000000000"));
    }

    @Test
    public void unknownCodeIsRefused() throws Exception {
        ReceiptEditor editor = new ReceiptEditor(RuntimeEnvironment.getApplication(), databaseWithWater(),
                PosDatabase.DocumentType.dtReceipt, null);
        try {
            editor.addItemByCode("2000000000008");
            fail("an unknown code must be refused");
        } catch (DocumentException expected) {
            // The refusal comes before anything is added, so the receipt is still empty after the
            // exception.
            assertEquals(0, editor.getItemCount());
        }
    }
}

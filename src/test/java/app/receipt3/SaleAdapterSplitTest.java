/*
 * Checks how SaleAdapter.applyPositionGroups splits one receipt line of three waters at 2.49
 * (total 7.47) when the loyalty groups name part of it. A part of one piece moves into a new
 * second line at the same price, leaving two on the first, and the entry is rewritten to point at
 * the new line. A part of three leaves the single line untouched, and both cases keep the receipt
 * total.
 */
package app.receipt3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import app.catalog.Product;
import app.catalog.VatRate;
import app.db.PosDatabase;
import app.db.PosDatabase2;
import app.devicedb.AndroPosDbHelper;
import app.loyalty.PositionEntry;
import app.loyalty.PositionGroups;
import app.receipt.ReceiptItem;
import decimal.Amounts;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The loyalty engine splits a receipt line through its ticket (SaleAdapter.applyPositionGroups):
 * the part becomes a line of its own with the same product and price, the total stays; a part as
 * large as its whole line leaves the line as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleAdapterSplitTest {

    /**
     * The one barcode that both the saved product and the sale use.
     */
    private static final String CODE = "5901234123457";
    private final AppLogger logger = Loggers.createConsole();

    private ReceiptEditor editorWithThreeWaters() throws Exception {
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
        product.setBarcode(CODE, false);
        db.saveItem(product, true);
        ReceiptEditor editor = new ReceiptEditor(RuntimeEnvironment.getApplication(), db,
                PosDatabase.DocumentType.dtReceipt, null);
        // setQuantity is called before addItemByCode so the single line is sold with quantity
        // three, giving 3 × 2.49 = 7.47.
        editor.setQuantity(Amounts.parse("3"));
        editor.addItemByCode(CODE);
        return editor;
    }

    @Test
    public void aPartOfALineBecomesALineOfItsOwn() throws Exception {
        ReceiptEditor editor = editorWithThreeWaters();
        ReceiptItem line = editor.getItem(0).getItem();
        PositionGroups groups = new PositionGroups();
        // The entry names the line by its uuid and asks for one of its three pieces; the leading 0
        // and the true flag are passed as they stand.
        PositionEntry part = new PositionEntry(0, line.getUuid(), Amounts.parse("1"), true);
        groups.all.add(part);

        new SaleAdapter(editor).applyPositionGroups(groups);

        assertEquals(2, editor.getItemCount());
        assertEquals("2", editor.getItem(0).getBaseQuantity().format("0.###"));
        assertEquals("1", editor.getItem(1).getBaseQuantity().format("0.###"));
        assertEquals("2.49", editor.getItem(1).getCurrentPrice().format("0.00"));
        // The total is 2 × 2.49 + 1 × 2.49 = 4.98 + 2.49 = 7.47, unchanged by the split.
        assertEquals("7.47", editor.getTotal().format("0.00"));
        // applyPositionGroups updates the entry in place: its uuid now names the new second line,
        // and originalUuid differs from it.
        assertEquals(editor.getItem(1).getUuid(), part.uuid);
        assertNotEquals(part.originalUuid, part.uuid);
    }

    @Test
    public void aPartAsLargeAsItsLineStaysOnIt() throws Exception {
        ReceiptEditor editor = editorWithThreeWaters();
        PositionGroups groups = new PositionGroups();
        // Here the uuid is read from the wrapper returned by getItem, not from its inner
        // ReceiptItem as in the first test.
        groups.all.add(new PositionEntry(0, editor.getItem(0).getUuid(), Amounts.parse("3"), true));

        new SaleAdapter(editor).applyPositionGroups(groups);

        // A part equal to the whole line's quantity creates no new line.
        assertEquals(1, editor.getItemCount());
        assertEquals("3", editor.getItem(0).getBaseQuantity().format("0.###"));
        assertEquals("7.47", editor.getTotal().format("0.00"));
    }
}

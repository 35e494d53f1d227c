/*
 * Checks that a 20 percent manual line discount on a 10.00 product is kept as a rate: the total is
 * 10.00 × 0.8 = 8.00 at quantity one and, after the quantity becomes two, 20.00 × 0.8 = 16.00,
 * while the line's discount value still reads 20.
 */
package app.receipt3;

import static org.junit.Assert.assertEquals;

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
 * A percent discount on a line stays a percent: the line's gross is the discounted amount and
 * later recalculations (a quantity change) apply the same rate again, not the amount.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptEditorDiscountTest {

    private final AppLogger logger = Loggers.createConsole();

    @Test
    public void aPercentDiscountSurvivesAQuantityChange() throws Exception {
        AndroPosDbHelper helper = new AndroPosDbHelper(RuntimeEnvironment.getApplication(), null, logger, null);
        helper.getWritableDatabase();
        PosDatabase2 db = new PosDatabase2(helper, logger);
        VatRate rate = new VatRate(Amounts.parse("23"));
        rate.setVatRateId(1);
        rate.setActive(true);
        // The VAT rate is saved before the product so the product can refer to it.
        db.saveBonus(rate, true);
        Product product = new Product();
        product.setName("Kawa ziarnista 1 kg");
        product.setPrice1(Amounts.parse("10.00"));
        product.setVatRate(rate);
        product.setUnitNameId(1);
        product.setActive(true);
        product.setBarcode("5900000000017", false);
        db.saveItem(product, true);
        ReceiptEditor editor = new ReceiptEditor(RuntimeEnvironment.getApplication(), db,
                PosDatabase.DocumentType.dtReceipt, null);
        ReceiptItem item = editor.addItemByCode("5900000000017");

        // setAllowClose attaches the percent discount to the line named by its uuid; the two
        // trailing flags are passed as true and false as they stand.
        editor.setAllowClose(item.getUuid(), new Discount(Discount.DiscountType.dtItemPercent,
                Amounts.parse("20"), Discount.DiscountSource.dsManual, ""), true, false);
        assertEquals("8.00", editor.getTotal().format("0.00"));
        assertEquals("20.00", item.getDiscountValue().format("0.00"));

        // Had the discount been kept as the 2.00 amount, two pieces would total 20.00 − 2.00 =
        // 18.00; 16.00 shows the rate was applied again.
        editor.changeItemQuantity(item.getUuid(), Amounts.parse("2"));
        assertEquals("16.00", editor.getTotal().format("0.00"));
        assertEquals("20.00", item.getDiscountValue().format("0.00"));
    }
}

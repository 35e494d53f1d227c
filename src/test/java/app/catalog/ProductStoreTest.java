/*
 * Saves a product, a VAT rate and barcodes through PosDatabase2 into the database that
 * AndroPosDbHelper opens under Robolectric; each test builds its own helper. A product saved with
 * the flag true gets a positive id and reads back by that id with its price, default barcode and
 * rate, and a save with false changes its price. The barcode tests fetch a row with buildQuery and
 * save it, or its clone, back with saveConfig; they then check that its flags and the stored
 * CodeTango text survive.
 */
package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.db.PosDatabase2;
import app.devicedb.AndroPosDbHelper;
import decimal.Amounts;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The catalog as the product form and the import keep it: a VAT rate and a product with its
 * default barcode saved through PosDatabase, read back with its rate, and a price change saved
 * over it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductStoreTest {

    private final AppLogger logger = Loggers.createConsole();

    @Test
    public void savedProductIsReadBackWithItsPriceBarcodeAndRate() throws Exception {
        AndroPosDbHelper helper = new AndroPosDbHelper(RuntimeEnvironment.getApplication(), null, logger, null);
        // Opens the database before PosDatabase2 is handed the helper.
        helper.getWritableDatabase();
        PosDatabase2 db = new PosDatabase2(helper, logger);

        VatRate rate = new VatRate(Amounts.parse("8"));
        rate.setVatRateId(2);
        rate.setActive(true);
        // The rate is stored before the product, and the read-back below expects id 2 and value 8
        // from it.
        db.saveBonus(rate, true);

        Product product = new Product();
        product.setName("Woda mineralna 1,5 l");
        product.setPrice1(Amounts.parse("2.49"));
        product.setVatRate(rate);
        product.setUnitNameId(1);
        product.setActive(true);
        product.setBarcode("5901234123457", false);
        // The flag is true for this first save and false for the price change below; the id is
        // read back from the same object afterwards.
        db.saveItem(product, true);
        assertTrue(product.getProductId() > 0);


        Product read = db.getProduct(product.getProductId());
        assertEquals("Woda mineralna 1,5 l", read.getName());
        // The "0.00" pattern gives two decimals, so 2.49 must come back exactly.
        assertEquals("2.49", read.getPrice1().format("0.00"));
        assertEquals("5901234123457", read.getDefaultBarcode());
        assertEquals(2, read.getVatRateId());
        assertEquals("8", read.getVatRate().getValue().format("0"));

        product.setPrice1(Amounts.parse("2.29"));
        // Saving with false keeps the same id, so the read by that id returns the new price of
        // 2.29.
        db.saveItem(product, false);
        assertEquals("2.29", db.getProduct(product.getProductId()).getPrice1().format("0.00"));
    }

    @Test
    public void aClonedBarcodeIsSavedWithItsDefaultAndPlusFlags() throws Exception {
        AndroPosDbHelper helper = new AndroPosDbHelper(RuntimeEnvironment.getApplication(), null, logger, null);
        helper.getWritableDatabase();
        PosDatabase2 db = new PosDatabase2(helper, logger);

        int id = savedWater(db);

        // buildQuery finds the row by product id and code; after its clone is saved in its place,
        // isDefault must still hold for the EAN that setBarcode stored.
        db.saveConfig(db.buildQuery(id, "5901234123457").clone());
        assertTrue(db.buildQuery(id, "5901234123457").isDefault());

        // The last constructor argument is the text stored as CodeTango (the third test reads that
        // column), and "77+" ends in a plus, which hasPlusSuffix must still report after the clone
        // save.
        db.saveConfig(new Barcode(id, "200", Amounts.ONE, "Woda", 1, Amounts.ZERO, "77+"));
        db.saveConfig(db.buildQuery(id, "200").clone());
        assertTrue(db.buildQuery(id, "200").hasPlusSuffix());
    }

    @Test
    public void aTangoCodeWithAPlusInsideKeepsItWhenReadAndSavedAgain() throws Exception {
        AndroPosDbHelper helper = new AndroPosDbHelper(RuntimeEnvironment.getApplication(), null, logger, null);
        helper.getWritableDatabase();
        PosDatabase2 db = new PosDatabase2(helper, logger);

        int id = savedWater(db);

        // "12+3+" has one plus inside and one at the end; reading the row and saving the same
        // object back must leave the column unchanged.
        db.saveConfig(new Barcode(id, "200", Amounts.ONE, "Woda", 1, Amounts.ZERO, "12+3+"));
        db.saveConfig(db.buildQuery(id, "200"));
        // The raw query reads the column directly, without the Barcode mapping, so it sees the
        // stored text.
        try (android.database.Cursor c = helper.getWritableDatabase().rawQuery(
                "SELECT CodeTango FROM Barcode WHERE ProductId = ? AND Code = '200'", new String[]{String.valueOf(id)})) {
            assertTrue(c.moveToFirst());
            assertEquals("12+3+", c.getString(0));
        }
    }

    /** A product with its EAN saved, as the product editor saves a new one; its id. */
    private static int savedWater(PosDatabase2 db) throws Exception {
        Product product = new Product();
        product.setName("Woda mineralna 1,5 l");
        product.setUnitNameId(1);
        product.setActive(true);
        product.setBarcode("5901234123457", false);
        db.saveItem(product, true);
        return product.getProductId();
    }
}

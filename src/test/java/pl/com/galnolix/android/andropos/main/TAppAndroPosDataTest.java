/*
 * Checks data the started app hands out. Shop information written through the database is read
 * back as FiscalSettings after loadShopInfo, the start leaves one row in LogOperation, and
 * describeDocument gives the number that follows the stored counter. Every test starts the app the
 * same way: a one-day-old installation and a full initModules.
 */
package pl.com.galnolix.android.andropos.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.catalog.CatalogItem;
import app.db.PosDatabase;
import fiscal.settings.FiscalSettings;

/**
 * What the started program hands the screens: the shop data as the shop-info screen saves it and
 * the reports read it back, and the next number of a document type.
 */
@RunWith(RobolectricTestRunner.class)
public class TAppAndroPosDataTest {

    private static TAppAndroPos started() {
        TAppAndroPos app = TAppAndroPosStartTest.installedDaysAgo(1);
        app.initModules(new TAppAndroPosStartTest.Stages(), null, true, true);
        return app;
    }

    @Test
    public void shopDataSavedIsReadBackUnderTheSameGetters() {
        TAppAndroPos app = started();
        CatalogItem shop = new CatalogItem();
        shop.setEmail("Sklep Testowy");      // the field getName() reads
        shop.setHeader("Gdańsk");            // getHeader()
        shop.setTrailer("5840000000");       // getWebsite()
        shop.setTaxId("PL123456789000");     // getOwnerCode()
        shop.setMaxCopies(2);
        // loadShopInfo runs after the write and before getShopInfo, so the getters read the row
        // just written.
        app.getDatabase().writeShopInfo(shop);

        app.loadShopInfo();
        FiscalSettings read = app.getShopInfo();
        assertEquals("Sklep Testowy", read.getName());
        assertEquals("Gdańsk", read.getHeader());
        assertEquals("5840000000", read.getWebsite());
        assertEquals("PL123456789000", read.getOwnerCode());
        assertEquals(2, read.getMaxCopies());
    }

    @Test
    public void startIsTheFirstEntryOfTheOperationLog() {
        TAppAndroPos app = started();
        // try-with-resources closes the cursor. COUNT(*) returns one row whose first column is the
        // count, which is why moveToFirst comes before getInt.
        try (android.database.Cursor c = app.getDbHelper().getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM LogOperation", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }

    @Test
    public void nextDocumentNumberFollowsTheSavedCounter() throws Exception {
        TAppAndroPos app = started();
        // With no saved counter, the first cash-in number is 1.
        assertEquals(1, app.describeDocument(PosDatabase.DocumentType.dtCashIn, 0).counter);

        // Saving 7 as the counter for this type and index makes the next counter 8, and docNo is
        // that number as text, "8".
        app.getDatabase().updateNumbering(PosDatabase.DocumentType.dtCashIn, 0, 7);
        TAppAndroPos.DocInfo info = app.describeDocument(PosDatabase.DocumentType.dtCashIn, 0);
        assertEquals(8, info.counter);
        assertEquals("8", info.docNo);
        // nameResId carries the document type's getFlags() value.
        assertEquals(PosDatabase.DocumentType.dtCashIn.getFlags(), info.nameResId);
    }
}

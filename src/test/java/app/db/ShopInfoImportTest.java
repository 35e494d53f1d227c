package app.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.catalog.CatalogItem;
import fiscal.settings.FiscalSettings;
import pl.com.galnolix.android.andropos.AppStartTest;

/**
 * The company record the data exchange imports (the setters the importer calls) is stored as the
 * shop data (DaneSklepu) and read back by the one reader of the shop data.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopInfoImportTest {

    @Test
    public void importedCompanyIsReadBackAsShopData() throws Exception {
        PosDatabase database = AppStartTest.startModules().getDatabase();

        CatalogItem company = new CatalogItem();
        company.setName("Sklep Testowy");
        company.setCity("Kraków");
        company.setZipCode("30-001");
        company.setNip("6762462618");
        company.setNumber(7);
        database.writeShopInfo(company);

        FiscalSettings shop = database.readShopInfo();
        assertEquals("Sklep Testowy", shop.getName());
        assertEquals("Kraków", ((CatalogItem) shop).getCity());
        // the zip code was stored from a getter that always gave null
        assertEquals("30-001", ((CatalogItem) shop).getZipCode());
        assertEquals("6762462618", ((CatalogItem) shop).getNip());
        assertEquals(7, shop.getPrecision());
    }
}

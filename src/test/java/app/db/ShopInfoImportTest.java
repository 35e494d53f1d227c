package app.db;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.catalog.CatalogItem;
import app.progress.ProgressListener;
import fiscal.settings.FiscalSettings;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The company record the data exchange imports (the setters the importer calls) is stored as the
 * shop data (DaneSklepu) and read back by the one reader of the shop data.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopInfoImportTest {

    private static TAppAndroPos started() {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = System.currentTimeMillis() - 86400000L;
        app.initModules(new ProgressListener() {
            @Override public void setStageDescription(String description) { }
            @Override public void setProgress(ProgressUnit unit, int value) { }
            @Override public void release() { }
        }, null, true, true);
        return app;
    }

    @Test
    public void importedCompanyIsReadBackAsShopData() throws Exception {
        PosDatabase database = started().getDatabase();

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

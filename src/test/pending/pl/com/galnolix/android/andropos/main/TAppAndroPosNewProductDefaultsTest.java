package pl.com.galnolix.android.andropos.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.catalog.Product;
import app.db.PosDatabase;

/**
 * A product added from the product list starts with the first VAT rate set up (the lowest id of
 * the active ones), whatever order the rate list is read in; an inactive rate is never taken.
 */
@RunWith(RobolectricTestRunner.class)
public class TAppAndroPosNewProductDefaultsTest {

    @Test
    public void newProductTakesTheFirstActiveVatRate() throws Exception {
        TAppAndroPos app = TAppAndroPosStartTest.installedDaysAgo(1);
        app.initModules(new TAppAndroPosStartTest.Stages(), null, true, true);
        PosDatabase db = app.getDatabase();
        db.clearTable(PosDatabase.TableName.VatRate);
        db.getCustomerCount("INSERT INTO VatRate (VatRateId, IsActive, Value) VALUES (3, 0, 5)");
        db.getCustomerCount("INSERT INTO VatRate (VatRateId, IsActive, Value) VALUES (9, 1, 8)");
        db.getCustomerCount("INSERT INTO VatRate (VatRateId, IsActive, Value) VALUES (7, 1, 23)");

        Product product = new Product(app.getDefaultVatRate(db), null, null);

        assertEquals(7, product.getVatRateId());
    }
}

package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.idle;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.waitFor;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.ProductItemsFragment;

/**
 * The sale screen's product panel (product by list): after the demo cashier logs in, the products
 * tab lists the demo groups, a tap on a group lists its products, and a tap on a product puts it
 * on the receipt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SaleProductPanelTest {

    private ActivityController<ActivitySale> screen;

    @After
    public void closeScreen() throws InterruptedException {
        GastroSaleScreenTest.closeSale(screen);
    }

    @Test
    public void productTappedInTheProductPanelGoesOnTheReceipt() throws Exception {
        Intent saleIntent = GastroSaleScreenTest.loginDemoCashier(RuntimeEnvironment.getApplication());
        android.app.Dialog loginDialog = AppStartTest.latestAlert();
        screen = GastroSaleScreenTest.openSale(saleIntent);
        ActivitySale sale = screen.get();
        ListView rows = productList(sale);

        // the top level: the demo groups; a tap opens one
        waitFor(() -> rowOf(rows, "Ogólna") >= 0);
        assertSame("the list read failed", loginDialog, AppStartTest.latestAlert());
        tap(rows, rowOf(rows, "Ogólna"));
        // its products; a tap sells one
        waitFor(() -> rowOf(rows, "Chleb pszenny") >= 0);
        tap(rows, rowOf(rows, "Chleb pszenny"));
        waitFor(() -> editor(sale).getItemCount() == 1);
        assertEquals("Chleb pszenny", editor(sale).getItem(0).getItem().getProductInfo().getName());
    }

    @Test
    public void productTappedAfterTheListDrewTheRowsBelowItIsTheOneOnTheReceipt() throws Exception {
        screen = GastroSaleScreenTest.openSale(GastroSaleScreenTest.loginDemoCashier(RuntimeEnvironment.getApplication()));
        ActivitySale sale = screen.get();
        ListView rows = productList(sale);
        waitFor(() -> rowOf(rows, "Ogólna") >= 0);
        tap(rows, rowOf(rows, "Ogólna"));
        waitFor(() -> rowOf(rows, "Chleb pszenny") >= 0);

        // the list draws every row (its cursor ends on the last one), then the bread's drawn row is tapped
        int bread = rowOf(rows, "Chleb pszenny");
        long breadId = rows.getAdapter().getItemId(bread);
        android.view.View[] drawn = new android.view.View[rows.getAdapter().getCount()];
        for (int i = 0; i < drawn.length; i++)
            drawn[i] = rows.getAdapter().getView(i, null, rows);
        rows.performItemClick(drawn[bread], bread, breadId);
        idle();
        waitFor(() -> editor(sale).getItemCount() == 1);
        assertEquals("Chleb pszenny", editor(sale).getItem(0).getItem().getProductInfo().getName());
    }

    /** The products tab opened: its list of groups and products. */
    static ListView productList(ActivitySale sale) throws InterruptedException {
        sale.findViewById(R.id.btn_sale_tabItems).performClick();
        idle();
        ListView list = null;
        for (Fragment f : sale.getSupportFragmentManager().getFragments())
            if (f.getClass() == ProductItemsFragment.class)
                list = f.getView().findViewById(R.id.listProductItems_lv1);
        return list;
    }

    static int rowOf(ListView list, String name) {
        if (list.getAdapter() == null)
            return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            if (name.equals(c.getString(c.getColumnIndex("Name"))))
                return i;
        }
        return -1;
    }

    static void tap(ListView list, int position) throws InterruptedException {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }
}

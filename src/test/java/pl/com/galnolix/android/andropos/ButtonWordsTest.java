package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.andropos.activities.ActivityMenuMaintenance;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListVatRates;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReceiptList;

/**
 * The keys of a list screen, its edit dialog, the receipt list and its receipt dialog and the product
 * editor, as the maintenance menu opens them over the two receipts ReportScreensTest sells: each key
 * shown carries a word (or an image), none is a blank key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ButtonWordsTest {

    @Test
    public void listAndReceiptScreensAndTheirDialogsShowNoBlankKey() throws Exception {
        ReportScreensTest reports = new ReportScreensTest();
        reports.sellTwoReceipts();
        ActivityMenuMaintenance menu = reports.menu;
        List<String> blank = new ArrayList<>();

        menu.onBtnListVatRates(null);
        ActivityListVatRates vatRates = ListEditTest.started(ActivityListVatRates.class);
        blankKeys(vatRates.getWindow().getDecorView(), "VAT rates", blank);
        vatRates.findViewById(R.id.btnAdd).performClick();
        GastroSaleScreenTest.idle();
        blankKeys(AppStartTest.shownDialog(vatRates).getWindow().getDecorView(), "VAT rate dialog", blank);

        menu.onBtnListReceipts(null);
        ActivityReceiptList receipts = ListEditTest.started(ActivityReceiptList.class);
        ListView rows = receipts.findViewById(R.id.acty_rl_lvItems);
        ReportScreensTest.waitForRows(rows, 2);
        blankKeys(receipts.getWindow().getDecorView(), "receipt list", blank);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        GastroSaleScreenTest.idle();
        blankKeys(AppStartTest.shownDialog(receipts).getWindow().getDecorView(), "receipt dialog", blank);

        // the product editor's package and barcode keys are images
        menu.onBtnListProducts(null);
        pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList products =
                ListEditTest.started(pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList.class);
        ListView items = products.findViewById(R.id.acty_pl_lvItems);
        GastroSaleScreenTest.waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() > 0);
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, items.getAdapter().getItemId(0));
        GastroSaleScreenTest.idle();
        blankKeys(AppStartTest.shownDialog(products).getWindow().getDecorView(), "product dialog", blank);

        assertEquals(new ArrayList<String>(), blank);
    }

    /** The shown push buttons (not check boxes or radio buttons) under the view with neither text nor image, and image keys with no image. */
    private static void blankKeys(View view, String screen, List<String> blank) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof Button && !(view instanceof CompoundButton)) {
            Button key = (Button) view;
            boolean image = false;
            for (android.graphics.drawable.Drawable d : key.getCompoundDrawables())
                image |= d != null;
            if (key.getText().toString().trim().isEmpty() && !image)
                blank.add(screen + ": " + (key.getId() == View.NO_ID ? "(no id)" : key.getResources().getResourceEntryName(key.getId())));
        }
        if (view instanceof android.widget.ImageButton && ((android.widget.ImageButton) view).getDrawable() == null)
            blank.add(screen + ": " + view.getResources().getResourceEntryName(view.getId()));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                blankKeys(((ViewGroup) view).getChildAt(i), screen, blank);
    }
}

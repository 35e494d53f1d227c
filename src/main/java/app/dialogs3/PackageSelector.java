/*
 * Decides which packaging line, if any, goes with a product being ordered and hands it to a
 * SelectionCallback, calling run() once a choice exists. execute() first takes a DRS line when the
 * product has DRS but no SUP packaging. Otherwise, in asynchronous mode a worker thread loads the
 * SUP packages and either picks automatically or shows a list, while synchronous mode uses
 * findDefaultLine without asking. ItemSelectionListener maps a list position back to a package and
 * may ask for a quantity before run().
 */
package app.dialogs3;

import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import app.catalog.EntityList;
import app.catalog.Product;
import app.catalog.ProductList;
import app.catalog.ProductPackage;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.fileselect.SelectionDialogFragment;
import app.fileselect.TextItem;
import app.fileselect.TextPairAdapter;
import app.ui.AppContext;
import app.util.AndroidUtils;
import decimal.Amounts;
import decimal.Decimal;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.NumpadDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class PackageSelector {

    private final FragmentActivity activity;
    private final Product orderLineSource;
    private final SelectionCallback selectionCallback;
    private final boolean synchronous;

    public PackageSelector(FragmentActivity activity, Product orderLineSource, SelectionCallback selectionCallback, boolean synchronous) {
        this.activity = activity;
        this.orderLineSource = orderLineSource;
        this.selectionCallback = selectionCallback;
        this.synchronous = synchronous;
    }

    /**
     * Builds a package row's subtitle from its multiply mode: fixed quantity shows ratio and
     * price; quantity-multiplied also inserts the quantity label and drops the unit text when the
     * ratio equals one; any other mode shows the price alone.
     */
    private String formatLine(ProductPackage pkg, Decimal price) {
        switch (pkg.getMultiplyMode()) {
            case mmFixedQuantity:
                return String.format("%s szt. x %s zł", pkg.getRatio().format("#.##"), price.format("0.00"));
            case mmQuantityMultiplied:
                if (pkg.getRatio().compareTo(Amounts.ONE) == 0)
                    return String.format("%s x %s x %s zł", pkg.getRatio().format("#.##"), activity.getString(R.string.sup_quantity), price.format("0.00"));
                else
                    return String.format("%s szt. x %s x %s zł", pkg.getRatio().format("#.##"), activity.getString(R.string.sup_quantity), price.format("0.00"));
            default:
                return String.format("%s zł", price.format("0.00"));
        }
    }

    private class ItemSelectionListener implements SelectionDialogFragment.SelectionListener {

        private final ProductList packages;

        ItemSelectionListener(ProductList packages) {
            this.packages = packages;
        }

        @Override
        public boolean onItemChosen(String tag, AdapterView<?> adapterview, View view, int i, long l) {
            // A position at or past the package count is the trailing no-package entry, so null is
            // selected; selectNothing also lands here when the package list is empty.
            if (i >= packages.size()) {
                selectionCallback.setSelected(null);
                selectionCallback.run();
                return true;
            }

            final ProductPackage pkg = packages.get(i);
            selectionCallback.setSelected(pkg);
            // In this prompt mode run() waits for the numpad: confirming stores the entered value
            // as the extra amount, and cancelling runs with the package but no extra amount.
            if (pkg.getQuestionMode() == ProductPackage.QuantityPrompt.qmAfterModifyOrAdd) {
                NumpadDialog.NumpadListener listener = new NumpadDialog.NumpadListener() {

                    public void onValueChanged(String s) {
                    }

                    public void onConfirm(Decimal value, String s, String s1) {
                        pkg.setExtraAmount(value);
                        selectionCallback.run();
                    }

                    public void onCancel2() {
                        selectionCallback.run();
                    }
                };

                new NumpadDialog(activity.getString(R.string.sup_quantityDialogTitle), "", 0, true,
                        pkg.getRatio().format("0"), true, false, false, true, listener, false).show(activity.getSupportFragmentManager(), "");
            } else
                selectionCallback.run();

            return true;
        }

        /**
         * Cancelling the list selects nothing and calls no run().
         */
        @Override
        public void onCancelled(String s) {
        }
    }

    private void loadPackageChoices() throws DatabaseException {
        final PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        final ProductList packages = orderLineSource.loadPackaging(db).filterByKind(ProductPackage.PackageLinkType.pltSUP);
        List<TextItem> itemsList = new ArrayList<TextItem>();
        for (ProductPackage pkg : packages.getItems()) {
            // A package whose product is missing still gets a row, with a placeholder name and a
            // zero price.
            Product product = db.getProduct(pkg.getPackageId());
            String title = product != null ? product.getName() : activity.getString(R.string.sup_noItem);
            String subtitle = formatLine(pkg, product != null ? product.getPrice1() : Amounts.ZERO);
            itemsList.add(new TextItem(title, subtitle));
        }

        // Added last so its index equals packages.size(), which onItemChosen treats as no package.
        itemsList.add(new TextItem(activity.getString(R.string.sup_noPackage), ""));

        final TextItem[] items = itemsList.toArray(new TextItem[itemsList.size()]);
        final SelectionDialogFragment.SelectionListener listener = new ItemSelectionListener(packages);

        // At most one package besides the "no package" entry: choose the first entry without asking
        if (items.length <= 2) {
            // With two items, index 0 is the single package and it is selected; with one item,
            // index 0 is past the empty package list and null is selected.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    selectNothing(listener);
                }
            });
            return;
        }

        int mRowResId = AndroidUtils.resolveThemeAttr(activity.getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist2);
        SelectionDialogFragment dialog = new SelectionDialogFragment(activity.getString(R.string.sup_selectPackage),
                false, new TextPairAdapter(activity, mRowResId, items), listener, true);

        dialog.show(activity.getSupportFragmentManager(), "TAG_MENUITEM_SELECTION");
    }

    /**
     * Returns the first DRS line only when the product has both DRS and SUP packaging; database
     * errors give null.
     */
    private ProductPackage findDefaultLine() {
        try {
            final PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
            final EntityList packages = orderLineSource.loadPackaging(db).filterByKind(ProductPackage.PackageLinkType.pltSUP);
            final EntityList drsList = orderLineSource.loadPackaging(db).filterByKind(ProductPackage.PackageLinkType.pltDRS);
            if ((drsList.size() > 0) && (packages.size() > 0))
                return (ProductPackage) drsList.get(0);
        } catch (DatabaseException e) {
        }
        return null;
    }

    /**
     * The opposite case to findDefaultLine: the first DRS line when there is no SUP packaging at
     * all, else null.
     */
    private ProductPackage findUnsuppliedLine() {
        try {
            final PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
            final EntityList packages = orderLineSource.loadPackaging(db).filterByKind(ProductPackage.PackageLinkType.pltSUP);
            final EntityList drsList = orderLineSource.loadPackaging(db).filterByKind(ProductPackage.PackageLinkType.pltDRS);
            if ((drsList.size() > 0) && (packages.size() == 0))
                return (ProductPackage) drsList.get(0);
        } catch (DatabaseException e) {
        }
        return null;
    }

    private static void selectNothing(SelectionDialogFragment.SelectionListener listener) {
        listener.onItemChosen(null, null, null, 0, 0);
    }

    /**
     * A failure while loading is logged and ends the flow, so the callback does not run.
     */
    private void loadPackagesSafely() {
        try {
            loadPackageChoices();
        } catch (Throwable ex) {
            TAppAndroPos.getInstance();
            AppContext.getLogger().logException(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    public void execute() {

        // When this finds a line, both modes skip the package list and run the callback at once.
        final ProductPackage defaultLine = findUnsuppliedLine();
        if (defaultLine != null) {
            selectionCallback.setSelected(defaultLine);
        } else if (!synchronous) {
            // Returns without running the callback; the worker's selection path calls run() later.
            Thread thread = new Thread(() -> loadPackagesSafely(), "TTandemSUPEditor");
            thread.start();
            return;
        } else
            selectionCallback.setSelected(findDefaultLine());

        selectionCallback.run();
    }
}

/*
 * Shows recipe products as a list, each row giving a product's barcode, name and ingredient lines
 * with quantities and optional packaging. On creation and after each deletion, applySelection
 * reads the ingredient rows from PosDatabase, buildItems folds each run of rows sharing a packet
 * id into one IngredientItem, and the adapter replaces its contents. Tapping a row or the add
 * button opens IngredientFormulaDialog. A long press asks for confirmation on a worker thread,
 * deletes that product's ingredients and reloads the list on the UI thread. The readOnly flag,
 * fixed in onCreate, blocks adding and deleting, and enterOnce() gates each handler against
 * repeated taps.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.AndroidUtils;
import app.util.ResourceProvider;

import app.db.DatabaseException;
import app.db.PosDatabase;

import app.catalog.Ingredient;
import app.catalog.ItemList;
import app.catalog.Product;
import app.catalog.ProductPackage;

import app.dialog.formula.IngredientFormulaDialog;

import app.ui.AppContext;

import decimal.Decimal;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;

/**
 * Aktywność wyboru składników receptur
 */
public class ActivityListIngredients extends SelectionActivity {

    /**
     * Adapter listy receptur.
     */
    private IngredientAdapter adapter = null;
    /**
     * Czy widok jest tylko do odczytu (bez dodawania i usuwania receptur)
     */
    private boolean readOnly = false;

    @Override
    public ResourceProvider.ResourceType getType() {
        return ResourceProvider.ResourceType.rt00_undefined;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout comes from a theme attribute, so the actual layout resource depends on the
        // active theme.
        int layoutsrc = AndroidUtils.resolveThemeAttr( getTheme(), R.attr.alt_activity_listingredients );
        setContentView(layoutsrc);

        // Przypisz konrolki

        firstCheckBox = (CheckBox)findViewById( R.id.acty_cl_cbActiveYes );
        secondCheckBox = (CheckBox)findViewById( R.id.acty_cl_cbActiveNo );

        // The first box starts ticked and the second clear; MutualCheckListener is attached only
        // afterwards, so these initial states do not trigger it.
        firstCheckBox.setChecked(true);
        secondCheckBox.setChecked(false);

        MutualCheckListener mcl = new MutualCheckListener();
        firstCheckBox.setOnCheckedChangeListener(mcl);
        secondCheckBox.setOnCheckedChangeListener(mcl);

        ListView lvItems = (ListView)findViewById( R.id.acty_cl_lvItems );
        int rowlayoutsource = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_listingredient_line);
        adapter = new IngredientAdapter(this,rowlayoutsource);
        lvItems.setAdapter(adapter);
        lvItems.setOnItemClickListener(this);
        lvItems.setOnItemLongClickListener(this);
        // The empty view appears whenever the adapter holds zero items, for example when no
        // product has ingredients.
        lvItems.setEmptyView(findViewById(android.R.id.empty));

        // W trybie tylko do odczytu wyłącz przycisk dodawania

        TAppAndroPos pos = TAppAndroPos.getInstance();
        // Read-only only when the main screen is not shown and an exchange is needed; it is
        // computed once here and not refreshed while the activity lives.
        readOnly = !pos.isMainShown() && pos.isExchangeNeeded();
        if (readOnly) {
            AndroidUtils.setViewTreeEnabled(findViewById(R.id.btnAdd), false);
        }

        // Wczytaj listę receptur

        applySelection(readSelection(), -1);

    }

    /**
     * Both arguments are ignored: every call reloads the full ingredient list. On
     * DatabaseException setItems is skipped, so the previous rows stay visible and an error is
     * shown.
     */
    @Override
    protected void applySelection(SelectionResult selection, int actionID) {
        try {
            PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
            ArrayList<IngredientItem> itemList = buildItems(db, db.getIngredients(0, 1, true));
            adapter.setItems(itemList);
        } catch (DatabaseException dbex) {
            AppContext.getAlertService().showException(this, getString(R.string.app_err_DatabaseError), dbex.getMessage(), dbex);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (enterOnce()) {

            // onResult() is scheduled on the main looper one second later, whether or not the
            // dialog has closed by then.
            new Handler(Looper.getMainLooper()).postDelayed(() -> reenableItemClick(), 1000);

            IngredientItem ctItem = (IngredientItem)parent.getItemAtPosition(position);

            IngredientFormulaDialog dial = new IngredientFormulaDialog();
            // The dialog gets the tapped row's product id, so it works on that product's existing
            // formula.
            dial.setFormula(ctItem.productId, TAppAndroPos.getInstance().getDatabase2(),this);
            dial.show(this.getSupportFragmentManager(), "");
        }
    }

    private void reenableItemClick() {
        onResult();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Returning false leaves the long press unconsumed, so nothing is deleted in read-only
        // mode; a plain tap still opens the dialog.
        if (readOnly) {
            return false;
        }

        if (enterOnce()) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> reenableItemLongClick(), 1000);

            // Przekaż wybrany element

            int productId = ((IngredientItem) parent.getItemAtPosition(position)).productId;

            // I kasuj go w osobnym wątku

            (new Thread(() -> deleteIngredient(productId), "ActivityListIngredients.onItemLongClick()")).start();
        }
        // The long press is consumed even when enterOnce() refused entry.
        return true;
    }

    private void reenableItemLongClick() {
        onResult();
    }

    private void deleteIngredient(int productId) {
        // Only a YES answer deletes; any other answer leaves the database and list unchanged.
        if (AppContext.getAlertService().askQuestion(this, R.string.alertUi_question, R.string.lt_list_ing_deleteQuestion, false) == AlertService.DialogResult.YES) {
            try {
                TAppAndroPos.getInstance().getDatabase2().deleteIngredients(productId, 1);
                // The reload is posted to the UI thread because it changes the adapter, which
                // Android only allows there.
                runOnUiThread(this::reloadList);
            } catch (DatabaseException dbex) {
                AppContext.getAlertService().showException(this, getString(R.string.app_err_DatabaseError), dbex.getMessage(), dbex);
            }
        }
    }

    private void reloadList() {
        applySelection(readSelection(), -1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Standardowa obsługa zdarzenia w klasie bazowej

        super.onActivityResult(requestCode, resultCode, data);

        // A potem dodatkowa obsługa tylko dla fragmentów

        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        // Each fragment attached to the support fragment manager, including dialogs shown through
        // it, receives the same result after the base class handles it.
        for (Fragment childFragment : fragmentList) {
            childFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBtnAdd(View v) {

        if (enterOnce()) {
            new Handler(Looper.getMainLooper()).postDelayed(this::reenableAddButton, 1000);
            IngredientFormulaDialog dial = new IngredientFormulaDialog();
            // Passes 0 instead of a selected row's product id, unlike onItemClick.
            dial.setFormula(0, TAppAndroPos.getInstance().getDatabase2(),this);
            dial.show(this.getSupportFragmentManager(), "");
        }
    }

    private void reenableAddButton() {
        onResult();
    }


    /**
     * Przedział pozycji dla modelu listy.
     */
    private class IngredientAdapter extends ArrayAdapter<IngredientItem> {
        /**
         * Kontekst, używany do uzyskania normalnego inflatera widoków typu layout przy tworzeniu widoków pozycji.
         */
        private final Context context;
        /**
         * Identyfikator layoutu wiersza
         */
        private final int layoutId;

        private IngredientAdapter(Context context, int layoutId) {
            super(context, layoutId);
            this.context = context;
            this.layoutId = layoutId;
        }

        void setItems(ArrayList<IngredientItem> itemList) {

            // Replaces rather than merges: the old rows are cleared first, so an empty list leaves
            // the view empty and shows the empty view.
            clear();
            for (IngredientItem ctItem : itemList) {
                add(ctItem);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row view is reused, so every text field must be set on each call or stale
            // text from another row would remain.
            View rowView = convertView;

            // Utwórz layout dla tego elementu listy

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(layoutId, parent, false);
            }

            // Wypełnij polami controlki w elemencie listy, ale tylko, jeśli element istnieje

            TextView tvBarcode = rowView.findViewById(R.id.row_il_tvProductBarcode);
            TextView tvName = rowView.findViewById(R.id.row_il_tvProductName);
            TextView tvIngredients = rowView.findViewById(R.id.row_il_tvIngredients);
            IngredientItem ctItem = getItem(position);
            String strIngredients = "";

            if (ctItem != null) {
                tvBarcode.setText(ctItem.barcode);
                tvName.setText(ctItem.productName);
                strIngredients = ctItem.ingredientsText;
            } else {
                tvBarcode.setText("");
                tvName.setText("");
            }
            tvIngredients.setText(strIngredients);

            return rowView;
        }
    }

    private ArrayList<IngredientItem> buildItems(PosDatabase db, ItemList itemList) {
        ArrayList<IngredientItem> itemArrayList = new ArrayList<>();
        List<Ingredient> ingredients = itemList.getItems();
        int i = 0;
        // Groups adjacent rows by packet id, so the list must arrive with each product's rows
        // together. Example: packet ids [5, 5, 7] give i=0, j=2 for product 5, then i=2, j=3 for
        // product 7. Non-adjacent repeats such as [5, 7, 5] yield two separate rows for product 5.
        while (i < ingredients.size()) {
            int productIdFilter = ingredients.get(i).getPacketId();
            int j = i;
            while ((j < ingredients.size()) && (ingredients.get(j).getPacketId() == productIdFilter)) {
                ++j;
            }
            IngredientItem receptItem = buildItem( db, productIdFilter, ingredients, i, j );
            // A product that could not be read is skipped, so the list may hold fewer rows than
            // there are groups.
            if (receptItem != null) {
                itemArrayList.add(receptItem);
            }
            i = j;
        }
        return itemArrayList;
    }

    private IngredientItem buildItem(PosDatabase db, int productIdFilter, List<Ingredient> ingredients, int fromIdx, int toIdx) {
        try {
            // Any exception here, including a null product causing a NullPointerException, is
            // logged, and the product is left out of the list.
            Product product = db.getProduct(productIdFilter);

            String barcode = product.getDefaultBarcode();
            String productName = product.getName();
            String ingredientsText = buildIngredientsText( db, product, ingredients, fromIdx, toIdx );

            return new IngredientItem(productIdFilter, barcode, productName, ingredientsText);
        } catch (Exception e) {
            AppContext.getLogger().logWithCause(Level.SEVERE, "Nie udało się odczytać produktu receptury o ProductId=" + productIdFilter, e);
            return null;
        }
    }

    private String buildIngredientsText(PosDatabase db, Product product, List<Ingredient> ingredients, int fromIdx, int toIdx) {
        StringBuilder ingredientsText = new StringBuilder();
        // Covers the half-open range [fromIdx, toIdx), that is, exactly the rows of one group.
        for (int i = fromIdx; i < toIdx; i++) {
            Ingredient ingredient = ingredients.get(i);
            try {
                Product ingredientProduct = ingredient.getIngredient(db);
                appendLine(ingredientsText, formatLine(ingredient.getQuantity(), ingredientProduct.getName()));

                Product packaging = findPackaging(db, ingredientProduct);
                if (packaging != null) {
                    // The packaging line uses the same quantity as the ingredient and is indented
                    // by two spaces to sit under it.
                    appendLine(ingredientsText, "  " +formatLine(ingredient.getQuantity(), packaging.getName()));
                }
            } catch (Exception e) {
                // A failure on one ingredient drops only that ingredient's lines; the others are
                // still listed, and the text may end up empty.
                AppContext.getLogger().logWithCause(Level.SEVERE, "Nie udało się odczytać składnika receptury dla ProductId=" + product.getProductId() + ", IngredientId=" + ingredient.getIngredientId(), e);
            }
        }
        return ingredientsText.toString();
    }

    private String formatLine(Decimal quantity, String productName) {
        return formatUnit(quantity)+" x "+productName;
    }

    private String formatUnit(Decimal quantity) {
        // Every quantity is formatted with three digits, so all lines in the list look the same.
        return quantity.formatWithDigits(3);
    }

    private Product findPackaging(PosDatabase db, Product product) {
        try {
            // A direct package id above zero wins. If that lookup returns null, null is returned
            // without trying the packaging list.
            if (product.getPackageId() > 0) {
                return db.getProduct(product.getPackageId());
            }
            for (ProductPackage item : product.loadPackaging(db).getItems()) {
                Product pack = db.getProduct(item.getPackageId());
                // The first packaging entry whose product lookup is non-null is used; entries
                // after it are ignored.
                if (pack != null) {
                    return pack;
                }
            }
        } catch (Exception e) {
            AppContext.getLogger().logWithCause(Level.SEVERE, "Nie udało się odczytać opakowania dowiązanego dla towaru \"" + product.getName() + "\".", e);
        }
        return null;
    }

    private void appendLine(StringBuilder sb, String line) {
        // A newline goes in only between lines, so the text has no leading or trailing newline.
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(line);
    }

    /**
     * One list row: a product and the precomputed multi-line text of its ingredients, built once
     * per reload rather than in getView.
     */
    private static class IngredientItem {
        private final int productId;
        private final String barcode;
        private final String productName;
        private final String ingredientsText;

        private IngredientItem(int productId, String barcode, String productName, String ingredientsText) {
            this.productId = productId;
            this.barcode = barcode;
            this.productName = productName;
            this.ingredientsText = ingredientsText;
        }
    }

}

/*
 * Edits a product's formula: one main product and a list of ingredients with quantities. The
 * caller must call setFormula before the dialog is created, because onCreateDialog fills both
 * lists from the loaded formula and the database. Picking a main product or adding an ingredient
 * opens ActivityProductsList for a result, and pendingAction records which of the two is waiting.
 * The result either replaces the main product or asks for a quantity through NumpadDialog. Edits
 * change the formula and the ingredient adapter together, and onOk writes the formula to the
 * database off the main thread, then refreshes the completion listener and closes.
 */
package app.dialog.formula;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import decimal.Amounts;
import decimal.Decimal;

import app.db.DatabaseException;
import app.db.PosDatabase;

import app.catalog.Ingredient;
import app.catalog.ItemList;
import app.catalog.Product;

import app.fileselect.IconItem;
import app.fileselect.IconItemAdapter;
import app.fileselect.SelectionDialogFragment;

import app.util.AndroidUtils;
import app.util.ResourceProvider;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.activities.NumpadDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.ui.AppContext;

/**
 * Android-owy dialog definiowania receptury
 */
public class IngredientFormulaDialog extends MemDialogBase {

    /**
     * A value of 0 or less means no main product is chosen yet, and updateButtons then keeps
     * ingredient adding and OK disabled.
     */
    private int mainProductId = 0;
    private PosDatabase database = null;
    /**
     * Holds the same Ingredient instances as ingredientAdapter, so a change made in place to one
     * ingredient shows in both.
     */
    private ItemList formula = null;

    private MainProductAdapter mainProductAdapter = null;
    private IngredientAdapter ingredientAdapter = null;
    private ListView lvMainProduct = null;
    private ListView lvIngredients = null;
    private Button btnAddMainProduct = null;
    private Button btnAddIngredient = null;
    private Button btnOk = null;

    // Akcja wykonywana po powrocie z ActivityProductsList
    private int pendingAction = 0;
    /**
     * Values for pendingAction. SELECT_MAIN sends the chosen product to setMainProduct, and
     * ADD_INGREDIENT keeps it in pendingProduct and asks for a quantity.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_SELECT_MAIN = 1;
    private static final int ACTION_ADD_INGREDIENT = 2;

    /**
     * Request code sent with the product list intent; onActivityResult ignores results that carry
     * any other code.
     */
    private static final int REQUEST_PRODUCT_LIST = 5001;

    /**
     * Set in onCreateDialog. When true, choosing the main product and editing ingredients are
     * blocked, and the add and OK buttons stay disabled.
     */
    private boolean readOnly = false;

    // Tymczasowe przechowanie produktu wybranego w trybie dodawania skladnika
    // (uzywane po powrocie z listy produktow -> wpisaniu ilosci)
    private Product pendingProduct = null;

    @Override
    protected int getLayoutId() {
        return R.attr.alt_dialog_mem_ingredientformula;
    }

    @Override
    protected String getTitle() {
        return "";
    }

    @Override
    protected void onOk() {
        // On the main thread the method starts itself again on a new thread and returns, so the
        // database calls below never run on the UI thread; the second call fails this check and
        // does the work.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            new Thread(this::onOk).start();
            return;
        }

        try {
            // Zapis receptury: usuniecie starych wierszy, potem wstawienie biezacych
            database.deleteIngredients(mainProductId, 1);
            // After the stored rows for mainProductId are deleted, each ingredient of the edited
            // list is passed to countByCategory with true.
            for (Ingredient ingredient : formula.getItems()) {
                database.countByCategory(ingredient, true);
            }
            // Notifying and closing touch the UI, so they are posted back to the main thread, and
            // only after every database call has returned without error.
            AndroidUtils.runOnMainThread(this::finishSaving);
        } catch (DatabaseException e) {
            // A database failure stops the loop, and finishSaving is not run, so the dialog stays
            // open.
            AppContext.getDialogs().showError(getActivity(),
                    getString(R.string.app_err_DatabaseError), e.getMessage(), e);
        }
    }

    private void finishSaving() {
        // completionListener is set in setFormula and may be null, in which case the dialog is
        // only closed.
        if (completionListener != null)
            completionListener.refresh();
        dismiss();
    }

    // =====================================================================
    // Adapter produktu glownego
    // =====================================================================
    private class MainProductAdapter extends ArrayAdapter<Product> {
        private final LayoutInflater inflater = LayoutInflater.from(getActivity());

        private MainProductAdapter() {
            super(IngredientFormulaDialog.this.getActivity(),
                    AndroidUtils.resolveThemeAttr(IngredientFormulaDialog.this.getActivity().getTheme(), R.attr.alt_rowlayout_ifp_line));
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled convertView is reused as is; only a null one is inflated, from the layout
            // that the theme attribute resolves to.
            if (convertView == null) {
                convertView = inflater.inflate(
                        AndroidUtils.resolveThemeAttr(IngredientFormulaDialog.this.getActivity().getTheme(), R.attr.alt_rowlayout_ifp_line), parent, false);
            }
            // A null item leaves all three fields blank, and the price is price1 formatted with
            // two decimals.
            Product product = getItem(position);
            ((TextView) convertView.findViewById(R.id.row_ifp_tvCode)).setText((product != null) ? product.getDefaultBarcode() : "");
            ((TextView) convertView.findViewById(R.id.row_ifp_tvName)).setText((product != null) ? product.getName() : "");
            ((TextView) convertView.findViewById(R.id.row_ifp_tvPrice)).setText((product != null) ? product.getPrice1().format("0.00") : "");
            return convertView;
        }
    }

    // =====================================================================
    // Adapter skladnikow
    // =====================================================================
    private class IngredientAdapter extends ArrayAdapter<Ingredient> {
        private final LayoutInflater inflater = LayoutInflater.from(getActivity());

        private IngredientAdapter() {
            super(IngredientFormulaDialog.this.getActivity(),
                    AndroidUtils.resolveThemeAttr(IngredientFormulaDialog.this.getActivity().getTheme(), R.attr.alt_rowlayout_ifi_line));
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(
                        AndroidUtils.resolveThemeAttr(IngredientFormulaDialog.this.getActivity().getTheme(), R.attr.alt_rowlayout_ifi_line),parent, false);
            }
            Ingredient ingredient = getItem(position);
            if (ingredient != null) {
                Product product = null;
                try {
                    // The product is read from the database each time a row is drawn. Any
                    // exception is swallowed and leaves code, name and price blank, while the
                    // quantity, held on the ingredient itself, is still shown with three decimals.
                    product = ingredient.getIngredient(database);
                } catch (Exception e) {
                }

                //Kod
                ((TextView) convertView.findViewById(R.id.row_ifi_tvCode))
                        .setText((product != null) ? product.getDefaultBarcode() : "");

                //Qty
                ((TextView) convertView.findViewById(R.id.row_ifi_tvQuantity))
                        .setText(ingredient.getQuantity().formatWithDigits(3));

                //Name
                ((TextView) convertView.findViewById(R.id.row_ifi_tvName))
                        .setText((product != null) ? product.getName() : "");

                //Price
                ((TextView) convertView.findViewById(R.id.row_ifi_tvPrice))
                        .setText((product != null) ? product.getPrice1().format("0.00") : "");
            }
            return convertView;
        }
    }

    // =====================================================================
    // Obsluga dodawania produktu glownego
    // =====================================================================
    private void onAddMainProductClick(View v) {
        chooseMainProductIfAllowed();
    }

    /**
     * Opens the product list for a new ingredient: ACTION_ADD_INGREDIENT routes the result to
     * askIngredientQuantity. It has no readOnly check of its own, and in read-only mode only the
     * disabled btnAddIngredient keeps it from running.
     */
    private void chooseMainProduct() {
        pendingAction = ACTION_ADD_INGREDIENT;
        Intent intent = new Intent(getActivity(), ActivityProductsList.class);
        intent.putExtra("SelectAction", 1);
        getActivity().startActivityForResult(intent, REQUEST_PRODUCT_LIST);
    }

    /**
     * Reached from both the add button and a click on the main product row, and it returns before
     * opening the list in read-only mode.
     */
    private void chooseMainProductIfAllowed() {
        if (readOnly) return;
        pendingAction = ACTION_SELECT_MAIN;
        Intent intent = new Intent(getActivity(), ActivityProductsList.class);
        intent.putExtra("SelectAction", 1);
        getActivity().startActivityForResult(intent, REQUEST_PRODUCT_LIST);
    }

    private void setMainProduct(Product product) {
        int newId = product.getProductId();
        // Picking the current main product again skips the checks and only redraws.
        if (newId != mainProductId) {
            try {
                ItemList existing = database.getIngredients(newId, 1, true);
                // A product that already has a stored formula is refused with an info message, and
                // the current main product is kept.
                if (existing.size() != 0) {
                    AppContext.getDialogs().showInfo(getActivity(), R.string.lt_dialog_mem_if_anotherFormulaExists);
                    return;
                }
            } catch (DatabaseException e) {
                // A read failure is logged and also leaves the main product unchanged.
                AppContext.getLogger().log(java.util.logging.Level.SEVERE,
                        "Nie udało się odczytać produktu głównego productId=" + newId, e);
                return;
            }
            mainProductId = newId;
            // Ingredients already entered are moved to the new main product, so switching the main
            // product keeps the list.
            for (Ingredient ing : formula.getItems())
                ing.setPacketId(newId);
        }

        // All three steps are needed, because the main row, the ingredient rows and the button
        // states each depend on mainProductId.
        refreshMainProduct();
        refreshIngredients();
        updateButtons();
    }

    // =====================================================================
    // Obsluga dodawania skladnika
    // =====================================================================
    private void onAddIngredientClick(View v) {
        chooseMainProduct();
    }

    private void askIngredientQuantity() {
        NumpadDialog.NumpadListener listener = new NumpadDialog.NumpadListener() {
            @Override
            public void onValueChanged(String newValue) {
                // No-Op
            }

            @Override
            public void onConfirm(Decimal quantity, String customPrice, String customPriceDesc) {

                // Only a positive quantity adds the product and clears pendingProduct. Zero or a
                // negative value is ignored and leaves pendingProduct set, and a cancel clears it.
                if (quantity.isPositive()) {
                    if (pendingProduct != null) {
                        addIngredient(pendingProduct, quantity);
                    }
                    pendingProduct = null;
                }
            }

            @Override
            public void onCancel2() {
                pendingProduct = null;
            }
        };

        // The numpad opens with 1.000 as the starting quantity.
        new NumpadDialog(
                getString(R.string.lt_dialog_mem_if_quantityTitle),
                getString(R.string.lt_dialog_mem_if_quantityDesc),
                3,
                false,
                "1.000",
                true,
                false,
                false,
                true,
                listener,
                false)
                .show(getFragmentManager(), "");
    }

    private void addIngredient(Product product, Decimal quantity) {
        // The new ingredient belongs to the current mainProductId, with Amounts.ZERO and an empty
        // string. A main product must exist first, which updateButtons enforces by disabling the
        // add button.
        Ingredient ingredient = new Ingredient(mainProductId, product.getProductId(), quantity, Amounts.ZERO, "", true);
        // It goes into both formula and the adapter, because the adapter keeps its own list and
        // refreshIngredients rebuilds it only from formula.
        formula.add(ingredient);
        ingredientAdapter.add(ingredient);
        ingredientAdapter.notifyDataSetChanged();
        updateButtons();
    }

    // =====================================================================
    // Klikniecia na wiersze list
    // =====================================================================
    private void onMainProductItemClick(AdapterView<?> parent, View view, int position, long id) {
        chooseMainProductIfAllowed();
    }

    private void onIngredientItemClick(AdapterView<?> parent, View view, int position, long id) {
        onIngredientSelected(position);
    }

    private void onIngredientSelected(int position) {
        if (readOnly)
            return;

        Ingredient ingredient = ingredientAdapter.getItem(position);
        if (ingredient == null)
            return;

        // isSingleClick is inherited, and the action menu is shown only when it returns true.
        if (isSingleClick()) {

            // One second later reopenListDelayed calls onResult, whatever the user does in the
            // menu.
            new Handler(Looper.getMainLooper()).postDelayed(this::reopenListDelayed, 1000L);

            TypedArray actionIcons = getActivity().getTheme().obtainStyledAttributes(new int[]{
                    R.attr.icon_stornobylist_dlg,
                    R.attr.icon_quantity_dlg,
            });

            // Menu order matters: index 0 removes the ingredient and index 1 changes its quantity,
            // matching the pos checks in onItemChosen.
            java.util.List<IconItem> actions = new java.util.ArrayList<>();
            actions.add(new IconItem(actionIcons.getResourceId(0, 0), R.string.lt_dialog_mem_if_removeIngredient));
            actions.add(new IconItem(actionIcons.getResourceId(1, 1), R.string.lt_dialog_mem_if_changeQuantity));
            actionIcons.recycle();

            // If the product can't be read, the menu title stays empty.
            String productName = "";
            try {
                productName = ingredient.getIngredient(database).getName();
            } catch (Exception e) {
            }

            int rowLayoutId = AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big);
            SelectionDialogFragment dialog = new SelectionDialogFragment(
                    productName, false,
                    new IconItemAdapter(getActivity(), rowLayoutId, actions.toArray(new IconItem[0])),
                    new SelectionDialogFragment.SelectionListener() {

                        @Override
                        public boolean onItemChosen(String tag, AdapterView<?> adapterView, View view, int pos, long id) {
                            if (pos == 0) {
                                removeIngredient(ingredient);
                            } else if (pos == 1) {
                                showQuantityChange(ingredient);
                            }
                            return true;
                        }

                        @Override
                        public void onCancelled(String tag) {
                        }
                    }, true);

            dialog.show(getFragmentManager(), "");
        }
    }

    private void reopenListDelayed() {
        onResult();
    }

    private void removeIngredient(Ingredient ingredient) {
        // The ingredient leaves the formula and the adapter together. An emptied list makes
        // updateButtons disable OK.
        formula.getItems().remove(ingredient);
        ingredientAdapter.remove(ingredient);
        ingredientAdapter.notifyDataSetChanged();
        updateButtons();
    }

    private void showQuantityChange(Ingredient ingredient) {
        NumpadDialog.NumpadListener listener = new NumpadDialog.NumpadListener() {
            @Override
            public void onValueChanged(String newValue) {
                // No-Op
            }

            @Override
            public void onConfirm(Decimal quantity, String customPrice, String customPriceDesc) {

                // The ingredient object is shared by formula and adapter, so setting it in place
                // and redrawing updates both. A value that is not positive leaves the quantity
                // unchanged.
                if (quantity.isPositive()) {
                    ingredient.setQuantity(quantity);
                    ingredientAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancel2() {
            }
        };

        // Opens prefilled with the current quantity at three decimals.
        NumpadDialog numpad = new NumpadDialog(
                getString(R.string.lt_dialog_mem_if_changeQuantity),
                getString(R.string.lt_dialog_mem_if_quantityDesc),
                3,
                false,
                ingredient.getQuantity().formatWithDigits(3),
                true,
                false,
                false,
                true,
                listener,
                false);

        numpad.show(getFragmentManager(), "");
    }

    // =====================================================================
    // Odbior wyniku z ActivityProductsList
    // =====================================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another code or a non-OK result code are ignored and leave pendingAction
        // unchanged; both choose methods set it again before the list opens.
        if (requestCode == REQUEST_PRODUCT_LIST && resultCode == Activity.RESULT_OK) {
            try {
                // The id comes back as a string extra, and a parse failure, a database failure or
                // missing data are all reported as a database error.
                int productId = Integer.parseInt(data.getStringExtra("ProductId"));
                Product product = database.getProduct(productId);

                if (pendingAction == ACTION_SELECT_MAIN) {
                    setMainProduct(product);
                } else if (pendingAction == ACTION_ADD_INGREDIENT) {
                    pendingProduct = product;
                    askIngredientQuantity();
                }
            } catch (Exception e) {
                AppContext.getDialogs().showError(getActivity(), getString(R.string.app_err_DatabaseError), e.getMessage(), e);
            }
            // Reset after each OK result, so a later result can't reuse the previous action.
            pendingAction = ACTION_NONE;
        }
    }

    // =====================================================================
    // Konstruktor
    // =====================================================================
    public IngredientFormulaDialog() {
        setFullHeight(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base dialog is built first, and only then is contentView searched for the lists and
        // buttons below.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        lvMainProduct = (ListView) contentView.findViewById(R.id.lt_dialog_mem_if_lvMainProduct);
        mainProductAdapter = new MainProductAdapter();
        lvMainProduct.setAdapter(mainProductAdapter);
        lvMainProduct.setEmptyView(contentView.findViewById(R.id.lt_dialog_mem_if_empty1));
        lvMainProduct.setOnItemClickListener((parent, view, position, id) -> onMainProductItemClick(parent, view, position, id));

        lvIngredients = (ListView) contentView.findViewById(R.id.lt_dialog_mem_if_lvIngredients);
        ingredientAdapter = new IngredientAdapter();
        lvIngredients.setAdapter(ingredientAdapter);
        lvIngredients.setEmptyView(contentView.findViewById(R.id.lt_dialog_mem_if_empty2));
        lvIngredients.setOnItemClickListener((parent, view, position, id) -> onIngredientItemClick(parent, view, position, id));

        btnAddMainProduct = (Button) contentView.findViewById(R.id.dlg_if_btnAddMainProduct);
        btnAddMainProduct.setOnClickListener(v -> onAddMainProductClick(v));

        btnAddIngredient = (Button) contentView.findViewById(R.id.dlg_if_btnAddIngredient);
        btnAddIngredient.setOnClickListener(v -> onAddIngredientClick(v));

        // No click listener is set on btnOk here. updateButtons only enables or disables it, and
        // checks it for null first.
        btnOk = (Button) contentView.findViewById(R.id.dlg_mem_btnOk);

        TAppAndroPos app = TAppAndroPos.getInstance();
        // The dialog is read-only when the main screen isn't shown and an exchange is needed.
        readOnly = !app.isMainShown() && app.isExchangeNeeded();
        if (readOnly) {
            btnAddMainProduct.setEnabled(false);
        }

        // These calls depend on setFormula having run: refreshMainProduct reads from database and
        // refreshIngredients iterates formula.
        refreshMainProduct();
        refreshIngredients();

        updateButtons();

        return dialog;
    }

    // =====================================================================
    // Pomocnicze
    // =====================================================================
    public void setFormula(int productId, PosDatabase database, ResourceProvider completionListener) {
        this.mainProductId = productId;
        this.database = database;
        this.completionListener = completionListener;
        try {
            // A positive productId loads that product's stored formula. For any other id, or if
            // loading throws, an empty list is used, so formula is not null after this call.
            formula = (productId > 0) ? database.getIngredients(productId, 1, true) : new ItemList();
        } catch (Exception e) {
            formula = new ItemList();
        }
    }

    private void refreshIngredients() {
        // Rebuilds the adapter from formula and is used whenever the whole list may have changed.
        ingredientAdapter.clear();
        for (Ingredient ingredient : formula.getItems())
            ingredientAdapter.add(ingredient);
        ingredientAdapter.notifyDataSetChanged();
    }

    private void refreshMainProduct() {
        mainProductAdapter.clear();
        // The adapter holds at most one row. A read failure is logged and leaves it empty, so the
        // empty view shows.
        if (mainProductId > 0) {
            try {
                mainProductAdapter.add(database.getProduct(mainProductId));
            } catch (DatabaseException e) {
                AppContext.getLogger().log(java.util.logging.Level.SEVERE,
                        "Nie udało się odczytać produktu głównego productId=" + mainProductId, e);
            }
        }
        mainProductAdapter.notifyDataSetChanged();
    }

    private void updateButtons() {
        // Adding needs a main product, and OK also needs at least one ingredient. For example,
        // mainProductId 12 with an empty list enables add but not OK, and read-only disables both.
        boolean canChooseIngredient = mainProductId > 0;
        boolean canOk = canChooseIngredient && (formula.getItems().size() > 0);
        btnAddIngredient.setEnabled(!readOnly && canChooseIngredient);
        if (btnOk != null)
            btnOk.setEnabled(!readOnly && canOk);
    }
}

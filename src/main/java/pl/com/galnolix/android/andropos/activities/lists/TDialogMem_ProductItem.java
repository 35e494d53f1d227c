/*
 * Edits one product record in a dialog. setSource supplies the product and the data store;
 * onCreateDialog binds the views, loads groups, VAT rates and units from the store, and copies the
 * product into the fields through fillFields. Only after that does it attach the change listeners,
 * so the loaded values do not count as edits. Focus listeners normalise prices and barcodes as the
 * user leaves a field, and scanned codes arrive through the card-reader listener registered in L.
 * Saving runs through applyWindowFlags: after an access check, saveFields writes the views back
 * into the product, checkDuplicates rejects clashing barcodes or names, and then the product is
 * stored and the caller's view refreshed.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.common.utils.NumberUtils;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.melvilix.TDialogMem_MelviLix;
import pl.com.galnolix.android.andropos.commonui.DialogCancelEvent;
import pl.com.galnolix.android.andropos.commonui.DialogEventListener;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.application.UiPreferences;
import pl.com.galnolix.android.commonui.seldial.AbstractFileSelectionListener;
import pl.com.galnolix.android.commonui.seldial.FileBrowser;
import pl.com.galnolix.android.commonui.seldial.ImageFileFilter;
import pl.com.galnolix.android.commonui.seldial.TDialogSelection;
import pl.com.galnolix.android.db.BarcodeFormatStore;
import app.db.DatabaseException;
import pl.com.galnolix.android.db.ProductDatabase;
import pl.com.galnolix.android.db.ProductNotFoundException;
import pl.com.galnolix.android.db.utils.NameNormalizer;
import pl.com.galnolix.android.db.model.Assortment;
import pl.com.galnolix.android.db.model.AssortmentRepository;
import pl.com.galnolix.android.db.model.ItemBarcodeSet;
import pl.com.galnolix.android.db.model.PriceCodeRule;
import pl.com.galnolix.android.db.model.PriceModifyLevel;
import app.catalog.Product;
import app.catalog.ProductType;
import pl.com.galnolix.android.db.model.Unit;
import pl.com.galnolix.android.db.model.UnitRepository;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.db.model.ValidationField;
import app.catalog.VatRate;
import app.catalog.VatRateList;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.android.permissions.ActionCallback;
import pl.com.galnolix.android.permissions.ScreenType;
import pl.com.galnolix.android.ui.ChangeListener2;
import app.util.ResultCallback;
import pl.com.galnolix.android.ui.ViewUtils;
import pl.com.galnolix.math.amount.Amount;
import decimal.Amounts;
import pl.com.galnolix.scanner.CardListener;
import pl.com.galnolix.scanner.CardReader;

/**
 * Serves as its own DialogEventListener and CardListener. setSource must be called before the
 * dialog is created, because onCreateDialog reads productItem's id and type while building the
 * spinners.
 */
public class TDialogMem_ProductItem extends TDialogMem_Base implements DialogEventListener, CardListener {

    /**
     * The product being edited. saveFields writes the views straight into this object, so a save
     * that later fails the duplicate check still leaves the typed values in it.
     */
    private Product productItem = null;
    /**
     * Store used for reference lists, barcode generation, price-code rules, package lookups, the
     * duplicate check and the final save; set by setSource.
     */
    private BarcodeFormatStore dataSource = null;
    private AssortmentRepository productGroups = null;
    /**
     * Enabled VAT rates in spinner order: position i of vatRateSpinner maps to vatRates.get(i),
     * both when fillFields selects a rate and when saveFields reads one back.
     */
    private List<VatRate> vatRates = new ArrayList<>();
    /**
     * Units loaded in onCreateDialog; stays null if loading fails, and saveFields then refuses to
     * save.
     */
    private UnitRepository unitNames = null;

    private TextView nameView = null;
    private TextView codeView = null;
    private TextView price1View = null;
    private TextView price2View = null;
    private TextView price3View = null;
    private TextView price4View = null;
    private TextView packageNameView = null;
    private TextView description1View = null;
    private TextView description2View = null;
    private TextView description3View = null;
    private TextView description4View = null;
    private TextView description5View = null;
    private TextView pkwiuView = null;
    private Spinner gtuSpinner = null;
    private TextView soldAmountView = null;
    private TextView soldValueView = null;
    private TextView stockAmountView = null;
    private TextView gastroCommentsView = null;

    private CheckBox favoriteBox = null;
    private CheckBox isExisableBox = null;
    private CheckBox splitPaymentBox = null;

    private Spinner productTypeSpinner = null;
    private Spinner priceModifyLevelSpinner = null;
    private Spinner productGroupSpinner = null;
    private Spinner vatRateSpinner = null;
    private Spinner unitNameSpinner = null;
    private Spinner precissionSpinner = null;

    private ImageView productImage = null;
    private LinearLayout linkedPackageLayout = null;
    private Button melviLixButton = null;
    /**
     * Box i stands for kitchen printer number i+1, so printer 3 is box index 2; all ten are looked
     * up in onCreateDialog and read back in saveFields.
     */
    private CheckBox[] kitchenPrinterBoxes = new CheckBox[10];
    private CheckBox dishByWeightBox = null;
    /**
     * When true, applyWindowFlags saves without the permission check; set only by
     * showBlurredBackground.
     */
    private boolean editConfirmed = false;

    /**
     * Working set of extra barcodes, filled in fillFields, edited by the additional-barcodes
     * dialog and handed to the product in saveFields.
     */
    private ItemBarcodeSet additionalBarcodes = null;

    /**
     * Click counter behind isFirstClick; only the first click after a reset returns true.
     */
    private int clickCount2 = 0;
    /**
     * Listener given to the constructor and notified from m() with a DialogCancelEvent.
     */
    private DialogInterface.OnCancelListener cancelListener8 = null;
    /**
     * Set once the set editor has been opened; while it is non-null, onActivityResult forwards
     * results to it instead of handling a package pick.
     */
    private TDialogMem_Base melviLixDialog = null;

    /**
     * Keeps the cancel listener that m() will notify later.
     */
    public TDialogMem_ProductItem(DialogInterface.OnCancelListener onCancelListener) {
        super();
        l(true);
        cancelListener8 = onCancelListener;
    }

    /**
     * Zero prices show as an empty field, so unused price levels stay blank in fillFields and
     * after focus loss; other values use the 0.00 pattern.
     */
    private String formatPrice(Amount price) {
        String ret;
        if (price.isZero()) {
            ret = "";
        } else {
            ret = price.format("0.00");
        }
        return ret;
    }

    /**
     * Builds a message from the bad-field text followed by the quoted field label. With a cause,
     * the exception carries that cause; without one, it carries errField's code, which
     * applyWindowFlags uses to choose the view to focus.
     */
    private void throwFieldError(int errMsgId, ValidationField errField, Throwable e) throws ValidationException {
        String msg = getString(R.string.lt_dialog_mem_badFieldValue) + " \"" + getString(errMsgId) + "\"";
         if (e != null) {
            throw new ValidationException(msg, e);
        } else {
             throw new ValidationException(msg, errField.getCode());
         }
    }

    /**
     * Does nothing unless the EAN checksum check is enabled and the text is 8 or 13 characters
     * long. The fix helper returns the code with a recomputed check digit. When that differs from
     * the input, the corrected code is written into codeView and a warning shows the entered code
     * and the expected last digit: index 12 for EAN-13, index 7 for EAN-8.
     */
    private void checkEan(TextView valueView) {
        if (!TAppAndroPos.getInstance().isEanChecksumCheckEnabled()) {
            return;
        }

        String eanCode = valueView.getText().toString();

        if (eanCode.length() == 13) {
            // EAN-13
            String t = NumberUtils.fixEan13Checksum(eanCode);
            // An unchanged result means the check digit was already right, so no warning is shown.
            if (t.equals(eanCode)) {
                return;
            }
            codeView.setText(t);
            String name = String.format(getString(R.string.lt_dialog_mem_pi_badEANChecksum), eanCode, t.charAt(12));
            AppServices.getAlerts().showWarning(u(), "", name);
        } else if (eanCode.length() == 8) {
            // EAN-8
            String t = NumberUtils.fixEan8Checksum(eanCode);
            if (t.equals(eanCode)) {
                return;
            }
            codeView.setText(t);
            String name = String.format(getString(R.string.lt_dialog_mem_pi_badEANChecksum), eanCode, t.charAt(7));
            AppServices.getAlerts().showWarning(u(), "", name);
        }
    }

    /**
     * For the set type v06_MELVILIX, shows the gastro-parameter panel and hides the price, VAT,
     * PKWiU, type, description and other panels; every other type gets the reverse. Called from
     * fillFields and whenever the type spinner changes.
     */
    private void applyProductType(ProductType productType) {
        if (productType == ProductType.v06_MELVILIX) {
            contentView.findViewById(R.id.lt_dlg_pi_ltGastroParams).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.lt_dlg_pi_ltPrices).setVisibility(View.GONE);
            contentView.findViewById(R.id.lt_dlg_pi_ltSpinners2).setVisibility(View.GONE);
            contentView.findViewById(R.id.lt_dlg_pi_ltPrecission).setVisibility(View.GONE);
            contentView.findViewById(R.id.lt_dlg_pi_ltLinkedPackage).setVisibility(View.GONE);
            contentView.findViewById(R.id.lt_dlg_pi_ltDescriptions).setVisibility(View.GONE);
            contentView.findViewById(R.id.lt_dlg_pi_ltTotalizers).setVisibility(View.GONE);
            contentView.findViewById(R.id.lt_dlg_pi_cbIsExisable).setVisibility(View.GONE);
            contentView.findViewById(R.id.lt_dlg_pi_ltPkwiu).setVisibility(View.GONE);
            contentView.findViewById(R.id.lt_dlg_pi_ltVatRate).setVisibility(View.GONE);
            contentView.findViewById(R.id.lt_dlg_pi_ltProductType).setVisibility(View.GONE);
        }
        else {
            contentView.findViewById(R.id.lt_dlg_pi_ltGastroParams).setVisibility(View.GONE);
            contentView.findViewById(R.id.lt_dlg_pi_ltPrices).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.lt_dlg_pi_ltSpinners2).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.lt_dlg_pi_ltPrecission).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.lt_dlg_pi_ltLinkedPackage).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.lt_dlg_pi_ltDescriptions).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.lt_dlg_pi_ltTotalizers).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.lt_dlg_pi_cbIsExisable).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.lt_dlg_pi_ltPkwiu).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.lt_dlg_pi_ltVatRate).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.lt_dlg_pi_ltProductType).setVisibility(View.VISIBLE);
        }

        // Opakowanie zwrotne - tylko dla artykułów
        if (productType == ProductType.v00_ARTICLE) {
            // This runs after the block above, so for any non-article type the package row ends up
            // hidden even though the else branch had just made it visible.
            linkedPackageLayout.setVisibility(View.VISIBLE);
        } else {
            linkedPackageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Re-lays out the panels whenever the type changes. The first callback is taken as the initial
     * selection and does not mark the dialog dirty; every later one does.
     */
    protected class ProductTypeSelectedListener implements AdapterView.OnItemSelectedListener {
        private boolean initialized = false;

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long arg3) {
            if (initialized) {
                markDirty();
            } else {
                initialized = true;
            }
            ProductType productType = ProductType.fromIndex(productTypeSpinner.getSelectedItemPosition());
            applyProductType(productType);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * On focus gain, records the field in focusedEditText. On focus loss, it clears
     * focusedEditText, re-parses the text and rewrites it through formatPrice. Unparseable input
     * is treated as zero, so junk and zero both end up as an empty field.
     */
    private class PriceFocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (view instanceof TextView) {
                TextView focusedTextView = (TextView) view;
                if (!hasFocus) {
                    focusedEditText = null;
                    Amount amount;
                    try {
                        amount = Amounts.parse(focusedTextView.getText().toString());
                    } catch (NumberFormatException e) {
                        amount = Amounts.ZERO;
                    }
                    focusedTextView.setText(formatPrice(amount));
                    // Leaving price level 1 copies its value into levels 2, 3 and 4 only where
                    // those are still empty; levels that already hold a value are kept.
                    if (focusedTextView == price1View) {
                        if (price2View.getText().length() == 0) {
                            price2View.setText(formatPrice(amount));
                        }

                        if (price3View.getText().length() == 0) {
                            price3View.setText(formatPrice(amount));
                        }

                        if (price4View.getText().length() == 0) {
                            price4View.setText(formatPrice(amount));
                        }

                    }
                } else {
                    focusedEditText = (EditText) view;
                }
            }
        }
    }

    /**
     * On focus loss, an empty code gets a barcode generated by the store, and a 13-character code
     * is matched against the price-code rules. If a rule applies, the code is replaced by the
     * rule's result. The EAN check runs only when no rule rewrote the code.
     */
    private class CodeFocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                focusedEditText = null;

                boolean priceChanged = false;
                // The text is read once, before any generated barcode is written, so the length
                // tests below work on the text the user left in the field.
                String code = codeView.getText().toString();
                if (code.length() == 0) {
                    try {
                        String generatedCode = dataSource.generateBarcode(6);
                        codeView.setText(generatedCode);
                    } catch (DatabaseException e) {
                        AppServices.getAlerts().showErrorMessage(TDialogMem_ProductItem.this.u(), R.string.app_err_DatabaseError);
                    }
                }

                if (code.length() == 13) {
                    try {
                        // Lookup errors are reported, and the code stays as typed.
                        PriceCodeRule rule = dataSource.getPriceCodeRules(true, true, false).findRule(code);
                        if (rule != null) {
                            codeView.setText(rule.apply(code));
                            priceChanged = true;
                        }
                    } catch (DatabaseException e) {
                        AppServices.getAlerts().showErrorMessage(TDialogMem_ProductItem.this.u(), R.string.app_err_DatabaseError);
                    } catch (Exception e) {
                        AppServices.getAlerts().showErrorMessage(TDialogMem_ProductItem.this.u(), R.string.app_err_UnexpectedError);
                    }
                }

                if (!priceChanged) {
                    checkEan(codeView);
                }
            } else {
                focusedEditText = (EditText) view;
            }
        }
    }

    /**
     * Throws a ValidationException tied to the barcode or name field when another product already
     * uses the barcode or the normalised name. The barcode lookup signals no match by throwing
     * ProductNotFoundException. For names, any match blocks a new product (id <= 0). An existing
     * product passes only if every match is its own id: product 7 with matches [7] passes, but
     * with [7, 12] it fails.
     */
    private void checkDuplicates(ProductDatabase database, Product product) throws DatabaseException, ValidationException {
        // Sprawdź duplikaty kodu.
        try {
            Product duplicate = database.findByBarcode(product.getBarcode(), true,
                    new BarcodeFormatStore.ProductFilter[]{BarcodeFormatStore.ProductFilter.ifName});
            // A barcode hit counts as a duplicate for any new product, or when the hit is a
            // different product than the one being edited.
            if (product.getId().intValue() <= 0 || product.getId().intValue() != duplicate.getId().intValue()) {
                throw new ValidationException
                (
                        getString(R.string.activity_pl_barcodeExists) + ": \"" + duplicate.getName() + "\".",
                        ValidationField.vt0_Barcode.getCode()
                );
            }
        } catch (ProductNotFoundException e) {
            // OK, nie ma duplikatu.
        }

        // Sprawdź duplikaty nazw
        if (!TAppAndroPos.getInstance().isDuplicateNameCheckDisabled()) {
            // Names are compared in their NameNormalizer.normalize form. The check is skipped
            // entirely when duplicate-name checking is disabled in the app settings.
            int[] duplicatedProductIds = database.findIdsBy(BarcodeFormatStore.ProductFilter.ifName, NameNormalizer.normalize(product.getName()));
            if (duplicatedProductIds != null && duplicatedProductIds.length != 0) {
                if (product.getId() <= 0) {
                    // Znaleziono towary o takiej samej nazwie a dodajemy nowy.
                    throw new ValidationException
                    (
                            getString(R.string.activity_pl_nameExists),
                            ValidationField.vt0_Name.getCode()
                    );
                }

                for (int duplicatedProductId : duplicatedProductIds) {
                    if (duplicatedProductId != product.getId()) {
                        throw new ValidationException
                        (
                                getString(R.string.activity_pl_nameExists),
                                ValidationField.vt0_Name.getCode()
                        );
                    }
                }
            }
        }
    }

    /**
     * Clears every earlier card-reader listener and adds this one, so scans reach
     * onBarcodeScanned, then runs the base handling.
     */
    @Override
    public void L() {
        CardReader cr = TAppAndroPos.getInstance().getCardReader();
        cr.clearListeners();
        cr.addListener(this);
        super.L();
    }

    /**
     * Unregisters from the card reader when one exists, then runs the base handling.
     */
    @Override
    public void M() {
        CardReader cr = TAppAndroPos.getInstance().getCardReader();
        if (cr != null) {
            cr.removeListener(this);
        }
        super.M();
    }

    /**
     * Requires setSource first. Binds the views, fills the spinners from the store and calls
     * fillFields. Only afterwards does it attach the text, checkbox and spinner listeners and
     * clear modified, so the loaded values do not mark the product as changed.
     */
    @Override
    public Dialog onCreateDialog(Bundle dumpedState) {
        Dialog dialog = super.onCreateDialog(dumpedState);

        TextChangeListener textChangedListener = new TextChangeListener();
        CheckBoxListener checkBoxListener = new CheckBoxListener();

        nameView = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etName);
        codeView = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etCode);
        price1View = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etPrice1);
        price2View = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etPrice2);
        price3View = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etPrice3);
        price4View = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etPrice4);
        packageNameView = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etPackageName);
        description1View = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etDesc1);
        description2View = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etDesc2);
        description3View = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etDesc3);
        description4View = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etDesc4);
        description5View = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etDesc5);
        pkwiuView = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etPkwiu);
        soldAmountView = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etSoldAmount);
        soldValueView = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etSoldValue);
        stockAmountView = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etStockAmount);
        gastroCommentsView = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etGastroComments);

        favoriteBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbFavorite);
        isExisableBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbIsExisable);
        splitPaymentBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbIsSplitPayment);
        dishByWeightBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbIsDishByWeight);

        productImage = (ImageView) contentView.findViewById(R.id.lt_dlg_pi_imgProductImage);
        ImageButton packageSetButton = (ImageButton) contentView.findViewById(R.id.lt_dlg_pi_btnPackageSet);
        ImageButton packageRemoveButton = (ImageButton) contentView.findViewById(R.id.lt_dlg_pi_btnPackageRemove);
        ImageButton additionalBarcodesButton = (ImageButton) contentView.findViewById(R.id.lt_dlg_pi_btnAdditionalBarcodes);

        linkedPackageLayout = (LinearLayout) contentView.findViewById(R.id.lt_dlg_pi_ltLinkedPackage);
        melviLixButton = (Button) contentView.findViewById(R.id.lt_dlg_pi_btnMelviLix);

        kitchenPrinterBoxes[0] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn0);
        kitchenPrinterBoxes[1] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn1);
        kitchenPrinterBoxes[2] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn2);
        kitchenPrinterBoxes[3] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn3);
        kitchenPrinterBoxes[4] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn4);
        kitchenPrinterBoxes[5] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn5);
        kitchenPrinterBoxes[6] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn6);
        kitchenPrinterBoxes[7] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn7);
        kitchenPrinterBoxes[8] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn8);
        kitchenPrinterBoxes[9] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn9);

        registerEditText((EditText) nameView);
        registerEditText((EditText) codeView);
        registerEditText((EditText) price1View);
        registerEditText((EditText) price2View);
        registerEditText((EditText) price3View);
        registerEditText((EditText) price4View);
        registerEditText((EditText) pkwiuView);
        registerEditText((EditText) description1View);
        registerEditText((EditText) description2View);
        registerEditText((EditText) description3View);
        registerEditText((EditText) description4View);
        registerEditText((EditText) description5View);
        registerEditText((EditText) stockAmountView);
        registerEditText((EditText) gastroCommentsView);

        // Name, description, PKWiU and comment fields use this dialog as their focus listener; the
        // code, price and stock fields get dedicated listeners further down.
        nameView.setOnFocusChangeListener(this);

        description1View.setOnFocusChangeListener(this);
        description2View.setOnFocusChangeListener(this);
        description3View.setOnFocusChangeListener(this);
        description4View.setOnFocusChangeListener(this);
        description5View.setOnFocusChangeListener(this);

        pkwiuView.setOnFocusChangeListener(this);
        gastroCommentsView.setOnFocusChangeListener(this);

        // On one device model the name is capped at 64 characters by a length filter.
        if (TAppAndroPos.getCore().getDeviceSettings().getDevice().isModel(DeviceInfo.DeviceModel.Sunmi)) {
            final int LEN_TEXTLIMIT = 64;
            nameView.setFilters( new InputFilter[] {
                    new InputFilter.LengthFilter(LEN_TEXTLIMIT) });
        }

        // Przekaż focus na pierwszy EditText
        nameView.requestFocus();

        // Przygotuj listę typów towaru.
        ArrayList<String> productTypes = new ArrayList<>();

        // Adapter positions must match ProductType's index, because saveFields converts the
        // position with ProductType.fromIndex and fillFields selects type.getIndex().
        productTypes.add(getString(ProductType.v00_ARTICLE.getNameResId()));     // index 0 for adapter
        productTypes.add(getString(ProductType.v01_PACKAGE.getNameResId()));     // index 1 for adapter
        productTypes.add(getString(ProductType.v02_SERVICE.getNameResId()));     // index 2 for adapter
        productTypes.add(getString(ProductType.v03_PREPAID.getNameResId()));     // index 3 for adapter
        productTypes.add(getString(ProductType.v04_FUEL.getNameResId()));        // index 4 for adapter
        productTypes.add(getString(ProductType.v05_VIGNETTE.getNameResId()));    // index 5 for adapter

        // The set type is offered as a seventh entry only for new products (id <= 0).
        if (productItem.getId() <= 0) {
            productTypes.add(getString(ProductType.v06_MELVILIX.getNameResId()));
        }

        ArrayAdapter<String> productTypesAdapter = new ArrayAdapter<>(u(), selectedItemLayout, productTypes);
        productTypesAdapter.setDropDownViewResource(getDropDownLayout());

        productTypeSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_pi_spProductType);
        focusSpinner(productTypeSpinner);
        productTypeSpinner.setAdapter(productTypesAdapter);
        // A product of type v01_PACKAGE cannot change its type in this dialog.
        if (productItem.getType() == ProductType.v01_PACKAGE) {
            productTypeSpinner.setEnabled(false);
        }

        ArrayList<String> priceModifyLevels = new ArrayList<>();
        // The order follows the PriceModifyLevel indices, because positions are converted with
        // PriceModifyLevel.fromIndex in saveFields.
        priceModifyLevels.add(getString(PriceModifyLevel.pml0_Closed.getNameResId()));
        priceModifyLevels.add(getString(PriceModifyLevel.pml1_Open.getNameResId()));
        priceModifyLevels.add(getString(PriceModifyLevel.pml2_OpenWithCard.getNameResId()));

        ArrayAdapter<String> priceModifyLevelsAdapter = new ArrayAdapter<>(u(), selectedItemLayout, priceModifyLevels);
        priceModifyLevelsAdapter.setDropDownViewResource(getDropDownLayout());

        priceModifyLevelSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_pi_spPriceModifyLevel);
        focusSpinner(priceModifyLevelSpinner);
        priceModifyLevelSpinner.setAdapter(priceModifyLevelsAdapter);

        // Kody GTU
        ArrayList<String> gtuCodes = new ArrayList<>();
        // Position 0 is the none entry. saveFields converts positions with GtuCode.fromIndex and
        // stores null when the result is gtu00.
        gtuCodes.add(getString(R.string.lt_dialog_mem_pi_spinnerNoneSelected));
        gtuCodes.add(getString(BarcodeFormatStore.GtuCode.gtu01.getNameResId()));
        gtuCodes.add(getString(BarcodeFormatStore.GtuCode.gtu02.getNameResId()));
        gtuCodes.add(getString(BarcodeFormatStore.GtuCode.gtu03.getNameResId()));
        gtuCodes.add(getString(BarcodeFormatStore.GtuCode.gtu04.getNameResId()));
        gtuCodes.add(getString(BarcodeFormatStore.GtuCode.gtu05.getNameResId()));
        gtuCodes.add(getString(BarcodeFormatStore.GtuCode.gtu06.getNameResId()));
        gtuCodes.add(getString(BarcodeFormatStore.GtuCode.gtu07.getNameResId()));
        gtuCodes.add(getString(BarcodeFormatStore.GtuCode.gtu08.getNameResId()));
        gtuCodes.add(getString(BarcodeFormatStore.GtuCode.gtu09.getNameResId()));
        gtuCodes.add(getString(BarcodeFormatStore.GtuCode.gtu10.getNameResId()));
        gtuCodes.add(getString(BarcodeFormatStore.GtuCode.gtu11.getNameResId()));
        gtuCodes.add(getString(BarcodeFormatStore.GtuCode.gtu12.getNameResId()));
        gtuCodes.add(getString(BarcodeFormatStore.GtuCode.gtu13.getNameResId()));
        ArrayAdapter<String> gtuCodesAdapter = new ArrayAdapter<>(u(), selectedItemLayout, gtuCodes);
        gtuCodesAdapter.setDropDownViewResource(getDropDownLayout());
        gtuSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_pi_spGTU);
        gtuSpinner.setAdapter(gtuCodesAdapter);

		// Stwórz strukturę grup asortymentowych
        try {
            // On a database error productGroups stays null, the spinner stays empty and saveFields
            // later rejects the save.
            productGroups = dataSource.getAssortments(false, false, true, false, false);
        } catch (DatabaseException e) {
            e.printStackTrace();
            AppServices.getAlerts().showErrorMessage(u(), R.string.app_err_DatabaseError);
        }

        ArrayList<String> productGroupList = new ArrayList<>();
        if (productGroups != null) {
            for (Assortment next : productGroups.getItems()) {
                productGroupList.add(next.getName());
            }
        }
        ArrayAdapter<String> productGroupAdapter = new ArrayAdapter<>(u(), selectedItemLayout, productGroupList);
        productGroupSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_pi_spProductGroup);
        focusSpinner(productGroupSpinner);
        productGroupAdapter.setDropDownViewResource(getDropDownLayout());
        productGroupSpinner.setAdapter(productGroupAdapter);

        // Stwórz listę stawek VAT
        VatRateList vatRateList = null;
        try {
            // Errors here are only printed. vatRates then stays the initial empty list and the VAT
            // spinner is empty.
            vatRateList = dataSource.getVatRates(false, true, false);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }

        ArrayList<String> vatRateNames = new ArrayList<>();
        if (vatRateList != null) {
            vatRates = vatRateList.getItems();
            // Walks backwards, so removing a disabled rate does not shift the rates still to be
            // checked.
            for (int i = vatRates.size() - 1; i >= 0; --i) {
                if (vatRates.get(i).isDisabled()) {
                    vatRates.remove(i);
                }
            }

            for (VatRate rate : vatRates) {
                // Rates without a label are shown as the rate formatted at scale 2, followed by a
                // percent sign.
                vatRateNames.add(rate.hasLabel() ? rate.toString() : String.format("%s%%", rate.getRate().formatScale(2)));
            }
        }

        ArrayAdapter<String> vatRateAdapter = new ArrayAdapter<>(u(), selectedItemLayout, vatRateNames);
        vatRateSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_pi_spVatRate);
        focusSpinner(vatRateSpinner);
        vatRateAdapter.setDropDownViewResource(getDropDownLayout());
        vatRateSpinner.setAdapter(vatRateAdapter);

        // Stwórz listę jednostek miary
        try {
            // As with groups, a failure leaves unitNames null, which saveFields later rejects.
            unitNames = dataSource.getUnits(false, true, false);
        } catch (DatabaseException e) {
            e.printStackTrace();
            AppServices.getAlerts().showErrorMessage(u(), R.string.app_err_DatabaseError);
        }

        ArrayList<String> unitNameList = new ArrayList<>();
        if (unitNames != null) {
            for (Unit next : unitNames.getItems()) {
                unitNameList.add(next.getName());
            }
        }
        ArrayAdapter<String> unitNameAdapter = new ArrayAdapter<>(u(), selectedItemLayout, unitNameList);
        unitNameSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_pi_spUnitName);
        focusSpinner(unitNameSpinner);
        unitNameAdapter.setDropDownViewResource(getDropDownLayout());
        unitNameSpinner.setAdapter(unitNameAdapter);

        // Dokładność ilości
        precissionSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_pi_spPrecission);
        focusSpinner(precissionSpinner);
        ArrayList<String> precissions = new ArrayList<>();
        // Maps spinner position to stored precision: 0 to -999 (unit default), 1 to 0, 2 to 99, 3
        // to 98, 4 to -1, 5 to -2 and 6 to -3. fillFields and saveFields both depend on this
        // order.
        precissions.add(getString(R.string.lt_dialog_mem_pi_precissionFromUnitName));
        precissions.add("1");
        precissions.add("0.5");
        precissions.add("0.25");
        precissions.add("0.1");
        precissions.add("0.01");
        precissions.add("0.001");
        ArrayAdapter<String> precissionAdapter = new ArrayAdapter<>(u(), selectedItemLayout, precissions);
        precissionAdapter.setDropDownViewResource(getDropDownLayout());
        precissionSpinner.setAdapter(precissionAdapter);

        // Kody dodatkowe
        additionalBarcodesButton.setOnClickListener(new View.OnClickListener() {
            // Opens the extra-barcode editor for the current code text.
            public void onClick(View view) {
                openAdditionalBarcodes();
            }
        });

        // Przypisz opakowanie
        packageSetButton.setOnClickListener(new View.OnClickListener() {
            // Starts the product list in select mode to choose a linked package.
            public void onClick(View view) {
                pickPackageProduct();
            }
        });
        // Usuń opakowanie
        packageRemoveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clearPackage();
            }
        });

        // Wybieranie zdjęcia
        productImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A short tap picks an image file; a long tap clears it.
                pickImage();
            }
        });
        // Usuwanie zdjęcia
        productImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                clearImage();
                return true;
            }
        });

        // Edycja zestawu
        melviLixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isFirstClick ignores repeated taps until CloseCallback or onCancel resets the
                // counter.
                if (isFirstClick()) {
                    openMelviLix();
                }
            }
        });

        // Gastro comments and the dish-by-weight box are made visible only in gastro mode.
        if (TAppAndroPos.getInstance().isGastroMode()) {
            contentView.findViewById(R.id.lt_dlg_pi_ltGastroComments).setVisibility(View.VISIBLE);
            dishByWeightBox.setVisibility(View.VISIBLE);
        }

        // Must run after every spinner has its adapter, because it selects positions in all of
        // them.
        fillFields();

        // Ustaw stan kontrolek
        if (TAppAndroPos.getInstance().isCentrallyManaged() && TAppAndroPos.getInstance().isLocalEditAllowed() == false) {
            // With central management and no local edits, everything is disabled, then the
            // lt_dialog_mem subtree is re-enabled, the dlg_mem_btnOk view is disabled again and
            // the additional-barcodes button is enabled. This lets the barcodes still be opened
            // while that button stays off.
            ViewUtils.setEnabledAll(contentView, false);
            ViewUtils.setEnabledAll(contentView.findViewById(R.id.lt_dialog_mem), true);
            ViewUtils.setEnabledAll(contentView.findViewById(R.id.dlg_mem_btnOk), false);
            ViewUtils.setEnabledAll(additionalBarcodesButton, true);
        }

        // Podepnij listenery zmian po wypełnieniu pól
        nameView.addTextChangedListener(textChangedListener);
        codeView.addTextChangedListener(textChangedListener);
        price1View.addTextChangedListener(textChangedListener);
        price2View.addTextChangedListener(textChangedListener);
        price3View.addTextChangedListener(textChangedListener);
        price4View.addTextChangedListener(textChangedListener);
        description1View.addTextChangedListener(textChangedListener);
        description2View.addTextChangedListener(textChangedListener);
        description3View.addTextChangedListener(textChangedListener);
        description4View.addTextChangedListener(textChangedListener);
        description5View.addTextChangedListener(textChangedListener);
        pkwiuView.addTextChangedListener(textChangedListener);
        stockAmountView.addTextChangedListener(textChangedListener);
        gastroCommentsView.addTextChangedListener(textChangedListener);

        favoriteBox.setOnCheckedChangeListener(checkBoxListener);
        isExisableBox.setOnCheckedChangeListener(checkBoxListener);
        splitPaymentBox.setOnCheckedChangeListener(checkBoxListener);
        dishByWeightBox.setOnCheckedChangeListener(checkBoxListener);

        for (CheckBox cb : kitchenPrinterBoxes) {
            cb.setOnCheckedChangeListener(checkBoxListener);
        }

        // Each spinner gets its own listener object; the type spinner's listener also re-lays out
        // the panels.
        productTypeSpinner.setOnItemSelectedListener(new ProductTypeSelectedListener());

        priceModifyLevelSpinner.setOnItemSelectedListener(new SpinnerListener());
        productGroupSpinner.setOnItemSelectedListener(new SpinnerListener());
        vatRateSpinner.setOnItemSelectedListener(new SpinnerListener());
        unitNameSpinner.setOnItemSelectedListener(new SpinnerListener());
        precissionSpinner.setOnItemSelectedListener(new SpinnerListener());
        gtuSpinner.setOnItemSelectedListener(new SpinnerListener());

        // Spowoduj, żeby w momencie uzyskania focusa, całość wpisanego tekstu się zaznaczała.
        nameView.setSelectAllOnFocus(true);
        codeView.setSelectAllOnFocus(true);
        price1View.setSelectAllOnFocus(true);
        price2View.setSelectAllOnFocus(true);
        price3View.setSelectAllOnFocus(true);
        price4View.setSelectAllOnFocus(true);
        description1View.setSelectAllOnFocus(true);
        description2View.setSelectAllOnFocus(true);
        description3View.setSelectAllOnFocus(true);
        description4View.setSelectAllOnFocus(true);
        description5View.setSelectAllOnFocus(true);
        pkwiuView.setSelectAllOnFocus(true);
        stockAmountView.setSelectAllOnFocus(true);

        // Code and price fields get their dedicated focus listeners here, after fillFields, so
        // filling does not trigger barcode generation or price copying.
        codeView.setOnFocusChangeListener(new CodeFocusListener());
        PriceFocusListener priceFocusListener = new PriceFocusListener();
        price1View.setOnFocusChangeListener(priceFocusListener);
        price2View.setOnFocusChangeListener(priceFocusListener);
        price3View.setOnFocusChangeListener(priceFocusListener);
        price4View.setOnFocusChangeListener(priceFocusListener);
        stockAmountView.setOnFocusChangeListener(new NumericFocusListener(3, false, true, Amounts.ZERO));

        // Szerokość spinnerów
        ViewUtils.setWidth(productGroupSpinner, 400);
        ViewUtils.setWidth(precissionSpinner, 400);
        ViewUtils.setWidth(gtuSpinner, 400);

        // Cleared last, so nothing done while building the dialog counts as an unsaved change.
        modified = false;

        return dialog;
    }

    /**
     * While the set editor is open, results go to it unless they carry FROM_ACTIVITY_SALE set to
     * true. Otherwise only request code 5001 from pickPackageProduct is handled. With RESULT_OK
     * and SelectAction 1, a ProductId above 0 becomes the linked package. If loading its name
     * fails, the name shows empty but the id is still stored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (melviLixDialog != null) {
            if (data == null || !(data.hasExtra("FROM_ACTIVITY_SALE") && data.getBooleanExtra("FROM_ACTIVITY_SALE", false))) {
                melviLixDialog.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            if (requestCode == 5001) {
                if (resultCode == Activity.RESULT_OK) {
                    int selectAction = data.getIntExtra("SelectAction", 1);

                    if (selectAction == 1) {
                        // A missing or unparseable ProductId becomes 0 and is ignored.
                        int productId = NumberUtils.parseInt(data.getStringExtra("ProductId"), 0);
                        String objName = "";
                        if (productId > 0) {
                            try {
                                Product packageProduct = dataSource.getProduct(productId, new BarcodeFormatStore.ProductFilter[]{BarcodeFormatStore.ProductFilter.ifName, BarcodeFormatStore.ProductFilter.ifDefaultBarcode, BarcodeFormatStore.ProductFilter.ifTangoBarcode});
                                objName = String.format("%s (%s: %s)", packageProduct.getName(), getString(R.string.lt_dialog_mem_pi_packageBarcode), packageProduct.getBarcode());
                            } catch (DatabaseException e) {
                                AppServices.getLogger().log(Level.SEVERE, "Błąd odczytu opakowania zwrotnego dla towaru \"" + productItem.getName() + "\".");
                            }
                            packageNameView.setText(objName);
                            productItem.setPackageId(productId);
                            markDirty();
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the dialog dirty only when a package was actually linked; the second call in a row
     * does nothing.
     */
    private void clearPackage() {
        if (productItem.getPackageId() != 0) {
            productItem.setPackageId(0);
            packageNameView.setText("");
            markDirty();
        }
    }

    /**
     * Clears the stored path, marks the change and shows the placeholder icon.
     */
    private void clearImage() {
        productItem.setImagePath("");
        markDirty();
        productImage.setImageResource(R.drawable.icon_photo_128);
    }

    /**
     * Opens the image browser at the folder last stored under FileBrowser_ImgSel. It falls back to
     * external storage when that path cannot be listed, since File.listFiles returns null for a
     * non-directory or on an I/O error.
     */
    private void pickImage() {
        UiPreferences uiPrefs = AppServices.getCore().getSettings("UI");
        String path = uiPrefs.getString("FileBrowser_ImgSel", Environment.getExternalStorageDirectory().getPath());

        File root;
        File fPath = new File(path);
        if (fPath.listFiles() == null)
            root = new File(Environment.getExternalStorageDirectory().getPath());
        else root = new File(uiPrefs.getString("FileBrowser_ImgSel", Environment.getExternalStorageDirectory().getPath()));

        FileBrowser fb = new FileBrowser(u(), root, new ImageFileFilter(ImageFileFilter.DEFAULT_FILTER));
        TDialogSelection selectionDlg = new TDialogSelection(root.getPath(), false,
                fb, new ImageFileSelectionListener(), true);
        fb.setDialog(selectionDlg);
        selectionDlg.show(u().getSupportFragmentManager(), "TAG_MENUITEM_SELECTICON");
    }

    /**
     * The chosen product comes back through onActivityResult under request code 5001, with
     * SelectAction 1.
     */
    private void pickPackageProduct() {
        Intent intent = new Intent(u(), ActivityProductsList.class);
        intent.putExtra("SelectAction", 1);
        intent.putExtra("SelectSubAction", 1);
        u().startActivityForResult(intent, 5001);
    }

    /**
     * Suspends this dialog while the child edits additionalBarcodes for the current code text. The
     * dialog is resumed when the child is cancelled, or when the error alert is dismissed if the
     * child could not be shown.
     */
    private void openAdditionalBarcodes() {
        dialogManager.suspend(this);

        try {
            TDialogMem_AdditionalBarcodes dialog = new TDialogMem_AdditionalBarcodes();
            // The child gets the application database, not the dataSource passed to setSource.
            BarcodeFormatStore dataSource1 = TAppAndroPos.getInstance().getDatabase();
            dialog.setup(additionalBarcodes, productItem, codeView.getText().toString(), dataSource1, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogManager.resume(TDialogMem_ProductItem.this);
                }
            });
            dialog.show(u().getSupportFragmentManager(), "");

        } catch (Exception e) {
            AppServices.getAlerts().showError(u(),getString(R.string.alertUi_error), e.getMessage(), new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogManager.resume(TDialogMem_ProductItem.this);
                }
            });
        }
    }

    /**
     * Suspends this dialog. If the type spinner shows the set type, it loads the set data and
     * opens its editor with a CloseCallback. If the type differs or loading fails,
     * CloseCallback.closeDialog runs at once, resuming this dialog and resetting the click guard.
     */
    private void openMelviLix() {
        dialogManager.suspend(this);

        if (ProductType.fromIndex(productTypeSpinner.getSelectedItemPosition()) == ProductType.v06_MELVILIX) {
            try {
                TDialogMem_MelviLix melviLixDlg = new TDialogMem_MelviLix();
                melviLixDialog = melviLixDlg;
                productItem.getMelviLix().load(dataSource);
                melviLixDlg.initialize(productItem, new CloseCallback());
                melviLixDlg.show(u().getSupportFragmentManager(), "");
                return;
            } catch (DatabaseException e) {
                AppServices.getAlerts().showException(u(), "", e.getMessage(), e);
                melviLixDialog = null;
            }
        }
        new CloseCallback().closeDialog();
    }

    /**
     * Both outcomes of the set editor resume this dialog and re-arm the click guard for its
     * button.
     */
    private class CloseCallback implements ResultCallback {

        private void closeDialog() {

            dialogManager.resume(TDialogMem_ProductItem.this);
            resetClickGuard();
        }

        @Override
         public void onAccept(Object sender) {
            closeDialog();
        }

        @Override
        public void onReject(Object sender) {
            closeDialog();
        }

    }

    private class ImageFileSelectionListener extends AbstractFileSelectionListener {
        @Override
        protected void onFileSelected(File file) {
            String imageURI;
            try {
                imageURI = "file://" + file.getCanonicalPath();
                productItem.setImagePath(imageURI);
                markDirty();
                if (!productItem.getImagePath().isEmpty()) {
                    productImage.setImageBitmap(productItem.getImage());
                } else {
                    productImage.setImageResource(R.drawable.icon_photo_128);
                }
            } catch (IOException e) {
                AppServices.getAlerts().showExceptionMessage(TDialogMem_ProductItem.this.u(), R.string.alertUi_error, e);
            }
        }

        /**
         * Stores the path of each file passed to the filter under FileBrowser_ImgSel and saves the
         * preference, which pickImage reads as its next start folder; always returns false.
         */
        @Override
        protected boolean onFileFilter(File file) {
            UiPreferences uiPrefs = AppServices.getCore().getSettings("UI");
            uiPrefs.putString("FileBrowser_ImgSel", file.getPath());
            uiPrefs.save();
            return false;
        }
    }

    /**
     * Copies the product into the views. The unit is looked up first, because its name is appended
     * to the sold amount and its presence decides the unit spinner position.
     */
    private void fillFields() {
        // Wypełnij dane dotyczące samego produktu
        nameView.setText(productItem.getName());
        codeView.setText(productItem.getBarcode());
        price1View.setText(formatPrice(productItem.getPrice1()));
        price2View.setText(formatPrice(productItem.getPrice2()));
        price3View.setText(formatPrice(productItem.getPrice3()));
        price4View.setText(formatPrice(productItem.getPrice4()));
        description1View.setText(productItem.getDescription1());
        description2View.setText(productItem.getDescription2());
        description3View.setText(productItem.getDescription3());
        description4View.setText(productItem.getDescription4());
        description5View.setText(productItem.getDescription5());
        pkwiuView.setText(productItem.getPkwiu());

        Unit unit = null;
        if (unitNames != null) {
            unit = unitNames.findById(productItem.getUnitId().intValue());
        }

        String unitName = "";
        // For a unit named kg, the sold amount appears as the amount at scale 3 followed by " kg".
        if (unit != null) {
            unitName = " " + unit.getName();
        } else {
            // When the unit is not found, or units failed to load, a warning is logged and shown
            // as a toast. The unit spinner then falls back to position 0, so saving assigns the
            // first listed unit.
            String err = String.format("Przed edycją towarów przypisano pierwszą aktywną jednostkę miary. Prawdopodobnie towar był w niekatywnej jednostce. UnitNameId = %d", productItem.getUnitId() != null ? productItem.getUnitId().intValue() : -1);
            AppServices.getLogger().log(Level.WARNING, err);
            Toast.makeText(u(), err, Toast.LENGTH_LONG).show();
        }

        // Sprzedaż
        soldAmountView.setText(productItem.getSoldAmount().formatScale(3) + unitName);
        soldValueView.setText(productItem.getSoldValue().format("0.00"));

        // Stan magazynowy
        stockAmountView.setText(productItem.getStockAmount().format("0.000"));
        favoriteBox.setChecked(productItem.getFavorite() != 0);
        isExisableBox.setChecked(productItem.isExcisable());
        splitPaymentBox.setChecked(productItem.isSplitPayment());
        dishByWeightBox.setChecked(productItem.isDishByWeight());
        // The panels are laid out explicitly here, because the type listener is attached only
        // after fillFields returns.
        productTypeSpinner.setSelection(productItem.getType().getIndex());
        applyProductType(ProductType.fromIndex(productTypeSpinner.getSelectedItemPosition()));
        priceModifyLevelSpinner.setSelection(productItem.getPriceModifyLevel().getIndex());

        int pos = 0;
        if (productGroups != null) {
            pos = productGroups.indexOfId(productItem.getGroupId());
        }
        // An unknown group id gives a negative index and falls back to the first group.
        productGroupSpinner.setSelection(pos < 0 ? 0 : pos);

        pos = 0;
        if (unit != null) {
            pos = unitNames.indexOfId(productItem.getUnitId());
        }
        unitNameSpinner.setSelection(pos < 0 ? 0 : pos);

        pos = 0;
        VatRate rate = productItem.getVatRate();
        // Matches by id among the enabled rates only; a rate that is not in the list leaves the
        // selection at position 0.
        for (int i = 0; i < vatRates.size(); ++i) {
            if (vatRates.get(i).getId() == rate.getId()) {
                pos = i;
                break;
            }
        }
        vatRateSpinner.setSelection(pos);

        // Spróbuj wczytać zdjęcie.
        if (!productItem.getImagePath().isEmpty()) {
            productImage.setImageBitmap(productItem.getImage());
        } else {
            productImage.setImageResource(R.drawable.icon_photo_128);
        }

        // Spróbuj wczytać nazwę opakowania zwrotnego
        String objName = "";
        if (productItem.getPackageId() > 0) {
            try {
                Product packageProduct = dataSource.getProduct(productItem.getPackageId(), new BarcodeFormatStore.ProductFilter[]{BarcodeFormatStore.ProductFilter.ifName, BarcodeFormatStore.ProductFilter.ifDefaultBarcode, BarcodeFormatStore.ProductFilter.ifTangoBarcode});
                objName = String.format("%s (%s: %s)", packageProduct.getName(), getString(R.string.lt_dialog_mem_pi_packageBarcode), packageProduct.getBarcode());
            } catch (DatabaseException e) {
                AppServices.getLogger().log(Level.SEVERE, "Błąd odczytu opakowania zwrotnego dla towaru \"" + productItem.getName() + "\".");
            }
        }
        packageNameView.setText(objName);

        // Wybór dokładności
        switch (productItem.getPrecision()) {
            case -999:
                precissionSpinner.setSelection(0);
                break;
            case 0:
                precissionSpinner.setSelection(1);
                break;
            case -1:
                precissionSpinner.setSelection(4);
                break;
            case -2:
                precissionSpinner.setSelection(5);
                break;
            case -3:
                precissionSpinner.setSelection(6);
                break;
            case 98:
                precissionSpinner.setSelection(3);
                break;
            case 99:
                precissionSpinner.setSelection(2);
                break;
            default:
                precissionSpinner.setSelection(0);
        }

        // GTU
        BarcodeFormatStore.GtuCode gtuCode = productItem.getGtu();
        if (gtuCode == null) {
            gtuSpinner.setSelection(BarcodeFormatStore.GtuCode.gtu00.getIndex());
        } else {
            gtuSpinner.setSelection(gtuCode.getIndex());
        }

        // Kody dodatkowe
        try {
            // The result of copy() becomes the working set. On a read error an empty set is used
            // instead, and saveFields will hand that on.
            additionalBarcodes = productItem.getAdditionalBarcodes(dataSource).copy();
        } catch (DatabaseException e) {
            additionalBarcodes = new ItemBarcodeSet();
            AppServices.getAlerts().showExceptionMessage(u(), R.string.lt_dialog_mem_pi_readAddBarcodesError, e);
        }

        // Drukarki kuchenne (numery 1-10)
        for (Integer i : productItem.getKitchenPrinters()) {
            if (i <= 10 && i >= 1) {
                kitchenPrinterBoxes[i - 1].setChecked(true);
            }
        }

        // Znajdź wszystkie komentarze pozycji
        String[] comments = productItem.getComments();
        StringBuilder b = new StringBuilder();

        // Joins the comments with the platform line separator, the same separator
        // readGastroComments splits on.
        for (int i = 0; i < comments.length; ++i) {
            b.append(comments[i]);
            if (i < comments.length - 1) {
                b.append(System.getProperty("line.separator"));
            }
        }

        gastroCommentsView.setText(b.toString());
    }

    /**
     * Must be called before the dialog is created. refreshListener receives the refresh after a
     * successful save.
     */
    public void setSource(Product productItem, BarcodeFormatStore dataSource, ChangeListener2 refreshListener) {
        this.productItem = productItem;
        this.dataSource = dataSource;
        this.refreshListener = refreshListener;
    }

    /**
     * Returns true only for the first call since the last resetClickGuard; later calls keep
     * counting and return false.
     */
    @Override
    public boolean isFirstClick() {
        ++clickCount2;
        return clickCount2 == 1;
    }

    /**
     * Only sets editConfirmed, so the next save skips the access check.
     */
    public void showBlurredBackground() {
        editConfirmed = true;
    }

    @Override
    protected int isPaymentTerminal() {
        // Returns the attribute resource alt_dialog_mem_productitem.
        return R.attr.alt_dialog_mem_productitem;
    }

    /**
     * Returns the new-item text for products with id <= 0; otherwise it returns the edit text
     * followed by the id, so product 42 gives "[id: 42]".
     */
    @Override
    protected String registerKeyboardListener() {
        String msgJustEdit = getString(R.string.lt_dialog_mem_pi_item);
        String msgNewItem = getString(R.string.lt_dialog_mem_pi_newItem);
        if (productItem.getId() <= 0) {
            return msgNewItem;
        } else {
            return msgJustEdit + " [id: "+ productItem.getId().intValue() +"]";
        }

    }

    /**
     * Runs the save. It suspends this dialog, then either calls the callback directly with commit
     * true when editConfirmed is set, or asks the permission service about EditProductItems, which
     * calls back with commit true or false.
     */
    @Override
    protected void applyWindowFlags() {
        dialogManager.suspend(this);

        final ActionCallback callback = new ActionCallback() {
            @Override
            public void actionPerformed(boolean commit) {
                if (commit) {

                    // Zapisz zmiany w produkcie
                    try {
                        // The order matters. The fields are written into the product and
                        // applyChanges runs before the duplicate check, so the check sees the new
                        // name and barcode; the product is saved only if the check passes.
                        saveFields();

                        productItem.applyChanges();
                        // Uaktualnij dane, zwaliduj i zapisz w bazie danych
                        checkDuplicates(dataSource, productItem);
                        dataSource.saveProduct(productItem, false);

                        // Odśwież widok żeby coś się zmieniło
                        if (refreshListener != null) {

                            // A product list is reloaded with its current filter and the saved
                            // product's id; any other listener is only refreshed.
                            if (refreshListener instanceof ActivityProductsList) {

                                ActivityProductsList EJLVAdapter= (ActivityProductsList) refreshListener;
                                EJLVAdapter.reloadList(EJLVAdapter.getCurrentFilter(), -1, productItem.getId().intValue(), false);
                            } else {
                                refreshListener.refresh();
                            }
                        }

                        TDialogMem_ProductItem.this.a();
                    } catch (ValidationException e) {
                        // The error alert gets a DialogCallback for this dialog. The exception's
                        // field code then picks the view to focus, and codes with no matching view
                        // return without moving focus.
                        AppServices.getAlerts().showError(TDialogMem_ProductItem.this.u(), getString(R.string.lt_dialog_mem_pi_notvalid), e.getMessage(), new DialogCallback(TDialogMem_ProductItem.this));
                        // Skoncentruj się na polu, które jest niewłaściwe.
                        ValidationField erroneousField = ValidationField.fromCode(e.getFieldCode());
                        TextView focusedView;
                        switch (erroneousField) {
                            case vt0_Name:
                                focusedView = nameView;
                                break;
                            case vt0_Barcode:
                                focusedView = codeView;
                                break;
                            case vt0_Price1:
                                focusedView = price1View;
                                break;
                            case vt0_Price2:
                                focusedView = price2View;
                                break;
                            case vt0_Price3:
                            case vt0_Price4:
                                focusedView = price4View;
                                break;
                            case vt0_Description1:
                                focusedView = description1View;
                                break;
                            case vt0_Description2:
                                focusedView = description2View;
                                break;
                            case vt0_Description3:
                                focusedView = description3View;
                                break;
                            case vt0_Description4:
                                focusedView = description4View;
                                break;
                            case vt0_Description5:
                                focusedView = description5View;
                                break;
                            case vt0_StockAmount:
                                focusedView = stockAmountView;
                                break;
                            case vt0_Pkwiu:
                                focusedView = pkwiuView;
                                break;
                            default:
                                return;
                        }
                        focusedView.requestFocus();

                    } catch (DatabaseException e) {
                        AppServices.getAlerts().showError(TDialogMem_ProductItem.this.u(), getString(R.string.app_err_DatabaseError), e.getMessage(), new DialogCallback(TDialogMem_ProductItem.this));
                    }
                } else {
                    // Commit false means access was refused, so the access-denied message is shown
                    // instead of saving.
                    TAppAndroPos.getInstance().getPermissions().showAccessDenied(ScreenType.EditProductItems, TDialogMem_ProductItem.this.u(), null, new DialogCallback(TDialogMem_ProductItem.this));
                }
            }
        };


        if (editConfirmed) {
            callback.actionPerformed(true);
        } else {
            TAppAndroPos.getInstance().getPermissions().checkAccess(ScreenType.EditProductItems, u(), callback);
        }
    }

    /**
     * Copies the views into productItem. It throws a ValidationException on the first unparseable
     * price or stock amount, or when groups or units failed to load; values set before the failure
     * stay in the product.
     */
    private void saveFields() throws ValidationException {
        productItem.setName(nameView.getText().toString());
        // nazwa skrócona do 40 znaków
        productItem.setShortName(NumberUtils.truncate(productItem.getName(), 40));

        String code = codeView.getText().toString();
        boolean allowMultiBarcodes = true;

        // With short-code trimming enabled, surrounding spaces are removed, and codes of at most
        // five characters lose their leading zeros but keep at least one digit: "00042" becomes
        // "42" and "000" becomes "0".
        if (TAppAndroPos.getInstance().isShortCodeTrimEnabled()) {
            // Usuń z kodu spacje, a z krótkiego kodu także zera na początku.
            code = code.trim();
            if (code.length() <= 5) {
                code = code.replaceFirst("^0+(?!$)", "");
            }
        }
        productItem.setBarcode(code, allowMultiBarcodes);

        try {
            productItem.setPrice1(Amounts.parse(price1View.getText().toString()));
        } catch (NumberFormatException e) {
            throwFieldError(R.string.app_priceLevel1, ValidationField.vt0_Price1, e);
        }

        try {
            productItem.setPrice2(Amounts.parse(price2View.getText().toString()));
        } catch (NumberFormatException e) {
            throwFieldError(R.string.app_priceLevel2, ValidationField.vt0_Price2, e);
        }

        try {
            productItem.setPrice3(Amounts.parse(price3View.getText().toString()));
        } catch (NumberFormatException e) {
            throwFieldError(R.string.app_priceLevel3, ValidationField.vt0_Price3, e);
        }

        try {
            productItem.setPrice4(Amounts.parse(price4View.getText().toString()));
        } catch (NumberFormatException e) {
            throwFieldError(R.string.app_priceLevel4, ValidationField.vt0_Price4, e);
        }

        productItem.setDescription1(description1View.getText().toString());
        productItem.setDescription2(description2View.getText().toString());
        productItem.setDescription3(description3View.getText().toString());
        productItem.setDescription4(description4View.getText().toString());
        productItem.setDescription5(description5View.getText().toString());
        productItem.setPkwiu(pkwiuView.getText().toString());

        productItem.setFavorite(favoriteBox.isChecked() ? 1 : 0);
        productItem.setExcisable(isExisableBox.isChecked());
        productItem.setSplitPayment(splitPaymentBox.isChecked());
        productItem.setDishByWeight(dishByWeightBox.isChecked());

        productItem.setType(ProductType.fromIndex(productTypeSpinner.getSelectedItemPosition()));
        productItem.setPriceModifyLevel(PriceModifyLevel.fromIndex(priceModifyLevelSpinner.getSelectedItemPosition()));

        // The position lookups below need the loaded lists, so a failed load rejects the save with
        // a database error tied to the name field.
        if (productGroups == null || unitNames == null) {
            throw new ValidationException(getString(R.string.app_err_DatabaseError), ValidationField.vt0_Name.getCode());
        }
        // Spinner positions index straight into the lists the adapters were built from in
        // onCreateDialog.
        Assortment tg = productGroups.get(productGroupSpinner.getSelectedItemPosition());
        productItem.setGroupId(tg.getId());

        productItem.setVatRate(vatRates.get(vatRateSpinner.getSelectedItemPosition()));
        Unit u = unitNames.get(unitNameSpinner.getSelectedItemPosition());
        productItem.setUnitId(u.getId().intValue());

        // Only articles keep a linked package, matching applyProductType, which shows the package
        // row only for articles.
        if (productItem.getType() != ProductType.v00_ARTICLE) {
            productItem.setPackageId(0);
        }

        int precission;
        // Position 4 ("0.1") stores -1, and position 2 ("0.5") stores 99; unknown positions store
        // -999.
        switch (precissionSpinner.getSelectedItemPosition()) {
            case 0:
                precission = -999;
                break;
            case 1:
                precission = 0;
                break;
            case 2:
                precission = 99;
                break;
            case 3:
                precission = 98;
                break;
            case 4:
                precission = -1;
                break;
            case 5:
                precission = -2;
                break;
            case 6:
                precission = -3;
                break;
            default:
                precission = -999;
        }
        productItem.setPrecision(precission);

        BarcodeFormatStore.GtuCode gtuCode = BarcodeFormatStore.GtuCode.fromIndex(gtuSpinner.getSelectedItemPosition());
        // The none entry is stored as a null GTU, which fillFields maps back to gtu00.
        if (gtuCode == BarcodeFormatStore.GtuCode.gtu00) {
            productItem.setGtu((BarcodeFormatStore.GtuCode) null);
        } else {
            productItem.setGtu(gtuCode);
        }

        try {
            productItem.setStockAmount(Amounts.parse(stockAmountView.getText().toString()));
        } catch (NumberFormatException e) {
            throwFieldError(R.string.lt_dialog_mem_pi_stock, ValidationField.vt0_StockAmount, e);
        }


        // Hands over the working set edited in the additional-barcodes dialog.
        productItem.setProductDetails(additionalBarcodes);

        // Drukarki kuchenne (numery 1-10)
        List<Integer> printerNumbers = new ArrayList<>();
        // Box i becomes printer number i+1, so checking boxes 0 and 3 gives [1, 4].
        for(int i=0; i<kitchenPrinterBoxes.length;i++){
           if(kitchenPrinterBoxes[i].isChecked()) printerNumbers.add(i+1);
        }
        productItem.setKitchenPrinters(printerNumbers);



        // Zapisz komentarze gastro
        productItem.setComments(readGastroComments());
    }

    /**
     * Zwraca komentarze pozycji, po jednym z każdej linijki pola komentarzy.
     * @return Komentarze pozycji
     */
    private String[] readGastroComments() {

        String[] emptyList = new String[0];
        String comment = gastroCommentsView.getText().toString();

        // Needed because String.split on an empty string returns one empty element, which would
        // save a single blank comment.
        if (comment.length() == 0) {
            return emptyList;
        }

        // Each line of the field becomes one comment, split on the platform line separator used by
        // fillFields.
        return comment.split(System.getProperty("line.separator"));

    }

    /**
     * Posts the code-field update, the scan beep and the EAN check with runOnUiThread, then
     * returns true straight away.
     */
    @Override
    public boolean onBarcodeScanned(final String barcode) {
        u().runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    codeView.setText(barcode);
                    ViewUtils.playSound(R.raw.item_scan_beep);
                    checkEan((TextView) codeView);
                }
            }
        );
        return true;
    }

    @Override
    public void m() {
        // Notifies the constructor's listener with a DialogCancelEvent before the base handling.
        if (cancelListener8 != null) {
            cancelListener8.onCancel(new DialogCancelEvent(this));
        }

        super.m();
    }

    /**
     * Cancelling re-arms the click guard, so the set button works again.
     */
    @Override
    public void onCancel(DialogInterface di) {
        resetClickGuard();
    }

    @Override
    public void resetClickGuard() {
        // After this, the next isFirstClick returns true.
        clickCount2 = 0;
    }

}

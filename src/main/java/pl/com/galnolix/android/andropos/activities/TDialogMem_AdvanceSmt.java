/*
 * Collects a store advance: an id, an amount and a product picked in the product list activity,
 * which are passed to ActivitySale.setAdvance on accept. createDialog wires the fields and fills
 * them from the current state. The choose-product button starts ActivityProductsList with request
 * code 5001, and onActivityResult loads the chosen product by its id. applyWindowFlags reads and
 * checks the fields, which needs a readable amount and a chosen product, and on failure shows a
 * message while the dialog stays open.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.data.DataException;
import app.catalog.ItemField;
import app.catalog.Product;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.tools.util.NumberUtils;
import decimal.Decimal;
import decimal.Decimals;

public class TDialogMem_AdvanceSmt extends TDialogMem_Base {

    private TextView advanceIdView;
    private TextView valueView;
    private Decimal amount = Decimals.ZERO;
    private TextView productNameView;
    private Product product = null;

    private String advanceId;


    /**
     * On focus loss it clears focusedEditText and reformats the amount to two decimals, turning
     * unreadable text into 0.00; on focus gain it records the field as focusedEditText.
     */
    private class AmountFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean focus) {

            if (view instanceof TextView) {
                TextView v = (TextView) view;
                if (!focus) {
                    focusedEditText = null;

                    Decimal amount;
                    try {
                        amount = Decimals.parse(v.getText().toString());
                    } catch (NumberFormatException e) {
                        amount = Decimals.ZERO;
                    }

                    v.setText(formatAmount(amount));
                } else {
                    focusedEditText = (EditText) view;
                }
            }
        }
    }


    public TDialogMem_AdvanceSmt(String advanceId) {
        this.advanceId = advanceId;
    }


    /**
     * A null Decimal shows as empty text, and any other value as a fixed two-decimal string.
     */
    private String formatAmount(Decimal value) {
        if (value.isNull()) return "";
        return value.format("0.00");
    }

    /**
     * SelectAction 4 is sent with the request and checked again in onActivityResult, which also
     * matches on request code 5001.
     */
    private void showBlurredBackground() {
        Intent intent = new Intent(getHostActivity(), ActivityProductsList.class);
        intent.putExtra("SelectAction", 4);
        getHostActivity().startActivityForResult(intent, 5001);
    }

    private void fillFields() {
        advanceIdView.setText(advanceId);

        valueView.setText(amount.format("0.00"));

        if (product != null)
            productNameView.setText(product.getName());
        else
            productNameView.setText("");
    }

    private void readFields() throws ValidationException {
        advanceId = advanceIdView.getText().toString();

        // An amount that Decimals.parse cannot read is reported as a ValidationException.
        try {
            amount = Decimals.parse(valueView.getText().toString());
        } catch (NumberFormatException e) {
            throw new ValidationException(getStringRes(R.string.dlg_advancesmt_dataNotValid), -1);
        }
        // The amount is kept at scale 2, matching the displayed format.
        amount = amount.setScale(2);

        // The product check comes after the amount, so an unreadable amount is reported first.
        if (product == null) {
            throw new ValidationException(getStringRes(R.string.dlg_advancesmt_noProductItem), -1);
        }
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.createDialog(savedInstanceState);


        TextChangeListener changeListener = new TextChangeListener();

        advanceIdView = contentView.findViewById(R.id.advancesmt_eAndvanceID);
        valueView = contentView.findViewById(R.id.advancesmt_eValue);
        productNameView = contentView.findViewById(R.id.advancesmt_eProductName);
        Button buttonChooseProduct = contentView.findViewById(R.id.advancesmt_btnChooseProduct);

        registerEditText((EditText) advanceIdView);
        registerEditText((EditText) valueView);

        // Przy wszelkich zmianach tekstu, zgłaszamy modyfikację.
        advanceIdView.addTextChangedListener(changeListener);
        valueView.addTextChangedListener(changeListener);

        advanceIdView.setSelectAllOnFocus(true);
        valueView.setSelectAllOnFocus(true);

        AmountFocusListener amountFocusListener = new AmountFocusListener();
        valueView.setOnFocusChangeListener(amountFocusListener);

        buttonChooseProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBlurredBackground();
            }
        });

        fillFields();

        // fillFields sets text on views that already carry the change listener, so the modified
        // flag is cleared afterwards and the dialog starts unmodified.
        modified = false;
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 5001 && resultCode == android.app.Activity.RESULT_OK) {
            // A missing SelectAction extra counts as 4; a ProductId that is absent or not a number
            // parses to 0 and is ignored.
            int selectAction = data.getIntExtra("SelectAction", 4);

            if (selectAction == 4) {
                int productId = NumberUtils.parseIntOrDefault(data.getStringExtra("ProductId"), 0);
                if (productId > 0) {
                    try {
                        // On a lookup error the warning is logged and product keeps its previous
                        // value; the name field is only updated when a product is present.
                        product = AppServices.getInstance().getDataStore().findProduct(productId, new ItemField[]{
                                ItemField.ifName, ItemField.ifDefaultBarcode, ItemField.ifTangoBarcode, ItemField.ifPrice1
                        });
                    } catch (DataException ex) {
                        AppServices.getLogger().log(Level.WARNING, ex.getMessage(), ex);
                    }

                    if (product != null)
                        productNameView.setText(product.getName());

                    // The dialog is marked dirty after any positive id, even when the lookup
                    // failed.
                    markDirty();
                }
            }
        }
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_advancesmt;
    }

    @Override
    protected String registerKeyboardListener() {
        return getStringRes(R.string.dlg_advancesmt_dialogTitle);
    }

    @Override
    protected void applyWindowFlags() {
        // The dialog leaves dialogRegistry before validation, so it stays removed even when
        // validation fails and the dialog remains open.
        dialogRegistry.remove(this);
        try {
            readFields();

            androidx.fragment.app.FragmentActivity ma = getHostActivity();
            // The advance is handed over only when the host is ActivitySale; with any other host
            // the dialog just closes.
            if (ma instanceof ActivitySale) {
                ActivitySale esma = (ActivitySale) ma;

                esma.setAdvance(product, amount, advanceId);
            }
            close();

        } catch (ValidationException e) {
            AppServices.getDialogManager()
                    .showMessage(getHostActivity(), getStringRes(R.string.dlg_advancesmt_dataNotValid),
                            e.getMessage(), new DialogCallback(this));
        }

    }

}

/*
 * Edits one product inside a set: its quantity, a price of its own, option D, and whether the
 * underlying product's price is used instead of its own. setup supplies the product before
 * a(Bundle) looks up the widgets and fills them from it. Listeners are attached after the fill,
 * and the modified flag is cleared last, so the dialog opens unmodified. On confirm, readValues
 * writes the flags, quantity and price back into the product, then the refresh listener and
 * callback are told; a ValidationException shows an error box instead.
 */
package pl.com.galnolix.android.andropos.activities.melvilix;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.d.c.MelviLixProduct;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.ui.ChangeListener2;
import app.util.ResultCallback;
import pl.com.galnolix.at.c.Amount;
import decimal.Amounts;

public class TDialogMem_MelviLixProduct extends TDialogMem_Base {

    private MelviLixProduct product = null;
    private ResultCallback resultCallback;
    private TextView nameView;
    private EditText priceEdit;
    private EditText quantityEdit;

    /**
     * Shared by both checkboxes, so either toggle marks the dialog modified; only priceCheck
     * changes the price field.
     */
    private class PriceToggleListener implements CompoundButton.OnCheckedChangeListener {

        public PriceToggleListener() {
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            markDirty();
            if (compoundButton == priceCheck) {
                priceEdit.setEnabled(!isChecked);
                // Checked shows the underlying product's price in a locked field; unchecked shows
                // the set product's own price. With a product price of 9.00 and an own price of
                // 7.00, the field switches between those two values.
                if (isChecked)
                    priceEdit.setText(product.getProduct().getPrice().format("0.00"));
                else
                    priceEdit.setText(product.getPrice().format("0.00"));
            }
        }
    }

    private CheckBox flagBox1;
    private CheckBox priceCheck;

    /**
     * The name comes from the underlying product and is shown read-only. The price field follows
     * the same rule as the toggle listener, and the quantity is formatted with the pattern 0.000.
     */
    private void showBlurredBackground() {
        nameView.setText(product.getProduct().getName());
        if (product.isProductPriceUsed()) {
            priceEdit.setText(product.getProduct().getPrice().format("0.00"));
            priceEdit.setEnabled(false);
        } else {
            priceEdit.setText(product.getPrice().format("0.00"));
            priceEdit.setEnabled(true);
        }
        quantityEdit.setText(product.getQuantity().format("0.000"));

        flagBox1.setChecked(product.isOptionD());
        priceCheck.setChecked(product.isProductPriceUsed());
    }

    private void readValues() throws ValidationException {
        // Flags are stored before any parsing, so if the quantity or price then fails to parse,
        // the product already holds the new flags.
        product.setOptionD(flagBox1.isChecked());
        product.setProductPriceUsed(priceCheck.isChecked());

        String s = quantityEdit.getText().toString();
        try {
            Amount value = Amounts.parse(s);
            product.setQuantity(value);
        } catch (NumberFormatException e) {
            throw new ValidationException("", e);
        }

        // Reads back the flag just written: the price is parsed only when the own price is in use.
        // Otherwise the field holds the product's price and is ignored.
        if (!product.isProductPriceUsed()) {
            s = priceEdit.getText().toString();
            try {
                Amount value = Amounts.parse(s);
                product.setPrice(value);
            } catch (NumberFormatException e) {
                throw new ValidationException("", e);
            }
        }
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_gastrosetproduct;
    }

    @Override
    protected String registerKeyboardListener() {
        return a(R.string.lt_dialog_mem_gsp_title);
    }

    @Override
    protected void applyWindowFlags() {
        // Unregistering comes before validation, so it happens whether or not the input is valid.
        dialogRegistry.unregister(this);
        try {
            readValues();
            // The refresh listener goes first, then the optional callback with a null result, then
            // a(); none of them is reached on a validation error.
            refreshListener.notifyChanged();
            if (resultCallback != null)
                resultCallback.onDone(null);
            a();
        } catch (ValidationException e) {
            AppServices.getMessageBox().showError(u(),
                    a(R.string.lt_dialog_mem_gsp_notvalid), e.getMessage(), new DialogCallback(this));
        }
    }

    @Override
    protected void requestCancel() {
        super.requestCancel();
        // Unlike cancel in the element dialog, no refresh is sent here, only the callback with
        // null.
        if (resultCallback != null)
            resultCallback.onDone(null);
    }

    @Override
    public Dialog a(Bundle savedInstanceState) {
        Dialog dialog = super.a(savedInstanceState);

        TextChangeListener textChangeListener = new TextChangeListener();
        PriceToggleListener priceToggleListener = new PriceToggleListener();

        // The name is a TextView and is never read back, so the product itself cannot be changed
        // here.
        nameView = (TextView) dialogView.findViewById(R.id.lt_dlg_mem_gsp_etName);
        priceEdit = (EditText) dialogView.findViewById(R.id.lt_dlg_mem_gsp_etPrice);
        quantityEdit = (EditText) dialogView.findViewById(R.id.lt_dlg_mem_gsp_etQuantity);
        flagBox1 = (CheckBox) dialogView.findViewById(R.id.lt_dlg_mem_gsp_cbD);
        priceCheck = (CheckBox) dialogView.findViewById(R.id.lt_dlg_mem_gsp_cbK);

        // Only the price and quantity fields are registered; the name view is not editable.
        registerEditText(priceEdit);
        registerEditText(quantityEdit);

        showBlurredBackground();

        priceEdit.addTextChangedListener(textChangeListener);
        quantityEdit.addTextChangedListener(textChangeListener);
        flagBox1.setOnCheckedChangeListener(priceToggleListener);
        priceCheck.setOnCheckedChangeListener(priceToggleListener);

        priceEdit.setOnFocusChangeListener(new NumericFocusListener(2, false, false, Amounts.ZERO));
        quantityEdit.setOnFocusChangeListener(new NumericFocusListener(3, false, false, Amounts.ONE));

        // When the product price is used the price field is locked, so focus goes to the quantity
        // instead.
        if (priceCheck.isChecked())
            quantityEdit.requestFocus();
        else
            priceEdit.requestFocus();
        modified = false;
        return dialog;
    }

    /**
     * Must run before the dialog is built, and product must be non-null, since a(Bundle) reads it
     * at once.
     */
    public void setup(MelviLixProduct product, ChangeListener2 refreshListener, ResultCallback resultCallback) {
        this.product = product;
        this.refreshListener = refreshListener;
        this.resultCallback = resultCallback;
    }


}

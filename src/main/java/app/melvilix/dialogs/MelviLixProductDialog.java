/*
 * Edits one MelviLixElement in a dialog. setMember must run before the dialog is created, because
 * onCreateDialog binds the views and fills them from the member through showValues. OK parses the
 * fields through readInputs and writes them back to the member. On success it refreshes the
 * provider, reports to the callback and dismisses; on a parse error it shows an error dialog
 * instead. The price-from-product checkbox switches the price field between the product's price,
 * which is read-only, and the member's own editable price.
 */
package app.melvilix.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.catalog.CodedException;
import app.catalog.MelviLixElement;
import app.receipt3.CancelHandler;
import app.ui.AppContext;
import app.util.ResourceProvider;
import app.util.ResultCallback;

import decimal.Amounts;
import decimal.Decimal;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;

public class MelviLixProductDialog extends MemDialogBase {

    /**
     * Stays null until setMember; every method that reads it assumes setMember ran before
     * onCreateDialog.
     */
    private MelviLixElement member = null;
    private TextView nameView;
    private EditText priceField, quantityField;
    private CheckBox defaultCheck, priceFromProductCheck;
    /**
     * May be null, so onOk and onCancelClick check it before use.
     */
    private ResultCallback resultCallback;

    /**
     * An unparsable quantity or price throws a CodedException before anything is written to
     * member.
     */
    private void readInputs() throws CodedException {
        String text = quantityField.getText().toString();
        Decimal quantity, price = null;
        try {
            quantity = Amounts.parse(text);
        } catch (NumberFormatException e) {
            throw new CodedException("", e);
        }

        // When the price comes from the product, the price text is not parsed at all and price
        // stays null. A disabled field showing the product price is therefore never copied into
        // the member.
        if(!priceFromProductCheck.isChecked()) {
            text = priceField.getText().toString();
            try {
                price = Amounts.parse(text);
            } catch (NumberFormatException e) {
                throw new CodedException("", e);
            }
        }
        member.setDefault(defaultCheck.isChecked());
        member.setPriceFromProduct(priceFromProductCheck.isChecked());
        member.setQuantity(quantity);
        // A null price leaves the member's stored price unchanged, so unchecking
        // price-from-product later shows that earlier price again.
        if (price != null) member.setPrice(price);
    }

    private void showValues() {
       nameView.setText(member.getProductItem().getName());
        // The product's price is shown but the field is disabled, so the user cannot enter a price
        // that readInputs would ignore.
        if(member.isPriceFromProduct()) {
            priceField.setText(member.getProductItem().getPrice().format("0.00"));
            priceField.setEnabled(false);
        } else {
            priceField.setText(member.getPrice().format("0.00"));
            priceField.setEnabled(true);
        }
        // Three decimals here match the three digits given to the quantity field's
        // NumericFocusListener; the price uses two, like its listener.
        quantityField.setText(member.getQuantity().format("0.000"));
        defaultCheck.setChecked(member.isDefault());
        priceFromProductCheck.setChecked(member.isPriceFromProduct());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result =  super.onCreateDialog(savedInstanceState);
        TextChangeWatcher textWatcher = new TextChangeWatcher();
        CheckChangeListener checkWatcher = new CheckChangeListener();
        nameView = contentView.findViewById(R.id.lt_dlg_mem_gsp_etName);
        priceField = contentView.findViewById(R.id.lt_dlg_mem_gsp_etPrice);
        quantityField = contentView.findViewById(R.id.lt_dlg_mem_gsp_etQuantity);
        defaultCheck = contentView.findViewById(R.id.lt_dlg_mem_gsp_cbD);
        priceFromProductCheck = contentView.findViewById(R.id.lt_dlg_mem_gsp_cbK);
        attachFocusTouch(priceField);
        attachFocusTouch(quantityField);
        // Fields are filled before the text and check listeners are attached, so this initial fill
        // does not reach them.
        showValues();
        priceField.addTextChangedListener(textWatcher);
        quantityField.addTextChangedListener(textWatcher);
        defaultCheck.setOnCheckedChangeListener(checkWatcher);
        priceFromProductCheck.setOnCheckedChangeListener(checkWatcher);
        priceField.setOnFocusChangeListener(new NumericFocusListener(
                2, false, false, Amounts.ZERO));
        quantityField.setOnFocusChangeListener(new NumericFocusListener(
                3, false, false, Amounts.ONE));
        // Focus goes to quantity when the price field is disabled, because then only quantity can
        // be edited.
        EditText focus = this.priceFromProductCheck.isChecked() ? this.quantityField : this.priceField;
        focus.requestFocus();
        // Resets the base class's dirty flag after all setup, so the dialog opens as unchanged.
        dirty = false;
        return result;
    }

    public void setMember(MelviLixElement member, ResourceProvider provider,
                          ResultCallback resultCallback) {
        this.member = member;
        // The provider is kept as the base completionListener and is refreshed in onOk only after
        // the inputs are saved.
        this.completionListener = provider;
        this.resultCallback = resultCallback;
    }

    @Override
    protected int getLayoutId() {
        return R.attr.alt_dialog_mem_gastrosetproduct;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.lt_dialog_mem_gsp_title);
    }

    @Override
    protected void onOk() {
        keyboardManager.removeListener(this);
        try {
            readInputs();
            // Reached only if readInputs did not throw. On a CodedException the dialog stays open,
            // the refresh and callback are skipped, and the error dialog gets a CancelHandler
            // built on this dialog.
            completionListener.refresh();
            if(resultCallback != null) resultCallback.onSuccess(null);
            dismiss();
        } catch (CodedException e) {
            AppContext.getDialogs().showErrorCancellable(getActivity(),
                    getString(R.string.lt_dialog_mem_gsp_notvalid), e.getMessage(),
                    new CancelHandler(this));
        }
    }

    @Override
    protected void onCancelClick() {
        super.onCancelClick();
        // Cancel also reports onSuccess(null), exactly as OK does, so the callback alone cannot
        // tell the two apart.
        if(resultCallback != null) resultCallback.onSuccess(null);
    }

    /**
     * Any checkbox change refreshes the title. Only the price-from-product box also rewrites the
     * price field, and then it takes the value from the model, either the product price or the
     * member's stored price. Any price typed before toggling is discarded.
     */
    private class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            refreshTitle();
            if (compoundButton == priceFromProductCheck) {
                priceField.setEnabled(!checked);
                if (checked) {
                    priceField.setText(member.getProductItem().getPrice().format("0.00"));
                } else {
                    priceField.setText(member.getPrice().format("0.00"));
                }
            }
        }
    }
}

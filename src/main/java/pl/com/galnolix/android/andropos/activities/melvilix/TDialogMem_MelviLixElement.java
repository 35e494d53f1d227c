/*
 * Edits one set element's name, price and three flags in a dialog. setup must run before
 * a(Bundle), because a(Bundle) looks up the widgets and fills them straight from the element. The
 * listeners are attached only after that fill, so loading the values does not mark the dialog
 * modified, while later edits do. On confirm, readValues copies the widgets back into the element,
 * and then the refresh listener and the result callback are told. A ValidationException instead
 * shows an error box and leaves the element unchanged, because readValues validates everything
 * before it writes anything.
 */
package pl.com.galnolix.android.andropos.activities.melvilix;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.application.AppServices;
import app.catalog.MelviLixElement;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.ui.ChangeListener2;
import app.util.ResultCallback;
import pl.com.galnolix.at.c.Amount;
import decimal.Amounts;

public class TDialogMem_MelviLixElement extends TDialogMem_Base {

    private MelviLixElement element = null;
    private ResultCallback resultCallback;
    private EditText nameEdit;
    private EditText priceEdit;

    /**
     * Shared by all three checkboxes, so any toggle marks the dialog modified; only priceCheck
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
                // Checking shows "-" in a locked field. Unchecking restores the price stored in
                // the element, not text typed earlier: typing 7.50, checking, then unchecking
                // shows the element's old price again.
                if (isChecked)
                    priceEdit.setText("-");
                else
                    priceEdit.setText(element.getPrice().format("0.00"));
            }
        }
    }

    private CheckBox flagBox1;
    private CheckBox flagBox2;
    private CheckBox priceCheck;

    /**
     * Fills the widgets from the element. A disabled price shows as "-" in a locked field;
     * otherwise the price is formatted with the pattern 0.00 and the field is editable.
     */
    private void showBlurredBackground() {
        nameEdit.setText(element.getName());
        if (element.isPriceDisabled()) {
            priceEdit.setText("-");
            priceEdit.setEnabled(false);
        } else {
            priceEdit.setText(element.getPrice().format("0.00"));
            priceEdit.setEnabled(true);
        }
        flagBox1.setChecked(element.isOptionO());
        flagBox2.setChecked(element.isOptionW());
        priceCheck.setChecked(element.isPriceDisabled());
    }

    /**
     * The price is parsed before anything is stored, so a bad price throws before the name and
     * flags are written to the element.
     */
    private void readValues() throws ValidationException {
        String name = nameEdit.getText().toString();
        // An empty name is rejected with an empty message, which becomes the detail text of the
        // error box.
        if (name.isEmpty())
            throw new ValidationException("");

        Amount value = null;
        // With the price disabled the field holds "-", so it is not parsed, and the element keeps
        // its stored price.
        if (!priceCheck.isChecked()) {
            String s = priceEdit.getText().toString();
            try {
                value = Amounts.parse(s);
            } catch (NumberFormatException e) {
                throw new ValidationException("", e);
            }
        }
        element.setName(name);
        element.setOptionO(flagBox1.isChecked());
        element.setOptionW(flagBox2.isChecked());
        element.setPriceDisabled(priceCheck.isChecked());
        if (value != null)
            element.setPrice(value);
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_gastrosetelement;
    }

    @Override
    protected String registerKeyboardListener() {
        return a(R.string.lt_dialog_mem_gse1_title);
    }

    @Override
    protected void applyWindowFlags() {
        // Unregistering comes before validation, so it happens whether or not the input turns out
        // valid.
        dialogRegistry.unregister(this);
        try {
            readValues();
            // The refresh listener goes first, then the optional callback with a null result, then
            // a().
            refreshListener.notifyChanged();
            if (resultCallback != null)
                resultCallback.onDone(null);
            a();
        } catch (ValidationException e) {
            // a() is not reached on this path, and the widgets keep the user's input; the error
            // box gets a DialogCallback for this dialog.
            AppServices.getMessageBox().showError(u(),
                    a(R.string.lt_dialog_mem_gse1_notvalid), e.getMessage(), new DialogCallback(this));
        }
    }

    @Override
    protected void requestCancel() {
        super.requestCancel();
        // The callback gets null here and on confirm alike, so its argument does not tell the two
        // outcomes apart.
        if (resultCallback != null)
            resultCallback.onDone(null);
        // Cancel also notifies the refresh listener.
        refreshListener.notifyChanged();
    }

    @Override
    public Dialog a(Bundle savedInstanceState) {
        Dialog dialog = super.a(savedInstanceState);

        TextChangeListener textChangeListener = new TextChangeListener();
        PriceToggleListener priceToggleListener = new PriceToggleListener();

        nameEdit = (EditText) dialogView.findViewById(R.id.lt_dlg_mem_gse1_etName);
        priceEdit = (EditText) dialogView.findViewById(R.id.lt_dlg_mem_gse1_etPrice);
        flagBox1 = (CheckBox) dialogView.findViewById(R.id.lt_dlg_mem_gse1_cbO);
        flagBox2 = (CheckBox) dialogView.findViewById(R.id.lt_dlg_mem_gse1_cbW);
        priceCheck = (CheckBox) dialogView.findViewById(R.id.lt_dlg_mem_gse1_cbR);

        // Only the two text fields are registered; the checkboxes are not.
        registerEditText(nameEdit);
        registerEditText(priceEdit);

        showBlurredBackground();

        nameEdit.addTextChangedListener(textChangeListener);
        priceEdit.addTextChangedListener(textChangeListener);
        flagBox1.setOnCheckedChangeListener(priceToggleListener);
        flagBox2.setOnCheckedChangeListener(priceToggleListener);
        priceCheck.setOnCheckedChangeListener(priceToggleListener);

        priceEdit.setOnFocusChangeListener(new NumericFocusListener(2, false, false, Amounts.ZERO));

        // Cleared after every listener is attached, so the dialog opens unmodified.
        modified = false;
        nameEdit.requestFocus();
        return dialog;
    }

    /**
     * Must run before the dialog is built, and element must be non-null, since a(Bundle) reads it
     * at once.
     */
    public void setup(MelviLixElement element, ChangeListener2 refreshListener, ResultCallback resultCallback) {
        this.element = element;
        this.refreshListener = refreshListener;
        this.resultCallback = resultCallback;
    }

}

/*
 * Edits the discount percentage of one DiscountLevel in a dialog built on TDialogMem_Base. setup
 * supplies the level, the store it is saved through and an optional change callback, and it must
 * run before createDialog, which fills the field from the level. On confirmation applyWindowFlags
 * parses and range-checks the text, writes it into the level, saves it and then notifies the
 * callback. Validation and database failures are reported through the dialog manager instead of
 * closing the dialog.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.data.BarcodeFormatStore;
import app.db.DatabaseException;
import app.catalog.DiscountLevel;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.ui.ChangeListener2;
import pl.com.galnolix.common.amount.Amount;
import decimal.Amounts;

public class TDialogMem_DiscountLevel extends TDialogMem_Base {

    /**
     * Level being edited; validateDiscount updates it in place before it is saved.
     */
    private DiscountLevel discountLevel;
    private EditText discountField;

    /**
     * On confirmation the level is written here with save(discountLevel, false).
     */
    private BarcodeFormatStore discountDocument;
    /**
     * Optional; when null the level is still saved, but nothing is notified.
     */
    private ChangeListener2 callback;

    public TDialogMem_DiscountLevel(DialogInterface.OnCancelListener cancelListener) {
        super();
        // The listener is kept in the inherited cancelListener2 field.
        this.cancelListener2 = cancelListener;
    }

    private void showBlurredBackground() {
        // Shows the stored discount with the pattern 0.00, which gives two decimal places.
        discountField.setText(discountLevel.getDiscount().format("0.00"));
    }

    private void validateDiscount() throws ValidationException {
        Amount value;
        try {
            // If Amounts.parse cannot read the text, it raises NumberFormatException, which is
            // mapped below to the same message as an out-of-range value.
            value = Amounts.parse(discountField.getText().toString());
            // If compare returns 1 for greater and -1 for less, values above HUNDRED or below ZERO
            // are rejected: 0 and 100 pass, while 100.01 and -0.5 do not.
            if (value.compare(Amounts.HUNDRED) == 1 || value.compare(Amounts.ZERO) == -1)
                throw new ValidationException(a(R.string.lt_dialog_mem_dl_discounterror));
            // The level changes only after the range check passes, so a rejected value never
            // reaches it.
            discountLevel.setDiscount(value);
        } catch (NumberFormatException e) {
            throw new ValidationException(a(R.string.lt_dialog_mem_dl_discounterror));
        }
    }

    // -------------------------------------------

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {

        Dialog dialog = super.createDialog(savedInstanceState);

        // rejestracja detektora zmiany danych
        TextChangeListener textListener = new TextChangeListener();

        // lokalizacja widget'ów
        discountField = (EditText) contentView.findViewById(R.id.lt_dlg_dl_tvDiscount);

        // wpisz bieżącą wartość rabatu
        showBlurredBackground();

        // ustaw obs³ugê numerycznego pola edycyjnego
        discountField.addTextChangedListener(textListener);
        // Both listeners are attached only after showBlurredBackground has filled the field, so
        // the initial setText is not reported to the text listener.
        discountField.setOnFocusChangeListener(new NumericFocusListener(2, false, false, Amounts.ZERO));

        // Clears the inherited modified flag so the newly opened dialog counts as unchanged.
        modified = false;

        return dialog;
    }

    public void setup(DiscountLevel dl, BarcodeFormatStore doc, ChangeListener2 callback2) {
        this.discountLevel = dl;
        this.discountDocument = doc;
        this.callback = callback2;
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_discountlevel;
    }

    @Override
    protected String registerKeyboardListener() {
        // A negative id gets the bare title; otherwise the id is appended, so id 7 gives the title
        // followed by " [id: 7]".
        if (discountLevel.getId() < 0)
            return a(R.string.lt_dialog_mem_dl_title);
        else
            return a(R.string.lt_dialog_mem_dl_title) + " [id: " + discountLevel.getId() + "]";
    }

    @Override
    protected void applyWindowFlags() {

        // Unregistration happens before validation, so it has already run by the time an error
        // dialog is shown.
        dialogRegistry.unregister(this);

        try {

            // Throws ValidationException before anything is saved when the text is unparseable or
            // out of range.
            validateDiscount();

            // zapisz poziom rabatowy
            discountDocument.save(discountLevel, false);
            // The callback runs only after a successful save; a DatabaseException from save skips
            // it and goes to the second handler.
            if (callback != null)
                callback.onChanged();

            this.a();

        } catch (ValidationException ex) {
            AppServices.getDialogManager().showError(u(),
                    a(R.string.lt_dialog_mem_dl_notValid),
                    ex.getMessage(),
                    new DialogCallback(this)
            );
        } catch (DatabaseException ex) {
            AppServices.getDialogManager().showError(u(),
                    a(R.string.app_err_DatabaseError),
                    ex.getMessage(),
                    new DialogCallback(this)
            );
        }
    }
}

/*
 * Shows the current counter of one document number group for a document type and lets the user
 * replace it. The constructor reads the current value from the application's document number
 * store. createDialog displays that value and an empty field for the new one. On confirmation
 * applyWindowFlags parses and checks the new number, stores it under the same type and group, and
 * refreshes the hosting ActivityDocNumber. Any failure on that path is shown as an error dialog.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import app.db.DatabaseException;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.data.documents.DocumentType;

public class TDialogMem_DocNumberEdit extends TDialogMem_Base {

    private EditText newValueField;
    private TextView currValueView;

    /**
     * Returned as the dialog heading by registerKeyboardListener.
     */
    private String title = "";

    /**
     * Notified in dismissAll before the base class dismisses the dialog.
     */
    private DialogInterface.OnCancelListener cancelListener7 = null;

    /**
     * Read once in the constructor; it stays at its default 0 if the database read fails.
     */
    private int currentValue;
    /**
     * Holds the number group passed to the constructor; it is used with docType when the new value
     * is stored.
     */
    private int docNumber;
    private DocumentType docType;

    // -------------------------------------------

    public TDialogMem_DocNumberEdit(DocumentType docType,
                                    int docNumberGroup,
                                    String title,
                                    DialogInterface.OnCancelListener cancelListener2) {
        this.docType = docType;
        this.docNumber = docNumberGroup;
        this.title = title;

        try {
            // The read happens when the object is constructed, not when the dialog is built, so a
            // later change to the store is not reflected in the shown value.
            currentValue = TAppAndroPos.getInstance().getDocNumbers().getNumber(this.docType, docNumberGroup);
        } catch (DatabaseException ex) {
            AppServices.getDialogManager().showException(u(),
                                a(R.string.alertUi_error),
                                ex.getMessage(),
                                ex
            );
        }

        this.cancelListener7 = cancelListener2;
    }

    private void validateDocNumber(DocumentType docType, int docNumber)
            throws ValidationException {

        // Only dtKitchenOrder numbers are limited here: 98 is accepted and 99 is rejected, while
        // other types pass with any value.
        if (docType == DocumentType.dtKitchenOrder && docNumber > 98)
            throw new ValidationException(a(R.string.dlgDocNumKithenOrderInvalid));
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {

        Dialog dialog = super.createDialog(savedInstanceState);

        // rejestracja detektora zmiany danych
        TextChangeListener textListener = new TextChangeListener();

        // lokalizacja widget'ów
        newValueField = (EditText) contentView.findViewById(R.id.etNewValue);
        currValueView = (TextView) contentView.findViewById(R.id.tvCurrValue);

        // The only editable field; the current value is shown in a plain TextView.
        registerEditText(newValueField);

        // przypisz detektory gubienia focusa
        newValueField.setOnFocusChangeListener(this);

        // pokaż bieżącą wartość
        currValueView.setText(String.valueOf(currentValue));

        // funkcje obs³ugi
        newValueField.addTextChangedListener(textListener);

        // Marks the dialog as unchanged after setup, and focus goes to the new-value field.
        modified = false;
        newValueField.requestFocus();

        return dialog;
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_docnumedit;
    }

    @Override
    protected String registerKeyboardListener() {
        return title;
    }

    @Override
    protected void applyWindowFlags() {

        try {

            // Empty or non-numeric text makes Integer.valueOf throw NumberFormatException, which
            // the general catch below turns into an error dialog.
            int newValue = Integer.valueOf(newValueField.getText().toString());
            // Parsing and validation both come before unregistering, so a rejected value returns
            // here with the dialog still registered.
            validateDocNumber(docType, newValue);

            // Reached only for a value that passed parsing and validation.
            dialogRegistry.unregister(this);

            // Stores the new value under the type and group this dialog was created for; the host
            // is then cast to ActivityDocNumber and refreshed.
            TAppAndroPos.getInstance().getDocNumbers().setNumber(docType, docNumber, newValue);

            ((ActivityDocNumber) u()).refresh();

            // zakmnij okienko dialogowe
            this.a();

        } catch (Exception ex) {
            AppServices.getDialogManager().showError(u(),
                                a(R.string.alertUi_error),
                                ex.getMessage(),
                                new DialogCallback(this)
            );
        }
    }

    @Override
    public void dismissAll() {

        // Called with a null dialog argument, so the listener must not rely on it.
        if (cancelListener7 != null)
            cancelListener7.onCancel(null);

        super.dismissAll();
    }
}

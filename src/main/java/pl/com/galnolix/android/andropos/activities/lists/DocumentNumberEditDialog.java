/*
 * Dialog for changing one document numbering counter, chosen by a PosDatabase.DocumentType and an
 * index. The constructor reads the current value from the database; a read failure is kept and
 * shown once when the view is built. On OK the typed number is parsed, checked, written with
 * updateNumbering, and the hosting ActivityDocNumber rebuilds its list before the dialog closes.
 * The listener passed to the constructor is notified from onDestroyView.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import app.receipt3.CancelHandler;
import app.catalog.CodedException;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.ui.AppContext;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class DocumentNumberEditDialog extends MemDialogBase {
    
    private PosDatabase.DocumentType docKind;
    private int docNumber;
    private String dialogTitle;
    
    /**
     * Stays 0 when the database read in the constructor failed, and that 0 is what the
     * current-value view then shows.
     */
    private int currentValue;
    /**
     * Kept from the constructor until onCreateDialog shows it, then cleared so the error is
     * reported only once.
     */
    private DatabaseException readError = null;
    
    private EditText newValueEdit;
    private TextView currentValueView;
    private DialogInterface.OnCancelListener closeListener = null;
    
    
    public DocumentNumberEditDialog(PosDatabase.DocumentType docKind, int docNumber, String dialogTitle, 
            DialogInterface.OnCancelListener l) {
        this.docKind = docKind;
        this.docNumber = docNumber;
        this.dialogTitle = dialogTitle;
        
        // Pobierz obecną wartość
        try {
            TAppAndroPos pos = TAppAndroPos.getInstance();
            currentValue = pos.getPosDatabase().findIntValue(docKind, docNumber);
        }
        catch (DatabaseException ex) {
            readError = ex;
        }
        
        this.closeListener = l;
    }
    
    
    /**
     * Only kitchen orders are limited: for dtKitchenOrder a value above 98 throws, while other
     * kinds accept any value. For example 98 passes and 99 is rejected.
     */
    private void validateDocNumber(PosDatabase.DocumentType docKind, int docNumber) throws CodedException {
        if (docKind == PosDatabase.DocumentType.dtKitchenOrder && docNumber > 98) {
            throw new CodedException(getString(R.string.dlgDocNumKithenOrderInvalid));
        }
    }
    

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        final TextChangeWatcher textWatchter = new TextChangeWatcher();
        
        newValueEdit = (EditText)contentView.findViewById(R.id.etNewValue);
        currentValueView = (TextView)contentView.findViewById(R.id.tvCurrValue);
        
        attachFocusTouch(newValueEdit);
        newValueEdit.setOnFocusChangeListener(this);
        
        currentValueView.setText(String.valueOf(currentValue));
        
        if (readError != null) {
            Activity activity = getActivity();
            AppContext.getDialogs().showError(activity,
                    getString(R.string.alertUi_error), readError.getMessage(), readError);
            readError = null;
        }
        
        newValueEdit.addTextChangedListener(textWatchter);

        // Reset after the view and watcher setup so the dialog opens with dirty false.
        dirty = false;
        newValueEdit.requestFocus();

        return dialog;
    }
    
    
    /**
     * Kod wykonywany przy zamknięciu dialogu.
     */
    @Override
    public void onDestroyView() {
        // Poinformuj słuchacza o zamknięciu dialogu
        if (closeListener != null) {
            // Called on every view teardown, whether through OK, cancel or another dismissal, and
            // null is passed as the dialog argument.
            closeListener.onCancel(null);
        }
        // Teraz to co pochodzi z klasy bazowej.
        super.onDestroyView();
    }


    @Override
    protected int getLayoutId() {
        return R.attr.alt_dialog_mem_docnumedit;
    }
    

    @Override
    protected String getTitle() {
        return dialogTitle;
    }
    
    
    /**
     * Obsługuje nacisnięcie przycisku OK. Powoduje zapisanie
     * danych.
     */
    @Override
    protected void onOk() {
        try {
            // Empty or non-numeric text makes Integer.valueOf throw NumberFormatException, which
            // the catch below turns into a message; nothing is validated or written in that case.
            int newValue = Integer.valueOf(newValueEdit.getText().toString());
            validateDocNumber(docKind, newValue);
            
            // The keyboard listener is removed only after validation passes, so a rejected value
            // leaves it in place while the dialog stays open.
            keyboardManager.removeListener(this);
            // Ustaw nowy numer
            TAppAndroPos pos = TAppAndroPos.getInstance();
            pos.getPosDatabase().updateNumbering(docKind, docNumber, newValue);
            // Odśwież widok
            ActivityDocNumber activityDocNumber = (ActivityDocNumber)getActivity();
            activityDocNumber.buildEntries();
            // Gotowe
            dismiss();
        }
        catch (Exception ex) {
            AppContext.getDialogs().showMessage(getActivity(), 
                    getString(R.string.alertUi_error), ex.getMessage(), 
                    new CancelHandler(this));
        }
    }
}

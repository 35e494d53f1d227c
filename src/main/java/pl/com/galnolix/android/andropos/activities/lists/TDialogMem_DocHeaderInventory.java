/*
 * Edits the header of an inventory document: its number, description, responsible person and
 * creation date. setDocument must supply the InventoryHeader before createDialog, which copies its
 * values into the fields. applyWindowFlags copies the edited text back into the same object and
 * continues on success. The creation date is shown and parsed with the application's Date display
 * pattern. The two inner listeners let the user pick that date from a DatePickerDialog, which
 * writes the chosen date back into the field as text.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.data.headers.InventoryHeader;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.common.date.DateCalculator;
import pl.com.galnolix.common.date.DateCalculatorFactory;
import pl.com.galnolix.common.date.InvalidDateException;

public class TDialogMem_DocHeaderInventory extends TDialogMem_Base {

    /**
     * Header edited in place; it must be set before createDialog, which reads it at once.
     */
    private InventoryHeader document = null;

    private EditText docNoField = null;
    /**
     * Filled by typing or through the date picker button, and not passed to registerEditText like
     * the three text fields.
     */
    private EditText creationDateField = null;
    private EditText descriptionField = null;
    private EditText responsibleField = null;

    // -------------------------------------------

    private class InventoryDateSetListener implements DatePickerDialog.OnDateSetListener {

        /**
         * Field that receives the chosen date; each listener instance is bound to exactly one
         * field.
         */
        private final EditText dateField;

        private InventoryDateSetListener(EditText dateField) {
            this.dateField = dateField;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker counts months from 0, so 1 is added before the date is built; March
            // arrives as 2 and becomes 3.
            ++monthOfYear;
            try {
                // If the values do not form a valid date, InvalidDateException is swallowed and
                // the field keeps its previous text.
                DateCalculator dateCal = DateCalculatorFactory.of(year, monthOfYear, dayOfMonth);
                dateField.setText(dateCal.format(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date)));
            } catch (InvalidDateException ignore) {}
        }
    }

    private class InventoryDateButtonListener implements View.OnClickListener {

        private final EditText dateField;

        private InventoryDateButtonListener(EditText dateField) {
            this.dateField = dateField;
        }

        @Override
        public void onClick(View v) {

            DateCalculator dateCal;
            try {
                // Opens the picker at the date already in the field, parsed with the same display
                // pattern that was used to write it.
                dateCal = DateCalculatorFactory.parse(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date),
                                                      dateField.getText().toString());
            } catch (InvalidDateException ignore) {
                // Empty or unparseable text falls back to the current date as the picker's start;
                // the month is then lowered by 1 because the picker counts months from 0.
                dateCal = DateCalculatorFactory.now();
            }

            (new DatePickerDialog(TDialogMem_DocHeaderInventory.this.u(),
                                  new InventoryDateSetListener(dateField),
                                  dateCal.getYear(), dateCal.getMonth() - 1, dateCal.getDay())).show();
        }
    }

    // -------------------------------------------

    private void showBlurredBackground() {

        // The pattern is the one readDocument parses with, so a date shown here reads back
        // unchanged.
        String datePattern = TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date);

        docNoField.setText(document.docNo);
        descriptionField.setText(document.description);
        // creationDate must be non-null here, because format is called on it directly.
        creationDateField.setText(document.creationDate.format(datePattern));
        responsibleField.setText(document.responsiblePerson);
    }

    /**
     * Copies every field back into the header; the text fields are stored exactly as typed,
     * without checks.
     */
    private void readDocument() throws ValidationException {
        document.docNo = docNoField.getText().toString();
        document.description = descriptionField.getText().toString();
        document.responsiblePerson = responsibleField.getText().toString();

        try {
            // A date that does not parse is replaced by the current date instead of being
            // reported, so a garbled entry is stored as today.
            document.creationDate = DateCalculatorFactory.parse(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date),
                                                                creationDateField.getText().toString());
        } catch (InvalidDateException ignore) {
            document.creationDate = DateCalculatorFactory.now();
        }
    }

    // -------------------------------------------

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {

        Dialog dialog = super.createDialog(savedInstanceState);

        // rejestracja detektora zmiany danych
        TextChangeListener textListener = new TextChangeListener();

        // lokalizacja widget'ów
        docNoField = (EditText) contentView.findViewById(R.id.lt_dlg_mem_dhi_etDocNo);
        descriptionField = (EditText) contentView.findViewById(R.id.lt_dlg_mem_dhi_etDescription);
        responsibleField = (EditText) contentView.findViewById(R.id.lt_dlg_mem_dhi_etResponsiblePerson);

        // Only the three free-text fields are registered; the date field is left out.
        registerEditText(docNoField);
        registerEditText(responsibleField);
        registerEditText(descriptionField);

        // przypisz detektory gubienia focusa
        docNoField.setOnFocusChangeListener(this);
        // The dialog itself handles focus changes for the free-text fields.
        descriptionField.setOnFocusChangeListener(this);
        responsibleField.setOnFocusChangeListener(this);

        // obsługa pola daty utworzenia dokumentu
        creationDateField = (EditText) contentView.findViewById(R.id.lt_dlg_mem_dhi_etDateCreation);
        Button dateButton = (Button) contentView.findViewById(R.id.lt_dlg_mem_dhi_btnDateCreation);
        // The button opens a picker tied to creationDateField.
        dateButton.setOnClickListener(new InventoryDateButtonListener(creationDateField));

        // wypełnij pola danymi dokumentu
        showBlurredBackground();

        // funkcje obs³ugi
        docNoField.addTextChangedListener(textListener);
        // Text listeners are attached after showBlurredBackground has filled the fields, so the
        // initial values do not reach them as edits.
        descriptionField.addTextChangedListener(textListener);
        creationDateField.addTextChangedListener(textListener);
        responsibleField.addTextChangedListener(textListener);

        // domyślnie ustaw focus na numer dokumentu
        docNoField.requestFocus();

        return dialog;
    }

    public void setDocument(InventoryHeader header) {
        this.document = header;
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_docheader_inventory;
    }

    @Override
    protected String registerKeyboardListener() {
        return a(R.string.lt_dialog_mem_dhi_header);
    }

    @Override
    protected void applyWindowFlags() {
        try {
            // Unregisters before reading the fields, so an error dialog appears with this dialog
            // already unregistered.
            dialogRegistry.unregister(this);
            readDocument();
            // Reached only when readDocument returns without throwing.
            this.a();
        } catch (ValidationException ex) {
            AppServices.getDialogManager().showError(u(),
                                a(R.string.lt_dialog_mem_dhi_dataNotValid),
                                ex.getMessage(),
                                new DialogCallback(this)
            );
        }
    }
}

/*
 * Edits an order header: its document number, description, creation date and realization date.
 * setOrder must supply the OrderHeader before createDialog, which copies its values into the
 * fields. applyWindowFlags writes the edited values back into the same object and continues on
 * success. Both dates are shown and parsed with the application's Date display pattern. Each date
 * field has its own button, which opens a DatePickerDialog through a separate listener instance
 * bound to that field, so a picked date lands only in the field whose button was pressed.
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
import pl.com.galnolix.android.data.headers.OrderHeader;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.common.date.DateCalculator;
import pl.com.galnolix.common.date.DateCalculatorFactory;
import pl.com.galnolix.common.date.InvalidDateException;

public class TDialogMem_DocHeaderOrder extends TDialogMem_Base {

    /**
     * Header edited in place; setOrder must run before createDialog, which reads it immediately.
     */
    private OrderHeader order = null;

    private EditText docNoField = null;
    private EditText creationDateField = null;
    /**
     * Second date field; it reuses the same inner listener classes as creationDateField through
     * its own instances.
     */
    private EditText realizationDateField = null;
    private EditText descriptionField = null;

    // -------------------------------------------

    private class OrderDateSetListener implements DatePickerDialog.OnDateSetListener {

        /**
         * Target field of this listener; the creation and realization buttons each get a listener
         * with their own field.
         */
        private final EditText dateField;

        private OrderDateSetListener(EditText dateField) {
            this.dateField = dateField;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The picker counts months from 0, so December arrives as 11 and becomes 12 before the
            // date is built.
            ++monthOfYear;
            try {
                // An invalid combination throws InvalidDateException, which is ignored, leaving
                // the field text unchanged.
                DateCalculator dateCal = DateCalculatorFactory.of(year, monthOfYear, dayOfMonth);
                dateField.setText(dateCal.format(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date)));
            } catch (InvalidDateException ignore) {}
        }
    }

    private class OrderDateButtonListener implements View.OnClickListener {

        private final EditText dateField;

        private OrderDateButtonListener(EditText dateField) {
            this.dateField = dateField;
        }

        @Override
        public void onClick(View v) {

            DateCalculator dateCal;
            try {
                // The picker starts at the field's current date, read with the pattern the field
                // is written in.
                dateCal = DateCalculatorFactory.parse(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date),
                                                      dateField.getText().toString());
            } catch (InvalidDateException ignore) {
                // Empty or unreadable text starts the picker at today; the month is then lowered
                // by 1 because the picker counts months from 0.
                dateCal = DateCalculatorFactory.now();
            }

            (new DatePickerDialog(TDialogMem_DocHeaderOrder.this.u(),
                                  new OrderDateSetListener(dateField),
                                  dateCal.getYear(), dateCal.getMonth() - 1, dateCal.getDay())).show();
        }
    }

    // -------------------------------------------

    private void showBlurredBackground() {

        // The same pattern is used by readOrder, so shown dates parse back to the same values.
        String datePattern = TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date);

        docNoField.setText(order.docNo);
        descriptionField.setText(order.description);
        creationDateField.setText(order.creationDate.format(datePattern));
        // Both dates are formatted directly, so neither may be null on the header.
        realizationDateField.setText(order.realizationDate.format(datePattern));
    }

    /**
     * Writes all four fields back into the header; the text fields are stored as typed, with no
     * checks.
     */
    private void readOrder() throws ValidationException {
        order.docNo = docNoField.getText().toString();
        order.description = descriptionField.getText().toString();

        try {
            // An unparseable creation date becomes the current date instead of raising an error.
            order.creationDate = DateCalculatorFactory.parse(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date),
                                                             creationDateField.getText().toString());
        } catch (InvalidDateException ignore) {
            order.creationDate = DateCalculatorFactory.now();
        }

        try {
            // The realization date is handled on its own: if it cannot be parsed, it also becomes
            // today, whatever the creation date holds.
            order.realizationDate = DateCalculatorFactory.parse(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date),
                                                                realizationDateField.getText().toString());
        } catch (InvalidDateException ignore) {
            order.realizationDate = DateCalculatorFactory.now();
        }
    }

    // -------------------------------------------

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {

        Dialog dialog = super.createDialog(savedInstanceState);

        // rejestracja detektora zmiany danych
        TextChangeListener textListener = new TextChangeListener();

        // lokalizacja widget'ów
        docNoField = (EditText) contentView.findViewById(R.id.lt_dlg_mem_dho_etDocNo);
        descriptionField = (EditText) contentView.findViewById(R.id.lt_dlg_mem_dho_etDescription);

        // Only the two free-text fields are registered; the two date fields are left out.
        registerEditText(docNoField);
        registerEditText(descriptionField);

        // przypisz detektory gubienia focusa
        docNoField.setOnFocusChangeListener(this);
        descriptionField.setOnFocusChangeListener(this);

        // obsługa pola daty utworzenia dokumentu
        creationDateField = (EditText) contentView.findViewById(R.id.lt_dlg_mem_dho_etDateCreation);
        Button dateButton = (Button) contentView.findViewById(R.id.lt_dlg_mem_dho_btnDateCreation);
        // The first button is bound to the creation date field.
        dateButton.setOnClickListener(new OrderDateButtonListener(creationDateField));

        // obs³uga pola opisuj¹cego datê realizacji zamówienia
        realizationDateField = (EditText) contentView.findViewById(R.id.lt_dlg_mem_dho_etDateRealization);
        // The button variable is reused for the second button, which gets its own listener for the
        // realization date field.
        dateButton = (Button) contentView.findViewById(R.id.lt_dlg_mem_dho_btnDateRealization);
        dateButton.setOnClickListener(new OrderDateButtonListener(realizationDateField));

        // wypełnij pola danymi zamówienia
        showBlurredBackground();

        // funkcje obs³ugi
        docNoField.addTextChangedListener(textListener);
        descriptionField.addTextChangedListener(textListener);
        creationDateField.addTextChangedListener(textListener);
        // All text listeners are attached after the initial fill, so the prefilled values are not
        // reported to them as edits.
        realizationDateField.addTextChangedListener(textListener);

        // domyślnie ustaw focus na numer dokumentu
        docNoField.requestFocus();

        return dialog;
    }

    public void setOrder(OrderHeader order) {
        this.order = order;
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_docheader_order;
    }

    @Override
    protected String registerKeyboardListener() {
        return a(R.string.lt_dialog_mem_dho_header);
    }

    @Override
    protected void applyWindowFlags() {
        try {
            // Unregisters before reading the fields, so any error dialog appears with this dialog
            // already unregistered.
            dialogRegistry.unregister(this);
            readOrder();
            // Reached only when readOrder completes without a ValidationException.
            this.a();
        } catch (ValidationException ex) {
            AppServices.getDialogManager().showError(u(),
                                a(R.string.lt_dialog_mem_dho_dataNotValid),
                                ex.getMessage(),
                                new DialogCallback(this)
            );
        }
    }
}

/*
 * Shows a dialog for editing a document header held in a ReceiptSettings object: a document
 * number, a description and two dates. setHeader must supply the object before the dialog is
 * created, because onCreateDialog copies its fields into the edit boxes through
 * loadFieldsFromHeader. Each date box has a button that opens a platform date picker seeded from
 * the box's current text, and the chosen date is written back as text in the app's date format. On
 * OK the texts are copied back into the same object, and any date that does not parse is replaced
 * by the current date.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import app.receipt3.CancelHandler;
import app.catalog.CodedException;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import app.receipt.ReceiptSettings;
import app.ui.AppContext;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class DocumentHeaderDateDialog extends MemDialogBase {
    
    /**
     * Set by setHeader and written directly by saveFieldsToHeader, so the caller's own instance
     * receives the edits.
     */
    private ReceiptSettings header = null;
    
    private EditText docNoEdit = null;
    private EditText dateCreationEdit = null;
    private EditText dateRealizationEdit = null;
    private EditText descriptionEdit = null;
    
    
    /**
     * Dates are parsed with the same format that loadFieldsFromHeader used to display them. If a
     * box holds text that does not parse, for example a half-typed date, DateUtils.parse throws
     * and that field falls back to DateUtils.now() instead of stopping the save.
     */
    private void saveFieldsToHeader() throws CodedException {
        header.name = docNoEdit.getText().toString();
        header.externalId = descriptionEdit.getText().toString();
        
        String dateFmt = TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date);
        try {
            header.amount = DateUtils.parse(dateFmt, dateCreationEdit.getText().toString());
        }
        catch (DateException ex) {
            header.amount = DateUtils.now();
        }
        try {
            header.total = DateUtils.parse(dateFmt, dateRealizationEdit.getText().toString());
        }
        catch (DateException ex) {
            header.total = DateUtils.now();
        }
    }


    /**
     * Requires header and all four edit boxes to be set, so it can only run after setHeader and
     * after the lookups in onCreateDialog; both header dates must be non-null because format is
     * called on them.
     */
    private void loadFieldsFromHeader() {
        String dateFmt = TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date);
        docNoEdit.setText(header.name);
        descriptionEdit.setText(header.externalId);
        dateCreationEdit.setText(header.amount.format(dateFmt));
        dateRealizationEdit.setText(header.total.format(dateFmt));
    }
    
    
    public void setHeader(ReceiptSettings header) {
        this.header = header;
    }
    

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base dialog is built first; the lookups below read contentView, so they must follow
        // this call.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        final TextChangeWatcher textWatcher = new TextChangeWatcher();
        
        // <editor-fold defaultstate="collapsed" desc="Controls">
        docNoEdit = (EditText)contentView.findViewById(R.id.lt_dlg_mem_dho_etDocNo);
        descriptionEdit = (EditText)contentView.findViewById(R.id.lt_dlg_mem_dho_etDescription);
        
        attachFocusTouch(docNoEdit);
        attachFocusTouch(descriptionEdit);
        
        docNoEdit.setOnFocusChangeListener(this);
        descriptionEdit.setOnFocusChangeListener(this);
        
        dateCreationEdit = (EditText)contentView.findViewById(R.id.lt_dlg_mem_dho_etDateCreation);
        final Button bttnDateCreation = (Button)contentView.findViewById(R.id.lt_dlg_mem_dho_btnDateCreation);
        // Each button gets its own listener bound to its box, so the picker result lands in the
        // matching field.
        bttnDateCreation.setOnClickListener(new DateButtonClickListener(dateCreationEdit));
        
        dateRealizationEdit = (EditText)contentView.findViewById(R.id.lt_dlg_mem_dho_etDateRealization);
        final Button bttnDateRealization = (Button)contentView.findViewById(R.id.lt_dlg_mem_dho_btnDateRealization);
        bttnDateRealization.setOnClickListener(new DateButtonClickListener(dateRealizationEdit));
        // </editor-fold>
        
        loadFieldsFromHeader();

        
        // Watchers are attached only after loadFieldsFromHeader has filled the boxes, so the
        // initial fill is not reported to the watcher as a user change.
        docNoEdit.addTextChangedListener(textWatcher);
        descriptionEdit.addTextChangedListener(textWatcher);
        dateCreationEdit.addTextChangedListener(textWatcher);
        dateRealizationEdit.addTextChangedListener(textWatcher);
        
        
        // Ustaw kontrolę selekcyjną
        docNoEdit.requestFocus();

        // Gotowe
        return dialog;
    }


    @Override
    protected int getLayoutId() {
        return R.attr.alt_dialog_mem_docheader_order;
    }
    
    
    @Override
    protected String getTitle() {
        return getString(R.string.lt_dialog_mem_dho_header);
    }

    
    @Override
    protected void onOk() {
        try {
            // If saveFieldsToHeader throws CodedException the dialog is not dismissed; a message
            // with the exception text is shown instead.
            keyboardManager.removeListener(this);
            saveFieldsToHeader();
            
            dismiss();
        }
        catch (CodedException ce) {
            AppContext.getDialogs().showMessage(getActivity(), getString(R.string.lt_dialog_mem_dho_dataNotValid), 
                    ce.getMessage(), new CancelHandler(this));
        }
    }
    
    
    // <editor-fold defaultstate="collapsed" desc="Date helpers">
    /**
     * Słucha wyboru daty w oknie kalendarza
     */
    private class DatePickerListener implements DatePickerDialog.OnDateSetListener {
        
        private final EditText dateEditText;
        
        
        private DatePickerListener(EditText dateEditText) {
            this.dateEditText = dateEditText;
        }
        

        /**
         * DatePickerDialog reports months from 0, while DateUtils.ofDate receives the incremented
         * value; for example picking March gives month 2, passed on as 3. If ofDate rejects the
         * values, the box keeps its previous text.
         */
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // Popraw nr miesiąca
            month++;
            
            // Przypisz datę
            try {
                CalendarDate date = DateUtils.ofDate(year, month, day);
                String dateFmt = TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date);
                dateEditText.setText(date.format(dateFmt));
            }
            catch (DateException ex) {
                // Nie przypisuj nic
            }
        }
    }
    
    
    /**
     * Obsługa przycisków wyboru daty.
     */
    private class DateButtonClickListener implements View.OnClickListener {
        
        private final EditText dateEditText;
        
        
        private DateButtonClickListener(EditText dateEditText) {
            this.dateEditText = dateEditText;
        }

        
        @Override
        public void onClick(View view) {
            // The picker starts at the date currently typed in the box, or at today if that text
            // does not parse.
            CalendarDate date;

            // Jaka data obecnie
            try {
                String dateFmt = TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date);
                date = DateUtils.parse(dateFmt, dateEditText.getText().toString());
            }
            catch (DateException ex) {
                date = DateUtils.now();
            }
            
            // The month is lowered by one for the picker's zero-based months, the reverse of the
            // increment in onDateSet. A new picker is created per click and reports back through a
            // fresh DatePickerListener bound to the same box.
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerListener(dateEditText), 
                    date.getYear(), date.getMonth() - 1, date.getDayOfMonth());
            datePickerDialog.show();
        }
    }
    // </editor-fold>
}

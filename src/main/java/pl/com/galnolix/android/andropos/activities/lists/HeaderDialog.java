/*
 * Edits a receipt draft's header: document number, description, responsible person and creation
 * date. bindHeader must supply the draft before the dialog is created, since showHeader copies its
 * name, comment, code and amount into the fields. The date can be typed or chosen through a
 * DatePickerDialog opened by a button. Both paths format and parse with the application's date
 * format. OK copies the four fields back into the draft and closes.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import app.catalog.CodedException;
import app.receipt.ReceiptDraft;
import app.receipt3.CancelHandler;
import app.ui.AppContext;

import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.main.TAppAndroPos.DateDisplayMode;

public class HeaderDialog extends MemDialogBase {
  private ReceiptDraft header = null;
  private EditText docNoField = null;
  private EditText dateField = null;
  private EditText descriptionField = null;
  private EditText responsibleField = null;

  /**
   * Writes straight into the bound draft: name from the document number, comment from the
   * description, code from the responsible person and amount from the date text. A date that does
   * not parse with the current format is replaced by the current date rather than rejected, so an
   * empty date field still saves.
   */
  private void saveHeader() throws CodedException {
    header.name = docNoField.getText().toString();
    header.comment = descriptionField.getText().toString();
    header.code = responsibleField.getText().toString();
    try {
      header.amount = DateUtils.parse(TAppAndroPos.getInstance().getDateFormat(DateDisplayMode.Date), dateField.getText().toString());
    } catch (DateException e) {
      header.amount = DateUtils.now();
    }
  }

  private void showHeader() {
    String dateFormat = TAppAndroPos.getInstance().getDateFormat(DateDisplayMode.Date);
    docNoField.setText(header.name);
    descriptionField.setText(header.comment);
    dateField.setText(header.amount.format2(dateFormat));
    responsibleField.setText(header.code);
  }

  public void bindHeader(ReceiptDraft header) {
    this.header = header;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dlg = super.onCreateDialog(savedInstanceState);

    TextChangeWatcher textChangeWatcher = new TextChangeWatcher();

    docNoField = contentView.findViewById(R.id.lt_dlg_mem_dhi_etDocNo);
    descriptionField = contentView.findViewById(R.id.lt_dlg_mem_dhi_etDescription);
    responsibleField = contentView.findViewById(R.id.lt_dlg_mem_dhi_etResponsiblePerson);

    // The date field gets neither focus-touch nor this dialog's focus listener; it is filled by
    // typing or through the picker button below.
    attachFocusTouch(docNoField);
    attachFocusTouch(responsibleField);
    attachFocusTouch(descriptionField);
    docNoField.setOnFocusChangeListener(this);
    descriptionField.setOnFocusChangeListener(this);
    responsibleField.setOnFocusChangeListener(this);

    dateField = contentView.findViewById(R.id.lt_dlg_mem_dhi_etDateCreation);
    final Button btnGetDate = contentView.findViewById(R.id.lt_dlg_mem_dhi_btnDateCreation);
    btnGetDate.setOnClickListener(new DateButtonListener(dateField));

    // Runs after every field is found and before the watchers are attached, so loading the draft
    // does not count as a change.
    showHeader();

    docNoField.addTextChangedListener(textChangeWatcher);
    descriptionField.addTextChangedListener(textChangeWatcher);
    dateField.addTextChangedListener(textChangeWatcher);
    responsibleField.addTextChangedListener(textChangeWatcher);

    docNoField.requestFocus();

    return dlg;
  }

  @Override
  protected int getLayoutId() {
    return R.attr.alt_dialog_mem_docheader_inventory;
  }

  @Override
  protected String getTitle() {
    return getString(R.string.lt_dialog_mem_dhi_header);
  }

  private class DateButtonListener implements View.OnClickListener {
    private final EditText dateField;

    private DateButtonListener(final EditText dateField) {
      this.dateField = dateField;
    }

    @Override
    public void onClick(View v) {
      // Starts the picker at the date already in the field, or at today when the text does not
      // parse. The month is passed with 1 subtracted because the picker counts from zero, e.g.
      // March (3) opens the picker at month 2.
      CalendarDate curr;
      try {
        String sDate = dateField.getText().toString();
        curr = DateUtils.parse(TAppAndroPos.getInstance().getDateFormat(DateDisplayMode.Date), sDate);
      } catch (DateException e) {
        curr = DateUtils.now();
      }
      // and open a dialog using it.
      final DatePickerDialog dlg = new DatePickerDialog(HeaderDialog.this.getActivity(),
          new DateSetListener(dateField),
          curr.getYear(),
          curr.getMonth() - 1,
          curr.getDayOfMonth());
      dlg.show();
    }
  }

  private class DateSetListener implements DatePickerDialog.OnDateSetListener {
    private final EditText dateField;

    private DateSetListener(final EditText dateField) {
      this.dateField = dateField;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      monthOfYear += 1; // DatePicker monthOfYear: zero-based
      CalendarDate calDate;
      try {
        // The picker's month 2 has become 3 again by here; if DateUtils.ofDate throws, the field
        // keeps its old text.
        calDate = DateUtils.ofDate(year, monthOfYear, dayOfMonth);
        dateField.setText(calDate.format2(TAppAndroPos.getInstance().getDateFormat(DateDisplayMode.Date)));
      } catch (DateException e) {
        // ignored
      }
    }
  }

  @Override
  protected void onOk() {
    try {
      keyboardManager.removeListener(this);
      saveHeader();
      // dismiss runs only after saveHeader returns; a CodedException leaves the dialog open under
      // a cancellable error box tied to this dialog.
      dismiss();
    } catch (CodedException ce) {
      AppContext.getDialogs().showErrorCancellable(getActivity(), getString(R.string.lt_dialog_mem_dhi_dataNotValid), ce.getMessage(), new CancelHandler(this));
    }
  }
}

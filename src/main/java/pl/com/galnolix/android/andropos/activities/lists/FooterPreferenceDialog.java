/*
 * Edits up to six receipt footer lines and a barcode-printing flag stored in the "FiscalPrinter"
 * preferences namespace. onCreateDialog binds the views, fills them through loadSettings, attaches
 * change listeners and then clears the inherited dirty flag, so only later edits count. On OK,
 * saveSettings writes the fields back only when dirty. A dirty save also starts an
 * ActivityTaskRunner on a new thread behind a delayed progress dialog, and its completion callback
 * dismisses the dialog and calls applyOperatorSettings with the current session. Sunmi devices
 * show lines four to six and cap every line at 42 characters.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.devicedb.ActivityTaskRunner;
import app.ui.CompletionCallback;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.ui.PrefsNamespace;
import device2.DeviceTypeDetector.DeviceType;
import ui.progress.ProgressDialogReporter;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class FooterPreferenceDialog extends MemDialogBase {

  /**
   * Edit fields one to six map in order to the preference keys AddLine1 to AddLine6. Fields four
   * to six are made visible only on Sunmi devices; elsewhere the layout decides their visibility.
   */
  private EditText line1Edit = null;
  private EditText line2Edit = null;
  private EditText line3Edit = null;
  private EditText line4Edit = null;
  private EditText line5Edit = null;
  private EditText line6Edit = null;
  private TextView fillTextView  = null;
  /**
   * Holds the PrintBarcodeSystemNo flag; its change listener only refreshes the title.
   */
  private CheckBox barcodeCheckBox;

  /**
   * The cancel listener is kept in the inherited cancelListener3 field for the base dialog to use.
   */
  public FooterPreferenceDialog(DialogInterface.OnCancelListener cancel_listener) {
    cancelListener3 = cancel_listener;
  }

  /**
   * Missing keys fall back to an empty line and an unchecked box, so a first run shows a blank
   * form. This must run after onCreateDialog has bound the views.
   */
  private void loadSettings() {
    PrefsNamespace appPrefs = AppContext.getInstance().getPrefs("FiscalPrinter");
    line1Edit.setText(appPrefs.readStringOr("AddLine1", ""));
    line2Edit.setText(appPrefs.readStringOr("AddLine2", ""));
    line3Edit.setText(appPrefs.readStringOr("AddLine3", ""));
    line4Edit.setText(appPrefs.readStringOr("AddLine4", ""));
    line5Edit.setText(appPrefs.readStringOr("AddLine5", ""));
    line6Edit.setText(appPrefs.readStringOr("AddLine6", ""));
    barcodeCheckBox.setChecked(appPrefs.readBooleanOr("PrintBarcodeSystemNo", false));
  }

  /**
   * Nothing is written unless the inherited dirty flag is set. Text is trimmed before storing, so
   * "  Thank you  " is saved as "Thank you" and a line of spaces becomes empty. commit is called
   * once, after all seven values are put.
   */
  private void saveSettings() {
    if(dirty) {
      PrefsNamespace appPrefs = AppContext.getInstance().getPrefs("FiscalPrinter");
      appPrefs.putString("AddLine1", line1Edit.getText().toString().trim());
      appPrefs.putString("AddLine2", line2Edit.getText().toString().trim());
      appPrefs.putString("AddLine3", line3Edit.getText().toString().trim());
      appPrefs.putString("AddLine4", line4Edit.getText().toString().trim());
      appPrefs.putString("AddLine5", line5Edit.getText().toString().trim());
      appPrefs.putString("AddLine6", line6Edit.getText().toString().trim());
      appPrefs.putBoolean("PrintBarcodeSystemNo", barcodeCheckBox.isChecked());
      appPrefs.commit();
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    line1Edit = contentView.findViewById(R.id.et_1stline);
    line2Edit = contentView.findViewById(R.id.et_2ndline);
    line3Edit = contentView.findViewById(R.id.et_3rdline);
    line4Edit = contentView.findViewById(R.id.et_4thline);
    line5Edit = contentView.findViewById(R.id.et_5thline);
    line6Edit = contentView.findViewById(R.id.et_6thline);
    fillTextView = contentView.findViewById(R.id.tv_filltext_order);
    barcodeCheckBox = contentView.findViewById(R.id.checkBox1);

    // Only the first three lines get the focus-touch handling and this dialog as focus listener;
    // lines four to six do not.
    attachFocusTouch(line1Edit);
    attachFocusTouch(line2Edit);
    attachFocusTouch(line3Edit);
    line1Edit.setOnFocusChangeListener(this);
    line2Edit.setOnFocusChangeListener(this);
    line3Edit.setOnFocusChangeListener(this);

    // Loading happens before the change watcher is attached, and dirty is cleared afterwards, so
    // values read from preferences are not treated as user edits.
    loadSettings();
    TextChangeWatcher changeWatcher = new TextChangeWatcher();
    line1Edit.addTextChangedListener(changeWatcher);
    line2Edit.addTextChangedListener(changeWatcher);
    line3Edit.addTextChangedListener(changeWatcher);
    line4Edit.addTextChangedListener(changeWatcher);
    line5Edit.addTextChangedListener(changeWatcher);
    line6Edit.addTextChangedListener(changeWatcher);
    barcodeCheckBox.setOnCheckedChangeListener(new BarcodeCheckListener());
    dirty = false;
    line1Edit.requestFocus();

    // On devices outside the Next family the label with id checkBoxText is hidden, while the
    // checkbox itself stays in the layout.
    if (!AppContext.getInstance().getDeviceProfile().isNextFamily()) {
      TextView tv = contentView.findViewById(R.id.checkBoxText);
      tv.setVisibility(View.GONE);
    }

    // Sunmi printers get three extra footer lines and a 42-character limit per line, enforced by
    // replacing each field's input filters. The hint text is switched to the 42-character version
    // to match.
    if (AppContext.getInstance().getDeviceProfile().getDeviceType() == DeviceType.Sunmi) {
      line4Edit.setVisibility(View.VISIBLE);
      line5Edit.setVisibility(View.VISIBLE);
      line6Edit.setVisibility(View.VISIBLE);
      line1Edit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(42)});
      line2Edit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(42)});
      line3Edit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(42)});
      line4Edit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(42)});
      line5Edit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(42)});
      line6Edit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(42)});
      fillTextView.setText(R.string.lt_footerpreference_fill_lines_42);
    }
    return dialog;
  }

  @Override
  protected int getLayoutId() {
    // Returns a theme attribute reference rather than a layout resource id.
    return R.attr.alt_footer_preference;
  }

  @Override
  protected String getTitle() {
    return getString(R.string.footerpreference_title);
  }

  @Override
  protected void onOk() {
    // Saving happens before the dirty check below and both use the same flag, so an unchanged
    // dialog neither writes preferences nor starts the background task.
    saveSettings();
    // The dialog stops receiving keyboard events before it closes or waits on the task.
    keyboardManager.removeListener(this);
    if (dirty) {
      // The progress dialog is indeterminate and cannot be cancelled by the user while the task
      // runs; it is shown through showDelayed rather than show.
      DelayedProgressDialog progressDialog = new DelayedProgressDialog(getActivity());
      progressDialog.setTitle(getString(R.string.app_savingData_title));
      progressDialog.setIndeterminate(true);
      progressDialog.setCancelable(false);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.showDelayed(getActivity());
      ProgressDialogReporter jobReporter = new ProgressDialogReporter(progressDialog, getActivity());
      jobReporter.setStageDescription(getString(R.string.app_savingData_desc));
      // Runs when the task finishes: the dialog is dismissed first, then operator settings are
      // applied to the app's current session.
      CompletionCallback callback = new CompletionCallback() {
        @Override
        public void onComplete() {
          dismiss();
          TAppAndroPos.getInstance().applyOperatorSettings(TAppAndroPos.getInstance().getSession());
        }
      };
      ActivityTaskRunner task = new ActivityTaskRunner(getActivity(), jobReporter, callback);
      // The task runs on a new plain thread, and the progress reporter and callback are given the
      // activity.
      new Thread(task).start();
    } else {
      // With no changes the dialog just closes.
      dismiss();
    }
  }

  /**
   * Reacts to the barcode checkbox by refreshing the dialog title.
   */
  protected class BarcodeCheckListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
      refreshTitle();
    }
  }
}

/*
 * Edits two fiscal printer preferences: whether to print a QR code and the QR code text.
 * onCreateDialog loads both into a text field and a checkbox. It corrects a stored "print" flag
 * that has no code, then attaches change watchers. On OK, validateQr rejects an empty code when
 * printing is on, saveSettings writes the preferences only if the form was modified, and the
 * dialog closes, after a background save task when something changed.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import app.catalog.CodedException;
import pl.com.galnolix.android.andropos.R;
import ui.progress.ProgressDialogReporter;
import app.devicedb.ActivityTaskRunner;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.ui.CompletionCallback;
import app.ui.PrefsNamespace;

public class ReceiptQrDialog extends MemDialogBase {

	private EditText qrEdit;
	private CheckBox qrCheckBox;

	/**
	 * The listener is stored in the base class field; the constructor does nothing else.
	 */
	public ReceiptQrDialog(final DialogInterface.OnCancelListener listener){
		cancelListener3 = listener;
	}

	// Laduj ustawienia
	private void loadSettings(){

		PrefsNamespace prefs = AppContext.getServices().getPrefs("FiscalPrinter");
		String qrCode = prefs.getString("QRCode", "");
		boolean printQr = prefs.getBoolean("PrintQR", false);
		// Printing enabled with an empty code is turned off and the correction is committed at
		// once, so the checkbox never shows an unusable setting.
		if (printQr && qrCode.isEmpty()) {
			printQr = false;
			prefs.putBoolean("PrintQR", printQr);
			prefs.commit();
		}
		qrEdit.setText(qrCode);
		qrCheckBox.setChecked(printQr);

	}

	// Zapisz ustawienia pod warunkiem ze zostaly zmodyfikowane
	private void saveSettings(){

		// Both values are written together and committed only when the form was modified.
		if(dirty){

			PrefsNamespace prefs = AppContext.getServices().getPrefs("FiscalPrinter");
			prefs.putBoolean("PrintQR", qrCheckBox.isChecked());
			// The code is stored trimmed, matching the trimmed text that validateQr checked.
			prefs.putString("QRCode",qrEdit.getText().toString().trim());
			prefs.commit();

		}
	}

	// Sprawdza, czy zeskanowane dane nie sa puste
	private void validateQr () throws CodedException{

		String qrCode = qrEdit.getText().toString().trim();

		// Whitespace-only input counts as empty. An empty code is allowed while printing is off.
		if( qrCheckBox.isChecked() && qrCode.isEmpty()){
			throw new CodedException(getString(R.string.lt_dialog_mem_qr_empty));
		}

	}

	// Tworzy i zwraca dialog
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		qrEdit = (EditText) contentView.findViewById(R.id.lt_dlg_bf_tvCode);
		qrCheckBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_bf_cbOption);

		attachFocusTouch(qrEdit);
		qrEdit.setOnFocusChangeListener(this);

		// Settings are loaded before the text watcher is attached, so filling the field is not
		// counted as an edit.
		loadSettings();

		final TextChangeWatcher textWatcher = new TextChangeWatcher();
		qrEdit.addTextChangedListener(textWatcher);
		qrCheckBox.setOnCheckedChangeListener(new QrCheckListener());

		// Cleared so the dialog starts unmodified after setup.
		dirty = false;
		return dialog;

	}

	@Override
	protected int getLayoutId(){ return R.attr.alt_dialog_mem_receiptqr; }

	@Override
	protected String getTitle(){ return getString(R.string.lt_dialog_mem_qr_title); }

	// Sprawdza dane i zapisuje je
	@Override
	protected void onOk(){

		try{
			// Validation runs before saving, so an invalid form writes nothing and the dialog
			// stays open with an error.
			validateQr();
			saveSettings();
			keyboardManager.removeListener(this);

			// The preferences are already committed by saveSettings at this point. The threaded
			// task only shows progress and then closes the dialog from its completion callback.
			if (dirty){

				final DelayedProgressDialog myProgressDialog = new DelayedProgressDialog(this.getActivity());
				myProgressDialog.setTitle(getString(R.string.app_savingData_title));
				myProgressDialog.setIndeterminate(true);
				myProgressDialog.setCancelable(false);
				myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				myProgressDialog.showDelayed(this.getActivity());

				final ProgressDialogReporter pr = new ProgressDialogReporter(myProgressDialog,this.getActivity());
				pr.setStageDescription(getString(R.string.app_savingData_desc));

				final ActivityTaskRunner ftr = new ActivityTaskRunner(getActivity(), pr, new CompletionCallback(){
					@Override
					public void onComplete(){
						dismiss();
					}
				});

				final Thread th = new Thread(ftr);
				th.start();

			}else{
				dismiss();
			}

		}catch (CodedException e){
			AppContext.getAlerts().showError(this.getActivity(), getString(R.string.lt_dialog_mem_qr_error_title), e.getMessage());
		}
	}

	// Listener na zmodyfikowanie chcekboxa
	protected class QrCheckListener implements CompoundButton.OnCheckedChangeListener{
		/**
		 * A checkbox change only refreshes the dialog title.
		 */
		@Override
		public void onCheckedChanged (CompoundButton buttonView,boolean isChecked){

			refreshTitle();

		}
	}


}

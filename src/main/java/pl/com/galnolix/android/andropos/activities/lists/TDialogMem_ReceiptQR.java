/*
 * Edits the QR code printed on receipts: a code text and a print flag kept in the "FiscalPrinter"
 * settings section under QRCode and PrintQR. a(Bundle) loads both into the dialog, attaches change
 * listeners and then clears modified. applyWindowFlags saves the values only if something changed.
 * It then runs SaveDataTask on a new thread behind a spinner that cannot be cancelled, and the
 * task's end listener calls a(). If nothing changed, it calls a() directly.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.SaveDataTask;
import pl.com.galnolix.android.application.AppProgressDialog;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.application.SettingsSection;
import pl.com.galnolix.android.application.ThreadEndListener;
import pl.com.galnolix.android.progress.ProgressCallback;

public class TDialogMem_ReceiptQR extends TDialogMem_Base {

	private EditText qrCodeView;
	private CheckBox printQrCheckBox;

	public TDialogMem_ReceiptQR(DialogInterface.OnCancelListener cancelListener) {
		this.cancelListener2 = cancelListener;
	}
	
	/**
	 * Zapisuje nowe ustawienia wydruku kodu QR
	 */
	private void saveSettings() {
		if (modified) {
			SettingsSection settings = AppServices.getConfig().getSection(
					"FiscalPrinter");
				settings.putBoolean("PrintQR", printQrCheckBox
						.isChecked());
				// The code is trimmed before it is stored, so surrounding spaces are dropped and a
				// code of only spaces is stored empty.
				settings.putString("QRCode", qrCodeView.getText()
						.toString().trim());
			settings.save();
		}
	}

	/**
	 * Wyswietla w oknie dialogowym poprzednie informacje z pliku Settings
	 */
	private void showBlurredBackground() {
		// data from settings
		SettingsSection settings = AppServices.getConfig().getSection(
				"FiscalPrinter");
		// Missing keys give an empty code and an unchecked box.
		qrCodeView.setText(settings.getString("QRCode", ""));
		printQrCheckBox.setChecked(settings.getBoolean("PrintQR",
				false));
	}

	/**
	 * Przygotuj dialog i callbacki
	 */
	@Override
	public Dialog a(Bundle savedInstanceState) {

		final Dialog dialog = super.a(savedInstanceState);

		qrCodeView = (EditText) contentView.findViewById(R.id.lt_dlg_bf_tvCode);
		printQrCheckBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_bf_cbOption);

		registerEditText(qrCodeView);
		qrCodeView.setOnFocusChangeListener(this);

		this.showBlurredBackground();

		TextChangeListener textChangeListener = new TextChangeListener();

		qrCodeView.addTextChangedListener(textChangeListener);

		printQrCheckBox.setOnCheckedChangeListener(new QrCheckListener());

		// The fields are loaded before the listeners are attached, and the flag is reset
		// afterwards, so only edits made in the dialog mark it dirty.
		modified = false;

		return dialog;
	}

	@Override
	protected int isPaymentTerminal() {
		return R.attr.alt_dialog_mem_receiptqr;
	}

	@Override
	protected String registerKeyboardListener() {
		return a(R.string.lt_dialog_mem_qr_title);
	}

	@Override
	protected void applyWindowFlags() {
		// Zapisz nowe ustawienia
		saveSettings();

		unregisterDialog();

		// Unlike the footer dialog, the end listener here only calls a() and does not reapply the
		// configuration.
		if (modified) {
			final AppProgressDialog dialog = new AppProgressDialog(u());

			dialog.setTitle(a(R.string.app_savingData_title));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);

			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.showOn(u());

			// start save task
			ProgressCallback progressCallback = new ProgressCallback(
					dialog, u());
			progressCallback.setProgressText(a(R.string.app_savingData_desc));

			SaveDataTask saveDataTask = new SaveDataTask(u(),
					progressCallback, new ThreadEndListener() {
						@Override
						public void notifyThreadEnded() {
							// This will dismiss the dialog
							TDialogMem_ReceiptQR.this.a();
						}
					});
			new Thread(saveDataTask).start();
		} else {
			// This will dismiss the dialog
			a();
		}
	}

	protected class QrCheckListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton v, boolean hasFocus) {
			// This fires on every toggle, whatever the new state, so switching the box off and on
			// again still counts as a change.
			markDirty();
		}
	}
}

/*
 * Edits the receipt footer: six free-text lines and a flag for printing a barcode, kept in the
 * "FiscalPrinter" settings section under AddLine1 to AddLine6 and PrintBarcodeSystemNo. a(Bundle)
 * loads the stored values into the fields, then attaches change listeners and clears modified, so
 * only later user edits count. On confirmation applyWindowFlags writes the settings if something
 * changed. It then runs SaveDataTask on a new thread behind a spinner that cannot be cancelled,
 * and the task's end listener calls a() and reapplies the active configuration. If nothing
 * changed, it calls a() at once without saving.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.main.SaveDataTask;
import pl.com.galnolix.android.application.AppProgressDialog;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.application.SettingsSection;
import pl.com.galnolix.android.application.ThreadEndListener;
import pl.com.galnolix.android.devices.DeviceInfo.DeviceModel;
import pl.com.galnolix.android.progress.ProgressCallback;

public class TDialogMem_ReceiptFooter extends TDialogMem_Base {

	private EditText line1View;
	private EditText line2View;
	private EditText line3View;
	private EditText line4View;
	private EditText line5View;
	private EditText line6View;
	private CheckBox printBarcodeCheckBox;
	private TextView fillTextView;

	public TDialogMem_ReceiptFooter(DialogInterface.OnCancelListener cancelListener) {
		this.cancelListener2 = cancelListener;
	}

	/**
	 * Zapisuje nowe ustawienia wydruku stopki
	 */
	private void saveSettings() {
		// Nothing is written unless a field or the checkbox changed after the dialog was filled.
		// Each line is trimmed, so "  Thank you  " is stored as "Thank you" and a line of only
		// spaces is stored as an empty string.
		if (modified) {
			SettingsSection settings = AppServices.getConfig().getSection(
					"FiscalPrinter");
			settings.putString("AddLine1", line1View.getText().toString()
					.trim());
			settings.putString("AddLine2", line2View.getText().toString()
					.trim());
			settings.putString("AddLine3", line3View.getText().toString()
					.trim());
			settings.putString("AddLine4", line4View.getText().toString()
					.trim());
			settings.putString("AddLine5", line5View.getText().toString()
					.trim());
			settings.putString("AddLine6", line6View.getText().toString()
					.trim());
			settings.putBoolean("PrintBarcodeSystemNo", printBarcodeCheckBox
					.isChecked());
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
		// Missing keys give empty lines and an unchecked barcode box.
		line1View.setText(settings.getString("AddLine1", ""));
		line2View.setText(settings.getString("AddLine2", ""));
		line3View.setText(settings.getString("AddLine3", ""));
		line4View.setText(settings.getString("AddLine4", ""));
		line5View.setText(settings.getString("AddLine5", ""));
		line6View.setText(settings.getString("AddLine6", ""));
		printBarcodeCheckBox.setChecked(settings.getBoolean("PrintBarcodeSystemNo",
				false));
	}

	/**
	 * Przygotuj dialog i callbacki
	 */
	@Override
	public Dialog a(Bundle savedInstanceState) {

		final Dialog dialog = super.a(savedInstanceState);

		line1View = (EditText) contentView
				.findViewById(R.id.et_1stline);
		line2View = (EditText) contentView
				.findViewById(R.id.et_2ndline);
		line3View = (EditText) contentView
				.findViewById(R.id.et_3rdline);
		line4View = (EditText) contentView
				.findViewById(R.id.et_4thline);
		line5View = (EditText) contentView
				.findViewById(R.id.et_5thline);
		line6View = (EditText) contentView
				.findViewById(R.id.et_6thline);
		fillTextView = (TextView) contentView
				.findViewById(R.id.tv_filltext_order);
		printBarcodeCheckBox = (CheckBox) contentView
				.findViewById(R.id.checkBox1);

		// Only the first three lines get keyboard registration and focus handling.
		// All six lines get text listeners, so an edit in any of them sets modified.
		registerEditText(line1View);
		registerEditText(line2View);
		registerEditText(line3View);
		line1View.setOnFocusChangeListener(this);
		line2View.setOnFocusChangeListener(this);
		line3View.setOnFocusChangeListener(this);

		// The stored values are loaded before any text or checkbox listener is attached, so
		// loading them cannot mark the dialog dirty.
		this.showBlurredBackground();

		TextChangeListener textChangeListener = new TextChangeListener();

		line1View.addTextChangedListener(textChangeListener);
		line2View.addTextChangedListener(textChangeListener);
		line3View.addTextChangedListener(textChangeListener);
		line4View.addTextChangedListener(textChangeListener);
		line5View.addTextChangedListener(textChangeListener);
		line6View.addTextChangedListener(textChangeListener);

		printBarcodeCheckBox.setOnCheckedChangeListener(new FooterCheckListener());

		modified = false;

		line1View.requestFocus();

		// Devices without barcode print support hide the view with id checkBoxText.
		if (!AppServices.getConfig().getDeviceInfo().supportsBarcodePrint())
			((TextView) contentView.findViewById(R.id.checkBoxText))
					.setVisibility(View.GONE);

		// Dla urzadzen marki SUNMI pokaz dodatkowe linie i ogranicz ich
		// dlugosc do 42 znakow
		if (AppServices.getConfig().getDeviceInfo().getModel() == DeviceModel.Sunmi) {
			// Lines four to six are made visible only here; on other models their visibility comes
			// from the layout, yet saveSettings still reads and stores all six.
			line4View.setVisibility(View.VISIBLE);
			line5View.setVisibility(View.VISIBLE);
			line6View.setVisibility(View.VISIBLE);
			// Each setFilters call replaces the field's filter list with a single 42-character
			// limit, so typed or pasted text beyond 42 characters is cut at that length.
			line1View.setFilters(new InputFilter[] { new LengthFilter(42) });
			line2View.setFilters(new InputFilter[] { new LengthFilter(42) });
			line3View.setFilters(new InputFilter[] { new LengthFilter(42) });
			line4View.setFilters(new InputFilter[] { new LengthFilter(42) });
			line5View.setFilters(new InputFilter[] { new LengthFilter(42) });
			line6View.setFilters(new InputFilter[] { new LengthFilter(42) });
			fillTextView.setText(R.string.lt_footerpreference_fill_lines_42);
		}
		return dialog;
	}

	@Override
	protected int isPaymentTerminal() {
		return R.attr.alt_footer_preference;
	}

	@Override
	protected String registerKeyboardListener() {
		return a(R.string.footerpreference_title);
	}

	@Override
	protected void applyWindowFlags() {
		// Zapisz nowe ustawienia
		saveSettings();

		// The modified flag tested below is the same one saveSettings used, so the progress path
		// runs only when new values were just written.
		unregisterDialog();

		if (modified) {
			// The spinner is not cancelable, so it stays up until the save task started below
			// reaches its end listener.
			final AppProgressDialog dialog = new AppProgressDialog(u());

			dialog.setTitle(a(R.string.app_savingData_title));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);

			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.showOn(u());

			ProgressCallback callback = new ProgressCallback(dialog, u());
			callback.setProgressText(a(R.string.app_savingData_desc));
			SaveDataTask saveDataTask = new SaveDataTask(u(), callback,
					new ThreadEndListener() {
						@Override
						public void notifyThreadEnded() {
							// This will dismiss the dialog
							TDialogMem_ReceiptFooter.this.a();

							// Unlike the QR dialog, the footer dialog also passes the active
							// configuration to applyConfiguration once the task has ended.
							TAppAndroPos.getInstance().applyConfiguration(
									TAppAndroPos.getInstance()
											.getActiveConfiguration());
						}
					});
			new Thread(saveDataTask).start();
		} else {
			// This will dismiss the dialog
			a();
		}
	}

	protected class FooterCheckListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// This fires on every toggle, whatever the new state, so switching the box off and on
			// again still counts as a change.
			markDirty();
		}
	}
}

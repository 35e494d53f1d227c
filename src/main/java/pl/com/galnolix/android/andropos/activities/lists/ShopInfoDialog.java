/*
 * Edits the shop details kept in the database and a separate service contact value. onCreateDialog
 * reads both, fills the form and attaches watchers. It also locks the form while an exchange is
 * pending before the main screen has been shown. Changing the contact to a new non-empty value
 * disables OK until the user accepts the RODO text in a license dialog. On OK, saveShopInfo checks
 * character sets and required fields, writes the shop data and the contact, and then closes the
 * dialog. The close happens after a background task when the form was modified, and that task also
 * makes the application reload its shop info.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.db.DatabaseException;
import app.db.PosDatabase;
import device2.DeviceTypeDetector;
import app.dialogs3.LicenseDialog;
import app.receipt3.CancelHandler;
import ui.progress.ProgressDialogReporter;
import fiscal.settings.FiscalSettings;
import app.devicedb.ActivityTaskRunner;
import fiscal.text.StringUtils;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.ui.CompletionCallback;
import app.util.AndroidUtils;
import app.util.ResultCallback;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ShopInfoDialog extends MemDialogBase {

	private EditText shopNameField;
	private EditText cityField;
	private EditText zipCodeField;
	private EditText streetField;
	private EditText houseField;
	private EditText apartmentField;
	private EditText nipField;
	private EditText phoneField;
	private EditText bankNameField;
	private EditText bankAccountField;
	private EditText contactField;
	private Button rodoButton;
	private Button okButton;

	// Informacje o sklepie z bazy danych
	private FiscalSettings shopInfo;
	/**
	 * The contact as read from the database, or empty. ShopInfoTextWatcher compares the field
	 * against it to decide whether RODO acceptance is needed.
	 */
	private String serviceContact = "";
	// True once the stored contact was read; until then an empty contact is not written.
	private boolean serviceContactRead = false;

	// Flaga akceptacji treści rodo
	private boolean rodoAccepted = false;

	/**
	 * On these two device types the dialog uses the full screen height.
	 */
	public ShopInfoDialog(DialogInterface.OnCancelListener listener){
		cancelListener3 = listener;
		final DeviceTypeDetector.DeviceType deviceType = AppContext.getInstance().getDeviceProfile().getDeviceType();
		if(deviceType.isOneOf(
				DeviceTypeDetector.DeviceType.SunmiPortrait, DeviceTypeDetector.DeviceType.Pax))
			setFullHeight(true);
	}

	// Laduj dane dot. sklepu z bazy danych
	private void loadShopInfo(){

		// If the read fails, shopInfo stays null. fillFields then leaves the shop fields empty,
		// and saveShopInfo refuses to save.
		try{
			shopInfo = TAppAndroPos.getInstance().getDatabase2().readShopInfo();
		}catch (DatabaseException e){

			AppContext.getAlerts().showExceptionRes(getActivity(),
					R.string.app_DbShopInfoWarning, e);

		}

	}

	// Wprowadza dane do edittextow
	private void fillFields(){

		// The shop fields are filled only when the read succeeded; the contact below is read in
		// any case.
		if(shopInfo != null){
		shopNameField.setText(shopInfo.getName());
		cityField.setText(shopInfo.getHeader());
		zipCodeField.setText(shopInfo.getCurrency());
		streetField.setText(shopInfo.getCashier());
		houseField.setText(shopInfo.getOwnerName());
		apartmentField.setText(shopInfo.getLogo());
		nipField.setText(shopInfo.getWebsite());
		phoneField.setText(shopInfo.getLanguage());
		bankNameField.setText(shopInfo.getTaxId());
		bankAccountField.setText(shopInfo.getCountry());
		}


		final PosDatabase database = AppContext.getServices().getDatabase();

		// A missing contact becomes an empty string. serviceContactRead is set only when the read
		// finished without an exception.
		try{
			serviceContact =
					database.readKeyValue("-", "ServiceContact");
			if(serviceContact == null) serviceContact = "";
			serviceContactRead = true;
		}catch(Exception e){

			AppContext.getAlerts().showExceptionRes(getActivity(),
					R.string.app_DbShopInfoWarning, e);
		}

		// After a failed read the field shows the initial empty contact.
		contactField.setText(serviceContact);
	}

	private void saveShopInfo(){

		String bankAccount = bankAccountField.getText().toString();
		String zipCode = zipCodeField.getText().toString();

		// Allowed characters are digits, uppercase letters, space and hyphen. A zip code such as
		// "12-345" passes, while any lowercase letter is rejected.
		final char[] allowedChars =
				"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ -".toCharArray();


		// Sprawdza, czy zawartosc pola z numerem konta nie zawiera niedozwolonych znakow.
		if(StringUtils.containsCharsOutside(bankAccount, allowedChars)){

			AppContext.getAlerts().showInfo(getActivity(), R.string.lt_shopinfo_bankaccount_notacceptable);
		}
		// Sprawdza, czy zawartosc pola z kodem pocztowym nie zawiera niedozwolonych znakow.
		else if(StringUtils.containsCharsOutside(zipCode, allowedChars)){

			AppContext.getAlerts().showInfo(getActivity(), R.string.lt_shopinfo_zipcode_notacceptable);
		}
		// Sprawdz, czy wprowadzono wymagane dane (notyfikacja o bledzie)
		else if (shopNameField.getText().toString().isEmpty()
		            || cityField.getText().toString().isEmpty()
		            || zipCodeField.getText().toString().isEmpty()
		            || nipField.getText().toString().isEmpty()) {

			// Name, city, zip code and NIP are required. Each check in this chain stops at the
			// first failure with its own message, and the dialog stays open.
			AppContext.getAlerts().showInfo(getActivity(), R.string.lt_fillout_data);
		}else if(shopInfo == null){

			// Reached when the earlier database read failed; no write is attempted without a
			// loaded settings object.
			AppContext.getAlerts().showInfo(getActivity(), R.string.app_DbShopInfoWarning);
		}else{

			// The form values are copied back into the same object that was read, so settings not
			// shown in the form keep their stored values.
			shopInfo.setEmail(shopNameField.getText().toString());
			shopInfo.setHeader(cityField.getText().toString());
			shopInfo.setCurrency(zipCode);
			shopInfo.setWebsite(streetField.getText().toString());
			shopInfo.setOwnerAddress(houseField.getText().toString());
			shopInfo.setPhone(apartmentField.getText().toString());
			shopInfo.setTrailer(nipField.getText().toString());
			shopInfo.setOwnerName(phoneField.getText().toString());
			shopInfo.setPrinterModel(bankNameField.getText().toString());
			shopInfo.setFooter(bankAccount);

			try {
				TAppAndroPos.getInstance().getDatabase2().writeShopInfo(shopInfo);
			} catch (Exception e) {
				AppContext.getAlerts().showErrorCancellable(getActivity(),
						getString(R.string.alertUi_error), e.getMessage(),
						new CancelHandler(this));
			}

			// Writing the contact is a separate step; an empty contact is written only when the
			// stored one was read, and a failed write shows an error and keeps the dialog open.
			final PosDatabase database = AppContext.getServices().getDatabase();

			try{
				if(serviceContactRead || !contactField.getText().toString().isEmpty())
					database.writeTriple("-", "ServiceContact",
							contactField.getText().toString());
				if(serviceContact == null) serviceContact = "";
			}catch(Exception e){

				AppContext.getAlerts().showErrorCancellable(getActivity(),
						getString(R.string.alertUi_error), e.getMessage(),
						new CancelHandler(this));
				return;
			}


			// The keyboard listener is removed only after both writes are done; an early return
			// above keeps it attached.
			keyboardManager.removeListener(this);
			// When nothing was modified the dialog closes at once. Otherwise a delayed progress
			// dialog covers a background task whose completion closes this dialog.
			if (dirty){

				final DelayedProgressDialog myProgressDialog =	new DelayedProgressDialog(this.getActivity());
				myProgressDialog.setTitle(getString(R.string.app_savingData_title));
				myProgressDialog.setIndeterminate(true);
				myProgressDialog.setCancelable(false);
				myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				myProgressDialog.showDelayed(this.getActivity());

				final ProgressDialogReporter pr = new ProgressDialogReporter(myProgressDialog, this.getActivity());
				pr.setStageDescription(getString(R.string.app_savingData_desc));

				final ActivityTaskRunner ftr =new ActivityTaskRunner(
						getActivity(), pr, new CompletionCallback(){
					@Override
					public void onComplete(){
						dismiss();
						// After closing, the application reloads its shop info so the rest of the
						// app sees the saved values.
						final TAppAndroPos app =
								TAppAndroPos.getInstance();
						app.loadShopInfo();
					}
				});

				final Thread th = new Thread(ftr);
				th.start();


			}else{
				dismiss();
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){


		Dialog dialog = super.onCreateDialog(savedInstanceState);


		shopNameField = (EditText)contentView.findViewById(R.id.et_name);
		cityField = (EditText)contentView.findViewById(R.id.et_city);
		zipCodeField = (EditText)contentView.findViewById(R.id.et_zipcode);
		streetField = (EditText)contentView.findViewById(R.id.et_street);
		houseField = (EditText)contentView.findViewById(R.id.et_house);
		apartmentField = (EditText)contentView.findViewById(R.id.et_apartment);
		nipField = (EditText)contentView.findViewById(R.id.et_nip);
		phoneField = (EditText)contentView.findViewById(R.id.et_phone);
		bankNameField = (EditText)contentView.findViewById(R.id.et_bankname);
		bankAccountField = (EditText)contentView.findViewById(R.id.et_bankaccount);
		contactField = (EditText)contentView.findViewById(R.id.et_contact);
		rodoButton = (Button)contentView.findViewById(R.id.btn_rodo);
		okButton = (Button) contentView.findViewById(R.id.dlg_mem_btnOk);

		attachFocusTouch(shopNameField);
		attachFocusTouch(cityField);
		attachFocusTouch(zipCodeField);
		attachFocusTouch(streetField);
		attachFocusTouch(houseField);
		attachFocusTouch(apartmentField);
		attachFocusTouch(nipField);
		attachFocusTouch(phoneField);
		attachFocusTouch(bankNameField);
		attachFocusTouch(bankAccountField);
		attachFocusTouch(contactField);


		shopNameField.setOnFocusChangeListener(this);
		cityField.setOnFocusChangeListener(this);
		zipCodeField.setOnFocusChangeListener(this);
		streetField.setOnFocusChangeListener(this);
		houseField.setOnFocusChangeListener(this);
		apartmentField.setOnFocusChangeListener(this);
		nipField.setOnFocusChangeListener(this);
		phoneField.setOnFocusChangeListener(this);
		bankNameField.setOnFocusChangeListener(this);
		bankAccountField.setOnFocusChangeListener(this);
		contactField.setOnFocusChangeListener(this);

		// Data is loaded and filled before any watcher is attached, so the initial values neither
		// mark the form dirty nor trigger the contact check.
		loadShopInfo();
		fillFields();

		final TextChangeWatcher textWatcher = new TextChangeWatcher();
		shopNameField.addTextChangedListener(textWatcher);
		cityField.addTextChangedListener(textWatcher);
		zipCodeField.addTextChangedListener(textWatcher);
		streetField.addTextChangedListener(textWatcher);
		houseField.addTextChangedListener(textWatcher);
		apartmentField.addTextChangedListener(textWatcher);
		nipField.addTextChangedListener(textWatcher);
		phoneField.addTextChangedListener(textWatcher);
		bankNameField.addTextChangedListener(textWatcher);
		bankAccountField.addTextChangedListener(textWatcher);
		contactField.addTextChangedListener(textWatcher);

		// Dla pola contactField dodajemy nową klasę,
		// która sprawdza, czy kontakt zostal zmieniony,
		// oraz uzależnia od tego dostępność
		// przycisku Ok
		contactField.addTextChangedListener(
				new ShopInfoTextWatcher());

		// When an exchange is needed and the main screen is not shown yet, the field layout and
		// the OK button are disabled, leaving the form read-only.
		final TAppAndroPos app = TAppAndroPos.getInstance();
		if (!app.isMainShown() && app.isExchangeNeeded()) {

			AndroidUtils.setViewTreeEnabled(contentView.findViewById(R.id.lt_shopInfo_lay1),false);
			AndroidUtils.setViewTreeEnabled(contentView.findViewById(R.id.dlg_mem_btnOk),false);

		}

		// Wyłącza przycisk rodo, wlacza go zmiana kontaktu
		rodoButton.setEnabled(false);

		rodoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRodoDialog(v);
			}
		});

		dirty = false;
		shopNameField.requestFocus();

		return dialog;
	}


	/**
	 * Opens the license dialog with the RODO text. Acceptance sets rodoAccepted for the rest of
	 * this dialog's life, enables OK and disables the RODO button again. A failure changes
	 * nothing, so OK stays disabled.
	 */
	public void showRodoDialog(final View view){

		final ResultCallback rodoCallBack = new ResultCallback() {

			@Override
			public void onSuccess(Object result) {

				rodoAccepted = true;
				okButton.setEnabled(true);
				rodoButton.setEnabled(false);

			}

			@Override
			public void onFailure(Object failure) {

			}
		};

		// The link click opens an external page in the activity's context.
		View.OnClickListener viewClick = new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				TAppAndroPos.getInstance().openExternalUri("http://www.vendor-portal.example", getActivity());

			}
		};


		LicenseDialog licenseDialog = new LicenseDialog(getActivity(), rodoCallBack, viewClick, false, 0, R.drawable.icon_rodo, R.string.lt_shopInfo_rodo_title, R.string.lt_shopInfo_rodo_text, "", 0, 0, 0, LicenseDialog.DialogType.dcm_License);
		licenseDialog.show();

	}

	@Override
	protected int getLayoutId(){ return R.attr.alt_dialog_shpinfo; }

	@Override
	protected String getTitle(){ return getString(R.string.lt_shopInfo); }



	/**
	 * All checks, saving and closing happen in saveShopInfo; a rejected form leaves the dialog
	 * open.
	 */
	@Override
	protected void onOk(){
		saveShopInfo();

	}

	/**
	 * Gates OK on the contact field. An empty contact, a contact equal to the stored one, or one
	 * entered after RODO acceptance enables OK and disables the RODO button. Any other value
	 * disables OK and enables the RODO button.
	 */
	private class ShopInfoTextWatcher implements TextWatcher{

		@Override
		public void beforeTextChanged(CharSequence s,int start,int count,int after){

		}

		@Override
		public void onTextChanged(CharSequence s,int start,int before,int count){
		}

		@Override
		public void afterTextChanged(Editable s){

			// With stored "abc", typing "abcd" disables OK until RODO is accepted. Clearing the
			// field or typing "abc" back enables it again.
			if(s.toString().isEmpty() || s.toString().equals(serviceContact) || rodoAccepted){
				okButton.setEnabled(true);
				rodoButton.setEnabled(false);
				return;
			}

			okButton.setEnabled(false);
			rodoButton.setEnabled(true);
		}
	}
}

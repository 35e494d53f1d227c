/*
 * Drives a registration form: it collects company, user and POS details from sixteen text fields,
 * checks them, and starts a background registration thread behind a spinner dialog. Every resume
 * registers the screen with the app's listener registry and starts a connection-check thread. Keys
 * from the registry arrive in onKeyAction, which relies on onFocusChange having stored the focused
 * field. That key handler types digits and the decimal separator into that field, and moves focus
 * forward or backward through fieldOrder, which onCreate fills. Another handler copies a bundled
 * terms PDF into app storage and opens it in an external viewer or an in-app preview.
 */
package pl.com.galnolix.android.andropos.wizzard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityBase;
import pl.com.galnolix.android.andropos.activities.ActivityPdfPreview;
import pl.com.galnolix.android.andropos.commonui.ActivityListenerRegistry;
import pl.com.galnolix.android.andropos.commonui.AlertUiListener;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppProgressDialog;
import pl.com.galnolix.android.progress.ProgressDialogListener;

public class ActivityQualaTraRegister extends ActivityBase implements View.OnFocusChangeListener, AlertUiListener {
	
	private EditText  companyNameField = null;
	private EditText  abbrevField = null;
	private EditText  addressField = null;
	private EditText  postalCodeField = null;
	private EditText  cityField = null;
	private EditText  taxIdField = null;
	
	private EditText  firstNameField = null;
	private EditText  lastNameField = null;
	private EditText  userPhoneField = null;
	private EditText  emailField = null;
	
	private EditText  passwordField = null;
	private EditText  passwordConfirmField = null;
	
	private EditText  posCountField = null;
	private EditText  posPasswordField = null;
	private EditText  posPasswordConfirmField = null;
	
	
	private EditText  userLoginField = null;
	
	/**
	 * Fields that must be non-blank before registering, checked in insertion order so the first
	 * empty one is the one focused; the phone field is not in it.
	 */
	ArrayList requiredFields = new ArrayList(); 
	
	private CheckBox  termsCheckBox =null;
	
	/**
	 * Field that currently holds focus, kept by onFocusChange; null means key events from
	 * onKeyAction are ignored.
	 */
	private EditText  focusedField = null;
	
	/**
	 * Navigation cycle used by moveFocus, filled in onCreate in on-screen order (16 fields); its
	 * order differs from requiredFields.
	 */
	private ArrayList fieldOrder = new ArrayList();
	
	String emptyText = "";
	
	/**
	 * Moves focus forward when ignoreDisabled is true and backward when false, wrapping at both
	 * ends; with 16 fields, index 15 forward goes to index 0 and index 0 backward goes to index
	 * 15.
	 */
	private void moveFocus(EditText field, boolean ignoreDisabled){
		field.clearFocus();
		int fieldIndex = fieldOrder.indexOf(field);
		EditText newFocus;
		if(ignoreDisabled){
			if((fieldIndex+1) == fieldOrder.size())
				newFocus = (EditText) fieldOrder.get(0);
			else
				newFocus = (EditText) fieldOrder.get(fieldIndex+1);
		}else{
			if(fieldIndex == 0)
				newFocus = (EditText) fieldOrder.get(fieldOrder.size()-1);
			else
				newFocus = (EditText) fieldOrder.get(fieldIndex-1);
		}
		newFocus.requestFocus();		
	}
	
	/**
	 * Shows a non-cancelable spinner and hands its listener to a connection-check runnable on its
	 * own thread, so the UI thread is not blocked while it runs.
	 */
	private void startPingCheck(){
		
		AppProgressDialog pdlg = new AppProgressDialog(this);
		pdlg.setTitle(getString(R.string.lt_qualaTraRegister_progressTitle));
		pdlg.setIndeterminate(true);
		pdlg.setCancelable(false);
		pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdlg.setOwner(this);
		
		ProgressDialogListener proListener = new ProgressDialogListener(pdlg, this);
		
		//startuj wątek sprawdzający połączenie
		Runnable pingRunnable = new PingRunnable(this, proListener);
		new Thread(pingRunnable,"TPingRunnable").start();
		
	}
	
	/**
	 * Applies keys routed through the activity registry to the focused field, only while it still
	 * really has focus; only ACTION_DOWN events are dispatched.
	 */
	@Override
	public void onKeyAction(int newKeyCode, KeyEvent newKeyEvent){
		if(focusedField!=null && focusedField.hasFocus()){
			switch(newKeyCode){			
			case KeyEvent.KEYCODE_COMMA:
			case KeyEvent.KEYCODE_NUMPAD_DOT:{
				// Tries the numpad dot first and falls back to the original key code only if the
				// field does not consume it, so both comma and dot keys reach the field in
				// whichever form it accepts.
				if(!focusedField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_DOT))){
					focusedField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, newKeyCode));
				}
				break;
			}
			case KeyEvent.KEYCODE_1:	
			case KeyEvent.KEYCODE_2:
			case KeyEvent.KEYCODE_3:
			case KeyEvent.KEYCODE_4:		
			case KeyEvent.KEYCODE_5:
			case KeyEvent.KEYCODE_6:
			case KeyEvent.KEYCODE_7:
			case KeyEvent.KEYCODE_8:
			case KeyEvent.KEYCODE_9:
			case KeyEvent.KEYCODE_0:{
				focusedField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, newKeyCode));
				break;
			}
			
			// Space advances to the next field and Page Down goes back one, both wrapping around
			// fieldOrder.
			case KeyEvent.KEYCODE_SPACE:{
				moveFocus(focusedField, true);
				break;
			}
			case KeyEvent.KEYCODE_PAGE_DOWN:{
				moveFocus(focusedField, false);
				break;
			}
			default:{
				break;
			}
			}//switch
		}//if
	}//onKeyAction
	
	/**
	 * A null field is never added, since instanceof is false for null.
	 */
	protected void attachFocusTouch(EditText field){
		if(field instanceof EditText){
			fieldOrder.add(field);
		}
	}
	
	@Override
	public Activity getActivity() {
		
		// Lets the alert UI and dialogs use this screen as their host activity.
		return this;
	}
	
	public void onBtnAboutNC(View v){
		Intent intent = new Intent(this, ActivityQualaTraAbout.class);
		startActivity(intent);
	}

	public void onBtnCancel(View v){
		onBackPressed();
	}

	/**
	 * Validates in a fixed order and stops at the first failure with its own warning: blank
	 * required fields, then the terms checkbox, then both password pairs, then the email format.
	 */
	public void onBtnRegister(View v){
		String val;
		for(EditText field : (ArrayList<EditText>) requiredFields ){
			field.clearFocus();
			val=field.getText().toString().trim();
			// Values are trimmed, so a field holding only spaces counts as empty; focus is moved
			// there and the soft keyboard is forced open so the user can type at once.
			if(val.length()==0 ){
				field.requestFocus();
				field.performClick();
				InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				 
				// When the terms are also unchecked, the warning text mentions both problems.
				if(termsCheckBox.isChecked())
					TAppAndroPos.getAlertUi().showWarning(this, R.string.alertUi_warning, R.string.lt_qualaTraRegister_dataWarning);
				else
					TAppAndroPos.getAlertUi().showWarning(this, R.string.alertUi_warning, R.string.lt_qualaTraRegister_dataTermsWarning);
				return;
			}
		}

		if(termsCheckBox.isChecked()!=true){
			TAppAndroPos.getAlertUi().showWarning(this, R.string.alertUi_warning, R.string.lt_qualaTraRegister_termsWarning);
			return;
		}
		// Both password comparisons use the raw untrimmed text.
		if(!passwordField.getText().toString().equals(passwordConfirmField.getText().toString())) {
			TAppAndroPos.getAlertUi().showWarning(this, R.string.alertUi_warning, R.string.lt_qualaTraRegister_passwordsWarning);
			return;
		}
		if(!posPasswordField.getText().toString().equals(posPasswordConfirmField.getText().toString())) {
			TAppAndroPos.getAlertUi().showWarning(this, R.string.alertUi_warning, R.string.lt_qualaTraRegister_posPasswordsWarning);
			return;
		}
		// Matched against the untrimmed text, so leading or trailing spaces make the address fail
		// the pattern.
		if(!Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches()) {
			TAppAndroPos.getAlertUi().showWarning(this, R.string.alertUi_warning, R.string.lt_qualaTraRegister_emailFormatWarning);
			return;
		}
		// wywołaj okno oczekiwania
		AppProgressDialog pdlg = new AppProgressDialog(this);
		pdlg.setTitle(getString(R.string.lt_qualaTraRegister_progressTitle));
		pdlg.setIndeterminate(true);
		pdlg.setCancelable(false);
		pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdlg.setOwner(this);
		
		ProgressDialogListener proListener = new ProgressDialogListener(pdlg, this);
		
		// All values are trimmed except the abbreviation, which is sent as typed; the seventh
		// argument is always an empty string.
		RegisterRequest request = new RegisterRequest(firstNameField.getText().toString().trim(), lastNameField.getText().toString().trim(), 
				userLoginField.getText().toString().trim(), emailField.getText().toString().trim(), userPhoneField.getText().toString().trim(), 
				passwordField.getText().toString().trim(), "", 
				abbrevField.getText().toString(), addressField.getText().toString().trim(), companyNameField.getText().toString().trim(), postalCodeField.getText().toString().trim(), 
				cityField.getText().toString().trim(), taxIdField.getText().toString().trim(),
				posCountField.getText().toString().trim(), posPasswordField.getText().toString().trim());
		
		// The network request runs on its own thread and reports back through proListener, which
		// owns the spinner dialog.
		Runnable registerRunnable = new RegisterRunnable(this, proListener, request);
		new Thread(registerRunnable,"TRegisterRunnable").start();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lt_qualatra_register);
		setTheme(TAppAndroPos.getInstance().getThemeResId(true));

		// Lookups must follow setContentView or findViewById returns null; note the email field
		// comes from the view id containing "login", while the login field has its own id.
		companyNameField = (EditText) findViewById(R.id.et_qualatra_companyName);
		abbrevField = (EditText) findViewById(R.id.et_qualatra_abbrev);
		addressField = (EditText) findViewById(R.id.et_qualatra_address);
		postalCodeField = (EditText) findViewById(R.id.et_qualatra_postalCode);
		cityField = (EditText) findViewById(R.id.et_qualatra_city);
		taxIdField = (EditText) findViewById(R.id.et_qualatra_taxId);

		firstNameField = (EditText) findViewById(R.id.et_qualatra_name);
		lastNameField = (EditText) findViewById(R.id.et_qualatra_lastname);
		userPhoneField = (EditText) findViewById(R.id.et_qualatra_userPhone);
		emailField = (EditText) findViewById(R.id.et_qualatra_login);

		passwordField = (EditText) findViewById(R.id.et_qualatra_password);
		passwordConfirmField = (EditText) findViewById(R.id.et_qualatra_password2);
		
		posCountField = (EditText) findViewById(R.id.et_qualatra_pos_count);
		posPasswordField = (EditText) findViewById(R.id.et_qualatra_pos_password);
		posPasswordConfirmField = (EditText) findViewById(R.id.et_qualatra_pos_password2);

		
		userLoginField = (EditText) findViewById(R.id.et_qualatra_userLogin);

		termsCheckBox = (CheckBox) findViewById(R.id.et_qualatra_checkbox);
		// Starts with the terms checkbox unselected.
		termsCheckBox.setSelected(false);
		
		requiredFields.add(companyNameField);
		requiredFields.add(abbrevField);
		requiredFields.add(addressField);
		requiredFields.add(postalCodeField);
		requiredFields.add(cityField);
		requiredFields.add(taxIdField);
		
		
		requiredFields.add(firstNameField);
		requiredFields.add(lastNameField);
		
		requiredFields.add(emailField);
		
		requiredFields.add(posCountField);
		requiredFields.add(passwordField);
		requiredFields.add(passwordConfirmField);
		
		requiredFields.add(posPasswordField);
		requiredFields.add(posPasswordConfirmField);
		
		requiredFields.add(userLoginField);
		
		// Call order here sets the Space/Page Down cycle, with the login and phone fields placed
		// between the last name and the email field.
		attachFocusTouch(companyNameField);
		attachFocusTouch(abbrevField);
		attachFocusTouch(addressField);
		attachFocusTouch(postalCodeField);
		attachFocusTouch(cityField);
		attachFocusTouch(taxIdField);
		attachFocusTouch(firstNameField);
		attachFocusTouch(lastNameField);
		attachFocusTouch(userLoginField);
		attachFocusTouch(userPhoneField);
		attachFocusTouch(emailField);
		attachFocusTouch(passwordField);
		attachFocusTouch(passwordConfirmField);
		attachFocusTouch(posCountField);
		attachFocusTouch(posPasswordField);
		attachFocusTouch(posPasswordConfirmField);
		
		// Each field reports focus changes so onFocusChange can track which one receives keys;
		// every field registered here is also in fieldOrder, so moveFocus always finds it.
		companyNameField.setOnFocusChangeListener(this);
		abbrevField.setOnFocusChangeListener(this);
		addressField.setOnFocusChangeListener(this);
		postalCodeField.setOnFocusChangeListener(this);
		cityField.setOnFocusChangeListener(this);
		taxIdField.setOnFocusChangeListener(this);
		
		firstNameField.setOnFocusChangeListener(this);
		lastNameField.setOnFocusChangeListener(this);
		userLoginField.setOnFocusChangeListener(this);
		userPhoneField.setOnFocusChangeListener(this);
		emailField.setOnFocusChangeListener(this);
		passwordField.setOnFocusChangeListener(this);
		passwordConfirmField.setOnFocusChangeListener(this);
		posCountField.setOnFocusChangeListener(this);
		posPasswordField.setOnFocusChangeListener(this);
		posPasswordConfirmField.setOnFocusChangeListener(this);
		
		//Ukrycie systemowej klawiatury
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the system keyboard when the screen opens.
		imm.hideSoftInputFromWindow(companyNameField.getWindowToken(), 0);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// The cast holds because this listener is attached only to EditText fields.
			focusedField = (EditText) v;
		} else {
			focusedField = null;
		}
	}

	@Override
	protected void onPause() {
		// Unregisters on pause so key events stop arriving while the screen is hidden; the null
		// check lets pause proceed when the registry is missing.
		ActivityListenerRegistry r = TAppAndroPos.getInstance().getActivityListenerRegistry();
		if(r!=null) 
			r.unregister(this);
		
		super.onPause();
	}

	
	@Override
	protected void onResume() {
		//zarejestruj sie w rejestrze
		TAppAndroPos.getInstance().getActivityListenerRegistry().register(this);
		// Runs on every resume, so each return to the screen starts another connection-check
		// thread and dialog.
		startPingCheck();
		super.onResume();
	}
	
	/**
	 * Copies the bundled terms PDF into the app files directory in 1024-byte chunks, then opens it
	 * through a content URI.
	 */
	public void showTermsAndConditions(View v){
		try
		{
			InputStream in = TAppAndroPos.getAppContext().getResources().openRawResource(R.raw.terms);
			Activity a = getActivity();
			// FileOutputStream does not create missing directories, so the pdf subfolder must
			// already exist; if it does not, the catch shows the error alert.
			String targetFilename = a.getFilesDir().getAbsolutePath()+"/pdf/terms.pdf";
			OutputStream out = new FileOutputStream(targetFilename);
			byte[] b = new byte[1024];
			int read;
			// read returns -1 at end of stream, which ends the loop.
			while((read = in.read(b))>0)
				out.write(b, 0, read);

			out.flush();
			out.close();
			in.close();
		}
		catch(Exception e)
		{
			// After showing the error, execution continues and still tries to open the file below.
			TAppAndroPos.getAlertUi().showError(getActivity(),
					R.string.alertUi_error, R.string.lt_qualaTra_termsOpeningError);

		}
		
		Uri targetUri = Uri.parse("content://pl.com.galnolix.android.andropos/files/pdf/terms.pdf");
		PackageManager pm = getActivity().getApplicationContext().getPackageManager();

		Intent intent = new Intent(Intent.ACTION_VIEW);
		String mime = "application/pdf";
		intent.setDataAndType(targetUri,mime).setAction(Intent.ACTION_VIEW);
		
		// Counts the activities able to view PDFs, to choose between the system chooser and the
		// in-app preview.
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 
				PackageManager.MATCH_DEFAULT_ONLY);
		// jeśli znaleziono aktywności obsługujące plik pdf
		// wywołaj intent w postaci okna dialogowego
		if(list.size() > 0) {

	        Intent targetActivity = Intent.createChooser(intent, 
	                getString(R.string.activity_base_intentdialogtitle));

            startActivity(targetActivity);
		}
		// standardowa aktywność nie jest obecna - użyj naszej aktywności,
		// o ile OS to co najmniej Lollipop
		else if(list.size() == 0 && TAppAndroPos.getInstance().isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)){
			// Passes the path relative to the files directory under the "PDF" extra key for the
			// preview activity.
			Uri uri = Uri.parse("/pdf/terms.pdf");
	        Intent showPdf = new Intent(getActivity(), ActivityPdfPreview.class);
	        showPdf.putExtra("PDF",uri);
	 
	        startActivity(showPdf);			
		}
	}
	
}

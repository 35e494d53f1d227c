/*
 * Shows a login form for an account name, an optional device number, an optional host:port server
 * address and a password, and turns them into RegistrationOptions. It then either checks the
 * password and opens the recovery screen (dearchive mode) or runs a RegistrationTask, in both
 * cases on a background thread behind a delayed spinner. While the fragment is registered with the
 * app's SpecialKeyHandler (from onStart to onPause), hardware keys reach dispatchKey. The focus
 * listener records the focused field, so these keys can type digits into it or move focus around
 * the four registered fields.
 */
package pl.com.galnolix.android.andropos.wizzard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Objects;

import app.dialogs3.ActivityKeyHandler;
import app.dialogs3.FullscreenTouchListener;
import app.dialogs3.SpecialKeyHandler;

import app.dataexchange2.RegistrationOptions;
import app.dataexchange2.ServerRegistration;

import app.connection.ChannelFactory;
import app.connection.Session2;

import app.devicedb.AppException;

import app.qualatra.RegistrationTask;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;

import device2.DeviceTypeDetector;

import fiscal.text.StringUtils;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityMenuMaintenance;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;

import ui.progress.ProgressDialogReporter;

public class FragmentQualaTraLogin extends Fragment
		implements ActivityKeyHandler, View.OnFocusChangeListener {

	private EditText serverAddressField;
	private EditText accountNameField;
	private EditText deviceNoField;
	private EditText passwordField;
	private CheckBox ksefOnlyCheckBox;
	private Activity activity = null;
	/**
	 * Set by onFocusChange and cleared when a field loses focus; dispatchKey acts only while this
	 * is non-null and still has focus.
	 */
	private EditText focusedField = null;

	/**
	 * The order of registration in onCreateView sets the focus ring order: account name, device
	 * number, server address, password.
	 */
	private ArrayList<EditText> fieldList = new ArrayList<>();
	/**
	 * Set in onCreateView from the "Dearchive" intent extra; startLogin uses it to choose between
	 * password verification and registration.
	 */
	private boolean dearchive = false;

	/**
	 * A long press on the password field fills the server address and password with preset values,
	 * and the address depends on the detected device type.
	 */
	private class FillTestDataLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View view) {

			if( TAppAndroPos.getInstance().getDeviceInfo().getTypeDetector().getDeviceType().isOneOf(
					DeviceTypeDetector.DeviceType.Sunmi,DeviceTypeDetector.DeviceType.SunmiPortrait,DeviceTypeDetector.DeviceType.K2Pay ) ){

				accountNameField.setText("");
				serverAddressField.setText("192.168.1.101:59998");
			}
			else {
				// dane "sandboxa"
				accountNameField.setText("");
				serverAddressField.setText("sandbox.service.example:58998");
			}

			passwordField.setText("<password>");

			// Returning true consumes the long click, so the view does no further long-press
			// handling.
			return true;
		}
	}

	/**
	 * Runs on a worker thread. If verifyPassword throws, verified stays false, so the user sees
	 * the error alert and then the verification-failed info from the finally block.
	 */
	private class LoginTask implements Runnable {

		private final ProgressDialogReporter progress;
		private final RegistrationOptions loginParams;
		private boolean verified = false;

		public LoginTask(ProgressDialogReporter progressReporter, RegistrationOptions fiscalParams) {
			super();
			this.progress = progressReporter;
			this.loginParams = fiscalParams;
		}

		@Override
		public void run() {

			try {
				verified = ServerRegistration.verifyPassword(loginParams, progress, getActivity() );
			} catch (Exception e) {
				AppContext.getAlertService().showError(getActivity(), getString(R.string.alertUi_error), e.getMessage(), e);
			} finally {
				// The progress reporter is released before either outcome, so the spinner is
				// closed before the next screen or message appears.
				progress.release();
				if (verified) {
					Intent recoveryIntent = new Intent(getActivity(), ActivityQualaTraRecover.class);
					// The recovery activity receives the account name under the "Login" extra.
					recoveryIntent.putExtra("Login", accountNameField.getText().toString());
					startActivity(recoveryIntent);
				} else {
					AppContext.getAlertService().showInfo(getActivity(), getString(R.string.alertUi_info),
							getString(R.string.lt_qualaTraLogin_verificationFailed));
				}
			}
		}
	}

	/**
	 * buildLoginParams runs first, so invalid input throws before any dialog or thread is created;
	 * its message is then shown as a warning. Both branches open the same non-cancelable spinner.
	 */
	private void startLogin() {

		try {
			RegistrationOptions fpo = buildLoginParams();

			if (this.dearchive) {
				// open progress dialog 
				DelayedProgressDialog progressDialog = new DelayedProgressDialog(getActivity());
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.showDelayed(getActivity());
				ProgressDialogReporter progress = new ProgressDialogReporter(progressDialog, getActivity());
				progress.setStageDescription(getString(R.string.app_progress_defaultMessage));

				LoginTask loginTask = new LoginTask(progress, fpo);

				Thread loginTaskThread = new Thread(loginTask);
				loginTaskThread.start();
			} else {
				// open progress dialog
				DelayedProgressDialog progressDialog = new DelayedProgressDialog(getActivity());
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.showDelayed(getActivity());
				ProgressDialogReporter progress = new ProgressDialogReporter(progressDialog, getActivity());

				// The checkbox is only bound when the ksef section is shown in onCreateView, so
				// without it the registration gets false.
				boolean isKsefChecked = false;
				if (ksefOnlyCheckBox != null) {
					isKsefChecked = ksefOnlyCheckBox.isChecked();
				}

				RegistrationTask rt = new RegistrationTask(
						getActivity(), 
						progress, 
						fpo, 
						isKsefChecked
				);
				Thread registrationThread = new Thread(rt);
				registrationThread.start();
			}

		} catch (Exception e) {
			AppContext.getAlertService().showWarning(getActivity(),
					getString(R.string.lt_dialog_mem_clo_verImproperData), e.getMessage());

		}

	}
		
	/**
	 * Validates the form and throws an Exception whose message is a localized error string. For
	 * the address, "host:8080" splits into two parts and gives one endpoint on port 8080, and
	 * "host" fails the two-part check. "a:b:c" has too many parts, and "host:abc" parses to -1, as
	 * does a port of 0, which fails the port check.
	 */
	private RegistrationOptions buildLoginParams() throws Exception {
		Session2.Endpoint targetEP[];

		String s_address = serverAddressField.getText().toString();
		if (!s_address.isEmpty()) {
			String serverAddressPort[] = StringUtils.split(s_address, ":");
			if (serverAddressPort.length < 2)
				throw new Exception(getString(R.string.lt_dialog_mem_clo_verErrorIP1));

			if (serverAddressPort.length > 2)
				throw new Exception(getString(R.string.lt_dialog_mem_clo_verErrorIP2));

			String serverHost = serverAddressPort[0];
			int serverPort = StringUtils.parseInt(serverAddressPort[1], -1);
			if (serverPort <= 0)
				throw new Exception(getString(R.string.lt_dialog_mem_clo_verErrorIP3));

			targetEP = new Session2.Endpoint[] { ChannelFactory.createEndpoint(serverHost, serverPort) };
		} else
			targetEP = TAppAndroPos.DEFAULT_ENDPOINTS;

		String accountName = accountNameField.getText().toString();
		if (accountName.isEmpty()) {
			throw new Exception(getString(R.string.lt_dialog_mem_clo_verErrorEmptyAccountName));
		}

		// An empty device number means 0, while a non-numeric one parses to the default -1 and is
		// rejected below.
		int deviceNo = 0;
		if (!deviceNoField.getText().toString().isEmpty()) {
			deviceNo = StringUtils.parseInt(deviceNoField.getText().toString(), -1);
		}

		if (deviceNo < 0) {
			throw new Exception(getString(R.string.lt_dialog_mem_clo_verErrorBadPosNo));
		}

		String password = passwordField.getText().toString();
		if (password.isEmpty()) {
			throw new Exception(getString(R.string.lt_dialog_mem_clo_verErrorEmptyPassword));
		}

		String priceLevel = "";

		// If the price level cannot be read, the AppException is ignored and the empty string is
		// passed on.
		try {
			priceLevel = TAppAndroPos.getInstance().getPriceLevel();
		} catch (AppException ae) {
		}

		return new RegistrationOptions(
				null, targetEP, accountName, deviceNo, password, priceLevel, false);
	}	

	/**
	 * Moves focus around the fields as a ring. With four fields, going forward from the password
	 * (index 3) reaches 4, which equals the size, so focus wraps to index 0. Going back from the
	 * account name (index 0) wraps to index 3.
	 */
	private void moveFocus(EditText editText, boolean forward) {
		editText.clearFocus();
		int index = fieldList.indexOf(editText);
		if (forward) {
			index++;
			if (index == fieldList.size())
				fieldList.get(0).requestFocus();
			else
				fieldList.get(index).requestFocus();
		} else {
			if (index == 0)
				fieldList.get(fieldList.size() - 1).requestFocus();
			else
				fieldList.get(index - 1).requestFocus();
		}
	}

	/**
	 * Only checking the box shows the info message; unchecking it is silent.
	 */
	private void onKsefOnlyChanged(CompoundButton view, boolean isChecked) {

		if (isChecked == true) {
			AppContext.getAlertService().showInfo(getActivity(), getString(R.string.alertUi_info), getString(R.string.ksef_onlyKsef_checkbox_info));
		}
	}

	private void showKsefInfoHelp(View view) {
		AppContext.getAlertService().showInfo(getActivity(), getString(R.string.alertUi_info), getString(R.string.ksef_onlyKsef_long_info_help));
	}

	/**
	 * Only registered fields take part in moveFocus; onCreateView registers each of the four
	 * fields once.
	 */
	protected void registerField(EditText e) {
		if (e instanceof EditText)
			fieldList.add(e);
	}

	@Override
	public void onAttach(Activity activity) {
		// Kept so onCreateView can hide the cancel button when the host is
		// ActivityMenuMaintenance.
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public Activity getActivity2() {
		return getActivity();
	}

	/**
	 * Space moves focus forward and page down moves it back. A digit is sent to the field again as
	 * a new ACTION_DOWN event. Comma and numpad dot first try a numpad-dot event and fall back to
	 * the original key code if the field does not handle it. All other keys are ignored.
	 */
	@Override
	public void dispatchKey(int keyCode, KeyEvent event) {
		if( focusedField!=null && focusedField.hasFocus() ){

			switch (keyCode) {
				case KeyEvent.KEYCODE_SPACE:
					moveFocus(focusedField, true);
					break;
				case KeyEvent.KEYCODE_PAGE_DOWN:
					moveFocus(focusedField, false);
					break;
				case KeyEvent.KEYCODE_0:
				case KeyEvent.KEYCODE_1:
				case KeyEvent.KEYCODE_2:
				case KeyEvent.KEYCODE_3:
				case KeyEvent.KEYCODE_4:
				case KeyEvent.KEYCODE_5:
				case KeyEvent.KEYCODE_6:
				case KeyEvent.KEYCODE_7:
				case KeyEvent.KEYCODE_8:
				case KeyEvent.KEYCODE_9:
					focusedField.dispatchKeyEvent( new KeyEvent(KeyEvent.ACTION_DOWN,keyCode) );
					break;
				case KeyEvent.KEYCODE_COMMA:
				case KeyEvent.KEYCODE_NUMPAD_DOT:
					if (!focusedField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_NUMPAD_DOT)))
						focusedField.dispatchKeyEvent( new KeyEvent(KeyEvent.ACTION_DOWN,keyCode) );
					break;
			}
		}

	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                Bundle savedInstanceState) {

		// The layout is taken from a theme attribute, so the active theme decides which login
		// layout is inflated.
		TypedValue resources_id = new TypedValue();
		container.getContext().getTheme().resolveAttribute(R.attr.alt_menumaintenance_qualatra_login, resources_id, true);

		View view = inflater.inflate(resources_id.resourceId, container, false);

		new FullscreenTouchListener(view);

		accountNameField = (EditText) view.findViewById(R.id.et_qualatra_accountName);
		deviceNoField = (EditText) view.findViewById(R.id.et_qualatra_device_no);
		serverAddressField = (EditText) view.findViewById(R.id.et_qualatra_srv_address);
		passwordField = (EditText) view.findViewById(R.id.et_qualatra_password);

		registerField(accountNameField);
		registerField(deviceNoField);
		registerField(serverAddressField);
		registerField(passwordField);
		
		accountNameField.setOnFocusChangeListener(this);
		deviceNoField.setOnFocusChangeListener(this);
		serverAddressField.setOnFocusChangeListener(this);
		passwordField.setOnFocusChangeListener(this);

		Button btnCancel = (Button) view.findViewById(R.id.lt_fragment_nclogin_cancel);

		if( btnCancel!=null && activity instanceof ActivityMenuMaintenance  ){
			btnCancel.setVisibility(View.GONE);
		}

		Button btnOmmit = (Button) view.findViewById(R.id.btnOmmit_qualatra);
		btnOmmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity( new Intent(getActivity(), ActivityQualaTraFinish.class) );
			}
		});
		// The omit button is shown only when the starting intent carries "ShowOmmitBtn" set to
		// true.
		btnOmmit.setVisibility( getActivity().getIntent().getBooleanExtra("ShowOmmitBtn",false) ? View.VISIBLE : View.GONE );

		Button btnLogin = (Button) view.findViewById(R.id.btnLogin_qualatra);
		
		LinearLayout ll_clickableTVs = (LinearLayout) view.findViewById(R.id.ll_clickableTVs);

		// The ksef section and its checkbox are bound only if the option is not locked or Tango
		// data exchange is on; otherwise ksefOnlyCheckBox stays null.
		if( !TAppAndroPos.getInstance().isKsefOptionLocked() || TAppAndroPos.getInstance().isTangoDataExchange() ){

			LinearLayout ll_qualatra_login_ksef = (LinearLayout) view.findViewById(R.id.qualatra_login_ksef_layout);
			ll_qualatra_login_ksef.setVisibility(View.VISIBLE);

			ksefOnlyCheckBox = (CheckBox) view.findViewById(R.id.chck_qualatra_ksef_only);
			ksefOnlyCheckBox.setOnCheckedChangeListener((v, checked) -> onKsefOnlyChanged(v, checked));

			TextView ksefInfoTextView = (TextView) view.findViewById(R.id.lt_btn_ksef_info_LineHelp);
			ksefInfoTextView.setOnClickListener((v) -> showKsefInfoHelp(v));
		}

		// long click on the account name reveals the device number and server address fields
		accountNameField.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				deviceNoField.setVisibility(View.VISIBLE);
				serverAddressField.setVisibility(View.VISIBLE);
				return true;
			}
		});
		
		passwordField.setOnLongClickListener( new FillTestDataLongClickListener() );

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// When Tango data exchange is on and the ksef-only box is unchecked, the login
				// first needs confirmation. The question runs on a new thread because
				// askYesNoCancel returns its answer directly.
				if( TAppAndroPos.getInstance().isTangoDataExchange() && (ksefOnlyCheckBox.isChecked()==false) ){
					new Thread(this::dexchWarning).start();
				}
				else {
					this.startLogin();
				}
			}

			// Delegates to the fragment's startLogin so that the anonymous listener can call it as
			// this.startLogin.
			private void startLogin(){
				FragmentQualaTraLogin.this.startLogin();
			}

			private void dexchWarning(){
				AlertService as = AppContext.getAlertService();
				boolean isWarningConfirmed = false;
				isWarningConfirmed = as.askYesNoCancel(
						getActivity(),
						FragmentQualaTraLogin.this.getString(R.string.alertUi_question),
						FragmentQualaTraLogin.this.getString(R.string.ksef_warning_tango_enabled_dataexchange),
						false
				) == AlertService.DialogResult.YES;

				// Only a YES answer continues; NO or cancel drop the login. The login is posted
				// back to the UI thread because the dialog answer arrives on the worker thread.
				if( isWarningConfirmed ) {
					Objects.requireNonNull(getActivity()).runOnUiThread(()->this.startLogin());
				}
			}

		});
 
		// dearchiwizacja
		if (getActivity().getIntent().getBooleanExtra("Dearchive", false)) {
			this.dearchive = true;
		}

		// Sprawdza, czy ta kontrolka istnieje w layoucie.
		View itemPCMarket = view.findViewById(R.id.lt_fragment_nclogin_pcmarket);
		if (itemPCMarket != null) {
			// The item is shown only when the "DataExchange" preferences have IsEnabled set and
			// the connection mode is PCMarket; in every other case it is hidden.
			boolean isDataExchangeEnable = TAppAndroPos.getInstance().getPrefs("DataExchange").getBoolean("IsEnabled", false);
			TAppAndroPos.ConnectionMode cMode = TAppAndroPos.getInstance().getConnectionMode();
			if ((isDataExchangeEnable) && (cMode == TAppAndroPos.ConnectionMode.PCMarket)) {
				itemPCMarket.setVisibility(View.VISIBLE);
			}
			else {
				itemPCMarket.setVisibility(View.GONE);
			}
		}

		return view;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// The cast holds because this listener is set only on the four EditText fields.
		focusedField = hasFocus ? (EditText)view : null;
	}

	@Override
	public void onPause() {

		// Unregisters from the special key handler so that hardware keys stop reaching dispatchKey
		// while the fragment is paused.
		SpecialKeyHandler skh = TAppAndroPos.getInstance().getSpecialKeyHandler();
		if(skh!=null)
			skh.removeListener(this);

		super.onPause();
	}

	@Override
	public void onStart() {

		// Registers for hardware keys each time the fragment starts; this pairs with the removal
		// in onPause.
		SpecialKeyHandler skh = TAppAndroPos.getInstance().getSpecialKeyHandler();
		if(skh!=null)
			skh.addListener( this );


		super.onStart();
	}
}

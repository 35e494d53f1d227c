/*
 * Drives the cloud-sync settings screen. onCreateView loads the preference namespaces and views
 * that every other method relies on, so it must run before onStart and before any listener fires.
 * Toggling the sync checkbox starts or stops synchronization on a worker thread behind a progress
 * dialog. The first start also runs a one-time setup that either imports cloud data or clears
 * local documents and lists. The backup checkbox is only persisted after a license dialog
 * succeeds, and the logout button unregisters from the cloud, wipes the registration settings and
 * returns to a login activity.
 */
package app.qualatra;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.db.DatabaseException;
import app.dataexchange2.RegistrationOptions;
import app.dataexchange2.RemoteDbInitializer;
import app.dataexchange2.ServerRegistration;
import app.dialogs3.FullscreenTouchListener;
import app.dialogs3.LicenseDialog;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.ui.PrefsNamespace;
import app.util.ResultCallback;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityLoginPwd;
import pl.com.galnolix.android.andropos.activities.ActivityLoginSel;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;
import ui.progress.ProgressDialogReporter;

@SuppressLint("NewApi")
public class QualaTraFragment extends Fragment {

	private TextView cloudLabel;
	private CheckBox cloudCheckBox;
	private CheckBox backupCheckBox;
	private CheckBox ksefOnlyCheckBox;
	
	/**
	 * Assigned in onCreateView; the listeners and worker tasks assume these are already set.
	 */
	private PrefsNamespace qualaTraNamespace = null;
	private PrefsNamespace exchangeNamespace = null;
	private PrefsNamespace tangoNamespace = null;
	
	private Button connectionStatusButton = null;
	private Button synchronizeNowButton = null;
	private Button importFromCloudAgainButton = null;
	private Button scserverSendButton = null;
	private Button dailyReportsExportButton = null;
	
	/**
	 * Kept in a field so setControlsEnabled can reattach it after changing the checkbox in code.
	 */
	private CompoundButton.OnCheckedChangeListener syncCheckListener = null;
	
	/*
	 * Dialogi potwierdzenia
	 */
	
	private boolean confirmImport(ProgressDialogReporter progress,boolean isDatabaseEmpty) throws Exception {
		
		// YES on a non-empty database throws instead of returning, so the caller aborts and the
		// import never runs over existing data; NO returns false and YES on an empty database
		// returns true.
		progress.setStageDescription(getString(R.string.app_progress_checkingForExtDb1));
		progress.setStageDescription(getString(R.string.app_progress_asking));
		
		if(AppContext.getAlertService().askQuestion(getActivity(),R.string.alertUi_question, R.string.cloud_register_modelDataQuestion, false)==AlertService.DialogResult.YES) {
			if(!isDatabaseEmpty) {
				throw new Exception(getString(R.string.cloud_register_databaseIsNotEmpty));
			}
			return true;
		} else return false;

	}
	
	/*
	 * Operacje synchronizacyjne
	 */
	
	private ServerRegistration.StartResult startRegistration(ProgressDialogReporter progress) {
		// Registers with default options; the databaseEmpty flag in the result decides whether
		// confirmImport allows an import.
		RegistrationOptions options = new RegistrationOptions();
		return ServerRegistration.registerWithServer(options, progress,getActivity());
	}
	
	private void importCloudData(ProgressDialogReporter progress) throws Exception {
		// The initializer works on the application's main database and reports through the shared
		// progress reporter.
		final RemoteDbInitializer i = new RemoteDbInitializer(getActivity(), TAppAndroPos.getInstance().getDatabase2(), AppContext.getLogger());
		i.exportAll(progress, null, null);
	}
	
	/**
	 * Any exception thrown here reaches StartSyncTask, which then leaves DataExchange/IsInitiated
	 * unset, so the next time sync is checked this setup runs again.
	 */
	private void initializeSynchronization(ProgressDialogReporter progress) throws Exception {
		ServerRegistration.StartResult startResult = startRegistration(progress);
		
		// Reads the disabled checkbox that onCreateView set from the account type, not the account
		// itself.
		if (isAccountKsefOnly()){
			if(AppContext.getAlertService().askQuestion(getActivity(),R.string.lt_qualaTraLogin_titleStartingSync, R.string.lt_qualaTraLogin_msgStartingSync , false)==AlertService.DialogResult.YES) {
				AppContext.getLogger().log(Level.FINER, "[1] logoutOperator() by FragmentQualaTraLoggedIn.initializeSynchronization()");
				TAppAndroPos.getInstance().logoutOperator2();
			} else {
				// Refusing on a KSeF-only account writes "0" under QualaTra/CBKontoTylkoKSeF
				// before aborting.
				AppContext.getConfig().getDatabase2().writeTriple("QualaTra", "CBKontoTylkoKSeF", "0");
				throw new Exception(getString(R.string.lt_qualaTraLogin_operationAborted));
			}	
		}else{
			// The import path returns here and skips all clearing and the operator logout below.
			if(confirmImport(progress,startResult.databaseEmpty)) {
				importCloudData(progress);
				return;
			}

			// Two separate confirmations are required before anything is deleted; a non-YES answer
			// to either leaves the database untouched.
			if(AppContext.getAlertService().askQuestion(getActivity(),R.string.lt_qualaTraLogin_titleDbClear,R.string.lt_qualaTraLogin_dbListsClearQuestion1,false)!=AlertService.DialogResult.YES) {
				if(AlertService.DialogResult.NO==AlertService.DialogResult.YES) return;
				throw new Exception(getString(R.string.lt_qualaTraLogin_operationAborted));
			}
			if(AppContext.getAlertService().askQuestion(getActivity(), R.string.lt_qualaTraLogin_titleDbClear, R.string.lt_qualaTraLogin_dbListsClearQuestion2,false)!=AlertService.DialogResult.YES) {
				if(AlertService.DialogResult.NO==AlertService.DialogResult.YES) return;
				throw new Exception(getString(R.string.lt_qualaTraLogin_operationAborted));
			}
			
			// Documents are deleted before lists. The Tango receipt id is then blanked and the
			// printout and fiscal-report counters are reset to "0".
			TAppAndroPos.getInstance().deleteDocuments(progress, true);

			TAppAndroPos.getInstance().deleteLists(progress,false);
			TAppAndroPos.getInstance().getDatabase2().writeTriple("Tango", "lastReceiptIdLoc", "");
			TAppAndroPos.getInstance().getDatabase2().writeTriple("Tango", "lastPrintoutNoLoc", "0");
			TAppAndroPos.getInstance().getDatabase2().writeTriple("Tango", "SyncLastFiscalReportSent", "0");
			AppContext.getLogger().log(Level.FINER, "[2] logoutOperator( by FragmentQualaTraLoggedIn.initializeSynchronization()");
			// The operator is logged out only after the local data has been cleared.
			TAppAndroPos.getInstance().logoutOperator2();
		}

	}


	private boolean isAccountKsefOnly(){
		return ksefOnlyCheckBox.isChecked();
	}

	/**
	 * Must run on the UI thread because it ends in navigateUpTo; the logout button reaches it
	 * through runOnUiThread.
	 */
	private void logoutToLogin() {
		qualaTraNamespace.setBoolean("LoggedIn", false);
		qualaTraNamespace.commit();

		// Disables and un-initiates data exchange and blanks its hosts and password, so a later
		// login starts the one-time setup again.
		exchangeNamespace.setBoolean("IsEnabled", false);
		exchangeNamespace.setBoolean("IsInitiated", false);
		exchangeNamespace.setString("HostAdmin", "");
		exchangeNamespace.setString("Host", "");
		exchangeNamespace.setString("Password", "");
		exchangeNamespace.commit();

		final PrefsNamespace aNamespace = AppContext.getConfig().getNamespace("Basic");

		aNamespace.setString("RegisteredMode", "");
		aNamespace.setString("SerialNo", "");
		aNamespace.commit();

		// Database failures here are only logged, so navigation back to login still happens.
		try {
			TAppAndroPos.getInstance().getDatabase2().writeKeyValue("QualaTra", "KontoTylkoKSeF");
			TAppAndroPos.getInstance().getDatabase2().writeKeyValue("QualaTra", "CBKontoTylkoKSeF");
		} catch (Exception e) {
			AppContext.getLogger().logWithCause(Level.SEVERE, e.getMessage(), e);
		}

		Class<?> nextActivity;

		// List login mode goes to the selection activity; any other mode goes to the password
		// activity.
		if(TAppAndroPos.getInstance().getLoginMode()==TAppAndroPos.LoginMode.List)
			nextActivity = ActivityLoginSel.class;
		else
			nextActivity = ActivityLoginPwd.class;

		final Intent intent = new Intent(getActivity(), nextActivity);
		intent.putExtra("RestartAll", true);
		getActivity().navigateUpTo(intent);
	}

	
	/**
	 * Non-KSeF-only accounts also get the Tango communication method set to "disabled". The
	 * preferences are committed before the modules are shut down and reinitialized, so the restart
	 * happens with the new flags in place.
	 */
	private void startSync(ProgressDialogReporter progress) throws Exception {
		exchangeNamespace.setBoolean("IsEnabled", true);
		exchangeNamespace.commit();

		if(!TAppAndroPos.getInstance().isKsefOnlyAccount()) {
			tangoNamespace.setString("CommunicationMethod", "disabled");
			tangoNamespace.commit();
		}

		TAppAndroPos.getInstance().shutdownModules();
		TAppAndroPos.getInstance().initModules(progress, getActivity(),true,true);
	}
	
	/**
	 * Same restart sequence as startSync, changing only DataExchange/IsEnabled.
	 */
	private void stopSync(ProgressDialogReporter progress) throws Exception {
		exchangeNamespace.setBoolean("IsEnabled", false);
		exchangeNamespace.commit();
		
		TAppAndroPos.getInstance().shutdownModules();
		TAppAndroPos.getInstance().initModules(progress, getActivity(),true,true);
	}
	
	
	/*
	 * Uaktualnienie kontrolek
	 */
	private void setControlsEnabled(final boolean isEnabled) {
		// Called from worker threads, so the view changes are posted to the UI thread; when
		// already on it, as in onCreateView, Activity.runOnUiThread runs the block at once.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The listener is detached while the state is set in code; otherwise setChecked
				// would fire SyncCheckListener and start or stop sync again.
				if(cloudCheckBox.isChecked()!=isEnabled) {
					cloudCheckBox.setOnCheckedChangeListener(null);
					cloudCheckBox.setChecked(isEnabled);
					cloudCheckBox.setOnCheckedChangeListener(syncCheckListener);
				}
				synchronizeNowButton.setEnabled(isEnabled);
				connectionStatusButton.setEnabled(isEnabled);
				importFromCloudAgainButton.setEnabled(isEnabled);
				scserverSendButton.setEnabled(isEnabled);

				// For KSeF-only accounts, only the connection-status button follows isEnabled. The
				// export button is null-checked because findViewById returns null when the
				// inflated layout lacks that id.
				if (TAppAndroPos.getInstance().isKsefOnlyAccount()) {
					synchronizeNowButton.setEnabled(false);
					importFromCloudAgainButton.setEnabled(false);
					scserverSendButton.setEnabled(false);
					if (dailyReportsExportButton != null)
						dailyReportsExportButton.setEnabled(false);
				}

			}			
		});

	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
		// Loaded before anything else because setControlsEnabled and every listener below read
		// these namespaces.
		qualaTraNamespace = AppContext.getConfig().getNamespace("QualaTra");
		exchangeNamespace = AppContext.getConfig().getNamespace("DataExchange");
		tangoNamespace = AppContext.getConfig().getNamespace("Tango");
		
		final TypedValue typedValue = new TypedValue();
		// The layout comes from a theme attribute, so the inflated resource depends on the active
		// theme.
		container.getContext().getTheme().resolveAttribute(R.attr.alt_menumaintenance_qualatra, typedValue, true);

		final View v = inflater.inflate(typedValue.resourceId, container, false);
		
		new FullscreenTouchListener(v);
		
		connectionStatusButton = (Button) v.findViewById(R.id.btn_connection_status);
		synchronizeNowButton = (Button) v.findViewById(R.id.btnSyncNow);
		importFromCloudAgainButton = (Button) v.findViewById(R.id.btnScserverImportAgain);
		scserverSendButton = (Button) v.findViewById(R.id.btnSyncReceipts);
		
		final Button logoutButton = (Button) v.findViewById(R.id.btn_qualatra_logout);
		final TextView tv_loggerdIn = (TextView) v.findViewById(R.id.tv_loggedin_name);
		final TextView tv_loggerdInPos = (TextView) v.findViewById(R.id.tv_loggedin_posno);

		String posNO = "";
		
		// A failure reading the serial or POS number leaves the labels as inflated.
		try{
			String testerInfo = TAppAndroPos.getInstance().getSerialNumber();
			tv_loggerdIn.setText(getString(R.string.lt_menumaintenance_accountName) + " " + testerInfo);
			posNO = String.valueOf(TAppAndroPos.getInstance().getPos().getNumber());
			tv_loggerdInPos.setText(getString(R.string.lt_menumaintenance_posNo) + " " + posNO);
		}catch(Exception e){
		}
		
		cloudLabel =(TextView) v.findViewById(R.id.tv_qualatra_cloud);
		cloudCheckBox = (CheckBox) v.findViewById(R.id.chck_qualatra_cloud);
		backupCheckBox = (CheckBox) v.findViewById(R.id.chck_archiveDb_cloud);
		ksefOnlyCheckBox = (CheckBox) v.findViewById(R.id.chck_qualatra_ksef_only);

		dailyReportsExportButton = (Button) v.findViewById(R.id.btnExportDailyReportsCloud);

		if(AppContext.getConfig().getDeviceInfo().isK17())
			backupCheckBox.setText(getString(R.string.lt_menumaintenance_qualaTra_archiveDbK17));
		
		// Runs before syncCheckListener exists, so restoring the saved sync state starts or stops
		// nothing; the null field is what gets reattached here.
		setControlsEnabled(exchangeNamespace.getBoolean("IsEnabled", false));
		
		syncCheckListener = new SyncCheckListener();
		cloudCheckBox.setOnCheckedChangeListener(syncCheckListener);
		
		// Set before its listener is attached so restoring the stored value does not open the
		// license dialog.
		backupCheckBox.setChecked(exchangeNamespace.getBoolean("BackupAfterDailyReport", false));
		backupCheckBox.setOnCheckedChangeListener(new BackupCheckListener());
		
		// The checkbox is display-only: checked and its layout shown only for KSeF-only accounts,
		// and always disabled.
		if (TAppAndroPos.getInstance().isKsefOnlyAccount()) {
			final LinearLayout accountKsefOnlyLayout = (LinearLayout) v.findViewById(R.id.qualatra_login_ksef_layout);
			accountKsefOnlyLayout.setVisibility(View.VISIBLE);
			ksefOnlyCheckBox.setChecked(true);
		}
		ksefOnlyCheckBox.setEnabled(false);

		// The question is asked on a worker thread. A failure to unregister is logged and logout
		// still proceeds; declining only releases the progress dialog.
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final DelayedProgressDialog progressDialog = new DelayedProgressDialog(getActivity());
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
				final ProgressDialogReporter progress = new ProgressDialogReporter(progressDialog, getActivity());
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						if(AppContext.getAlertService().askQuestion(getActivity(), R.string.alertUi_question, R.string.lt_menumaintenance_qualaTra_logout_question, false)==AlertService.DialogResult.YES) {
							try {
								ServerRegistration.unregisterFromCloud(progress,getActivity());
							} catch(Throwable ex) {
								AppContext.getLogger().logWithCause(Level.SEVERE, ex.getMessage(), ex);
							}
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									logoutToLogin();
								}
							});
						} else progress.release();
					};
				}, "CloudLogout");
				t.start();
			}
		});
		
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Defaults apply to every connection mode except the one case below, which swaps in its
		// own label and checkbox text.
		int cloudLabelId = R.string.lt_menumaintenance_qualaTra_cloud;
		int cloudCheckboxPromt = R.string.lt_menumaintenance_qualaTra_cloud_checkbox;
		switch (TAppAndroPos.getInstance().getConnectionMode()){
			case PCMarket:
				cloudLabelId = R.string.lt_menumaintenance_qualaTra_cloudpcm;
				cloudCheckboxPromt = R.string.lt_menumaintenance_qualaTra_cloud_checkboxpcm;
				break;
		}
		cloudLabel.setText(cloudLabelId);
		cloudCheckBox.setText(cloudCheckboxPromt);
	}

	/**
	 * The one-time setup runs only while DataExchange/IsInitiated is false, and the flag is
	 * committed only after the setup succeeds. As an example of the two failure outcomes: if
	 * initializeSynchronization throws, controls end disabled and the checkbox is unchecked; if
	 * only startSync throws, controls end enabled. Every outcome releases the progress dialog and
	 * broadcasts "finishActivitySale".
	 */
	private class StartSyncTask implements Runnable{

		private final ProgressDialogReporter progress;

		private StartSyncTask(ProgressDialogReporter progress) {
			this.progress = progress;
		}

		@Override
		public void run() {
			// Błąd przed uruchomieniem synchronizacji pozostawia kontrolki wyłączone
			boolean controlsEnabled = false;
			try {
				if(!exchangeNamespace.getBoolean("IsInitiated", false)) {
					initializeSynchronization(progress);
					// Logged at SEVERE so the flag write shows up at default log levels.
					AppContext.getLogger().log(Level.SEVERE,"Zapis flagi: DataExchange/IsInitiated = true [FragmentQualaTraLoggedIn.TStartSynchronizationRunnable.run()]");
					exchangeNamespace.setBoolean("IsInitiated", true);
					exchangeNamespace.commit();
				}
				controlsEnabled = true;
				startSync(progress);
			} catch(final Throwable e) {
				// The finally block guarantees the controls are reset and the dialog released even
				// if showing the error or logging throws.
				try {
					AppContext.getAlertService().showErrorDialog(getActivity(),getString(R.string.alertUi_error),e.getMessage());
					AppContext.getLogger().logWithCause(Level.SEVERE, e.getMessage(), e);
				} finally {
					setControlsEnabled(controlsEnabled);
					progress.release();
					final Intent i = new Intent("finishActivitySale");
					getActivity().sendBroadcast(i);
				}
				return;
			}
			setControlsEnabled(true);
			progress.release();
			final Intent i = new Intent("finishActivitySale");
			getActivity().sendBroadcast(i);
		}
	}

	/**
	 * Controls end disabled whether stopping succeeds or fails; a failure is shown with its
	 * exception.
	 */
	private class StopSyncTask implements Runnable{

		private final ProgressDialogReporter progress;

		private StopSyncTask(ProgressDialogReporter progress) {
			this.progress = progress;
		}
		@Override
		public void run() {
			try {
				stopSync(progress);
			}catch(Throwable e){
				try {
					AppContext.getAlertService().showException(getActivity(), getString(R.string.alertUi_error), e.getMessage(), e);
				} finally {
					setControlsEnabled(false);
					progress.release();
				}
				return;
			}
			setControlsEnabled(false);
			progress.release();
		}
	}

	/**
	 * Start and stop each run on their own thread so module shutdown and init stay off the UI
	 * thread.
	 */
	private class SyncCheckListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			AppContext.getLogger().log(Level.INFO,String.format("[FragmentNovCloudLoggedIn] CB: synchronizuj kasę z QualaTra (isChecked=%s)",isChecked));
			Thread t = null;
			if(isChecked) {
				// Uruchomienie synchronizacji
				final DelayedProgressDialog progressDialog = new DelayedProgressDialog(getActivity());
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.showDelayed(getActivity());
				final ProgressDialogReporter progress = new ProgressDialogReporter(progressDialog, getActivity());
				progress.setStageDescription(getString(R.string.app_progress_defaultMessage));
				t = new Thread(new StartSyncTask(progress),"CbSyncStart");
			} else {
				// Zatrzymanie synchronizacji
				exchangeNamespace.setBoolean("IsEnabled", false);
				exchangeNamespace.commit();
				// IsEnabled is committed and controls are disabled on the UI thread before the
				// stop thread starts. Since the box is already unchecked, setControlsEnabled
				// leaves the listener alone.
				setControlsEnabled(false);
				exchangeNamespace.setBoolean("IsEnabled", false);
				exchangeNamespace.commit();
				final DelayedProgressDialog progressDialog = new DelayedProgressDialog(getActivity());
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
				final ProgressDialogReporter progress = new ProgressDialogReporter(progressDialog, getActivity());
				progress.setStageDescription(getString(R.string.app_savingData_desc));
				t = new Thread(new StopSyncTask(progress),"CbSyncStop");
			}
			t.start();
		}
	}

	/**
	 * Checking does not persist anything until the license dialog reports success. On failure the
	 * box is unchecked with this listener detached, so no second dialog opens; unchecking persists
	 * false at once.
	 */
	private class BackupCheckListener implements CompoundButton.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
			if(isChecked) {
				ResultCallback callback = new ResultCallback() {
					@Override
					public void onSuccess(Object o) {
						exchangeNamespace.setBoolean("BackupAfterDailyReport", true);
						exchangeNamespace.commit();
					}

					@Override
					public void onFailure(Object o) {
						buttonView.setOnCheckedChangeListener(null);
						buttonView.setChecked(false);
						buttonView.setOnCheckedChangeListener(BackupCheckListener.this);
					}
				};
				View.OnClickListener onLicenseClickList = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the external cloud portal page from the license dialog's link.
						TAppAndroPos.getInstance().openExternalUri("http://www.cloud-portal.example", getActivity());
					}
				};

				new LicenseDialog(
						getActivity(),
						callback,
						onLicenseClickList,
						false,
						0,
						R.drawable.icon_rodo,
						R.string.rodo_arch_cloud_title,
						R.string.rodo_arch_cloud_text,
						"",
						R.string.rodo_arch_btnCancel,
						0,
						R.string.rodo_arch_btnOk,
						LicenseDialog.DialogType.dcm_License
				).show();

			}else{
				exchangeNamespace.setBoolean("BackupAfterDailyReport", false);
				exchangeNamespace.commit();
			}
		}
	}
}

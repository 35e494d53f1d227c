/*
 * Runs the PC-Market registration dialog preference, which collects the POS number, the server's
 * host:port and a sync time, then turns on data exchange in PCMarket mode. Opening is refused when
 * data exchange is already enabled or initiated in Cloud mode. Otherwise, checkForExistingDb shows
 * the dialog at once if the database tables exist. If they don't, clearDatabase first asks twice
 * on a worker thread, clears the database through ServerRegistration and then shows the dialog on
 * the UI thread. Confirming validates and writes the three fields, sets the data-exchange flags
 * and restarts the app's modules; on success, it closes the sale screen and opens
 * ActivityConsoleView.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import app.catalog.CodedException;
import app.catalog.SettingKey;
import app.db.DatabaseException;
import app.dataexchange2.ServerRegistration;
import app.report.ReportException;
import app.report.SettingsStore;
import app.util.ResultCallback;

import java.util.logging.Level;

import fiscal.text.StringUtils;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import ui.progress.ProgressDialogReporter;

@SuppressWarnings("deprecation")
public class TDialogPreference_PCMRegistration extends DialogPreference {

	private EditText posNoField = null;
	private EditText hostField = null;
	private EditText syncTimeField = null;
	private final Activity activity;

	private Activity getActivity() {
		return activity;
	}

	/**
	 * Sprawdzenie stanu bazy przed pokazaniem okna rejestracji. Jesli tablice nie sa obecne, najpierw czyszczenie bazy.
	 */
	private void checkForExistingDb(Bundle possibleProgressBundle) {
		// A database error while checking is logged and treated as missing tables, which leads to
		// the clearing prompt.
		boolean tablesArePresent;
		// Test, czy tablice sa obecne
		try {
			tablesArePresent = ServerRegistration.checkTablesPresent();
		} catch (DatabaseException e) {
			AppContext.getLogger().log(Level.SEVERE, e.getMessage());
			tablesArePresent = false;
		}
		if (!tablesArePresent) {
			clearDatabase(false, possibleProgressBundle);
			return;
		}
		// Calls the superclass's showDialog directly, because this class's own override would run
		// these checks again.
		TDialogPreference_PCMRegistration.super.showDialog(possibleProgressBundle);
	}

	/**
	 * Pytanie o wyczyszczenie bazy danych i czyszczenie jej w osobnym watku. Po wyczyszczeniu pokazuje okno rejestracji.
	 */
	@SuppressWarnings("SameParameterValue")
	private void clearDatabase(boolean initialCleanDb, final Bundle possibleProgressBundle) {
		// The progress dialog appears with a delay, and reporter feeds it progress from
		// ServerRegistration.
		DelayedProgressDialog progressDialog = new DelayedProgressDialog(this.getActivity());
		progressDialog.setTitle(R.string.acty_menu_titleDbClear);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.showDelayed(getActivity());
		final ProgressDialogReporter reporter = new ProgressDialogReporter(progressDialog, this.getActivity());
		// askQuestion returns the chosen answer, so the prompts and the clearing run on this
		// "DbClear" worker thread rather than on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AlertService.DialogResult answer = AppContext.getAlertService().askQuestion(	TDialogPreference_PCMRegistration.this.getActivity(),
																					R.string.acty_menu_titleDbClear,
																					R.string.dataExchange_dbListsClearQuestion1PCMWizard,
																					false);
					// Any answer other than YES to either question stops here without clearing and
					// without showing the registration dialog.
					if (answer != AlertService.DialogResult.YES) {
						return;
					}
					answer = AppContext.getAlertService().askQuestion(	TDialogPreference_PCMRegistration.this.getActivity(),
																		R.string.acty_menu_titleDbClear,
																		R.string.dataExchange_dbListsClearQuestion2,
																		false);
					if (answer != AlertService.DialogResult.YES) {
						return;
					}

					try {
						ServerRegistration.applyImportedDatabase(reporter, false);
						AppContext.getAlertService().showInfo(TDialogPreference_PCMRegistration.this.getActivity(), R.string.acty_menu_dbListsClearInfo);
						TDialogPreference_PCMRegistration.this.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The dialog is shown from the UI thread because this code runs on
								// the worker thread.
								TDialogPreference_PCMRegistration.super.showDialog(possibleProgressBundle);
							}
						});
					} catch (DatabaseException e) {
						AppContext	.getAlertService()
									.showException(TDialogPreference_PCMRegistration.this.getActivity(),
													TDialogPreference_PCMRegistration.this.getContext().getString(R.string.app_err_DatabaseError),
													TDialogPreference_PCMRegistration.this.getContext().getString(R.string.acty_menu_dbClearDbError),
													e);
					}

				} finally {
					// Runs on every path, including the early returns after a NO answer.
					reporter.release();
				}

			}
		}, "DbClear").start();
	}

	public TDialogPreference_PCMRegistration(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setDialogLayoutResource(R.layout.lt_dialog_mem_pcmregistration);
		this.setPositiveButtonText(R.string.app_ok);
		this.setNegativeButtonText(R.string.app_cancel);
		// The context must be an Activity; any other context makes this cast throw
		// ClassCastException.
		this.activity = (Activity) context;
	}

	private void loadSettings() {
		SettingsStore prefs = TAppAndroPos.getInstance().getSettings();
		// Defaults when a setting is missing: PosNo "1", Host empty and SyncTime "5".
		String posNo = prefs.readStringOr("Basic", "PosNo", "1");
		posNoField.setText(posNo);
		String hostIp = prefs.readStringOr("DataExchange", "Host", "");
		hostField.setText(hostIp);
		String syncTime = prefs.readStringOr("DataExchange", "SyncTime", "5");
		syncTimeField.setText(syncTime);
	}

	/**
	 * Try to save user's settings
	 */
	private void saveSettings() {
		try {
			// validateInput has already written and flushed the three fields before the flags
			// below are set.
			validateInput();
			AppContext	.getLogger()
						.log(	Level.SEVERE,
								"Zapis flagi: DataExchange/IsInitiated = true [TDialogPreference_PCMRegistration.ctrl2obj()]");
			SettingsStore prefs = TAppAndroPos.getInstance().getSettings();
			// Wlaczenie wymiany danych
			prefs.writeBoolean("DataExchange", "IsEnabled", true);
			// Ta flaga definiuje czy wymiana danych została zainicjowana
			prefs.writeBoolean("DataExchange", "IsInitiated", true);
			// Połączenie bez ssl
			prefs.writeBoolean("DataExchange", "SSLActive", false);
			// Tryb połączenia PCMarket
			prefs.writeString("DataExchange", "ConnectionMode", "PCMarket");
			// The flags are flushed before restartModules runs.
			prefs.flush();
			ResultCallback finishCallback = new ResultCallback() {
				@Override
				public void onSuccess(Object result) {
					// On a successful restart, the "finishActivitySale" broadcast goes out, this
					// activity finishes and the console view opens; a failed restart does nothing
					// here.
					Intent intent = new Intent("finishActivitySale");
					getActivity().sendBroadcast(intent);
					getActivity().finish();
					activity.startActivity(new Intent(getActivity(), ActivityConsoleView.class));
				}

				@Override
				public void onFailure(Object result) {}
			};
			TAppAndroPos.getInstance().restartModules(this.getActivity(), null, finishCallback);
		} catch (CodedException e) {
			AppContext.getAlertService().showErrorDialog(this.getActivity(), this.getContext().getString(R.string.lt_pcmr_notValid), e.getMessage());
			// The exception's error code maps back to the field that failed, which then takes
			// focus.
			switch (SettingKey.fromCode(e.getErrorCode())) {
				case vt01_PosNumber:
					posNoField.requestFocus();
					break;
				case vt02_HostIp:
					hostField.requestFocus();
					break;
				case vt03_SyncTime:
					syncTimeField.requestFocus();
					break;
			}
		} catch (Exception e) {
			AppContext	.getAlertService()
						.showErrorDialog(this.getActivity(), this.getContext().getString(R.string.lt_pcmr_errorSavingParams), e.getMessage());
		}
	}

	/**
	 * Validate user's input and save it. If a field is incorrect CodedException will be thrown.
	 */
	private void validateInput() throws CodedException {
		// Sprawdzenie poprawnosci pola posNoField
		String posNoS = posNoField.getText().toString();
		// Text that does not parse becomes -1, so "abc", "0" and "10000" all fail the 1 to 9999
		// range.
		int posNo = StringUtils.parseIntOr(posNoS, -1);

		if ((posNo < 1) || (posNo > 9999)) {
			throw new CodedException(this.getContext().getString(R.string.lt_pcmr_notValidPosNo), SettingKey.vt01_PosNumber.getCode());
		}

		// Sprawdzenie poprawnosci pola hostField
		String host = hostField.getText().toString();
		String[] srv = StringUtils.split(host, ":");
		if (srv.length != 2) {
			throw new CodedException(this.getContext().getString(R.string.lt_pcmr_notValidHostIp), SettingKey.vt02_HostIp.getCode());
		}
		int port = StringUtils.parseIntOr(srv[1], -1);
		// Only the fallback value -1 is rejected as a port.
		if (port == -1) {
			throw new CodedException(this.getContext().getString(R.string.lt_pcmr_notValidHostIp), SettingKey.vt02_HostIp.getCode());
		}

		// Sprawdzenie poprawnosci pola SyncTime
		String syncTimeS = syncTimeField.getText().toString();
		int syncTime = StringUtils.parseIntOr(syncTimeS, -1);
		// Zero is accepted as a sync time; negative or unparsable values are not.
		if (syncTime < 0) {
			throw new CodedException(this.getContext().getString(R.string.lt_pcmr_notValidSyncTime), SettingKey.vt03_SyncTime.getCode());
		}

		// Zapis ustawien
		SettingsStore prefs = TAppAndroPos.getInstance().getSettings();
		// The raw field text is stored, not the parsed number, so "007" is saved as "007".
		prefs.writeString("Basic", "PosNo", posNoS);
		prefs.writeString("DataExchange", "Host", host);
		prefs.writeString("DataExchange", "SyncTime", syncTimeS);
		prefs.flush();
	}

	@Override
	public void onBindDialogView(View view) {

		// Link otwierany w przegladarce
		View lay_specLink = view.findViewById(R.id.lay_specLink);
		if (lay_specLink != null) {
			lay_specLink.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TAppAndroPos.getInstance().openExternalUri("http://www.vendor.example/pc-market", TDialogPreference_PCMRegistration.this.getActivity());
				}
			});
		}

		posNoField = (EditText) view.findViewById(R.id.lt_pcmr_etPosNumber);
		hostField = (EditText) view.findViewById(R.id.lt_pcmr_etHostIp);
		syncTimeField = (EditText) view.findViewById(R.id.lt_pcmr_etSyncTime);
		// The fields are looked up before loadSettings fills them, since it writes into these
		// references.
		loadSettings();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			saveSettings();
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		TAppAndroPos a = TAppAndroPos.getInstance();
		SettingsStore prefs = a.getSettings();
		// Czy wymiana danych jest właczona
		boolean isActive = prefs.readBooleanOr("DataExchange", "IsEnabled", false);
		boolean isInitiated = prefs.readBooleanOr("DataExchange", "IsInitiated", false);
		// With Cloud mode and data exchange enabled or initiated, only an info message is shown
		// and the dialog never opens.
		if ((isActive || isInitiated) && a.getConnectionMode() == TAppAndroPos.ConnectionMode.Cloud) {
			AppContext.getAlertService().showInfo(this.getActivity(), R.string.acty_menu_pcmRegNotPermitted);
		} else {
			this.checkForExistingDb(state);
		}
	}
}

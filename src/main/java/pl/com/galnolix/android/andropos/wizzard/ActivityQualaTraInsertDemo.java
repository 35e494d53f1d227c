/*
 * Replaces the current data with demo data on a background thread named "DbClearAndDemo" while a
 * delayed, non-cancellable spinner reports progress. The steps run in order: stop data exchange if
 * enabled, reset the stored receipt and printout counters, delete documents and lists, clear
 * garbage, insert demo data, then reload shop info. A single ProgressDialogReporter is passed to
 * every step. On success the finish screen opens; on failure an error alert appears whose
 * cancellation resets the app and finishes this activity.
 */
package pl.com.galnolix.android.andropos.wizzard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityBase2;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.devicedb.AndroPosDbHelper;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.ui.PrefsNamespace;

import ui.progress.ProgressDialogReporter;

public class ActivityQualaTraInsertDemo extends ActivityBase2 {

	/**
	 * The helper is built with the same reporter, so demo population shows progress in the same
	 * dialog; it fills the writable database.
	 */
	private void insertDemoData(ProgressDialogReporter reporter) {

		AndroPosDbHelper dbHelper = TAppAndroPos.getInstance()
				.createDatabaseHelper(this, reporter);
		dbHelper.populateDatabase(dbHelper.getWritableDatabase(), this,
				reporter, getString(R.string.app_progress_insertDemoDb));
	}

	private void runClearAndDemo(final Activity activity) {

		final DelayedProgressDialog dialog = new DelayedProgressDialog(activity);
		dialog.setTitle(R.string.acty_menu_titleDbClearAndDemo);
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.showDelayed(activity);
		final ProgressDialogReporter reporter = new ProgressDialogReporter(
				dialog, activity);

		// switch screen saver on
		TAppAndroPos.getInstance().setScreenSaverOn(true);

		Runnable r = new Runnable() {

			// Set by the error alert's cancel listener and read in finally to decide whether to
			// finish the activity.
			boolean cancelled = false;

			@Override
			public void run() {

				try {

					// stop data exchange if running
					PrefsNamespace prefs = TAppAndroPos.getInstance().getPrefs(
							"DataExchange");
					boolean isExchange = prefs.getBoolean("IsEnabled", false);
					// Exchange is stopped and its flag committed as disabled before any data are
					// cleared.
					if (isExchange) {
						TAppAndroPos.getInstance().getDataExchange()
								.stopDataExchange(reporter, false);
						prefs.putBoolean("IsEnabled", false);
						prefs.commit();
					}

					// reset the last POS receipt ID
					TAppAndroPos.getInstance()
							.getDatabase2()
							.writeTriple("Tango", "lastReceiptIdLoc",
									"");
					// reset last printout no
					TAppAndroPos.getInstance().getDatabase2()
							.writeTriple("Tango", "lastPrintoutNoLoc", "0");

					// clear the database
					TAppAndroPos.getInstance().deleteDocuments(reporter, true);
					TAppAndroPos.getInstance().deleteLists(reporter, false);

					// clear garbage
					TAppAndroPos.getInstance().clearGarbage(reporter);

					// insert demo data
					insertDemoData(reporter);											

					TAppAndroPos.getInstance().setScreenSaverOn(false);	
					TAppAndroPos.getInstance().loadShopInfo();
					
					reporter.release();

					// go to the finish screen
					Intent intent = new Intent(ActivityQualaTraInsertDemo.this, ActivityQualaTraFinish.class);
					startActivity(intent);
					

				} catch (Exception e) {
					AppContext
							.getAlertService()
							.showErrorCancellable(
									activity,
									getString(R.string.app_err_DatabaseError),
									getString(R.string.acty_menu_dbClearDbError),
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											// Cancelling the error alert triggers a factory reset
											// of the app.
											cancelled = true;
											TAppAndroPos.getInstance()
											.factoryReset();
										}
									});
				} finally {
					// Runs after both success and failure, so the progress dialog is released
					// either way.
					reporter.release();
					if (cancelled)
						activity.finish();
				}
			}
		};
		// The work runs off the UI thread, so onBtnProceed returns at once.
		Thread t = new Thread(r, "DbClearAndDemo");
		t.start();
	}


	public void onBtnCancel(View view) {
		onBackPressed();
	}

	public void onBtnProceed(View view) {
		runClearAndDemo(this);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lt_qualatra_program_demo);
						
		setTheme(TAppAndroPos.getInstance().getThemeResId(true));
	}
}

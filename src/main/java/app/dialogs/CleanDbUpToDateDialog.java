/*
 * Lets the user pick a date and time, then asks for two yes/no confirmations. After both, it
 * stores the choice as the database-cleared marker and runs the customer card update with that
 * cutoff. onOk shows a spinner progress dialog and starts CleanupTask on a new thread. The task
 * reads the pickers, asks the questions, writes to the database and dismisses this dialog on
 * success. Errors appear in an error dialog, and the progress reporter is released in every case.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import pl.com.galnolix.android.application.AlertService.DialogResult;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;

import ui.progress.ProgressDialogReporter;

public class CleanDbUpToDateDialog extends MemDialogBase {
	
	private DatePicker dtTdPicker;
	private TimePicker tmTdPicker;
	
	private CalendarDate currentDateTime() throws DateException{
		// DatePicker months are zero-based, so the +1 gives calendar months: picker month 0
		// becomes 1 for January.
		return DateUtils.ofDateTime(
				dtTdPicker.getYear(),
				dtTdPicker.getMonth() + 1,
				dtTdPicker.getDayOfMonth(), 
				tmTdPicker.getCurrentHour(), 
				tmTdPicker.getCurrentMinute()
		);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		this.dtTdPicker = dialog.findViewById(R.id.dtTdPicker);
		this.tmTdPicker = dialog.findViewById(R.id.tmTdPicker);
		// getCurrentHour returns 0-23 in either mode. The 24-hour view makes the picker show that
		// same range.
		this.tmTdPicker.setIs24HourView(Boolean.TRUE);
		return dialog;
	}
	
	private class CleanupTask implements Runnable {
		
		private ProgressDialogReporter progress; 
		public CleanupTask(ProgressDialogReporter progress) {
			this.progress = progress;
		}
		@Override
		public void run() {
			try {
				
				// A DateException from the picker values falls to the catch below and is shown as
				// an error.
				CalendarDate cd = currentDateTime();
				
				String title = getString(R.string.alertUi_question);
				String q1 = getString(R.string.lt_dialog_mem_td_question1, cd.format2("dd-MM-yyyy HH:mm"));
				String q2 = getString(R.string.lt_dialog_mem_td_question2, cd.format2("dd-MM-yyyy HH:mm"));
				
				// the cleanup needs two confirmations
				DialogResult dr = AppContext.getAlertService().askYesNoCancel(getActivity(), title, q1, false);
				if(dr == DialogResult.YES) {
					dr = AppContext.getAlertService().askYesNoCancel(getActivity(), title, q2, false);
					// Both answers must be YES. NO or CANCEL at either step ends the task without
					// changes and leaves the dialog open.
					if(dr == DialogResult.YES) {
						// The marker is written before the update, so it stays stored even if
						// updateCustomerCard then throws.
						TAppAndroPos.getInstance().getDatabase2().writeTriple("SQLite", "IsDatabaseCleared", cd.formatCompact());
						TAppAndroPos.getInstance().getDatabase2().updateCustomerCard(cd, progress);
						dismiss();
					}
				}
			}
			catch (Exception e) {
				AppContext.getAlertService().showErrorDialog(getActivity(),
						getString(R.string.alertUi_error),
						e.getMessage());
			}
			finally {
				// Runs after success, refusal or error alike, so the progress dialog is always
				// released.
				progress.release();
			}
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.attr.alt_dialog_mem_cleandbuptodate;
	}
	@Override
	protected String getTitle() {
		return getString(R.string.lt_dialog_mem_td_title);
	}
	@Override
	protected void onOk() {
		DelayedProgressDialog progressDialog = new DelayedProgressDialog(getActivity());
		progressDialog.setTitle(R.string.app_progress_defaultMessage);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.showDelayed(getActivity());
		progressDialog.setMax(19);
        progressDialog.show();
        // The work runs on a new thread, so the confirmation calls inside CleanupTask that return
        // a result do not execute on the UI thread.
        new Thread(new CleanupTask(new ProgressDialogReporter(progressDialog, getActivity()))).start();
	}
	
}

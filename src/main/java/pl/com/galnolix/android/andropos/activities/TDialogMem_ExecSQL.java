/*
 * Lets the user type a SQL statement and run it against the application database after
 * confirmation. applyWindowFlags rejects empty text and statements starting with SELECT, shows a
 * spinner and starts SqlRunner on a new thread. SqlRunner asks for confirmation, logs the
 * statement as a warning, runs it and reports the returned count.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.Alerts.DialogAnswer;
import pl.com.galnolix.android.application.AppProgressDialog;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.progress.ProgressCallback;
import pl.com.galnolix.tasks.TaskCompletion;

public class TDialogMem_ExecSQL extends TDialogMem_Base {

	/**
	 * Runs one statement off the UI thread and calls completion.complete() in its finally block,
	 * whether it succeeds, fails or is declined.
	 */
	private class SqlRunner implements Runnable {

		private final TaskCompletion completion;
		private final String         sql;

		public SqlRunner(TaskCompletion completion, String sql) {
			this.completion = completion;
			this.sql        = sql;
		}

		@Override
		public void run() {
			try {
				// Continues only if the answer returned by ask is YES; any other answer skips
				// execution and just completes.
				DialogAnswer answer = AppServices.alerts().ask(getActivity(), R.string.alertUi_question, R.string.lt_dialog_mem_sq_question1, false);
				if (answer == DialogAnswer.YES) {
					String message = String.format("Wykonano SQL serwisowy: \"%s\"", sql);
					AppServices.logger().log(Level.WARNING, message);
					// The integer returned by getCustomerCount is formatted into the
					// lt_dialog_mem_sq_affected message.
					int result = TAppAndroPos.getInstance().getDatabase().getCustomerCount(sql);
					String resultMsg = getString(R.string.lt_dialog_mem_sq_affected, result);
					AppServices.alerts().showInfo(getActivity(), getString(R.string.alertUi_info), resultMsg);
				}
			} catch (Throwable e) {
				AppServices.alerts().showException(getActivity(), getString(R.string.alertUi_error), e.getMessage(), e);
			} finally {
				completion.complete();
			}
		}
	}

	private EditText			sqlText    = null;

	@Override
	public Dialog createDialog(Bundle savedInstanceState) {
		Dialog dialog = super.createDialog(savedInstanceState);
		sqlText    = (EditText)  contentView.findViewById(R.id.lt_dlg_sq_tvTextSQL);
		Button btnOK = (Button) contentView.findViewById(R.id.dlg_mem_btnOk);
		btnOK.setText(R.string.lt_dialog_mem_sq_btnOkTitle);
		return dialog;
	}

	@Override
	protected int isPaymentTerminal() {
		return R.attr.alt_dialog_mem_execsql;
	}

	@Override
	protected String registerKeyboardListener() {
		return getString(R.string.lt_dialog_mem_sq_title);
	}

	@Override
	protected void applyWindowFlags() {
		// Trims the text first, so an entry of only spaces counts as empty, and "  select 1" is
		// caught by the SELECT check because the test uppercases the text.
		String text = sqlText.getText().toString().trim();
		try {
			if (text.length() == 0)
				throw new Exception(getString(R.string.lt_dialog_mem_sq_errNoText));
			if (text.toUpperCase().startsWith("SELECT"))
				throw new Exception(getString(R.string.lt_dialog_mem_sq_errNoSelect));
			AppProgressDialog dialog = new AppProgressDialog(getActivity());
			dialog.setTitle(R.string.app_progress_defaultMessage);
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.attachActivity(getActivity());
			dialog.show();
			// The progress dialog is non-cancellable, so it waits on this callback, which
			// SqlRunner completes when it finishes.
			ProgressCallback callback = new ProgressCallback(dialog, getActivity());
			Thread sqlRunThread = new Thread(new SqlRunner(callback, text));
			sqlRunThread.start();
		} catch (Exception e) {
			AppServices.alerts().showError(getActivity(), getString(R.string.alertUi_error), e.getMessage());
		}
	}
}

/*
 * Lets the user read and set the fiscal printer clock with date and time pickers. Reading runs
 * directly on the UI thread and loads the printer time into the text and the pickers. Writing
 * opens a non-cancelable progress dialog and starts a background thread. That thread builds the
 * time from the pickers, asks for confirmation and sends the time to the printer; after a
 * successful write it shows the time back on the UI thread. The picker and text fields are bound
 * in onCreateDialog, so both buttons rely on that having run.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;

import fiscal.printer2.PrinterException;

import app.progress.ProgressListener;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;

import ui.progress.ProgressDialogReporter;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import pl.com.galnolix.android.application.AlertService;

public class SetClockDialog extends MemDialogBase {

	// kontrolki
	private TextView timeText = null;
	private TimePicker timePicker = null;
	private DatePicker datePicker = null;

	public SetClockDialog() {
		setFullHeight(true);
	}

	// ----------------------------------------------------------------------
	// obsluga przyciskow
	// ----------------------------------------------------------------------

	private class WriteTimeRunnable implements Runnable {

		/**
		 * release is reached on every path through run: written, declined, or failed.
		 */
		private final ProgressListener progress;

		private WriteTimeRunnable(final ProgressListener progress) {
			this.progress = progress;
		}

		@Override
		public void run() {

			try {
				try {

					// An invalid picker combination throws DateException here, which ends in the
					// generic error dialog below.
					final CalendarDate newTime = getDateTime();
					final String qMessage = getString(R.string.lt_dialog_mem_sc_question,
							newTime.format2("yyyy-MM-dd HH:mm"));
					// The answer is used right after this call returns. Only YES leads to a write;
					// NO or CANCEL just reaches the release.
					final AlertService.DialogResult result = AppContext.getAlertService().askYesNoCancel(getActivity(),
							getString(R.string.lt_dialog_mem_sc_question_title),
							qMessage,
							false);
					if (result == AlertService.DialogResult.YES) {

						// write clock
						progress.setStageDescription(getString(R.string.lt_dialog_mem_sc_commOnWork));
						TAppAndroPos.getInstance().getFiscalPrinter().setClock(newTime);

						// Picker views may only be touched on the UI thread. The written time is
						// shown as the printer's clock; a declined write leaves the display as it was.
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {

								showClock(newTime);

							}
						});

					}

				} finally {

					progress.release();
				}

			} catch (final PrinterException e) {

				// Printer errors show the fixed message followed by the quoted description from
				// the exception info; any other exception shows its own message.
				AppContext.getAlertService().showErrorDialog(getActivity(),
						getString(R.string.alertUi_error),
						getString(R.string.lt_dialog_mem_sc_fperror)
								+ "\"" + e.getInfo().getDescription() + "\"");

			} catch (final Exception e) {

				AppContext.getAlertService().showErrorDialog(getActivity(),
						getString(R.string.alertUi_error),
						e.getMessage());
			}
		}
	}

	private void readClock() {
		try {
			// Called from a button click, so this printer read runs on the UI thread. A printer
			// error leaves the text and pickers unchanged.
			final CalendarDate ct = TAppAndroPos.getInstance().getFiscalPrinter().getClock();
			showClock(ct);
		} catch (final PrinterException e) {

			AppContext.getAlertService().showErrorDialog(getActivity(),
					getString(R.string.alertUi_error),
					e.getMessage());

		}
	}

	private void writeClock() {
		final DelayedProgressDialog progressDialog = new DelayedProgressDialog(getActivity());
		progressDialog.setTitle(R.string.lt_dialog_mem_sc_title);
		progressDialog.setIndeterminate(true);
		// Not cancelable, so the user cannot dismiss the progress while the printer is being
		// written.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.showDelayed(getActivity());
		progressDialog.show();
		final ProgressListener progress = new ProgressDialogReporter(progressDialog, getActivity());
		// The write runs off the UI thread; the named thread ends after one confirmation and at
		// most one write attempt.
		new Thread(new WriteTimeRunnable(progress), "TWriteTimeRunnable").start();
	}

	// ----------------------------------------------------------------------
	// pomocnicze
	// ---------------------------------------------------------------------
	private CalendarDate getDateTime() throws DateException {
		// DatePicker months count from 0 while CalendarDate months count from 1: picker month 0
		// becomes month 1 here, and showClock subtracts 1 to go back.
		return DateUtils.ofDateTime(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
	}

	private void showClock(final CalendarDate calendarDate) {
		final String strDate = calendarDate.format2("yyyy-MM-dd HH:mm");
		timeText.setText(strDate);
		datePicker.updateDate(calendarDate.getYear(), calendarDate.getMonth() - 1, calendarDate.getDayOfMonth());
		// The hour is set in 24-hour form, matching setIs24HourView in onCreateDialog.
		timePicker.setCurrentHour(calendarDate.getHour());
		timePicker.setCurrentMinute(calendarDate.getMinute());
	}

	// ----------------------------------------------------------------------
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog result = super.onCreateDialog(savedInstanceState);

		// kontrolki
		timeText = (TextView) result.findViewById(R.id.tvScTime);
		Button btnRead = (Button) result.findViewById(R.id.btnScRead);
		btnRead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				readClock();
			}
		});
		Button btnWrite = (Button) result.findViewById(R.id.btnScwrite);
		btnWrite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				writeClock();
			}
		});

		timePicker = (TimePicker) result.findViewById(R.id.tmScPicker);
		// 24-hour mode matches the HH pattern used when the time is formatted.
		timePicker.setIs24HourView(true);
		datePicker = (DatePicker) result.findViewById(R.id.dtScPicker);
		return result;
	}

	@Override
	protected int getLayoutId() {
		return R.attr.alt_dialog_mem_setclock;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.lt_dialog_mem_sc_title);
	}

	@Override
	protected void onOk() {

	}
}

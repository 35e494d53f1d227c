/*
 * Dialog for a periodic fiscal-printer report. onCreateDialog finds two date pickers and a summary
 * checkbox. onOk turns the pickers into dates, refuses an end date before the start date, then
 * dismisses and calls printReport. printReport shows a spinner and prints on a background thread
 * from the start of the first day to the end of the last. onDismiss forwards to the owner's
 * onCancel when the owner implements OnCancelListener. FiscalReportDialog2 reuses the static
 * printReport.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.DatePicker;

import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;

import fiscal.printer2.FiscalPrinter;
import fiscal.printer2.PrinterException;

import app.progress.ProgressListener;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;

import ui.progress.ProgressDialogReporter;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Raport okresowy drukarki fiskalnej: wybór dat od-do i rodzaju raportu (pełny lub
 * podsumowanie), wydruk w osobnym wątku po zatwierdzeniu.
 */
public class FiscalReportDialog extends MemDialogBase {

	private final Activity owner;
	/**
	 * Null until onCreateDialog assigns them, so onOk must only run once the dialog has been
	 * built.
	 */
	private DatePicker fromPicker = null;
	private DatePicker toPicker = null;
	private CheckBox summaryBox = null;

	public FiscalReportDialog(final Activity owner) {
		this.owner = owner;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog result = super.onCreateDialog(savedInstanceState);
		fromPicker = (DatePicker) result.findViewById(R.id.dlg_fr_dpFrom);
		toPicker = (DatePicker) result.findViewById(R.id.dlg_fr_dpTo);
		summaryBox = (CheckBox) result.findViewById(R.id.dlg_fr_cbSummary);
		return result;
	}

	/**
	 * ofDate can throw DateException, which onOk catches and shows as an error dialog.
	 */
	private static CalendarDate dateOf(final DatePicker picker) throws DateException {
		// DatePicker months are zero-based
		return DateUtils.ofDate(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
	}

	/** Prints the report on the fiscal printer; runs off the UI thread. */
	static void printReport(final Activity activity, final CalendarDate from, final CalendarDate to,
							final FiscalPrinter.ReportType type) {
		final DelayedProgressDialog dialog = new DelayedProgressDialog(activity);
		dialog.setTitle(activity.getString(R.string.maint_fr_title));
		dialog.setIndeterminate(true);
		// Not cancellable, so the spinner stays up for the whole print job on the thread below.
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.showDelayed(activity);
		final ProgressListener progress = new ProgressDialogReporter(dialog, activity);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					progress.setStageDescription(activity.getString(R.string.maint_fr_printing));
					// startOfDay and endOfDay widen the whole-day dates, so both end days are
					// fully covered; choosing the same day for both prints a one-day report.
					TAppAndroPos.getInstance().getFiscalPrinter()
							.printPeriodicReport(DateUtils.startOfDay(from), DateUtils.endOfDay(to), type);
				} catch (final PrinterException e) {
					AppContext.getAlertService().showErrorDialog(activity,
							activity.getString(R.string.alertUi_error), e.getMessage());
				} finally {
					// Runs however run() ends, whether the print succeeds or throws.
					progress.release();
				}
			}
		}, "PrintPeriodicReport").start();
	}

	@Override
	protected int getLayoutId() {
		return R.attr.alt_dialog_fiscalreport;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.maint_fr_titlePeriodic);
	}

	@Override
	protected void onOk() {
		try {
			final CalendarDate from = dateOf(fromPicker);
			final CalendarDate to = dateOf(toPicker);
			// Equal dates pass as a one-day range. Only an end date earlier than the start date is
			// refused, and the return comes before dismiss(), so nothing is printed.
			if (to.compareTo(from) < 0) {
				AppContext.getAlertService().showWarning(owner, R.string.maint_fr_badRange);
				return;
			}
			dismiss();
			// A ticked checkbox picks SUMMARY; an unticked one picks FULL.
			printReport(owner, from, to, summaryBox.isChecked()
					? FiscalPrinter.ReportType.SUMMARY : FiscalPrinter.ReportType.FULL);
		} catch (final DateException e) {
			AppContext.getAlertService().showErrorDialog(owner,
					getString(R.string.alertUi_error), e.getMessage());
		}
	}

	/** Closed either way (printed or cancelled): the owner's key latch is released (its onCancel). */
	@Override
	public void onDismiss(final android.content.DialogInterface dialog) {
		super.onDismiss(dialog);
		// Only owners that implement OnCancelListener are told that the dialog closed.
		if (owner instanceof android.content.DialogInterface.OnCancelListener)
			((android.content.DialogInterface.OnCancelListener) owner).onCancel(dialog);
	}
}

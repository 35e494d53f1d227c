package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.DatePicker;

import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;

import fiscal.printer2.FiscalPrinter;

import app.ui.AppContext;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;

/**
 * Raport miesięczny drukarki fiskalnej: wybór miesiąca (dzień wybranej daty nie ma znaczenia) i
 * rodzaju raportu; drukowany jak raport okresowy od pierwszego do ostatniego dnia miesiąca.
 */
public class FiscalReportDialog2 extends MemDialogBase {

	private final Activity owner;
	private DatePicker monthPicker = null;
	private CheckBox summaryBox = null;

	public FiscalReportDialog2(final Activity owner) {
		this.owner = owner;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog result = super.onCreateDialog(savedInstanceState);
		monthPicker = (DatePicker) result.findViewById(R.id.dlg_fr_dpFrom);
		summaryBox = (CheckBox) result.findViewById(R.id.dlg_fr_cbSummary);
		return result;
	}

	@Override
	protected int getLayoutId() {
		return R.attr.alt_dialog_fiscalreport2;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.maint_fr_titleMonthly);
	}

	@Override
	protected void onOk() {
		try {
			// DatePicker months are zero-based
			final int year = monthPicker.getYear();
			final int month = monthPicker.getMonth() + 1;
			final CalendarDate from = DateUtils.ofDate(year, month, 1);
			final CalendarDate to = DateUtils.ofDate(month == 12 ? year + 1 : year, month == 12 ? 1 : month + 1, 1);
			to.addDays(-1); // the last day of the month
			dismiss();
			FiscalReportDialog.printReport(owner, from, to, summaryBox.isChecked()
					? FiscalPrinter.ReportType.MONTHLY_SUMMARY : FiscalPrinter.ReportType.MONTHLY_FULL);
		} catch (final DateException e) {
			AppContext.getAlertService().showErrorDialog(owner,
					getString(R.string.alertUi_error), e.getMessage());
		}
	}

	/** Closed either way (printed or cancelled): the owner's key latch is released (its onCancel). */
	@Override
	public void onDismiss(final android.content.DialogInterface dialog) {
		super.onDismiss(dialog);
		if (owner instanceof android.content.DialogInterface.OnCancelListener)
			((android.content.DialogInterface.OnCancelListener) owner).onCancel(dialog);
	}
}

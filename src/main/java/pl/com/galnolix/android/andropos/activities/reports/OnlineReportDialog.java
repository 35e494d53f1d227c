package pl.com.galnolix.android.andropos.activities.reports;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import fiscal.printer2.FiscalPrinter;
import fiscal.printer2.PrinterException;
import fiscal.text.StringUtils;

import app.progress.ProgressListener;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;

import ui.progress.ProgressDialogReporter;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The fiscal report of an online cash register (sale screen, reports key, printer in online
 * mode): the range of daily report numbers from-to and the kind (full or summary), printed on a
 * worker thread after OK.
 */
public class OnlineReportDialog extends MemDialogBase {

	private final Activity owner;
	private EditText fromField = null;
	private EditText toField = null;
	private CheckBox summaryBox = null;

	public OnlineReportDialog(final Activity owner) {
		this.owner = owner;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog result = super.onCreateDialog(savedInstanceState);
		fromField = (EditText) result.findViewById(R.id.dlg_or_etFrom);
		toField = (EditText) result.findViewById(R.id.dlg_or_etTo);
		summaryBox = (CheckBox) result.findViewById(R.id.dlg_or_cbSummary);
		return result;
	}

	@Override
	protected int getLayoutId() {
		return R.attr.alt_dialog_onlinereport;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.dlg_onlinereport_title);
	}

	@Override
	protected void onOk() {
		final int from = StringUtils.toInt(fromField.getText().toString(), 0);
		final int to = StringUtils.toInt(toField.getText().toString(), 0);
		if (from < 1 || to < from) {
			AppContext.getAlertService().showWarning(owner, R.string.dlg_onlinereport_badRange);
			return;
		}
		dismiss();
		final FiscalPrinter.ReportType type = summaryBox.isChecked()
				? FiscalPrinter.ReportType.SUMMARY : FiscalPrinter.ReportType.FULL;
		final DelayedProgressDialog dialog = new DelayedProgressDialog(owner);
		dialog.setTitle(owner.getString(R.string.maint_fr_title));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.showDelayed(owner);
		final ProgressListener progress = new ProgressDialogReporter(dialog, owner);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					progress.setStageDescription(owner.getString(R.string.maint_fr_printing));
					TAppAndroPos.getInstance().getFiscalPrinter().printFiscalReportByNumbers(from, to, type);
				} catch (final PrinterException e) {
					AppContext.getAlertService().showErrorDialog(owner,
							owner.getString(R.string.alertUi_error), e.getMessage());
				} finally {
					progress.release();
				}
			}
		}, "PrintOnlineReport").start();
	}
}

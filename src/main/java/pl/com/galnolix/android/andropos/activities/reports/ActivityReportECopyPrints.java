/*
 * Lets the operator print electronic-copy reports from the fiscal printer. Each button handler
 * either opens an EcopyReportDialog for a chosen source or sends a media operation straight to the
 * printer held by the application singleton. Direct operations run only when the printer's driver
 * is ConnectionMode.BASIC, where the printer is cast to BasicClient; with any other driver those
 * buttons do nothing. Failures from the printer are caught in each handler and shown as an info
 * dialog with the exception message.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.os.Bundle;
import android.view.View;

import app.ui.AppContext;

import fiscal.BasicClient;
import fiscal.FiscalPrinter;
import fiscal.MediaOperation;
import fiscal.StorageLocation;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityBase2;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Ekran raportów z kopii elektronicznej: z karty, z pamięci, ostatniego wydruku,
 * historii i stanu nośnika.
 */
public class ActivityReportECopyPrints extends ActivityBase2 {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_report_ecopy);
		// Skip-messages mode stays on for the whole life of the screen and is turned off only by
		// onBtnCancel, just before leaving.
		setSkipMessages(true);
	}

	public void onBtnReportFromCard(View v) {
		new EcopyReportDialog(this, EcopyReportDialog.ReportSource.CARD).show(getSupportFragmentManager(), "");
	}	

	public void onBtnReportFromMemory(View v) {
		new EcopyReportDialog(this, EcopyReportDialog.ReportSource.MEMORY).show(getSupportFragmentManager(), "");
	}

	public void onBtnReportLastPrint(View v) {
		FiscalPrinter fiscalPrinter = TAppAndroPos.getInstance().getFiscalMemory();
		// The last-print dialog is offered only for the BASIC driver; with other drivers the tap
		// is ignored without any message.
		if (fiscalPrinter.getDriver() == FiscalPrinter.ConnectionMode.BASIC) {
			new EcopyReportDialog(this, EcopyReportDialog.ReportSource.LAST).show(getSupportFragmentManager(), "");
		}
	}
	
	public void onBtnReportMediaHistory(View v) {
		try {
			FiscalPrinter fiscalPrinter = TAppAndroPos.getInstance().getFiscalMemory();
			if (fiscalPrinter.getDriver() == FiscalPrinter.ConnectionMode.BASIC) {
				((BasicClient)fiscalPrinter).makeOperation2(
						MediaOperation.PRINT_MEDIA_HISTORY, StorageLocation.INTERNAL);
			}
		} catch (Exception e) {
			AppContext.getAlertService().showInfoDialog(this, getString(R.string.acty_ecopy_report_error), e.getMessage());
		}
	}

	public void onBtnReportMediaState(View v) {
		try {
			FiscalPrinter fiscalPrinter = TAppAndroPos.getInstance().getFiscalMemory();
			if (fiscalPrinter.getDriver() == FiscalPrinter.ConnectionMode.BASIC) {
				((BasicClient)fiscalPrinter).makeOperation2(
						MediaOperation.PRINT_MEDIA_STATE, StorageLocation.INTERNAL);
			}
		} catch (Exception e) {
			AppContext.getAlertService().showInfoDialog(this, getString(R.string.acty_ecopy_report_error), e.getMessage());
		}
	}
	
	public void onBtnCancelPrint(View v) {
		try {
			FiscalPrinter fiscalPrinter = TAppAndroPos.getInstance().getFiscalMemory();
			// Unlike the report buttons, the cancel request is sent without checking the driver
			// type.
			fiscalPrinter.cancelOperation2();
		} catch (Exception e) {
			AppContext.getAlertService().showInfoDialog(this, getString(R.string.acty_ecopy_report_error), e.getMessage());
		}
	}

	public void onBtnCancel(View v) {
		setSkipMessages(false);
		onBackPressed();
	}
	
}

/*
 * Picks an export task by vendor name, compared ignoring case, starts it on a new named thread and
 * returns it as a Stoppable so the caller can stop it later; an unknown name gets null and starts
 * no thread.
 */
package pl.com.galnolix.receiptexport;

import app.ui.AppContext;
import lifecycle.Stoppable;
import obtaria.ObtaRiaClient;

class ExportTaskFactory {
	private static String vendorName = ExportService.tpkName;

	static Stoppable startExportTask( String vendorName ) {
		if ( vendorName.equalsIgnoreCase( ExportTaskFactory.vendorName ) ) {
			// The registration date defaults to an empty string when the TPK setting is absent.
			String activeCategoryDate = AppContext.getInstance().getSettings().getString( "TPK", "RegistrationDate", "" );
			final ExportJob exportJob = new ExportJob( activeCategoryDate );
			new Thread( exportJob, "TNielsen - ReceiptExportTask" ).start();
			return exportJob;
		}

		else if ( vendorName.equalsIgnoreCase( "TRIFFT" ) ) {
			final ReceiptExportTask exportTask = new ReceiptExportTask();
			new Thread( exportTask, "Trifft - ReceiptExportTask" ).start();
			return exportTask;
		}

		else if ( vendorName.equalsIgnoreCase( ObtaRiaClient.SERVICE_NAME ) ) {
			final ReceiptSender exportTask = new ReceiptSender();
			new Thread( exportTask, "PC-Paragon - ReceiptExportTask" ).start();
			return exportTask;
		}

		return null;
	}
}

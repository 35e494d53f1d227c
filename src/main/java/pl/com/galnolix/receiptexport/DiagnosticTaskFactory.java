/*
 * Starts and keeps one diagnostic task on its own thread, only for a vendor name matching
 * ExportService.tpkName ignoring case; any other name gets null.
 */
package pl.com.galnolix.receiptexport;

import lifecycle.Stoppable;

class DiagnosticTaskFactory {
	private static String vendorName = ExportService.tpkName;
	private static Stoppable diagnosticTask;

	static Stoppable getDiagnosticTask( String vendorName ) {
		if ( vendorName.equalsIgnoreCase( DiagnosticTaskFactory.vendorName ) ) {
			return diagnosticTask;
		} else {
			return null;
		}
	}

	static Stoppable startDiagnostic( String vendorName ) {
		if ( vendorName.equalsIgnoreCase( DiagnosticTaskFactory.vendorName ) ) {
			// Each start replaces the kept task, so getDiagnosticTask returns the latest one.
			diagnosticTask = new DiagnosticExportTask();
			new Thread( ( Runnable ) diagnosticTask, "TNielsen - DiagnosticTask" ).start();
			return diagnosticTask;
		} else {
			return null;
		}
	}
}

/*
 * Prints a sales document and then records that it was printed. Every public method follows the
 * same order. It skips the document when it has no active items, then prints it. It then asks the
 * fiscal printer for a shift summary to get its counters, invokes the optional completion
 * callback, copies the counters onto the Receipt and persists the printer status through
 * PosDatabase. The fiscal variants print on the fiscal printer and store ps1_Fiscalized. The
 * non-fiscal invoice variants print through the report printer and store ps0_NotFiscalized.
 * Printing and database failures are rethrown as plain Exceptions with a localized message, while
 * a failed counter read is only logged.
 */
package app.receipt3;

import android.content.Context;

import java.util.logging.Level;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.devicedb.AppException;
import app.loyalty.RuleException;
import app.loyalty.SplitSource;
import app.loyalty.Totals;
import app.print.template.TemplateException;
import app.progress.ProgressListener;
import app.receipt.FiscalReport;
import app.receipt.Receipt;
import app.receipt.Receipt.FiscalStatus;
import app.ui.AppContext;
import app.ui.CompletionCallback;
import fiscal.printer2.FiscalListener;
import fiscal.printer2.PrinterException;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.reports.InvoiceReportData;
import pl.com.galnolix.android.andropos.main.FiscalReceiptPrinter;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Holds only static methods and no fields; each call fetches the database and both printers from
 * the TAppAndroPos singleton.
 */
public class ReceiptFiscalizer
{
	/**
	 * Prints a receipt with the counter flag false and all four counters 0, which matches
	 * fiscalizeReceiptWithCounters called with a null SplitSource apart from the log text. When
	 * countActiveItems() is 0 it returns at once without printing, calling back or touching the
	 * database.
	 */
	public static void fiscalizeReceipt( Context context, ProgressListener progressListener, Receipt recForFiscalization, final CompletionCallback aOnFiscalizationCompletion, int aLineLen ) throws Exception
	{
		// *** Jeśli paragon zawiera więcej niż zero sprzedaży...
		if ((recForFiscalization.countActiveItems() > 0)) {
			// Fetched outside the try, so anything thrown here reaches the caller without the
			// localized wrapping below.
			PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
			// *** Wystawienie paragonu ***
			if (progressListener != null) progressListener.setStageDescription( context.getString(R.string.nouiReceiptEd_progressPrintingReceipt) );
			try {
	            FiscalReceiptPrinter opc = TAppAndroPos.getInstance().getFiscalReceiptPrinter();
				// The false flag and four zeros mean no fiscal counters are passed. The receipt is
				// marked fiscalized only after this returns normally; if it throws, nothing below
				// runs and the database is left as it was.
				opc.printCompleteReceipt(recForFiscalization, false, 0, 0, 0, 0, aLineLen);
            	// *** Ustawienie flagi PS1_FISCALIZED ***
	            recForFiscalization.setFiscalStatus(FiscalStatus.ps1_Fiscalized);
				// *** Numery nieodczytane z drukarki pozostają równe 0 ***
				int printerNumber = 0;
				int printoutNumber = 0;
				int fiscalReportNumber = 0;
				try {
		            AppContext.getLogger().log(Level.INFO, "Odczyt numeru fiskalnego zaliczki i numeru wydruku z drukarki");
		            // The shift summary taken after printing supplies the numbers. A
		            // PrinterException here is logged and swallowed, so the receipt is still saved
		            // as fiscalized with whatever numbers were read before the failure and 0 for
		            // the rest.
		            FiscalReport fiscalReport = opc.buildShiftSummary();
		            printerNumber = fiscalReport.getReceiptCount();
		            printoutNumber = fiscalReport.getPrintoutCount();
		            fiscalReportNumber = fiscalReport.getFiscalReportNumber();
		            // A zero in either number only raises a SEVERE log entry and the flow goes on.
		            // For example, a receipt count of 57 with a printout count of 0 is still saved
		            // as 57 and 0.
		            if ((printerNumber != 0) && (printoutNumber != 0)) {
		            	// *** Numer fiskalny i numer wydruku, odczytane z drukarki ***
		                AppContext.getLogger().log(Level.INFO, String.format("Odczytano: PrinterNumer = %d, PrintoutNumber = %d", printerNumber, printoutNumber));
		            } else {
		            	// *** Nie udało się odczytać numeru fiskalnego i/lub wydrukowego ***
		                AppContext.getLogger().log(Level.SEVERE, String.format("Drukarka fiskalna nie zwróciła numeru fiskalnego i/lub numeru wydruku! (PrinterNumber = %d, PrintoutNumber = %d)", printerNumber, printoutNumber));
		            }
				} catch (PrinterException e) {
					// *** Nie udało się odczytać numeru fiskalnego i/lub wydrukowego ***
	                AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd odczytu numeru paragonu z drukarki", e);
				}
			    // The callback runs before the database write, so the caller is told of completion
			    // even when the update below then fails and this method throws.
			    if (aOnFiscalizationCompletion != null) {
			    	aOnFiscalizationCompletion.onComplete();
			    }
				// *** Zapis faktu fiskalizacji paragonu do bazy danych ***
				if (progressListener != null) progressListener.setStageDescription( context.getString(R.string.nouiReceiptEd_progressSavingReceiptState) );
				// The same getDecimals() value that keys the database update below is logged under
				// the receipt id label.
				String logMsg = String.format("Zapis flagi \"zafiskalizowano\" (Receipt.PrinterStatus = 1, Receipt.ReceiptId = %d, Receipt.PrinterNumber = %d, Receipt.PrintoutNumber = %d)",
						recForFiscalization.getDecimals(), printerNumber, printoutNumber);
				AppContext.getLogger().log(Level.INFO, logMsg);
				// The receipt count goes into setPrintCopies and the printout count into
				// setSequenceNo. The report number is kept only on the in-memory Receipt, because
				// updateReceiptPrinterStatus receives the printer and printout numbers but not the
				// report number.
				recForFiscalization.setPrintCopies(printerNumber);
				recForFiscalization.setSequenceNo(printoutNumber);
				recForFiscalization.setReportNumber(fiscalReportNumber);
	            // Persists ps1_Fiscalized keyed by getDecimals() and getNumber(). The in-memory
	            // status was set earlier, so if this throws, the object reports fiscalized while
	            // the stored record is unchanged.
	            db.updateReceiptPrinterStatus(recForFiscalization.getDecimals(), recForFiscalization.getNumber(), FiscalStatus.ps1_Fiscalized, printerNumber, printoutNumber, true);
			} catch (AppException e) {
				// An AppException is wrapped with the printing-error message and a
				// DatabaseException with the update-error message; other exception types pass
				// through unchanged.
				throw new Exception( context.getString(R.string.nouiReceiptEd_errorWhilePrintingReceipt), e);
			} catch (DatabaseException e) {
				throw new Exception( context.getString(R.string.nouiReceiptEd_errorWhileUpdatingReceiptInfo), e);
			}
		}
	}
	/**
	 * Follows the same flow as fiscalizeReceipt, except that it first takes one split from
	 * aSplitSource and hands its four totals to the printer as fiscal counters.
	 */
	public static void fiscalizeReceiptWithCounters( Context context, ProgressListener progressListener, Receipt recForFiscalization, SplitSource aSplitSource, final CompletionCallback aOnFiscalizationCompletion, int aLineLen ) throws Exception
	{
		// *** Jeśli paragon zawiera więcej niż zero sprzedaży...
		if ((recForFiscalization.countActiveItems() > 0)) {
			PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
			// *** Wystawienie paragonu ***
			if (progressListener != null) progressListener.setStageDescription( context.getString(R.string.nouiReceiptEd_progressPrintingReceipt) );
			try {
				// Becomes true only after all four counters are assigned; a null source or a
				// RuleException leaves it false.
				boolean isFiscalCountersAvailable = false;
				int fcEatInTouch = 0;	
				int fcEatOutTouch = 0;	
				int fcEatInRet = 0;	
				int fcEatOutRet= 0;	
				try {
					if (aSplitSource != null) {
						// The timeout of -1 is set before nextSplit so that call runs under it;
						// one split is taken per call.
						aSplitSource.setSplitTimeout(-1L);
						Totals registry = aSplitSource.nextSplit();
						// Net, gross, tax and discount totals are mapped, in that order, to the
						// eat-in touch, eat-out touch, eat-in return and eat-out return counters,
						// each narrowed with intValue().
						fcEatInTouch = registry.getNet().intValue();
						fcEatOutTouch = registry.getGross().intValue();
						fcEatInRet = registry.getTax().intValue();
						fcEatOutRet = registry.getDiscount().intValue();
						isFiscalCountersAvailable = true;
					}
				} catch (RuleException e) {
					// *** Liczniki odczytane przed błędem pozostają, pozostałe równe 0 ***
					isFiscalCountersAvailable = false;
				}				
	            FiscalReceiptPrinter opc = TAppAndroPos.getInstance().getFiscalReceiptPrinter();				
				// Unlike in fiscalizeReceipt, the flag and the four values read from the split
				// reach the printer here.
				opc.printCompleteReceipt(recForFiscalization, isFiscalCountersAvailable, fcEatInTouch, fcEatOutTouch, fcEatInRet, fcEatOutRet, aLineLen);
            	// *** Ustawienie flagi PS1_FISCALIZED ***
	            recForFiscalization.setFiscalStatus(FiscalStatus.ps1_Fiscalized);
				// *** Numery nieodczytane z drukarki pozostają równe 0 ***
				int printerNumber = 0;
				int printoutNumber = 0;
				int fiscalReportNumber = 0;
				try {
		            AppContext.getLogger().log(Level.INFO, "Odczyt numeru fiskalnego paragonu i numeru wydruku z drukarki");
		            // Read the same way as in fiscalizeReceipt: failures are logged and not
		            // rethrown, and any number not read stays 0 and is persisted.
		            FiscalReport fiscalReport = opc.buildShiftSummary();
		            printerNumber = fiscalReport.getReceiptCount();
		            printoutNumber = fiscalReport.getPrintoutCount();
		            fiscalReportNumber = fiscalReport.getFiscalReportNumber();
		            if ((printerNumber != 0) && (printoutNumber != 0)) {
		            	// *** Numer fiskalny i numer wydruku, odczytane z drukarki ***
		                AppContext.getLogger().log(Level.INFO, String.format("Odczytano: PrinterNumer = %d, PrintoutNumber = %d", printerNumber, printoutNumber));
		            } else {
		            	// *** Nie udało się odczytać numeru fiskalnego i/lub wydrukowego ***
		                AppContext.getLogger().log(Level.SEVERE, String.format("Drukarka fiskalna nie zwróciła numeru fiskalnego i/lub numeru wydruku! (PrinterNumber = %d, PrintoutNumber = %d)", printerNumber, printoutNumber));
		            }
				} catch (PrinterException e) {
					// *** Nie udało się odczytać numeru fiskalnego i/lub wydrukowego ***
	                AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd odczytu numeru paragonu z drukarki", e);
				}
			    // Called before the save, so completion is signalled even if the database update
			    // fails afterwards.
			    if (aOnFiscalizationCompletion != null) {
			    	aOnFiscalizationCompletion.onComplete();
			    }
				// *** Zapis faktu fiskalizacji paragonu do bazy danych ***
				if (progressListener != null) progressListener.setStageDescription( context.getString(R.string.nouiReceiptEd_progressSavingReceiptState) );
				String logMsg = String.format("Zapis flagi \"zafiskalizowano\" (Receipt.PrinterStatus = 1, Receipt.ReceiptId = %d, Receipt.PrinterNumber = %d, Receipt.PrintoutNumber = %d)",
						recForFiscalization.getDecimals(), printerNumber, printoutNumber);
				AppContext.getLogger().log(Level.INFO, logMsg);
				recForFiscalization.setPrintCopies(printerNumber);
				recForFiscalization.setSequenceNo(printoutNumber);
				recForFiscalization.setReportNumber(fiscalReportNumber);
	            // The database receives the printer and printout numbers; the report number set
	            // just above stays on the object only.
	            db.updateReceiptPrinterStatus(recForFiscalization.getDecimals(), recForFiscalization.getNumber(), FiscalStatus.ps1_Fiscalized, printerNumber, printoutNumber, true);
			} catch (AppException e) {
				// The wrapping matches fiscalizeReceipt; a RuleException never reaches here
				// because the split read catches it.
				throw new Exception( context.getString(R.string.nouiReceiptEd_errorWhilePrintingReceipt), e);
			} catch (DatabaseException e) {
				throw new Exception( context.getString(R.string.nouiReceiptEd_errorWhileUpdatingReceiptInfo), e);
			}
		}
	}
	/**
	 * Prints an external release document and marks it fiscalized. Only the printout and report
	 * numbers are read back, and the printer number is written as 0 both on the Receipt and in the
	 * database.
	 */
	public static void fiscalizeExternalRelease( Context context, ProgressListener progressListener, Receipt recForFiscalization, final CompletionCallback aOnFiscalizationCompletion, int aLineLen ) throws Exception
	{
		// *** Jeśli wydanie zewnętrzne zawiera więcej niż zero sprzedaży...
		if ((recForFiscalization.countActiveItems() > 0)) {
			PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
			// *** Wystawienie wydania zewnętrznego ***
			if (progressListener != null) progressListener.setStageDescription( context.getString(R.string.nouiReceiptEd_progressPrintingReceipt) );
			try {
	            FiscalReceiptPrinter opc = TAppAndroPos.getInstance().getFiscalReceiptPrinter();
				// printReleaseDocument takes only the receipt. If it fails, the status, counters
				// and database write below are all skipped.
				opc.printReleaseDocument(recForFiscalization);
            	// *** Ustawienie flagi PS1_FISCALIZED ***
	            recForFiscalization.setFiscalStatus(FiscalStatus.ps1_Fiscalized);
				int printoutNumber = 0;
				int fiscalReportNumber = 0;
				try {
		            // Unlike the receipt methods, zero values are neither checked nor logged here;
		            // only a PrinterException is logged.
		            FiscalReport fiscalReport = opc.buildShiftSummary();
		            printoutNumber = fiscalReport.getPrintoutCount();
		            fiscalReportNumber = fiscalReport.getFiscalReportNumber();
				} catch (PrinterException e) {
					// *** Nie udało się odczytać numeru wydrukowego ***
	                AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd odczytu numeru wydruku z drukarki", e);
				}
			    if (aOnFiscalizationCompletion != null) {
			    	aOnFiscalizationCompletion.onComplete();
			    }
				// *** Zapis faktu fiskalizacji wydania zewnętrznego do bazy danych ***
				if (progressListener != null) progressListener.setStageDescription( context.getString(R.string.nouiReceiptEd_progressSavingReceiptState) );
				// The printer number is fixed at 0, matching the 0 passed to the update call.
				recForFiscalization.setPrintCopies(0);
				recForFiscalization.setSequenceNo(printoutNumber);
				recForFiscalization.setReportNumber(fiscalReportNumber);
	            db.updateReceiptPrinterStatus(recForFiscalization.getDecimals(), recForFiscalization.getNumber(), FiscalStatus.ps1_Fiscalized, 0, printoutNumber, true);
			} catch (AppException e) {
				// Errors carry the external-release messages instead of the receipt ones.
				throw new Exception( context.getString(R.string.nouiReceiptEd_errorWhilePrintingExternalRelease), e);
			} catch (DatabaseException e) {
				throw new Exception( context.getString(R.string.nouiReceiptEd_errorWhileUpdatingExternalReleaseInfo), e);
			}
		}
	}
	/**
	 * Fiscalizes an invoice and chooses the printer call from the document type and
	 * isInvoiceReceipt. Counters from aSplitSource are read as in fiscalizeReceiptWithCounters,
	 * but they reach only printInvoice.
	 */
	public static void fiscalizeInvoice( Context context, ProgressListener progressListener, Receipt recForFiscalization, boolean isInvoiceReceipt, final CompletionCallback aOnFiscalizationCompletion, int aLineLen, SplitSource aSplitSource ) throws Exception
	{
		// *** Jeśli faktura zawiera więcej niż zero pozycji...
		if ((recForFiscalization.countActiveItems() > 0)) {
			PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
			// *** Wystawienie faktury ***
			if (progressListener != null) progressListener.setStageDescription( context.getString(R.string.nouiReceiptEd_progressPrintingReceipt) );
			try {
				boolean isFiscalCountersAvailable = false;
				int fcEatInTouch = 0;	
				int fcEatOutTouch = 0;	
				int fcEatInRet = 0;	
				int fcEatOutRet= 0;	
				try {
					if (aSplitSource != null) {
						aSplitSource.setSplitTimeout(-1L);
						Totals registry = aSplitSource.nextSplit();
						fcEatInTouch = registry.getNet().intValue();
						fcEatOutTouch = registry.getGross().intValue();
						fcEatInRet = registry.getTax().intValue();
						fcEatOutRet = registry.getDiscount().intValue();
						isFiscalCountersAvailable = true;
					}
				} catch (RuleException e) {
						// *** Liczniki odczytane przed błędem pozostają, pozostałe równe 0 ***
						isFiscalCountersAvailable = false;
				}				
	            FiscalReceiptPrinter opc = TAppAndroPos.getInstance().getFiscalReceiptPrinter();				
				// The two conditions cannot both hold: the first needs dtInvoice with
				// isInvoiceReceipt false, and the second needs dtInvoiceFromReceipt or
				// isInvoiceReceipt true. For example, dtInvoice with isInvoiceReceipt true prints
				// only through printReceipt. Any other type with isInvoiceReceipt false prints
				// nothing, yet the steps below still mark it ps1_Fiscalized.
				if (recForFiscalization.getDocumentType().equals(PosDatabase.DocumentType.dtInvoice) && (!isInvoiceReceipt)) 
					opc.printInvoice(recForFiscalization, aLineLen, isFiscalCountersAvailable, fcEatInTouch, fcEatOutTouch, fcEatInRet, fcEatOutRet);
				// printReceipt gets only the receipt, so the split counters and aLineLen are not
				// used on this path.
				if (recForFiscalization.getDocumentType().equals(PosDatabase.DocumentType.dtInvoiceFromReceipt) || isInvoiceReceipt)
					opc.printReceipt(recForFiscalization);
            	// *** Ustawienie flagi PS1_FISCALIZED ***
	            recForFiscalization.setFiscalStatus(FiscalStatus.ps1_Fiscalized);
				// *** Numery nieodczytane z drukarki pozostają równe 0 ***
				int printerNumber = 0;
				int printoutNumber = 0;
				int fiscalReportNumber = 0;
				try {
		            FiscalReport fiscalReport = opc.buildShiftSummary();
		            // The printer number comes from the invoice count, not the receipt count, and
		            // no zero check is made.
		            printerNumber = fiscalReport.getInvoiceCount();
		            printoutNumber = fiscalReport.getPrintoutCount();
		            fiscalReportNumber = fiscalReport.getFiscalReportNumber();
				} catch (PrinterException e) {
					// *** Nie udało się odczytać numeru wydrukowego ***
	                AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd odczytu numeru faktury z drukarki", e);
				}
			    // Invoked before the save, as in the other methods.
			    if (aOnFiscalizationCompletion != null) {
			    	aOnFiscalizationCompletion.onComplete();
			    }
				// *** Zapis faktu fiskalizacji faktury do bazy danych ***
				if (progressListener != null) progressListener.setStageDescription( context.getString(R.string.nouiReceiptEd_progressSavingReceiptState) );
				recForFiscalization.setPrintCopies(printerNumber);
				recForFiscalization.setSequenceNo(printoutNumber);
				recForFiscalization.setReportNumber(fiscalReportNumber);
	            // Persists ps1_Fiscalized with the invoice count as the printer number.
	            db.updateReceiptPrinterStatus(recForFiscalization.getDecimals(), recForFiscalization.getNumber(), FiscalStatus.ps1_Fiscalized, printerNumber, printoutNumber, true);
			} catch (AppException e) {
				// Failures use the invoice messages.
				throw new Exception( context.getString(R.string.nouiReceiptEd_errorWhilePrintingInvoice), e);
			} catch (DatabaseException e) {
				throw new Exception( context.getString(R.string.nouiReceiptEd_errorWhileUpdatingInvoiceInfo), e);
			}
		}
	}
	/**
	 * Prints the invoice as a non-fiscal report through the report printer and records it as
	 * ps0_NotFiscalized with printer number 0. The Receipt's own fiscal status is not changed, and
	 * counters from a split source are not involved.
	 */
	public static void printNonFiscalInvoiceCopy( Context context, ProgressListener progressListener, Receipt recForFiscalization, boolean isInvoiceReceipt, final CompletionCallback aOnFiscalizationCompletion, int aLineLen ) throws Exception
	{
		// *** Jeśli faktura zawiera więcej niż zero pozycji...
		if ((recForFiscalization.countActiveItems() > 0)) {
			PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
			// *** Wystawienie faktury ***
			if (progressListener != null) progressListener.setStageDescription( context.getString(R.string.nouiReceiptEd_progressPrintingReceipt) );
			try {
	            FiscalListener fl = TAppAndroPos.getInstance().getReportPrinter();
	            // The report data is built once and printed once, or twice when isInvoiceReceipt
	            // is true; print receives null as its second argument.
	            InvoiceReportData data = new InvoiceReportData(recForFiscalization, fl.getPrinterSettings(), aLineLen);
		        fl.print(data, null);
		        if (isInvoiceReceipt) {
		        	fl.print(data, null);
		        }
	            // The fiscal printer is queried only for its printout and report numbers, which
	            // are stored with the non-fiscal record.
	            FiscalReceiptPrinter opc = TAppAndroPos.getInstance().getFiscalReceiptPrinter();				
				int printoutNumber = 0;
				int fiscalReportNumber = 0;
				// A PrinterException is logged, and both numbers then stay 0 and are saved as 0.
				try {
		            FiscalReport fiscalReport = opc.buildShiftSummary();
		            printoutNumber = fiscalReport.getPrintoutCount();
		            fiscalReportNumber = fiscalReport.getFiscalReportNumber();
				} catch (PrinterException e) {
					// *** Nie udało się odczytać numeru wydrukowego ***
	                AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd odczytu numeru wydruku z drukarki", e);
				}
			    // Runs before the save, so a later DatabaseException still follows a completed
			    // callback.
			    if (aOnFiscalizationCompletion != null) {
			    	aOnFiscalizationCompletion.onComplete();
			    }
				// *** Zapis faktu aktualizacji wersji wydruku faktury do bazy danych ***
				if (progressListener != null) progressListener.setStageDescription( context.getString(R.string.nouiReceiptEd_progressSavingReceiptState) );
				recForFiscalization.setPrintCopies(0);
				recForFiscalization.setSequenceNo(printoutNumber);
				recForFiscalization.setReportNumber(fiscalReportNumber);
	            // Stores ps0_NotFiscalized with printer number 0 and the printout number read
	            // above, keyed the same way as the fiscal methods.
	            db.updateReceiptPrinterStatus(recForFiscalization.getDecimals(), recForFiscalization.getNumber(), FiscalStatus.ps0_NotFiscalized, 0, printoutNumber, true);
			} catch (TemplateException e) {
				// Only TemplateException and DatabaseException are wrapped here; the non-fiscal
				// methods do not catch AppException.
				throw new Exception( context.getString(R.string.nouiReceiptEd_errorWhilePrintingInvoice), e);
			} catch (DatabaseException e) {
				throw new Exception( context.getString(R.string.nouiReceiptEd_errorWhileUpdatingInvoiceInfo), e);
			}
		}
	}	
	/**
	 * Runs the same steps as printNonFiscalInvoiceCopy, with the same status, messages and copy
	 * count.
	 */
	public static void printNonFiscalInvoice( Context context, ProgressListener progressListener, Receipt recForFiscalization, boolean isInvoiceReceipt, final CompletionCallback aOnFiscalizationCompletion, int aLineLen ) throws Exception
	{
		// *** Jeśli faktura zawiera więcej niż zero pozycji...
		if ((recForFiscalization.countActiveItems() > 0)) {
			PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
			// *** Wydrukowanie faktury ***
			if (progressListener != null) progressListener.setStageDescription( context.getString(R.string.nouiReceiptEd_progressPrintingReceipt) );
			try {
	            FiscalListener fl = TAppAndroPos.getInstance().getReportPrinter();
	            InvoiceReportData data = new InvoiceReportData(recForFiscalization, fl.getPrinterSettings(), aLineLen);
		        // A second copy is printed when isInvoiceReceipt is true, so one call yields two
		        // report printouts.
		        fl.print(data, null);
		        if (isInvoiceReceipt) {
		        	fl.print(data, null);
		        }
	            FiscalReceiptPrinter opc = TAppAndroPos.getInstance().getFiscalReceiptPrinter();				
				int printoutNumber = 0;
				int fiscalReportNumber = 0;
				try {
		            // Only the printout and report numbers are taken; on a PrinterException both
		            // stay 0.
		            FiscalReport fiscalReport = opc.buildShiftSummary();
		            printoutNumber = fiscalReport.getPrintoutCount();
		            fiscalReportNumber = fiscalReport.getFiscalReportNumber();
				} catch (PrinterException e) {
					// *** Nie udało się odczytać numeru wydrukowego ***
	                AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd odczytu numeru wydruku z drukarki", e);
				}
			    // Called before the database write.
			    if (aOnFiscalizationCompletion != null) {
			    	aOnFiscalizationCompletion.onComplete();
			    }
				// *** Zapis stanu wydruku faktury do bazy danych ***
				if (progressListener != null) progressListener.setStageDescription( context.getString(R.string.nouiReceiptEd_progressSavingReceiptState) );
				recForFiscalization.setPrintCopies(0);
				recForFiscalization.setSequenceNo(printoutNumber);
				recForFiscalization.setReportNumber(fiscalReportNumber);
	            // Records the invoice as not fiscalized with printer number 0; the report number
	            // stays on the object only.
	            db.updateReceiptPrinterStatus(recForFiscalization.getDecimals(), recForFiscalization.getNumber(), FiscalStatus.ps0_NotFiscalized, 0, printoutNumber, true);
			} catch (TemplateException e) {
				throw new Exception( context.getString(R.string.nouiReceiptEd_errorWhilePrintingInvoice), e);
			} catch (DatabaseException e) {
				throw new Exception( context.getString(R.string.nouiReceiptEd_errorWhileUpdatingInvoiceInfo), e);
			}
		}
	}
}

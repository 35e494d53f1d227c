package pl.com.galnolix.android.andropos.activities.reports;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppProgressDialog;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.progress.ProgressCallback;
import pl.com.galnolix.android.ui.ViewUtils;
import pl.com.galnolix.common.util.BackgroundTask;
import pl.com.galnolix.fiscal.DeviceException;
import pl.com.galnolix.fiscal.FiscalDevice;
import pl.com.galnolix.fiscal.OnlineFiscalDevice;
import pl.com.galnolix.fiscal.memory.MemoryRecord;
import pl.com.galnolix.fiscal.memory.PrintoutLine;
import pl.com.galnolix.printing.PrintLine;
import pl.com.galnolix.printing.PrintService;

/**
 * Dialog that searches the fiscal device's protected memory backwards from the newest record for
 * the last printout matching the chosen type, then reprints it on the default print service.
 */
public class TDialogMem_PMemoryReport extends TDialogMem_Base {
	private Activity parentActivity;
	private Spinner printTypeSpinner;
	private TextView printTypeText;

	/**
	 * Costruttore.
	 */
	public TDialogMem_PMemoryReport(final Activity activity) {
		super();
		parentActivity = activity;
	}

	// **********************************************************************************************
	// Struttura per eseguire la ricerca in background
	// **********************************************************************************************

	/**
	 * Struttura per eseguire la ricerca dell'ultimo wdruk in background
	 */
	private class PrintSearchTask extends BackgroundTask {
		private Activity activity;
		private int reportType;
		private boolean cancelled;
		private final ProgressCallback progressHolder;	// Dialog monitorujący progress wyszukiwania
		private FiscalDevice device;											// Urządzenie fiskalne
		private MemoryRecord lastPrint = null;	// Znaleziony wydruk z kasy
		private PrintService printService;										// Usługa wydruku

		// Konstruktor
		protected PrintSearchTask(final ProgressCallback progressHolder, final Activity activity, final int reportType) {
			// The cancel flag is written on the GUI thread and read by the worker thread and both
			// monitors; it is not volatile, so visibility of the change depends on the surrounding
			// calls.
			super(10);

			// Inicjuż dane robocze
			this.device = TAppAndroPos.getInstance().getFiscalDevice();
			this.printService = TAppAndroPos.getInstance().getPrintServices().getDefault();
			this.cancelled = false;
			this.progressHolder = progressHolder;
			this.activity = activity;
			this.reportType = reportType;

			// Procedura obsługi naciśnięcia przycisku anulowania
			this.progressHolder.getDialog().getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener( new View.OnClickListener() {
				// Anulowanie wyszukiwania
				@Override
				public void onClick(View v) {
					// Sets the flag first so the read monitor and print cancel check stop the
					// running operation, then ends the task and closes the progress dialog.
					cancelled = true;
					finish();	// Anuluj
					progressHolder.getDialog().dismiss();
				}
			});
		}

		// Procedura wykonywana w oddzielnym wątku -----------------------------------------

		@Override
		protected void execute() {
			// Procedura monitorująca postęp pobierania .-------------------
			final OnlineFiscalDevice.ReadMonitor printMonitor = new OnlineFiscalDevice.ReadMonitor() {
				@Override
				public void onProgress(String name) {
				}

				@Override
				public boolean isCancelled() {
					// Procedura sprawdzająca na żądanie czy nastąpiło przerwanie operacji
					return cancelled;
				}
			};

			// Procedura sprawdzająca czy nastąpiła przerwanie zadania
			final PrintService.CancelCheck progressListener = new PrintService.CancelCheck() {
				@Override
				public boolean isCancelled() {
					return cancelled;
				}
			};

			// Only an ONLINE device is searched; in any other mode nothing is read or printed and
			// no error is shown, the task simply finishes.
			try{
				// Jeśli urządzenie jest w trybie ONLINE, rozpocznij operację pobierania wydruków
				if( device.getMode() == FiscalDevice.DeviceMode.ONLINE ){
					final OnlineFiscalDevice onlinePrinter = (OnlineFiscalDevice)device;	// Urządzenie na linii
					// Pobierz wydruk zapisany w pamięci chronionej
					{
						boolean bFind = true;
						// The search starts at the newest record and walks backwards one record at
						// a time, reading a single-record range per call.
						long printNumber = onlinePrinter.getMemoryState().lastRecordNumber;
						while( bFind ){
							progressHolder.setMessage( TDialogMem_PMemoryReport.this.a(R.string.lt_pmemory_report_findLastPrint) + " [" + Long.toString(printNumber) + "]");

							final MemoryRecord[] printList
								 = onlinePrinter.readRecords(
										  printMonitor
										,printNumber
										,printNumber
										,false
										,255
										,true
										,false
							);

							// Records without printout content are skipped, so a type match alone
							// is not enough to stop the search.
							for( final MemoryRecord print : printList ){
								if( print.printout != null && print.printout.lines != null ){
									// Protokół zawiera zadruk
									if(    reportType == 0 && print.documentType == 1
										|| reportType == 1 && print.documentType == 2
										|| reportType == 2 && print.documentType == 4
										|| reportType == 3 && print.documentType == 8
										|| reportType == 4 && print.documentType == 16
										|| reportType == 5 && print.documentType == 32
										|| reportType == 6 && print.documentType == 64
										|| reportType == 7
									){
										lastPrint = print;	// Zapamiętaj wydruk
										bFind = false;			// I zakończ wyszukiwanie
										break;
									}
									if( cancelled ) bFind = false;	// Przerwano wyszukiwanie
								}
							}
							// The number is decremented only while still searching, so after a hit
							// it still holds the found record's number for the progress message
							// below.
							if( bFind ) --printNumber;
							// Record number zero is never read: the loop stops once it reaches
							// zero, e.g. with lastRecordNumber 3 it reads records 3, 2 and 1 at
							// most.
							if( cancelled || printNumber == 0 ) bFind = false;	// Przerwano wyszukiwanie
						}
						// Jeśli znaleziono wydruk, wydrukuj go ponownie
						if( lastPrint != null ){
							// The message shows printNumber, which here equals the found record's
							// number because the decrement was skipped on the hit.
							progressHolder.setMessage( TDialogMem_PMemoryReport.this.a(R.string.lt_pmemory_report_printLastPrint) + " [" + Long.toString(printNumber) + "]");
							printService.print(
									progressListener
									,buildPrintOptions( lastPrint, reportType )
							);
						}else if( !cancelled )
							throw new DeviceException( TDialogMem_PMemoryReport.this.a(R.string.lt_pmemory_report_noLastPrint) );
					}
				}
			}catch( final Exception e ){

				// Any failure, including the "no last printout" exception above, is reported and
				// closes the progress dialog; finish() below still runs afterwards.
				AppServices.getDialogs().showMessage( activity
						,TDialogMem_PMemoryReport.this.a(R.string.activity_fmb_error)
						,e.getLocalizedMessage()
				);
				progressHolder.getDialog().dismiss();
			}

			finish();	// Zakończ wątek
		}

		// Procedura wykonywana w wątku GUI po zakończeniu wątku procesu --------------------------------------------------

		@Override
		protected void onFinished() {
			// Runs on the GUI thread; a cancellation gets its own message here, while errors were
			// already shown from the worker thread.
			if( cancelled )
				// Poinformuj że nastąpiło anulowanie
				AppServices.getDialogs().showMessage( activity
						,TDialogMem_PMemoryReport.this.a(R.string.activity_fmb_error)
						,TDialogMem_PMemoryReport.this.a(R.string.lt_pmemory_report_canceledLastPrint)
				);
			progressHolder.close();	// Zakończ wątek
		}
	}

	/**
	 * Buduje wydruk ponowny ze znalezionego rekordu pamięci chronionej.
	 */
	private PrintLine[] buildPrintOptions( final MemoryRecord print, final int reportType ){
		// A null record yields an empty array rather than an exception.
		final List<PrintLine> lines = new ArrayList<>();
		if( print != null ){
			lines.add( new PrintLine("WYDRUK DANYCH Z PAM.", true, true) );
			lines.add( new PrintLine("CHRONIONEJ", true, true) );
			lines.add( new PrintLine("------------------------------------------", false, false) );
			lines.add( new PrintLine("Typ:                         Kopia wydruku", false, false) );
			lines.add( new PrintLine("Zakres:                     ostatni wydruk", false, false) );

			// Opis filtra; dla nieznanego typu nie jest drukowany
			String filter = null;
			// The cases follow the spinner positions used by the search filter: position 7 matches
			// any document type, and the others match document types 1, 2, 4, 8, 16, 32 and 64.
			switch( reportType ){
				case 0: filter = "Filtr:                     raport fiskalny"; break;
				case 1: filter = "Filtr:                             paragon"; break;
				case 2: filter = "Filtr:                   paragon anulowany"; break;
				case 3: filter = "Filtr:                             faktura"; break;
				case 4: filter = "Filtr:                   faktura anulowana"; break;
				case 5: filter = "Filtr:                       raport dobowy"; break;
				case 6: filter = "Filtr:                  wydruk niefiskalny"; break;
				case 7: filter = "Filtr:                             dowolny"; break;
				default: break;
			}
			// An out-of-range type prints no filter line; the header and the copied content are
			// still printed.
			if( filter != null ) lines.add( new PrintLine(filter, false, false) );

			lines.add( new PrintLine("------------------------------------------", false, false) );
			// Treść zapisanego wydruku
			if( print.printout != null && print.printout.lines != null ){
				for( final PrintoutLine line : print.printout.lines.items() )
					lines.add( line.toPrintLine() );
			}
		}
		return lines.toArray( new PrintLine[0] );
	}

	/**
	 * Procedura wywoływana przy tworzeniu okien.
	 */
	@Override
    public Dialog a( Bundle savedInstanceState) {
    	 final Dialog dialog = super.a(savedInstanceState);

		// Zainicjuj widoki
		printTypeSpinner = (Spinner)contentView.findViewById(R.id.s_printType);
		printTypeText = (TextView)contentView.findViewById(R.id.tv_printType);

		// Ustal szerokość list wyboru
		final int minWidth = 300;
		// Looks the spinner up again instead of reusing the field; both refer to the same view id.
		ViewUtils.setWidth( (Spinner)contentView.findViewById(R.id.s_printType), minWidth );

    	// Wyzeruj fokus na wszelki wypadek
		printTypeText.setFocusableInTouchMode(true);
		// Moves the initial focus onto the label so the spinner is not focused when the dialog
		// opens.
		printTypeText.requestFocus();

		return dialog;
    }

    /** Zwraca atrybut z układem okna. */
	@Override
	protected int isPaymentTerminal() {
		return R.attr.alt_dialog_mem_pmemoryreport;
	}

	/** Zwraca tytuł okna. */
	@Override
	protected String registerKeyboardListener() {
		return a(R.string.lt_pmemory_report_last);
	}

    /** Zatwierdzenie okna: uruchamia wyszukiwanie ostatniego wydruku. */
    @Override
    protected void applyWindowFlags(){
		// Confirming the dialog starts the search for the spinner's current position.
		showBlurredBackground();
    }

	/**	Uruchamia wyszukiwanie wydruku, a w razie błędu zamyka okno. */
	private void showBlurredBackground(){
		// Uruchom proces wyszukiwania w tle
		try{
			runSearch( printTypeSpinner.getSelectedItemPosition() );
		}catch( final Exception e ){
			AppServices.getDialogs().showMessage( parentActivity
					,a( R.string.activity_fmb_error )
					, e.getMessage()
			);
			// The search dialog is closed only when starting the search fails; on success it stays
			// open behind the progress dialog.
			f().dismiss();
		}
	}

    /**
     * Przejdź do wyszukiwania wydruku w tle
     */
    private void runSearch( int reportType ){
    	// Przygotuj okno monitorujące wyszukiwanie postępu
		final AppProgressDialog progressForm = new AppProgressDialog( parentActivity );
		progressForm.setTitle( a(R.string.lt_pmemory_report_findLastPrint) );
		progressForm.setIndeterminate( true );
		// Not cancelable by back press or touch, so the neutral button is the only way to cancel.
		progressForm.setCancelable( false );
		progressForm.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		// A null listener adds the button; its real click handler is installed by PrintSearchTask,
		// which needs the dialog to be shown first so getButton returns a button.
		progressForm.setButton( DialogInterface.BUTTON_NEUTRAL
				,a( R.string.activity_fmb_cancel )
				,(DialogInterface.OnClickListener)null
		);
		// Must be shown before the task is created, because the task's constructor reads the
		// neutral button from the dialog.
		progressForm.showOn(parentActivity);

		// Utwórz obsługę okna monitorującego postęp
		final ProgressCallback progressHolder = new ProgressCallback( progressForm, parentActivity );
		// Utwórz zadań zadania w tle
		final PrintSearchTask pb = new PrintSearchTask( progressHolder, parentActivity, reportType );
		// Uruchom zadania w tle
		new Thread(pb).start();
    }
}

/*
 * Shows one record from a fiscal device's protected memory, picked by the id in the intent extra
 * "browserJPKID". The user can view the record's JSON, the print view held by the record before
 * it, or the metadata held by the record after it, and can send a copy or the JSON body to the
 * receipt printer. onCreate binds the views and then starts a RecordLoader thread. The loader
 * fetches the record into currentRecord, disables buttons whose neighbour record is missing and,
 * when it stops, shows the JSON. currentRecord is written on the loader thread and read on the UI
 * and print threads.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;

import fiscal.FiscalException;
import fiscal.FiscalPrinter;
import fiscal.FiscalDataRecord;
import fiscal.OnlineClient;
import fiscal.PrintEntry;
import fiscal.printer2.FiscalPrinter2;
import fiscal.printer2.PrintLine;

import app.util.ResourceProvider.ResourceType;

import fiscal.text.StoppableRunner;

import ui.progress.ProgressDialogReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.SelectionActivity;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityListProtectedMemoryBrowserRecord extends SelectionActivity {

	/**
	 * Used as both the lower and upper bound of the memory query, so only this one document is
	 * requested; it is 0 when the extra is absent.
	 */
	private long jpkId;
	private TextView printDateText;
	private TextView loadingText;
	private ScrollView dataScroll;
	private Button jpkButton;
	private Button printViewButton;
	private Button metadataButton;
	private Button printCopyButton;
	/**
	 * Reading is supported only when its driver reports ONLINE mode, in which case it is cast to
	 * OnlineClient.
	 */
	private FiscalPrinter device;
	/**
	 * Null until the loader gets at least one record; its previous record carries the print view
	 * entries and its next record carries the metadata JSON.
	 */
	private FiscalDataRecord currentRecord;
	private fiscal.printer2.FiscalPrinter reportGenerator;
	
	/**
	 * Both printers are taken from the application singleton at construction, before onCreate, so
	 * that singleton must already be set up.
	 */
	public ActivityListProtectedMemoryBrowserRecord() {
		super();
		device = TAppAndroPos.getInstance().getFiscalMemory();
		reportGenerator = TAppAndroPos.getInstance().getFiscalReceiptPrinter().getPrinter();
	}

	@Override
	public ResourceType getType() {
		return ResourceType.rt00_undefined;
	}

	@Override
	protected void applySelection(SelectionResult selected, int type) {
		// Nie wybieramy niczego 
	}

	/**
	 * Returns a fixed header, a type line and a range line, then the document section, then a
	 * fixed footer. The document section is the previous record's print entries for a copy, or the
	 * record body as one line for JPK. Without a record, a "Brak danych" block takes its place.
	 */
	private PrintLine[] buildPrintLines(boolean jpk) {
		List<PrintLine> printLines = new ArrayList<>();
		printLines.add(new PrintLine("WYDRUK DANYCH Z PAM.", true, true));
		printLines.add(new PrintLine("CHRONIONEJ", true, true));
		printLines.add(new PrintLine("------------------------------------------", false, false));
		if(jpk) {
			printLines.add(new PrintLine("Typ:                                   JPK", false, false));
		}else {
			printLines.add(new PrintLine("Typ:                         Kopia wydruku", false, false));
		}
		printLines.add(new PrintLine("Zakres:                   wydruk dokumentu", false, false));
		if (currentRecord != null) {
			printLines.add(new PrintLine("------------------------------------------", false, false));
			String typeName = "";
			// The number is matched against single bits; any other value, such as 3, leaves
			// typeName empty, so only "Dokument: " is printed.
			switch (currentRecord.number) {
			case 1:
				typeName = getString(R.string.acty_protected_memory_browser_fiscalreport);
				break;
			case 2:
				typeName = getString(R.string.acty_protected_memory_browser_receipt);
				break;
			case 4:
				typeName = getString(R.string.acty_protected_memory_browser_receiptcanceled);
				break;
			case 8:
				typeName = getString(R.string.acty_protected_memory_browser_invoice);
				break;
			case 16:
				typeName = getString(R.string.acty_protected_memory_browser_invoicecanceled);
				break;
			case 32:
				typeName = getString(R.string.acty_protected_memory_browser_dailyreport);
				break;
			case 64:
				typeName = getString(R.string.acty_protected_memory_browser_nonfiscal);
				break;
			case 128:
				typeName = getString(R.string.acty_protected_memory_browser_event);
				break;
			}
			printLines.add(new PrintLine("Dokument: " + typeName, false, true));
			printLines.add(new PrintLine("------------------------------------------", false, false));
			// For a copy with no previous record, nothing is printed between the two separators.
			if(!jpk) {
				FiscalDataRecord status = currentRecord.previous;
				if ( status != null) {
					Iterator<fiscal.PrintLine> lines = status.status.getEntries().iterator();
					while (lines.hasNext()) {
						printLines.add(lines.next().toPrintCommand());
					}
				}
			}else {
				PrintLine jsonLine = new PrintLine(currentRecord.body, false, false);
				printLines.add(jsonLine);
			}
		} else {
			printLines.add(new PrintLine("------------------------------------------", false, false));
			printLines.add(new PrintLine("Brak danych", false, true));
			printLines.add(new PrintLine("------------------------------------------", false, false));
		}
		printLines.add(new PrintLine("KONIEC WYDRUKU DANYCH", true, true));
		printLines.add(new PrintLine("Z PAM. CHRONIONEJ", true, true));
		return printLines.toArray(new PrintLine[] {});
	}

	/**
	 * The lines are built on the calling thread before the worker starts, so they reflect
	 * currentRecord at the moment of the click.
	 */
	private void printReport(final boolean jpk) {
		final PrintLine[] lines = buildPrintLines(jpk);
		DelayedProgressDialog dialog = new DelayedProgressDialog(this);
		dialog.setTitle(R.string.app_progress_defaultMessage);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The button is added with no listener here; the worker replaces its click handling so
		// that a press only dismisses the dialog.
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, (CharSequence) getString(R.string.activity_fmb_cancel), (DialogInterface.OnClickListener) null);
		dialog.showDelayed(this);
		final ProgressDialogReporter reporter = new ProgressDialogReporter(dialog, this);
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					reporter.getDialog().getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							reporter.getDialog().dismiss();
						}
					});
					fiscal.printer2.FiscalPrinter.Acceptable proceed = new fiscal.printer2.FiscalPrinter.Acceptable() {
						@Override
						public boolean canContinue() {
							// Cancellation is read from the dialog itself: once the neutral button
							// dismisses it, the printer loop sees canContinue() return false.
							return reporter.getDialog().isShowing();
						}
					};
					reporter.setStageDescription(getString(R.string.activity_rep_progressGeneratingDoc));
					// Blocks the worker until printing ends or canContinue turns false.
					reportGenerator.printNonFiscalItems(proceed, lines);
				} catch (Throwable t) {
					// Any failure, including an Error, is reported. The finally block releases the
					// reporter on success, failure and cancellation alike.
					AppContext.getAlertService().showError(ActivityListProtectedMemoryBrowserRecord.this, R.string.tfiscalprinterdocument_print_error, t);
				} finally {
					reporter.release();
				}
			}});
		worker.start();
	}

	/**
	 * Loads the record off the UI thread. doWork ends by requesting a stop whether loading
	 * succeeded or failed, and onStop then switches the screen to the loaded data.
	 */
	private class RecordLoader extends StoppableRunner{

		private ActivityListProtectedMemoryBrowserRecord activity;
		FiscalDataRecord[] records;

		protected RecordLoader(ActivityListProtectedMemoryBrowserRecord activity) {
			super(1);
			this.activity = activity;
		}

		@Override
		protected void doWork() {
			try {
				long from = jpkId;
				long to = jpkId;
				FiscalPrinter.ConnectionMode type = device.getDriver();
				// Any other mode throws, and the exception's message is shown in the info dialog
				// below.
				if (type == FiscalPrinter.ConnectionMode.ONLINE) {
					records = ((OnlineClient)device).getProtectedMemoryDataByDocument2(null,from, to, false, 511, true, true);
				}else{
					throw new FiscalException("Kasa nie wspiera odczytu");
				}
				// Only the first record is used. An empty result leaves currentRecord null and all
				// buttons enabled.
				if(records.length>0) {
					currentRecord = records[0];
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A neighbour counts as present only if it exists and has type 1.
							// Print view and print copy both depend on the previous record;
							// metadata depends on the next one.
							if(currentRecord.previous == null
							|| currentRecord.previous.type != 1) {
								printViewButton.setEnabled(false);	
								printCopyButton.setEnabled(false);	
							}
							if(currentRecord.next == null
							|| currentRecord.next.type != 1) {
								metadataButton.setEnabled(false);
							}
						}
					});
				}	
			} catch (Exception e) {
				// requestStop below still runs after an error, so the loading text is hidden
				// either way.
				AppContext.getAlertService().showInfoDialog(activity, getString(R.string.activity_fmb_error), e.getMessage());
			} 
			requestStop();
		}

		@Override
		protected void onStop() {
			// View changes are posted to the UI thread because onStop can be called from the
			// loader thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingText.setVisibility(View.INVISIBLE);
					activity.showJpk();
				}
			});
		}
	}

	private void loadRecord() {
		RecordLoader loader = new RecordLoader(this);
		Thread loading = new Thread(loader);
		loading.start();
	}

	/**
	 * Renders the JSON indented by two spaces. If no record loaded, the exception is swallowed and
	 * the text view keeps its content.
	 */
	protected void showJpk() {
		try {
			String text = currentRecord.json.toString(2);
			printDateText.setText(text);
			printDateText.scrollTo(0, 0);
		}catch (Exception e) {
			;
		}
	}

	/**
	 * Does nothing when there is no next record.
	 */
	protected void showMetadata() {
		try {
			FiscalDataRecord metadata = currentRecord.next;
			if(metadata != null) {
				String metdataStr = metadata.json.toString(2);
				printDateText.setText(metdataStr);
				printDateText.scrollTo(0, 0);
			}
		}catch (Exception e) {
			;
		}		
	}

	/**
	 * Joins the text of each entry with a trailing newline, for example entries "A" and "B" give
	 * "A\nB\n".
	 */
	protected void showPrintView() {
		try {
			FiscalDataRecord status = currentRecord.previous;
			if(status != null && status.status != null) {
				String text = "";
				Iterator<fiscal.PrintLine> lines = status.status.getEntries().iterator();
				while (lines.hasNext()) {
					String line = lines.next().text;
					text += line + "\n";
				}
				printDateText.setText(text);
				printDateText.scrollTo(0, 0);
			}
		}catch (Exception e) {
			;
		}		
	}

	/**
	 * jpkId must be read and all views bound before loadRecord, since the loader reads jpkId and
	 * its callbacks touch the buttons and text views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protectedmemory_browser_record);
		printDateText = (TextView) findViewById(R.id.tv_printDate);
		loadingText = (TextView) findViewById(R.id.tv_loading);
		dataScroll = (ScrollView) findViewById(R.id.sv_data);
		jpkButton = (Button)findViewById(R.id.acty_rl_btnJPK);
		printViewButton = ((Button)findViewById(R.id.acty_rl_btnPrintView));
		metadataButton = ((Button)findViewById(R.id.acty_rl_btnMetadata));
		printCopyButton = ((Button)findViewById(R.id.acty_rl_btnPrintCopy));
		jpkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showJpk();
			}
		});
		printViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrintView();
			}
		});
		metadataButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMetadata();
			}
		});
		jpkId = getIntent().getLongExtra("browserJPKID", 0);
		loadRecord();
	}

	/**
	 * Prints the document copy built from the previous record's print entries.
	 */
	public void onBtnPrintCopy(View v){
		printReport(false);
	}

	/**
	 * Prints the record body instead of the print entries.
	 */
	public void onBtnPrintJPK(View v){
		printReport(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Nie używamy do listy
	}

	/**
	 * Returning false leaves the long click unconsumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}
}

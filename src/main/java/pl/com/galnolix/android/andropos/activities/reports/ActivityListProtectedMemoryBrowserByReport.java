/*
 * Lets the operator read a numbered range of records from an online fiscal device's protected
 * memory, list them, and print them either as raw content or as copies of the printouts. onBtnLoad
 * starts a LoadTask on a worker thread, which fetches PrintBlock arrays for the numbers typed into
 * the two edit fields. Its onStop stores them in blocks and posts applySelection to the UI thread,
 * which flattens the entries into RecordAdapter. The print buttons pass the same blocks and the
 * last loaded range to buildPrintLines and send the result to the receipt printer on another
 * worker thread. Tapping a row opens a record view keyed by the entry's stamp.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fiscal.text.StoppableRunner;
import fiscal.text.StringUtils;

import datetime.DateUtils;

import fiscal.AbstractFiscalPrinter;
import fiscal.DeviceStatus;
import fiscal.FiscalException;
import fiscal.FiscalPrinter;
import fiscal.OnlineClient;
import fiscal.PrintBlock;
import fiscal.PrintEntry;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.SelectionActivity;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import fiscal.printer2.PrintLine;

import ui.progress.ProgressDialogReporter;

import app.util.ResourceProvider.ResourceType;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;

public class ActivityListProtectedMemoryBrowserByReport extends SelectionActivity {

	/**
	 * Shows each PrintEntry as one row: its stamp, its tag reformatted as a date, and a localized
	 * label for its kind.
	 */
	private class RecordAdapter extends ArrayAdapter<PrintEntry>{
        private final Context context;
        private final int layoutId;	//- określa layout rowlayout_list

        private RecordAdapter(Context context, int layoutId) {
            super(context, layoutId);
            this.layoutId = layoutId;
            this.context = context;
        }

        /**
         * Ustawia listę wszystkich rekordów
         */
        void setRecords( PrintEntry[] lines ){
            // Clearing first makes each call a full replacement, so reloading a range never
            // appends to the rows of an earlier load.
            clear();
            for (PrintEntry l : lines) {
                add( l );
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            
            // A new row is inflated for every position, so the three text views never keep text
            // from an entry shown earlier.
            final View rowView = ((LayoutInflater)
            	context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, parent, false);

            TextView recordUIID = (TextView) rowView.findViewById(R.id.row_tvJPKID);
            TextView recordDate = (TextView) rowView.findViewById(R.id.row_Date);
            TextView recordType = (TextView) rowView.findViewById(R.id.row_Type);

            final PrintEntry item = getItem(position);

    		recordUIID.setText(Long.toString(item.stamp));
    		
    		try
    		{
    			// The tag is parsed as a date and time with seconds and shown without the seconds.
    			// If it does not parse, the exception is swallowed and the date view keeps its
    			// layout text.
    			recordDate.setText(DateUtils.parse("yyyy-MM-dd HH:mm:ss", item.tag).format("yyyy-MM-dd HH:mm"));    			
    		}catch(Exception e){}
    	
			// Kinds without a case leave the type view with its layout text. This mapping is not
			// the one buildPrintLines uses; for example, 0x1 is labelled a receipt here but a
			// fiscal report on the printout.
			switch (item.kind)
			{
				case 0x1:
					recordType.setText(getString(R.string.acty_protected_memory_browser_receipt));
					break;
				case 0x2:
					recordType.setText(getString(R.string.acty_protected_memory_browser_dailyreport));
					break;
				case 0x3:
					recordType.setText(getString(R.string.acty_protected_memory_browser_nonfiscalreport));
					break;
				case 0x4:
					recordType.setText(getString(R.string.acty_protected_memory_browser_rep_progm_confirm));
					break;
				case 0x5:
					recordType.setText(getString(R.string.acty_protected_memory_browser_rep_of_reset));
					break;
				case 0x8:
					recordType.setText(getString(R.string.acty_protected_memory_browser_rep_reset));
					break;	
				case 0x9:
					recordType.setText(getString(R.string.acty_protected_memory_browser_cancel));
					break;					
				case 0xA:
					recordType.setText(getString(R.string.acty_protected_memory_browser_cancel_receipt));
					break;					
				case 0xB:
					recordType.setText(getString(R.string.acty_protected_memory_browser_nonfiscal_receipt));
					break;					
				case 0xC:
					recordType.setText(getString(R.string.acty_protected_memory_browser_prem_desc));
					break;	
				case 0xD:
					recordType.setText(getString(R.string.acty_protected_memory_browser_invoice));
					break;	
				case 0x1F:
					recordType.setText(getString(R.string.acty_protected_memory_browser_cancel_invoice));
					break;	
				case 0x10:
					recordType.setText(getString(R.string.acty_protected_memory_browser_event));
					break;		
				case 0x11:
					recordType.setText(getString(R.string.acty_protected_memory_browser_fiscal));
					break;		
				case 0x17:
					recordType.setText(getString(R.string.acty_protected_memory_browser_fm_read));
					break;		
				case 0x18:
					recordType.setText(getString(R.string.acty_protected_memory_browser_service));
					break;
				case 0x19:
					recordType.setText(getString(R.string.acty_protected_memory_browser_excise_report));
					break;
				case 0x1B:
					recordType.setText(getString(R.string.acty_protected_memory_browser_fiscal_mode_start));
					break;						
				case 0x20:
					recordType.setText(getString(R.string.acty_protected_memory_browser_summary_preiodic_nonfiscal));
					break;				
				case 0x21:
					recordType.setText(getString(R.string.acty_protected_memory_browser_details_fm_write));
					break;
			}
			
            return rowView;
        }
    }
	
	/**
	 * Runs on its own thread started by loadList: doWork fetches the blocks and onStop hands them
	 * to the activity. The cancelled flag is shared between the dialog's button on the UI thread
	 * and the listener the online client is given for the read.
	 */
	private class LoadTask extends StoppableRunner {
    	
    	private final ProgressDialogReporter progressHelper;
		private ActivityListProtectedMemoryBrowserByReport activity;

    	private String message = new String();
    	private boolean cancelled = false;
    	private PrintBlock[] result;
    	
    	protected LoadTask( ProgressDialogReporter  ProgressDialogReporter, ActivityListProtectedMemoryBrowserByReport activity)
    	{
    		super(10);
    		
    		this.progressHelper = ProgressDialogReporter;
    		this.activity = activity;
    		
    		// Przycisk CANCEL

    		this.progressHelper.getDialog().getButton(DialogInterface.BUTTON_NEUTRAL)
    			.setOnClickListener(new View.OnClickListener() {
    		
    	    		@Override
    	    		public void onClick(View v) {
    	    			// Setting the flag makes isCancelled return true to the online client,
    	    			// requestStop ends the runner, and dismissing closes the dialog at once
    	    			// rather than after the read returns.
    	    			cancelled = true;
    	    			
    	    			LoadTask.this.requestStop();
    	    			LoadTask.this.progressHelper.getDialog().dismiss();
    	    		} 
    			});
    	}
    	
		@Override
		protected void doWork() {

    		// Routes the online client's progress messages into the dialog's stage text and
    		// exposes the cancel flag to it.
    		OnlineClient.ProgressListener progressListener = new OnlineClient.ProgressListener() {
				
				@Override
				public void reportProgress(String message) {
					LoadTask.this.progressHelper.setStageDescription(message);
				}
				
				@Override
				public boolean isCancelled() {
					return cancelled;
				}
			};

			try
			{
				// Both numbers are stored in the activity's fields rather than in locals, so
				// buildPrintLines later prints the range that was last loaded. toLong is given 1
				// for the start field and 0 for the end field as its second argument.
				startNumber = StringUtils.toLong(jpkStartEdit.getText().toString(), 1);
				endNumber = StringUtils.toLong(jpkEndEdit.getText().toString(), 0);

    			// Only an ONLINE connection is cast to OnlineClient and read by report range. Any
    			// other mode throws, which lands in the catch below, so result stays null.
    			if( fiscalDevice.getDriver() == FiscalPrinter.ConnectionMode.ONLINE)
    			{
    				OnlineClient printer = (OnlineClient)fiscalDevice;
    				result = printer.getProtectedMemoryDataByReport2( progressListener, startNumber,endNumber );
    			}
    			else
    				throw new FiscalException("Kasa nie wspiera odczytu");
			}
			catch(Exception e)
			{
				// Any failure, whether parsing, casting or reading, is shown to the operator and
				// closes the progress dialog, and execution then still continues to requestStop
				// below.
				AppContext.getAlertService().showInfoDialog(activity, getString(R.string.activity_fmb_error),
						e.getLocalizedMessage() );
	    		
				progressHelper.getDialog().dismiss();
			}
			
			this.requestStop();
		}
		
		@Override
        protected void onStop() {
			
			// The result is assigned even when it is null, so a failed load clears blocks and a
			// later print shows the no-data section.
			activity.blocks = result;
			progressHelper.release();
			
    		// Adapter changes belong on the UI thread, so the list refresh is posted there.
    		// applySelection does not use the null selection or the -1 duration.
    		runOnUiThread( new Runnable() {
				@Override
				public void run() {
					activity.applySelection(null, -1);
				}
			});    			
        }
    }	
	
	/**
	 * Blocks from the last load: null before any load and after a failed one. Read by both
	 * buildPrintLines and applySelection.
	 */
	private PrintBlock[] blocks;
	
	protected RecordAdapter		adapter = null;	//- adapter listy pozycji
	
	private EditText jpkStartEdit = null;
	private EditText jpkEndEdit = null;
	
	/**
	 * The range of the last load, as written by LoadTask. Both values stay 0 in the print header
	 * if nothing has been loaded yet.
	 */
	private long startNumber = 0;
	private long endNumber = 0;
	
	/**
	 * Both devices come from the application singleton when the activity object is constructed,
	 * before onCreate runs.
	 */
	private FiscalPrinter fiscalDevice = TAppAndroPos.getInstance().getFiscalMemory();
	private fiscal.printer2.FiscalPrinter printJob = TAppAndroPos.getInstance().getFiscalReceiptPrinter().getPrinter();
	
	// Przygotowuje strukturę PrintLine z dokumentami wybranego typu, danymi dla interfejsu
	// kopii wydruków z kasy oraz danymi wybranymi przez operatora
	private PrintLine[] buildPrintLines( boolean exportJPK )
	{
		// Lines are added in this order: bold two-line header, document type, range row, then
		// per-entry sections or a no-data notice, then the bold footer.
		List<PrintLine> lines = new ArrayList<PrintLine>();
		
		lines.add( new PrintLine("WYDRUK DANYCH Z PAM.", true, true));
		lines.add( new PrintLine("CHRONIONEJ", true, true));
		lines.add( new PrintLine("------------------------------------------", false, false));
		lines.add( exportJPK ?
				new PrintLine("Typ:                                   JPK", false, false) :
				new PrintLine("Typ:                         Kopia wydruku", false, false));
		
		String data = "";
		// Each half is filled to 21 characters, so the two values sit in two columns of one
		// printed row.
		data += StringUtils.pad("Od: " + Long.toString(startNumber), 21, 21, ' ');
		data += StringUtils.pad("Od: " + Long.toString(endNumber), 21, 21, ' ');
		lines.add( new PrintLine(data, false, false));
		
		if (blocks != null)
		{
			for(PrintBlock block : blocks)
				for(PrintEntry entry : block.entries)
				{						
					// Kinds 0x1C and 0x1d get no document header. Every other entry opens a new
					// section framed by separator lines.
					if (entry.kind != 0x1C && entry.kind != 0x1d)
					{
						//- nagłówkek
						
						lines.add( new PrintLine("------------------------------------------", false, false));

						String descr = "";
						
						// A kind outside this switch still prints the header, with an empty
						// description after the label.
						switch (entry.kind)
						{
						case(0x1):
							descr = getString(R.string.acty_protected_memory_browser_fiscalreport);
							break;
						case(0x2):
							descr = getString(R.string.acty_protected_memory_browser_receipt);
							break;
						case(0x4):
							descr = getString(R.string.acty_protected_memory_browser_receiptcanceled);
							break;
						case(0x8):
							descr = getString(R.string.acty_protected_memory_browser_invoice);
							break;
						case(0x10):
							descr = getString(R.string.acty_protected_memory_browser_invoicecanceled);
							break;
						case(0x20):
							descr = getString(R.string.acty_protected_memory_browser_dailyreport);
							break;
						case(0x40):
							descr = getString(R.string.acty_protected_memory_browser_nonfiscal);
							break;
						case(0x80):
							descr = getString(R.string.acty_protected_memory_browser_event);
							break;							
						}
						
						lines.add( new PrintLine("Dokument: " + descr, false, true));
						lines.add( new PrintLine("------------------------------------------", false, false));					
					}
					
					// -- zawartość
					
					if (exportJPK)
					{
						// In JPK mode the entry's raw content is printed for every entry except
						// the two kinds skipped above.
						if (entry.kind == 0x1C || entry.kind == 0x1d)
						{
							// pomijamy
						}
						else
							lines.add( new PrintLine(entry.content, false, false));
					}
					else
					{
						// In copy mode only 0x1C entries contribute content, each of their record
						// lines converted to a print command. Other entries print only their
						// header, and 0x1d entries print nothing in either mode.
						if (entry.kind == 0x1C)
							for(fiscal.PrintLine line : entry.getRecords().getEntries())
								lines.add(line.toPrintCommand());
					}
				}
		}
		else
		{
			// Reached when nothing has been loaded yet or the last load failed.
			lines.add( new PrintLine("------------------------------------------", false, false));
			lines.add( new PrintLine("Brak danych", false, true));		
			lines.add( new PrintLine("------------------------------------------", false, false));			
		}
		
		
		lines.add( new PrintLine("KONIEC WYDRUKU DANYCH", true, true));
		lines.add( new PrintLine("Z PAM. CHRONIONEJ", true, true));
		
		return lines.toArray(new PrintLine[0]);
	}
	
	/**
	 * Builds the lines on the calling UI thread, then prints them on a new thread behind a delayed
	 * progress dialog. The printer is given canContinue, which turns false once the dialog is
	 * dismissed.
	 */
	private void startPrint ( final boolean exportJPK )
    {
    	// Przygotowuje strukturę PrintLine z dokumentami wybranego typu, danymi dla interfejsu
    	// kopii wydruków z kasy oraz danymi wybranymi przez operatora
    	
    	final PrintLine[] lines = buildPrintLines( exportJPK );
    	
    	// Okno dialogowe postępu
        
        DelayedProgressDialog dlg = new DelayedProgressDialog(this);
        dlg.setTitle(R.string.app_progress_defaultMessage);
        dlg.setIndeterminate(true);
        dlg.setCancelable(false);
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.setButton(DialogInterface.BUTTON_NEUTRAL,
        		getString(R.string.activity_fmb_cancel), (DialogInterface.OnClickListener)null);
        dlg.showDelayed(this);
        
        // The reporter is final so the worker thread can update the stage text and release it in
        // finally.
        final ProgressDialogReporter reporter = new ProgressDialogReporter(dlg, this);
        
        new Thread(new Runnable() {
			
			@Override
			public void run() {
			
				try
				{
					fiscal.printer2.FiscalPrinter.Acceptable progressListener = new fiscal.printer2.FiscalPrinter.Acceptable(){

						@Override
						public boolean canContinue() {
							return reporter.getDialog().isShowing();
						}
					};
		        	
		        	// The neutral button is created with a null listener when the dialog is built,
		        	// and is wired here so that a click only dismisses the dialog, which in turn
		        	// signals cancellation through canContinue.
		        	reporter.getDialog().getButton(DialogInterface.BUTTON_NEUTRAL)
						.setOnClickListener(
							new View.OnClickListener() {
					    		
								@Override
								public void onClick(View v) {
									reporter.getDialog().dismiss();
								} 
					});

		        	reporter.setStageDescription(getString(R.string.activity_rep_progressGeneratingDoc));
		        	
					printJob.printNonFiscalItems(progressListener, lines);					
				}
				catch(Throwable e)
				{
					// Errors from either stage are reported against this activity; finally
					// releases the reporter whether printing succeeded, failed or was cancelled.
					AppContext.getAlertService().showExceptionRes(ActivityListProtectedMemoryBrowserByReport.this,
						R.string.tfiscalprinterdocument_print_error, e);					
				}
				finally
				{
					reporter.release();
				}
			}
		}).start();
    }
	
	/**
	 * Uses the same dialog setup as startPrint, but LoadTask's constructor wires the neutral
	 * button to cancel the read, so the dialog and reporter must exist before the task is built.
	 */
	private void loadList()
	{
		DelayedProgressDialog dlg = new DelayedProgressDialog(this);
        dlg.setTitle("Wczytywanie listy dokumentów");
        dlg.setIndeterminate(true);
        dlg.setCancelable(false);
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.setButton(DialogInterface.BUTTON_NEUTRAL,
            getString(R.string.activity_fmb_cancel), (DialogInterface.OnClickListener)null);
        dlg.showDelayed(this);
        
        ProgressDialogReporter reporter = new ProgressDialogReporter(dlg, this);
        
        LoadTask t = new LoadTask(reporter, this);
        new Thread(t).start();
	}
	
	/**
	 * Flattens all blocks into one list in block order, leaving out kinds 0x1C and 0x1d. For
	 * example, a block with entries of kinds 0x2, 0x1C and 0x2 shows two rows. If blocks is null,
	 * the current rows stay as they are.
	 */
	@Override
	protected void applySelection( SelectionResult r, int durationTime )
	{
        try
        {
        	if (blocks != null)
        	{
            	List<PrintEntry> entries = new ArrayList<PrintEntry>();
                
                for(PrintBlock block : blocks)
        			for(PrintEntry entry : block.entries)
        			{
        				if (entry.kind == 0x1C || entry.kind == 0x1d)
        					continue;
        				
        				entries.add(entry);
        			}
                
                adapter.setRecords(entries.toArray(new PrintEntry[0])); //- destroy and re-load list        		
        	}
        }
        catch (Exception ex)
        {
			AppContext.getAlertService().showError(this,
				getString(R.string.activity_fmb_error), ex.getMessage(), ex);
        }
	}

	@Override
	public ResourceType getType() {
		// No resource type is tied to this screen.
		return ResourceType.rt00_undefined;
	}
	
	// Obsługa zdarzeń formularza
	
    public void onBtnLoad(View view) {
    	// Each press starts a fresh dialog and load thread.
    	loadList();
	}
    
    public void onBtnPrintJPK(View view) {
    	// true prints each entry's raw content, while false prints copies rebuilt from the 0x1C
    	// records.
    	startPrint(true);
	}
    
    public void onBtnPrintCopy(View view) {
    	startPrint(false);
	}

	// Obsługa zdarzeń activity
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_protectedmemory_browser_by_report);

		jpkStartEdit = (EditText)findViewById(R.id.acty_pl_etJPKStart);
		jpkEndEdit = (EditText)findViewById(R.id.acty_pl_etJPKEnd);
				
		// adapter listy pozycji
		
        ListView listView = (ListView) findViewById(R.id.acty_pl_lvPositions);
        listView.setAdapter( adapter = new RecordAdapter(this, R.layout.rowlayout_list_protectedmemory_browser_line));
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        listView.setEmptyView(findViewById(android.R.id.empty));
        
        // The start field defaults to the first record.
        jpkStartEdit.setText("1");
        
        // Only an online device is asked for its fiscal memory state. The end field gets the last
        // record number plus one, so 41 becomes 42. A FiscalException is ignored and leaves the
        // end field as the layout set it.
        if (fiscalDevice.getDriver() == FiscalPrinter.ConnectionMode.ONLINE)
		{
	        AbstractFiscalPrinter printer = (OnlineClient) fiscalDevice;							    		
	    	DeviceStatus status;
			try {
				status = printer.getInfoFiscalMemory2();
				jpkEndEdit.setText(Long.toString(status.lastRecordNumber + 1));
			} catch (FiscalException e) {}
		}			 
	}

	// Zdarzenie klikniecia pozycji listy
	@Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		
		try
		{
			// The stamp shown in the row's ID column is passed on as the key for the record view.
			PrintEntry line = adapter.getItem(position);
			
			Intent intent = new Intent(this, ActivityListProtectedMemoryBrowserRecord.class);
			intent.putExtra("browserJPKID", line.stamp);
			startActivity(intent);
			
		}catch(Exception ex)
		{
			AppContext.getAlertService().showError(this,
					getString(R.string.alertUi_error),
					ex.getMessage(), ex);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning false leaves long clicks unconsumed; this screen adds no long-press action.
		return false;
	}
}

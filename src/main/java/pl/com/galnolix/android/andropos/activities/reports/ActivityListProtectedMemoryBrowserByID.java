/*
 * Lets a user pull records out of a fiscal device's protected memory by a JPK ID range and a set
 * of document-type filters, list them, open one in a detail screen, and print a summary on the
 * receipt printer. Loading starts at onBtnLoad: startLoad shows a progress dialog and runs
 * BrowserTask on a new thread. The task copies the inputs into the range and filter fields,
 * queries the OnlineClient, stores the records in documents, and then has applySelection refill
 * BrowserAdapter on the UI thread. Printing uses only documents and the fields saved by the last
 * load, not the current inputs.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.ResourceProvider;

import datetime.DateUtils;

import fiscal.FiscalException;
import fiscal.FiscalPrinter;
import fiscal.FiscalDataRecord;
import fiscal.OnlineClient;
import fiscal.SettingEntry;

import fiscal.printer2.PrintLine;

import fiscal.text.StoppableRunner;
import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.SelectionActivity;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import ui.progress.ProgressDialogReporter;

/**
 * Takes no listener interfaces of its own, so the item click and long-click roles that onCreate
 * registers with `this` come from SelectionActivity.
 */
public class ActivityListProtectedMemoryBrowserByID extends SelectionActivity
{
    /**
     * Background job for one load. The neutral button of the progress dialog can stop it, and
     * onStop passes its result back to the activity.
     */
    private class BrowserTask extends StoppableRunner {

        protected BrowserTask(final ProgressDialogReporter progressDialog,
                              ActivityListProtectedMemoryBrowserByID activity) {
            super(10);
            this.progressDialog = progressDialog;
            this.activity = activity;
            // Takes over the neutral button that startLoad registered with a null listener.
            // Pressing it raises the cancel flag, which the progress listener reports, asks the
            // runner to stop, and closes the dialog.
            progressDialog.getDialog().getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelled=true;
                    requestStop();
                    progressDialog.getDialog().dismiss();
                }
            });
        }

        /**
         * Stays null unless the device query returns. A failed or refused load therefore leaves
         * null for onStop to store.
         */
        FiscalDataRecord[] result;
        private final ProgressDialogReporter progressDialog;
        private String text = new String();
        private ActivityListProtectedMemoryBrowserByID activity;

        /**
         * Set from the dialog button on the UI thread and read through the progress listener while
         * the device query runs.
         */
        private boolean cancelled=false;
        @Override
        protected void doWork() {
            // Lets OnlineClient poll for cancellation and push status messages, which appear as
            // the stage text of the progress dialog.
            OnlineClient.ProgressListener progressListener = new OnlineClient.ProgressListener() {
                @Override
                public boolean isCancelled() {
                    return cancelled;
                }

                @Override
                public void reportProgress(String message) {
                    progressDialog.setStageDescription(message);
                }
            };

            try {
                // Pobierz przedział
                jpkStartId = StringUtils.toLong(jpkStartInput.getText().toString(), 1);
                jpkEndId = StringUtils.toLong(jpkEndInput.getText().toString(), 0);
                onlyIdz = idzBox.isChecked();

                // Each checked box adds one bit. For example, with only receipt and daily report
                // checked the mask is 2 | 0x20 = 0x22 (34), and with all eight checked it is 0xFF
                // (255), which buildPrintLines treats as "all".
                typeFilter = 0;
                if (fiscalReportBox.isChecked()) {
                    typeFilter |= 1;
                }
                if (receiptBox.isChecked()) {
                    typeFilter |= 2;
                }
                if (receiptCanceledBox.isChecked()) {
                    typeFilter |= 4;
                }
                if (invoiceBox.isChecked()) {
                    typeFilter |= 8;
                }
                if (invoiceCanceledBox.isChecked()) {
                    typeFilter |= 0x10;
                }
                if (dailyReportBox.isChecked()) {
                    typeFilter |= 0x20;
                }
                if (nonFiscalBox.isChecked()) {
                    typeFilter |= 0x40;
                }
                if (eventBox.isChecked()) {
                    typeFilter |= 0x80;
                }

                // Only an ONLINE device can be cast to OnlineClient below. Any other mode goes to
                // the catch block with a message and leaves result null.
                if (device.getDriver() != FiscalPrinter.ConnectionMode.ONLINE) {
                    throw new FiscalException("Kasa nie wspiera odczytu");
                }
                result = ((OnlineClient) device).getProtectedMemoryDataByDocument2(progressListener,jpkStartId, jpkEndId, onlyIdz, typeFilter,true,false);

            } catch (final Exception e) {
                // The error is shown and the dialog closed, but the method still goes on to
                // requestStop, so onStop still runs.
                AppContext.getAlertService().showInfoDialog(this.activity, ActivityListProtectedMemoryBrowserByID.this.getString(R.string.activity_fmb_error), e.getLocalizedMessage());
                progressDialog.getDialog().dismiss();
            }
            // Reached after both success and failure. It ends the run and leads to onStop.
            requestStop();
        }

        /**
         * Runs after doWork finishes or after a stop request from the dialog button.
         */
        @Override
        protected void onStop() {
            // Replaces the activity's records unconditionally. After a failure documents becomes
            // null, so a later print shows "Brak danych" even though the list keeps its old rows.
            activity.documents=result;
            progressDialog.release();
            // The adapter must be changed on the UI thread, so the refresh is posted there. The
            // null selection and -1 position only trigger applySelection's reload.
            ActivityListProtectedMemoryBrowserByID.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    BrowserTask.this.activity.applySelection(null, -1);
                }
            });
        }
    }

    /**
     * List adapter that shows one row per record with its JPK ID, formatted date and type label.
     */
    private class BrowserAdapter extends ArrayAdapter<FiscalDataRecord> {
        private final Context context;
        private final int layoutId;

        private BrowserAdapter(Context context, int layoutId) {
            super(context, layoutId);
            this.layoutId = layoutId;
            this.context = context;
        }

        /**
         * Replaces all content with the given records and notifies the list. The argument must not
         * be null, which is why applySelection checks documents first.
         */
        void setItems(FiscalDataRecord[] items) {
            clear();
            for (FiscalDataRecord x : items) {
                add(x);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated for each call, and the three text views are looked up in that
            // row.
            View rowView = inflater.inflate(layoutId, parent, false);
            TextView ivJPKId = (TextView) rowView.findViewById(R.id.row_tvJPKID);
            TextView tvDate = (TextView) rowView.findViewById(R.id.row_Date);
            TextView tvType = (TextView) rowView.findViewById(R.id.row_Type);

            FiscalDataRecord record = getItem(position);

            //ustaw wartosci komponentow
            ivJPKId.setText(Long.toString(record.timestamp));

            // The date comes from json.JPK.naglowek.dataJPK, parsed as an ISO timestamp with
            // milliseconds and a Z suffix and shown as yyyy-MM-dd HH:mm. If any key is missing or
            // parsing fails, the date view keeps its layout text.
            try {
                String dataJPK = record.json.getJSONObject("JPK").getJSONObject("naglowek").getString("dataJPK");
                tvDate.setText(DateUtils.parse("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", dataJPK).format("yyyy-MM-dd HH:mm"));
            } catch (Exception e) {
                // Nie ma daty...
            }


            // The type bit in record.number maps to the same labels as the filter boxes. A value
            // that is not a single known bit leaves the type view unchanged.
            switch (record.number) {
                case 1: {
                    tvType.setText(getString(R.string.acty_protected_memory_browser_fiscalreport));
                    break;
                }
                case 2: {
                    tvType.setText(getString(R.string.acty_protected_memory_browser_receipt));
                    break;
                }
                case 4: {
                    tvType.setText(getString(R.string.acty_protected_memory_browser_receiptcanceled));
                    break;
                }
                case 8: {
                    tvType.setText(getString(R.string.acty_protected_memory_browser_invoice));
                    break;
                }
                case 16: {
                    tvType.setText(getString(R.string.acty_protected_memory_browser_invoicecanceled));
                    break;
                }
                case 32: {
                    tvType.setText(getString(R.string.acty_protected_memory_browser_dailyreport));
                    break;
                }
                case 64: {
                    tvType.setText(getString(R.string.acty_protected_memory_browser_nonfiscal));
                    break;
                }
                case 128: {
                    tvType.setText(getString(R.string.acty_protected_memory_browser_event));
                    break;
                }
                default: {
                    break;
                }
            }

            return rowView;
        }
    }

    /**
     * Created in onCreate. The list view and the load path both depend on it being set.
     */
    protected BrowserAdapter adapter = null;

    private SlidingDrawer drawer = null;

    private EditText jpkStartInput = null;
    private EditText jpkEndInput = null;
    private CheckBox fiscalReportBox = null;
    private CheckBox receiptBox = null;
    private CheckBox receiptCanceledBox = null;
    private CheckBox invoiceBox = null;
    private CheckBox invoiceCanceledBox = null;
    private CheckBox dailyReportBox = null;
    private CheckBox nonFiscalBox = null;
    private CheckBox eventBox = null;
    private CheckBox idzBox = null;

    private long jpkStartId=0;
    private long jpkEndId=0;
    private boolean onlyIdz=false;
    // Maska bitowa typów dokumentów (1..0x80)
    private int typeFilter = 512;
    /**
     * Taken from the application singleton when the activity is built. It is used for loading, and
     * only its ONLINE mode is supported.
     */
    private FiscalPrinter device = TAppAndroPos.getInstance().getFiscalMemory();

    /**
     * A separate output device, used only by startPrint to print the summary lines.
     */
    private fiscal.printer2.FiscalPrinter printer = TAppAndroPos.getInstance().getFiscalReceiptPrinter().getPrinter();

    /**
     * Written by BrowserTask.onStop on the worker thread and read by applySelection and
     * buildPrintLines. It is null until the first load ends and after any failed one.
     */
    private FiscalDataRecord[] documents;

    /**
     * Builds the full printout: a header, the type (JPK or copy), the saved range, the filter, the
     * IDZ flag, then one block per record, and a closing banner. With jpk set, each block prints
     * the record body. Otherwise it prints the status entries of the record's previous entry.
     */
    private PrintLine[] buildPrintLines(boolean jpk){
        List<PrintLine> commands = new ArrayList<PrintLine>();

        commands.add(new PrintLine("WYDRUK DANYCH Z PAM.", true, true));
        commands.add(new PrintLine("CHRONIONEJ", true, true));
        commands.add(new PrintLine("------------------------------------------", false, false));
        if(jpk)
            commands.add(new PrintLine("Typ:                                   JPK", false, false));
        else
            commands.add(new PrintLine("Typ:                         Kopia wydruku", false, false));
        commands.add(new PrintLine("Zakres:                      według JPK ID", false, false));
        String rangeLine = new String();
        // The "Od" and "Do" halves each go through pad with 21 and 21 and are joined into one
        // line. Before any load both values are 0.
        rangeLine = rangeLine + StringUtils.pad("Od: "+Long.toString(jpkStartId), 21, 21, ' ');
        rangeLine = rangeLine + StringUtils.pad("Do: "+Long.toString(jpkEndId), 21, 21, ' ');
        commands.add(new PrintLine(rangeLine, false, false));
        // A mask of exactly 255 means all eight boxes were checked. Any other mask prints one line
        // for each set bit, so a mask of 0x22 gives "paragon" and "raport dobowy".
        if(typeFilter==255)
            commands.add(new PrintLine("Filtr:                           wszystkie", false, false));
        else{
            commands.add(new PrintLine("Filtr:                                    ", false, false));
            if ((typeFilter & 1) != 0)
                commands.add(new PrintLine("                           raport fiskalny", false, false));
            if ((typeFilter & 2) != 0)
                commands.add(new PrintLine("                                   paragon", false, false));
            if ((typeFilter & 4) != 0)
                commands.add(new PrintLine("                         paragon anulowany", false, false));
            if ((typeFilter & 8) != 0)
                commands.add(new PrintLine("                                   faktura", false, false));
            if ((typeFilter & 0x10) != 0)
                commands.add(new PrintLine("                         faktura anulowana", false, false));
            if ((typeFilter & 0x20) != 0)
                commands.add(new PrintLine("                             raport dobowy", false, false));
            if ((typeFilter & 0x40) != 0)
                commands.add(new PrintLine("                        wydruk niefiskalny", false, false));
            if ((typeFilter & 0x80) != 0)
                commands.add(new PrintLine("                                 zdarzenie", false, false));
        }
        if(onlyIdz)
            commands.add(new PrintLine("Tylko zawierające IDZ:                 tak", false, false));
        else
            commands.add(new PrintLine("Tylko zawierające IDZ:                 nie", false, false));

        // A non-null but empty array prints only the header and footer, with no "Brak danych"
        // block.
        if(documents != null) {
            for (FiscalDataRecord document : documents) {
                commands.add(new PrintLine("------------------------------------------", false, false));

                String documentName = "";

                // A number outside the eight known bits leaves documentName empty, so the line
                // reads just "Dokument: ".
                switch (document.number) {
                    case 1:
                        documentName = getString(R.string.acty_protected_memory_browser_fiscalreport);
                        break;
                    case 2:
                        documentName = getString(R.string.acty_protected_memory_browser_receipt);
                        break;
                    case 4:
                        documentName = getString(R.string.acty_protected_memory_browser_receiptcanceled);
                        break;
                    case 8:
                        documentName = getString(R.string.acty_protected_memory_browser_invoice);
                        break;
                    case 16:
                        documentName = getString(R.string.acty_protected_memory_browser_invoicecanceled);
                        break;
                    case 32:
                        documentName = getString(R.string.acty_protected_memory_browser_dailyreport);
                        break;
                    case 64:
                        documentName = getString(R.string.acty_protected_memory_browser_nonfiscal);
                        break;
                    case 128:
                        documentName = getString(R.string.acty_protected_memory_browser_event);
                        break;
                }
                commands.add(new PrintLine("Dokument: "+documentName, false, true));
                commands.add(new PrintLine("------------------------------------------", false, false));
                // In copy mode a record with no previous entry or no status prints only its
                // heading.
                if(jpk)
                    commands.add(new PrintLine(document.body, false, false));
                else if (document.previous != null && document.previous.status != null) {
                    for (fiscal.PrintLine line : document.previous.status.getEntries()) {
                        commands.add(line.toPrintCommand());
                    }
                }
            }
        }else{
            // Reached when nothing has been loaded yet or the last load failed.
            commands.add(new PrintLine("------------------------------------------", false, false));
            commands.add(new PrintLine("Brak danych", false, true));
            commands.add(new PrintLine("------------------------------------------", false, false));
        }

        commands.add(new PrintLine("KONIEC WYDRUKU DANYCH", true, true));
        commands.add(new PrintLine("Z PAM. CHRONIONEJ", true, true));

        // Copies the list into a PrintLine array for printNonFiscalItems.
        return commands.toArray(new PrintLine[0]);
    }

    /**
     * Prints in the background so the UI thread is not blocked while the printer works. The print
     * button chosen decides whether record bodies or copied status lines are printed.
     */
    private void startPrint(boolean jpk){
        // The lines are built on the UI thread before the worker starts, so they reflect documents
        // at the moment of the click.
        final PrintLine[] lines = buildPrintLines(jpk);

        final DelayedProgressDialog dialog = new DelayedProgressDialog(this);
        dialog.setTitle(R.string.app_progress_defaultMessage);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Registered with a null listener so the button exists. The worker then attaches its own
        // click handler, which closes the dialog instead.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.activity_fmb_cancel), (DialogInterface.OnClickListener) null);
        dialog.showDelayed(this);

        final ProgressDialogReporter reporter = new ProgressDialogReporter(dialog, this);

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    reporter.getDialog().getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reporter.getDialog().dismiss();
                        }
                    });

                    // The printer checks whether it may continue. Closing the dialog with the
                    // button is the only way shown here to make that check fail.
                    fiscal.printer2.FiscalPrinter.Acceptable acceptor = new fiscal.printer2.FiscalPrinter.Acceptable() {
                        @Override
                        public boolean canContinue() {
                            return reporter.getDialog().isShowing();
                        }
                    };

                    reporter.setStageDescription(getString(R.string.activity_rep_progressGeneratingDoc));
                    printer.printNonFiscalItems(acceptor, lines);
                }catch (Throwable throwable) {
                    // Catches Throwable, so printer errors and runtime failures both reach the
                    // user as an alert instead of ending the thread silently.
                    AppContext.getAlertService().showError(ActivityListProtectedMemoryBrowserByID.this, R.string.tfiscalprinterdocument_print_error, throwable);
                } finally {
                    // Releases the reporter on every path, including after an error.
                    reporter.release();
                }
            }
        });
        thread.start();
    }

    /**
     * Each press starts a new dialog, reporter and thread. Nothing here stops a second load from
     * running while the first one is still going.
     */
    private void startLoad(){

        final DelayedProgressDialog dialog = new DelayedProgressDialog(this);
        dialog.setTitle("Wczytywanie listy dokumentów");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.activity_fmb_cancel), (DialogInterface.OnClickListener) null);
        dialog.showDelayed(this);

        final ProgressDialogReporter reporter = new ProgressDialogReporter(dialog, this);

        BrowserTask task = new BrowserTask(reporter,this);

        // BrowserTask is a Runnable through StoppableRunner, so a plain Thread can run it.
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Used here only to reload the list after a load. The selection and position arguments are
     * ignored.
     */
    @Override
    protected void applySelection(SelectionActivity.SelectionResult selection, int position) {
        try {

            // When documents is null the list keeps its old rows rather than being cleared.
            if (documents != null)
                adapter.setItems( documents );

        } catch (final Exception e) {
            AppContext.getAlertService().showException(this, getString(R.string.activity_fmb_error), e.getMessage(), e);
        }
    }

    /**
     * This screen does not map to a specific resource type.
     */
    @Override
    public ResourceProvider.ResourceType getType() {
        return ResourceProvider.ResourceType.rt00_undefined;
    }

    public void onBtnLoad(View v) {
        startLoad();
    }

    public void onBtnPrintCopy(View v) {
        startPrint(false);
    }
    public void onBtnPrintJPK(View v) {
        startPrint(true);
    }

    /**
     * The drawer reference is null only if the layout has no view with that id.
     */
    public void onCloseSlidingDrawer(View v) {
        if (drawer != null)
            drawer.animateClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_protectedmemory_browser_by_id);


        drawer = (SlidingDrawer) findViewById(R.id.acty_pl_slider);

        jpkStartInput = (EditText) findViewById(R.id.acty_pl_etJPKStart);
        jpkEndInput = (EditText) findViewById(R.id.acty_pl_etJPKEnd);
        fiscalReportBox = (CheckBox) findViewById(R.id.acty_cbFiscalReport);
        receiptBox = (CheckBox) findViewById(R.id.acty_cbReceipt);
        receiptCanceledBox = (CheckBox) findViewById(R.id.acty_cbReceiptCanceled);
        invoiceBox = (CheckBox) findViewById(R.id.acty_cbInvoice);
        invoiceCanceledBox = (CheckBox) findViewById(R.id.acty_cbInvoiceCanceled);
        dailyReportBox = (CheckBox) findViewById(R.id.acty_cbDailyReport);
        nonFiscalBox = (CheckBox) findViewById(R.id.acty_cbNonFiscal);
        eventBox = (CheckBox) findViewById(R.id.acty_cbEvent);
        idzBox = (CheckBox) findViewById(R.id.acty_cbIDZ);

        ListView list = (ListView) findViewById(R.id.acty_pl_lvPositions);
        adapter = new BrowserAdapter(this,R.layout.rowlayout_list_protectedmemory_browser_line);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        list.setEmptyView(findViewById(android.R.id.empty));

        // Defaults are a start ID of 1, all eight type filters on, and the IDZ-only filter off.
        jpkStartInput.setText("1");

        fiscalReportBox.setChecked(true);
        receiptBox.setChecked(true);
        receiptCanceledBox.setChecked(true);
        invoiceBox.setChecked(true);
        invoiceCanceledBox.setChecked(true);
        dailyReportBox.setChecked(true);
        nonFiscalBox.setChecked(true);
        eventBox.setChecked(true);
        idzBox.setChecked(false);

        // Odczytaj info o pamieci
        if (device.getDriver() == FiscalPrinter.ConnectionMode.ONLINE) {
            // Reading memory info needs the ONLINE client. In other modes the end field stays
            // empty.
            OnlineClient client = (OnlineClient) device;
            SettingEntry entry=null;
            try {
                entry=client.getProtectedMemoryInfo2();
                // Prefills the end of the range with the timestamp from the memory info. If a
                // FiscalException occurs, it is ignored and the field stays empty.
                jpkEndInput.setText(Long.toString(entry.timestamp));
            } catch (FiscalException e) {
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            // A failed lookup or activity start is caught and shown as an alert.
            FiscalDataRecord record = adapter.getItem(i);

            Intent activityIntent = new Intent(this, ActivityListProtectedMemoryBrowserRecord.class);
            // The detail screen receives the record's timestamp under the key browserJPKID, the
            // same value shown in the JPK ID column.
            activityIntent.putExtra("browserJPKID", record.timestamp);
            startActivity(activityIntent);
     } catch (Exception e) {
            AppContext.getAlertService().showException(this, getString(R.string.alertUi_error), e.getMessage(), e);
        }
}

    /**
     * Returns false, so a long press is not consumed and has no effect here.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        return false;
    }
}

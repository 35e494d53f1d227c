/*
 * Shows a dialog that prints an electronic-copy report on the fiscal printer from one of three
 * sources: card, cache memory or the last print. onCreateDialog binds the widgets and hides the
 * ones a source does not use. For card and memory it also attaches spinner listeners that switch
 * fields and pre-fill the number and date range read from the device. On OK, printReport turns the
 * choices into the arguments of one BasicClient report request. startPrinting then runs PrintTask
 * on a new thread, which commits the job, dismisses this dialog and closes the printer connection.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;

import fiscal.BasicClient;
import fiscal.DataSelector;
import fiscal.FiscalException;
import fiscal.FiscalMemoryType;
import fiscal.FiscalPrinter;
import fiscal.ReportType;
import fiscal.StatusResponse;
import fiscal.text.StoppableRunner;

import ui.progress.ProgressDialogReporter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class EcopyReportDialog extends MemDialogBase {
    /**
     * The source decides which widgets are shown, which memory type and range selector are sent,
     * and whether a device ID is read. LAST sends no range and uses cache memory.
     */
    public enum ReportSource {CARD, MEMORY, LAST}
    private ReportSource reportSource;
    private Activity hostActivity;
    /**
     * All widget references are filled in onCreateDialog, so every method that reads them must run
     * after it.
     */
    private EditText deviceIdInput;
    private Spinner printTypeSpinner;
    private Spinner printRangeSpinner;
    private DatePicker dateFromPicker;
    private DatePicker dateToPicker;
    private EditText numberFromInput;
    private EditText numberToInput;
    private EditText productNameInput;
    private Spinner vatRateSpinner;
    private TextView deviceIdLabel;
    private TextView printTypeLabel;
    private TextView printRangeLabel;
    private TextView dateFromLabel;
    private TextView dateToLabel;
    private TextView numberFromLabel;
    private TextView numberToLabel;
    private TextView productNameLabel;
    private TextView vatRateLabel;

    /**
     * Only stores the arguments; the widgets do not exist until onCreateDialog. The activity hosts
     * the alerts and the progress dialog.
     */
    public EcopyReportDialog(Activity activity, ReportSource reportSource) {
        this.reportSource = reportSource;
        this.hostActivity = activity;
    }

    @SuppressLint("SimpleDateFormat")
    private void printReport() {
        try {
            int nRange = printRangeSpinner.getSelectedItemPosition();
            int nType = printTypeSpinner.getSelectedItemPosition();

            // ustalenie zakresu dokumentów
            DataSelector rangeType = DataSelector.LAST_PRINT;
            if (reportSource == ReportSource.CARD || reportSource == ReportSource.MEMORY) {
                // Range position 0 means a date range and any other position a number range.
                // Positions above 1 also get NUMBER, with the fixed span set further down.
                rangeType = nRange == 0 ? DataSelector.DATE : DataSelector.NUMBER;
            }

            // ustalanie rodzaju wydruków
            ReportType reportType = ReportType.ALL;
            // Type positions 0 to 3 map to specific document kinds and any other position leaves
            // ALL. PrintTypeListener repeats this mapping, so the two must change together.
            if (nType == 0) reportType = ReportType.RECEIPTS;
            else if (nType == 1) reportType = ReportType.DAILY_REPORTS;
            else if (nType == 2) reportType = ReportType.NON_FISCAL_PRINTS;
            else if (nType == 3) reportType = ReportType.INVOICE;

            // wybór źródła danych
            FiscalMemoryType memoryType = FiscalMemoryType.CACHE_MEMORY;
            // CARD reads the electronic copy; MEMORY and LAST read cache memory.
            if (reportSource == ReportSource.CARD) {
                memoryType = FiscalMemoryType.ELECTRONIC_COPY;
            }

            // ID urządzenia
            String IDDevice = "";
            if (reportSource == ReportSource.CARD) {
                // The ID is pre-filled in onCreateDialog but can be edited before OK; other
                // sources send an empty ID.
                IDDevice = deviceIdInput.getText().toString();
            }

            // zakres dat lub numerów
            String dateFrom = "";
            String dateTo = "";
            // dateFrom and dateTo carry either formatted dates or plain numbers, depending on the
            // range position. Both stay empty for LAST.
            if (reportSource == ReportSource.CARD || reportSource == ReportSource.MEMORY) {
                if (nRange == 0) {
                    // DatePicker and Calendar both use zero-based months, so no adjustment is
                    // needed. For example, day 5 with month index 0 formats as 05-01 followed by
                    // the four-digit year.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

                    int year = dateFromPicker.getYear();
                    int month = dateFromPicker.getMonth();
                    int day = dateFromPicker.getDayOfMonth();
                    // A fresh Calendar keeps the current time of day, but only the dd-MM-yyyy part
                    // reaches the string.
                    Calendar cal = Calendar.getInstance();
                    cal.set(year, month, day);
                    dateFrom = sdf.format(cal.getTime());

                    year = dateToPicker.getYear();
                    month = dateToPicker.getMonth();
                    day = dateToPicker.getDayOfMonth();
                    cal = Calendar.getInstance();
                    cal.set(year, month, day);
                    dateTo = sdf.format(cal.getTime());
                } else if (nRange == 1) {
                    // Numbers are sent as typed, with no parsing here. They may hold the range
                    // that PrintTypeListener pre-filled.
                    dateFrom = numberFromInput.getText().toString();
                    dateTo = numberToInput.getText().toString();
                } else {
                    // Range positions above 1 send a fixed wide number span.
                    dateFrom = "1";
                    dateTo = "10000000";
                }
            }

            // nazwa towaru oraz stawka VAT
            String productName = productNameInput.getText().toString();
            String vatRate = vatRateSpinner.getSelectedItem().toString();
            // matches needs the whole item to end in an uppercase letter. An item ending in "A" is
            // kept, while one ending in a digit or "%" becomes an empty string.
            if (!vatRate.matches(".*[A-Z]")) {
                vatRate = "";
            }

            // instrukcja drukowania
            FiscalPrinter device = TAppAndroPos.getInstance().getFiscalMemory();
            // Only the BASIC connection mode is handled; any other mode throws and ends in the
            // catch below.
            if (device.getDriver() == FiscalPrinter.ConnectionMode.BASIC) {
                BasicClient basicClient = (BasicClient)device;

                // wydruk raportu
                basicClient.getEcopyReport(rangeType, reportType, memoryType,
                        IDDevice, dateFrom, dateTo, productName, vatRate);

                // Printing continues on a background thread, where PrintTask calls commit on the
                // printer.
                startPrinting();
            } else {
                throw new FiscalException("Kasa nie wspiera odczytu");
            }

        } catch (Exception ex) {
            // After a failure the dialog is closed, so the user must reopen it to try again.
            AppContext.getAlertService().showError(hostActivity,
                                               getString(R.string.acty_ecopy_report_error), ex.getMessage());
            getDialog().dismiss();
        }
    }

    /**
     * Shows a spinner dialog that back and outside touches cannot cancel, then starts PrintTask on
     * a plain thread. The neutral button is added with a null listener so that it exists for
     * PrintTask to attach its own abort handler.
     */
    private void startPrinting() {
        DelayedProgressDialog progressDialog = new DelayedProgressDialog(hostActivity);
        progressDialog.setTitle("Drukowanie raportu");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Przerwij", (DialogInterface.OnClickListener) null);
        progressDialog.showDelayed(hostActivity);

        // The reporter wraps the dialog so the worker thread can update its text and release it.
        ProgressDialogReporter progressDialogReporter = new ProgressDialogReporter(progressDialog, hostActivity);
        PrintTask printTask = new PrintTask(progressDialogReporter, hostActivity, this);
        Thread printThread = new Thread(printTask);
        printThread.start();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The lookups below read contentView only after the base call has built the dialog.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        deviceIdInput = contentView.findViewById(R.id.et_IDDevice);
        printTypeSpinner = contentView.findViewById(R.id.s_printType);
        printRangeSpinner = contentView.findViewById(R.id.s_printRange);
        dateFromPicker = contentView.findViewById(R.id.dp_dateFrom);
        dateToPicker = contentView.findViewById(R.id.dp_dateTo);
        numberFromInput = contentView.findViewById(R.id.et_noFrom);
        numberToInput = contentView.findViewById(R.id.et_noTo);
        productNameInput = contentView.findViewById(R.id.et_productname);
        vatRateSpinner = contentView.findViewById(R.id.s_vatRate);
        deviceIdLabel = contentView.findViewById(R.id.tv_IDDevice);
        printTypeLabel = contentView.findViewById(R.id.tv_printType);
        printRangeLabel = contentView.findViewById(R.id.tv_printRange);
        dateFromLabel = contentView.findViewById(R.id.tv_rangeDateFrom);
        dateToLabel = contentView.findViewById(R.id.tv_rangeDateTo);
        numberFromLabel = contentView.findViewById(R.id.tv_rangeNoFrom);
        numberToLabel = contentView.findViewById(R.id.tv_rangeNoTo);
        productNameLabel = contentView.findViewById(R.id.tv_productName);
        vatRateLabel = contentView.findViewById(R.id.tv_vatRate);

        // Each source hides what it does not use: CARD keeps device ID, type and range; MEMORY
        // keeps type and range; LAST keeps only the type spinner and its label.
        if (reportSource == ReportSource.CARD) {
            dateFromPicker.setVisibility(View.GONE);
            dateToPicker.setVisibility(View.GONE);
            dateFromLabel.setVisibility(View.GONE);
            dateToLabel.setVisibility(View.GONE);

            numberFromInput.setVisibility(View.GONE);
            numberToInput.setVisibility(View.GONE);
            numberFromLabel.setVisibility(View.GONE);
            numberToLabel.setVisibility(View.GONE);

            productNameLabel.setVisibility(View.GONE);
            productNameInput.setVisibility(View.GONE);
            vatRateLabel.setVisibility(View.GONE);
            vatRateSpinner.setVisibility(View.GONE);

            // Listeners are attached before selecting position 0, so the listener code decides
            // which fields are visible and pre-fills the ranges. LAST gets no listeners, so its
            // layout stays as set here.
            printTypeSpinner.setOnItemSelectedListener(new PrintTypeListener(this));
            printTypeSpinner.setSelection(0);
            printRangeSpinner.setOnItemSelectedListener(new PrintRangeListener(this));
            printRangeSpinner.setSelection(0);

        } else if (reportSource == ReportSource.MEMORY) {
            deviceIdInput.setVisibility(View.GONE);
            deviceIdLabel.setVisibility(View.GONE);

            dateFromPicker.setVisibility(View.GONE);
            dateToPicker.setVisibility(View.GONE);
            dateFromLabel.setVisibility(View.GONE);
            dateToLabel.setVisibility(View.GONE);

            numberFromInput.setVisibility(View.GONE);
            numberToInput.setVisibility(View.GONE);
            numberFromLabel.setVisibility(View.GONE);
            numberToLabel.setVisibility(View.GONE);

            productNameLabel.setVisibility(View.GONE);
            productNameInput.setVisibility(View.GONE);
            vatRateLabel.setVisibility(View.GONE);
            vatRateSpinner.setVisibility(View.GONE);

            printTypeSpinner.setOnItemSelectedListener(new PrintTypeListener(this));
            printTypeSpinner.setSelection(0);
            printRangeSpinner.setOnItemSelectedListener(new PrintRangeListener(this));
            printRangeSpinner.setSelection(0);

        }else {
            deviceIdInput.setVisibility(View.GONE);
            deviceIdLabel.setVisibility(View.GONE);
            printRangeSpinner.setVisibility(View.GONE);
            printRangeLabel.setVisibility(View.GONE);

            dateFromPicker.setVisibility(View.GONE);
            dateToPicker.setVisibility(View.GONE);
            dateFromLabel.setVisibility(View.GONE);
            dateToLabel.setVisibility(View.GONE);

            numberFromInput.setVisibility(View.GONE);
            numberToInput.setVisibility(View.GONE);
            numberFromLabel.setVisibility(View.GONE);
            numberToLabel.setVisibility(View.GONE);

            productNameLabel.setVisibility(View.GONE);
            productNameInput.setVisibility(View.GONE);
            vatRateLabel.setVisibility(View.GONE);
            vatRateSpinner.setVisibility(View.GONE);
        }

        // Focus starts on the type label rather than on an input field.
        printTypeLabel.setFocusableInTouchMode(true);
        printTypeLabel.requestFocus();

        // odczyt danych z pamięci kasy
        if (reportSource == ReportSource.CARD) {
            try {
                // The ID comes from the fiscal memory info's index. If reading it fails, an alert
                // is shown only while the fragment is attached to an activity, and the field keeps
                // its layout content.
                deviceIdInput.setText(TAppAndroPos.getInstance().getFiscalMemory().getInfoFiscalMemory2().index);

            } catch (FiscalException ex) {
                if (this.getActivity() != null) {
                    AppContext.getAlertService().showExceptionRes(this.getActivity(),
                            R.string.acty_ecopy_report_error_getID, ex);
                }
            }
        }

        return dialog;
    }

    @Override
    protected int getLayoutId() {
        return R.attr.alt_dialog_mem_ecopyreport;
    }

    @Override
    protected String getTitle() {
        // CARD and MEMORY have their own titles; any other source gets the last-print title.
        return getString(reportSource == ReportSource.CARD ? R.string.lt_ecopy_report_card :
                reportSource == ReportSource.MEMORY ? R.string.lt_ecopy_report_memory : R.string.lt_ecopy_report_last);
    }

    @Override
    protected void onOk() {
        printReport();
    }



    /**
     * Runs on each type selection. Position 0 shows the product name and VAT fields, other
     * positions hide them. For CARD and MEMORY it then asks the device for the available range of
     * that document type and pre-fills the number and date fields. reportSource is read from the
     * enclosing dialog, which is the same object as owner.
     */
    class PrintTypeListener implements AdapterView.OnItemSelectedListener {
        private EcopyReportDialog owner;

        PrintTypeListener(EcopyReportDialog owner) {
            this.owner = owner;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            if (position == 0) {
                owner.productNameLabel.setVisibility(View.VISIBLE);
                owner.productNameInput.setVisibility(View.VISIBLE);
                owner.vatRateLabel.setVisibility(View.VISIBLE);
                owner.vatRateSpinner.setVisibility(View.VISIBLE);
            } else {
                owner.productNameLabel.setVisibility(View.GONE);
                owner.productNameInput.setVisibility(View.GONE);
                owner.vatRateLabel.setVisibility(View.GONE);
                owner.vatRateSpinner.setVisibility(View.GONE);
            }

            if (reportSource == ReportSource.CARD || reportSource == ReportSource.MEMORY) {
                ReportType reportType = ReportType.ALL;
                if (position == 0) reportType = ReportType.RECEIPTS;
                else if (position == 1) reportType = ReportType.DAILY_REPORTS;
                else if (position == 2) reportType = ReportType.NON_FISCAL_PRINTS;
                else if (position == 3) reportType = ReportType.INVOICE;
                else return;

                StatusResponse response;
                try {
                    FiscalPrinter fp = TAppAndroPos.getInstance().getFiscalMemory();
                    if (fp.getDriver() == FiscalPrinter.ConnectionMode.BASIC) {
                        BasicClient basicClient = (BasicClient)fp;
                        // The first argument is 1 for CARD and 0 otherwise, which mirrors the
                        // CARD/other split for the memory type in printReport.
                        response = basicClient.getEcopyRange(reportSource == ReportSource.CARD ? 1 : 0, reportType);
                    } else {
                        throw new FiscalException("Kasa nie wspiera odczytu");
                    }
                } catch (FiscalException ex) {
                    AppContext.getAlertService().showExceptionRes(getActivity(),
                            R.string.acty_ecopy_report_error_getRange, ex);
                    return;
                }

                // The response's code and subCode carry the first and last document number. If
                // either is zero, both number fields are cleared.
                int from = response.code;
                int to = response.subCode;

                if (from != 0 && to != 0) {
                    owner.numberFromInput.setText(Integer.toString(from));
                    owner.numberToInput.setText(Integer.toString(to));
                } else {
                    owner.numberFromInput.setText(new String());
                    owner.numberToInput.setText(new String());
                }

                String dateFrom = response.message;
                String dateTo = response.detail;

                // Dates arrive as yyyyMMdd strings. For example, substring(4,6) "03" becomes month
                // index 2, because DatePicker months are zero-based. Any other length sets both
                // pickers to today.
                if (dateFrom.length() == 8 && dateTo.length() == 8) {
                    int year = Integer.parseInt(dateFrom.substring(0, 4));
                    int month = Integer.parseInt(dateFrom.substring(4, 6));
                    int day = Integer.parseInt(dateFrom.substring(6, 8));
                    owner.dateFromPicker.updateDate(year, month - 1, day);

                    year = Integer.parseInt(dateTo.substring(0, 4));
                    month = Integer.parseInt(dateTo.substring(4, 6));
                    day = Integer.parseInt(dateTo.substring(6, 8));
                    owner.dateToPicker.updateDate(year, month - 1, day);
                } else {
                    Calendar cal = Calendar.getInstance();
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    owner.dateFromPicker.updateDate(year, month, day);
                    owner.dateToPicker.updateDate(year, month, day);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }

    /**
     * Position 0 shows the date pickers, position 1 the number inputs, and any other position
     * hides both. This matches how printReport fills dateFrom and dateTo for each position.
     */
    class PrintRangeListener implements AdapterView.OnItemSelectedListener {
        private EcopyReportDialog owner;

        PrintRangeListener(EcopyReportDialog owner) {
            this.owner = owner;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            if (position == 0) {
                owner.dateFromPicker.setVisibility(View.VISIBLE);
                owner.dateToPicker.setVisibility(View.VISIBLE);
                owner.dateFromLabel.setVisibility(View.VISIBLE);
                owner.dateToLabel.setVisibility(View.VISIBLE);
                owner.numberFromInput.setVisibility(View.GONE);
                owner.numberToInput.setVisibility(View.GONE);
                owner.numberFromLabel.setVisibility(View.GONE);
                owner.numberToLabel.setVisibility(View.GONE);
            } else if (position == 1) {
                owner.dateFromPicker.setVisibility(View.GONE);
                owner.dateToPicker.setVisibility(View.GONE);
                owner.dateFromLabel.setVisibility(View.GONE);
                owner.dateToLabel.setVisibility(View.GONE);
                owner.numberFromInput.setVisibility(View.VISIBLE);
                owner.numberToInput.setVisibility(View.VISIBLE);
                owner.numberFromLabel.setVisibility(View.VISIBLE);
                owner.numberToLabel.setVisibility(View.VISIBLE);
            } else {
                owner.dateFromPicker.setVisibility(View.GONE);
                owner.dateToPicker.setVisibility(View.GONE);
                owner.dateFromLabel.setVisibility(View.GONE);
                owner.dateToLabel.setVisibility(View.GONE);
                owner.numberFromInput.setVisibility(View.GONE);
                owner.numberToInput.setVisibility(View.GONE);
                owner.numberFromLabel.setVisibility(View.GONE);
                owner.numberToLabel.setVisibility(View.GONE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }

    /**
     * Commits the print job on a background thread. Each doWork call animates the stage text and
     * calls commit, and onStop cleans up. running stays true until commit returns or throws a
     * FiscalException, which lets onStop tell an abort from a finished job.
     */
    private class PrintTask extends StoppableRunner {
        private final ProgressDialogReporter progress;
        private Activity hostActivity;
        private String dots = new String();
        private boolean running = true;
        private EcopyReportDialog owner;

        protected PrintTask(ProgressDialogReporter progress, Activity hostActivity, EcopyReportDialog owner) {
            super(1000);
            this.progress = progress;
            this.hostActivity = hostActivity;
            this.owner = owner;

            // Obsługa przycisku Przerwij
            Button abortButton = progress.getDialog().getButton(ProgressDialog.BUTTON_NEUTRAL);
            abortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestStop();
                    progress.getDialog().dismiss();
                }
            });
        }

        @Override
        protected void doWork() {
            // The suffix cycles through zero to three dots. Once the fourth dot is added the
            // length reaches 4 and it resets, giving "", ".", "..", "...", "" and so on.
            String message = String.format("trwa drukowanie %s", dots);
            progress.setStageDescription(message);
            dots = dots.concat(".");
            if (dots.length() == 4) {
                dots = new String();
            }

            try {
                FiscalPrinter fp = TAppAndroPos.getInstance().getFiscalMemory();
                // A successful commit clears running before stopping, so onStop neither cancels
                // the operation nor reports an abort.
                fp.commit();
                running = false;
                requestStop();
            } catch (FiscalException ex) {
                AppContext.getAlertService().showError(hostActivity, getString(R.string.acty_ecopy_report_error),
                        ex.getMessage());
                running = false;
                requestStop();
            } catch (Exception ex) { }
        }

        @Override
        protected void onStop() {
            // running still being true means the stop did not follow a finished or failed commit,
            // as when the abort button is pressed. In that case the device operation is cancelled
            // and the user is told. A failure to cancel is ignored.
            if (running) {
                try {
                    FiscalPrinter fp = TAppAndroPos.getInstance().getFiscalMemory();
                    fp.cancelOperation2();
                } catch (FiscalException ex) { }

                AppContext.getAlertService().showError(hostActivity, getString(R.string.acty_ecopy_report_error),
                        "Operacja przerwana przez użytkownika");
            }

            // Cleanup runs in this order whatever the cause: release the reporter, dismiss this
            // report dialog, then close the printer connection.
            progress.release();
            owner.getDialog().dismiss();

            FiscalPrinter fp = TAppAndroPos.getInstance().getFiscalMemory();
            fp.closeConnection();
        }
    }
}

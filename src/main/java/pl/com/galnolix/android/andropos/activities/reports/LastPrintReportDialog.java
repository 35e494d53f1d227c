/*
 * Finds the most recent document of a chosen type in the printer's protected memory and reprints
 * it as a non-fiscal printout. onOk passes the type spinner position to startLookup, which shows a
 * progress dialog with an abort button and runs LastPrintSearchTask on a new thread. The task
 * walks protected memory backwards one document at a time until a record matches the filter. It
 * then sends a header from buildPrintLines plus the record's stored lines to the receipt printer.
 * A shared cancelled flag lets the abort button stop both the search and the printing.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;

import app.util.AndroidUtils;

import fiscal.FiscalException;
import fiscal.FiscalPrinter;
import fiscal.FiscalDataRecord;
import fiscal.OnlineClient;
import fiscal.PrintEntry;
import fiscal.RecordSet;
import fiscal.printer2.PrintLine;

import fiscal.text.StoppableRunner;

import ui.progress.ProgressDialogReporter;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class LastPrintReportDialog extends MemDialogBase {
    private Activity hostActivity;
    private Spinner printTypeSpinner;
    private TextView printTypeLabel;

    public LastPrintReportDialog(Activity activity) {
        this.hostActivity = activity;
    }

    /**
     * Builds a fixed header, a filter line chosen by spinner position, a separator, then every
     * entry of record.previous.status converted with toPrintCommand. A null record gives an empty
     * array. An index outside 0 to 7 adds no filter line. A missing previous or status adds no
     * stored lines.
     */
    private PrintLine[] buildPrintLines(FiscalDataRecord record, int filterIndex) {
        List<PrintLine> result = new ArrayList<PrintLine>();
        if (record != null) {
            for (PrintLine line: new PrintLine[] {
                new PrintLine("WYDRUK DANYCH Z PAM.", true, true),
                new PrintLine("CHRONIONEJ", true, true),
                new PrintLine("------------------------------------------", false, false),
                new PrintLine("Typ:                         Kopia wydruku", false, false),
                new PrintLine("Zakres:                     ostatni wydruk", false, false)
            })
                result.add(line);

            // Positions follow the same order as the filter in doWork. For example, position 3
            // labels the printout "faktura" and matches record number 8.
            if (filterIndex == 0) {
                result.add(new PrintLine("Filtr:                     raport fiskalny", false, false));

            } else if (filterIndex == 1) {
                result.add(new PrintLine("Filtr:                             paragon", false, false));

            } else if (filterIndex == 2) {
                result.add(new PrintLine("Filtr:                   paragon anulowany", false, false));

            } else if (filterIndex == 3) {
                result.add(new PrintLine("Filtr:                             faktura", false, false));

            } else if (filterIndex == 4) {
                result.add(new PrintLine("Filtr:                   faktura anulowana", false, false));

            } else if (filterIndex == 5) {
                result.add(new PrintLine("Filtr:                       raport dobowy", false, false));

            } else if (filterIndex == 6) {
                result.add(new PrintLine("Filtr:                  wydruk niefiskalny", false, false));

            } else if (filterIndex == 7) {
                result.add(new PrintLine("Filtr:                             dowolny", false, false));
            }

            for (PrintLine line: new PrintLine[] {
                    new PrintLine("------------------------------------------", false, false)
            })
                result.add(line);

            if (record.previous != null && record.previous.status != null) {
                for (RecordSet recordSet : new RecordSet[]{record.previous.status}) {
                    if (recordSet != null) {
                        for (fiscal.PrintLine oldPrinterLine: recordSet.getEntries()) {
                            result.add(oldPrinterLine.toPrintCommand());
                        }
                    }
                }
            }
        }
        return result.toArray(new PrintLine[0]);
    }

    /**
     * Exceptions while starting the lookup are shown and close this dialog. Errors in the
     * background search are handled by the task itself.
     */
    private void lookupSelected()  {
        try  {
            int nIndex = printTypeSpinner.getSelectedItemPosition();
            startLookup(nIndex);

        } catch (Exception ex) {
            AppContext appContext = AppContext.getInstance();
            AppContext.getAlertService().showError(hostActivity, getString(R.string.activity_fmb_error), ex.getMessage());
            getDialog().dismiss();
        }
    }

    /**
     * The neutral button is added with a null listener so it exists for LastPrintSearchTask to
     * attach its abort handler. The dialog is not cancelable, so back and outside touches do not
     * stop the search.
     */
    private void startLookup(int filterIndex) {
        DelayedProgressDialog progressDialog = new DelayedProgressDialog(hostActivity);
        progressDialog.setTitle(getString(R.string.lt_pmemory_report_findLastPrint));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                (CharSequence) getString(R.string.activity_fmb_cancel),
                (DialogInterface.OnClickListener) null);
        progressDialog.showDelayed(hostActivity);

        ProgressDialogReporter progressDialogReporter = new ProgressDialogReporter(progressDialog, hostActivity);
        LastPrintSearchTask lastPrintSearchTask = new LastPrintSearchTask(progressDialogReporter, hostActivity, filterIndex);
        Thread lastPrintSearchThread = new Thread(lastPrintSearchTask);
        lastPrintSearchThread.start();
    }

    private class LastPrintSearchTask extends StoppableRunner {
        private FiscalDataRecord foundPrint = null;
        /**
         * Both printer handles are taken when the task is constructed, on the thread calling
         * startLookup, not on the worker thread.
         */
        private FiscalPrinter device = TAppAndroPos.getInstance().getFiscalMemory();
        private fiscal.printer2.FiscalPrinter printService = TAppAndroPos.getInstance().getFiscalReceiptPrinter().getPrinter();
        private boolean cancelled = false;

        private final ProgressDialogReporter progress;
        private Activity hostActivity;
        private int filterIndex;

        protected LastPrintSearchTask(ProgressDialogReporter progress, Activity hostActivity, int filterIndex) {
            super(10);
            this.progress = progress;
            this.hostActivity = hostActivity;
            this.filterIndex = filterIndex;

            // Obsługa przycisku Przerwij
            Button abortButton = progress.getDialog().getButton(ProgressDialog.BUTTON_NEUTRAL);
            abortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cancelled flag is read both by the device listener and by the line
                    // printer through canContinue. That way an abort also interrupts a long read
                    // or print that is already running.
                    cancelled = true;
                    requestStop();
                    progress.getDialog().dismiss();
                }
            });
        }

        @Override
        protected void doWork() {
            // The listener ignores progress text and only passes the cancelled flag to the device
            // reads.
            OnlineClient.ProgressListener progressListener = new OnlineClient.ProgressListener() {
                @Override
                public void reportProgress(String s) { }

                @Override
                public boolean isCancelled() {
                    return cancelled;
                }
            };
            fiscal.printer2.FiscalPrinter.Acceptable acceptable = new fiscal.printer2.FiscalPrinter.Acceptable() {
                @Override
                public boolean canContinue() {
                    return !cancelled;
                }
            };

            try {
                // Only the ONLINE driver is searched. With any other driver doWork just requests a
                // stop, and no message is shown.
                if (device.getDriver() == FiscalPrinter.ConnectionMode.ONLINE) {
                    OnlineClient onlineClient = (OnlineClient)device;
                    // The search starts from the timestamp value in the protected memory info.
                    long lastIndex = onlineClient.getProtectedMemoryInfo2().timestamp;

                    // przeglądanie pamięci chronionej wstecz, aż do znalezienia wydruku wybranego typu
                    boolean retry = true;
                    while (retry) {
                        progress.setStageDescription(getString(R.string.lt_pmemory_report_findLastPrint) + " [" + Long.toString(lastIndex) + "]");
                        // Each pass reads exactly one document, with lastIndex as both bounds.
                        FiscalDataRecord[] records = onlineClient.getProtectedMemoryDataByDocument2(progressListener,
                                lastIndex, lastIndex, false,
                                255, true, false);

                        for (FiscalDataRecord record : records) {
                            if (record.previous == null || record.previous.status == null)
                                continue;

                            // Positions 0 to 6 each match one value of record.number, 1 shifted
                            // left by the position: position 3 matches 8 and position 5 matches
                            // 32. Position 7 accepts any record that has stored lines.
                            if (!((filterIndex == 0) && record.number == 1) &&
                                    !((filterIndex == 1) && record.number == 2) &&
                                    !((filterIndex == 2) && record.number == 4) &&
                                    !((filterIndex == 3) && record.number == 8) &&
                                    !((filterIndex == 4) && record.number == 16) &&
                                    !((filterIndex == 5) && record.number == 32) &&
                                    !((filterIndex == 6) && record.number == 64) &&
                                    !((filterIndex == 7))) {
                                continue;
                            }

                            foundPrint = record;
                            break;
                        }

                        // lastIndex moves back only when nothing matched, so after a match it
                        // still names the found document for the progress text below.
                        if (foundPrint == null) {
                            --lastIndex;
                        }

                        // The loop ends on abort, on a match, or once lastIndex reaches 0, so
                        // indexes from the start down to 1 are tried. Example: starting at 12 with
                        // a match at 9 reads 12, 11, 10 and 9.
                        retry = !cancelled && lastIndex > 0 && foundPrint == null;
                    }

                    if (foundPrint != null) {
                        progress.setStageDescription(getString(R.string.lt_pmemory_report_printLastPrint) + " [" + Long.toString(lastIndex) + "]");
                        printService.printNonFiscalItems(acceptable, buildPrintLines(foundPrint, filterIndex));
                    } else if (!cancelled) {
                        // With no match and no abort, the search reports that no such print
                        // exists. An aborted search ends quietly here and is reported in onStop.
                        throw new FiscalException(getString(R.string.lt_pmemory_report_noLastPrint));
                    }
                }
            } catch (Exception ex) {
                AppContext.getAlertService().showError(hostActivity, getString(R.string.activity_fmb_error),
                        ex.getLocalizedMessage());
                progress.getDialog().dismiss();
            }
            // One doWork call runs a whole search, so it requests a stop at its end.
            requestStop();
        }

        @Override
        protected void onStop() {
            // Unlike PrintTask in the e-copy dialog, this neither dismisses the report dialog nor
            // closes the printer connection.
            if (cancelled) {
                AppContext.getAlertService().showError(hostActivity, getString(R.string.activity_fmb_error),
                        getString(R.string.lt_pmemory_report_canceledLastPrint));
            }
            progress.release();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        printTypeSpinner = contentView.findViewById(R.id.s_printType);
        printTypeLabel = contentView.findViewById(R.id.tv_printType);

        AndroidUtils.setDropDownHeight(contentView.findViewById(R.id.s_printType), 300);

        // Focus starts on the type label rather than on the spinner.
        printTypeLabel.setFocusableInTouchMode(true);
        printTypeLabel.requestFocus();

        return dialog;
    }

    @Override
    protected int getLayoutId() { return R.attr.alt_dialog_mem_pmemoryreport; }

    @Override
    protected String getTitle() {
        return getString(R.string.lt_pmemory_report_last);
    }

    @Override
    protected void onOk() {
        lookupSelected();
    }
}

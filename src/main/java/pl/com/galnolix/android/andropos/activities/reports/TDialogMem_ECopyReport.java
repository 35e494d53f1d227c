/*
 * Collects the settings for printing a stored-document report on a fiscal device, then watches
 * that print until it ends. The ReportSource given to the constructor decides which inputs
 * createDialog leaves visible. Two spinner listeners then show or hide the date pickers, number
 * fields and product filters as selections change. For CARD and MEMORY, picking a document type
 * also asks the device for its available range and pre-fills those inputs. When the base class
 * calls applyWindowFlags, showBlurredBackground turns the widget state into printReport arguments
 * and calls runReportTask, whose ReportTask thread polls checkReportStatus until the print
 * finishes, fails or is aborted.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppMessages;
import pl.com.galnolix.android.application.AppProgressDialog;
import pl.com.galnolix.android.progress.ProgressCallback;
import pl.com.galnolix.fiscal.BasicProtocolDevice;
import pl.com.galnolix.fiscal.DeviceException;
import pl.com.galnolix.fiscal.FiscalDevice;
import pl.com.galnolix.fiscal.report.DocumentType;
import pl.com.galnolix.fiscal.report.RangeType;
import pl.com.galnolix.fiscal.report.ReportMedium;
import pl.com.galnolix.fiscal.report.ReportRange;
import pl.com.galnolix.util.tasks.PeriodicTask;

public class TDialogMem_ECopyReport extends TDialogMem_Base {
    /**
     * Selects the visible inputs, the RangeType, the ReportMedium and the title. CARD and MEMORY
     * allow date or number ranges, while LAST always uses RangeType.LAST_PRINT.
     */
    public enum ReportSource {
        CARD, MEMORY, LAST
    }

    /**
     * Set once in the constructor and read by createDialog, registerKeyboardListener,
     * showBlurredBackground and PrintTypeListener.
     */
    private ReportSource source;
    private EditText deviceIdField;
    private EditText fromNoField;
    private EditText toNoField;
    private EditText productNameField;

    private Spinner printTypeSpinner;
    private Spinner printRangeSpinner;
    private Spinner vatRateSpinner;

    private DatePicker dateFromPicker;
    private DatePicker dateToPicker;

    private TextView deviceIdLabel;
    private TextView printTypeLabel;
    private TextView printRangeLabel;
    private TextView dateFromLabel;
    private TextView dateToLabel;
    private TextView fromNoLabel;
    private TextView toNoLabel;
    private TextView productNameLabel;
    private TextView vatRateLabel;

    /**
     * Context for the error messages and the progress dialog in the print path. createDialog and
     * the range lookup use getActivity() instead.
     */
    private Activity activity6;

    public TDialogMem_ECopyReport( Activity activity, ReportSource report_source)
			{
		source    = report_source;
	        activity6  = activity;
	    }



  
    /**
     * Builds the printReport arguments from the current widget state and sends them to the device.
     * On success it hands off to runReportTask, and on any exception it shows an error and
     * dismisses this dialog.
     */
    @SuppressLint("SimpleDateFormat")
    private void showBlurredBackground() {
        try {
            String DateFrom = "";
            String DateTo = "";

           int range =  printRangeSpinner.getSelectedItemPosition();
            int type =printTypeSpinner.getSelectedItemPosition();
			// For CARD or MEMORY, range position 0 means DATE and every other position means
			// NUMBER, so position 2 also sends numbers (see below).
			RangeType rangeType = source == ReportSource.CARD || source == ReportSource.MEMORY
                    ? (range == 0 ? RangeType.DATE : RangeType.NUMBER)
                    : RangeType.LAST_PRINT;
			
			// Spinner positions 0 to 3 map to the four specific types, and anything higher, for
			// example 4, maps to ALL. This relies on the spinner's item order matching this chain.
			DocumentType type2 = type == 0 ? DocumentType.RECEIPTS : type == 1 ? DocumentType.DAILY_REPORTS : type == 2 ? DocumentType.NON_FISCAL_PRINTS : type == 3 ? DocumentType.INVOICE : DocumentType.ALL;

           // LAST shares CACHE_MEMORY with MEMORY. Only CARD uses ELECTRONIC_COPY.
           ReportMedium medium = source == ReportSource.CARD ? ReportMedium.ELECTRONIC_COPY : ReportMedium.CACHE_MEMORY;	
		// The device id is sent only for CARD. It comes from whatever text the field holds, which
		// createDialog pre-fills from the device info.
		String IDdev = source == ReportSource.CARD ? deviceIdField.getText().toString() : "";
            

            // For LAST, DateFrom and DateTo stay empty strings.
            if (source == ReportSource.CARD || source == ReportSource.MEMORY) {
                if (range == 0) {
                    // Dates are sent as dd-MM-yyyy, while the range lookup in PrintTypeListener
                    // receives them as yyyyMMdd.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

                    int year = dateFromPicker.getYear();
                    int month = dateFromPicker.getMonth();
                    int day = dateFromPicker.getDayOfMonth();
                    Calendar calendar = Calendar.getInstance();
                    // DatePicker months and Calendar.set months are both zero-based, so no
                    // adjustment is needed. The current time of day left in the Calendar is
                    // dropped by the format.
                    calendar.set(year, month, day);
                    DateFrom = dateFormat.format(calendar.getTime());
                    year = dateToPicker.getYear();
                    month = dateToPicker.getMonth();
                    day = dateToPicker.getDayOfMonth();
                    calendar = Calendar.getInstance();
                    calendar.set(year, month, day);
                    DateTo = dateFormat.format(calendar.getTime());
                } else if (range == 1) {
                    // Number bounds are passed as the raw field text, so empty or non-numeric
                    // input reaches printReport unchanged.
                    DateFrom = fromNoField.getText().toString();
                    DateTo = toNoField.getText().toString();
                } else {
                    // Any other range position asks for the fixed span 1 to 10000000 with
                    // RangeType.NUMBER.
                    DateFrom = "1";
                    DateTo = "10000000";
                }
            }

            // Read even when the field is hidden (LAST, or a non-receipt type), in which case it
            // holds whatever was last typed, usually nothing.
            String ProductName = productNameField.getText().toString();
            String str_vat = vatRateSpinner.getSelectedItem().toString();
              // String.matches tests the whole string, so a value is kept only if it ends in an
              // uppercase A to Z letter. For example "B" is kept, while "b" or "0%" becomes an
              // empty filter.
              str_vat = str_vat.matches(".*[A-Z]") ? str_vat : "";
           
               
	       FiscalDevice fdevice;
			 fdevice = TAppAndroPos.getInstance().getFiscalDevice();
			// Only the BASIC protocol offers printReport. Any other protocol throws, and the catch
			// below turns that into an error message.
			if(fdevice.getProtocol()==FiscalDevice.Protocol.BASIC)
				((BasicProtocolDevice)fdevice).printReport(rangeType, type2,medium,IDdev,DateFrom, DateTo,ProductName,str_vat);
			else
				throw new DeviceException("Kasa nie wspiera odczytu");
            // Reached only after printReport returns normally, so the polling task never starts
            // for a rejected request.
            runReportTask();
        } catch (Exception ex) {
            AppMessages.getInstance().showError(activity6, getString(R.string.acty_ecopy_report_error), ex.getMessage());
            getDialog().dismiss();
        }
    }

    /**
     * Shows a non-cancelable spinner dialog and starts a ReportTask on a new background thread
     * that reports through it.
     */
    private void runReportTask() {
        AppProgressDialog progress_dialog = new AppProgressDialog(activity6);
        progress_dialog.setTitle("Drukowanie raportu"); 
        progress_dialog.setIndeterminate( true);
        progress_dialog.setCancelable(false);
        progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The null listener is only a placeholder so the neutral button exists. ReportTask's
        // constructor replaces its click handler.
        progress_dialog.setButton(ProgressDialog.BUTTON_NEUTRAL, "Przerwij", (DialogInterface.OnClickListener)null);
        progress_dialog.showOn(activity6);

        ProgressCallback progress = new ProgressCallback( progress_dialog, activity6);
        // Built after showOn, because the ReportTask constructor fetches the neutral button from
        // this progress dialog.
        ReportTask report_task  = new ReportTask( progress,  activity6, this);
        new Thread(report_task).start();
    }

    /**
     * Looks up every input and label in the base class's contentView, which is read after
     * super.createDialog. It then hides the inputs that do not apply to the source.
     */
    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        Dialog dialog = super.createDialog(savedInstanceState);

        deviceIdField = (EditText)contentView.findViewById(R.id.et_IDDevice);
        printTypeSpinner = (Spinner)contentView.findViewById(R.id.s_printType);
        printRangeSpinner = (Spinner)contentView.findViewById(R.id.s_printRange);

        dateFromPicker = (DatePicker)contentView.findViewById(R.id.dp_dateFrom);
        dateToPicker = (DatePicker)contentView.findViewById(R.id.dp_dateTo);
        fromNoField = (EditText)contentView.findViewById(R.id.et_noFrom);
        toNoField = (EditText)contentView.findViewById(R.id.et_noTo);
        productNameField = (EditText)contentView.findViewById(R.id.et_productname);
        vatRateSpinner = (Spinner)contentView.findViewById(R.id.s_vatRate);

        deviceIdLabel = (TextView)contentView.findViewById(R.id.tv_IDDevice);
        printTypeLabel = (TextView)contentView.findViewById(R.id.tv_printType);
        printRangeLabel = (TextView)contentView.findViewById(R.id.tv_printRange);
        dateFromLabel = (TextView)contentView.findViewById(R.id.tv_rangeDateFrom);
        dateToLabel = (TextView)contentView.findViewById(R.id.tv_rangeDateTo);
        fromNoLabel = (TextView)contentView.findViewById(R.id.tv_rangeNoFrom);
        toNoLabel = (TextView)contentView.findViewById(R.id.tv_rangeNoTo);

        productNameLabel = (TextView)contentView.findViewById(R.id.tv_productName);
        vatRateLabel = (TextView)contentView.findViewById(R.id.tv_vatRate);

        // CARD keeps the device id, type and range controls visible. Date, number and product
        // inputs start hidden until the listeners decide.
        if (this.source == ReportSource.CARD) {
            dateFromPicker.setVisibility(View.GONE);
            dateToPicker.setVisibility(View.GONE);
            dateFromLabel.setVisibility(View.GONE);
            dateToLabel.setVisibility(View.GONE);
            fromNoField.setVisibility(View.GONE);
            toNoField.setVisibility(View.GONE);
            fromNoLabel.setVisibility(View.GONE);
            toNoLabel.setVisibility(View.GONE);

            productNameLabel.setVisibility(View.GONE);
            productNameField.setVisibility(View.GONE);
            vatRateLabel.setVisibility(View.GONE);
            vatRateSpinner.setVisibility(View.GONE);

            // Listeners are attached before setSelection(0), so the initial positions (receipts,
            // date range) can drive visibility and the range lookup.
            printTypeSpinner.setOnItemSelectedListener(new PrintTypeListener(this));
            printTypeSpinner.setSelection(0);
            printRangeSpinner.setOnItemSelectedListener(new SpinnerRangeListener(this));
            printRangeSpinner.setSelection(0);
        } else if (this.source == ReportSource.MEMORY) {
            deviceIdField.setVisibility(View.GONE);
            deviceIdLabel.setVisibility(View.GONE);
            dateFromPicker.setVisibility(View.GONE);
            dateToPicker.setVisibility(View.GONE);
            dateFromLabel.setVisibility(View.GONE);
            dateToLabel.setVisibility(View.GONE);
            fromNoField.setVisibility(View.GONE);
            toNoField.setVisibility(View.GONE);
            fromNoLabel.setVisibility(View.GONE);
            toNoLabel.setVisibility(View.GONE);

            productNameLabel.setVisibility(View.GONE);
            productNameField.setVisibility(View.GONE);
            vatRateLabel.setVisibility(View.GONE);
            vatRateSpinner.setVisibility(View.GONE);

            printTypeSpinner.setOnItemSelectedListener(new PrintTypeListener(this));
            printTypeSpinner.setSelection(0);
            printRangeSpinner.setOnItemSelectedListener(new SpinnerRangeListener(this));
            printRangeSpinner.setSelection(0);
        } else {
            // LAST leaves only the print type spinner and its label, and attaches no listeners, so
            // product and VAT inputs stay hidden and no range is fetched.
            deviceIdField.setVisibility(View.GONE);
            deviceIdLabel.setVisibility(View.GONE);
            printRangeSpinner.setVisibility(View.GONE);
            printRangeLabel.setVisibility(View.GONE);
            dateFromPicker.setVisibility(View.GONE);
            dateToPicker.setVisibility(View.GONE);
            dateFromLabel.setVisibility(View.GONE);
            dateToLabel.setVisibility(View.GONE);
            fromNoField.setVisibility(View.GONE);
            toNoField.setVisibility(View.GONE);
            fromNoLabel.setVisibility(View.GONE);
            toNoLabel.setVisibility(View.GONE);

            productNameLabel.setVisibility(View.GONE);
            productNameField.setVisibility(View.GONE);
            vatRateLabel.setVisibility(View.GONE);
            vatRateSpinner.setVisibility(View.GONE);
        }

        // Moves initial focus onto the label rather than onto one of the edit fields.
        printTypeLabel.setFocusableInTouchMode(true);
        printTypeLabel.requestFocus();

        if (this.source == ReportSource.CARD) {
            try {
                // Only CARD needs the device id. Failure to read it leaves the field as it was and
                // only shows a message.
                deviceIdField.setText(TAppAndroPos.getInstance().getFiscalDevice().getDeviceInfo().deviceId);
            } catch (DeviceException deviceException) {
                // getActivity() can be null while the dialog is not attached, so the message is
                // skipped in that case.
                if (getActivity() != null) {
                    AppMessages.getInstance().showException(getActivity(), R.string.acty_ecopy_report_error_getID, deviceException);
                }
            }
        }
      
        return dialog;
    }

    /**
     * Returns a theme attribute resource id for this dialog.
     */
    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_ecopyreport;
    }

    /**
     * Picks the title string that matches the report source.
     */
    @Override
    protected String registerKeyboardListener() {
        return getString(this.source == ReportSource.CARD ? R.string.lt_ecopy_report_card
                : (this.source == ReportSource.MEMORY ? R.string.lt_ecopy_report_memory : R.string.lt_ecopy_report_last));
    }

    /**
     * Starts the report, since it delegates directly to showBlurredBackground.
     */
    @Override
    protected void applyWindowFlags() {
        showBlurredBackground();
    }

    /**
     * Toggles the date pickers and number fields for the range spinner. Position 0 shows dates, 1
     * shows numbers, and any other position hides both.
     */
    class SpinnerRangeListener implements AdapterView.OnItemSelectedListener {
        private TDialogMem_ECopyReport dialog;

        SpinnerRangeListener(TDialogMem_ECopyReport report) {
            this.dialog = report;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (pos == 0) {
                this.dialog.dateFromPicker.setVisibility(View.VISIBLE);
                this.dialog.dateToPicker.setVisibility(View.VISIBLE);
                this.dialog.dateFromLabel.setVisibility(View.VISIBLE);
                this.dialog.dateToLabel.setVisibility(View.VISIBLE);
            } else if (pos == 1) {
                this.dialog.dateFromPicker.setVisibility(View.GONE);
                this.dialog.dateToPicker.setVisibility(View.GONE);
                this.dialog.dateFromLabel.setVisibility(View.GONE);
                this.dialog.dateToLabel.setVisibility(View.GONE);
                this.dialog.fromNoField.setVisibility(View.VISIBLE);
                this.dialog.toNoField.setVisibility(View.VISIBLE);
                this.dialog.fromNoLabel.setVisibility(View.VISIBLE);
                this.dialog.toNoLabel.setVisibility(View.VISIBLE);
                // The early return keeps the shared hide block below from undoing the number
                // fields just made visible.
                return;
            } else {
                this.dialog.dateFromPicker.setVisibility(View.GONE);
                this.dialog.dateToPicker.setVisibility(View.GONE);
                this.dialog.dateFromLabel.setVisibility(View.GONE);
                this.dialog.dateToLabel.setVisibility(View.GONE);
            }
            // Runs for positions 0 and 2+, hiding number fields in both cases.
            this.dialog.fromNoField.setVisibility(View.GONE);
            this.dialog.toNoField.setVisibility(View.GONE);
            this.dialog.fromNoLabel.setVisibility(View.GONE);
            this.dialog.toNoLabel.setVisibility(View.GONE);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Shows product and VAT filters only for receipts (position 0). For CARD and MEMORY it also
     * fetches the device's stored range for the chosen type to pre-fill the inputs.
     */
    class PrintTypeListener implements AdapterView.OnItemSelectedListener {
        private TDialogMem_ECopyReport dialog;

        PrintTypeListener(TDialogMem_ECopyReport report) {
            this.dialog = report;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (pos == 0) {
                this.dialog.productNameLabel.setVisibility(View.VISIBLE);
                this.dialog.productNameField.setVisibility(View.VISIBLE);
                this.dialog.vatRateLabel.setVisibility(View.VISIBLE);
                this.dialog.vatRateSpinner.setVisibility(View.VISIBLE);
            } else {
                this.dialog.productNameLabel.setVisibility(View.GONE);
                this.dialog.productNameField.setVisibility(View.GONE);
                this.dialog.vatRateLabel.setVisibility(View.GONE);
                this.dialog.vatRateSpinner.setVisibility(View.GONE);
            }

            // Uses the outer source field. This listener is only attached for CARD and MEMORY, so
            // this check does not block those two.
            if (source == ReportSource.CARD || source == ReportSource.MEMORY) {
                // getReportRange takes the medium as an int: 1 for CARD, 0 for MEMORY.
                int medium = source == ReportSource.CARD ? 1 : 0;
				DocumentType type2;
				
                // Positions above 3 (ALL in showBlurredBackground) return here without a lookup,
                // so the inputs keep the previous range.
                if (pos == 0) {
					type2=DocumentType.RECEIPTS;
                } else if (pos == 1) {
					type2=DocumentType.DAILY_REPORTS;
                } else if (pos == 2) {
					type2=DocumentType.NON_FISCAL_PRINTS;
				} else if (pos == 3)
					type2= DocumentType.INVOICE;
				else return;
				
		
            ReportRange rr = null;
	        FiscalDevice fdevice_2;
	        try {
	        	fdevice_2 = TAppAndroPos.getInstance().getFiscalDevice();
				// Like printReport, the range lookup exists only on BASIC protocol devices.
				if(fdevice_2.getProtocol()==FiscalDevice.Protocol.BASIC)
					rr= ((BasicProtocolDevice)fdevice_2).getReportRange(medium,type2);
				else
					throw new DeviceException("Kasa nie wspiera odczytu");
				
		      
	        }catch (DeviceException deviceException) {

		                // On failure the method returns, leaving the number fields and pickers
		                // untouched.
		                AppMessages.getInstance().showException(getActivity(), R.string.acty_ecopy_report_error_getRange,
		                        deviceException);
		                return;
	            }
            String rangefrom,rangeto;
            // Both bounds must be non-zero to be shown. For example 15 and 240 become "15" and
            // "240", while 0 and 240 clear both fields.
            if (rr.fromNumber != 0 && rr.toNumber != 0) {
				rangefrom = Integer.toString(rr.fromNumber);
                rangeto= Integer.toString(rr.toNumber);
            } else {
               rangefrom = new String();
    	       rangeto= new String();	
               
            }
           
            this.dialog.fromNoField.setText(rangefrom);
            this.dialog.toNoField.setText(rangeto);
            // Assumed non-null. Their format decides between parsing and falling back to today.
            String min = rr.fromDate;
            String max = rr.toDate;
			
			
            // dates come as yyyyMMdd; otherwise both pickers fall back to today
            if (min.length() == 8 && max.length() == 8) {
                // Characters 0-4 give the year, 4-6 the month and 6-8 the day. One is subtracted
                // from the month because DatePicker months are zero-based.
                TDialogMem_ECopyReport.this.dateFromPicker.updateDate(Integer.parseInt(min.substring(0, 4)), Integer.parseInt(min.substring(4, 6)) - 1, Integer.parseInt(min.substring(6, 8)));
                TDialogMem_ECopyReport.this.dateToPicker.updateDate(Integer.parseInt(max.substring(0, 4)), Integer.parseInt(max.substring(4, 6)) - 1, Integer.parseInt(max.substring(6, 8)));
            } else {
                // Both pickers get the same current date, giving a one-day date range by default.
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get( Calendar.YEAR);
                int month = calendar.get( Calendar.MONTH);
                int day = calendar.get( Calendar.DAY_OF_MONTH);
                TDialogMem_ECopyReport.this.dateFromPicker.updateDate(year, month, day);
                TDialogMem_ECopyReport.this.dateToPicker.updateDate(year, month, day);
            }
        }
            
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }
      /**
       * Polls the device while a report prints, updating the progress text on each doWork call.
       * The printing flag tells onComplete whether the print ended on its own or was stopped
       * early.
       */
      private class ReportTask extends PeriodicTask {

	    private final ProgressCallback progress;
        private String statusText = new String();
        private boolean printing = true;
        private Activity activity;
        private TDialogMem_ECopyReport reportDialog;

        protected ReportTask( ProgressCallback progress,Activity pactivity, TDialogMem_ECopyReport reportDialog) {
            // Passes 1000 to PeriodicTask as its construction argument.
            super(1000);
            this.progress = progress;
			this.activity= pactivity; 
			this.reportDialog = reportDialog; 
            // Replaces the button's own click handling, so the progress dialog is dismissed
            // explicitly here.
            this.progress.getDialog().getButton( ProgressDialog.BUTTON_NEUTRAL).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Stopping here leaves printing true, so onComplete cancels the report and
                    // reports a user abort.
                    ReportTask.this.stop();
                    ReportTask.this.progress.getDialog().dismiss();
                }
            });
        }

        @Override
        protected void doWork() {
            // statusText cycles through "", ".", ".." and "...". After the fourth append its
            // length is 4 and it resets to empty.
            String message = String.format("trwa drukowanie %s", new Object[]{this.statusText});
            this.progress.setMessage(message);
            this.statusText += ".";
            if (this.statusText.length() == 4) {
                this.statusText = new String();
            }

            // A normal return or a DeviceException both end polling with printing false. Any other
            // exception is ignored and leaves the task running without stop().
            try {
                TAppAndroPos.getInstance().getFiscalDevice().checkReportStatus();
                this.printing = false;
                stop();
            } catch (DeviceException deviceException) {
                AppMessages.getInstance().showError( this.activity, TDialogMem_ECopyReport.this.getString(R.string.acty_ecopy_report_error), deviceException.getMessage());
                this.printing = false;
                stop();
            } catch (Exception e) {}
        }

        @Override
        protected void onComplete() {
            // Still true only when polling never got a final answer, such as after the abort
            // button.
            if (this.printing) {
                try {
                    // A failed cancel is ignored, so the abort message and cleanup below still
                    // happen.
                    TAppAndroPos.getInstance().getFiscalDevice().cancelReport();
                } catch (DeviceException deviceException) {
                }
                AppMessages.getInstance().showError( this.activity, TDialogMem_ECopyReport.this.getString(R.string.acty_ecopy_report_error), "Operacja przerwana przez użytkownika" );

            }
            // Closes the progress dialog, dismisses this report dialog and then calls
            // finishReport, whichever way the task ended.
            this.progress.close();
            reportDialog.getDialog().dismiss();
            TAppAndroPos.getInstance().getFiscalDevice().finishReport();
        }
    }
}

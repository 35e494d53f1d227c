/*
 * Fetches a range of records from the fiscal printer's memory and shows them as scrollable text.
 * The constructor turns the two DayReportSummary objects into the start and end strings of the
 * range. onCreateDialog then runs loadAndPrintReport synchronously, which requests data in
 * repeated calls, joins the chunks, converts the text to UTF-8 and places it in the text view. Any
 * failure is shown as an alert and the dialog still opens. Only OK is offered, and it just
 * dismisses.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fiscal.BasicClient;
import fiscal.DayReportSummary;
import fiscal.FiscalException;
import fiscal.FiscalMemoryType;
import fiscal.FiscalPrinter;
import fiscal.FiscalResponse;
import fiscal.text.StringUtils;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.ui.AppContext;

public class EcopyPrintRecordDialog extends MemDialogBase {
    
    private FiscalMemoryType copyType;
    
    private String firstNumberText;
    private String secondNumberText;
    
    private DayReportSummary firstDocument;
    private DayReportSummary secondDocument;
    
    private Activity activity;
    private TextView printTextView;

    
    public EcopyPrintRecordDialog(Activity activity, FiscalMemoryType copyType, DayReportSummary firstDocument, 
            DayReportSummary secondDocument, String lastUnit) {

        this.activity = activity;
        
        this.firstDocument = firstDocument;
        this.secondDocument = secondDocument;
        
        this.copyType =copyType;
       
        // firstDocument must be non-null since its netTotal is read. For an electronic copy the
        // range start is lastUnit followed by that number, so lastUnit "A" with netTotal 15 gives
        // "A15"; for other copy types it is just "15".
        firstNumberText = "";
        
        if (copyType == FiscalMemoryType.ELECTRONIC_COPY) {
            firstNumberText += lastUnit;
        }

        firstNumberText += Integer.toString(firstDocument.netTotal);
        
        // Without a second document the range end is the fixed string "10000000".
        secondNumberText = (secondDocument != null ? Integer.toString(secondDocument.netTotal) : "10000000");
    }
    
    
    private void loadAndPrintReport() {
        try {
            String dd = new String();

            FiscalPrinter fiscalPrinter = TAppAndroPos.getInstance().getFiscalMemory();
            
            // Only a printer in BASIC connection mode is read; the casts to BasicClient below rely
            // on this check.
            if (fiscalPrinter.getDriver() != FiscalPrinter.ConnectionMode.BASIC) {
                throw new FiscalException("Kasa nie wspiera odczytu");
            }

            // The first request passes 0 as its third argument and later requests pass 1, with all
            // other arguments unchanged.
            FiscalResponse rsp = ((BasicClient)fiscalPrinter).getEcopyData(
                    copyType,
                    0,
                    0,
                    7,
                    "",
                    firstNumberText,
                    secondNumberText);

            // Each response's extra text is appended before testing recordCount, so the response
            // that reports 2 still contributes its text before the loop ends.
            while (true) {
                dd += rsp.extra;

                if (rsp.recordCount == 2) {
                    break;
                }

                rsp = ((BasicClient)fiscalPrinter).getEcopyData(copyType,
                        0,
                        1,
                        7,
                        "",
                        firstNumberText,
                        secondNumberText);
            }

            // The joined text is normalized first, then converted from the Windows encoding to
            // UTF-8 for display.
            dd = StringUtils.normalizeText(dd);
            dd = StringUtils.convertCharset(dd, StringUtils.Encoding.WINDOWS, StringUtils.Encoding.UTF8);

            printTextView.setText(dd);
        } 
        catch (Exception ex) {
            
            // Errors are only shown, not rethrown, so onCreateDialog still returns the dialog with
            // the text view left empty.
            AppContext.getDialogs()
                    .showAlert(activity,
                            getString(R.string.acty_ecopy_report_error),
                            ex.getMessage());
            
        }
    }
    

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        // <editor-fold defaultstate="collapsed" desc="Controls">
        
        printTextView = (TextView)contentView.findViewById(R.id.tv_printDate);
        // Lets a long report scroll inside the text view.
        printTextView.setMovementMethod(new ScrollingMovementMethod());
        final int black = Color.parseColor("#000000");
        printTextView.setTextColor(black);
        final Button cancelButton = (Button)contentView.findViewById(R.id.dlg_mem_btnCancel);
        // With cancel hidden, OK is the only button left to close the dialog.
        cancelButton.setVisibility(View.GONE);
        
        // </editor-fold>
        
        loadAndPrintReport();

        // Gotowe
        return dialog;
    }
    
    
    @Override
    protected int getLayoutId() {
        return R.attr.alt_dialog_mem_ecopyprintrecord;
    }
    
    
    @Override
    protected String getTitle() {
        return getString(R.string.lt_dialog_mem_browse_print);
    }

    
    @Override
    protected void onOk() {
        dismiss();
    }
}

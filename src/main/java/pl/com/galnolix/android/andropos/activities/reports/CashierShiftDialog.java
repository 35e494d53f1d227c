/*
 * Shows a cashier shift as a full-screen report dialog with header, funds, cash-turnover,
 * settlement and totals sections, and lets the user print it or close the shift. init() must
 * supply the shift, mode and callbacks before onCreateDialog() builds rows from the shift through
 * the add*Row helpers and wires the buttons. A close goes from onCloseShiftClicked() on a worker
 * thread, through a yes/no question and an optional cash-out numpad, into closeShift(), which runs
 * the shift manager off the main thread and posts progress, dismissal, logout and refresh back to
 * the UI thread. onDestroyView() then reports the shared shiftClosed flag to actionCallback.
 * isSpecialTerminal() picks between terminal-specific styling with a print button and grey
 * Montserrat styling without one.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.catalog.Operator;
import app.receipt3.CashierShift;
import app.receipt3.CashierShiftManager;
import decimal.Amounts;
import decimal.Decimal;
import device2.DeviceTypeDetector;
import app.dialogs3.KeyboardStateListener;
import fiscal.printer2.FiscalPrinter;
import fiscal.printer2.PrinterException;
import fiscal.printer2.ReceiptInfo;
import java.util.Locale;
import java.util.logging.Level;
import fiscal3.OperationNames;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.NumpadDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;
import ui.progress.ProgressDialogReporter;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.ui.DialogFactory;
import app.util.AndroidUtils;
import app.util.ResourceProvider;
import app.util.ResultCallback;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class CashierShiftDialog extends DialogFragment {


    /**
     * Selects the title and which buttons are active. StateAll also skips the header section, and
     * only ShiftClose and Report with an open shift get a working close button.
     */
    public enum CashierShiftMode {
        Report,
        ShiftClose,
        ShiftCloseAll,
        State,
        StateAll

    }

    /**
     * Set by init(). Every section of onCreateDialog() reads it, so it must be non-null before the
     * dialog is created.
     */
    private CashierShift shift=null;
    /**
     * Defaults to ShiftClose until init() replaces it.
     */
    private CashierShiftMode mode= CashierShiftMode.ShiftClose;
    /**
     * Refreshed on the UI thread only after a successful close, and only when non-null.
     */
    private ResourceProvider closeCallback=null;
    private View rootView=null;
    private Button printButton;
    private Button closeShiftButton;
    private Button exitButton;
    private Dialog dialog;
    /**
     * onDestroyView() calls this without a null check.
     */
    private ResultCallback actionCallback=null;
    /**
     * Created by showProgress() and released by hideProgress(). Both are posted to the UI thread
     * in that order from closeShift(), so the release always finds the instance created for the
     * same close.
     */
    private ProgressDialogReporter progressController;
    /**
     * When true, a confirmed close first asks for a cash-out amount in a NumpadDialog. Otherwise
     * the shift is closed with zero.
     */
    private boolean cashOutRequired;
    /**
     * Logout after a close also requires that the logged-in operator is the shift's operator.
     */
    private boolean logoutOnClose     = true;
    /**
     * Assigned only in onStart() on special terminals, where it is made fullscreen.
     */
    private Window window;
    /**
     * Set to true on the UI thread just before dismissal after a successful close. Read once in
     * onDestroyView() to choose between success and failure.
     */
    private boolean shiftClosed = false;
    /**
     * Guards the close and print buttons against starting a second action while one is being
     * launched. It is cleared in each worker thread's finally block.
     */
    private boolean actionRunning=false;

    /**
     * Opens an info dialog that uses the row's label resource as title and the help resource as
     * message. It is attached to the whole row by setHelpButton().
     */
    private class HelpClickListener implements View.OnClickListener {
        private final int labelResId;
        private final int helpResId;

        private HelpClickListener(int labelResId, int helpResId) {
            this.labelResId = labelResId;
            this.helpResId = helpResId;
        }

        @Override
        public void onClick(View v) {
            AppContext.getAlertService().showInfoNoCancelRes(getActivity(),labelResId,helpResId);
        }
    }

    /**
     * Adds one label/value line to the header section. magic_color is used only on special
     * terminals: -1 keeps default colors, and any other value paints the value's background with
     * white text. Every call in onCreateDialog() passes -1.
     */
    private void addHeaderRow(ViewGroup parent, int labelResId, String value, int magic_color)
    {
        LayoutInflater inflater=getActivity().getLayoutInflater();
        View v=inflater.inflate(
                AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_dialogcashiershift_linehdr),
                null);
        TextView vLabel=((TextView) v.findViewById(R.id.lt_dialogcashiershift_tvLineHdrColumn1));
        TextView vValue=((TextView) v.findViewById(R.id.lt_dialogcashiershift_tvLineHdrColumn2));
        vLabel.setText(labelResId);
        vValue.setText(value);
        // Non-special terminals get grey text and Montserrat fonts. Special terminals keep the
        // theme look, recolored only when magic_color is set.
        if(!isSpecialTerminal()){
            vValue.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
            vLabel.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
            applyFont(vLabel,"fonts/Montserrat-Bold.ttf");
            applyFont(vValue,"fonts/Montserrat-Regular.ttf");
        }else {
            if (magic_color != -1) {
                vValue.setBackgroundColor(magic_color);
                vValue.setTextColor(getResources().getColor(R.color.k17_col_white));
            }
        }

        parent.addView(v);
    }

    /**
     * Adds a three-column funds line with a label resource, a count and a formatted amount.
     * Passing 0 as helpResId hides the row's help icon instead of making the row clickable.
     */
    private void addFundsRow(ViewGroup parent, int labelResId, String column2, String column3, int helpResId)
    {
        LayoutInflater inflater=getActivity().getLayoutInflater();
        View v=inflater.inflate(
                AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_dialogcashiershift_line_funds),
                null);
        TextView col1=((TextView) v.findViewById(R.id.lt_dialogcashiershift_tvLineFundsColumn1));
        TextView col2=((TextView) v.findViewById(R.id.lt_dialogcashiershift_tvLineFundsColumn2));
        TextView col3=((TextView) v.findViewById(R.id.lt_dialogcashiershift_tvLineFundsColumn3));

        if(!isSpecialTerminal()){
            col2.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
            col1.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
            col3.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
            applyFont(col1,"fonts/Montserrat-Bold.ttf");
            applyFont(col2,"fonts/Montserrat-Regular.ttf");
            applyFont(col3,"fonts/Montserrat-Regular.ttf");
        }

        col1.setText(labelResId);
        col2.setText(column2);
        col3.setText(column3);

        parent.addView(v);
        setHelpButton(v, helpResId, labelResId);
    }


    /**
     * Like addFundsRow(), but the label is the resource text plus column1 joined by a space. On
     * special terminals all three columns are red.
     */
    private void addHighlightedFundsRow(ViewGroup parent, int labelResId, String column1, String column2, String column3, int helpResId)
    {
        LayoutInflater inflater=getActivity().getLayoutInflater();
        View v=inflater.inflate(
                AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_dialogcashiershift_line_funds),
                null);
        TextView col1=((TextView) v.findViewById(R.id.lt_dialogcashiershift_tvLineFundsColumn1));
        TextView col2=((TextView) v.findViewById(R.id.lt_dialogcashiershift_tvLineFundsColumn2));
        TextView col3=((TextView) v.findViewById(R.id.lt_dialogcashiershift_tvLineFundsColumn3));

        if(!isSpecialTerminal()) {
            col2.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
            col1.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
            col3.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
            applyFont(col1,"fonts/Montserrat-Bold.ttf");
            applyFont(col2,"fonts/Montserrat-Regular.ttf");
            applyFont(col3,"fonts/Montserrat-Regular.ttf");
        }else {
            col1.setTextColor(Color.RED);
            col2.setTextColor(Color.RED);
            col3.setTextColor(Color.RED);
        }

        // For example, label "Fund" with column1 "PLN balance" shows "Fund PLN balance".
        col1.setText(getString(labelResId)+" "+column1);
        col2.setText(column2);
        col3.setText(column3);

        parent.addView(v);
        setHelpButton(v, helpResId,labelResId);
    }

    /**
     * Adds a three-column line to the totals section. It has no bold option, and special terminals
     * keep the layout's own styling.
     */
    private void addTotalsRow(ViewGroup parent, int labelResId, String column2, String column3, int helpResId)
    {
        LayoutInflater inflater=getActivity().getLayoutInflater();
        View v=inflater.inflate(
                AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_dialogcashiershift_line_totals_both),
                null);
        TextView col1=((TextView) v.findViewById(R.id.lt_dialogcashiershift_tvLineTotalsColumn1));
        TextView col2=((TextView) v.findViewById(R.id.lt_dialogcashiershift_tvLineTotalsColumn2));
        TextView col3=((TextView) v.findViewById(R.id.lt_dialogcashiershift_tvLineTotalsColumn3));

        col1.setText(labelResId);
        col2.setText(column2);
        col3.setText(column3);

        parent.addView(v);

        if(!isSpecialTerminal()) {
            col3.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
            col2.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
            col1.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
            applyFont(col1,"fonts/Montserrat-Bold.ttf");
            applyFont(col2,"fonts/Montserrat-Regular.ttf");
            applyFont(col3,"fonts/Montserrat-Regular.ttf");
        }
        setHelpButton(v, helpResId, labelResId);
    }

    /**
     * Adds a two-column label/value line to the cash-turnover section. bold only has an effect on
     * special terminals, since other terminals always get the grey Montserrat styling.
     */
    private void addTotalsLeftRow(ViewGroup parent, int labelResId, String column2, int helpResId,boolean bold)
    {
        LayoutInflater inflater=getActivity().getLayoutInflater();
        View v=inflater.inflate(
                AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_dialogcashiershift_line_totals_left),
                null);
        TextView col1=((TextView) v.findViewById(R.id.lt_dialogcashiershift_tvLineTotalsColumn1));
        TextView col2=((TextView) v.findViewById(R.id.lt_dialogcashiershift_tvLineTotalsColumn2));

        col1.setText(labelResId);
        col2.setText(column2);

        if(!isSpecialTerminal()) {
            col2.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
            col1.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
            applyFont(col1,"fonts/Montserrat-Bold.ttf");
            applyFont(col2,"fonts/Montserrat-Regular.ttf");
        }else if(bold){
            col2.setTypeface(null, Typeface.BOLD);
            col1.setTypeface(null,Typeface.BOLD);
        }

        parent.addView(v);
        setHelpButton(v, helpResId, labelResId);
    }

    /**
     * Same as addTotalsLeftRow() but takes the label as a ready string. It is used for per-group
     * rows and formatted captions. The help title passed is 0, so a clickable help would show no
     * title resource.
     */
    private void addTotalsTextRow(ViewGroup parent, String label, String column2,int helpResId,boolean bold)
    {
        LayoutInflater inflater=getActivity().getLayoutInflater();
        View v=inflater.inflate(
                AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_dialogcashiershift_line_totals_left),
                null);
        TextView col1=((TextView) v.findViewById(R.id.lt_dialogcashiershift_tvLineTotalsColumn1));
        TextView col2=((TextView) v.findViewById(R.id.lt_dialogcashiershift_tvLineTotalsColumn2));

        col1.setText(label);
        col2.setText(column2);

        if(!isSpecialTerminal()){
            col2.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
            col1.setTextColor(getResources().getColor(R.color.su1_mediumgrey));

            applyFont(col1,"fonts/Montserrat-Bold.ttf");
            applyFont(col2,"fonts/Montserrat-Regular.ttf");

        }else if(bold){
            col2.setTypeface(null,Typeface.BOLD);
            col1.setTypeface(null,Typeface.BOLD);
        }

        parent.addView(v);
        setHelpButton(v, helpResId, 0);
    }

    // Must not run on the main thread: when called from it, the work is handed to a worker thread.
    private void closeShift(Decimal cashOutValue){

        // A detached fragment has no activity, so the close is silently skipped.
        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Checks whether this call is on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final CashierShiftDialog self = this;
            // The worker runs closeShiftInBackground(), which re-enters this method off the main
            // thread and so takes the else branch. Any Throwable there is caught and logged
            // instead of ending the thread.
            Thread t = new Thread( () -> self.closeShiftInBackground(cashOutValue),"closeShiftAndLogOut");
            t.start();
            return;
        }else{
            // Progress is shown on the UI thread while the blocking close work continues here.
            activity.runOnUiThread( () -> {
                showProgress(activity);
            });
            try{

                TAppAndroPos context=TAppAndroPos.getInstance();

                CashierShiftManager terminal=context.getShiftManager();

                // The boolean preference is passed to the manager as 1 or 0. It defaults to false,
                // giving 0.
                boolean _cashierShiftMode = context.getPreferences().getBoolean("Basic/CahierShiftMode", false);

                // Whether the manager prints the shift report defaults to true.
                boolean print= (context.getPreferences().getBoolean("Basic/CahierShiftReportPrint",  true));

                // The cash drawer is opened before the shift is closed, only when drawer control
                // is enabled.
                if(TAppAndroPos.getInstance().isDrawerControlEnabled())
                    TAppAndroPos.getInstance().getFiscalDevice().openDrawer();

                // This call can block. Any exception skips the success runnable below and goes to
                // the catch block.
                terminal.closeShift(shift.getOperator(),cashOutValue,print,_cashierShiftMode?1:0,getActivity());

                activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {

                        // This is set before dismissing so that onDestroyView() reports success to
                        // actionCallback.
                        shiftClosed=true;

                        // Dismissing destroys the view, which fires onDestroyView() with
                        // shiftClosed already true.
                        dismissDialog();

                        Operator cashierShiftOperator=shift.getOperator();
                        Operator loggedOperator=TAppAndroPos.getInstance().getCurrentOperator();
                        // Logout happens only when someone is logged in, their id equals the shift
                        // operator's id, and logoutOnClose is set. Closing another cashier's shift
                        // keeps the current session.
                        if(loggedOperator!=null&&cashierShiftOperator.getOperatorId()==loggedOperator.getOperatorId()&&logoutOnClose){

                            final Intent it=new Intent("finishActivitySale");
                            // The broadcast is sent before the operator is logged out.
                            activity.sendBroadcast(it);

                            AppContext.getLogger().log(Level.FINER,"logoutOperator() by TDialogCashierShift.closeShiftAndLogOut()");
                            TAppAndroPos.getInstance().logoutOperator2();

                        }

                        if(closeCallback!=null)
                            closeCallback.refresh();

                    }
                });

            }catch (Exception e){
                // On failure shiftClosed stays false and the dialog stays open, so onDestroyView() later
                // reports failure.
                AppContext.getLogger().logError(Level.SEVERE,e.getMessage(),e);
                AppContext.getAlertService().showExceptionRes(activity, R.string.dlg_cashiershift_errorShiftClose,e);
            }finally {
                // Posted after the success runnable, so on success the dialog is dismissed before
                // the progress is released and the buttons are re-enabled.
                activity.runOnUiThread( () -> {
                    hideProgress();
                });
            }

        }
    }

    /**
     * busy=true disables the buttons (from showProgress) and false enables them (from
     * hideProgress). The exit button can be absent in some layouts, hence its null check.
     */
    private void setButtonsEnabled(boolean busy) {
        printButton.setEnabled(!busy);
        closeShiftButton.setEnabled(!busy);
        if (exitButton != null) {
            exitButton.setEnabled(!busy);
        }
    }

    /**
     * Report and both close modes share the report title, and both state modes share the state
     * title. An unmatched mode keeps msgId at 0 and returns "", which makes updateTitle() hide the
     * title bar.
     */
    private String getTitle(){

        int msgId=0;
        switch (mode){
            case ShiftClose:case ShiftCloseAll:case Report:
                msgId=R.string.dlg_cashiershift_shiftReport;
                break;
            case State:case StateAll:
                msgId=R.string.dlg_cashiershift_shiftState;
                break;
        }
        return (msgId==0)?"":getActivity().getString(msgId);
    }

    /**
     * True for four UI layouts: NexGo, K17, AldelinSDF64 and K2Pay. They show the print button,
     * use theme or red colors instead of grey Montserrat text, and go fullscreen in onStart().
     */
    private boolean isSpecialTerminal(){
        TAppAndroPos.TerminalModel tm= TAppAndroPos.getInstance().getUiLayout();
        switch (tm){
            case NexGo: case K17: case AldelinSDF64: case K2Pay:
                return true;
            default:
                return false;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Stays zero unless a cash-out group of type 2 is found below. It feeds the settlement
        // section.
        Decimal cashierWillbeLeftInTheCash=Amounts.ZERO;

        // The theme is applied before any attribute is resolved, because the layout ids below come
        // from theme attributes.
        getActivity().setTheme(TAppAndroPos.getInstance().getThemeResId(true));
        int layout= AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_dialogcashiershift);

        rootView=getActivity().getLayoutInflater().inflate(layout, null);

        // StateAll leaves the header section empty. Every other mode shows the status, number,
        // operator, times, duration and the three per-hour rates.
        if(mode!=CashierShiftMode.StateAll){
            LinearLayout ltHeaders=(LinearLayout) rootView.findViewById(R.id.lt_dialogcashiershift_ltHeaders);

            addHeaderRow(ltHeaders,R.string.dlg_cashiershift_status,getString(shift.isClosed()?R.string.dlg_cashiershift_statusValueClosed:R.string.dlg_cashiershift_statusValueOpen),-1);
            addHeaderRow(ltHeaders,R.string.dlg_cashiershift_shiftNo,String.valueOf(shift.getShiftNumber()),-1);
            addHeaderRow(ltHeaders,R.string.dlg_cashiershift_operator,shift.getOperator().getFullName(),-1);
            addHeaderRow(ltHeaders,R.string.dlg_cashiershift_startTime,shift.getStartTime().format2(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.DateTime)),-1);
            // An open shift shows "-" as stop time instead of formatting a stop time.
            addHeaderRow(ltHeaders,R.string.dlg_cashiershift_stopTime,(shift.isClosed()?shift.getStopTime().format2(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.DateTime)):"-"),-1);
            addHeaderRow(ltHeaders,R.string.dlg_cashiershift_duration,shift.getDuration(),-1);
            addHeaderRow(ltHeaders,R.string.dlg_cashiershift_recPerHour,shift.getReceiptsPerHour().format("0.00"),-1);
            addHeaderRow(ltHeaders,R.string.dlg_cashiershift_valPerHour,shift.getValuePerHour().format("0.00"),-1);
            addHeaderRow(ltHeaders,R.string.dlg_cashiershift_itemsPerHour,shift.getItemsPerHour().format("0.00"),-1);
        }

        LinearLayout ltFunds=(LinearLayout) rootView.findViewById(R.id.lt_dialogcashiershift_ltFunds);

        String defcurr = "";
        Decimal baseFundBalance = Amounts.ZERO;
        // Only the first base-currency fund is used, because of the break. Its balance and name
        // become baseFundBalance and defcurr. If there is none, both stay zero and "" for every
        // later calculation.
        for(ReceiptInfo.ReceiptItem i : shift.getFunds()){
            if(i.isBaseCurrency()){
                String t="%s %s";
                addHighlightedFundsRow(ltFunds,R.string.dlg_cashiershift_stateFund,String.format(t,i.getText(), getString(R.string.dlg_cashiershift_balance)),String.valueOf(i.getCashCount()),i.getUnitPrice().format("0.00"),R.string.dlg_cashiershift_helpCashFound);
                baseFundBalance=i.getUnitPrice();
                defcurr=i.getText();
                break;
            }
        }

        // Every non-base currency gets its own highlighted row with the currency-specific help,
        // after the base row.
        for(ReceiptInfo.ReceiptItem i : shift.getFunds()){
            if(!i.isBaseCurrency()){
                addHighlightedFundsRow(ltFunds,R.string.dlg_cashiershift_stateFund,i.getText(),String.valueOf(i.getCashCount()),i.getUnitPrice().format("0.00"),R.string.dlg_cashiershift_helpCashFound_currency);
            }
        }

        // This loop has no break, so each base-currency item adds the seven payment-form rows. The
        // ReceiptItem fields are reused per form: gross value for card, net value for credit,
        // amount for coupon, unit count for DRS coupon, tax value for transfer, quantity for check
        // and total for other.
        for(ReceiptInfo.ReceiptItem i : shift.getFunds()){
            if(i.isBaseCurrency()){
                addFundsRow(ltFunds,R.string.app_pform_Card_s,String.valueOf(i.getCardCount()),i.getGrossValue().format("0.00"),R.string.dlg_cashiershift_helpCard);
                addFundsRow(ltFunds,R.string.app_pform_Credit_s,String.valueOf(i.getCreditCount()),i.getNetValue().format("0.00"),0);
                addFundsRow(ltFunds,R.string.app_pform_Coupon_s,String.valueOf(i.getCouponCount()),i.getAmount().format("0.00"),R.string.dlg_cashiershift_helpCoupon);
                addFundsRow(ltFunds,R.string.app_pform_Coupon_drs,String.valueOf(i.getDrsCouponCount()),i.getUnitCount().format("0.00"),R.string.dlg_cashiershift_helpCouponDrs);
                addFundsRow(ltFunds,R.string.app_pform_MoneyTransfer_s,String.valueOf(i.getTransferCount()),i.getTaxValue().format("0.00"),0);
                addFundsRow(ltFunds,R.string.app_pform_Check_s,String.valueOf(i.getCheckCount()),i.getQuantity().format("0.00"),R.string.dlg_cashiershift_helpCheck);
                addFundsRow(ltFunds,R.string.app_pform_Other_s,String.valueOf(i.getOtherCount()),i.getTotal().format("0.00"),0);
            }
        }
        // True for any default language other than "en". It selects getOperationNamePl() for the
        // group labels below.
        boolean isPolish=!Locale.getDefault().getLanguage().equals("en");


        TextView cashTurnovers=(TextView) rootView.findViewById(R.id.lt_dialogcashiershift_cashTurnover);

        // Only special terminals append the base currency name to this heading.
        if(isSpecialTerminal())
            cashTurnovers.setText(getString(R.string.dlg_cashiershift_cashTurnover)+" "+defcurr);

        LinearLayout ltCashTurnovers=(LinearLayout) rootView.findViewById(R.id.lt_dialogcashiershift_ltCashTurnovers);

        // Revenue is the base fund balance minus net cash movement. For example, balance 500.00,
        // cash-in 200.00 and cash-out 50.00 give 500 - (200 - 50) = 350.00.
        addTotalsLeftRow(ltCashTurnovers,R.string.dlg_cashiershift_revenueFromSales,baseFundBalance.subtract(shift.getCashInTotal().subtract(shift.getCashOutTotal())).format("0.00"),R.string.dlg_cashiershift_revenueFromSalesHelp,true);
        addTotalsLeftRow(ltCashTurnovers,R.string.dlg_cashiershift_cashIn,shift.getCashInTotal().format("0.00"),R.string.dlg_cashiershift_helpCashInOut,false);

        // Each cash-in group adds an indented " - name" row with its value and no help.
        for(FiscalPrinter.Group i : shift.getCashInGroups())
          addTotalsTextRow(ltCashTurnovers," - "+(isPolish?OperationNames.getOperationNamePl(i.getType()):OperationNames.getOperationName(i.getType())) ,i.getValue().format("0.00"),0,false);

        addTotalsLeftRow(ltCashTurnovers,R.string.dlg_cashiershift_cashOut,shift.getCashOutTotal().format("0.00"),R.string.dlg_cashiershift_helpCashInOut,false);


        for(FiscalPrinter.Group i : shift.getCashOutGroups()){
            addTotalsTextRow(ltCashTurnovers," - "+(isPolish?OperationNames.getOperationNamePl(i.getType()):OperationNames.getOperationName(i.getType())),i.getValue().format("0.00"),0,false);
            // If several groups have type 2, the last one's value wins.
            if(i.getType()==2)
                cashierWillbeLeftInTheCash=i.getValue();
        }

        // The format string receives the base currency name, which is "" when no base fund exists.
        addTotalsTextRow(ltCashTurnovers,String.format(getString(R.string.dlg_cashiershift_cashInBaseCurrBalance),defcurr),baseFundBalance.format("0.00"),0,true);


        // Settlement details appear only for a closed shift with a cash settlement. Otherwise the
        // block keeps its layout visibility.
        if(shift.isClosed()&&shift.hasCashSettlement()){

            LinearLayout llMankoSuperata=(LinearLayout) rootView.findViewById(R.id.ll_dialogcashiershift_mankoSuperata);
            llMankoSuperata.setVisibility(View.VISIBLE);

            TextView tvSettlementOfCash = (TextView) llMankoSuperata.findViewById(R.id.tv_dialogcashiershift_settlementOfCash);
            TextView tvMankoSuperata = (TextView) llMankoSuperata.findViewById(R.id.tv_dialogcashiershift_mankoSuperata);
            TextView tvMankoSuperata_value = (TextView) llMankoSuperata.findViewById(R.id.tv_dialogcashiershift_mankoSuperata_Value);
            TextView tvMankoSuperataShouldBe_value = (TextView) llMankoSuperata.findViewById(R.id.tv_dialogcashiershift_mankoSuperataShouldBe_Value);
            TextView tvMankoSuperataIs_value = (TextView) llMankoSuperata.findViewById(R.id.tv_dialogcashiershift_mankoSuperataIs_Value);

            tvSettlementOfCash.setText( String.format(getString(R.string.dlg_cashiershift_settlementOfCash),defcurr));
            // The expected value is baseFundBalance combined with the type-2 cash-out value
            // through add2(). The actual value shows the type-2 cash-out value alone.
            tvMankoSuperataShouldBe_value.setText(baseFundBalance.add2(cashierWillbeLeftInTheCash).format("0.00"));
            tvMankoSuperataIs_value.setText(cashierWillbeLeftInTheCash.format("0.00"));
            // The label is chosen by the sign of baseFundBalance and the amount is shown unsigned.
            // For example, -12.50 picks the superata label and displays 12.50, while 12.50 picks
            // manko.
            tvMankoSuperata.setText(baseFundBalance.isPositive()?R.string.dlg_cashiershift_manko :R.string.dlg_cashiershift_superata);
            tvMankoSuperata_value.setText(baseFundBalance.abs().format("0.00"));



            if(!isSpecialTerminal()){

                tvSettlementOfCash.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
                tvMankoSuperataIs_value.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
                tvMankoSuperataShouldBe_value.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
                tvMankoSuperata_value.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
                tvMankoSuperata.setTextColor(getResources().getColor(R.color.su1_mediumgrey));

                applyFont(tvSettlementOfCash,"fonts/Montserrat-Bold.ttf");
                applyFont(tvMankoSuperata,"fonts/Montserrat-Bold.ttf");
                applyFont(tvMankoSuperata_value,"fonts/Montserrat-Bold.ttf");
                applyFont(tvMankoSuperataShouldBe_value,"fonts/Montserrat-Bold.ttf");
                applyFont(tvMankoSuperataIs_value,"fonts/Montserrat-Bold.ttf");

            }
        }


        LinearLayout ltTotals=(LinearLayout) rootView.findViewById(R.id.lt_dialogcashiershift_ltTotals);

        // The receipt value is sales minus packages and DRS packages sold, with both returned
        // values then combined through add2().
        addTotalsRow(ltTotals,R.string.dlg_cashiershift_receiptCount,String.valueOf(shift.getReceiptCount()),shift.getSalesValue().subtract(shift.getPackagesSoldValue()).subtract(shift.getDrsPackagesSoldValue()).add2(shift.getPackagesReturnedValue()).add2(shift.getDrsPackagesReturnedValue()).format("0.00"),0);
        // For example, 40 items with 5 package items and 3 DRS items shows 32.
        addTotalsRow(ltTotals,R.string.dlg_cashiershift_itemsCount,String.valueOf(shift.getItemsCount()-shift.getPackageItemCount()-shift.getDrsItemCount()),"",R.string.dlg_cashiershift_helpItemsCount);
        addTotalsRow(ltTotals,R.string.dlg_cashiershift_receiptCancelCount,String.valueOf(shift.getCancelledReceiptCount()),shift.getCancelledReceiptsValue().format("0.00"),R.string.dlg_cashiershift_helpCancelled);
        addTotalsRow(ltTotals,R.string.dlg_cashiershift_stornoCount,String.valueOf(shift.getStornoCount()),shift.getStornoValue().format("0.00"),R.string.dlg_cashiershift_helpStorno);
        // Percent columns use formatWithDigits(2) with "%" appended, and values use "0.00".
        addTotalsRow(ltTotals,R.string.dlg_cashiershift_discountTotal,shift.getDiscountTotalPercent().formatWithDigits(2)+"%",shift.getDiscountTotalValue().format("0.00"),R.string.dlg_cashiershift_helpDiscountTotal);
        addTotalsRow(ltTotals,R.string.dlg_cashiershift_discountValue,"",shift.getValueDiscountTotal().format("0.00"),0);
        addTotalsRow(ltTotals,R.string.dlg_cashiershift_discountPerc,"",shift.getPercentDiscountTotal().format("0.00"),0);
        addTotalsRow(ltTotals,R.string.dlg_cashiershift_discountStat1,shift.getStat1DiscountPercent().formatWithDigits(2)+"%",shift.getStat1DiscountValue().format("0.00"),R.string.dlg_cashiershift_helpDiscountStat1);
        // Net packages are sold minus returned. For example, 10 sold and 3 returned shows 7, and
        // the values are subtracted the same way.
        addTotalsRow(ltTotals,R.string.dlg_cashiershift_packagesTotal,String.valueOf(shift.getPackagesSoldCount()-shift.getPackagesReturnedCount()),shift.getPackagesSoldValue().subtract(shift.getPackagesReturnedValue()).format("0.00"),0);
        addTotalsRow(ltTotals,R.string.dlg_cashiershift_packagesSold,String.valueOf(shift.getPackagesSoldCount()),shift.getPackagesSoldValue().format("0.00"),0);
        addTotalsRow(ltTotals,R.string.dlg_cashiershift_packagesReturned,String.valueOf(shift.getPackagesReturnedCount()),shift.getPackagesReturnedValue().format("0.00"),0);
        addTotalsRow(ltTotals,R.string.dlg_cashiershift_drs_packagesTotal,String.valueOf(shift.getDrsPackagesSoldCount()-shift.getDrsPackagesReturnedCount()),shift.getDrsPackagesSoldValue().subtract(shift.getDrsPackagesReturnedValue()).format("0.00"),0);
        addTotalsRow(ltTotals,R.string.dlg_cashiershift_drsPackagesSold,String.valueOf(shift.getDrsPackagesSoldCount()),shift.getDrsPackagesSoldValue().format("0.00"),0);
        addTotalsRow(ltTotals,R.string.dlg_cashiershift_drsPackagesReturned,String.valueOf(shift.getDrsPackagesReturnedCount()),shift.getDrsPackagesReturnedValue().format("0.00"),0);
        addTotalsRow(ltTotals,R.string.dlg_cashiershift_drs_coupons,String.valueOf(shift.getDrsCouponsCount()),shift.getDrsCouponsValue().format("0.00"),R.string.dlg_cashiershift_helpEmitedDrsCoupons);

        printButton = (Button)rootView.findViewById(R.id.dlg_cashiershift_btnPrint);

        // Non-special terminals hide the print button, so printing is reachable only on special
        // terminals.
        if(isSpecialTerminal()) {
            printButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPrintShiftClicked();
                }
            });
        } else {
            printButton.setVisibility(View.GONE);
        }

        closeShiftButton = (Button)rootView.findViewById(R.id.dlg_cashiershift_btnCloseShift);
        // A closed shift or StateAll hides the close button, and the null check allows layouts
        // without one.
        if(mode== CashierShiftMode.StateAll||shift.isClosed()){
            if(closeShiftButton != null) {
                closeShiftButton.setVisibility(View.GONE);
            }
        }

        // Only these modes with an open shift get a listener. In State or ShiftCloseAll with an
        // open shift the button stays visible but does nothing.
        if(mode== CashierShiftMode.ShiftClose||mode==CashierShiftMode.Report){
            if(!shift.isClosed())
                closeShiftButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) { onCloseShiftClicked(); }
                        });
        }

        Button exit;

        // The exit button id depends on the device type. Either lookup may find nothing, which
        // leaves exitButton null and unwired.
        if (AppContext.getApp().getDeviceProfile().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.Sunmi, DeviceTypeDetector.DeviceType.Common)) {
            exit = (Button)rootView.findViewById(R.id.lt_dlgrp_btnExit);
        } else {
            exit = (Button)rootView.findViewById(R.id.dlg_cashiershift_btnCancel);
        }

        exitButton = exit;
        if (exitButton != null) {
            exitButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDialog();
                        }
                    });
        }

        // A plain Dialog is built and returned instead of the default one. This fragment is
        // registered as its cancel listener so back or outside cancel reaches DialogFragment's
        // handling.
        dialog=new Dialog(getContext());
        dialog.setCancelable(true);
        dialog.setOnCancelListener(this);
        if(!isSpecialTerminal())
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestWindowFeature must precede setContentView, or Android rejects it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // updateTitle() runs before the content is set. It works here because rootView and dialog
        // are both already assigned.
        updateTitle();

        dialog.setContentView(rootView);
        dialog.show();

        if(isSpecialTerminal()) {
            // getIdentifier() yields 0 when the platform has no such divider, so the lookup can
            // return null and is checked.
            int titleDividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View titleDivider = dialog.findViewById(titleDividerId);
            if (titleDivider != null)
                titleDivider.setBackgroundColor(getResources().getColor(R.color.k17_col_darkgray));
        }

        // -1 is MATCH_PARENT, so the dialog window fills the screen in both directions.
        dialog.getWindow().setLayout(-1, -1);
        return dialog;
    }

    /**
     * Must run on the UI thread. It disables the buttons while the close runs and stores the
     * reporter that hideProgress() releases.
     */
    private void showProgress(FragmentActivity activity) {

        DelayedProgressDialog pd=DialogFactory.create(activity,activity.getString(R.string.dlg_cashiershift_inProgress));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // showDelayed() is used instead of show(), with cancel disabled so the user cannot back
        // out mid-close.
        pd.showDelayed(activity);

        progressController=new ProgressDialogReporter(pd,activity);
        progressController.setStageDescription(activity.getString(R.string.dlg_cashiershift_inProgress_msg));

        setButtonsEnabled(true);

    }

    private void hideProgress() {

        // Assumes showProgress() already ran. closeShift() guarantees this by posting both in
        // order.
        progressController.release();

        setButtonsEnabled(false);

    }

    /**
     * dismiss() tears down the view, so every exit path ends in onDestroyView() and one callback
     * to actionCallback.
     */
    private void dismissDialog(){
        dismiss();
    }

    /**
     * Runs the confirmation on a new thread, since askYesNoCancel() returns its answer directly
     * and so waits for the user. Only a YES answer continues.
     */
    private void onCloseShiftClicked(){

        if(actionRunning) return;
        actionRunning=true;

        new Thread(new Runnable() {
            @Override
            public void run() {

                try{

                    final String msg=String.format(getActivity().getString(R.string.dlg_cashiershift_shiftCloseQuestion),shift.getOperator().getFullName());

                    if(AppContext.getAlertService().askYesNoCancel(getActivity(),getActivity().getString(R.string.dlg_cashiershift_shiftReport),msg,false)==AlertService.DialogResult.YES){
                        // The numpad's confirm handler calls closeShift() on its own thread. The
                        // else branch calls it from this worker thread, so it runs directly
                        // without another hop.
                        if(cashOutRequired){
                            new NumpadDialog(getActivity().getString(R.string.activity_login_shiftCashOut), "",
                                    2, TAppAndroPos.getInstance().isDotlessMode(),
                                    "0.00", true,false, false, true,
                                    new NumpadDialog.NumpadListener() {
                                        @Override public void onValueChanged(String value) { }
                                        @Override
                                        public void onConfirm(Decimal value, String username, String password) {
                                            // The entered amount may equal the limit but not
                                            // exceed it. With a limit of 1000, 1000.00 is accepted
                                            // and 1000.01 shows the warning and leaves the shift
                                            // open.
                                            if (value.compareTo(Amounts.copyOf(ActivitySale.maxCashInOut)) > 0) {
                                                String s = AppContext.getContext().getString(R.string.activity_sale_maxCashInOut_warning);
                                                String message = String.format(s, ActivitySale.maxCashInOut.intValue());
                                                AppContext.getAlertService().showWarningDialog(
                                                        getActivity(),
                                                        getActivity().getString(R.string.alertUi_error),
                                                        message
                                                );
                                                return;
                                            }

                                            closeShift(value);

                                        }

                                        @Override
                                        public void onCancel2() {

                                        }
                                    }, false).show(getActivity().getSupportFragmentManager(), "");

                        }else{
                            closeShift(Amounts.ZERO);
                        }
                    }

                }catch (Throwable e){
                    AppContext.getLogger().log(Level.SEVERE,"Błąd podczas zamykania zmiany kasjera");
                }finally {
                    // This runs as soon as the question and the numpad launch return, before the
                    // close itself, so the flag only covers that launch phase.
                    actionRunning=false;
                }

            }
        },"onBtnCloseShift").start();

    }

    /**
     * The worker only posts the print call to the UI thread, so the printer is driven there.
     * actionRunning is cleared as soon as the post is made.
     */
    private void onPrintShiftClicked(){
        if(actionRunning) return;
        actionRunning=true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try{

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // The whole shift object is handed to the receipt printer. A
                                // PrinterException is shown as an error alert on this activity.
                                TAppAndroPos.getInstance().getFiscalReceiptPrinter().printMessage(shift);

                            } catch (PrinterException e) {
                                AppContext.getAlertService().showExceptionRes(getActivity(), R.string.dlg_cashiershift_errorPrint, e);
                            }
                        }
                    });
                }finally {
                    actionRunning=false;
                }

            }
        },"onBtnPrintShift").start();
    }

    /**
     * Entry point of the worker started by closeShift(). It calls closeShift() again off the main
     * thread and logs any Throwable that escapes.
     */
    private void closeShiftInBackground(Decimal cashOutValue){
        try{

            closeShift(cashOutValue);

        }catch (Throwable e){
            AppContext.getLogger().log(Level.SEVERE,"Błąd podczas zamykania zmiany kasjera");
        }
    }

    /**
     * onCreateDialog() reads shift without a null check, so init must run before the dialog is built.
     * actionCallback must also be non-null for onDestroyView().
     */
    void init(CashierShift shift, CashierShiftMode mode, ResourceProvider closeCallback, ResultCallback actionCallback, boolean cashOutRequired,boolean logoutOnClose){
        this.shift=shift;
        this.mode=mode;
        this.closeCallback=closeCallback;
        this.actionCallback=actionCallback;
        this.cashOutRequired=cashOutRequired;
        this.logoutOnClose=logoutOnClose;
    }

    /**
     * Loads the typeface from the app's assets on each call.
     */
    private void applyFont(TextView tv, String path){
        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), path);
        tv.setTypeface(myTypeface);
    }

    /**
     * A zero messageId hides the row's help icon (INVISIBLE keeps its space) and leaves the row
     * unclickable. Any other id makes the whole row open the help dialog.
     */
    private void setHelpButton(View parent, int messageId, int titleId) {
        if (messageId == 0) {
            TextView btn = parent.findViewById(R.id.lt_dialogcashiershift_btnLineHelp);
            if (btn != null) {
                btn.setVisibility(View.INVISIBLE);
            }
        } else {
            parent.setOnClickListener(new HelpClickListener(titleId, messageId));
        }
    }

    @Override
    public void onDestroyView() {
        if (shiftClosed) {
            actionCallback.onSuccess(null);
        } else {
            actionCallback.onFailure(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {

        FragmentActivity a = getActivity();
        if (a instanceof KeyboardStateListener) {
            KeyboardStateListener kbs = (KeyboardStateListener)a;
            kbs.onKeyboardChanged();
        }

        super.onPause();
    }

    /**
     * Shows the title in the layout's title view, hiding the title bar when there is no title;
     * layouts without a title view get the title set on the dialog itself.
     */
    public void updateTitle() {

        TextView titleText = rootView.findViewById(R.id.lt_dlgrp_title);
        if (titleText != null) {
            if ("".equals(getTitle())) {
                View t = rootView.findViewById(R.id.lt_dialog_mem_titleBar);
                if (t != null) {
                    t.setVisibility(View.GONE);
                }
            } else {
                titleText.setText(getTitle());
            }

        } else {
            dialog.setTitle(getTitle());
        }

    }

    @Override
    public void onStart() {

        if(isSpecialTerminal()&&TAppAndroPos.getInstance()
                .isApiLevelAtLeast(Build.VERSION_CODES.KITKAT)){
            window=getDialog().getWindow();
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        FragmentActivity a = getActivity();
        // Mirrors onPause(): the host is told the keyboard is shown when the dialog starts.
        if (a instanceof KeyboardStateListener) {
            KeyboardStateListener kbs = (KeyboardStateListener)a;
            kbs.onKeyboardShown();
        }
        super.onStart();
    }
}

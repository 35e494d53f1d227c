/*
 * Shows a filterable list of invoice headers for a date range. The controls are checkbox pairs, an
 * operator spinner, a customer picker and min/max value buttons. Every filter change rebuilds a
 * QueryFilter array in buildFilters and passes it to refreshList, which reads headers on a worker
 * thread, refills the adapter on the UI thread and then lets updateTotals recompute the summary. A
 * row click either returns the chosen receipt and POS ids (selectAction 2) or opens an
 * InvoiceDialog, with clickCount blocking repeat opens until onResult resets it. The PDF, print
 * and e-mail buttons build a report from the same filters plus the adapter rows on background
 * threads. Launch extras can preset the filters, and some of them lock filters.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import app.catalog.Customer;
import app.catalog.CustomerList;
import app.catalog.Operator;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.QueryFilter;
import app.dialogs3.DialogResultListener;
import app.dialogs3.KbdDialogFragment;
import app.filter.Filter;
import app.print.template.TemplateException;
import app.print.template.TemplatePrinter;
import app.print.template.TemplateSource;
import app.receipt.Receipt;
import app.receipt.ReceiptHeader;
import app.receipt.ReceiptHeaderList;
import app.receipt3.ParamEntry;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.AndroidUtils;
import app.util.ResourceProvider;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import service.Executor;
import ui.progress.ProgressDialogReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityPdfPreview;
import pl.com.galnolix.android.andropos.activities.NumpadDialog;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityInvoiceList extends AbstractDateRangeReportActivity implements AdapterView.OnItemClickListener, DialogResultListener{

    private ListView listView;
    /**
     * Read from the "SelectAction" extra in onCreate, defaulting to 1. The value 2 makes a row
     * click finish with the chosen ids, and onBackPressed echoes this value back to the caller.
     */
    private int selectAction=1;
    /**
     * Row layout resolved from the theme in onCreate. It must be set before the adapter is
     * constructed, because the adapter constructor passes it to ArrayAdapter and getView compares
     * recycled views against it.
     */
    private int rowLayoutRes=0;
    private InvoiceListAdapter adapter=null;

    /**
     * Loaded in onCreate and left null if loading fails. Spinner position p maps to item p-1,
     * because position 0 holds the "all operators" label.
     */
    private CustomerList operators=null;
    /**
     * Starts at 0 to match the initial setSelection(0). Because of that, the spinner's first
     * selection callback does not trigger a second load on top of the one at the end of onCreate.
     */
    private int lastOperatorPosition =0;
    /**
     * Set from the customer picker result and cleared to 0 by onBtnClearClients or when the picked
     * customer has no usable name.
     */
    private int customerIdFilter=0;//=select all

    private Spinner operatorSpinner=null;
    private CheckBox activeYesBox=null;
    private CheckBox activeNoBox=null;
    private CheckBox paidBox=null;
    private CheckBox notPaidBox=null;
    private CheckBox invoiceTypeBox=null;
    private CheckBox invoiceFromReceiptBox=null;
    private CheckBox invoiceCorrectionBox=null;
    private CheckBox printedBox=null;
    private CheckBox notPrintedBox=null;
    private CheckBox vatCommonBox=null;
    private CheckBox vatMarkupBox=null;
    private CheckBox nipWithBox=null;
    private CheckBox nipWithoutBox=null;
    private Button valueFromButton=null;
    private Button valueToButton =null;
    private Button valueFromResetButton=null;
    private Button valueToResetButton=null;
    private TextView invoiceCountView=null;
    private TextView linesCountView=null;
    private TextView totalView=null;
    /**
     * The three summary strings below are cached by updateTotals so that onBtnSumClick can show
     * them. They stay null until the first load finishes.
     */
    private String linesCountText=null;
    private String totalText=null;
    private String invoiceCountText=null;
    private TextView clientView=null;

    private SlidingDrawer summaryDrawer=null;

    /**
     * Counts row clicks since the last onResult. Only the click that moves it from 0 to 1 opens
     * anything.
     */
    private int clickCount=0;


    //The min. value for the invoice sales value.
    private Decimal valueFrom=null;

    //The max. value for the invoice sales value.
    private Decimal valueTo=null;

    /**
     * Set in onCreate only when the "ReceiptIdFilter" extra is non-empty; it then limits the list
     * to those document ids on every reload.
     */
    private int[] receiptIdFilter=null;
    
    /**
     * Turns the current UI state into database filters. The date range always comes first. For
     * each two-box pair, both boxes checked means no restriction, so no filter is added. The
     * document-type and VAT filters are added on every call.
     */
    private QueryFilter[] buildFilters() {
        ArrayList<QueryFilter> l = new ArrayList<>();
        l.add(QueryFilter.forDatePeriod(buildDateRange()));
        // Spinner index 0 is the "all operators" entry. For example, position 3 selects
        // operators.get(2).
        int operatorPosition=operatorSpinner.getSelectedItemPosition();
        if (operatorPosition !=0){
            Operator operator=operators.get(operatorPosition-1);
            l.add(QueryFilter.forOperatorId(operator.getOperatorId()));
        }
        if (customerIdFilter!=0){
            l.add(QueryFilter.forCustomerId(customerIdFilter));
        }
        boolean cbActiveYesChecked=activeYesBox.isChecked();
        boolean cbActiveNoChecked=activeNoBox.isChecked();
        // With exactly one box checked, one isActive filter for that state is added. With both
        // checked, the pair is skipped.
        if (!cbActiveYesChecked || !cbActiveNoChecked){
            if (cbActiveYesChecked){
                l.add(QueryFilter.forIsActive(true));
            }
            if (cbActiveNoChecked){
                l.add(QueryFilter.forIsActive(false));
            }
        }
        boolean cbPaidChecked=paidBox.isChecked();
        boolean cbNotPaidChecked=notPaidBox.isChecked();
        if (!cbPaidChecked || !cbNotPaidChecked){
            // Both flags are passed to a single filter, which is built only when the pair is not
            // fully checked.
            l.add(QueryFilter.forPaymentCompletedIn(cbPaidChecked, cbNotPaidChecked));
        }
        boolean nipWithChecked=nipWithBox.isChecked();
        boolean nipWithoutChecked=nipWithoutBox.isChecked();
        if (!nipWithChecked || !nipWithoutChecked){
            l.add(QueryFilter.forNipEntered(nipWithChecked, nipWithoutChecked));
        }
        boolean cbDtInvChecked=invoiceTypeBox.isChecked();
        boolean cbInvFromRcptChecked=invoiceFromReceiptBox.isChecked();
        boolean cbInvCorrectionChecked=invoiceCorrectionBox.isChecked();
        // Only the checked document types are collected, and the resulting filter is added
        // whatever the count.
        List<PosDatabase.DocumentType> dtArgs = new ArrayList<>();
        if (cbDtInvChecked) dtArgs.add(PosDatabase.DocumentType.dtInvoice);
        if (cbInvFromRcptChecked) dtArgs.add(PosDatabase.DocumentType.dtInvoiceFromReceipt);
        if (cbInvCorrectionChecked) dtArgs.add(PosDatabase.DocumentType.dtInvoiceCorrection);
        l.add(QueryFilter.forDocTypes(dtArgs.toArray(new PosDatabase.DocumentType[dtArgs.size()])));
        boolean cbIsPrintedChecked=printedBox.isChecked();
        boolean cbIsNotPrintedChecked=notPrintedBox.isChecked();
        // Same pattern as the active pair: one printer-status filter for the single checked box,
        // none when both are checked.
        if (!cbIsPrintedChecked || !cbIsNotPrintedChecked){
            if (cbIsPrintedChecked) l.add(QueryFilter.forPrinterStatus(Receipt.FiscalStatus.ps1_Fiscalized));
            if (cbIsNotPrintedChecked) l.add(QueryFilter.forPrinterStatus(Receipt.FiscalStatus.ps0_NotFiscalized));
        }
        boolean cbVatMCommonChecked=vatCommonBox.isChecked();
        boolean cbVatMarkupChecked=vatMarkupBox.isChecked();
        // Both VAT flags are passed on every call. The VatMarkupCheckListener keeps at least one
        // of them checked after a user change.
        l.add(QueryFilter.forVatMarkupIn(cbVatMCommonChecked,cbVatMarkupChecked));
        // A null bound means unbounded. ValueInputListener stores null whenever zero is entered,
        // so 0.00 can never act as a bound.
        if (valueFrom!=null){
            l.add(QueryFilter.forValueMin(valueFrom));
        }
        if (valueTo!=null){
            l.add(QueryFilter.forValueMax(valueTo));
        }
        if (receiptIdFilter!=null && receiptIdFilter.length > 0){
            l.add(QueryFilter.forReceiptIds(receiptIdFilter));
        }
        return  l.toArray(new QueryFilter[l.size()]);
    }

    /**
     * Filtering in this screen goes through buildFilters and QueryFilter, so no Filter objects are
     * supplied to the base class.
     */
    @Override
    protected Filter[] getSelectedFilters() {
        return null;
    }

    /**
     * Renders the invoices_report template through the application's PDF exporter. The data comes
     * from the current filters plus the rows now in the adapter. It is called from the worker
     * threads of the PDF and e-mail handlers.
     */
    private void generateInvoiceReport() throws TemplateException {
        TemplateSource templateSource = TAppAndroPos.getInstance().getTemplateSource();
        TemplatePrinter docManager= TAppAndroPos.getInstance().getPdfExporter();
        InvoiceReportData2 invoiceReportData2=new InvoiceReportData2(buildFilters(),adapter);
        docManager.print(templateSource.getTemplate(R.raw.invoices_report),invoiceReportData2.asDataSource(),1,false,true);
    }
    /**
     * Tied to the button that opened the numpad, so a single class can serve both bounds. On
     * confirm, a zero value clears that bound. For example, entering 0.00 for "from" removes the
     * minimum. The buttons are then relabelled and the list reloaded.
     */
    private class ValueInputListener implements NumpadDialog.NumpadListener {
        private final View view;
        private ValueInputListener(View _view) {
            view =_view;
        }
        @Override public void onValueChanged(String newValue) {}
        @Override public void onConfirm(Decimal value, String stringResult, String comment) {
            if (view ==valueFromButton) {
                valueFrom =value.isZero()? null : value;
            }
            if (view==valueToButton){
                valueTo =value.isZero()? null : value;
            }
            updateValueButtons();
            refreshList(buildFilters());
        }
        @Override public void onCancel2() {}
    }
    /**
     * Labels each value button as "<label>: <amount> <currency>", or "<label>: -" when unset. For
     * example, valueFrom=150 gives the from-label followed by 150 with two decimals and the
     * currency. A reset button is enabled only while its bound is set.
     */
    private void updateValueButtons(){
        if (valueFrom ==null){
            String totalFrom=String.format("%s: %s %s", getString(R.string.activity_invlist_valuesFrom),"-","");
            valueFromButton.setText(totalFrom);
            valueFromResetButton.setEnabled(false);
        }else{
            String totalFrom=String.format("%s: %s %s", getString(R.string.activity_invlist_valuesFrom), valueFrom.formatWithDigits(2),getString(R.string.app_currency));
            valueFromButton.setText(totalFrom);
            valueFromResetButton.setEnabled(true);
        }
        if (valueTo ==null){
            String totalFrom=String.format("%s: %s %s", getString(R.string.activity_invlist_valuesTo),"-","");
            valueToButton.setText(totalFrom);
            valueToResetButton.setEnabled(false);
        }else{
            String totalFrom=String.format("%s: %s %s", getString(R.string.activity_invlist_valuesTo), valueTo.formatWithDigits(2),getString(R.string.app_currency));
            valueToButton.setText(totalFrom);
            valueToResetButton.setEnabled(true);
        }
    }
    @Override
    public ResourceProvider.ResourceType getType() {
        return ResourceProvider.ResourceType.rt00_undefined;
    }

    @Override
    protected int getLayoutId() {
        // The layout is taken from a theme attribute, so its content can vary by theme. This is
        // why several lookups and setters below check for null views.
        return AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_activity_invoicelist);
    }

    /**
     * Intentionally empty, because reloading is driven by refresh and by the listeners calling
     * refreshList.
     */
    @Override
    protected void applyFilters(Filter ... filters) {}

    @Override
    public void refresh() {
        // Rebuilds the filters from the current UI state rather than reusing earlier ones.
        refreshList(buildFilters());
    }
    /**
     * Ta metoda zapobiega dwukrotnemu otwarciu
     * aktywnosci, w sytuacji, kiedy uzytkownik kliknie
     * na dwa elementy listy z <u>malym</u> opoznieniem.
     * @return false, jesli zdarzenie nie jest pierwszym.
     */
    public boolean isFirstClick(){
        // The counter is never capped. Two quick taps give 1 (true) and then 2 (false), and every
        // later tap also returns false until onResult sets it back to 0.
        clickCount++;
        return clickCount==1;
    }

    /**
     * Odswieza liste faktur wedlug podanych kryteriow.
     */
    private void refreshList(final QueryFilter ... filters){
    // Shows a non-cancelable spinner, queries the headers on a new thread and posts the adapter
    // update back with runOnUiThread, since ArrayAdapter must be changed on the UI thread. Calls
    // are not serialized: each one starts its own thread, and the last result posted decides the
    // shown list.
    final DelayedProgressDialog pd=new DelayedProgressDialog(this);
        pd.setTitle(R.string.app_progress_defaultMessage);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.showDelayed(this);
        
        final ProgressDialogReporter reporter=new ProgressDialogReporter(pd,this);
        
        new Thread(new Runnable() {
        @Override public void run() {
        try{
            reporter.setStageDescription(getString(R.string.activity_rep_progressReadDb));
            // The filters are captured as built by the caller. Later UI changes do not affect a
            // query already running.
            final ReceiptHeaderList list=TAppAndroPos.getInstance().getDatabase2().getReceiptHeaders(filters);
            reporter.setStageDescription(getString(R.string.activity_rep_progressLoadingList));
            ActivityInvoiceList.this.runOnUiThread(new Runnable() {
            @Override public void run() {
            try{
                // Clearing before addAll replaces the contents instead of appending to the
                // previous result.
                adapter.clear();
                adapter.addAll(list.getItems());
                adapter.notifyDataSetChanged();
                //Zaznacza ostatnia pozycje listy:
                if (adapter.getCount()>0) listView.setSelection(adapter.getCount()-1);
                // Runs after the adapter is filled so that the summary counts the new rows.
                updateTotals();
            }catch(Throwable e){
                AppContext.getAlertService().showExceptionRes(ActivityInvoiceList.this,R.string.activity_rep_errorDbRead,e);
                AppContext.logger().log(Level.SEVERE,"Błąd w ActivityInvoiceList.refreshListView(TBillerReceiptFilter...)[1]",e);
            }finally{
                // Released in finally so that the progress dialog is closed even if filling the
                // list throws.
                reporter.release();
            }
            }});
        }catch(Throwable e){
            AppContext.getAlertService().showExceptionRes(ActivityInvoiceList.this, R.string.activity_rep_errorDbRead,e);
            AppContext.logger().log(Level.SEVERE, "Błąd w ActivityInvoiceList.refreshListView(TBillerReceiptFilter...)[2]", e);
            // This path covers failures before the UI-thread task is posted, so the reporter is
            // released here instead of in the inner finally.
            reporter.release();
        }
        }}).start();
    }
    
    //Implementacja klasy ListAdapter dla listy dokumentów.
    public class InvoiceListAdapter extends ArrayAdapter<ReceiptHeader>{
        /**
         * Used in getView to obtain the LayoutInflater.
         */
        private final Context context;
        /**
         * rowLayoutRes must already be resolved here, because it is handed to ArrayAdapter as the
         * row resource.
         */
        public InvoiceListAdapter(Context context) {
            super(context,rowLayoutRes);
            this.context = context;
        }
        /**
         * Scans for the header with both matching ids and returns at the first match without
         * changing anything. applyInvoiceAction still recomputes totals afterwards for PRINT.
         */
        void findInvoice(int receiptId, int posId){
            for(int i=0;i<getCount();i++){
                ReceiptHeader position=getItem(i);
                if (position.getReceiptId()==receiptId && position.getPosId()==posId)
                    return;
            }
        }
        /**
         * Matches on both receiptId and posId and acts only on the first match. If inactive
         * invoices are visible, the row is flagged inactive in place so getView strikes it
         * through. Otherwise it is removed, since it no longer fits the active-only view.
         */
        void cancelInvoice(int receiptId,int posId){
            for(int i=0;i<getCount();i++){
                ReceiptHeader position=getItem(i);
                if (position.getReceiptId()==receiptId && position.getPosId()==posId){
                    if (activeNoBox.isChecked()){
                        position.setActive(false);
                        notifyDataSetChanged();
                    }else{
                        super.remove(position);
                    }
                    return;
                }
            }
        }
        /**
         * Mirror of cancelInvoice. The row is flagged active when active invoices are shown, and
         * removed otherwise.
         */
        void restoreInvoice(int receiptId,int posId){
            for(int i=0;i<getCount();i++){
                ReceiptHeader position=getItem(i);
                if (position.getReceiptId()==receiptId && position.getPosId()==posId){
                    if (activeYesBox.isChecked()){
                        position.setActive(true);
                        notifyDataSetChanged();
                    }else{
                        super.remove(position);
                    }
                    return;
                }
            }
        }

        /**
         * Null-tolerant because a theme's row layout may lack some of the views. Strikethrough is
         * added to the existing paint flags with a bitwise OR.
         */
        private void applyCancelledStyle(TextView tv){
            if (tv!=null){
                tv.setTextAppearance(ActivityInvoiceList.this, R.style.tab1_txtapperance_cancelled_med);
                tv.setPaintFlags(tv.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses the single rowLayoutRes layout.
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ReceiptHeader item = getItem(position);
            InvoiceRowHolder rowHolder=null;
            if (convertView != null && convertView.getId()==rowLayoutRes){
                rowHolder=(InvoiceRowHolder)convertView.getTag(R.id.TAG_INVOICELISTITEM_HOLDER);
            }else{
                // Otherwise a fresh row is inflated and its child views are looked up once into a
                // new holder stored as the view's tag.
                LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView=inflater.inflate(rowLayoutRes,parent,false);
                rowHolder=new InvoiceRowHolder();
                rowHolder.idView = (TextView) convertView.findViewById(R.id.row_invlist_Id);
                rowHolder.docNoView = (TextView)convertView.findViewById(R.id.row_invlist_docNo);
                rowHolder.dateTimeView = (TextView)convertView.findViewById(R.id.row_invlist_datetime);
                rowHolder.dateYearView= (TextView)convertView.findViewById(R.id.row_invlist_dateYear);
                rowHolder.dateMonthDayView= (TextView)convertView.findViewById(R.id.row_invlist_dateMnthDay);
                rowHolder.clientView = (TextView)convertView.findViewById(R.id.row_invlist_client);
                rowHolder.valueView = (TextView)convertView.findViewById(R.id.row_invlist_value);
                convertView.setTag(R.id.TAG_RECEIPTLISTITEM_HOLDER, rowHolder);
            }
            // Each view is filled only if the row layout contains it, because the layout comes
            // from the theme.
            if (rowHolder.idView!=null) rowHolder.idView.setText(String.valueOf(item.getReceiptId()));
            if (rowHolder.docNoView !=null) rowHolder.docNoView.setText(item.getDocNr());
            // Combines the app's configured date format with a fixed 24-hour time, for example
            // "<date> 14:05:09".
            if (rowHolder.dateTimeView !=null) rowHolder.dateTimeView.setText(item.getOperationDate().format(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date))+" "+
                    item.getOperationDate().format("HH:mm:ss"));
            if (rowHolder.dateYearView !=null) rowHolder.dateYearView.setText(item.getOperationDate().format("yyyy"));
            if (rowHolder.dateMonthDayView !=null) rowHolder.dateMonthDayView.setText(item.getOperationDate().format("MM-dd"));
            // A missing customer name is shown as an empty cell instead of "null".
            if (rowHolder.clientView !=null) rowHolder.clientView.setText(item.getCustomerName()!=null ? item.getCustomerName(): "");
            // The gross total is always shown with two decimals.
            if (rowHolder.valueView !=null) rowHolder.valueView.setText(item.getTotalBrutto().format("0.00"));
            // Only inactive rows are restyled, using the cancelled text appearance plus
            // strikethrough on every view present.
            if (!item.isActive()){
                applyCancelledStyle(rowHolder.idView);
                applyCancelledStyle(rowHolder.docNoView);
                applyCancelledStyle(rowHolder.dateYearView);
                applyCancelledStyle(rowHolder.dateMonthDayView);
                applyCancelledStyle(rowHolder.dateTimeView);
                applyCancelledStyle(rowHolder.clientView);
                applyCancelledStyle(rowHolder.valueView);
            }
            return convertView;
        }
        private class InvoiceRowHolder{
            private TextView idView; //ID wewnetrzne dokumentu
            private TextView docNoView;
            private TextView dateYearView;
            private TextView dateMonthDayView;
            private TextView dateTimeView;
            private TextView clientView;
            private TextView valueView;
        }
    }
    
    /**
     * Updates the list in place for one invoice, identified by receipt and POS id, without
     * reloading from the database. Totals are recomputed after CANCEL, RESTORE and PRINT. Any
     * other action returns before recomputing.
     */
    void applyInvoiceAction(PrinterStatusActivity.ReportAction data,int receiptId,int posId){
        switch(data){
            case CANCEL:
                adapter.cancelInvoice(receiptId, posId);
                break;
            case RESTORE:
                adapter.restoreInvoice(receiptId, posId);
                break;
            case PRINT:
                adapter.findInvoice(receiptId, posId);
                break;
            default:
                return;
        }
        updateTotals();
    }
    
    /**
     * Przekazuje wynik 5013 do otwartych dialogow faktury i e-maila,
     * a po wyborze klienta (5009) ustawia filtr klienta i odswieza liste.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
    	// The result is forwarded to whichever of the invoice or e-mail dialog is open. They are
    	// found by the tags used when showing them in onItemClick and onBtnSendAsEmail.
    	if (requestCode == 5013) {
            if (getSupportFragmentManager().findFragmentByTag("TAG_DIALOGINVOICE")!=null) getSupportFragmentManager().findFragmentByTag("TAG_DIALOGINVOICE").onActivityResult(requestCode, resultCode, intent);
            if (getSupportFragmentManager().findFragmentByTag("TAG_DIALOGEMAIL")!=null) getSupportFragmentManager().findFragmentByTag("TAG_DIALOGEMAIL").onActivityResult(requestCode, resultCode, intent);
    	}
    	// Result of the customer picker started by onBtnChooseClient. A missing or non-numeric
    	// "CustomerId" becomes -1.
    	if (requestCode==5009){
            int customerId=StringUtils.toInt(intent.getStringExtra("CustomerId"), -1); 
            Customer customer=null;
            try{
            	customer=TAppAndroPos.getInstance().getDatabase2().loadDocumentHeader(customerId, false);
            }catch(DatabaseException e){
                // After a database error, customer stays null, the current customer filter is kept
                // and the list still reloads below.
                AppContext.getAlertService().showError(this, this.getString(R.string.alertUi_error), e.getMessage(), e);
            }
            if (customer!=null){
                try{
                    clientView.setText(customer.getName().toString());
                    customerIdFilter=customer.getId();
                }catch(NullPointerException e){
                    // A null name falls back to "all customers" with the filter cleared, instead
                    // of keeping a half-set filter.
                    customerIdFilter=0;//id nie znane => filtr nieaktywny
                    clientView.setText(getString(R.string.activity_invlist_allCustomers));
                }
            }
            // The list reloads whether or not a customer was loaded.
            refreshList(buildFilters());
        }
    }

    
    
//Button handlers=============================
    
    @Override
    public void onBackPressed() {
        // Always reports RESULT_CANCELED and echoes SelectAction, so the caller can tell which
        // mode was closed without a choice.
        Intent result=new Intent();
        result.putExtra("SelectAction", selectAction);
        setResult(Activity.RESULT_CANCELED,result);
        finish();
    }

    /** 
     * Zamyka liste bez wyboru faktury.
     */
    public void onBtnCancel(View view) {
        onBackPressed();
    }
        
    /**
     * Wywolywana przez przycisk "Wyczysc klienta".
     */
    public void onBtnClearClients(View view){
        // Setting 0 disables the customer filter in buildFilters.
        customerIdFilter=0;
        clientView.setText(getString(R.string.activity_invlist_allCustomers));
        refreshList(buildFilters());
    }
    
    /**
     * Wywolywana przez przycisk "Wybierz klienta".
     */
    public void onBtnChooseClient(View view) {
        // Opens the customer list in select mode. Its answer comes back to onActivityResult under
        // request code 5009.
        Intent intent=new Intent(this,ActivityListCustomers.class);
        intent.putExtra("SelectAction", 1);
        startActivityForResult(intent,5009);
    }

    /**
     * Wywolywana przez przycisk "Drukuj PDF"
     */
    public void onBtnGeneratePdf(View view) {
        // With an empty list only an info message is shown. Otherwise the report is generated on a
        // worker thread and then opened for viewing.
        if (adapter.getCount()==0){
            AppContext.getAlertService().showInfo(this, R.string.activity_invlist_noInvoices);
        }else{
            final DelayedProgressDialog pd=new DelayedProgressDialog(this);
            pd.setTitle(R.string.app_progress_defaultMessage);
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.showDelayed(this);

            final ProgressDialogReporter reporter=new ProgressDialogReporter(pd,this);

            new Thread(new Runnable() {
                @Override public void run() {
                try{
                    reporter.setStageDescription(getString(R.string.activity_rep_progressGeneratingDoc));
                    generateInvoiceReport();

                    // Content URI for the exported report, named with the same sanitizeFileName
                    // call as the in-app preview path below.
                    Uri uri = Uri.parse("content://pl.com.galnolix.android.andropos/files/pdf/" +
                                                    pdfexport.PdfExporter.sanitizeFileName(getString(R.string.invoiceReportDocName))+".pdf" );

                    PackageManager packageManager = getApplicationContext().getPackageManager();
                    Intent previewPdf = new Intent(Intent.ACTION_VIEW);
                    previewPdf.setDataAndType(uri, "application/pdf").setAction(Intent.ACTION_VIEW);
                    // MATCH_DEFAULT_ONLY limits the query to activities that can handle this
                    // implicit ACTION_VIEW intent. An empty result means no external PDF viewer is
                    // installed.
                    List<ResolveInfo> list = packageManager.queryIntentActivities(previewPdf, PackageManager.MATCH_DEFAULT_ONLY);
                    if (list.size() > 0){
                        ActivityInvoiceList.this.startActivity(Intent.createChooser(previewPdf,
                                ActivityInvoiceList.this.getString(R.string.activity_base_intentdialogtitle)));
                    }else if (list.size()==0 && TAppAndroPos.getInstance().isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                        Uri pdfPath= Uri.parse("/pdf/"+pdfexport.PdfExporter.sanitizeFileName(getString(R.string.invoiceReportDocName))+".pdf");
                        Intent intent=new Intent(ActivityInvoiceList.this,ActivityPdfPreview.class);
                        intent.putExtra("PDF",pdfPath);
                        ActivityInvoiceList.this.startActivity(intent);
                    }else{
                        AppContext.alerts()
                                .showMessage(ActivityInvoiceList.this, R.string.alertUi_info, R.string.previewPdf_noapps_info);
                    }
                }catch(Throwable e){
                    AppContext.getAlertService().showExceptionRes(ActivityInvoiceList.this, R.string.tpdfprinter_generation_error, e);
                }finally{
                    // Released in finally so that the progress dialog closes after success or
                    // failure.
                    reporter.release();
                }
                }}).start();
        }
    }

    /**
     * Wywolywana przez przycisk "Drukuj".
     */
    public void onBtnPrint(View view) {
        // With an empty list only an info message is shown. Otherwise printing runs on a worker
        // thread while a progress dialog with a cancel button is shown.
        if (adapter.getCount()==0){
            AppContext.getAlertService().showInfo(this, R.string.activity_invlist_noInvoices);
        }else{
            final DelayedProgressDialog pd=new DelayedProgressDialog(this);

            pd.setTitle(R.string.app_progress_defaultMessage);
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The null listener only creates the button. Its real click handler is attached to the
            // Button in the worker thread and dismisses the dialog explicitly.
            pd.setButton(DialogInterface.BUTTON_NEUTRAL,getString(R.string.activity_fmb_cancel),(DialogInterface.OnClickListener)null);
            pd.showDelayed(this);
            final ProgressDialogReporter reporter=new ProgressDialogReporter(pd,this);

            new Thread(new Runnable() {
                @Override public void run() {
                    try{
                        reporter.setStageDescription(getString(R.string.activity_rep_progressGeneratingDoc));
                        reporter.getDialog().getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                reporter.getDialog().dismiss();
                            }
                        });
                        // Reports ready once the progress dialog is no longer showing, for example
                        // after the cancel button dismisses it. printReport receives it together
                        // with the report data.
                        Executor.Checkable readyToPrintCheckable=new Executor.Checkable() {
                            @Override public boolean isReady() {
                                return !reporter.getDialog().isShowing();
                            }
                        };
                        // The report data is built from the current filters and the rows now in
                        // the adapter.
                        TAppAndroPos.getInstance().getReportPrinter()
                                .printReport(new InvoiceReportData2(buildFilters(),adapter), readyToPrintCheckable);
                    }catch(Throwable e){
                        AppContext.getAlertService().showExceptionRes(ActivityInvoiceList.this,R.string.tfiscalprinterdocument_print_error, e);
                    }finally{
                        reporter.release();
                    }
                }}).start();
        }
    }

    /**
     * Wywolywana przez przycisk "Wyslij e-mailem"
     */
    public void onBtnSendAsEmail(View view) {
        // With an empty list only an info message is shown. Otherwise the PDF is generated on a
        // worker thread, and then the e-mail dialog is opened on the UI thread.
        if (adapter.getCount()==0){
            AppContext.getAlertService().showInfo(this, R.string.activity_invlist_noInvoices);
        }else {
            final DelayedProgressDialog pd = new DelayedProgressDialog(this);
            pd.setTitle(R.string.app_progress_defaultMessage);
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.showDelayed(this);
            
            final ProgressDialogReporter reporter=new ProgressDialogReporter(pd,this);
            new Thread(new Runnable() {
                @Override public void run() {
                    try{
                        reporter.setStageDescription(getString(R.string.activity_rep_progressGeneratingDoc));
                        generateInvoiceReport();
                        ActivityInvoiceList.this.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                try{
                                    Bundle b=new Bundle();
                                    // The same document name is used when generating the report
                                    // file, so the dialog can refer to it.
                                    b.putString("docname", getString(R.string.invoiceReportDocName));
                                    TDialogEmail d = new TDialogEmail();
                                    d.setArguments(b);
                                    // This tag is what onActivityResult uses to forward request
                                    // 5013 to this dialog.
                                    d.show(getSupportFragmentManager(), "TAG_DIALOGEMAIL");
                                }catch(Throwable t){
                                    AppContext.getAlertService().showExceptionRes(ActivityInvoiceList.this,R.string.activity_rep_errorDbRead,t);
                                    AppContext.logger().log(Level.SEVERE, "Błąd w ActivityInvoiceList.onBtnSendAsEmail(View)[1]", t);
                                }finally{
                                    // The reporter is released once the dialog is shown or has
                                    // failed. The outer catch releases it only when generation
                                    // itself fails.
                                    reporter.release();
                                }
                            }});
                        }catch(Throwable e){
                        AppContext.getAlertService().showExceptionRes(ActivityInvoiceList.this, R.string.activity_rep_errorDbRead,e);
                        AppContext.logger().log(Level.SEVERE, "Błąd w ActivityInvoiceList.onBtnSendAsEmail(View)[2]", e);
                        reporter.release();
                    }
                }}).start();
        }
    }
    
    /**
     * Obsluga przycisku "Suma koncowa".
     */
    public void onBtnSumClick(View view) {
    // Shows the three strings cached by the last updateTotals call.
    ArrayList<ParamEntry> params=new ArrayList<ParamEntry>();

        params.add(new ParamEntry(getString(R.string.activity_invlist_tabInvCount),invoiceCountText));
        params.add(new ParamEntry(getString(R.string.activity_invlist_tabfInvItemsCnt),linesCountText));
        params.add(new ParamEntry(getString(R.string.activity_invlist_tabInvTotal),totalText));
        SubtotalsDialog d=new SubtotalsDialog(params,getString(R.string.dlgsubtotals_subtotalsTitle));
        d.show(getSupportFragmentManager(), "");
    }

    public void onCloseSlidingDrawer(View view) {
        // findViewById returns null if the theme layout has no drawer, hence the check.
        if (summaryDrawer != null) {
            summaryDrawer.animateClose();
        }

    }
    
    @Override
    public void onCancel(DialogInterface dialog){
    	// A cancelled dialog resets the click guard, so the next row click works again.
    	onResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved before the adapter is created at 656, because the adapter constructor reads
        // this field.
        rowLayoutRes =AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_invoicelist_item2_line);
        Intent intent=getIntent();
        // Defaults to 1 (open a dialog on row click) when the caller gives no mode.
        selectAction=intent.getIntExtra("SelectAction", 1);
        //Utworzenie tabeli dokumentów (lista).
        listView = (ListView) findViewById(R.id.acty_invlist_lvItems);
        adapter=new InvoiceListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        //Ustawienie views dla pustej listy
        listView.setEmptyView(findViewById(android.R.id.empty));
        clientView=(TextView)findViewById(R.id.acty_invlist_tvClient);
        try{
            operators=TAppAndroPos.getInstance().getDatabase2().getOperators(false, true, false);
        }catch(Exception e){
            // On failure, operators stays null and the spinner offers only the "all operators"
            // entry.
            AppContext.getAlertService().showError(this, getString(R.string.alertUi_error), e.getMessage(), e);
        }
        //Tworzy liste, z ktora bede pracowal spinner:
        ArrayList<String> labels = new ArrayList<String>();
        // Entry 0 is always "all operators", which matches the position-1 mapping in buildFilters.
        labels.add(getString(R.string.activity_invlist_allOperators));
        if (operators!=null){
            for (Operator operator: operators.getItems()){
                labels.add(operator.getFullName());
            }
        }
        LinearLayout paidSection=(LinearLayout)findViewById(R.id.acty_invList_paidSection);
        LinearLayout docTypeSection=(LinearLayout)findViewById(R.id.acty_invList_docTypeSection);
        boolean showDocTypeFilter = AppContext.settings().getInvoiceOptions().isDocTypeFilterVisible();
        // The paid section is always hidden. Since both paid boxes are checked below, buildFilters
        // never adds a payment filter.
        paidSection.setVisibility(View.GONE);
        // Hiding the document-type section does not stop those boxes from filtering. Their checked
        // state is still set below and read by buildFilters.
        if(!showDocTypeFilter) docTypeSection.setVisibility(View.GONE);

        summaryDrawer = (SlidingDrawer) findViewById(R.id.acty_il_sd);

        //Tworzenie adaptera dla spinnera:
        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>
                (this, spinnerRedLayout, labels);
        adapterSpinner.setDropDownViewResource(spinnerDropdownLayout);
        //Ustawiam adapter do listy operatorów (LO):
        operatorSpinner = (Spinner) findViewById(R.id.acty_invlist_spOperator);
        operatorSpinner.setAdapter(adapterSpinner);
        activeYesBox=(CheckBox)findViewById(R.id.acty_invlist_cbActiveYes);
        activeNoBox=(CheckBox)findViewById(R.id.acty_invlist_cbActiveNo);
        paidBox=(CheckBox)findViewById(R.id.acty_invlist_cbPaid);
        notPaidBox=(CheckBox)findViewById(R.id.acty_invlist_cbNotPaid);
        invoiceTypeBox=(CheckBox)findViewById(R.id.acty_invlist_cbDtInv);
        invoiceFromReceiptBox=(CheckBox)findViewById(R.id.acty_invlist_cbDtInvToRcpt);
        invoiceCorrectionBox=(CheckBox)findViewById(R.id.acty_invlist_cbDtInvCorr);
        printedBox=(CheckBox)findViewById(R.id.acty_invlist_cbIsPrinted);
        notPrintedBox=(CheckBox)findViewById(R.id.acty_invlist_cbIsNotPrinted);
        vatCommonBox=(CheckBox)findViewById(R.id.acty_invlist_cbVatMCommon);
        vatMarkupBox=(CheckBox)findViewById(R.id.acty_invlist_cbVatMarkup);
        nipWithBox=(CheckBox)findViewById(R.id.acty_invList_cbNipWith);
        nipWithoutBox=(CheckBox)findViewById(R.id.acty_invList_cbNipWithout);
        valueFromButton=(Button)findViewById(R.id.acty_rl_btnValueMin);
        valueToButton=(Button)findViewById(R.id.acty_rl_btnValueMax);
        valueFromResetButton=(Button)findViewById(R.id.acty_rl_btnValueMinReset);
        valueToResetButton=(Button)findViewById(R.id.acty_rl_btnValueMaxReset);
        invoiceCountView=(TextView)findViewById(R.id.acty_invList_tvTabInvCount);
        linesCountView=(TextView)findViewById(R.id.acty_invList_tvTabLinesCount);
        totalView=(TextView)findViewById(R.id.acty_invList_tvTabTotal);
        //Wybiera wszystkie dostepne okna wybieralne (domyslna konfiguracja):
        paidBox.setChecked(true);
        notPaidBox.setChecked(true);
        printedBox.setChecked(true);
        notPrintedBox.setChecked(true);
        operatorSpinner.setSelection(0);//pierwszy element listy operatorow
        
        vatCommonBox.setChecked(true);
        vatMarkupBox.setChecked(true);
        nipWithBox.setChecked(true);
        nipWithoutBox.setChecked(true);
        //Filtr z rodzaju dokumentów:
        boolean cbInvChecked=false;
        boolean cbInvFromChecked=false;
        boolean cbInvCorrChecked=false;
        boolean enableInvTypeCbs=true;
        // When the caller passes document types, only those boxes are checked and all three are
        // disabled so the user cannot widen the list. Types outside the three invoice kinds are
        // ignored.
        int[] docFilter=intent.getIntArrayExtra("DocFilter");
        if (docFilter!=null && docFilter.length>0){
            enableInvTypeCbs=false;
            for(int docType: docFilter){
                switch(PosDatabase.DocumentType.fromValue(docType)){
                    case dtInvoice: cbInvChecked=true; break;
                    case dtInvoiceFromReceipt: cbInvFromChecked=true; break;
                    case dtInvoiceCorrection: cbInvCorrChecked=true; break;
                    default: break;
                }
            }
        }else{
            //Wybiera wszystkie dostepne okna wybieralne (domyslna konfiguracja):
            cbInvChecked=true;
            cbInvFromChecked=true;
            cbInvCorrChecked=true;
        }
        invoiceTypeBox.setChecked(cbInvChecked);
        invoiceFromReceiptBox.setChecked(cbInvFromChecked);
        invoiceCorrectionBox.setChecked(cbInvCorrChecked);
        invoiceTypeBox.setEnabled(enableInvTypeCbs);
        invoiceFromReceiptBox.setEnabled(enableInvTypeCbs);
        invoiceCorrectionBox.setEnabled(enableInvTypeCbs);
        //Filtr aktywnosci:
        boolean cbActiveYesChecked=false;
        boolean cbActiveNoChecked=false;
        boolean activeBoxesEnabled=true;
        // Without the extra, only active invoices are shown. The extra {0,1} checks both boxes, so
        // no active filter is applied. In either extra case the boxes are locked.
        int[] activeFilter=intent.getIntArrayExtra("ActiveFilter");
        if (activeFilter!=null && activeFilter.length>0){
            activeBoxesEnabled=false;
            for(int active: activeFilter){
                if (active==0){//Nieaktywne
                    cbActiveNoChecked=true;
                }else if (active==1){//Aktywne
                    cbActiveYesChecked=true;
                }
            }
        }else{
            cbActiveYesChecked=true;cbActiveNoChecked=false;
        }
        activeYesBox.setChecked(cbActiveYesChecked);
        activeNoBox.setChecked(cbActiveNoChecked);
        activeYesBox.setEnabled(activeBoxesEnabled);
        activeNoBox.setEnabled(activeBoxesEnabled);
        //Lista ID dokumentow, ktore maja byc wyswietlone:
        int[] receiptIds=intent.getIntArrayExtra("ReceiptIdFilter");
        // An empty array is treated the same as no extra, leaving receiptIdFilter null.
        if (receiptIds!=null && receiptIds.length>0){
            receiptIdFilter=receiptIds;
        }
        if (intent.getBooleanExtra("AllDateFilter", false)){
            allButton.performClick();
        }
        //Obsluzenie ZmianaListenerA dla chechBoxow aktywnosci:
        ActiveCheckListener activeCl=new ActiveCheckListener();
        // Listeners are attached only after all initial setChecked calls, so setting up the boxes
        // does not trigger a reload per box. A single load happens at the end of onCreate.
        activeYesBox.setOnCheckedChangeListener(activeCl);
        activeNoBox.setOnCheckedChangeListener(activeCl);
        //Obsluzenie ZmianaListenerA dla chechBoxow stanu zaplacenia faktury:
        PaidCheckListener paidCl=new PaidCheckListener();
        paidBox.setOnCheckedChangeListener(paidCl);
        notPaidBox.setOnCheckedChangeListener(paidCl);
        //CheckListener dla Rodzaj Dokumentu:
        DocTypeCheckListener docTypeCl=new DocTypeCheckListener();
        invoiceTypeBox.setOnCheckedChangeListener(docTypeCl);
        invoiceFromReceiptBox.setOnCheckedChangeListener(docTypeCl);
        invoiceCorrectionBox.setOnCheckedChangeListener(docTypeCl);
        // CheckListener dla stanu drukowania:
        PrintedCheckListener printedCl=new PrintedCheckListener();
        printedBox.setOnCheckedChangeListener(printedCl);
        notPrintedBox.setOnCheckedChangeListener(printedCl);
        //CheckListener dla VatMarkup:
        VatMarkupCheckListener vatCl=new VatMarkupCheckListener();
        vatCommonBox.setOnCheckedChangeListener(vatCl);
        vatMarkupBox.setOnCheckedChangeListener(vatCl);
        NipCheckListener nipCl=new NipCheckListener();
        nipWithBox.setOnCheckedChangeListener(nipCl);
        nipWithoutBox.setOnCheckedChangeListener(nipCl);
        // One shared listener handles all four value buttons by comparing the clicked view.
        FilterButtonListener valueListener=new FilterButtonListener();
        valueFromButton.setOnClickListener(valueListener);
        valueToButton.setOnClickListener(valueListener);
        valueFromResetButton.setOnClickListener(valueListener);
        valueToResetButton.setOnClickListener(valueListener);
        //Obsluga spinnera operatorow:
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View v,
            int p, long id) {
                // Spinner also calls this for the initial selection. Comparing with the last
                // position skips a reload when the selection has not changed.
                if (p != lastOperatorPosition){
                    refreshList(buildFilters());
                }
                lastOperatorPosition =p;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Labels the value buttons and performs the initial load with the preset filters.
        updateValueButtons();
        refreshList(buildFilters());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
        // Only the first click since the last onResult is handled, so quick repeated taps cannot
        // open two dialogs or finish twice.
        if (isFirstClick()){
            ReceiptHeader receipt=(ReceiptHeader)parent.getItemAtPosition(position);
            // In selection mode the ids are returned as strings under "ReceiptId" and "PosId", and
            // the activity finishes.
            if (selectAction==2){
                String receiptId=String.valueOf(receipt.getReceiptId());
                String posId=String.valueOf(receipt.getPosId());
                Intent result=new Intent();
                result.putExtra("SelectAction", selectAction);
                result.putExtra("ReceiptId", receiptId);
                result.putExtra("PosId", posId);
                setResult(Activity.RESULT_OK,result);
                onResult();
                finish();
            }else{
                // This activity is passed as the dialog's result listener. Its onResult resets the
                // click guard.
                KbdDialogFragment d=new InvoiceDialog(receipt,this);
                d.setFullHeight(true);
                d.show(getSupportFragmentManager(), "TAG_DIALOGINVOICE");
            }
        }
    }

    @Override public void onResult() {
        // Re-enables row clicks by restarting the count used by isFirstClick.
        clickCount=0;
    }
    /**
     * Value buttons open a numpad prefilled with the current bound, or "0.00" when unset. Reset
     * buttons clear their bound, relabel the buttons and reload.
     */
    private class FilterButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v==valueFromButton){
                ValueInputListener inputListener=new ValueInputListener(v);
                String defValue=valueFrom==null? "0.00": valueFrom.format("0.00");
                new NumpadDialog(getString(R.string.activity_invlist_valuesFromTitle), "", 2, false, defValue, true, false, false, true, inputListener, false).show(getSupportFragmentManager(), "");
            }
            if (v==valueToButton){
                ValueInputListener inputListener=new ValueInputListener(v);
                String defValue=valueTo !=null? valueTo.format("0.00"): "0.00";
                new NumpadDialog(getString(R.string.activity_invlist_valuesToTitle), "", 2, false, defValue, true, false, false, true, inputListener, false).show(getSupportFragmentManager(), "");
            }
            if (v==valueFromResetButton){
                valueFrom=null;
                updateValueButtons();
                refreshList(buildFilters());
            }
            if (v==valueToResetButton){
                valueTo =null;
                updateValueButtons();
                refreshList(buildFilters());
            }
        }
    }
    
    /**
     * Keeps at least one of the active/inactive boxes checked. If the user unchecks the last one,
     * the other box is checked with its listener detached so that no second reload fires. For
     * example, with only "active" checked, unchecking it switches the list to inactive invoices
     * only.
     */
    private class ActiveCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            boolean cbActiveYesChecked=activeYesBox.isChecked();
            boolean cbActiveNoChecked=activeNoBox.isChecked();
            if (!cbActiveYesChecked && !cbActiveNoChecked){
            //Musi byc zaznaczony przynajmniej jeden checkbox aby
            //wybrac faktury do wyswietlenia w liscie:
                if (buttonView==activeYesBox){
                    activeNoBox.setOnCheckedChangeListener(null);
                    activeNoBox.setChecked(true);
                    activeNoBox.setOnCheckedChangeListener(this);
                }
                if (buttonView==activeNoBox){
                    activeYesBox.setOnCheckedChangeListener(null);
                    activeYesBox.setChecked(true);
                    activeYesBox.setOnCheckedChangeListener(this);
                }
            }
            // A single reload follows each user change, including a forced flip of the other box.
            refreshList(buildFilters());
            
        }
    }

    /**
     * Same at-least-one rule for the common and markup VAT boxes, with one reload per change.
     */
    private class VatMarkupCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            boolean common=vatCommonBox.isChecked();
            boolean markup=vatMarkupBox.isChecked();
            if (!common && !markup){
                if (buttonView==vatCommonBox){
                    vatMarkupBox.setOnCheckedChangeListener(null);
                    vatMarkupBox.setChecked(true);
                    vatMarkupBox.setOnCheckedChangeListener(this);
                }
                if (buttonView==vatMarkupBox){
                    vatCommonBox.setOnCheckedChangeListener(null);
                    vatCommonBox.setChecked(true);
                    vatCommonBox.setOnCheckedChangeListener(this);
                }
            }
            refreshList(buildFilters());
        }
    }
    

        
    /**
     * Same at-least-one rule for printed and not printed, so buildFilters always sees at least one
     * printer status.
     */
    private class PrintedCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            boolean cbIsPrintedChecked=printedBox.isChecked();
            boolean cbIsNotPrintedChecked=notPrintedBox.isChecked();
            if (!cbIsPrintedChecked && !cbIsNotPrintedChecked){
            //Musi byc zaznaczony przynajmniej jeden checkbox aby
            //wybrac faktury do wyswietlenia w liscie:
                if (buttonView==printedBox){
                    notPrintedBox.setOnCheckedChangeListener(null);
                    notPrintedBox.setChecked(true);
                    notPrintedBox.setOnCheckedChangeListener(this);
                }
                if (buttonView==notPrintedBox){
                    printedBox.setOnCheckedChangeListener(null);
                    printedBox.setChecked(true);
                    printedBox.setOnCheckedChangeListener(this);
                }
            }
            refreshList(buildFilters());
        }
    }
    
    /**
     * No at-least-one rule applies here. Each change simply reloads with the checked types.
     */
    private class DocTypeCheckListener implements CompoundButton.OnCheckedChangeListener{
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
        refreshList(buildFilters());
        }
    }

    /**
     * Same at-least-one rule for the paid pair. The pair is hidden in onCreate, so in practice
     * this runs only if the section is shown.
     */
    private class PaidCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            boolean cbPaidChecked=paidBox.isChecked();
            boolean cbNotPaidChecked=notPaidBox.isChecked();
            if (!cbPaidChecked && !cbNotPaidChecked){
                if (buttonView==paidBox){
                    notPaidBox.setOnCheckedChangeListener(null);
                    notPaidBox.setChecked(true);
                    notPaidBox.setOnCheckedChangeListener(this);
                }
                if (buttonView==notPaidBox){
                    paidBox.setOnCheckedChangeListener(null);
                    paidBox.setChecked(true);
                    paidBox.setOnCheckedChangeListener(this);
                }
            }
            refreshList(buildFilters());
        }
    }

    /**
     * Same at-least-one rule for invoices with and without a NIP.
     */
    private class NipCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            boolean cbWithChecked=nipWithBox.isChecked();
            boolean cbWithoutChecked=nipWithoutBox.isChecked();
            if (!cbWithChecked && !cbWithoutChecked){
                if (buttonView==nipWithBox){
                    nipWithoutBox.setOnCheckedChangeListener(null);
                    nipWithoutBox.setChecked(true);
                    nipWithoutBox.setOnCheckedChangeListener(this);
                }
                if (buttonView==nipWithoutBox){
                    nipWithBox.setOnCheckedChangeListener(null);
                    nipWithBox.setChecked(true);
                    nipWithBox.setOnCheckedChangeListener(this);
                }
            }
            refreshList(buildFilters());
        }
    }
    
    /**
     * Sums every adapter row, inactive ones included when shown. For example, rows of 10.00 with 2
     * lines and 5.50 with 1 line give "2" invoices, "3" lines and "15.50". Views missing from the
     * theme layout are skipped, but the cached strings are always updated.
     */
    private void updateTotals(){
        Decimal total=Amounts.ZERO;
        int positionsCount=0;
        for(int i=0;i<adapter.getCount();i++){
            ReceiptHeader receipt=adapter.getItem(i);
            positionsCount+=receipt.getPosCount();
            total=total.add2(receipt.getTotalBrutto());
        }
        //Caly komunikat pokazywany w dialogu:
        invoiceCountText=String.valueOf(adapter.getCount());
        totalText=total.format("0.00");
        linesCountText=String.valueOf(positionsCount);
        if (invoiceCountView!=null) invoiceCountView.setText(invoiceCountText);
        if (linesCountView!=null) linesCountView.setText(linesCountText);
        if (totalView!=null) totalView.setText(totalText);
    }

}

/*
 * Builds a report of package sales and returns over a date range, narrowed by operator, customer,
 * product group, three package types and a fixed set of document types, and shows it as a list
 * with totals that can be exported to PDF, printed or emailed. getSelectedFilters turns the
 * current widget state into filters; applyFilters runs the query on a worker thread, computes the
 * footer totals there, then hands the cursor to SalesListAdapter on the UI thread. The PDF, print
 * and email paths rebuild rows from the adapter's current cursor through readRows and reuse the
 * footer texts written by the last footer update, so they reflect the last finished refresh. The
 * sold and returned checkboxes decide which columns are read and how the net figure is derived:
 * with only returns checked the net equals the returns, otherwise it is sold minus returned.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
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
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import app.catalog.Customer;
import app.catalog.CustomerList;
import app.catalog.Operator;
import app.catalog.ProductGroup;
import app.catalog.ProductGroupList2;
import app.catalog.ProductType;

import app.db.DatabaseException;
import app.db.PosDatabase;

import app.filter.CommonFilter;
import app.filter.DocumentFilter;
import app.filter.Filter;
import app.filter.ProductFilter;

import app.print.template.TemplateSource;
import app.print.template.TemplateException;
import app.print.template.TemplatePrinter;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;

import app.util.AndroidUtils;
import app.util.ResourceProvider;

import datetime.DateUtils;
import datetime.Period;

import decimal.Amounts;
import decimal.Decimal;

import fiscal.printer2.FiscalListener;

import fiscal.text.StringUtils;

import service.Executor;

import ui.progress.ProgressDialogReporter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityPdfPreview;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityReportPackagesSales extends AbstractDateRangeReportActivity implements
        AdapterView.OnItemClickListener {

    /**
     * Holds the cursor from the last finished query; that cursor feeds both the on-screen rows and
     * the rows passed to PDF, print and email.
     */
    private SalesListAdapter salesAdapter = null;
    /**
     * Operators in the same order as operatorSpinner after its leading "all" entry, so spinner
     * position p maps to index p - 1; stays null if loading failed in onCreate.
     */
    private CustomerList operators = null;
    /**
     * Product groups in the same order as assortmentSpinner after its leading "all" entry, so
     * spinner position p maps to index p - 1.
     */
    private ProductGroupList2 productGroups = null;
    
    /**
     * Last positions seen by the spinner listeners; a refresh runs only when a selection differs
     * from these. Both start at 0, matching the initial selection made in onCreate.
     */
    private int lastOperatorPos = 0;
    private int lastAssortmentPos = 0;
    /**
     * Id of the chosen customer; 0 means no customer filter. It is set from the picker result and
     * reset to 0 by the clear button.
     */
    private int customerId = 0;
    
    private Spinner operatorSpinner = null;
    private Spinner assortmentSpinner = null;
    
    /**
     * SoldReturnedCheckListener keeps at least one of these two boxes checked, so the report
     * always shows sold or returned figures.
     */
    protected CheckBox soldCheck = null;
    protected CheckBox returnedCheck = null;

    /**
     * Each checked box adds one package ProductType to the type filter built in
     * getSelectedFilters.
     */
    protected CheckBox packageCheck = null;
    protected CheckBox packageDispCheck = null;
    protected CheckBox packageDrsCheck = null;

    /**
     * Footer views; updateFooterValues writes them only when they were found in the layout.
     */
    private TextView productCountView = null;
    private TextView itemsTotalView = null;
    private TextView cashTotalView = null;
    private TextView receiptsTotalView = null;

    private Button clearClientButton = null;
    private Button chooseClientButton = null;
    private TextView clientView = null;
    
    /**
     * Footer texts kept so the PDF and printed report show the same totals as the screen; written
     * on the UI thread inside updateFooterValues' Runnable, only when the matching view exists,
     * and null until the first footer update stores them.
     */
    private String countText;
	private String itemsTotalText;
	private String cashTotalText;

    /**
     * Drawer holding the filter widgets; may be null if the layout lacks it.
     */
    private SlidingDrawer drawer = null;

    /**
     * Wiersz raportu.
     */
    class SalesRow {

        /**
         * L.p.
         */
        private String lp;

        /**
         * Nazwa pozycji.
         */
        private String name;

        /**
         * Net gross value, set by buildRows: the returned value when only returns are shown,
         * otherwise sold minus returned.
         */
        private Decimal netBrutto;

        /**
         * Net quantity, derived by the same rule as netBrutto.
         */
        private Decimal netQuantity;
        
        /**
         * Sold and returned figures start at zero, so a side whose checkbox is off adds nothing to
         * the net subtraction.
         */
        private Decimal soldBrutto = Amounts.ZERO;
        private Decimal soldQuantity = Amounts.ZERO;
        private Decimal returnedBrutto = Amounts.ZERO;
        private Decimal returnedQuantity = Amounts.ZERO;


        /**
         * @return L.p.
         */
        public String getLp() {
            return lp;
        }

        /**
         * @return Nazwa pozycji.
         */
        public String getName() {
            return name;
        }
        
        public Decimal getNetQuantity() {
        	return netQuantity;
        }
        
        public Decimal getReturnedQuantity() {
        	return returnedQuantity;
        }

        public Decimal getReturnedBrutto() {
        	return returnedBrutto;
        }
        
        public Decimal getSoldQuantity() {
        	return soldQuantity;
        }

        public Decimal getSoldBrutto() {
        	return soldBrutto;
        }
        
        public Decimal getNetBrutto() {
        	return netBrutto;
        }        
    }
	
	/**
	 * Renders the packages_report template through the app's PDF exporter. Rows come from the
	 * adapter's current cursor via readRows and filters from the widgets as they are now; the
	 * footer texts are the ones stored by the last footer update. Called on worker threads by the
	 * PDF and email handlers.
	 */
	private void generateReport(boolean soldCheck, boolean returnedCheck) throws TemplateException {
		TemplateSource deviceInfo = TAppAndroPos.getInstance().getTemplateSource();
		TemplatePrinter pdfp = TAppAndroPos.getInstance().getPdfExporter();
		List<SalesRow> rows = readRows(soldCheck, returnedCheck);
		Filter[] filters = getSelectedFilters();
		PackagesSalesReportData reportData = new PackagesSalesReportData(filters, rows, countText, itemsTotalText, cashTotalText, soldCheck, returnedCheck);
		pdfp.print(deviceInfo.getTemplate(R.raw.packages_report), reportData.asDataSource(), 1, false, true);
	}

    /**
     * Runs on the worker thread of applyFilters and walks every cursor row, summing quantity and
     * gross value with the same net rule as the list. Example with both boxes checked: rows sold
     * 5/returned 2 and sold 3/returned 0 give a quantity total of 6; with only returns checked the
     * total is 2. The totals are then posted to the UI thread for display.
     */
    private void updateFooterValues(final Cursor cursor, final boolean soldCheck, final boolean returnedCheck) {

        Decimal quantityTotal = Amounts.ZERO;
        Decimal valueTotal = Amounts.ZERO;
        
        Decimal quantity = Amounts.ZERO;
        Decimal value = Amounts.ZERO;
        
        Decimal returnsQuantity = Amounts.ZERO;
        Decimal returnsBrutto = Amounts.ZERO;
        
        // The loop stops once the cursor is after the last row, so an empty cursor leaves both
        // totals at zero.
        cursor.moveToFirst();
        while(true){
            if(cursor.isAfterLast()){
                break;
            }
            if(soldCheck){
            	quantity = Amounts.fromDouble(cursor.getDouble(cursor.getColumnIndex("SaleQuantity")));
            	value = Amounts.fromDouble(cursor.getDouble(cursor.getColumnIndex("SaleBrutto")));
            }
            if(returnedCheck){
            	returnsQuantity = Amounts.fromDouble(cursor.getDouble(cursor.getColumnIndex("ReturnsQuantity")));
            	returnsBrutto = Amounts.fromDouble(cursor.getDouble(cursor.getColumnIndex("ReturnsBrutto")));
            }
            
            // Returns-only case: totals accumulate the returned figures themselves instead of a
            // negative difference.
            if( (soldCheck == false) && (returnedCheck == true) ) {
            	quantityTotal = quantityTotal.add2(returnsQuantity);
            	valueTotal = valueTotal.add2(returnsBrutto);
            }
            else {
            	quantityTotal = quantityTotal.add2(quantity).subtract(returnsQuantity);
            	valueTotal = valueTotal.add2(value).subtract(returnsBrutto);
            }
          
            // Sold figures are zeroed after each row so they stay zero when the sold columns are
            // not read; return figures need no reset because they are either read on every row or
            // never set.
            quantity = Amounts.ZERO;
            value = Amounts.ZERO;
            
            cursor.moveToNext();
        }
        
        
        // Rounded half-up to three decimals for quantity and two for value, matching the
        // three-digit and "0.00" formats used below.
        quantityTotal = quantityTotal.roundHalfUp(3);
        valueTotal = valueTotal.roundHalfUp(2);

        // Final copies so the anonymous Runnable can capture the totals.
        final Decimal quantityTotal2 = quantityTotal, valueTotal2 = valueTotal;
        runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                   // View updates must happen on the UI thread; the row count is the cursor's row
                   // count, the same number of rows the list will show.
                   try {
                        if (productCountView != null) {
                            productCountView.setText(String.valueOf(cursor
                                    .getCount()));
                            countText = String.valueOf(cursor
                                    .getCount());
                        }
                        
                        if (itemsTotalView != null) {
                            itemsTotalView.setText(quantityTotal2
                                    .formatWithDigits(3));
                            itemsTotalText = quantityTotal2
                            		.formatWithDigits(3);
                        }
                        
                        if (cashTotalView != null) {
                            cashTotalView.setText(valueTotal2
                                    .format("0.00"));
                            cashTotalText = valueTotal2
                                    .format("0.00");
                        }
         

                    } catch (Throwable ex) {
                        // Failures are shown to the user and logged, not rethrown, so the worker
                        // thread carries on to hand the cursor to the adapter.
                        AppContext
                                .getMessages()
                                .showError(ActivityReportPackagesSales.this,
                                        R.string.activity_rep_errorDbRead,
                                        ex);
                        AppContext.getLogger().log(
                                Level.SEVERE,
                                "Błąd w ActivityReportPackagesSales.updateFooterValues(Cursor, boolean, boolean)",
                                ex);
                    }
                    
                }
         });

    }

    /**
     * Builds the report rows on the UI thread, where the list binds rows from the same cursor.
     */
    private List<SalesRow> readRows(final boolean soldCheck, final boolean returnedCheck) {
    	// The check flags are passed in rather than read from the boxes, so rows follow the state
    	// captured when the action started.
    	return callOnUiThread(new Callable<List<SalesRow>>() {
    		@Override
    		public List<SalesRow> call() {
    			// The adapter's cursor is the one set by the last finished applyFilters; callers
    			// first check salesAdapter.getCount() and skip this when no rows are shown.
    			return buildRows(salesAdapter.getCursor(), soldCheck, returnedCheck);
    		}
    	});
    }

    /**
     * Produces one SalesRow per cursor row with a 1-based ordinal and the Name column. Example
     * with both boxes checked: sold 4 at 20.00 and returned 1 at 5.00 give net 3 and 15.00; with
     * only returns checked the net is 1 and 5.00. Values are not rounded here, unlike the footer
     * totals.
     */
    private List<SalesRow> buildRows(final Cursor cursor, final boolean soldCheck, final boolean returnedCheck){
    	List<SalesRow> rows = new ArrayList<>();
    	
        cursor.moveToFirst();
        while (true) {
        
            // Exit is from inside the loop once past the last row, so an empty cursor yields an
            // empty list.
            if(cursor.isAfterLast()){
            	return rows;
            }
            
            SalesRow row = new SalesRow();
        
    	    // Cursor positions are 0-based; adding 1 gives the ordinal also shown in the list by
    	    // bindView.
    	    row.lp = String.valueOf(cursor.getPosition() + 1);
    	    row.name = cursor.getString(cursor.getColumnIndex("Name"));
    	    
    	    if(soldCheck){
    	        row.soldQuantity = Amounts.fromDouble(cursor.getDouble(cursor.getColumnIndex("SaleQuantity")));
    	        row.soldBrutto = Amounts.fromDouble(cursor.getDouble(cursor.getColumnIndex("SaleBrutto")));
    	    }
    	    if(returnedCheck){
    	        row.returnedQuantity = Amounts.fromDouble(cursor.getDouble(cursor.getColumnIndex("ReturnsQuantity")));
    	        row.returnedBrutto = Amounts.fromDouble(cursor.getDouble(cursor.getColumnIndex("ReturnsBrutto")));
    	    }
    	    
            // Same net rule as updateFooterValues and bindView, so list, footer and reports agree.
            if( (soldCheck == false) && (returnedCheck == true) ) {
            	row.netQuantity = row.returnedQuantity;
            	row.netBrutto = row.returnedBrutto;
            }
            else {
            	row.netQuantity = row.soldQuantity.subtract(row.returnedQuantity);
                row.netBrutto = row.soldBrutto.subtract(row.returnedBrutto);
            }
            
            rows.add(row);
            cursor.moveToNext();
        }

    }

    /**
     * @return Tablica obiektów pozwalających tworzyć filtry dla zapytań o
     *         dokumenty.
     */
    @Override
    protected Filter[] getSelectedFilters() {

        ArrayList<Filter> filterList = new ArrayList<>();
        // A BEGIN_AND_END period is rebuilt to run from the start of its first day to the end of
        // its last day so both boundary days are included whole; other period types are used as
        // they come.
        Period period = buildDateRange();
        if (period.getType() == Period.PeriodType.BEGIN_AND_END) {
            period = DateUtils.createPeriodWithEnd(0, Period.PeriodType.BEGIN_AND_END,
                    DateUtils.startOfDay(period.getStartDay()),
                    DateUtils.endOfDay(period.getEnd()));
        }
        filterList.add(CommonFilter.ofOperationPeriod(period));
        
        // Position 0 is the "all operators" entry and adds no filter; any other position p selects
        // operators entry p - 1.
        int pos = operatorSpinner.getSelectedItemPosition();
        if (pos != 0) {
        	filterList.add(CommonFilter.ofOperatorId(operators.get(pos-1).getOperatorId()));
        }
        
        // A customer filter is added only after a customer was picked; 0 means all customers.
        if (customerId !=0) {
        	filterList.add(CommonFilter.ofCustomerId(customerId));
        }
        
        // Position 0 is the "all groups" entry; any other position p selects productGroups entry p
        // - 1.
        pos = assortmentSpinner.getSelectedItemPosition();
        if (pos != 0) {
        	filterList.add(CommonFilter.ofProductGroupId(productGroups.get(pos-1).getGroupId()));
        }

		// The set gets one type per checked package box and may be empty when all three are
		// unchecked; it is passed to the filter as it is.
		EnumSet<ProductType> productTypeSet = EnumSet.noneOf(ProductType.class);
		if(packageCheck.isChecked()){
			productTypeSet.add(ProductType.v01_PACKAGE);
		}
		if(packageDispCheck.isChecked()){
			productTypeSet.add(ProductType.v08_PACKAGE_DISP);
		}
		if(packageDrsCheck.isChecked()){
			productTypeSet.add(ProductType.v10_PACKAGE_DRS);
		}
		
		filterList.add(ProductFilter.ofTypeIn(productTypeSet));
		
		// Limits the query to receipts, invoices, returns to receipts and invoice corrections.
		filterList.add(DocumentFilter.ofTypes(
				PosDatabase.DocumentType.dtReceipt, PosDatabase.DocumentType.dtInvoice, 
				PosDatabase.DocumentType.dtReturnToReceipt, PosDatabase.DocumentType.dtInvoiceCorrection));
		
        return filterList.toArray(new Filter[filterList.size()]);
    }

    /**
     * The report reports the undefined resource type.
     */
    @Override
    public ResourceProvider.ResourceType getType() {
        return ResourceProvider.ResourceType.rt00_undefined;
    }

    /**
     * Cursor adapter for the on-screen rows. newView inflates rowLayoutId and caches the row's
     * views in a holder stored as a tag; bindView fills that holder. Unlike the report paths,
     * bindView reads the sold and returned boxes live each time a row is bound.
     */
    public class SalesListAdapter extends androidx.cursoradapter.widget.ResourceCursorAdapter {

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	
            // The holder was stored under this tag key by newView, so every row view reaching
            // bindView already has one.
            SalesListAdapter.RowViewHolder holder = (SalesListAdapter.RowViewHolder) view
                    .getTag(R.id.TAG_REP_SMSLIST_HOLDER);
            
            String name = cursor.getString(cursor.getColumnIndex("Name"));
            
        	Decimal quantity = Amounts.ZERO;
            Decimal value = Amounts.ZERO;
            
            Decimal returnsQuantity = Amounts.ZERO;
            Decimal returnsValue = Amounts.ZERO;
            
            // The "sold" label is shown only when sold figures are read; hidden with GONE so it
            // takes no space.
            if(soldCheck.isChecked()){
            	holder.soldView.setVisibility(View.VISIBLE);
                quantity = Amounts.fromDouble(cursor.getDouble(cursor.getColumnIndex("SaleQuantity")));
                value = Amounts.fromDouble(cursor.getDouble(cursor.getColumnIndex("SaleBrutto")));
            }
            else{
            	holder.soldView.setVisibility(View.GONE);
            }
            
            
            if(returnedCheck.isChecked()){
            	holder.returnedView.setVisibility(View.VISIBLE);
            	returnsQuantity = Amounts.fromDouble(cursor.getDouble(cursor.getColumnIndex("ReturnsQuantity")));
            	returnsValue = Amounts.fromDouble(cursor.getDouble(cursor.getColumnIndex("ReturnsBrutto")));
            }
            else{
            	holder.returnedView.setVisibility(View.GONE);
            }
            
            Decimal netQuantity = Amounts.ZERO;
            Decimal netValue = Amounts.ZERO;
            
            // Same net rule as buildRows and updateFooterValues.
            if( (soldCheck.isChecked() == false) && (returnedCheck.isChecked() == true) ) {
            	netQuantity = returnsQuantity;
            	netValue = returnsValue;
            }
            else {
            	netQuantity = quantity.subtract(returnsQuantity);
            	netValue = value.subtract(returnsValue);
            }
            
        	// Ordinal is the 1-based cursor position, matching the ordinal buildRows gives the
        	// reports.
        	if (holder.lpView != null) {
                holder.lpView.setText(String.valueOf(cursor.getPosition() + 1));
            }
        	if (holder.nameView != null) {
                holder.nameView.setText(name);
            }
            
            if (holder.quantityView != null) {
            	
                // The quantity cell stacks the net line first, then sold and returned lines only
                // for checked boxes. Example with both checked, sold 4 and returned 1: three lines
                // holding net 3, sold 4 and returned 1.
                String tekst = netQuantity.formatWithDigits(3);
                if(soldCheck.isChecked()){
                	tekst = tekst + "\n" + quantity.formatWithDigits(3);
                }
                if(returnedCheck.isChecked()){
                	tekst = tekst + "\n" + returnsQuantity.formatWithDigits(3);
                }
                holder.quantityView.setText(tekst);
            }
            
            if (holder.valueView != null) {
            	
                // Value cell uses the same stacking as the quantity cell, with the "0.00" format.
                String tekst = netValue.format("0.00");
                if(soldCheck.isChecked()){
                	tekst = tekst + "\n" + value.format("0.00");
                }
                if(returnedCheck.isChecked()){
                	tekst = tekst + "\n" + returnsValue.format("0.00");
                }
                holder.valueView.setText(tekst);
            }
 
        }

        /**
         * All rows use one layout, so a single view type is enough for recycling.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inf = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // rowLayoutId is resolved from the theme in onCreate before this adapter is created,
            // so it is set by the time rows are inflated.
            View v = inf.inflate(rowLayoutId, parent, false);

            SalesListAdapter.RowViewHolder holder = new SalesListAdapter.RowViewHolder();
            holder.lpView = (TextView) v
                    .findViewById(R.id.row_psr_tvLp);
            holder.nameView = (TextView) v
                    .findViewById(R.id.row_psr_tvName);                   
            holder.soldView = (TextView) v
                    .findViewById(R.id.row_psr_tvNameSold);
            holder.returnedView = (TextView) v
                    .findViewById(R.id.row_psr_tvNameReturned);
            holder.quantityView = (TextView) v
                    .findViewById(R.id.row_psr_tvQtty);
            holder.valueView = (TextView) v
                    .findViewById(R.id.row_psr_tvVal);

            // Stores the holder so bindView can reuse the looked-up views instead of searching the
            // row again.
            v.setTag(R.id.TAG_REP_SMSLIST_HOLDER, holder);
            return v;
        }

        /**
         * Klasa pomocnicza przechowująca referencje do komponentów z wiersza.
         */
        private class RowViewHolder {

            /**
             * Numer L.p.
             */
            private TextView lpView;

            /**
             * Nazwa.
             */
            private TextView nameView;
            
            /**
             * Nazwa, sprzedaż.
             */
            private TextView soldView;
            /**
             * Nazwa, zwrot.
             */
            private TextView returnedView;

            /**
             * Liczba sztuk.
             */
            private TextView quantityView;

            /**
             * Wartość.
             */
            private TextView valueView;
        }

        /**
         * Built only by the activity in onCreate, with a null cursor and no auto-requery; the
         * cursor arrives later through changeCursor.
         */
        private SalesListAdapter(Context context, int layout, Cursor c,
                boolean autoRequery) {
            super(context, layout, c, autoRequery);
        }

    }

    /**
     * Row layout id, 0 until onCreate resolves it from the theme attribute.
     */
    private int rowLayoutId = 0;

    /**
     * @return Identyfikator układu ekranu.
     */
    @Override
    protected int getLayoutId() {
        // The screen layout comes from a theme attribute, so the active theme picks which layout
        // is used.
        return AndroidUtils
        		.resolveThemeAttr(
        				getTheme(),
        				R.attr.alt_activity_report_packsales);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	
	private ListView listView;

    /**
     * Shows a delayed progress dialog, then runs the query on a new worker thread and posts the
     * cursor swap to the UI thread. The reporter is released in the finally of the UI step, or in
     * the outer catch when the query or footer step fails before that step is posted.
     */
    @Override
    protected void applyFilters(final Filter... filters) {

        DelayedProgressDialog progressDialog = new DelayedProgressDialog(this);
        progressDialog.setTitle(R.string.app_progress_defaultMessage);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.showDelayed(this);

        final ProgressDialogReporter reporter = new ProgressDialogReporter(
                progressDialog, this);
        
        // Checkbox states are read here on the UI thread and captured for the worker, so the
        // footer uses the state at the moment of the call.
        final boolean soldCheck = this.soldCheck.isChecked();
        final boolean returnedCheck = this.returnedCheck.isChecked();
        
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    reporter.setStageDescription(getString(R.string.activity_rep_progressReadDb));
                    
                    // The database query runs on the worker thread to keep it off the UI thread.
                    final Cursor cursor = TAppAndroPos.getInstance().getDatabase2().queryCursor(filters);
                    reporter.setStageDescription(getString(R.string.activity_rep_progressLoadingList));
                    
                    // Footer totals are computed and posted before the cursor swap is posted; both
                    // go to the UI thread in posting order, so the footer texts are set before the
                    // list changes.
                    updateFooterValues(cursor, soldCheck, returnedCheck);
                    
                    ActivityReportPackagesSales.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                            	// changeCursor closes the previous cursor as part of replacing it.
                            	salesAdapter.changeCursor(cursor);
                            	
                            	// The adapter was already attached in onCreate; it is attached
                            	// again only when the new cursor has rows.
                            	if (salesAdapter.getCount() > 0) {
                            		listView.setAdapter(salesAdapter);
                            	}
                            } catch (Throwable ex) {
                                AppContext
                                        .getMessages()
                                        .showError(ActivityReportPackagesSales.this,
                                                R.string.activity_rep_errorDbRead,
                                                ex);
                                AppContext
                                        .getLogger()
                                        .log(Level.SEVERE,
                                                "Błąd w ActivityReportPackagesSales.refreshListView(IFilter...)[1]",
                                                ex);
                            } finally {
                                reporter.release();
                            }
                        }
                    });
                } catch (Throwable ex) {
                    AppContext
                            .getMessages()
                            .showError(ActivityReportPackagesSales.this,
                                    R.string.activity_rep_errorDbRead,
                                    ex);
                    AppContext
                            .getLogger()
                            .log(Level.SEVERE,
                                    "Błąd w ActivityReportPackagesSales.refreshListView(IFilter...)[2]",
                                    ex);
                    reporter.release();
                }
            }
        })).start();
    
    }

    @Override
    public void refresh() {
        // Reruns the query with the filters the widgets show now.
        applyFilters(getSelectedFilters());
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        // The superclass sees every result first; only the request codes below are handled here.
        super.onActivityResult(requestCode, resultCode, data);
        
        // Code 5013 is forwarded to whichever of the receipt and email dialog fragments is
        // present; the email dialog is the one shown by onBtnSendAsEmail under TAG_DIALOGEMAIL.
        if(requestCode == 5013){
            if(getSupportFragmentManager().findFragmentByTag("TAG_DIALOGRECEIPT") != null){
                getSupportFragmentManager().findFragmentByTag("TAG_DIALOGRECEIPT").onActivityResult(requestCode, resultCode, data);
            }
            if(getSupportFragmentManager().findFragmentByTag("TAG_DIALOGEMAIL") != null){
                getSupportFragmentManager().findFragmentByTag("TAG_DIALOGEMAIL").onActivityResult(requestCode, resultCode, data);
            }
        }else if(requestCode == 5009){
            // Pobierz id klienta.
            final int customerIdValue = StringUtils.parseInt(
                    data.getStringExtra("CustomerId"), -1);

            Customer customer = null;
            try {
                // Code 5009 is the customer picker started by chooseClientButton. On a database
                // error the message is shown and customer stays null, so the earlier selection is
                // kept.
                customer = TAppAndroPos.getInstance().getDatabase2()
                        .loadDocumentHeader(customerIdValue, false);
            } catch (DatabaseException e) {
                AppContext
                        .getMessages()
                        .showError(this,
                                getString(R.string.app_err_DatabaseError),
                                e.getMessage(), e);
            }
            // Jeśli udało się przeczytać dane klienta, przepisz je
            // do formatki.
            if (customer != null) {
                // A null inside the loaded customer resets the selection to all customers instead
                // of leaving a partial state.
                try {
                	clientView.setText(customer
                            .getName().toString());
                	customerId = customer.getId();
                } catch (NullPointerException e) {
                	customerId = 0;
                	clientView.setText(getString(R.string.activity_rl_allCustomers));
                }
            }
            
            // The list is refreshed even when the customer could not be loaded.
            applyFilters(getSelectedFilters());
		}    	
    }
    
    /**
     * Anuluj akcję.
     * 
     * @param view
     */
    public void onBtnCancel(View view) {
        // Cancel behaves exactly like the back button.
        onBackPressed();
    }
    
    /**
     * Obsłuż naciśnięcie przycisku generowania raportu w PDF.
     * 
     * @param view
     *            Obiekt przycisku.
     */
    public void onBtnGeneratePdf(View view) {
    	       
        // With no rows shown, only an info message appears; otherwise the PDF is generated on a
        // worker thread and opened.
        if (salesAdapter.getCount() == 0) {
            AppContext
                    .getMessages()
                    .showInfo(this,
                            R.string.activity_salelist_noSale);
        } else {
            final DelayedProgressDialog progressDialog = new DelayedProgressDialog(
                    this);
            progressDialog
                    .setTitle(R.string.app_progress_defaultMessage);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog
                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.showDelayed(this);

            final ProgressDialogReporter reporter = new ProgressDialogReporter(
                    progressDialog, this);
            
            final boolean soldCheck = this.soldCheck.isChecked();
            final boolean returnedCheck = this.returnedCheck.isChecked();

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The reporter is released in the finally below on every path, including
                        // errors.
                        reporter.setStageDescription(getString(R.string.activity_rep_progressGeneratingDoc));

                        generateReport(soldCheck, returnedCheck);
                        
                        // The URI points at the PDF under the app's content provider, named from
                        // the sanitized report name plus ".pdf".
                        Uri uri = Uri.parse("content://pl.com.galnolix.android.andropos/files/pdf/" + pdfexport.PdfExporter.sanitizeFileName(getString(R.string.packagesReportDocName)) + ".pdf");
                        
                        PackageManager pm = getApplicationContext()
                                .getPackageManager();
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        intent.setDataAndType(uri, "application/pdf").setAction(Intent.ACTION_VIEW);
                        
                        // Only activities matching the default category are counted, the ones a
                        // plain ACTION_VIEW start could launch.
                        List<ResolveInfo> apps = pm
                                .queryIntentActivities(
                                        intent,
                                        PackageManager.MATCH_DEFAULT_ONLY);
                        // When a viewer exists the user picks one from a chooser; otherwise the
                        // in-app preview is used where the API level allows, or an info alert is
                        // shown.
                        if (apps.size() > 0) {
                            startActivity(Intent
                                    .createChooser(
                                            intent,
                                            getString(R.string.activity_base_intentdialogtitle)));
                        } else if (apps.size() == 0
                                && TAppAndroPos
                                        .getInstance()
                                        .supportsApiLevel(Build.VERSION_CODES.LOLLIPOP)) {
                        	
                            // The in-app preview gets a path-only Uri rather than the content URI
                            // built above.
                            uri = Uri.parse("/pdf/" + pdfexport.PdfExporter.sanitizeFileName(getString(R.string.packagesReportDocName)) + ".pdf");

                            Intent i = new Intent(
                                    ActivityReportPackagesSales.this,
                                    ActivityPdfPreview.class);
                            i.putExtra("PDF", uri);
                            startActivity(i);
                        } else {
                            AppContext.getAlertService().showMessage(ActivityReportPackagesSales.this,
                                    R.string.alertUi_info,
                                    R.string.previewPdf_noapps_info);
                        }
                        
                    } catch (Throwable ex) {
                    	 // Every failure, whether during generation or while opening a viewer, is
                    	 // shown with the PDF generation error message.
                    	 AppContext
                         .getMessages()
                         .showError(ActivityReportPackagesSales.this,
                                 R.string.tpdfprinter_generation_error,
                                 ex);
                    } finally {
                        reporter.release();
                    }

                }
            })).start();
        }
    }
    
    /**
     * Drukuje raport sprzedaży opakowań.
     * @param view przycisk wywołujący akcję
     */
     
     public void onBtnPrint(View view) {
    	 	
         // With no rows shown, only an info message appears; otherwise the report is sent to the
         // report printer on a worker thread.
         if (salesAdapter.getCount() == 0) {
             AppContext
                     .getMessages()
                     .showInfo(this, R.string.activity_salelist_noSale);
         } else {
        	 final DelayedProgressDialog progressDialog = new DelayedProgressDialog(this);
             progressDialog.setTitle(R.string.app_progress_defaultMessage);
             progressDialog.setIndeterminate(true);
             progressDialog.setCancelable(false);
             progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
             // The neutral button is added with a null listener here; its real click handler is
             // installed on the worker thread below.
             progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(R.string.activity_fmb_cancel),                    
            		 (DialogInterface.OnClickListener)null);
             progressDialog.showDelayed(this);
             
             final ProgressDialogReporter reporter = new ProgressDialogReporter(
                     progressDialog, this);
             
             final boolean soldCheck = this.soldCheck.isChecked();
             final boolean returnedCheck = this.returnedCheck.isChecked();


                 (new Thread(new Runnable() {
                     @Override
                     public void run() {
                          try {
                              reporter.setStageDescription(getString(R.string.
                                      activity_rep_progressGeneratingDoc));
                              
                              
                              // Pressing the neutral button dismisses the dialog, which is the
                              // condition the Checkable below watches.
                              reporter
                              .getDialog()
                              .getButton(
                                      ProgressDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   reporter
                                                           .getDialog()
                                                           .dismiss();
                                               }
                                           });

                              // Wydruk jest przerywany po zamknięciu okna postępu.
                              Executor.Checkable checkable = new Executor.Checkable() {

                                  @Override
                                  public boolean isReady() {
                                      return !reporter.getDialog().isShowing();
                                  }
                              };
                              
                  			   FiscalListener printer = TAppAndroPos.getInstance().getReportPrinter();
                  			  
                  			   // Report data is assembled at print time: filters come from the
                  			   // widgets now, rows from the current cursor, and totals from the
                  			   // last footer update.
                  			   printer.printReport(
                        				new PackagesSalesReportData(
                        						getSelectedFilters(),
                        						readRows(soldCheck, returnedCheck),
                        						countText,
                        						itemsTotalText,
                        						cashTotalText,
                        						soldCheck,
                        						returnedCheck), checkable);                 				

                          } catch (Throwable ex) {
                              // Print failures are shown to the user; the reporter is released in
                              // the finally on every path.
                              AppContext
                                      .getMessages()
                                      .showError(ActivityReportPackagesSales.this,
                                              R.string.tfiscalprinterdocument_print_error, ex);
                          } finally {                        	  
                              reporter.release();                              
                          }
                     }
                 })).start();

         }

     }
    

	public void onBtnSendAsEmail(View view) {

		// With no rows shown, only an info message appears; otherwise the PDF is generated and the
		// email dialog opened.
		if (salesAdapter.getCount() == 0) {
			AppContext.getAlertService().showInfo(this, R.string.activity_salelist_noSale);
		} else {
			final DelayedProgressDialog progressDialog = new DelayedProgressDialog(
					this);
			progressDialog.setTitle(R.string.app_progress_defaultMessage);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.showDelayed(this);

			final ProgressDialogReporter reporter = new ProgressDialogReporter(
					progressDialog, this);

			            final boolean soldCheck = this.soldCheck.isChecked();
            final boolean returnedCheck = this.returnedCheck.isChecked();                

			(new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						reporter.setStageDescription(getString(R.string.activity_rep_progressGeneratingDoc));

		                // The PDF is generated before the dialog is shown, so the dialog opens
		                // with the file already written.
		                generateReport(soldCheck, returnedCheck);

						ActivityReportPackagesSales.this
								.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										try {

											// The dialog receives the report name under "docname";
											// the tag TAG_DIALOGEMAIL lets onActivityResult
											// forward code 5013 results to it.
											Bundle b = new Bundle();
											b.putString(
													"docname",
													getString(R.string.packagesReportDocName));
											TDialogEmail dlg = new TDialogEmail();
											dlg.setArguments(b);
											dlg.show(getSupportFragmentManager(), "TAG_DIALOGEMAIL");
										} catch (Throwable ex) {

											AppContext
													.getMessages()
													.showError(ActivityReportPackagesSales.this,
															R.string.activity_rep_errorDbRead,
															ex);
											AppContext
													.getLogger()
													.log(Level.SEVERE,
															"Błąd w ActivityReportPackagesSales.onBtnSendAsEmail(View)[1]",
															ex);
										} finally {
											// On success the reporter is released here in the UI
											// step; the outer catch releases it when generation
											// fails first.
											reporter.release();
										}

									}
								});

					} catch (Throwable ex) {

						AppContext.getAlertService().showError(ActivityReportPackagesSales.this,
								R.string.activity_rep_errorDbRead, ex);
						AppContext
								.getLogger()
								.log(Level.SEVERE,
										"Błąd w ActivityReportPackagesSales.onBtnSendAsEmail(View)[2]",
										ex);
						reporter.release();
					}
				}
			})).start();
		}

	}
    
    /**
     * Procedura zamyka expander z filtrami.
     * 
     * @param view
     */
    public void onCloseSlidingDrawer(View view) {
        // The drawer may be absent from the active layout, hence the null check.
        if (drawer != null) {
            drawer.animateClose();
        }
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Order matters here: rowLayoutId is resolved before the adapter that inflates it, and
        // change listeners are attached after the initial setChecked calls, so setup triggers just
        // the one query at the end.
        super.onCreate(savedInstanceState);
        
        rowLayoutId = AndroidUtils.resolveThemeAttr(getTheme(),
                R.attr.alt_rowlayout_report_packsales_line);        
        
        listView = (ListView) findViewById(R.id.acty_rl_lvItems);
        salesAdapter = new SalesListAdapter(ActivityReportPackagesSales.this,
                rowLayoutId, null, false);
        
        listView.setAdapter(salesAdapter);
        listView.setEmptyView(findViewById(android.R.id.empty));

        clientView = (TextView) findViewById(R.id.acty_rl_tvClient);
        
        drawer = (SlidingDrawer) findViewById(R.id.acty_pl_slider);
        
        try {
            // Database failures are printed and leave the lists null; the spinners then hold only
            // their "all" entries.
            operators = TAppAndroPos.getInstance().getDatabase2().getOperators(false, true, false);
            productGroups = TAppAndroPos.getInstance().getDatabase2().getProductGroupTree(false, false, true, false, false);

        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        
        ArrayList<String> listOperators = new ArrayList<>();
        ArrayList<String> listAssortments = new ArrayList<>();
        ArrayList<String> listItemGroups = new ArrayList<>();

        //
        // Utwórz listę nazw sprzedawców.
        //
        String name;
        // Index 0 is the "all operators" entry, which creates the p - 1 offset used in
        // getSelectedFilters.
        listOperators.add(getString(R.string.activity_rl_allOperators));

        if(operators != null){
        	 for(Operator o: operators.getItems()) {
     	        listOperators.add(o.getFullName());
     	    }
        }
        
        try {

             
             // The group tree is read again with the same arguments; this result replaces the one
             // loaded above.
             productGroups = TAppAndroPos.getInstance().getDatabase2().
                     getProductGroupTree(false, false, true, false, false);
        
        } catch (DatabaseException e) {
            e.printStackTrace();
        }

        if(productGroups != null){
        	for(ProductGroup pg: productGroups.getItems()){
        		listItemGroups.add(pg.getName());
        	}
        }
        
        name = getString(R.string.activity_ps_prodgroup_all);
        // Index 0 is the "all groups" entry, matching the p - 1 offset used in getSelectedFilters.
        listAssortments.add(name);
        
        if(productGroups != null){
            for(ProductGroup pg: productGroups.getItems()){
                listAssortments.add(pg.getName());
            }
        }

        this.productCountView = (TextView) findViewById(R.id.acty_psr_prdcount);
        this.itemsTotalView = (TextView) findViewById(R.id.acty_psr_itemstotal);
        this.cashTotalView = (TextView) findViewById(R.id.acty_psr_cashtotal);
        this.receiptsTotalView = (TextView) findViewById(R.id.acty_prs_rcptstotal);

        ArrayAdapter<String> operator = new ArrayAdapter<String>(this,
                spinnerRedLayout, listOperators);
        operator.setDropDownViewResource(spinnerDropdownLayout);
        operatorSpinner = (Spinner) findViewById(R.id.acty_ps_operator);
        operatorSpinner.setAdapter(operator);

        ArrayAdapter<String> assortment = new ArrayAdapter<String>(this,
                spinnerRedLayout, listAssortments);
        assortmentSpinner = (Spinner) findViewById(R.id.acty_ps_assortment);

        assortment.setDropDownViewResource(spinnerDropdownLayout);
        assortmentSpinner.setAdapter(assortment);

        // Selecting position 0 matches the initial lastOperatorPos and lastAssortmentPos, so the
        // first selection callback does not start an extra query.
        operatorSpinner.setSelection(0);
        assortmentSpinner.setSelection(0);

        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
            	// Refreshes only when the position actually changed, then remembers it for the
            	// next comparison.
            	if(position != lastOperatorPos){
            		applyFilters(getSelectedFilters());
            	}
            	lastOperatorPos = position;
            	
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        assortmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
            	// Same change check as the operator spinner, using its own remembered position.
            	if(position != lastAssortmentPos){
            		applyFilters(getSelectedFilters());
            	}
            	lastAssortmentPos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        
        clearClientButton = (Button)findViewById(R.id.acty_rl_btnClearClientTv);
        
        clearClientButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing resets to all customers and refreshes at once.
				customerId = 0;
				clientView.setText(getString(R.string.activity_rl_allCustomers));
				applyFilters(getSelectedFilters());
			}
		});
        
        chooseClientButton = (Button)findViewById(R.id.acty_rl_btnChooseClient);
        
        chooseClientButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the customer list in select mode; the chosen customer returns through
				// onActivityResult with request code 5009.
				Intent intent = new Intent(ActivityReportPackagesSales.this, ActivityListCustomers.class);
				intent.putExtra("SelectAction", 1);
				startActivityForResult(intent, 5009);
			}
		});

        soldCheck = (CheckBox) findViewById(R.id.acty_rl_cbSoldYes);
        returnedCheck = (CheckBox) findViewById(R.id.acty_rl_cbReturnedYes);
        
        // Both boxes start checked, and the listener is attached after this so setup does not
        // trigger refreshes.
        soldCheck.setChecked(true);
        returnedCheck.setChecked(true);
        
        SoldReturnedCheckListener soldReturnedCheckListener = new SoldReturnedCheckListener();
    	
        soldCheck.setOnCheckedChangeListener(soldReturnedCheckListener);
        returnedCheck.setOnCheckedChangeListener(soldReturnedCheckListener);
        
        packageCheck = (CheckBox) findViewById(R.id.acty_ps_cbPackage);        
        packageDispCheck = (CheckBox) findViewById(R.id.acty_ps_cbPackageDisp);
        packageDrsCheck = (CheckBox) findViewById(R.id.acty_ps_cbPackageDRS);
        
        // All three package types start checked, before the refresh listener is attached.
        packageCheck.setChecked(true);
        packageDispCheck.setChecked(true);
        packageDrsCheck.setChecked(true);
        
        RefreshOnCheckListener refreshOnCheckListener = new RefreshOnCheckListener();
    	
        packageCheck.setOnCheckedChangeListener(refreshOnCheckListener);
        packageDispCheck.setOnCheckedChangeListener(refreshOnCheckListener);
        packageDrsCheck.setOnCheckedChangeListener(refreshOnCheckListener);
        
        // First query with the default filters.
        applyFilters(getSelectedFilters());
    }
    
    /**
     * Any package-type toggle reruns the query with the new type set.
     */
    private class RefreshOnCheckListener implements CompoundButton.OnCheckedChangeListener {
    	@Override
    	public void onCheckedChanged(CompoundButton group, boolean checked) {
            applyFilters(getSelectedFilters());
    	}
    	
    }
    
    /**
     * Keeps at least one of the sold and returned boxes checked, then refreshes once. If a change
     * leaves both unchecked, the other box is checked again; for example, with only returned
     * checked, unchecking returned turns sold back on. That box's listener is detached during
     * setChecked so the handler does not re-enter and run a second query.
     */
    private class SoldReturnedCheckListener implements CompoundButton.OnCheckedChangeListener {

    	@Override
    	public void onCheckedChanged(CompoundButton group, boolean checked) {
    		
    		boolean soldChecked = soldCheck.isChecked();
    		boolean returnedChecked = returnedCheck.isChecked();
    		
    		// Sprzedaż lub zwrot musi być zawsze zaznaczony.
    		if ((soldChecked == false) && (returnedChecked == false)) {
    			if(group == soldCheck){
    				returnedCheck.setOnCheckedChangeListener(null);
    				returnedCheck.setChecked(true);
    				returnedCheck.setOnCheckedChangeListener(this);
    			}
    			if(group == returnedCheck){
    				soldCheck.setOnCheckedChangeListener(null);
    				soldCheck.setChecked(true);
    				soldCheck.setOnCheckedChangeListener(this);
    			}
    		}   
            applyFilters(getSelectedFilters());
    	}
    	
    };
	
}

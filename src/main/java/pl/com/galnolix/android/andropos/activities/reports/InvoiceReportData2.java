/*
 * Supplies variable values to a print template for a report over the invoices currently listed.
 * The constructor loads the shop settings and the operator list once, and keeps the active query
 * filters and the list adapter. resolveValue answers header fields from the shop data, the filters
 * and the device profile. formatValue answers per-row fields by indexing the adapter with
 * sizeIndex, and measureHeight tells the template engine how many rows each section repeats.
 * Filter captions are rebuilt from the filter array on every request, and names the report does
 * not handle come back as '%' followed by the name.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.content.Context;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.QueryFilter;

import app.catalog.CustomerList;

import app.ui.AppContext;

import datetime.Period;

import decimal.Amounts;
import decimal.Decimal;

import device2.DeviceTypeDetector;

import fiscal.settings.FiscalSettings;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.print.template.TemplateContext;

public class InvoiceReportData2 implements TemplateContext {

    /**
     * Captured once when the object is created and used to look up every localized caption string.
     */
    private Context context = AppContext.getContext();

    private FiscalSettings shopInfo;
    private CustomerList operators;
    /**
     * The helper methods loop over this array without a null check, so callers must pass an array,
     * even an empty one. A missing filter key makes its caption fall back to the "all" text.
     */
    private QueryFilter[] filters;
    /**
     * This is the row source for the report. getCount sizes ds_InvoiceTable and the invoice count,
     * and getItem(i) supplies each row's values and the gross sum.
     */
    private ActivityInvoiceList.InvoiceListAdapter invoices;


    /**
     * A DatabaseException is only printed, so shopInfo or operators can stay null; shop fields and
     * uf_CashierName then fall back to empty or "all" text.
     */
    InvoiceReportData2(QueryFilter[] filters, ActivityInvoiceList.InvoiceListAdapter invoices) {

        try {
            this.shopInfo = TAppAndroPos.getInstance().getDatabase2().readShopInfo();
            this.operators = TAppAndroPos.getInstance().getDatabase2().getOperators(false,true,false);

        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        this.filters = filters;
        this.invoices = invoices;
    }

    @Override
    public boolean isKnown(String varName) {
        // Every name is accepted. Names this class does not handle are still answered, as '%' plus
        // the name, by resolveValue and formatValue.
        return true;
    }

    public TemplateContext asDataSource() {
        return this;
    }

    @Override
    public String resolveValue(String source, String varName) {

        // This check must come before the shop branches so that a failed load yields empty text
        // instead of calling getters on null. Any name starting with uf_Shop, even one not listed
        // below, becomes "" in that case.
        if (varName.startsWith("uf_Shop") && this.shopInfo == null)
            return "";

        if (varName.equals("uf_ShopName"))
            return this.shopInfo.getName();

        if (varName.equals("uf_ShopStreet"))
            return this.shopInfo.getTimezone();

        if (varName.equals("uf_ShopPostalCode"))
            return this.shopInfo.getTrailer();

        if (varName.equals("uf_ShopCity"))
            return this.shopInfo.getHeader();

        if (varName.equals("uf_ShopNip"))
            return this.shopInfo.getWebsite();

        if (varName.equals("uf_CashierName"))
            return this.cashierName();

        if (varName.equals("uf_DocDateTime"))
            return this.docDateTime();

        if (varName.equals("uf_ActivityStatus"))
            return this.activityStatusText();

        if (varName.equals("uf_InvoiceType"))
            return this.invoiceTypeText();

        if (varName.equals("uf_PaymentStatus"))
            return paymentStatusText();

        if (varName.equals("uf_ClientName"))
            return  clientName();

        if (varName.equals("uf_ReportName"))
            return  AppContext.getContext().getString(R.string.invoiceReportDocName);

        if (varName.equals("uf_DeviceType")) {
            DeviceTypeDetector deviceProfile = TAppAndroPos.getInstance().getDeviceProfile();
            // The device type is compared against a fixed set of types in order, and the first
            // match picks its label. Any other type gets the generic label at the end. The profile
            // returned by getDeviceProfile is used without a null check.
            if (deviceProfile.getDeviceType() == DeviceTypeDetector.DeviceType.K17_Next) return "ALDELIN NEXT";
            else if (deviceProfile.getDeviceType() == DeviceTypeDetector.DeviceType.K17_NextOnline) return "ALDELIN NEXT ONLINE";
            else if (deviceProfile.getDeviceType() == DeviceTypeDetector.DeviceType.K19_One) return "ALDELIN ONE";
            else if (deviceProfile.getDeviceType() == DeviceTypeDetector.DeviceType.K31_OnePro) return "ALDELIN ONE PRO";
            else if (deviceProfile.getDeviceType() == DeviceTypeDetector.DeviceType.NexGo) return "NEXGO";
            else if (deviceProfile.getDeviceType() == DeviceTypeDetector.DeviceType.Pax) return "Pax";
            else if (deviceProfile.getDeviceType() == DeviceTypeDetector.DeviceType.AldelinSDF64) return "Aldelin SDF64";
            else return "mPOS";
        }

        // A char plus a String concatenates, so for example "uf_Foo" becomes "%uf_Foo" and the
        // template prints the unresolved name.
        return '%' + varName;
    }

    @Override
    public String formatValue(String source, int sizeIndex, int elementIndex, String varName) {

        // The three filter captions are answered here as well as in resolveValue, so they also
        // work inside repeated sections.
        if (varName.equals("uf_ActivityStatus"))
            return activityStatusText();

        if (varName.equals("uf_PaymentStatus"))
            return paymentStatusText();

        if (varName.equals("uf_InvoiceType"))
            return invoiceTypeText();

        // This counts the rows held by the adapter, which is the same number ds_InvoiceTable
        // repeats.
        if (varName.equals("uf_ReceiptsQuantity")) {
            return Integer.toString(invoices.getCount());
        }

        if (varName.equals("uf_SumValue")) {
            return sumValue();
        }

        // sizeIndex is the row index within ds_InvoiceTable. It runs from 0 to getCount()-1
        // because measureHeight returns the adapter count for that section.
        if (varName.equals("uf_InvoiveDocId"))
            return Integer.toString(invoices.getItem(sizeIndex).getReceiptId());

        if (varName.equals("uf_InvoiveDocNr"))
            return invoices.getItem(sizeIndex).getDocNr();

        // The date and the time are formatted separately, as day.month.year and as 24-hour time,
        // so the template can place them in different columns.
        if (varName.equals("uf_InvoiveDate"))
            return invoices.getItem(sizeIndex).getOperationDate().format2("dd.MM.yyyy");

        if (varName.equals("uf_InvoiveHour"))
            return invoices.getItem(sizeIndex).getOperationDate().format2("HH:mm:ss");

        if (varName.equals("uf_InvoiveTotalVal"))
            return invoices.getItem(sizeIndex).getTotalBrutto().format("0.00");

        if (varName.equals("uf_InvoiveClient")) {
           String text = invoices.getItem(sizeIndex).getCustomerName();
           // A customer name that is absent becomes an empty cell instead of the text "null".
           return text == null ? "" : text;
        }

        // variable not handled by this report
        return '%' + varName;
    }

    @Override
    public int measureWidth(String varName) {

        // Every section is one column wide. Only the height varies, and only for ds_InvoiceTable.
        return 1;
    }

    @Override
    public int measureHeight(String varName) {

        if (varName.equals("ds_ShopName"))
            return 1;

        if (varName.equals("ds_ControlsTable"))
            return 1;

        // This is the only section that repeats per invoice. For example, 12 listed invoices give
        // 12 rows, while each other section prints once.
        if (varName.equals("ds_InvoiceTable"))
            return invoices.getCount();

        if (varName.equals("ds_SummaryTable"))
            return 1;

        if (varName.equals("ds_InvoiceTableHeader"))
            return 1;


        // variable not handled by this report
        return 1;
    }

    /**
     * Each IS_ACTIVE filter appends "active" for 1 or "cancelled" for 0. Other values append
     * nothing, and several such filters concatenate their texts. The value must be a non-null
     * Integer for the unboxing cast to succeed.
     */
    private String activityStatusText() {

        StringBuilder sb = new StringBuilder();

        for(QueryFilter f : this.filters) {
            if(f.getKey().equals(QueryFilter.FilterKey.IS_ACTIVE)) {
                int value = (int)(Integer)f.getValue();

                if (value == 1)
                    sb.append(this.context.getString(R.string.receiptReport_active));

                if (value == 0)
                    sb.append(this.context.getString(R.string.receiptReport_cancelled));
            }
        }

        // The builder is still empty when there is no IS_ACTIVE filter or its value was neither 0
        // nor 1. Both cases print the "all" text.
        if (sb.toString().equals("")){
            sb.append(this.context.getString(R.string.receiptReport_all));
        }

        return sb.toString();
    }

    /**
     * For a CUSTOMER_ID filter, a non-zero id loads the name with loadDocumentHeader, and zero
     * selects the all-clients text. The last matching filter wins. A database error only prints
     * the stack trace and leaves value unchanged, so it falls back to "all" if nothing set it
     * earlier.
     */
    private String clientName() {

        String value = null;

        for(QueryFilter f : this.filters) {
            if(f.getKey() == QueryFilter.FilterKey.CUSTOMER_ID) {
                if ((int)(Integer)f.getValue() != 0) {
                    try {
                        value = TAppAndroPos.getInstance().getDatabase2().loadDocumentHeader((int)(Integer)f.getValue(), false).getName();
                    } catch (DatabaseException e) {
                        e.printStackTrace();
                    }
                } else {

                    value = context.getString(R.string.activity_invlist_clientsAll);
                }
            }
        }

        if (value == null) {
            value = context.getString(R.string.activity_invlist_clientsAll);
        }

        return value;
    }

    /**
     * A DOC_TYPE filter gives the invoice text or the invoice-from-receipt text. Any other
     * DOC_TYPE value leaves value unchanged, and a DOC_TYPES filter always means all document
     * types. Later filters overwrite the text set by earlier ones.
     */
    private String invoiceTypeText() {

            String value = null;

            for(QueryFilter f : this.filters) {
                if(f.getKey() == QueryFilter.FilterKey.DOC_TYPE) {

                    if ((int)(Integer)f.getValue() == PosDatabase.DocumentType.dtInvoice.getValue()) {
                        value = this.context.getString(R.string.activity_invlist_dtInvoice);
                    } else if ((int)(Integer)f.getValue() == PosDatabase.DocumentType.dtInvoiceFromReceipt.getValue()) {
                        value = this.context.getString(R.string.activity_invlist_dtInvoiceToReceipt);
                    }
                }

                if(f.getKey() == QueryFilter.FilterKey.DOC_TYPES) {
                    value = this.context.getString(R.string.activity_invlist_docTypeAll);
                }
            }

            if (value == null) {
            value = this.context.getString(R.string.activity_invlist_docTypeAll);
            }

            return value;
    }

    /**
     * An OPERATOR_ID filter is resolved only when the operator list loaded. The code assumes
     * findById finds the id. When the list is null or no such filter exists, the caption falls
     * back to all cashiers.
     */
    private String cashierName() {

        String cashierName = null;

        for(QueryFilter f : this.filters) {
            if (f.getKey().equals(QueryFilter.FilterKey.OPERATOR_ID) && operators != null) {

                    cashierName = operators.findById((int) (Integer) f.getValue()).getFullName();

            }
        }

        if (cashierName == null) {
            cashierName = this.context.getString(R.string.receiptReport_allCashiers);
        }

        return cashierName;
    }

    /**
     * A PAYMENT_COMPLETED_IN value of 1 means paid, and any other integer means not paid. Without
     * that filter the caption is the all-statuses text.
     */
    private String paymentStatusText(){

        String value = null;

        for (QueryFilter f : this.filters) {
            if (f.getKey() == QueryFilter.FilterKey.PAYMENT_COMPLETED_IN) {

                if ((int)(Integer)f.getValue() ==  1){
                    value = this.context.getString(R.string.activity_invlist_paid);
                } else {
                    value = this.context.getString(R.string.activity_invlist_notPaid );
                }
            }
        }

        if (value == null) {
            value = this.context.getString(R.string.activity_invlist_pmtStatusAll);
        }

        return value;
    }

    /**
     * The gross totals of the adapter rows are added to a zero start value with add2 and formatted
     * to two decimals. For example, totals of 10.50 and 4.25 print as "14.75".
     */
    private String sumValue(){

        Decimal sum = Amounts.ZERO;

        for (int i=0; i<this.invoices.getCount(); i++) {
            sum = sum.add2(this.invoices.getItem(i).getTotalBrutto());
        }

        return sum.format("0.00");
    }

    /**
     * Unlike the other captions, this one has no "all" fallback. Without a DATE_PERIOD filter, or
     * with a period type not matched below, it returns an empty string.
     */
    private String docDateTime() {

        StringBuilder sb = new StringBuilder();

        for(QueryFilter f : this.filters) {
            if(f.getKey().equals(QueryFilter.FilterKey.DATE_PERIOD)) {
                Period period = (Period)f.getValue();
                if (period.getType().equals(Period.PeriodType.ALL))
                    sb.append(this.context.getString(R.string.receiptReport_all));

                if (period.getType().equals(Period.PeriodType.TODAY))
                    sb.append(this.context.getString(R.string.receiptReport_fromDay) + " " + period.getBegin().format2("dd.MM.yyyy"));

                // The range types all print the begin date, a dash, and the end date or today's
                // date when the period has no end.
                if (period.getType().equals(Period.PeriodType.BEGIN_AND_END) || period.getType().equals(Period.PeriodType.DAYS_BACK) ||
                        period.getType().equals(Period.PeriodType.START_DAY))
                    sb.append(period.getBegin().format2("dd.MM.yyyy") + " - " + period.getEndOrToday().format2("dd.MM.yyyy"));
            }
        }

        return sb.toString();
    }
}

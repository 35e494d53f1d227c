/*
 * Supplies the data behind the printed product sales report to a print template. The template asks
 * measureHeight how many rows each data source has. It asks formatValue for each cell of the sales
 * rows by column name, and resolveValue for single header values such as shop data, filter
 * descriptions, totals and a device label. The constructor loads shop info, operators and the
 * product group tree once; filter descriptions are worked out on each request from the Filter
 * array. Unknown column or parameter names come back as the name prefixed with '%'.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.content.Context;

import java.util.List;

import datetime.Period;
import device2.DeviceTypeDetector;
import fiscal.settings.FiscalSettings;
import app.catalog.CustomerList;
import app.catalog.ProductGroupList2;
import app.db.DatabaseException;
import app.filter.Filter;
import app.print.template.TemplateContext;
import app.ui.AppContext;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class SaleReportDocument  implements TemplateContext {

    /**
     * Taken from AppContext when the object is created and used for all localized texts.
     */
    private Context context =  AppContext.getContext();
    /**
     * Scanned in full by each description method, so when a field appears twice the last matching
     * filter wins.
     */
    private Filter[] filters;
    private List<ActivityReportProductSales.ReportRow> sales;
    private CustomerList operators;
    private ProductGroupList2 productGroups;
    /**
     * The three totals are already formatted strings and are returned unchanged by both
     * formatValue and resolveValue.
     */
    private String totalPositions;
    private String totalQuantity;
    private String totalValue;
    /**
     * Switches the sale table and its header between the plain and the extended data sources in
     * measureHeight.
     */
    private boolean extended;
    private boolean showExisable;
    private FiscalSettings shop;


    /**
     * Package-private; the sales list is kept as given and indexed directly by formatValue.
     */
    SaleReportDocument(Filter[] filters, List<ActivityReportProductSales.ReportRow> sales,

                       String totalPositions, String totalQuantity, String totalValue, boolean showExisable, boolean extended) {
        // If any load fails, the error is only printed and construction goes on. Later fields stay
        // null, and resolving shop values or filter names then falls back to empty or "all" text.
        try {
            shop = TAppAndroPos.getInstance().getDatabase2().readShopInfo();
            operators = TAppAndroPos.getInstance().getDatabase2().getOperators(false, true, false);

            productGroups = TAppAndroPos.getInstance().getDatabase2().getProductGroupTree(true, false, true, false, false);
        }
        catch (DatabaseException e) {
            e.printStackTrace();
        }

        this.filters=filters;
        this.sales=sales;
        this.totalPositions=totalPositions;
        this.totalQuantity=totalQuantity;
        this.totalValue = totalValue;
        this.showExisable=showExisable;
        this.extended=extended;
    }


    /**
     * Returns the name of the group picked by the last PRODUCT_GROUP_ID filter. When there is no
     * such filter, or the group tree failed to load, it returns the "all assortment" text.
     */
    private String getAssortmentName(){
        String str = null;
        for (Filter filter : filters) {
            if (filter.getField().equals(Filter.FilterField.PRODUCT_GROUP_ID) && productGroups != null) {
                str = productGroups.findById((Integer) filter.getValue()).getName();
            }
        }
        if(str==null){
            return context.getString(R.string.saleReport_allAssortment);
        }
        return str;
    }

    private String getClientName(){
        String str = null;
        for (Filter filter : filters) {

            if (filter.getField().equals(Filter.FilterField.COMMON_CUSTOMER_ID)) {

                // A customer id of 0 means all clients; any other id is resolved to a name through
                // loadDocumentHeader. A database error leaves the name null, which again gives the
                // all-clients text.
                if((Integer)filter.getValue()!=0){
                    try {
                        str = TAppAndroPos.getInstance().getDatabase2().loadDocumentHeader((Integer)filter.getValue(), false).getName();
                    }
                    catch (DatabaseException e) {
                        e.printStackTrace();
                    }
                }else{
                    str=context.getString(R.string.activity_invlist_clientsAll);
                }
            }
        }
        if(str==null){
            return context.getString(R.string.activity_invlist_clientsAll);
        }
        return str;
    }

    private String getExisableName(){
        String str = null;
        for (Filter filter : filters) {
            if (filter.getField().equals(Filter.FilterField.PRODUCT_IS_EXISABLE)) {
                // The filter value is a string searched for the characters 0 and 1. For example,
                // "0" gives non-excisable, "1" gives excisable, and "0,1" or a string with neither
                // gives the "all" text.
                boolean non=((String)filter.getValue()).contains("0");
                boolean yes=((String)filter.getValue()).contains("1");
                if(non && !yes){
                    str = context.getString(R.string.saleReport_exisable_nonexisable);
                }
                else if(!non && yes){
                    str = context.getString(R.string.saleReport_exisable_exisable);
                }
                else{
                    str = context.getString(R.string.saleReport_exisable_all);
                }
            }
        }
        if(str==null){
            return context.getString(R.string.saleReport_exisable_all);
        }
        return str;
    }

    /**
     * The last COMMON_OPERATOR_ID filter picks the cashier's full name. With no filter or no
     * loaded operator list, the all-cashiers text is used.
     */
    private String getCashierName(){
        String str = null;
        for (Filter filter : filters) {
            if (filter.getField().equals(Filter.FilterField.COMMON_OPERATOR_ID) && operators != null) {
                str = operators.findById((Integer) filter.getValue()).getFullName();
            }
        }
        if(str==null){
            return context.getString(R.string.receiptReport_allCashiers);
        }
        return str;
    }


    /**
     * Builds text for the period filter. ALL gives the "all" text, TODAY gives the "from day"
     * label plus the begin date, and the three range types give begin and end (or today) joined by
     * " - ". Dates use the dd.MM.yyyy pattern. With no period filter, or another period type, the
     * result is empty.
     */
    private String getDatePeriodText() {
        StringBuilder s = new StringBuilder();
        for (Filter filter : filters) {
            if (filter.getField().equals(Filter.FilterField.COMMON_DATE_OPERATION_PERIOD)) {
                Period period = (Period)filter.getValue();
                if (period.getType() == Period.PeriodType.ALL){
                    s.append(context.getString(R.string.receiptReport_all));}
                if (period.getType() == Period.PeriodType.TODAY){
                    s.append(context.getString(R.string.receiptReport_fromDay)+" "+period.getBegin().format2("dd.MM.yyyy"));}
                else if ((period.getType() == Period.PeriodType.BEGIN_AND_END) ||
                        (period.getType() == Period.PeriodType.DAYS_BACK) ||
                        (period.getType() == Period.PeriodType.START_DAY) ){
                    s.append(period.getBegin().format2("dd.MM.yyyy") + " - " + period.getEndOrToday().format2("dd.MM.yyyy"));}

            }
        }
        return s.toString();
    }

    // #TemplateContext ===========================================================================
    @Override
    public boolean isKnown(String dataSourceName) {
        return true;
    }

    @Override
    public String formatValue(String dataSourceName, int rowIndex, int rowSubIndex,
                              String columnName) {

        // rowIndex selects an entry of sales and must stay below the row count that measureHeight
        // reported for the sale tables.
        if (columnName.equals("uf_SaleId")) {
            return  sales.get(rowIndex).getLp();
        } else if (columnName.equals("uf_SaleName")) {
            return sales.get(rowIndex).getName();
        } else if (columnName.equals("uf_SaleBarcode")) {
            return sales.get(rowIndex).getCode();
        } else if (columnName.equals("uf_SaleStockAmount")) {
            return sales.get(rowIndex).getStockAmount();
        } else if (columnName.equals("uf_SaleQuantity")) {
            return sales.get(rowIndex).getQuantity();
        } else if (columnName.equals("uf_SaleValue")) {
            return sales.get(rowIndex).getValue();
        } else if (columnName.equals("uf_SaleAverageValue")) {
            return sales.get(rowIndex).getAvgPrice();
        } else if (columnName.equals("uf_TotalValue")) {
            return totalValue;
        } else if (columnName.equals("uf_TotalQuantity")) {
            return totalQuantity;
        } else if (columnName.equals("uf_TotalPositions")) {
            return totalPositions;
        } else {
            // An unknown column is echoed back, so "uf_Foo" prints as "%uf_Foo".
            return '%' + columnName;
        }
    }

    @Override
    public int measureWidth(String dataSourceName) {
        return  1;
    }

    @Override
    public int measureHeight(String dataSourceName) {

        // The plain and extended pairs are exclusive. With extended false and 5 sales rows,
        // ds_SaleTableHeader is 1 and ds_SaleTable is 5, while both extended sources are 0;
        // extended true swaps them. Unknown sources get height 1.
        if (dataSourceName.equals("ds_ShopName")) {
            return 1;
        }  else if (dataSourceName.equals("ds_ControlsTable")) {
            return 1;
        } else if (dataSourceName.equals("ds_SummaryTable")) {
            return 1;
        } else if (dataSourceName.equals("ds_SaleTableHeader")) {
            return extended ? 0 :1;
        } else if (dataSourceName.equals("ds_SaleTableHeaderExtended")) {
            return extended ? 1 :0;
        } else if (dataSourceName.equals("ds_SaleTable")) {
            return extended ? 0 :sales.size();
        } else if (dataSourceName.equals("ds_SaleTableExtended")) {
            return extended ? sales.size() :0;
        } else if (dataSourceName.equals("ds_Exisable")) {
            return showExisable ? 1 : 0;
        } else {
            return 1;
        }
    }

    @Override
    public String resolveValue(String dataSourceName, String paramName) {

        // This check comes first, so when shop info failed to load, every uf_Shop parameter is
        // empty and the shop getters below are never called on null.
        if (paramName.startsWith("uf_Shop") && shop == null) {
            return "";
        } else if (paramName.equals("uf_ShopName")) {
            return shop.getName();
        } else if (paramName.equals("uf_ShopStreet")) {
            return shop.getTimezone();
        } else if (paramName.equals("uf_ShopPostalCode")) {
            return shop.getTrailer();
        } else if (paramName.equals("uf_ShopCity")) {
            return shop.getHeader();
        } else if (paramName.equals("uf_ShopNip")) {
            return shop.getWebsite();
        } else if (paramName.equals("uf_CashierName")) {
            // Filter descriptions are worked out again on every request, from the filters and the
            // lists loaded in the constructor.
            return getCashierName();
        } else if (paramName.equals("uf_DocDateTime")) {
            return getDatePeriodText();
        } else if (paramName.equals("uf_AssortmentFilter")) {
            return getAssortmentName();
        } else if (paramName.equals("uf_TotalValue")) {
            return totalValue;
        } else if (paramName.equals("uf_TotalQuantity")) {
            return totalQuantity;
        } else if (paramName.equals("uf_TotalPositions")) {
            return totalPositions;
        } else if (paramName.equals("uf_ExisableFilter")) {
            return getExisableName();
        } else if (paramName.equals("uf_ClientName")) {
            return getClientName();
        } else if (paramName.equals("uf_ReportName")) {
            return AppContext.getContext().getString(R.string.saleReportDocName);
        } else if (paramName.equals("uf_DeviceType")) {
            // The detected device type is mapped to a fixed label printed on the report; any type
            // not listed gets the generic mPOS label.
            DeviceTypeDetector deviceTypeDetector = TAppAndroPos.getInstance().getDeviceProfile();
            if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.K17_Next) {
                return  "ALDELIN NEXT";
            } else if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.K17_NextOnline) {
                return  "ALDELIN NEXT ONLINE";
            } else if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.K19_One) {
                return  "ALDELIN ONE";
            } else if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.K31_OnePro) {
                return  "ALDELIN ONE PRO";
            } else if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.NexGo) {
                return  "NEXGO";
            } else if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.Pax) {
                return  "Pax";
            }  else if (deviceTypeDetector.getDeviceType() == DeviceTypeDetector.DeviceType.AldelinSDF64) {
                return  "Aldelin SDF64";
            } else {
                return  "mPOS";
            }
        } else {
            // Unknown parameters come back with a '%' prefix, the same as unknown columns in
            // formatValue.
            return '%' + paramName;
        }
    }

    /**
     * The document is itself the TemplateContext, so the caller passes this same object to the
     * template.
     */
    public TemplateContext asReportSource() {
        return this;
    }
}

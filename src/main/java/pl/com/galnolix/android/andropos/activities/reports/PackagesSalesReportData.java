/*
 * Feeds a print template for a sales-by-package report built from rows and totals computed
 * elsewhere. The constructor loads the shop settings, operators and product group tree once, then
 * stores the filter parameters, the row list, the preformatted totals and two flags for sold and
 * returned items. The flags choose both which table section prints and which quantity and value
 * figures fill it. Both flags or neither show net figures in ds_SaleTable, while exactly one shows
 * sold or returned figures in ds_SaleTableSingle under its own heading section. Header captions
 * come from scanning the parameters, and unhandled names come back as '%' plus the name.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.content.Context;

import java.util.List;

import app.db.DatabaseException;

import app.catalog.CustomerList;
import app.catalog.ProductGroupList2;

import app.filter.Filter;

import app.ui.AppContext;

import datetime.Period;

import device2.DeviceTypeDetector;

import fiscal.settings.FiscalSettings;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.print.template.TemplateContext;

public class PackagesSalesReportData implements TemplateContext {
    private Context context = AppContext.getContext();

    private FiscalSettings shopInfo;
    private CustomerList operators;
    private ProductGroupList2 productGroups;
    private Filter[] parameters;
    private List<ActivityReportPackagesSales.SalesRow> sales;
    /**
     * The totals arrive as already formatted text. Both resolveValue and formatValue return them
     * unchanged.
     */
    private String totalPositions;
    private String totalQuantity;
    private String totalValue;
    /**
     * includeSold and includeReturned are read together in formatValue and measureHeight. Their
     * four combinations select net, sold or returned figures and the matching sections.
     */
    private boolean includeSold;
    private boolean includeReturned;

    /**
     * A DatabaseException is only printed, so shopInfo, operators or productGroups may stay null
     * and the fields that read them then fall back to empty or "all" text.
     */
    PackagesSalesReportData(Filter[] parameters, List<ActivityReportPackagesSales.SalesRow> sales, String totalPositions, String totalQuantity, String totalValue, boolean includeSold, boolean includeReturned) {

        try {
            this.shopInfo = TAppAndroPos.getInstance().getDatabase2().readShopInfo();
            this.operators = TAppAndroPos.getInstance().getDatabase2().getOperators(false,true,false);
            // The product-group list is filled by getProductGroupTree; assortmentText depends on
            // that list to look up group ids.
            this.productGroups = TAppAndroPos.getInstance().getDatabase2().getProductGroupTree(true, false, true, false, false);

        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        this.parameters = parameters;
        this.sales = sales;
        this.totalPositions = totalPositions;
        this.totalQuantity = totalQuantity;
        this.totalValue = totalValue;
        this.includeSold = includeSold;
        this.includeReturned = includeReturned;
    }

    @Override
    public boolean isKnown(String varName) {
        return true;
    }

    public TemplateContext asDataSource() {
        return this;
    }

    @Override
    public String resolveValue(String source, String varName) {
        // This check comes before the shop getters so that a failed settings load prints empty
        // shop fields.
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

        // The assortment caption depends on the product group tree loaded in the constructor.
        if (varName.equals("uf_AssortmentFilter"))
            return this.assortmentText();

        if (varName.equals("uf_TotalValue"))
            return this.totalValue;

        if (varName.equals("uf_TotalQuantity"))
            return this.totalQuantity;

        if (varName.equals("uf_TotalPositions"))
            return this.totalPositions;

        if (varName.equals("uf_ClientName"))
            return clientName();

        if (varName.equals("uf_ReportName"))
            return  AppContext.getContext().getString(R.string.packagesReportDocName);

        if (varName.equals("uf_DeviceType")) {
            DeviceTypeDetector deviceProfile = TAppAndroPos.getInstance().getDeviceProfile();
            if (deviceProfile.getDeviceType() == DeviceTypeDetector.DeviceType.K17_Next) return "ALDELIN NEXT";
            else if (deviceProfile.getDeviceType() == DeviceTypeDetector.DeviceType.K17_NextOnline) return "ALDELIN NEXT ONLINE";
            else if (deviceProfile.getDeviceType() == DeviceTypeDetector.DeviceType.K19_One) return "ALDELIN ONE";
            else if (deviceProfile.getDeviceType() == DeviceTypeDetector.DeviceType.K31_OnePro) return "ALDELIN ONE PRO";
            else if (deviceProfile.getDeviceType() == DeviceTypeDetector.DeviceType.NexGo) return "NEXGO";
            else if (deviceProfile.getDeviceType() == DeviceTypeDetector.DeviceType.Pax) return "Pax";
            else if (deviceProfile.getDeviceType() == DeviceTypeDetector.DeviceType.AldelinSDF64) return "Aldelin SDF64";
            else return "mPOS";
        }

        return '%' + varName;
    }

    @Override
    public String formatValue(String source, int sizeIndex, int elementIndex, String varName) {
        // sizeIndex indexes the sales list directly. measureHeight sizes the table sections with
        // sales.size(), which keeps the index in range.
        if (varName.equals("uf_SaleId"))
            return sales.get(sizeIndex).getLp();

        if (varName.equals("uf_SaleName"))
            return sales.get(sizeIndex).getName();

        if (varName.equals("uf_SaleQuantity")) {

            // Both flags or neither give the net quantity, and sold-only gives the sold quantity.
            // The remaining case, returned-only, gives the returned quantity. Each is formatted
            // with three digits, so sold-only on a row prints that row's sold amount.
            if ((this.includeSold && this.includeReturned) || (!this.includeSold && !this.includeReturned)) {

                return sales.get(sizeIndex).getNetQuantity().formatWithDigits(3);

            } else if (this.includeSold && !this.includeReturned) {

                return sales.get(sizeIndex).getSoldQuantity().formatWithDigits(3);
            } else {

                return sales.get(sizeIndex).getReturnedQuantity().formatWithDigits(3);
            }
        }


        if (varName.equals("uf_SaleValue")) {

            // The value uses the same flag selection as the quantity above, formatted to two
            // decimals.
            if ((this.includeSold && this.includeReturned) || (!this.includeSold && !this.includeReturned)) {

                return sales.get(sizeIndex).getNetBrutto().format("0.00");

            } else if (this.includeSold && !this.includeReturned) {

                return sales.get(sizeIndex).getSoldBrutto().format("0.00");
            } else {

                return sales.get(sizeIndex).getReturnedBrutto().format("0.00");
            }

        }

        // These four columns always show their own figure regardless of the flags, so a template
        // can print sold and returned side by side.
        if (varName.equals("uf_SoldQuantity"))
            return sales.get(sizeIndex).getSoldQuantity().formatWithDigits(3);

        if (varName.equals("uf_SoldValue"))
            return sales.get(sizeIndex).getSoldBrutto().format("0.00");

        if (varName.equals("uf_ReturnedQuantity"))
            return sales.get(sizeIndex).getReturnedQuantity().formatWithDigits(3);

        if (varName.equals("uf_ReturnedValue"))
            return sales.get(sizeIndex).getReturnedBrutto().format("0.00");

        if (varName.equals("uf_TotalValue"))
            return this.totalValue;

        // Totals are also answered per row so summary cells inside repeated sections resolve.
        if (varName.equals("uf_TotalQuantity")) {

                return this.totalQuantity;
        }

        if (varName.equals("uf_TotalPositions"))
            return  this.totalPositions;

        // variable not handled by this report
        return '%' + varName;
    }

    @Override
    public int measureWidth(String varName) {

        return 1;
    }

    @Override
    public int measureHeight(String varName) {
        if (varName.equals("ds_ShopName"))
            return 1;

        if (varName.equals("ds_ControlsTable"))
            return 1;

        // ds_SaleTable and ds_SaleTableSingle exclude each other: for any flag pair exactly one
        // gets sales.size() rows and the other gets 0. For example, both flags true with 20 rows
        // gives 20 and 0.
        if (varName.equals("ds_SaleTable")) {

            if ((this.includeSold && this.includeReturned) || (!this.includeSold && !this.includeReturned)) {

                return this.sales.size();
            } else {

                return 0;
            }
        }

        if (varName.equals("ds_SaleTableSingle")) {
            if ((this.includeSold && !this.includeReturned) || (!this.includeSold && this.includeReturned)) {

                return this.sales.size();
            } else {

                return 0;
            }
        }

        if (varName.equals("ds_SummaryTable")){

            return 1;
        }

        if (varName.equals("ds_SaleTableHeader"))
            return 1;

        // ds_Sold prints only for sold-only, and ds_Returned only for returned-only. When both
        // flags are equal, neither heading prints.
        if (varName.equals("ds_Sold")){
            if (this.includeSold && !this.includeReturned) {

                return 1;
            } else {

                return 0;
            }
        }

        if (varName.equals("ds_Returned")) {
            if (!this.includeSold && this.includeReturned) {

                return 1;
            } else {

                return 0;
            }
        }

        // Any other section prints once.
        return 1;
    }

    /**
     * The last PRODUCT_GROUP_ID filter wins. findById is not null-checked, so an unknown id throws;
     * a null list after a failed load falls back to all assortment.
     */
    private String assortmentText() {

        String text = null;

        for(Filter f : this.parameters) {
            if (f.getField().equals(Filter.FilterField.PRODUCT_GROUP_ID) && this.productGroups != null) {

                // The cast requires the filter value to be a non-null Integer. The found group's
                // name replaces any earlier text.
                text = this.productGroups.findById((int) (Integer) f.getValue()).getName();
            }
        }

        if (text == null) {
            text = context.getString(R.string.saleReport_allAssortment);
        }

        return text;
    }

    /**
     * A non-zero COMMON_CUSTOMER_ID loads the name through loadDocumentHeader, and zero selects
     * the all-clients text. The last matching filter wins. A database error only prints the stack
     * trace, and a null result falls back to "all".
     */
    private String clientName() {

        String value = null;

        for(Filter f  : this.parameters) {
            if (f.getField().equals(Filter.FilterField.COMMON_CUSTOMER_ID)) {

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
     * COMMON_OPERATOR_ID is resolved only when the operator list loaded, and the code assumes
     * findById finds the id. Otherwise the caption is all cashiers.
     */
    private String cashierName() {

        String cashierName = null;

        for(Filter f : this.parameters) {
            if (f.getField().equals(Filter.FilterField.COMMON_OPERATOR_ID) && operators != null) {

                cashierName = operators.findById((int) (Integer) f.getValue()).getFullName();

            }
        }

        if (cashierName == null) {
            cashierName = this.context.getString(R.string.receiptReport_allCashiers);
        }

        return cashierName;
    }

    /**
     * Without a COMMON_DATE_OPERATION_PERIOD filter, or for an unmatched period type, the result
     * is an empty string rather than "all". Ranges print the begin date, a dash, and the end date
     * or today's date.
     */
    private String docDateTime() {

        StringBuilder sb = new StringBuilder();

        for(Filter f : this.parameters) {
            if(f.getField().equals(Filter.FilterField.COMMON_DATE_OPERATION_PERIOD)) {
                Period period = (Period)f.getValue();
                if (period.getType().equals(Period.PeriodType.ALL))
                    sb.append(this.context.getString(R.string.receiptReport_all));

                if (period.getType().equals(Period.PeriodType.TODAY))
                    sb.append(this.context.getString(R.string.receiptReport_fromDay) + " " + period.getBegin().format2("dd.MM.yyyy"));

                if (period.getType().equals(Period.PeriodType.BEGIN_AND_END) || period.getType().equals(Period.PeriodType.DAYS_BACK) ||
                        period.getType().equals(Period.PeriodType.START_DAY))
                    sb.append(period.getBegin().format2("dd.MM.yyyy") + " - " + period.getEndOrToday().format2("dd.MM.yyyy"));
            }
        }

        return sb.toString();
    }

}

/*
 * Feeds a print template with the values of a cash status report. The constructor splits the shop
 * name into lines and sorts the report's payment entries into one default currency and a list of
 * other currencies. The template then calls measureHeight to learn how many rows each group has,
 * formatValue for each row of a repeating group, and resolveValue for single fields. Group and
 * field names are matched as exact strings. A name that is not matched comes back as a marked
 * placeholder instead of failing. Fields that read the report or the clock are computed when they
 * are asked for, not at construction.
 */
package app.printer2;

import app.print.template.TemplateContext;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.printer2.FiscalPrinter;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

class CustomReportSource implements TemplateContext {
    /**
     * Shop name split by splitToLines with 32; its length is the row count of ds_ShopName, and
     * formatValue indexes it by line.
     */
    private final String[] shopNameLines;
    private final FiscalSettings shop;
    /**
     * Payment entries not flagged as default currency, kept in getPaymentInfo order; each one is a
     * row of ds_Currency.
     */
    private final FiscalPrinter.SaleItem[] currencies;
    /**
     * The entry flagged as default, or an EmptyCurrency when none is, so the uf_Def fields always
     * have an object to read.
     */
    private final FiscalPrinter.SaleItem defaultCurrency;
    private final FiscalPrinter.CashStatusReport report;
    /**
     * Decides which of the two header groups measureHeight gives a row.
     */
    private final ReportType reportType;

    enum ReportType { htCustomReport, htCashStatusReport }

    CustomReportSource(FiscalSettings shop, FiscalPrinter.CashStatusReport report, ReportType reportType) {
        this.shop = shop;
        this.report = report;
        this.reportType = reportType;
        this.shopNameLines = StringUtils.splitToLines(shop.getName(), 32);

        // Starts as the zero-valued EmptyCurrency. If several entries are flagged default, the
        // loop keeps the last one, and flagged entries are never added to the currency list.
        FiscalPrinter.SaleItem defaultCurrency = new EmptyCurrency();
        List<FiscalPrinter.SaleItem> currencies = new ArrayList<FiscalPrinter.SaleItem>();
        for (FiscalPrinter.SaleItem currency : report.getPaymentInfo()) {
            if (currency.isDefaultCurrency())
                defaultCurrency = currency;
            else
                currencies.add(currency);
        }

        this.defaultCurrency = defaultCurrency;
        // Copied to an array so formatValue can index rows directly; an empty list gives a
        // zero-length array, and ds_Currency then has no rows.
        this.currencies = currencies.toArray(new FiscalPrinter.SaleItem[currencies.size()]);
    }

    /**
     * Scales the receipt count by one hour over the shift length in milliseconds. The ratio is
     * rounded half up to 4 places before multiplying: 100 receipts over 3 hours gives 3,600,000 /
     * 10,800,000 = 0.3333, times 100 = 33.33.
     */
    private String receiptsPerHour(int totalReceiptCount, CalendarDate startTime, CalendarDate stopTime) {
        long startTimeMs = startTime.toCalendar().getTimeInMillis();
        Decimal duration = Amounts.fromLong(stopTime.toCalendar().getTimeInMillis() - startTimeMs);
        Decimal oneHour = Amounts.fromInt(1000 * 60 * 60);
        Decimal oneHourDivDuration = oneHour.divideHalfUp(duration, 4);
        Decimal result = Amounts.fromInt(totalReceiptCount).multiply(oneHourDivDuration);
        return result.format("0.00");
    }

    /**
     * Breaks the elapsed milliseconds into whole hours, minutes and seconds and drops leftover
     * milliseconds; hours are neither padded nor capped, so 9,045,000 ms gives 2h 30m 45s.
     */
    private String formatDuration(CalendarDate startTime, CalendarDate stopTime) {
        long startTimeMs = startTime.toCalendar().getTimeInMillis();
        long remaining = stopTime.toCalendar().getTimeInMillis() - startTimeMs;
        long hours = remaining / (60 * 60 * 1000);
        // Taking off the whole hours first keeps minutes and seconds below 60 when the stop time
        // is not before the start.
        remaining -= hours * (60 * 60 * 1000);
        long minutes = remaining / (60 * 1000);
        remaining -= minutes * (60 * 1000);
        long seconds = remaining / 1000;

        return String.format("%dh %02dm %02ds", hours, minutes, seconds);
    }

    /**
     * Accepts every group name; groups not handled below fall through to the default height of 1
     * and to placeholder values.
     */
    @Override
    public boolean isKnown(String group) {
        return true;
    }

    /**
     * line is the row index within the group, from 0 to measureHeight(group) - 1; item is not
     * read. Rates are printed with four decimals and amounts with two.
     */
    @Override
    public String formatValue(String group, int line, int item, String field) {
        if (group.equals("ds_ShopName"))
            return shopNameLines[line];
        else if (group.equals("ds_Currency")) {
            if (field.equals("uf_CurrCurrencyCode"))
                return currencies[line].getCurrencyCode();
            else if (field.equals("uf_CurrCurrencyRate"))
                return currencies[line].getCurrencyRate().format("0.0000");
            else if (field.equals("uf_CurrCashInCurrency"))
                return currencies[line].getCash().format("0.00");
            else if (field.equals("uf_CurrChangeInCurrency"))
                return currencies[line].getChange().format("0.00");
            else if (field.equals("uf_CurrTotalInCurrency"))
                return currencies[line].getTotal().format("0.00");
            else
                return "%" + field + "?";
        }

        // Unknown fields in formatValue come back as %name?, unlike the @name? from resolveValue,
        // which shows which of the two lookups missed.
        return "%" + field + "?";
    }

    @Override
    public int measureWidth(String group) {
        return 1;
    }

    @Override
    public int measureHeight(String group) {
        // The header groups return 1 or 0 from reportType, so exactly one of the two headers gets
        // a row; repeating groups return the size of the array behind them.
        if (group.equals("ds_ShopName"))
            return shopNameLines.length;
        else if (group.equals("ds_HeaderCustomReport"))
            return reportType == ReportType.htCustomReport ? 1 : 0;
        else if (group.equals("ds_HeaderCashStatusReport"))
            return reportType == ReportType.htCashStatusReport ? 1 : 0;
        else if (group.equals("ds_Currency"))
            return currencies.length;

        // Any other group, including those only read through resolveValue, counts as a single row.
        return 1;
    }

    /**
     * Answers single fields by field name alone; group is not read. Shop fields come from the
     * FiscalSettings getters paired below, and cashier and shift data from the report. Money
     * amounts are formatted with two decimals and counts as plain integers.
     */
    @Override
    public String resolveValue(String group, String field) {
        // uf_DocDateTime reads the current clock on each call, while shift times come from the
        // report. uf_TotalSaleWithoutReturns is getTotalSale minus getReturnsTotal, e.g. 1000.00 -
        // 150.00 = 850.00, and uf_CashierName joins first and family name with one space.
        if (field.equals("uf_ShopAddress"))
            return shop.getTimezone();
        else if (field.equals("uf_ShopPostalCode"))
            return shop.getTrailer();
        else if (field.equals("uf_ShopCity"))
            return shop.getHeader();
        else if (field.equals("uf_ShopNip"))
            return shop.getWebsite();

        else if (field.equals("uf_CashierName"))
            return report.getOperator().getFirstName() + " " + report.getOperator().getFamilyName();
        else if (field.equals("uf_CashierId"))
            return report.getOperator().getName();
        else if (field.equals("uf_DocDateTime"))
            return DateUtils.now().format2("yyyy-MM-dd HH:mm:ss");
        else if (field.equals("uf_DocPosName"))
            return report.getECRNumber();

        else if (field.equals("uf_ShiftBeginTime"))
            return report.getShiftBeginTime().format2("yyyy-MM-dd HH:mm:ss");
        else if (field.equals("uf_ShiftEndTime"))
            return report.getShiftEndTime().format2("yyyy-MM-dd HH:mm:ss");
        else if (field.equals("uf_ShiftLengthTime"))
            return formatDuration(report.getShiftBeginTime(), report.getShiftEndTime());
        else if (field.equals("uf_ReceiptPerHour"))
            return receiptsPerHour(report.getTotalReceiptCount(), report.getShiftBeginTime(), report.getShiftEndTime());

        else if (field.equals("uf_TotalReceiptCount"))
            return String.valueOf(report.getTotalReceiptCount());
        else if (field.equals("uf_TotalCanceledReceiptCount"))
            return String.valueOf(report.getTotalCanceledReceiptCount());
        else if (field.equals("uf_TotalStornoCount"))
            return String.valueOf(report.getTotalStornoCount());

        else if (field.equals("uf_TotalCashIn"))
            return report.getTotalCashIn().format("0.00");
        else if (field.equals("uf_TotalCashOut"))
            return report.getTotalCashOut().format("0.00");
        else if (field.equals("uf_TotalCashSale"))
            return report.getTotalCashSale().format("0.00");
        else if (field.equals("uf_TotalChange"))
            return report.getTotalChange().format("0.00");
        else if (field.equals("uf_TotalPrepaid"))
            return report.getTotalPrepaid().format("0.00");
        else if (field.equals("uf_TotalPrepaidCount"))
            return String.valueOf(report.getPrepaidCount());

        else if (field.equals("uf_TotalBillCount"))
            return String.valueOf(report.getBillCount());
        else if (field.equals("uf_TotalBill"))
            return report.getTotalBill().format("0.00");
        else if (field.equals("uf_TotalCashInForBill"))
            return report.getTotalCashInForBill().format("0.00");

        else if (field.equals("uf_TotalDeposit"))
            return report.getTotalDeposit().format("0.00");
        else if (field.equals("uf_TotalDepositReturned"))
            return report.getTotalDepositReturned().format("0.00");

        else if (field.equals("uf_TotalSale"))
            return report.getTotalSale().format("0.00");
        else if (field.equals("uf_TotalSaleWithoutReturns"))
            return report.getTotalSale().subtract(report.getReturnsTotal()).format("0.00");
        else if (field.equals("uf_TotalDiscount"))
            return report.getTotalDiscountRazem().format("0.00");
        else if (field.equals("uf_TotalValueDiscount"))
            return report.getTotalValueDiscount().format("0.00");
        else if (field.equals("uf_TotalPercentDiscount"))
            return report.getTotalPercentDiscount().format("0.00");

        else if (field.equals("uf_DefCurrencyCode"))
            return defaultCurrency.getCurrencyCode();
        else if (field.equals("uf_DefCashInCurrency"))
            return defaultCurrency.getCash().format("0.00");
        else if (field.equals("uf_DefCardInCurrency"))
            return defaultCurrency.getCard().format("0.00");
        else if (field.equals("uf_DefCheckInCurrency"))
            return defaultCurrency.getCheck().format("0.00");
        else if (field.equals("uf_DefCouponInCurrency"))
            return defaultCurrency.getCoupon().format("0.00");
        else if (field.equals("uf_DefCreditInCurrency"))
            return defaultCurrency.getCredit().format("0.00");
        else if (field.equals("uf_DefMoneyTransferInCurrency"))
            return defaultCurrency.getMoneyTransfer().format("0.00");
        else if (field.equals("uf_DefResidualInCurrency"))
            return defaultCurrency.getResidual().format("0.00");
        else if (field.equals("uf_DefChangeInCurrency"))
            return defaultCurrency.getChange().format("0.00");

        // Fields not matched above come back as @name?.
        return "@" + field + "?";
    }

    /**
     * Default-currency record used when the report flags none. It reports itself as the default
     * currency, has code PLN and rate 1, returns zero for every amount and empty strings or arrays
     * elsewhere, so the uf_Def fields print zero amounts.
     */
    private class EmptyCurrency implements FiscalPrinter.SaleItem {
        @Override
        public Decimal getResidualInCurrency() { return Amounts.ZERO; }

        @Override
        public boolean isDefaultCurrency() { return true; }

        @Override
        public String getCardCode() { return ""; }

        @Override
        public Decimal getCouponInCurrency() { return Amounts.ZERO; }

        @Override
        public Decimal getCheck() { return Amounts.ZERO; }

        @Override
        public Decimal getMoneyTransfer() { return Amounts.ZERO; }

        @Override
        public Decimal getTotal() { return Amounts.ZERO; }

        public Decimal getPrepaid() { return Amounts.ZERO; }

        @Override
        public Decimal getMoneyTransferInCurrency() { return Amounts.ZERO; }

        @Override
        public String getCreditCardCode() { return ""; }

        public Decimal getDepositReturned() { return Amounts.ZERO; }

        @Override
        public String getCurrencyCode() { return "PLN"; }

        @Override
        public Decimal getCheckInCurrency() { return Amounts.ZERO; }

        @Override
        public Decimal getCurrencyRate() { return Amounts.ONE; }

        @Override
        public Decimal getCashInCurrency() { return Amounts.ZERO; }

        @Override
        public Decimal getChange() { return Amounts.ZERO; }

        @Override
        public Decimal getChangeInCurrency() { return Amounts.ZERO; }

        @Override
        public Decimal getTotalInCurrency() { return Amounts.ZERO; }

        public Decimal getReturns() { return Amounts.ZERO; }

        public Decimal getDiscount() { return Amounts.ZERO; }

        public Decimal getCashSale() { return Amounts.ZERO; }

        @Override
        public Decimal getCash() { return Amounts.ZERO; }

        @Override
        public FiscalPrinter.NamedAmount[] getCards() { return new FiscalPrinter.NamedAmount[0]; }

        @Override
        public String getCheckNumber() { return ""; }

        @Override
        public Decimal getCardInCurrency() { return Amounts.ZERO; }

        @Override
        public FiscalPrinter.NamedAmount[] getCoupons() { return new FiscalPrinter.NamedAmount[0]; }

        @Override
        public Decimal getCard() { return Amounts.ZERO; }

        @Override
        public Decimal getCreditInCurrency() { return Amounts.ZERO; }

        public Decimal getRounding() { return Amounts.ZERO; }

        @Override
        public Decimal getCoupon() { return Amounts.ZERO; }

        @Override
        public Decimal getResidual() { return Amounts.ZERO; }

        @Override
        public FiscalPrinter.NamedAmount[] getExtraAmounts() { return new FiscalPrinter.NamedAmount[0]; }

        @Override
        public Decimal getCredit() { return Amounts.ZERO; }

        public Decimal getPoints() { return Amounts.ZERO; }
    }
}

/*
 * Builds a cash status report source from proxy-backed fakes of the shop settings, the report and
 * its payment rows. It then reads fields by section and column name, the way a printout template
 * would. The default-currency row feeds the base-currency fields, and other currencies become rows
 * of ds_Currency. Shift figures are derived from the report's times, counts and totals.
 */
package app.printer2;

import static org.junit.Assert.assertEquals;

import datetime.DateUtils;
import decimal.Amounts;
import fiscal.printer2.FiscalPrinter;
import fiscal.settings.FiscalSettings;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cash status printout's fields (the non-fiscal printer's custom report source) over a
 * cashier report with a base-currency and a foreign-currency payment row.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomReportSourceTest {

    /** An object of the interface answering each getter from the map (by method name). */
    @SuppressWarnings("unchecked")
    private static <T> T of(Class<T> type, Map<String, Object> values) {
        // Each call on the proxy is answered with the map value stored under the method's name,
        // ignoring arguments, so a getter not put in the map reads as null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> values.get(method.getName()));
    }

    /**
     * Payment row values for one currency; the strings go through BigDecimal, so "4.3" stays
     * exactly 4.3 as an amount.
     */
    private static Map<String, Object> currency(String code, String rate, boolean isDefault, String cash, String card) {
        Map<String, Object> values = new HashMap<>();
        values.put("getCurrencyCode", code);
        values.put("getCurrencyRate", Amounts.fromDecimal(new BigDecimal(rate)));
        values.put("isDefaultCurrency", isDefault);
        values.put("getCash", Amounts.fromDecimal(new BigDecimal(cash)));
        values.put("getCard", Amounts.fromDecimal(new BigDecimal(card)));
        return values;
    }

    /**
     * The report covers a two-hour shift (8:00 to 10:00) with 30 receipts, sales of 500, returns
     * of 20 and the cashier Anna Nowak.
     */
    private static CustomReportSource source(FiscalPrinter.SaleItem... payments) throws Exception {
        Map<String, Object> shop = new HashMap<>();
        shop.put("getName", "Sklep");
        Map<String, Object> cashier = new HashMap<>();
        cashier.put("getFirstName", "Anna");
        cashier.put("getFamilyName", "Nowak");
        Map<String, Object> report = new HashMap<>();
        report.put("getOperator", of(FiscalPrinter.Cashier.class, cashier));
        report.put("getPaymentInfo", payments);
        report.put("getShiftBeginTime", DateUtils.ofDateTime(2026, 12, 14, 8, 0));
        report.put("getShiftEndTime", DateUtils.ofDateTime(2026, 12, 14, 10, 0));
        report.put("getTotalReceiptCount", 30);
        report.put("getTotalSale", Amounts.fromInt(500));
        report.put("getReturnsTotal", Amounts.fromInt(20));
        return new CustomReportSource(of(FiscalSettings.class, shop), of(FiscalPrinter.CashStatusReport.class, report),
                CustomReportSource.ReportType.htCashStatusReport);
    }

    @Test
    public void cashStatusReportSplitsBaseAndForeignCurrencies() throws Exception {
        CustomReportSource ds = source(
                of(FiscalPrinter.SaleItem.class, currency("EUR", "4.3", false, "43", "0")),
                of(FiscalPrinter.SaleItem.class, currency("PLN", "1", true, "100", "50")));

        // The report type selects the cash status header, so the custom report header has no rows.
        // Only EUR counts as a currency row, because PLN is the default.
        assertEquals(1, ds.measureHeight("ds_HeaderCashStatusReport"));
        assertEquals(0, ds.measureHeight("ds_HeaderCustomReport"));
        assertEquals(1, ds.measureHeight("ds_Currency"));
        assertEquals("EUR", ds.formatValue("ds_Currency", 0, 0, "uf_CurrCurrencyCode"));
        // The rate prints with four decimals, 4.3 as 4.3000, while money fields print with two.
        assertEquals("4.3000", ds.formatValue("ds_Currency", 0, 0, "uf_CurrCurrencyRate"));
        assertEquals("PLN", ds.resolveValue("ds_Payments", "uf_DefCurrencyCode"));
        assertEquals("100.00", ds.resolveValue("ds_Payments", "uf_DefCashInCurrency"));
        assertEquals("50.00", ds.resolveValue("ds_Payments", "uf_DefCardInCurrency"));
        assertEquals("Anna Nowak", ds.resolveValue("ds_Header", "uf_CashierName"));
        // 30 receipts over 2 hours give 15.00 receipts per hour, and 500 in sales less 20 in
        // returns gives 480.00.
        assertEquals("2h 00m 00s", ds.resolveValue("ds_Shift", "uf_ShiftLengthTime"));
        assertEquals("15.00", ds.resolveValue("ds_Shift", "uf_ReceiptPerHour"));
        assertEquals("480.00", ds.resolveValue("ds_Totals", "uf_TotalSaleWithoutReturns"));
    }

    @Test
    public void withoutDefaultCurrencyBaseFieldsPrintZeroPln() throws Exception {
        // With EUR as the only row there is no default currency, yet the base fields still name
        // PLN and print zero amounts.
        CustomReportSource ds = source(of(FiscalPrinter.SaleItem.class, currency("EUR", "4.3", false, "43", "0")));

        assertEquals(1, ds.measureHeight("ds_Currency"));
        assertEquals("PLN", ds.resolveValue("ds_Payments", "uf_DefCurrencyCode"));
        assertEquals("0.00", ds.resolveValue("ds_Payments", "uf_DefCashInCurrency"));
        assertEquals("0.00", ds.resolveValue("ds_Payments", "uf_DefChangeInCurrency"));
    }

    @Test
    public void foreignCurrencyTotalCountsItsCardPayments() throws Exception {
        Map<String, Object> eur = currency("EUR", "4.3", false, "43", "20");
        // The row's total is set to 63, cash 43 plus card 20, and the currency total field prints
        // that value rather than the cash alone.
        eur.put("getTotal", Amounts.fromInt(63));
        CustomReportSource ds = source(of(FiscalPrinter.SaleItem.class, eur));

        assertEquals("43.00", ds.formatValue("ds_Currency", 0, 0, "uf_CurrCashInCurrency"));
        assertEquals("63.00", ds.formatValue("ds_Currency", 0, 0, "uf_CurrTotalInCurrency"));
    }
}

/*
 * Feeds a shift report template from a ReceiptInfo record. The constructor picks the first voided
 * payment as the default currency, collects the payments that are not voided as currency rows, and
 * chooses Polish or English text from the JVM's default locale. measureHeight turns shift flags
 * and array sizes into row counts. formatValue fills the repeating groups (shop name, cash-in and
 * cash-out types, currencies) by row index. resolveValue maps each single field to a ReceiptInfo
 * getter or a small calculation. Unmatched names produce %name? or @name? placeholders.
 */
package app.printer2;

import app.print.template.TemplateContext;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.printer2.FiscalPrinter;
import fiscal.printer2.ReceiptInfo;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import fiscal3.OperationNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Supplies template values for the shift report.
 */

public class ShiftReportSource implements TemplateContext {
    /**
     * True for any default language other than en, compared in lower case, so de or pl both select
     * the Polish texts.
     */
    private boolean polishLocale;
    /**
     * Unit price of the default-currency payment; it stays zero when no payment is voided, so the
     * cash fields still compute.
     */
    private Decimal defaultAmount = Amounts.ZERO;
    /**
     * Payments not voided, in getPayments order; each one is a ds_Currency row.
     */
    private List<ReceiptInfo.ReceiptItem> currencies;
    /**
     * First voided payment, or null when there is none.
     */
    private ReceiptInfo.ReceiptItem defaultCurrency;
    private final String[] shopNameLines;
    private final FiscalSettings shop;
    private final ReceiptInfo shift;

    ShiftReportSource(FiscalSettings shop, ReceiptInfo shift) {
        this.shop = shop;
        this.shift = shift;
        // ds_ShopName rows come from splitToLines with 40 here.
        this.shopNameLines = StringUtils.splitToLines(shop.getName(), 40);
        this.polishLocale = !Locale.getDefault().getLanguage().toLowerCase().equals("en");

        // The loop stops at the first voided payment, so any later voided ones are neither the
        // default nor added as currency rows.
        for (ReceiptInfo.ReceiptItem rd : shift.getPayments()) {
            if (rd.isVoided()) {
                defaultCurrency = rd;
                defaultAmount = defaultCurrency.getUnitPrice();
                break;
            }
        }

        currencies = new ArrayList<ReceiptInfo.ReceiptItem>();
        for (ReceiptInfo.ReceiptItem rd : shift.getPayments()) {
            if (!rd.isVoided())
                currencies.add(rd);
        }
    }

    @Override
    public boolean isKnown(String group) {
        return true;
    }

    /**
     * line indexes the array or list behind the group, in the range given by the matching
     * measureHeight count. A known group with an unrecognised field falls through to the
     * placeholder.
     */
    @Override
    public String formatValue(String group, int line, int item, String field) {
        if (group.equals("ds_ShopName")) {
            return shopNameLines[line];
        } else if (group.equals("ds_CashInByExtType")) {
            // Cash-in rows come from getServices and are named by operation type in the chosen
            // language.
            FiscalPrinter.Group cashIn = shift.getServices()[line];
            if (field.equals("uf_CashInName"))
                return polishLocale ? OperationNames.getOperationNamePl(cashIn.getType()) :
                        OperationNames.getOperationName(cashIn.getType());
            else if (field.equals("uf_CashInValue"))
                return cashIn.getValue().format("0.00");
        } else if (group.equals("ds_CashOutByExtType")) {
            // Cash-out rows come from getItems, the same array that uf_CashShouldBe and
            // uf_CashDeclared scan for type 2.
            FiscalPrinter.Group cashOut = shift.getItems()[line];
            if (field.equals("uf_CashOutName"))
                return polishLocale ? OperationNames.getOperationNamePl(cashOut.getType()) :
                        OperationNames.getOperationName(cashOut.getType());
            else if (field.equals("uf_CashOutValue"))
                return cashOut.getValue().format("0.00");
        } else if (group.equals("ds_Currency")) {
            ReceiptInfo.ReceiptItem currency = currencies.get(line);
            if (field.equals("uf_CurrencyCode"))
                return currency.getText();
            else if (field.equals("uf_CurrencyValue"))
                return currency.getUnitPrice().format("0.00");
        }

        // %name? marks a field formatValue could not fill.
        return "%" + field + "?";
    }

    @Override
    public int measureWidth(String group) {
        return 1;
    }

    @Override
    public int measureHeight(String group) {
        // Returns 1 or 0 to show or hide a section. The two headers depend on isCancelled,
        // ds_ReportSummary is hidden when getDiscountCount is -1, and the ullage and surplus
        // groups need isInvoice.
        if (group.equals("ds_ShopName"))
            return shopNameLines.length;
        else if (group.equals("ds_HeaderCashierReport"))
            return shift.isCancelled() ? 1 : 0;
        else if (group.equals("ds_HeaderCashStatusReport"))
            return !shift.isCancelled() ? 1 : 0;
        else if (group.equals("ds_ReportSummary"))
            return shift.getDiscountCount() == -1 ? 0 : 1;
        else if (group.equals("ds_UllageSurplus"))
            return shift.isInvoice() ? 1 : 0;
        else if (group.equals("ds_Ullage")) {
            if (!shift.isInvoice())
                return 0;
            // Without a voided payment there is no default unit price to test, so the section
            // stays hidden.
            if (defaultCurrency == null)
                return 0;
            // A positive default unit price shows ds_Ullage; ds_Surplus below takes the opposite
            // test, so at most one of them prints.
            return defaultCurrency.getUnitPrice().isPositive() ? 1 : 0;
        }
        else if (group.equals("ds_Surplus")) {
            if (!shift.isInvoice())
                return 0;
            if (defaultCurrency == null)
                return 0;
            return !defaultCurrency.getUnitPrice().isPositive() ? 1 : 0;
        }
        else if (group.equals("ds_Currency"))
            return currencies.size();
        else if (group.equals("ds_CashInByExtType"))
            return shift.getServices().length;
        else if (group.equals("ds_CashOutByExtType"))
            return shift.getItems().length;

        // Any other group has one row.
        return 1;
    }

    @Override
    public String resolveValue(String group, String field) {
        // Matches on field alone; group is not read. uf_IsShiftClosed picks zamknięta/otwarta or
        // closed/open from isCancelled and the locale flag. uf_CashFromSale is the default amount
        // minus (getTipTotal - getCardTotal), e.g. 500.00 - (200.00 - 50.00) = 350.00.
        // uf_TotalReceiptValue is advance - net + paid. uf_PackagesCount is getItemCount -
        // getTransactionNumber. Percent fields append %: to formatWithDigits(2).
        if (field.equals("uf_ShopAddress"))
            return shop.getTimezone();
        else if (field.equals("uf_ShopPostalCode"))
            return shop.getTrailer();
        else if (field.equals("uf_ShopCity"))
            return shop.getHeader();
        else if (field.equals("uf_ShopNip"))
            return shop.getWebsite();

        else if (field.equals("uf_IsShiftClosed"))
            return shift.isCancelled() ? (polishLocale ? "zamknięta" : "closed") : (polishLocale ? "otwarta" : "open");
        else if (field.equals("uf_ShiftNo"))
            return String.valueOf(shift.getDiscountCount());
        else if (field.equals("uf_OperatorName"))
            return shift.getCashierName();
        else if (field.equals("uf_StartTime"))
            return shift.getSaleDate().format2("yyyy-MM-dd HH:mm:ss");
        else if (field.equals("uf_StopTime"))
            return shift.getInvoiceDate().format2("yyyy-MM-dd HH:mm:ss");

        else if (field.equals("uf_DurationString"))
            return shift.getCustomerName();
        else if (field.equals("uf_RecPerHour"))
            return shift.getRefundTotal().format("0.00");
        else if (field.equals("uf_ValuePerHour"))
            return shift.getVatTotal().format("0.00");
        else if (field.equals("uf_ItemsPerHour"))
            return shift.getSurchargeTotal().format("0.00");

        else if (field.equals("uf_CashShouldBe")) {
            // If several items have type 2, the last one's value wins, and with none the cash out
            // is zero; a default amount of 500.00 and a type-2 item of 120.00 print 620.00.
            Decimal cashOut = Amounts.ZERO;
            for (FiscalPrinter.Group item : shift.getItems()) {
                if (item.getType() == 2)
                    cashOut = item.getValue();
            }

            // This reads defaultAmount, which is zero when there is no default currency.
            return defaultAmount.add2(cashOut).format("0.00");
        }
        else if (field.equals("uf_CashDeclared")) {
            // Same scan as uf_CashShouldBe, but printing only the type-2 value.
            Decimal cashOut = Amounts.ZERO;
            for (FiscalPrinter.Group item : shift.getItems()) {
                if (item.getType() == 2)
                    cashOut = item.getValue();
            }

            return cashOut.format("0.00");
        }

        else if (field.equals("uf_UllageValue") || field.equals("uf_SurplusValue"))
            return defaultCurrency.getUnitPrice().abs().format("0.00");

        else if (field.equals("uf_DefCurrencyCode"))
            return defaultCurrency.getText();
        else if (field.equals("uf_DefCurrencyValue"))
            return defaultCurrency.getUnitPrice().format("0.00");
        else if (field.equals("uf_DefCardValue"))
            return defaultCurrency.getGrossValue().format("0.00");
        else if (field.equals("uf_DefCreditValue"))
            return defaultCurrency.getNetValue().format("0.00");
        else if (field.equals("uf_DefCouponValue"))
            return defaultCurrency.getAmount().format("0.00");
        else if (field.equals("uf_DefMoneyTransferValue"))
            return defaultCurrency.getTaxValue().format("0.00");
        else if (field.equals("uf_DefCheckValue"))
            return defaultCurrency.getQuantity().format("0.00");
        else if (field.equals("uf_DefOtherValue"))
            return defaultCurrency.getTotal().format("0.00");
        else if (field.equals("uf_CashFromSale"))
            return defaultAmount.subtract(shift.getTipTotal().subtract(shift.getCardTotal())).format("0.00");
        else if (field.equals("uf_CashIn"))
            return shift.getTipTotal().format("0.00");
        else if (field.equals("uf_CashOut"))
            return shift.getCardTotal().format("0.00");
        else if (field.equals("uf_DefCash"))
            return defaultAmount.format("0.00");

        else if (field.equals("uf_TotalReceiptCount"))
            return String.valueOf(shift.getReceiptNumber());
        else if (field.equals("uf_TotalReceiptValue"))
            return shift.getAdvanceTotal().subtract(shift.getNetTotal()).add2(shift.getPaidTotal()).format("0.00");
        else if (field.equals("uf_TotalItemsCount"))
            return String.valueOf(shift.getTaxRateCount() - shift.getVatRateCount());

        else if (field.equals("uf_TotalReceiptCancelCount"))
            return String.valueOf(shift.getPaymentCount());
        else if (field.equals("uf_TotalReceiptCancelValue"))
            return shift.getGrossTotal().format("0.00");
        else if (field.equals("uf_TotalStornoCount"))
            return String.valueOf(shift.getPointsCount());
        else if (field.equals("uf_TotalStornoValue"))
            return shift.getVoidTotal().format("0.00");

        else if (field.equals("uf_TotalDiscountPerc"))
            return shift.getBonTotal().formatWithDigits(2) + "%:";
        else if (field.equals("uf_TotalDiscountValue"))
            return shift.getRebateTotal().format("0.00");
        else if (field.equals("uf_DiscountValued"))
            return shift.getCheckTotal().format("0.00");
        else if (field.equals("uf_DiscountPerc"))
            return shift.getDiscountTotal().format("0.00");
        else if (field.equals("uf_DiscountStat1Perc"))
            return shift.getCouponTotal().formatWithDigits(2) + "%:";
        else if (field.equals("uf_DiscountStat1Value"))
            return shift.getChangeTotal().format("0.00");

        else if (field.equals("uf_PackagesCount"))
            return String.valueOf(shift.getItemCount() - shift.getTransactionNumber());
        else if (field.equals("uf_PackagesValue"))
            return shift.getNetTotal().subtract(shift.getPaidTotal()).format("0.00");
        else if (field.equals("uf_PackagesSoldCount"))
            return String.valueOf(shift.getItemCount());
        else if (field.equals("uf_PackagesSoldValue"))
            return shift.getNetTotal().format("0.00");
        else if (field.equals("uf_PackagesReturnedCount"))
            return String.valueOf(shift.getTransactionNumber());
        else if (field.equals("uf_PackagesReturnedValue"))
            return shift.getPaidTotal().format("0.00");

        // @name? marks a single field this source does not supply.
        return "@" + field + "?";
    }
}

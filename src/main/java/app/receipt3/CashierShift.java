/*
 * Builds one report from one or more cashier shifts: create loads each shift by id along with the
 * database's summary of all of them. The constructor then merges the shifts' times and status,
 * looks up the operator only for a single shift, turns the cash-in and cash-out tables into groups
 * and makes one Fund per currency row. Every figure is read from the summary by key and is zero
 * when the key is absent. The ReceiptInfo members hand those figures on under their own names.
 * Fund is an inner class that reads the outer report's cash totals, so summary is set before any
 * Fund is built.
 */
package app.receipt3;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import app.catalog.Currency2;
import app.catalog.CurrencyList;
import app.catalog.CustomerCardList;
import app.catalog.Operator;
import app.catalog.PaymentForm;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.result.Struct;
import app.db.result.Table;
import app.progress.ProgressListener;
import app.receipt.OperatorShift;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.printer2.FiscalPrinter;
import fiscal.printer2.ReceiptInfo;
import normetor.CashInOutByExtType;

import pl.com.galnolix.android.andropos.R;

/**
 * The cashier shift report: the totals of one shift (or of several) from the database's shift
 * summary, with the shifts' times, status and operator. The printers read it as a ReceiptInfo.
 */
public class CashierShift implements ReceiptInfo {

    /**
     * The database's totals for all covered shifts; every count and value getter reads a key of
     * it.
     */
    private final Struct summary;
    private final Operator operator;    // null when the report covers several shifts
    private final int shiftNumber;      // -1 when the report covers several shifts
    private final boolean closed;
    private final CalendarDate startTime;
    private final CalendarDate stopTime;
    /**
     * Filled once by the constructor, one entry per row of the summary's Currencies table, in that
     * order.
     */
    private final List<ReceiptInfo.ReceiptItem> funds = new ArrayList<>();
    /**
     * One CashInOutByExtType per table row; empty when the summary has no such table.
     */
    private final FiscalPrinter.Group[] cashInGroups;
    private final FiscalPrinter.Group[] cashOutGroups;

    /**
     * shifts must not be empty: the first one seeds the time range, and an empty list fails at
     * get(0).
     */
    private CashierShift(PosDatabase store, List<OperatorShift> shifts, Struct summary) throws DatabaseException {
        this.summary = summary;
        OperatorShift first = shifts.get(0);
        boolean allClosed = true;
        CalendarDate start = first.shiftStart, stop = first.shiftStop;
        // The range runs from the earliest start to the latest stop, e.g. shifts 08:00–14:00 and
        // 12:00–18:00 give 08:00–18:00; a single shift that is not day-closed makes the whole
        // report open.
        for (OperatorShift shift : shifts) {
            allClosed &= shift.shiftStatus == OperatorShift.ShiftStatus.st04_DayClosed;
            if (shift.shiftStart.compareTo(start) < 0)
                start = shift.shiftStart;
            if (shift.shiftStop.compareTo(stop) > 0)
                stop = shift.shiftStop;
        }
        this.closed = allClosed;
        this.startTime = start;
        // An open shift lasts until now.
        this.stopTime = allClosed ? stop : DateUtils.now();
        // An operator and a shift number belong only to a single-shift report; several shifts give
        // null and -1.
        this.operator = shifts.size() == 1 ? store.findOperatorById(first.operatorId) : null;
        this.shiftNumber = shifts.size() == 1 ? first.shiftId : -1;
        this.cashInGroups = groups(summary.getTable("CashInByExtType"));
        this.cashOutGroups = groups(summary.getTable("CashOutByExtType"));

        CurrencyList currencies = store.getCurrencies(true, true, false);
        CustomerCardList forms = store.getPaymentForms(true, true, false);
        Table rows = summary.getTable("Currencies");
        // Each currency row carries its own PaymentForms table; a currency id not found in the
        // list gives a Fund with an empty code.
        for (int i = 0; i < rows.getCount(); i++) {
            Struct row = (Struct) rows.getRow(i);
            Currency2 currency = currencies.findById(row.getInteger("CurrencyId"));
            funds.add(new Fund(currency, row.getTable("PaymentForms"), forms));
        }
    }

    /**
     * Builds the report of the given shifts from the database.
     *
     * @param progress may be null
     */
    public static CashierShift create(PosDatabase store, ProgressListener progress, CashierShiftManager manager, int[] shiftIds) throws DatabaseException {
        // The stage text comes from the manager's context; a null progress skips it.
        if (progress != null)
            progress.setStageDescription(manager.getContext().getString(R.string.cashiershiftMgr_Progress1));
        List<OperatorShift> shifts = new ArrayList<>();
        // Shifts are loaded in the order of shiftIds, so the first id seeds the range; an empty
        // array leaves the list empty and the constructor fails.
        for (int shiftId : shiftIds)
            shifts.add(store.loadShift(shiftId));
        return new CashierShift(store, shifts, store.getShiftSummary(shiftIds));
    }

    private static FiscalPrinter.Group[] groups(Table table) {
        // A null table gives a zero-length array, so the getters and hasCashSettlement can loop
        // without a null check.
        int count = table == null ? 0 : table.getCount();
        FiscalPrinter.Group[] groups = new FiscalPrinter.Group[count];
        for (int i = 0; i < count; i++)
            groups[i] = new CashInOutByExtType((Struct) table.getRow(i));
        return groups;
    }

    /**
     * A missing key and a stored null both read as zero, so a summary without a figure reports 0
     * instead of failing.
     */
    private static Decimal value(Struct data, String key) {
        BigDecimal value = data.hasValue(key) ? data.getBigDecimal(key) : null;
        return value == null ? Amounts.ZERO : Amounts.fromDecimal(value);
    }

    private Decimal value(String key) {
        return value(summary, key);
    }

    /**
     * Counts follow the same rule: an absent key reads as 0.
     */
    private int count(String key) {
        return summary.hasValue(key) ? summary.getInteger(key) : 0;
    }

    private static Decimal percent(Decimal part, Decimal whole) {
        // Rounds half up to two places and gives zero for a zero whole, e.g. 10 of 200 gives 5.00.
        return whole.isZero() ? Amounts.ZERO : part.multiply(Amounts.HUNDRED).divideHalfUp(whole, 2);
    }

    /** count per hour of the shift's duration (zero for a shift of no duration). */
    private Decimal perHour(Decimal count) {
        // Scales to one hour: 3,600,000 ms is divided by the shift length to four places, then
        // multiplied by count, e.g. 30 receipts over 2 h give 0.5000 × 30 = 15; a stop not after
        // the start gives zero.
        long millis = stopTime.toCalendar().getTimeInMillis() - startTime.toCalendar().getTimeInMillis();
        return millis <= 0 ? Amounts.ZERO : count.multiply(Amounts.fromInt(60 * 60 * 1000).divideHalfUp(Amounts.fromLong(millis), 4));
    }

    public Operator getOperator() { return operator; }

    public boolean isClosed() { return closed; }

    public int getShiftNumber() { return shiftNumber; }

    public CalendarDate getStartTime() { return startTime; }

    public CalendarDate getStopTime() { return stopTime; }

    /** The shift's duration as "1h 02m 05s". */
    public String getDuration() {
        // Whole seconds between start and stop, e.g. 3,725 s gives 3725/3600 = 1 h, 3725/60 % 60 =
        // 2 m and 3725 % 60 = 5 s; for an open shift stopTime is the time the report was built,
        // not the time of the call.
        long seconds = (stopTime.toCalendar().getTimeInMillis() - startTime.toCalendar().getTimeInMillis()) / 1000;
        return String.format("%dh %02dm %02ds", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public Decimal getReceiptsPerHour() { return perHour(Amounts.fromInt(getReceiptCount())); }

    public Decimal getValuePerHour() { return perHour(getSalesValue()); }

    /**
     * Package and DRS package lines are left out: 50 items with 5 package and 3 DRS lines count as
     * 42.
     */
    public Decimal getItemsPerHour() { return perHour(Amounts.fromInt(getItemsCount() - getPackageItemCount() - getDrsItemCount())); }

    /** One row per currency: the cash balance and the count and value of each payment form. */
    public List<ReceiptInfo.ReceiptItem> getFunds() { return funds; }

    public FiscalPrinter.Group[] getCashInGroups() { return cashInGroups; }

    public FiscalPrinter.Group[] getCashOutGroups() { return cashOutGroups; }

    public Decimal getCashInTotal() { return value("SumCashIn"); }

    public Decimal getCashOutTotal() { return value("SumCashOut"); }

    /** Whether the cashier declared the cash at the close (a shift-close cash-out, type 2). */
    public boolean hasCashSettlement() {
        // An empty cash-out array gives false.
        for (FiscalPrinter.Group group : cashOutGroups)
            if (group.getId() == 2)
                return true;
        return false;
    }

    @Override
    public int getReceiptCount() { return count("ReceiptCountActive"); }

    public Decimal getSalesValue() { return value("SumTotalBrutto"); }

    public int getItemsCount() { return count("ReceiptItemCount"); }

    public int getPackageItemCount() { return count("ReceiptItemPackageCount"); }

    public int getDrsItemCount() { return count("ReceiptItemPackageDrsCount"); }

    public int getCancelledReceiptCount() { return count("ReceiptCountInactive"); }

    public Decimal getCancelledReceiptsValue() { return value("SumTotalBruttoInactive"); }

    public int getStornoCount() { return count("StornoItemsCount"); }

    public Decimal getStornoValue() { return value("StornoSumTotalBrutto"); }

    /** The receipts' discounts as a percent of their value before discount. */
    public Decimal getDiscountTotalPercent() { return percent(getDiscountTotalValue().abs(), getSalesValue().add2(getDiscountTotalValue().abs())); }

    /**
     * Either sign works for getDiscountTotalPercent, which uses the absolute value: sales of 90
     * with a discount of 10 give 10 of 100, so 10.00.
     */
    public Decimal getDiscountTotalValue() { return value("SumTotalDiscount"); }

    public Decimal getValueDiscountTotal() { return value("DiscountValueTotal"); }

    public Decimal getPercentDiscountTotal() { return value("DiscountPercentTotal"); }

    /** The sales on receipts with a discount, as a percent of all sales. */
    public Decimal getStat1DiscountPercent() { return percent(getStat1DiscountValue(), getSalesValue()); }

    public Decimal getStat1DiscountValue() { return value("SumTotalBruttoOnlyWithDiscount"); }

    public int getPackagesSoldCount() { return count("ReceiptItemPackageSoldCount"); }

    public Decimal getPackagesSoldValue() { return value("SumDepositSold"); }

    public int getPackagesReturnedCount() { return count("ReceiptItemPackageReturnedCount"); }

    public Decimal getPackagesReturnedValue() { return value("SumDepositReturned"); }

    public int getDrsPackagesSoldCount() { return count("ReceiptItemPackageDrsSoldCount"); }

    public Decimal getDrsPackagesSoldValue() { return value("SumKaucjaDrsSold"); }

    public int getDrsPackagesReturnedCount() { return count("ReceiptItemPackageDrsReturnedCount"); }

    public Decimal getDrsPackagesReturnedValue() { return value("SumKaucjaDrsReturned"); }

    public int getDrsCouponsCount() { return count("EmitedCouponsDrsCount"); }

    public Decimal getDrsCouponsValue() { return value("EmitedCouponsDrs"); }

    // ReceiptInfo: the cashier report members as the printers read them.
    @Override public boolean isCancelled() { return isClosed(); }
    /**
     * The shift number, or -1 for a report of several shifts.
     */
    @Override public int getDiscountCount() { return getShiftNumber(); }
    /**
     * Empty for a report of several shifts, which has no operator.
     */
    @Override public String getCashierName() { return operator == null ? "" : operator.getFullName(); }
    @Override public CalendarDate getSaleDate() { return getStartTime(); }
    /**
     * Null while any covered shift is still open.
     */
    @Override public CalendarDate getInvoiceDate() { return closed ? getStopTime() : null; }
    @Override public String getCustomerName() { return getDuration(); }
    @Override public Decimal getRefundTotal() { return getReceiptsPerHour(); }
    @Override public Decimal getVatTotal() { return getValuePerHour(); }
    @Override public Decimal getSurchargeTotal() { return getItemsPerHour(); }
    /**
     * True only for a closed report whose cash-outs include the shift-close declaration.
     */
    @Override public boolean isInvoice() { return closed && hasCashSettlement(); }
    @Override public List<ReceiptItem> getPayments() { return getFunds(); }
    @Override public FiscalPrinter.Group[] getServices() { return getCashInGroups(); }
    @Override public FiscalPrinter.Group[] getItems() { return getCashOutGroups(); }
    @Override public Decimal getTipTotal() { return getCashInTotal(); }
    @Override public Decimal getCardTotal() { return getCashOutTotal(); }
    @Override public int getReceiptNumber() { return getReceiptCount(); }
    @Override public Decimal getAdvanceTotal() { return getSalesValue(); }
    @Override public int getTaxRateCount() { return getItemsCount(); }
    @Override public int getVatRateCount() { return getPackageItemCount(); }
    @Override public int getLineTotalCount() { return getDrsItemCount(); }
    @Override public int getPaymentCount() { return getCancelledReceiptCount(); }
    @Override public Decimal getGrossTotal() { return getCancelledReceiptsValue(); }
    @Override public int getPointsCount() { return getStornoCount(); }
    @Override public Decimal getVoidTotal() { return getStornoValue(); }
    @Override public Decimal getBonTotal() { return getDiscountTotalPercent(); }
    @Override public Decimal getRebateTotal() { return getDiscountTotalValue(); }
    @Override public Decimal getCheckTotal() { return getValueDiscountTotal(); }
    @Override public Decimal getDiscountTotal() { return getPercentDiscountTotal(); }
    @Override public Decimal getCouponTotal() { return getStat1DiscountPercent(); }
    @Override public Decimal getChangeTotal() { return getStat1DiscountValue(); }
    @Override public int getItemCount() { return getPackagesSoldCount(); }
    @Override public Decimal getNetTotal() { return getPackagesSoldValue(); }
    @Override public int getTransactionNumber() { return getPackagesReturnedCount(); }
    @Override public Decimal getPaidTotal() { return getPackagesReturnedValue(); }
    @Override public int getCopyCount() { return getDrsPackagesSoldCount(); }
    @Override public Decimal getTaxTotal() { return getDrsPackagesSoldValue(); }
    @Override public int getLineCount() { return getDrsPackagesReturnedCount(); }
    @Override public Decimal getDepositTotal() { return getDrsPackagesReturnedValue(); }
    @Override public int getPrintMode() { return getDrsCouponsCount(); }
    @Override public Decimal getCashTotal() { return getDrsCouponsValue(); }
    // Members of the receipt view that no cashier report reads.
    @Override public int getPosition() { return 0; }
    @Override public int getFlags() { return 0; }
    @Override public Decimal getSurcharge() { return Amounts.ZERO; }
    @Override public Decimal getDiscount() { return Amounts.ZERO; }
    @Override public Decimal getCreditTotal() { return Amounts.ZERO; }
    @Override public Decimal getTransferTotal() { return Amounts.ZERO; }
    @Override public boolean isFiscal() { return false; }
    @Override public int getCode() { return 0; }
    @Override public int getLength() { return 0; }
    /**
     * Each call returns the current time, so two reads may differ.
     */
    @Override public CalendarDate getPrintDate() { return DateUtils.now(); }

    /**
     * One currency of the shift: its cash balance (cash taken less change, plus cash-ins, less
     * cash-outs and the cash paid back on returns and corrections for the base currency) and the
     * count and value of each payment form, as the printers read them (cash getCode, card
     * getItemType/getGrossValue, credit getVatRate/getNetValue, coupon getLength/getAmount,
     * transfer getFlags/getTaxValue, check getSurcharge/getQuantity, other getPosition/getTotal).
     */
    private class Fund implements ReceiptInfo.ReceiptItem {
        /**
         * The currency code, empty when the summary's currency id was not found.
         */
        private final String code;
        /**
         * Only the default currency's balance counts cash-ins, cash-outs and cash returns;
         * isVoided exposes this flag.
         */
        private final boolean base;
        /**
         * Indexed by PaymentType ordinal, one slot per type, so every type has a count even when
         * no row names it.
         */
        private final int[] counts = new int[PosDatabase.PaymentType.values().length];
        private final Decimal[] values = new Decimal[counts.length];
        private Decimal balance;

        Fund(Currency2 currency, Table paymentForms, CustomerCardList forms) {
            this.code = currency == null ? "" : currency.getCode();
            this.base = currency != null && currency.isDefault();
            // Values start at zero so that the first add2 for each type has a value to add to.
            java.util.Arrays.fill(values, Amounts.ZERO);
            for (int i = 0; i < paymentForms.getCount(); i++) {
                Struct row = (Struct) paymentForms.getRow(i);
                PaymentForm form = forms.findById(row.getInteger("PaymentFormId"));
                // A payment form id that is not in the list is counted as pt06_Other.
                int type = (form == null ? PosDatabase.PaymentType.pt06_Other : form.getType()).ordinal();
                // Several forms of the same type add into one slot.
                counts[type] += row.getInteger("TransactionCount");
                // The base currency uses SumValue less SumChange and the others use the
                // in-currency sums, e.g. 520 of cash taken with 20 change gives 500.
                values[type] = values[type].add2(base ? CashierShift.value(row, "SumValue").subtract(CashierShift.value(row, "SumChange"))
                        : CashierShift.value(row, "SumValueInCurrency").subtract(CashierShift.value(row, "SumChangeInCurrency")));
            }
            int cash = PosDatabase.PaymentType.pt00_Cash.ordinal();
            // For the base currency, cash of 500 plus cash-in 100 less cash-out 50 less returns 20
            // gives 530; another currency keeps only its cash value. value here is the outer
            // report's, read from the shift summary, not from the row.
            balance = base ? values[cash].add2(getCashInTotal()).subtract(getCashOutTotal()).subtract(CashierShift.this.value("SumCashReturnsCorrections")) : values[cash];
        }

        private int formCount(PosDatabase.PaymentType type) { return counts[type.ordinal()]; }

        private Decimal formValue(PosDatabase.PaymentType type) { return values[type.ordinal()]; }

        @Override public String getText() { return code; }
        /**
         * True only for the default currency.
         */
        @Override public boolean isVoided() { return base; }
        @Override public Decimal getUnitPrice() { return balance; }
        @Override public int getCode() { return formCount(PosDatabase.PaymentType.pt00_Cash); }
        @Override public int getItemType() { return formCount(PosDatabase.PaymentType.pt02_Card); }
        @Override public Decimal getGrossValue() { return formValue(PosDatabase.PaymentType.pt02_Card); }
        @Override public int getVatRate() { return formCount(PosDatabase.PaymentType.pt01_Credit); }
        @Override public Decimal getNetValue() { return formValue(PosDatabase.PaymentType.pt01_Credit); }
        @Override public int getLength() { return formCount(PosDatabase.PaymentType.pt04_Coupon); }
        @Override public Decimal getAmount() { return formValue(PosDatabase.PaymentType.pt04_Coupon); }
        @Override public int getFlags() { return formCount(PosDatabase.PaymentType.pt05_Moneytransfer); }
        @Override public Decimal getTaxValue() { return formValue(PosDatabase.PaymentType.pt05_Moneytransfer); }
        @Override public int getSurcharge() { return formCount(PosDatabase.PaymentType.pt03_Check); }
        @Override public Decimal getQuantity() { return formValue(PosDatabase.PaymentType.pt03_Check); }
        @Override public int getPosition() { return formCount(PosDatabase.PaymentType.pt06_Other); }
        @Override public Decimal getTotal() { return formValue(PosDatabase.PaymentType.pt06_Other); }
        // DRS vouchers taken as payment: no payment form type marks them, so none are counted.
        @Override public int getDiscount() { return 0; }
        @Override public Decimal getDrsVoucherTotal() { return Amounts.ZERO; }
        /**
         * Reports the same zero as getDrsVoucherTotal.
         */
        @Override public Decimal getUnitCount() { return getDrsVoucherTotal(); }
        @Override public Decimal getDiscountValue() { return Amounts.ZERO; }
    }
}

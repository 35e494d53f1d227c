/*
 * Prints receipts, invoices, reports, kitchen and transport orders, coupons and card confirmations
 * on a non-fiscal printer. Each document is built as a list of JSON line objects from the
 * ReceiptPrinter2 helper's build methods and sent in a single printLines call, which binds the
 * device on first use. Sales documents keep state: beginTransaction or beginReceipt clears the
 * shared lines buffer, writes the header and creates a ReceiptState. Item calls then append lines
 * and adjust totals, package calls adjust only the registers, and finishReceipt or cancelReceipt
 * prints the buffer and drops the state. Other prints use a local list and print at once;
 * fiscal-only operations are empty or return fixed values.
 */
package app.receipt2;

import android.content.Context;

import app.info.CardIssueException;
import app.info.Quad;
import app.report.PrefStore;
import app.rules.OrderType;
import app.tlv.PaymentTerminal;
import comm.CommPort;
import coupon.Coupon;
import coupon.CouponException;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.printer2.AbstractFiscalPrinter;
import fiscal.printer2.FiscalPrinter;
import fiscal.printer2.PrintLine;
import fiscal.printer2.PrinterException;
import fiscal.printer2.PrinterFactory;
import fiscal.printer2.PrinterModel;
import fiscal.printer2.ReceiptInfo;
import fiscal.printer2.ReportItemView;
import fiscal.printer2.ReportSource;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import fiscal3.OperationNames;
import io.printer.connection.AppLogger;
import item.TransportOrder;
import item.Item;
import item.ItemProcessingException;
import item.KitchenOrderException;
import item.OrderException;
import tax.TaxSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements the AbstractFiscalPrinter contract with plain text layouts. Labels are Polish,
 * columns are padded to the helper's line widths, and amounts are formatted to two places.
 */
public class ReceiptPrinter extends AbstractFiscalPrinter {
    /**
     * Hands the preference stores, logger and port to the base class and builds the helper with
     * the Android context. The settings object is kept as the seller, whose card info heads
     * operator, payment and RACHUNEK prints.
     */
    public ReceiptPrinter(PrefStore user, PrefStore company, AppLogger logger, CommPort port, FiscalSettings settings, Context context) {
        super(user, company, logger, port);
        printer = new ReceiptPrinter2(context);
        seller = settings;
    }

    /**
     * Helper that turns text into JSON line objects and owns the device binding. Every layout and
     * every physical print in this class goes through it.
     */
    private final ReceiptPrinter2 printer;
    /**
     * Seller settings used for the header card on bills and operator and payment slips. Invoices
     * from beginReceipt use the settings passed to that call instead.
     */
    private final FiscalSettings seller;
    /**
     * Buffer of the open receipt or invoice. The begin methods clear it and write the header,
     * addItemLine appends to it, and finishReceipt or cancelReceipt print and clear it. Many
     * methods declare a local list with the same name, which hides this field, so their prints
     * never mix with an open receipt's buffer.
     */
    List<JSONObject> lines = new ArrayList<>();
    /**
     * The device is bound on the first print, and again on the first print after closeConnection
     * released the binding.
     */
    private boolean opened = false;

    /**
     * Prints a log-on or log-off slip: seller card, title, counter, cashier name, cashier
     * identifier and the current time. The login flag only switches the title, so operatorLogOn
     * and operatorLogOff share one layout.
     */
    private void printOperatorLog(boolean login, FiscalPrinter.Cashier cashier, String counterNumber) throws PrinterException {
        // Local list, so an open receipt's buffer is left intact while this slip prints.
        List<JSONObject> lines = new ArrayList<>();
        lines.addAll(printer.buildCardInfo(seller));
        lines.addAll(printer.buildTextLines(login?"LOGOWANIE OPERATORA":"WYLOGOWANIE OPERATORA", true, true));
        lines.addAll(printer.buildSpacer());
        lines.addAll(printer.buildTwoColumnSmallLine("Kasa:", counterNumber));
        lines.addAll(printer.buildTwoColumnSmallLine("Kasjer:", getCashierName(cashier)));
        lines.addAll(printer.buildTwoColumnSmallLine("Identyfikator:", cashier.getName()));
        // Uses the current time at print, not a time passed by the caller.
        lines.addAll(printer.buildTwoColumnSmallLine("Data i czas:", DateUtils.now().format2("yyyy-MM-dd HH:mm:ss")));
        printLines(lines);
    }
    /**
     * Single point where any built document reaches the device. It binds the device through
     * ensureOpen just before handing the lines to the helper.
     */
    private void printLines(List<JSONObject> lines) throws PrinterException {
        try {
            if (lines != null) {
                // An empty list returns before ensureOpen, so a call that built nothing (for
                // example feedPaper(0)) never binds the device. A null list is skipped in the same
                // way.
                if (lines.isEmpty()) return;
                ensureOpen();
                printer.printLines(lines);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new PrinterException(ex.getLocalizedMessage());
        }
    }

    /**
     * Prints a cash deposit (deposit true) or payout receipt listing each payment as value plus
     * currency code, then an optional comment. The reference parameter is not printed. printSale
     * and printPaymentWithMethods pass their funds argument as reference and their reference
     * argument as comment.
     */
    private void printPaymentReceipt(boolean deposit, FiscalPrinter.Cashier cashier, String counterNumber, String reference, String comment, FiscalPrinter.Payment[] payments) throws PrinterException {
        List<JSONObject> lines = new ArrayList<>();
        lines.addAll(printer.buildCardInfo(seller));
        lines.addAll(printer.buildTextLines(deposit ? "POKWITOWANIE WPŁATY" : "POKWITOWANIE WYPŁATY", true, true));
        lines.addAll(printer.buildSpacer());
        lines.addAll(printer.buildTwoColumnSmallLine("Kasa:", counterNumber));
        lines.addAll(printer.buildTwoColumnSmallLine("Kasjer:", getCashierName(cashier)));
        // One row per payment, in array order. An empty array still prints the header, counter and
        // cashier.
        for (FiscalPrinter.Payment payment : payments) {
            lines.addAll(printer.buildTwoColumnSmallLine(deposit ? "Wpłata": "Wypłata:", payment.getValue().format("0.00") + " " + payment.getCode()));
        }
        if (comment != null && !comment.isEmpty()) {
            lines.addAll(printer.buildTwoColumnSmallLine("Komentarz:", comment));
        }
        printLines(lines);
    }
    /**
     * Builds the package section that finishReceipt places above DO ZAPŁATY. It returns an empty
     * list when no document is open or when neither package register holds entries.
     */
    private List<JSONObject> buildTotalsLines() {
        List<JSONObject> lines = new ArrayList<>();
        // Guard that lets the method be called with no open document; the cast on the next line
        // would fail otherwise.
        if (currentTransaction == null) return lines;
        ReceiptState state = (ReceiptState)currentTransaction;
        // RAZEM (the item total from addItemLine) is printed only when packages exist. Without
        // packages the only total on the receipt is DO ZAPŁATY.
        if (!state.packsReturned.isEmpty() || !state.packsSold.isEmpty()) {
            lines.addAll(printer.buildTwoColumnLine("RAZEM:", state.total.format("0.00"), true));
            if (!state.packsSold.isEmpty()) {
                for (int i = 0; i < state.packsSold.size(); ++i) {
                    // Each register entry prints amount x price = total. Quantities are stored as
                    // absolute values by updateCounter, so any sign on returned rows comes only
                    // from the format patterns used below.
                    AbstractFiscalPrinter.ItemRegister.RegisterItem envelope = state.packsSold.get(i);
                    lines.addAll(printer.buildTwoColumnSmallLine("Opak. sprz.:", envelope.getAmount().formatWithDigits(0) + " x " + envelope.getPrice().format("0.00") + " = " + envelope.getTotal().format("0.00")));
                }
            }
            if (!state.packsReturned.isEmpty()) {
                for (int i = 0; i < state.packsReturned.size(); ++i) {
                    AbstractFiscalPrinter.ItemRegister.RegisterItem envelope = state.packsReturned.get(i);
                    lines.addAll(printer.buildTwoColumnSmallLine("Opak. zwr.:", envelope.getAmount().format("-0") + " x " + envelope.getPrice().format("0.00") + " = " + envelope.getTotal().format("-0.00")));
                }
            }
        }
        return lines;
    }
    /**
     * Builds the payment block in three passes so all default-currency tenders come first, then
     * foreign-currency lines, then change. Zero amounts are skipped, and the block ends with a
     * spacer even when no row was written.
     */
    private List<JSONObject> buildPaymentLines(FiscalPrinter.SaleItem[] saleItems) {
        List<JSONObject> lines = new ArrayList<>();

        // Default-currency items list each non-zero tender type on its own labelled row: cash,
        // debit card, credit card, cheque, transfer, voucher, then other.
        for (FiscalPrinter.SaleItem item : saleItems) {
            if (!item.isDefaultCurrency()) {
                continue;
            }
            if (!item.getCash().isZero()) {
                lines.addAll(printer.buildTwoColumnSmallLine("Gotówka:", item.getCash().format("0.00")));
            }
            if (!item.getCard().isZero()) {
                lines.addAll(printer.buildTwoColumnSmallLine("Karta płatnicza:", item.getCard().format("0.00")));
            }
            if (!item.getCredit().isZero()) {
                lines.addAll(printer.buildTwoColumnSmallLine("Karta kredytowa:", item.getCredit().format("0.00")));
            }
            if (!item.getCheck().isZero()) {
                lines.addAll(printer.buildTwoColumnSmallLine("Czeki:", item.getCheck().format("0.00")));
            }
            if (!item.getMoneyTransfer().isZero()) {
                lines.addAll(printer.buildTwoColumnSmallLine("Przelew:", item.getMoneyTransfer().format("0.00")));
            }
            if (!item.getCoupon().isZero()) {
                lines.addAll(printer.buildTwoColumnSmallLine("Bony:", item.getCoupon().format("0.00")));
            }
            if (!item.getResidual().isZero()) {
                lines.addAll(printer.buildTwoColumnSmallLine("Inna:", item.getResidual().format("0.00")));
            }
        }

        // A foreign-currency item prints its amount in currency, code and rate on the left and its
        // value on the right. Example: 10.00 EUR at rate 4.3 with a total of 43.00 gives "10.00
        // EUR x 4.3000" opposite "43.00".
        for (FiscalPrinter.SaleItem item : saleItems) {
            if (item.isDefaultCurrency()) {
                continue;
            }
            if (!item.getTotal().isZero()) {
                lines.addAll(printer.buildTwoColumnSmallLine(item.getTotalInCurrency().format("0.00") + " " + item.getCurrencyCode() + " x " + item.getCurrencyRate().format("0.0000"), item.getTotal().format("0.00")));
            }
        }

        // Change is read only from default-currency items, after all tenders, so it ends the
        // block.
        for (FiscalPrinter.SaleItem item : saleItems) {
            if (item.isDefaultCurrency()) {
               if (!item.getChange().isZero()) {
                   lines.addAll(printer.buildTwoColumnSmallLine("Reszta", item.getChange().format("0.00")));
               }
            }
        }

        lines.addAll(printer.buildSpacer());
        return lines;
    }
    /**
     * Maps each additional info entry to a labelled row. Free text and marketing text keep the
     * entry's bold and centering flags. Types without a case here add nothing, because the switch
     * has no default branch.
     */
    private List<JSONObject> buildExtraLines(FiscalPrinter.AdditionalInfo[] infos) {
        List<JSONObject> lines = new ArrayList<>();
        for (FiscalPrinter.AdditionalInfo info : infos) {
            switch (info.getType()) {
                case ADDITIONAL_TEXT:
                case MARKETING_TEXT:
                    lines.addAll(printer.buildTextLines(info.getValue(), info.isBold(), info.isCentered()));
                    break;
                case NIP_NUMBER:
                    lines.addAll(printer.buildTwoColumnSmallLine("NIP:", info.getValue()));
                    break;
                case CUSTOMER_CARD:
                    lines.addAll(printer.buildTwoColumnSmallLine("Nr karty:", info.getValue()));
                    break;
                case CUSTOMER_OTHERID:
                    lines.addAll(printer.buildTwoColumnSmallLine("ID klienta:", info.getValue()));
                    break;
                case CUSTOMER_PESEL:
                    lines.addAll(printer.buildTwoColumnSmallLine("PESEL klienta:", info.getValue()));
                    break;
                case CUSTOMER_REGON:
                    lines.addAll(printer.buildTwoColumnSmallLine("REGON klienta:", info.getValue()));
                    break;
                case LS_POINTS:
                    lines.addAll(printer.buildTwoColumnSmallLine("Punkty:", info.getValue()));
                    break;
                case LS_POINTS_TOTAL:
                    lines.addAll(printer.buildTwoColumnSmallLine("Suma punktów:", info.getValue()));
                    break;
                case LS_POINTS_INCOME:
                    lines.addAll(printer.buildTwoColumnSmallLine("Ilość naliczonych punktów:", info.getValue()));
                    break;
                case LS_POINTS_OUTCOME:
                    lines.addAll(printer.buildTwoColumnSmallLine("Ilość zużytych punktów:", info.getValue()));
                    break;
                case CAR_LICENSE_PLATE:
                    lines.addAll(printer.buildTwoColumnSmallLine("Nr rejestracyjny:", info.getValue()));
                    break;
                case CAR_DRIVER_NAME:
                    lines.addAll(printer.buildTwoColumnSmallLine("Nazwisko:", info.getValue()));
                    break;
                case CAR_MILEAGE:
                    lines.addAll(printer.buildTwoColumnSmallLine("Stan licznika:", info.getValue()));
                    break;
                case ORDER_FROM_CUSTOMER_NUMBER:
                case ORDER_KITCHEN_NUMBER:
                    lines.addAll(printer.buildTwoColumnSmallLine("Numer zamówienia:", info.getValue()));
                    break;
                case GTU_GROUPS:
                    lines.addAll(printer.buildTwoColumnSmallLine("Grupy GTU:", info.getValue()));
                    break;
                case TRANSACTION_NUMBER:
                    lines.addAll(printer.buildTwoColumnSmallLine("Nr transakcji:", info.getValue()));
                    break;
                case BDO_NUMBER:
                    // The BDO number is printed only when the inherited printBdo flag is set;
                    // otherwise the entry is dropped silently.
                    if (printBdo) {
                        lines.addAll(printer.buildTwoColumnSmallLine("BDO:", info.getValue()));
                    }
                    break;
                case INVOICE_COMMENT:
                    lines.addAll(printer.buildTwoColumnSmallLine("Komentarz:", info.getValue()));
                    break;
                case PHRASE_TRAIN:
                    lines.addAll(printer.buildTwoColumnSmallLine("Pociąg:", info.getValue()));
                    break;
            }
        }
        return lines;
    }
    /**
     * Builds the centered footer from the inherited addressLines. It reads indices 0 through 5, so
     * that array must hold at least six entries; null or empty entries are skipped.
     */
    private List<JSONObject> buildFooterLines() {
        List<JSONObject> lines = new ArrayList<>();
        if (addressLines[0] != null && !addressLines[0].isEmpty()) {
            lines.addAll(printer.buildSpacer());
        }
        if (addressLines[0] != null && !addressLines[0].isEmpty()) {
            lines.addAll(printer.buildTextLines(addressLines[0], false, true));
        }
        if (addressLines[1] != null && !addressLines[1].isEmpty()) {
            lines.addAll(printer.buildTextLines(addressLines[1], false, true));
        }
        if (addressLines[2] != null && !addressLines[2].isEmpty()) {
            lines.addAll(printer.buildTextLines(addressLines[2], false, true));
        }
        if (addressLines[3] != null && !addressLines[3].isEmpty()) {
            lines.addAll(printer.buildTextLines(addressLines[3], false, true));
        }
        if (addressLines[4] != null && !addressLines[4].isEmpty()) {
            lines.addAll(printer.buildTextLines(addressLines[4], false, true));
        }
        if (addressLines[5] != null && !addressLines[5].isEmpty()) {
            lines.addAll(printer.buildTextLines(addressLines[5], false, true));
        }
        return lines;
    }
    @Override
    public void startFiscalThread() {
    }
    @Override
    protected char getVatLetter(FiscalPrinter.VatRate vatRate) {
        return 0;
    }

    /**
     * Values for the inherited printLineDescription setting, matched after upper-casing. DESC1 to
     * DESC5 pick an entry of the item's description array, TEXT prints the item code, and CODE and
     * NONE print no description.
     */
    public enum DescriptionKind {
        NONE,
        DESC1,
        DESC2,
        DESC3,
        DESC4,
        DESC5,
        TEXT,
        CODE
    }
    /**
     * Appends one item or storno line to the open document and updates its running totals. The
     * orderNumber argument receives the item name from printItem, printRecord and stornoRecItem.
     * The line value comes from applyDiscount, called once with an empty discount for the base
     * value and once with the real discount. Needs an open document, since it casts
     * currentTransaction to ReceiptState.
     */
    protected void addItemLine(FiscalPrinter.Receipt document, String orderNumber, String format, FiscalPrinter.VatRate vatRate, Decimal quantity, Decimal price, FiscalPrinter.Discount discount, String[] descripsions, String code, boolean hidden, boolean ignoreDiscount) {
        String description="";
        Decimal discountValue;
        Decimal discountTotal;
        try {
            // An unknown or null setting, or a kind pointing past the description array, throws.
            // The catch below then leaves the description empty. stornoRecItem passes an empty
            // array, so a DESC setting yields no description for storno lines.
            DescriptionKind kind = DescriptionKind.valueOf(printLineDescription.toUpperCase());
            switch (kind){
                case DESC1: description=descripsions[0]; break;
                case DESC2: description=descripsions[1]; break;
                case DESC3: description=descripsions[2]; break;
                case DESC4: description=descripsions[3]; break;
                case DESC5: description=descripsions[4]; break;
                case TEXT: description="KOD " + code; break;
                case CODE:
                case NONE:
                default: break;
            }
        } catch (Throwable ignored){}
        // Undiscounted line value: an anonymous Discount of type NONE with value zero is passed
        // through the same applyDiscount path as the real discount. Both results are therefore
        // rounded and scaled alike.
        Decimal markUpTotal = applyDiscount(quantity, price, new FiscalPrinter.Discount() {
            @Override
            public FiscalPrinter.DiscountType getType() {
                return FiscalPrinter.DiscountType.NONE;
            }

            @Override
            public String getName() {
                return "";
            }

            @Override
            public Decimal getValue() {
                return Amounts.ZERO;
            }
        }, this.getDiscountMode());
        // Discounted line value under the current discount mode. This is the amount added to or
        // removed from the receipt total.
        discountTotal = applyDiscount(quantity, price, discount, this.getDiscountMode());
        // Discount amount as base minus discounted value, rounded half up to two places; it is
        // negative for a markup. Example: if applyDiscount gives 30.00 without and 27.00 with the
        // discount, discountValue is 3.00.
        discountValue = markUpTotal.subtract(discountTotal).roundHalfUp(2);
        // With no discount the list price is shown; otherwise the per-unit price is derived from
        // the discounted total. Example: 27.00 over quantity 3 gives 9.00. With a discount
        // present, quantity must be non-zero because it is the divisor.
        Decimal effectivePrice = discount.getType() == FiscalPrinter.DiscountType.NONE || discount.getValue().isZero() ? price : discountTotal.divideHalfUp(quantity, 2);

        // A storno line is marked by a centered STORNO row above the name.
        if (hidden) {
            lines.addAll(printer.buildTextLines("STORNO", false, true));
        }

        // The item name row; the orderNumber argument carries the name here.
        lines.addAll(printer.buildSmallLine(orderNumber));

        if (description != null && !description.isEmpty()) {
            lines.addAll(printer.buildTwoColumnSmallLine("Opis: ", description));
        }

        // One combined row is printed when per-line discounts are off, for storno lines, or when
        // the discount rounds to zero. Example: "3.00 szt x 9.00 = 27.00" shows the effective
        // price and discounted total.
        if (!printLineDiscount || hidden || discountValue.isZero()) {
            lines.addAll(printer.buildTwoColumnSmallLine("", quantity.format("0.00") + " " + format + " x " + effectivePrice.format("0.00") + " = " + discountTotal.format("0.00")));
        } else {
            lines.addAll(printer.buildTwoColumnSmallLine("", quantity.format("0.00") + " " + format + " x " + price.format("0.00") + " = " + markUpTotal.format("0.00")));
            // The label follows the sign of the discount value: positive is Rabat, otherwise
            // Narzut. A RATE discount prints the computed amount; an amount discount prints its
            // own value, with the "-0.00" pattern for positive values and negated with "0.00" for
            // negative ones.
            lines.addAll(printer.buildTwoColumnSmallLine(discount.getValue().signum() > 0?"Rabat: ":"Narzut: ", discount.getType() == FiscalPrinter.DiscountType.RATE ? discountValue.format("-0.00") : discount.getValue().isPositive() ? discount.getValue().format("-0.00") : discount.getValue().negate().format("0.00")));
        }

        // Cast that fails when no document is open; callers must begin a transaction or receipt
        // first.
        ReceiptState state = (ReceiptState) currentTransaction;

        // A storno reverses exactly what a sale of the same line added: the total, the per-VAT
        // gross and the granted discount. The amounts therefore stay consistent when a line is
        // voided.
        if (hidden) {
            state.total = state.total.subtract(discountTotal);
            state.discountTable.subtract(vatRate, discountTotal);
            state.discountTotal = state.discountTotal.subtract(discountValue);
        } else {
            state.total = state.total.add2(discountTotal);
            state.discountTable.add(vatRate, discountTotal);
            state.discountTotal = state.discountTotal.add2(discountValue);
    }
    }
    /**
     * Prints a cashier shift or cash-state report from ReceiptInfo. Each row pairs a fixed label
     * with the getter shown beside it, so the label, not the getter's name, says what the printed
     * value means. The sections are shift data, cash settlement, balances by tender, cash flow,
     * and a sales summary.
     */
    @Override
    public void printCashierReport(ReceiptInfo info) throws PrinterException {
        List<JSONObject> lines = new ArrayList<>();
        Decimal tendering = Amounts.ZERO;
        // Any default language other than English selects the Polish operation names for the
        // deposit and payout breakdowns.
        boolean pl = !Locale.getDefault().getLanguage().equals("en");
        lines.addAll(printer.buildTextLines(info.isCancelled() ? "RAPORT KASJERA" : "STAN KASY", true, true));
        // A shift count of -1 suppresses the whole shift block, leaving only the cash and sales
        // sections.
        if (info.getDiscountCount() != -1) {
            lines.addAll(printer.buildTwoColumnSmallLine("Status zmiany:", !info.isCancelled()?"otwarta":"zamknięta"));
            lines.addAll(printer.buildTwoColumnSmallLine("Zmiana nr.:", String.valueOf(info.getDiscountCount())));
            lines.addAll(printer.buildTwoColumnSmallLine("Kasjer:", info.getCashierName()));
            lines.addAll(printer.buildTwoColumnSmallLine("Zmianę rozpoczęto:", info.getSaleDate().format2("yyyy-MM-dd HH:mm:ss")));
            if (info.getInvoiceDate() != null) {
                lines.addAll(printer.buildTwoColumnSmallLine("Zmianę zakończono:", info.getInvoiceDate().format2("yyyy-MM-dd HH:mm:ss")));
            }
            // Duration is printed as a ready string; the three per-hour rows are decimals with two
            // places.
            lines.addAll(printer.buildTwoColumnSmallLine("Czas trwania:", info.getCustomerName()));
            lines.addAll(printer.buildTwoColumnSmallLine("Transakcji/godz.:", info.getRefundTotal().format("0.00")));
            lines.addAll(printer.buildTwoColumnSmallLine("Utarg/godz.:", info.getVatTotal().format("0.00")));
            lines.addAll(printer.buildTwoColumnSmallLine("Pozycji/godz.:", info.getSurchargeTotal().format("0.00")));
            lines.addAll(printer.buildSpacer());
        }
        String cashName = "";
        // The first payment entry flagged isVoided() is taken as the main cash account. It
        // supplies cashName and tendering for the cash-flow section. Without such an entry those
        // stay empty and zero.
        for (ReceiptInfo.ReceiptItem payment : info.getPayments()) {
            if (!payment.isVoided()) {
                continue;
            }
            cashName=payment.getText();
            tendering = payment.getUnitPrice();
            Decimal deposit = Amounts.ZERO;

            // The deposit figure is the group with id 2 among getItems(); the last match wins when
            // there are several, and it is zero when there is none.
            for (FiscalPrinter.Group item : info.getItems()) {
                if (item.getId() == 2) {
                    deposit = item.getValue();
                }
            }
            // Settlement rows: expected equals the entry's unit price plus the deposit, declared
            // equals the deposit. Example: unit price 15.00 and deposit 100.00 print 115.00
            // expected, 100.00 declared and MANKO 15.00. A zero or negative unit price prints
            // SUPERATA with the absolute value.
            if (info.isInvoice()) {
                lines.addAll(printer.buildSmallLine("Rozliczenie gotówki " + payment.getText()));
                lines.addAll(printer.buildSmallLine("na zamknięcie zmiany"));
                lines.addAll(printer.buildTwoColumnSmallLine("Winno być", payment.getUnitPrice().add2(deposit).format("0.00")));
                lines.addAll(printer.buildTwoColumnSmallLine("Zadeklarowano", deposit.format("0.00")));
                if (payment.getUnitPrice().isPositive()) {
                    lines.addAll(printer.buildTwoColumnLine("MANKO", payment.getUnitPrice().abs().format("0.00"), true));
                } else {
                    lines.addAll(printer.buildTwoColumnLine("SUPERATA", payment.getUnitPrice().abs().format("0.00"), true));
                }
                lines.addAll(printer.buildSpacer());
            }
            // Only the first flagged entry is settled, even if more exist.
            break;
        }
        lines.addAll(printer.buildTextLines("Stan środków w kasie", false, true));
        // The first flagged entry also opens the balances with its saldo row: label, count from
        // getCode() and amount.
        for (ReceiptInfo.ReceiptItem payment : info.getPayments()) {
            if (payment.isVoided()) {
                lines.addAll(printer.buildFormattedLine("Gotówka " + payment.getText() + " saldo:", Integer.toString(payment.getCode()), payment.getUnitPrice().format("0.00")));
                break;
            }
        }
        // Every entry that is not flagged gets its own cash row; the flagged one is already shown
        // above.
        for (ReceiptInfo.ReceiptItem payment : info.getPayments()) {
            if (payment.isVoided()) {
                continue;
            }
            lines.addAll(printer.buildFormattedLine("Gotówka " + payment.getText() + ":", Integer.toString(payment.getCode()), payment.getUnitPrice().format("0.00")));
        }
        // Non-cash tender rows come only from flagged entries, one block of seven rows per entry.
        // Counts come from int getters and amounts from decimal getters.
        for (ReceiptInfo.ReceiptItem payment : info.getPayments()) {
            if (!payment.isVoided()) {
                continue;
            }
            lines.addAll(printer.buildFormattedLine("Karty płatnicze:", Integer.toString(payment.getItemType()), payment.getGrossValue().format("0.00")));
            lines.addAll(printer.buildFormattedLine("Karty kredytowe:", Integer.toString(payment.getVatRate()), payment.getNetValue().format("0.00")));
            lines.addAll(printer.buildFormattedLine("Bony:", Integer.toString(payment.getLength()), payment.getAmount().format("0.00")));
            lines.addAll(printer.buildFormattedLine("Bony DRS:", Integer.toString(payment.getDiscount()), payment.getUnitCount().format("0.00")));
            lines.addAll(printer.buildFormattedLine("Przelewy:", Integer.toString(payment.getFlags()), payment.getTaxValue().format("0.00")));
            lines.addAll(printer.buildFormattedLine("Czeki:", Integer.toString(payment.getSurcharge()), payment.getQuantity().format("0.00")));
            lines.addAll(printer.buildFormattedLine("Inne płatności:", Integer.toString(payment.getPosition()), payment.getTotal().format("0.00")));
        }
        lines.addAll(printer.buildSpacer());
        lines.addAll(printer.buildTextLines("Obrót gotówki " + cashName, false, true));
        // Cash from sales is the cash balance minus deposits plus payouts. Example: balance
        // 500.00, deposits 100.00 and payouts 40.00 print 440.00.
        lines.addAll(printer.buildTwoColumnSmallLine("Gotówka ze sprzedaży;", tendering.subtract(info.getTipTotal().subtract(info.getCardTotal())).format("0.00")));
        lines.addAll(printer.buildTwoColumnSmallLine("Wpłaty:", info.getTipTotal().format("0.00")));
        // Deposit operations are listed under Wpłaty and payout operations under Wypłaty, each
        // named through OperationNames by id.
        for (FiscalPrinter.Group item : info.getServices()) {
            lines.addAll(printer.buildTwoColumnSmallLine(" - " + (pl?OperationNames.getOperationNamePl(item.getId()):OperationNames.getOperationName(item.getId())), item.getValue().format("0.00")));
        }
        lines.addAll(printer.buildTwoColumnSmallLine("Wypłaty:", info.getCardTotal().format("0.00")));
        for (FiscalPrinter.Group item : info.getItems()) {
            lines.addAll(printer.buildTwoColumnSmallLine(" - " + (pl?OperationNames.getOperationNamePl(item.getId()):OperationNames.getOperationName(item.getId())), item.getValue().format("0.00")));
        }
        lines.addAll(printer.buildTwoColumnSmallLine(String.format("Gotówka %s saldo:",cashName), tendering.format("0.00")));
        lines.addAll(printer.buildSpacer());
        lines.addAll(printer.buildTextLines("Podsumowanie sprzedży", false, true));
        // Receipt-and-invoice amount is advance total minus net total minus tax total plus paid
        // total plus deposit total, in that order.
        lines.addAll(printer.buildFormattedLine("Paragony i faktury:", String.valueOf(info.getReceiptNumber()), info.getAdvanceTotal().subtract(info.getNetTotal()).subtract(info.getTaxTotal()).add2(info.getPaidTotal()).add2(info.getDepositTotal()).format("0.00")));
        // Count-only row: the count is one count minus two others, and the amount column is left
        // empty.
        lines.addAll(printer.buildFormattedLine("Pozycje towarowe:", String.valueOf(info.getTaxRateCount() - info.getVatRateCount() - info.getLineTotalCount()),""));
        lines.addAll(printer.buildFormattedLine("Anulowane paragony:", String.valueOf(info.getPaymentCount()), info.getGrossTotal().format("0.00")));
        lines.addAll(printer.buildFormattedLine("Storn. pozycje:", String.valueOf(info.getPointsCount()), info.getVoidTotal().format("0.00")));
        lines.addAll(printer.buildTwoColumnSmallLine("Rabaty suma " + info.getBonTotal().formatWithDigits(2) + "%:", info.getRebateTotal().format("0.00")));
        lines.addAll(printer.buildTwoColumnSmallLine(" - kwotowe:", info.getCheckTotal().format("0.00")));
        lines.addAll(printer.buildTwoColumnSmallLine(" - procentowe:", info.getDiscountTotal().format("0.00")));
        lines.addAll(printer.buildTwoColumnSmallLine("Transakcje z rabatem " + info.getCouponTotal().formatWithDigits(2) + "%:", info.getChangeTotal().format("0.00")));
        // Package balance is issued minus accepted for both count and amount. Example: 5 issued
        // for 2.50 and 2 accepted for 1.00 give 3 and 1.50; the two detail rows follow.
        lines.addAll(printer.buildFormattedLine("Opakowania saldo:", String.valueOf(info.getItemCount() - info.getTransactionNumber()), info.getNetTotal().subtract(info.getPaidTotal()).format("0.00")));
        lines.addAll(printer.buildFormattedLine(" - wydane:", String.valueOf(info.getItemCount()), info.getNetTotal().format("0.00")));
        lines.addAll(printer.buildFormattedLine(" - przyjęte:", String.valueOf(info.getTransactionNumber()), info.getPaidTotal().format("0.00")));
        // Deposit balance is sold minus returned in the same way. Example: 4 sold for 2.00 and 1
        // returned for 0.50 give 3 and 1.50.
        lines.addAll(printer.buildFormattedLine("Kaucje DRS (saldo):", String.valueOf(info.getCopyCount() - info.getLineCount()), info.getTaxTotal().subtract(info.getDepositTotal()).format("0.00")));
        lines.addAll(printer.buildFormattedLine("- sprzedane:", String.valueOf(info.getCopyCount()), info.getTaxTotal().format("0.00")));
        lines.addAll(printer.buildFormattedLine("- zwrócone:", String.valueOf(info.getLineCount()), info.getDepositTotal().format("0.00")));
        lines.addAll(printer.buildFormattedLine("Bony DRS (wydane):", String.valueOf(info.getPrintMode()), info.getCashTotal().format("0.00")));
        printLines(lines);
    }
    /**
     * Records a returnable package in the open ReceiptState. Positive quantity goes to packsSold;
     * zero or negative goes to packsReturned. Only the absolute quantity is stored, and with avoid
     * set the entry is taken out instead. Example: quantity -2 at 0.50 adds 2 at 0.50 to
     * packsReturned. No line is printed here; finishReceipt prints the registers.
     */
    protected void updateCounter(FiscalPrinter.Receipt document, String refill, Decimal quantity, Decimal price, boolean avoid) {
        ReceiptState state = (ReceiptState)currentTransaction;
        if (!avoid) {
            (quantity.signum() > 0?state.packsSold:state.packsReturned).addSimple(refill, quantity.abs(), price);
        } else {
            (quantity.signum() > 0?state.packsSold:state.packsReturned).subtract(refill, quantity.abs(), price);
        }
    }

    /**
     * Starts a bill headed RACHUNEK with date, number, counter and cashier. The invoiceNumber
     * becomes the state's documentNumber, which finishReceipt prints as Nr sys. Nothing reaches
     * the printer until finishReceipt or cancelReceipt.
     */
    @Override
    public FiscalPrinter.Receipt beginTransaction(FiscalPrinter.Cashier cashier, String counterNumber, String invoiceNumber, boolean b, FiscalPrinter.Flight flight, FiscalPrinter.Callback callback, String documentNumber) {
        // Clearing also drops lines left from a document whose final print threw before its own
        // clear.
        lines.clear();
        lines.addAll(printer.buildCardInfo(seller));
        lines.addAll(printer.buildTextLines("RACHUNEK", true, true));
        lines.addAll(printer.buildSpacer());
        lines.addAll(printer.buildTwoColumnSmallLine("Data:", DateUtils.now().format2("yyyy-MM-dd HH:mm:ss")));
        lines.addAll(printer.buildTwoColumnSmallLine("Numer rachunku:", invoiceNumber));
        lines.addAll(printer.buildTwoColumnSmallLine("Numer kasy:", counterNumber));
        lines.addAll(printer.buildTwoColumnSmallLine("Kasjer:", getCashierName(cashier)));
        lines.addAll(printer.buildSpacer());

        // Replacing currentTransaction discards any state still open without printing it.
        currentTransaction = new ReceiptState(cashier, counterNumber, invoiceNumber);
        return currentTransaction;
    }
    /**
     * Called before every physical print. It binds the service while it is not bound, based on the
     * opened flag.
     */
    protected void ensureOpen() throws PrinterException {
        if (currentTransaction == null && isReady()) {
            cancelReceipt();
        }
        if (!opened) {
            openDevice();
            // Set only after openDevice returns. If binding throws, the flag stays false and the
            // next print tries again; closeConnection resets it.
            opened = true;
        }
    }

    @Override
    public void printCopy(PaymentTerminal.TransactionData receipt, boolean ignoreAvailability) {
    }

    /**
     * Starts an invoice headed FAKTURA and the document type. It adds dates, numbers, payment
     * type, comment and the buyer block. Like beginTransaction it only fills the buffer and
     * creates the state.
     */
    @Override
    public FiscalPrinter.Receipt beginReceipt(FiscalPrinter.Cashier cashier, String counterNumber, String invoiceNumber, FiscalSettings user, String documentType, String paymentType, CalendarDate dueDate, FiscalPrinter.Address customer, FiscalPrinter.Address recipient, String annotation, FiscalPrinter.InvoiceInfo info, FiscalPrinter.Callback complete) {
        lines.clear();
        // Uses the settings passed in, not the seller field, for the header card.
        lines.addAll(printer.buildCardInfo(user));
        lines.addAll(printer.buildTextLines("FAKTURA", true, true));
        lines.addAll(printer.buildTextLines(documentType, true, true));
        lines.addAll(printer.buildSpacer());
        lines.addAll(printer.buildTwoColumnSmallLine("Data:", DateUtils.now().format2("yyyy-MM-dd HH:mm:ss")));
        // dueDate must be non-null here, because format2 is called on it directly.
        lines.addAll(printer.buildTwoColumnSmallLine("Data płatności:", dueDate.format2("yyyy-MM-dd HH:mm:ss")));
        lines.addAll(printer.buildTwoColumnSmallLine("Numer systemowy:", invoiceNumber));
        lines.addAll(printer.buildTwoColumnSmallLine("Numer kasy:", counterNumber));
        lines.addAll(printer.buildTwoColumnSmallLine("Kasjer:", getCashierName(cashier)));
        lines.addAll(printer.buildTwoColumnSmallLine("Płatność:", paymentType));
        lines.addAll(printer.buildTwoColumnSmallLine("Komentarz:", annotation));
        lines.addAll(printer.buildSpacer());
        lines.addAll(printer.buildTextLines("Nabywca", false, true));
        lines.addAll(printer.buildSummary(customer));
        // customer must be non-null. A recipient block is added only when a recipient is given and
        // its name differs from the buyer's.
        if (recipient != null && !customer.getName().equals(recipient.getName())) {
            lines.addAll(printer.buildTextLines("Odbiorca", false, true));
            lines.addAll(printer.buildSummary(recipient));
        }
        currentTransaction = new ReceiptState(cashier, counterNumber, invoiceNumber);
        return currentTransaction;
    }

    @Override
    public boolean isOnline2() {
        return true;
    }

    /**
     * Prints a non-fiscal pre-bill (PODSUMOWANIE) of the current totalizer items with a grand
     * total. Discounts show either per line or as one summary row, depending on printLineDiscount.
     */
    @Override
    public void printPreliminaryBill(ReportSource source) throws PrinterException {
        List<JSONObject> lines = new ArrayList<>();
        lines.addAll(printer.buildTextLines("PODSUMOWANIE", true, true));
        lines.addAll(printer.buildSpacer());
        Decimal total = Amounts.ZERO;
        Decimal discountAll = Amounts.ZERO;
        for (ReportItemView view : source.getTotalizerItems()) {
            lines.addAll(printer.buildSmallLine(view.getName()));
            // Quantity and price are read from getAmount() and getVatRate(). discountValue is
            // their product rounded to two places, that is the undiscounted value.
            Decimal quantity = view.getAmount();
            Decimal price = view.getVatRate();
            Decimal discountValue = quantity.multiply(price).roundHalfUp(2);
            // Line value after the view's counter discount; these values are summed into the
            // printed total.
            Decimal markUpTotal = applyDiscount(price, quantity, view.getCounter(), getDiscountMode());
            // Base value minus discounted value, positive for a rebate. Example: 2 x 5.00 = 10.00
            // discounted to 9.00 gives 1.00, printed negated on the RABAT row.
            Decimal discount = discountValue.subtract(markUpTotal);
            discountAll = discountAll.add2(discount);
            List<JSONObject> reportLines;
            // No discount: a single row of price, quantity and value.
            if (view.getCounter().getValue().isZero()) {
                reportLines = printer.buildSmallLine(String.format("        %9s x %9s  %9s", price.format("0.00"), quantity.format("0.00"), discountValue.format("0.00")));
            } else if (printLineDiscount) {
                lines.addAll(printer.buildSmallLine(String.format("        %9s x %9s  %9s", price.format("0.00"), quantity.format("0.00"), discountValue.format("0.00"))));
                reportLines = printer.buildTwoColumnSmallLine(view.getCounter().getValue().isPositive() ? "RABAT" : "NARZUT", view.getCounter().getValue().isPositive() ? discount.negate().format("0.00") : discount.format("0.00"));
            } else {
                // Discount folded in: the middle column is the discounted value divided by the
                // price variable, rounded half up. Example: 9.00 over 2 prints 4.50. That variable
                // must be non-zero.
                Decimal regularPrice = markUpTotal.divideHalfUp(price, 2);
                reportLines = printer.buildSmallLine(String.format("        %9s x %9s  %9s", price.format("0.00"), regularPrice.format("0.00"), markUpTotal.format("0.00")));
            }
            lines.addAll(reportLines);
            // The grand total sums discounted values, so it already includes every discount.
            total = total.add2(markUpTotal);
        }
        lines.addAll(printer.buildTextLines("________________________________________", false, true));
        lines.addAll(printer.buildTwoColumnSmallLine("", "Wartość: " + total.format("0.00")));
        // The combined discount row appears only when discounts were folded into lines and their
        // sum is non-zero.
        if (!discountAll.isZero() && !printLineDiscount) {
            lines.addAll(printer.buildSpacer());
            lines.addAll(printer.buildTwoColumnSmallLine("Udzielono rabatów łącznie:", discountAll.format("0.00")));
        }
        printLines(lines);
    }

    @Override
    public boolean isZeroTotalizersAllowed() {
        return false;
    }

    /**
     * Regular sale line. The showLine flag is passed to addItemLine's ignoreDiscount parameter.
     */
    @Override
    public void printItem(FiscalPrinter.Receipt rcpt, String name, String format, FiscalPrinter.VatRate vatRate, Decimal quantity, Decimal price, FiscalPrinter.Discount discount, String[] descripsions, String code, boolean showLine) {
        addItemLine(rcpt, name, format, vatRate, quantity, price, discount, descripsions, code, false, showLine);
    }
    @Override
    public void printReport(PaymentTerminal.ReportData report, PaymentTerminal.ReceiptFormat format) {
    }

    @Override
    public void operatorLogOff(FiscalPrinter.Cashier cashier, String counterNumber) throws PrinterException {
        printOperatorLog(false, cashier, counterNumber);
    }

    @Override
    public void configure(boolean allow, boolean paperSaving, String pid) {

    }

    /**
     * Prints a card issue confirmation: the first element as the number, the current date, then
     * the second to fourth elements when non-empty.
     */
    @Override
    public void apply(Quad data) throws CardIssueException {
        try {
            List<JSONObject> lines = new ArrayList<>();
            lines.addAll(printer.buildTextLines("POTWIERDZENIE WYDANIA KARTY", true, true));
            lines.addAll(printer.buildTextLines("NR: " + data.getFirst(), true, true));
            lines.addAll(printer.buildTextLines(DateUtils.now().format2("dd.MM.yyyy HH:mm"), true, true));
            lines.addAll(printer.buildSpacer());
            // Each optional line gets its own spacer, so empty elements leave no gap.
            if (data.getSecond() != null && data.getSecond().length() > 0) {
                lines.addAll(printer.buildSmallLine(data.getSecond()));
                lines.addAll(printer.buildSpacer());
            }
            if (data.getThird() != null && data.getThird().length() > 0) {
                lines.addAll(printer.buildSmallLine(data.getThird()));
                lines.addAll(printer.buildSpacer());
            }
            if (data.getFourth() != null && data.getFourth().length() > 0) {
                lines.addAll(printer.buildSmallLine(data.getFourth()));
                lines.addAll(printer.buildSpacer());
            }
            printLines(lines);
        } catch (PrinterException ex) {
            throw new CardIssueException("Błąd podczas wydruku potwierdzenia", ex);
        }
    }

    /**
     * Prints a voucher (BON) or coupon (KUPON) slip with counter, validity dates, description,
     * value and the coupon number in bold.
     */
    @Override
    public void applyCoupon(Coupon coupon, String counterNumber) throws CouponException {
        try {
            List<JSONObject> lines = new ArrayList<>();
            // A missing or empty currency falls back to PLN; it is only used for amount-type
            // coupons.
            String currencyCode = coupon.getCurrency() != null && coupon.getCurrency().length() > 0 ? coupon.getCurrency() : "PLN";
            String header = "BON";
            // Only the kupon kind changes the header; every other kind prints BON.
            switch (coupon.getKind()) {
                case kupon:
                    header = "KUPON";
                    break;
                default:
                    break;
            }
            lines.addAll(printer.buildTextLines(header, true, true));
            lines.addAll(printer.buildSpacer());
            lines.addAll(printer.buildTwoColumnSmallLine("Kasa:", counterNumber));
            if (coupon.getStartDate() != null) {
                lines.addAll(printer.buildTwoColumnSmallLine("Ważny od:", coupon.getStartDate().format2("dd-MM-yyyy")));
            }
            if (coupon.getEndDate() != null) {
                lines.addAll(printer.buildTwoColumnSmallLine("Ważny do:", coupon.getEndDate().format2("dd-MM-yyyy")));
            }
            if (coupon.getDescription() != null && coupon.getDescription().length() > 0) {
                lines.addAll(printer.buildTwoColumnSmallLine("Opis:", coupon.getDescription()));
            }
            // Percentage coupons print the amount with a percent sign; all other value types print
            // it with the currency code appended.
            if (coupon.getValueType() == Coupon.ValueType.procent) {
                lines.addAll(printer.buildTwoColumnLine("Wartość:", coupon.getAmount().format("0.00") + " %", true));
            } else {
                lines.addAll(printer.buildTwoColumnLine("Kwota:", coupon.getAmount().format("0.00") + currencyCode, true));
            }
            if (coupon.getNumber() != null && coupon.getNumber().length() > 0) {
                lines.addAll(printer.buildSpacer());
                lines.addAll(printer.buildTextLines(coupon.getNumber(), true, true));
            }
            lines.addAll(printer.buildSpacer());
            printLines(lines);
        } catch (PrinterException ex) {
            throw new CouponException(ex.getLocalizedMessage(), false);
        }
    }

    /**
     * Prints a delivery or pickup ticket: a header chosen from the order type, dates, customer,
     * driver, phone, address and kitchen order number.
     */
    @Override
    public void printTransportOrder(TransportOrder.CustomerAddress customer, String tableNumber, String driverName, boolean isPickup, boolean isInbound, CalendarDate deliveryDate, OrderType type, String note) throws ItemProcessingException {
        try {
            List<JSONObject> lines = new ArrayList<>();
            // EAT_IN and TAKEAWAY decide the header first. Otherwise isPickup selects ODBIÓR
            // WŁASNY, and anything else is ZLECENIE TRANSPORTU.
            String header = type == OrderType.EAT_IN ? "NA MIEJSCU" : type == OrderType.TAKEAWAY ? "NA WYNOS" : isPickup ? "ODBIÓR WŁASNY" : "ZLECENIE TRANSPORTU";
            lines.addAll(printer.buildTextLines(header, true,true));
            if (isInbound) {
                lines.addAll(printer.buildTextLines("NASTĄPIŁY ZMIANY", true,true));
            }
            lines.addAll(printer.buildSpacer());
            lines.addAll(printer.buildTwoColumnSmallLine("Data:", DateUtils.now().format2("dd.MM.yyyy HH:mm")));
            if (deliveryDate != null) {
                lines.addAll(printer.buildTwoColumnSmallLine("Data dostawy:", deliveryDate.format2("dd.MM.yyyy HH:mm")));
            }
            lines.addAll(printer.buildSpacer());
            if (customer != null && customer.getCustomerName() != null) {
                lines.addAll(printer.buildTwoColumnSmallLine("Nazwa klienta:", customer.getCustomerName()));
            }
            if (driverName != null && driverName.length() > 0) {
                lines.addAll(printer.buildTwoColumnSmallLine("Nazwa kierowcy:", driverName));
            }
            // With no driver name and a note given, the note is printed as the phone number. In
            // every other case the customer's own phone is used when present.
            if (driverName == null && note != null) {
                lines.addAll(printer.buildTwoColumnSmallLine("Numer telefonu:", note));
            } else {
                if (customer != null && customer.getPhoneNumber() != null) {
                    lines.addAll(printer.buildTwoColumnSmallLine("Numer telefonu:", customer.getPhoneNumber()));
                }
            }
            if (customer != null) {
                // Street and city/zip are joined with one space. A null street leaves only the
                // city/zip part, and a null city/zip leaves the street with a trailing space.
                String address = "";
                if (customer.getStreetBuildingApartment() != null) {
                    address = customer.getStreetBuildingApartment() + " ";
                }
                if (customer.getCityZipCode() != null) {
                    address += customer.getCityZipCode();
                }
                lines.addAll(printer.buildSmallLine("Adres:"));
                // A joined address wider than the big-line width is printed as two separate rows.
                // Example: with a width of 32, a 40-character address splits. The "Adres:" row
                // itself always appears once a customer is given.
                if (address.length() > getDefaultWidth()) {
                    lines.addAll(printer.buildSmallLine(customer.getStreetBuildingApartment()));
                    lines.addAll(printer.buildSmallLine(customer.getCityZipCode()));
                } else {
                    if (address.length() > 0) {
                        lines.addAll(printer.buildSmallLine(address));
                    }
                }
                if (customer.getCity() != null) {
                    lines.addAll(printer.buildSmallLine(customer.getCity()));
                }
            }
            if (tableNumber != null && tableNumber.length() > 0) {
                lines.addAll(printer.buildTwoColumnSmallLine("Zamówienie kuchenne:", tableNumber));
            }
            lines.addAll(printer.buildSpacer());
            printLines(lines);
        } catch (PrinterException ex) {
            throw new ItemProcessingException("Błąd podczas wydruku potwierdzenia", ex);
        }
    }

    /**
     * Fixed maximum text length reported to callers.
     */
    @Override
    public int getMaxLength() {
        return 1000;
    }

    @Override
    public void printPeriodicReport(CalendarDate from, CalendarDate till, FiscalPrinter.ReportType mode) {
    }
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void printCancellation(PaymentTerminal.TransactionData receipt, boolean ignoreMismatches) {

    }

    /**
     * Prints a payout slip through the shared payment layout with deposit set to false.
     */
    @Override
    public void printSale(FiscalPrinter.Cashier cashier, String counterNumber, String funds, String reference, FiscalPrinter.Payment[] payments) throws PrinterException {
        printPaymentReceipt(false, cashier, counterNumber, funds, reference, payments);
    }

    /**
     * Prints caller-supplied lines, checking before each one whether printing may go on. Only TEXT
     * and EMPTY lines are printed; other line types are skipped.
     */
    @Override
    public void printNonFiscalItems(FiscalPrinter.Acceptable acceptable, PrintLine[] lines) throws PrinterException {
        List<JSONObject> printed = new ArrayList<>();
        for (PrintLine line : lines) {
            if (acceptable != null) {
                // On cancellation a centered WYDRUK ANULOWANY row is added and the loop stops. The
                // lines gathered so far are still printed.
                if (!acceptable.canContinue()) {
                    printed.addAll(printer.buildTextLines("WYDRUK ANULOWANY", false, true));
                    break;
                }
            }
            if (line.getType() == PrintLine.PrintLineType.TEXT || line.getType() == PrintLine.PrintLineType.EMPTY) {
                printed.addAll(printer.buildTextLines(line.getText(), line.isBold(), line.isUnderlined()));
            }
        }
        printLines(printed);
    }


    @Override
    public boolean isDepositInFirstLineAllowed() {
        return true;
    }

    @Override
    public void prepare() {

    }

    /**
     * Binds the helper's device service; ensureOpen calls it on the first print.
     */
    public void openDevice() {
        printer.bindService();
    }

    /**
     * Releases the device and clears the opened flag, so the next print binds again.
     */
    @Override
    public void closeConnection() {
        printer.release();
        opened = false;
    }

    /**
     * Big-line width of the helper, used to wrap and pad the wider layouts.
     */
    @Override
    public int getDefaultWidth() {
        return printer.getBigLineWidth();
    }

    /**
     * Small-line width of the helper.
     */
    @Override
    public int getCount2() {
        return printer.getSmallLineWidth();
    }
    /**
     * Returns a fixed status with empty strings, zero counters, no totalizers and TRAINING work
     * mode; the offset is not read.
     */
    @Override
    public FiscalPrinter.DeviceStatus getFiscalReport(int offset) {
        return new FiscalPrinter.DeviceStatus() {
            @Override
            public String getFirmwareVersion() {
                return "";
            }

            @Override
            public boolean isInvoiceCount() {
                return false;
            }

            @Override
            public boolean isWorkMode() {
                return false;
            }

            @Override
            public int getReceiptFinishedCount() {
                return 0;
            }

            @Override
            public Decimal getCash() {
                return Amounts.ZERO;
            }

            @Override
            public boolean isVersionInfo() {
                return false;
            }

            @Override
            public int getInvoiceCount() {
                return 0;
            }

            @Override
            public String getDeviceType() {
                return "";
            }

            @Override
            public boolean isCash() {
                return false;
            }

            @Override
            public boolean isUniqueNumber() {
                return false;
            }

            @Override
            public boolean isReceiptCount() {
                return false;
            }

            @Override
            public boolean isTotalizersFV() {
                return false;
            }

            @Override
            public boolean isReceiptFinishedCount() {
                return false;
            }

            @Override
            public boolean isReportCount() {
                return false;
            }

            @Override
            public int getExtraCount() {
                return 0;
            }

            @Override
            public FiscalPrinter.Payment2[] getTotalizers() {
                return new FiscalPrinter.Payment2[0];
            }

            @Override
            public FiscalPrinter.Payment2[] getTotalizersFV() {
                return new FiscalPrinter.Payment2[0];
            }

            @Override
            public int getReceiptCount() {
                return 0;
            }

            @Override
            public FiscalPrinter.DocumentMode getWorkMode() {
                return FiscalPrinter.DocumentMode.TRAINING;
            }

            @Override
            public boolean isRamClearCount() {
                return false;
            }

            @Override
            public boolean isTotalizers() {
                return false;
            }

            @Override
            public String getUniqueNumber() {
                return "";
            }

            @Override
            public int getRamClearCount() {
                return 0;
            }

            @Override
            public int getReportCount() {
                return 0;
            }

            @Override
            public boolean isPending() {
                return false;
            }
        };
    }
    /**
     * Prints the given number of blank spacers. Zero or a negative count builds an empty list,
     * which printLines returns from without binding the device.
     */
    @Override
    public void feedPaper(int lines) throws PrinterException {
        List<JSONObject> printed = new ArrayList<>();
        for (int i = 0; i < lines; ++i) {
            printed.addAll(printer.buildSpacer());
        }
        printLines(printed);
    }

    @Override
    public void printZReport(PaymentTerminal.TransactionData data, boolean ignoreFlags) {
    }

    @Override
    public void printLastTransaction(PaymentTerminal.TransactionData data, boolean ignoreMismatches) {
    }

    @Override
    public boolean isPackageFractionalQuantityAllowed() {
        return true;
    }

    /**
     * addItemLine and printPreliminaryBill pass this mode to applyDiscount. Switching
     * printLineDiscount therefore changes both the layout and how discounted totals are computed.
     */
    @Override
    public FiscalPrinter.DiscountMode getDiscountMode() {
        return printLineDiscount ? FiscalPrinter.DiscountMode.DISCOUNT_IN_VALUE_2:FiscalPrinter.DiscountMode.DISCOUNT_IN_PRICE;
    }

    @Override
    public void displayMessage(String code, boolean flash) {
    }

    @Override
    public void setClock(CalendarDate systemClock) {
    }

    /**
     * Returns the system's current time; setClock has no effect.
     */
    @Override
    public CalendarDate getClock() {
        return DateUtils.now();
    }

    /**
     * Sale line with ignoreDiscount false; otherwise the same path as printItem.
     */
    @Override
    public void printRecord(FiscalPrinter.Receipt rcpt, String name, String format, FiscalPrinter.VatRate vatRate, Decimal quantity, Decimal price, FiscalPrinter.Discount discount, String[] descripsions, String code) {
        addItemLine(rcpt, name, format, vatRate, quantity, price, discount, descripsions, code, false, false);
    }

    /**
     * Prints a kitchen order ticket: header details, status notes, then a product table with
     * quantities, kitchen group separators, comments and modifiers, and finally an order comment.
     */
    @Override
    public void handleItem(Item item) throws KitchenOrderException {
        try {
            List<JSONObject> lines = new ArrayList<>();
            lines.addAll(printer.buildTextLines(item.getComments() != null && item.getComments().length() > 0 ? "ZAMÓWIENIE KUCHENNE" : "ZAMÓWIENIE", true, true));
            lines.addAll(printer.buildSpacer());
            // A printer number of -1 means the general view. It shows Kuchnia instead of the seat
            // number and "Wszystkie zamówienia" instead of the order number.
            boolean generalView = (item.getPrinterNumber() == -1);
            lines.addAll(printer.buildTwoColumnSmallLine("Kasa:", generalView == false ? ""+item.getSeatNumber() : "Kuchnia"));
            if (item.getComments() != null && !item.getComments().isEmpty()) {
                lines.addAll(printer.buildTwoColumnSmallLine("Dokument:", item.getDescriptionText()));
            }
            lines.addAll(printer.buildTwoColumnSmallLine("Czas:", item.getKitchenTime().format2("HH:mm:ss")));
            if (item.getParentUuid() != null && !item.getParentUuid().isEmpty()) {
                // The parent id "customerpickup", in any letter case, marks self pickup; any other
                // non-empty value is printed as the driver.
                if (item.getParentUuid().equalsIgnoreCase("customerpickup")) {
                    lines.addAll(printer.buildTextLines("Odbiór własny", false, true));
                } else {
                    lines.addAll(printer.buildTwoColumnSmallLine("Kierowca:", item.getParentUuid()));
                }
            }
            if (item.getDescription2() != null && !item.getDescription2().isEmpty()) {
                lines.addAll(printer.buildTwoColumnSmallLine("Numer pagera:", item.getDescription2()));
            }
            lines.addAll(printer.buildSpacer());
            lines.addAll(printer.buildTextLines(generalView == false ? "Zlecenie nr " + item.getDescription1() : "Wszystkie zamówienia", false, true));
            if (item.getComments() != null && !item.getComments().isEmpty() && !item.getComments().equals("-1")) {
                lines.addAll(printer.buildTextLines("Stolik nr " + item.getComments(), false, true));
            }

            // Always adds a centered row, blank when there is no fifth description.
            lines.addAll(printer.buildTextLines(item.getDescription5() != null && !item.getDescription5().isEmpty() ? item.getDescription5() : "", false, true));

            boolean canceled = false;
            // A deleted order prints Anulowano and forces every position's quantity to show as
            // cancelled.
            if (item.isDeleted()) {
                lines.addAll(printer.buildTextLines("Anulowano", false, true));
                canceled = true;
            }
            if (item.isFinalized() && !item.isDeleted()) {
                lines.addAll(printer.buildTextLines("Zaktualizowano nr stolika", false, true));
            }

            if (item.isChanged() && !item.isDeleted()) {
                lines.addAll(printer.buildTextLines("Nastąpiły zmiany", false, true));
            }

            if (item.isFormulaItem()) {
                lines.addAll(printer.buildTextLines("Przerwa w łączności", false, true));
            }

            lines.addAll(printer.buildSpacer());
            lines.addAll(printer.buildSmallLine("------------------------------------------"));
            lines.addAll(printer.buildSmallLine(" PRODUKT" + "                   |       ILOŚĆ  "));
            lines.addAll(printer.buildSmallLine("------------------------------------------"));

            // The header's order-level isChanged check runs before this call; the table below
            // reads change flags afterwards.
            item.clearChanges();
            int group_number = 0;
            // Positions run from 0 to getPriority() minus 1 and are read through getItem(pos). The
            // getItems() array is used only for the description1 match.
            for (int pos = 0; pos < item.getPriority(); pos++) {
                int fixNo = 0;

                // fixNo becomes 1 when any entry of getItems() shares the position's first
                // description. Such positions print "wyk." as quantity and never get the change
                // marker.
                for (int i = 0; i < item.getItems().length; i++) {
                    if (item.getItem(pos).getDescription1() != null && item.getItem(pos).getDescription1().equals(item.getItems()[i].getDescription1())) {
                        fixNo = 1;
                    }
                }

                String[] modifiers = item.getItem(pos).getGastroComments();
                int kitchenNumber = item.getItem(pos).getItemOrder();
                String productName = item.getItem(pos).getName();
                // A changed position gets a "## " prefix; formula or MelviLix positions then get a
                // leading "-".
                if (item.getItem(pos).isChanged() && (fixNo == 0)) {
                    productName = "## " + productName;
                }
				if (item.getItem(pos).isFormulaItem()) {
					productName = "-" + productName;
                } else if (item.getItem(pos).isMelviLixItem() ) {
                    productName = "-" + productName;
                }
                String itemQuantityStr = "";
                String canceledIndicator = "";

                // A null quantity leaves the column empty. The order being cancelled, or a storno
                // of type "Normal", prints "anul.". Item id -6 prints no quantity.
                if (item.getItem(pos).getQuantity() != null) {
                    if ((!item.getItem(pos).isStorno() || !"Normal".equals(item.getItem(pos).getStornoType())) && !canceled) {
                        if (fixNo == 0) {
                            if (item.getItem(pos).getItemId() == -6) {
                                itemQuantityStr = "";
                            } else {
                                Decimal itemQuantity = item.getItem(pos).getQuantity();
                                // On a changed order the quantity shows a sign and its absolute
                                // value. Example: -2 prints "-" and then "2.000".
                                if (item.isChanged()) {
                                    canceledIndicator = itemQuantity.isPositive() ? "+" : "-";
                                    if (itemQuantity.isNegative()) {
                                        itemQuantity = itemQuantity.negate();
                                    }
                                }
                                itemQuantityStr = itemQuantity.format("0.000");
                            }
                        } else {
                            itemQuantityStr = "wyk.";
                        }
                    } else {
                        itemQuantityStr = "anul.";
                    }
                }
                // A separator is printed when the kitchen group number changes to a non-zero
                // value. Group 999 prints a plain centered dash, but not as the first group. Other
                // groups print "- n -".
                if (kitchenNumber != group_number && kitchenNumber != 0) {
                    if (kitchenNumber == 999) {
                        if(group_number != 0) {
                            lines.addAll(printer.buildSmallLine(StringUtils.center("-", getDefaultWidth(), ' ')));
                        }
                    } else {
                        lines.addAll(printer.buildSmallLine(StringUtils.center("- " + kitchenNumber + " -", getDefaultWidth(), ' ')));
                    }
                }
                String productTemp = productName.trim();
                // Names of 26 or 27 characters still fit on one row. Longer names are cut to 25
                // characters plus "..", with the rest on continuation rows. Example: a
                // 40-character name gives one row of 25 characters plus "..", and the remaining 15
                // go to the chunks.
                if (productTemp.length() > 27) {
                    String[] productFollow = StringUtils.splitChunks(productTemp.substring(25), 25);
                    productTemp = productTemp.substring(0, 25);
                    productName = "";
                    productName += productTemp.concat("..");
                    productName += " ";
                    productName += canceledIndicator;
                    // The pad length is the big-line width minus what is already on the row, so
                    // the quantity ends at the right margin.
                    productName += StringUtils.padLeft(itemQuantityStr, getDefaultWidth() - productName.length(), ' ');
                    lines.addAll(printer.buildSmallLine(productName));
                    for (String s : productFollow){
                        productName = "";
                        // Continuation rows start with "..", are padded to 25 characters and end
                        // with the table's column bar, leaving the quantity column blank.
                        productName += ".." + StringUtils.padEnd(s, ' ', 25) + "|              ";
                        lines.addAll(printer.buildSmallLine(productName));
                    }
                }else {
                    productName = "";
                    // Short names are padded to the same 27-character column before the indicator
                    // and quantity.
                    productName += StringUtils.padRight(productTemp, 27, 27, ' ');
                    productName += " ";
                    productName += canceledIndicator;
                    productName += StringUtils.padLeft(itemQuantityStr, getDefaultWidth() - productName.length(), ' ');
                    lines.addAll(printer.buildSmallLine(productName));
                }
                String comments = item.getItem(pos).getCommentsToItem();
                if (comments != null && !comments.isEmpty()){
                    // Comments wrap at 38 characters so that, with the 4-character prefix, each
                    // row fits the 42-character table. Only the first row shows the dash bullet.
                    // Line breaks inside the text are removed.
                    String[] commentLines = StringUtils.wrapText(comments,38);
                    String linePrefix = "- ";
                    linePrefix = "  " + linePrefix;

                    for (int i = 0; i < commentLines.length; i++) {
                        String line = StringUtils.padRight(linePrefix + commentLines[i].replaceAll("(\\r|\\n)",""), 42, 42, ' ');
                        lines.addAll(printer.buildSmallLine(line));
                        linePrefix = "    ";
                    }

                }
				// Modifiers are printed as "  * " rows for every position except MelviLix items.
				if (!item.getItem(pos).isMelviLixItem()) {
					if (modifiers != null) {
						for (int i = 0; i < modifiers.length; i++) {
							String line = StringUtils.padRight("  * " + modifiers[i].replaceAll("(\\r|\\n)", ""), 42, 42, ' ');
							lines.addAll(printer.buildSmallLine(line));
						}
					}
				}
                // Remembers the group so the next position prints a separator only when the number
                // changes.
                group_number = kitchenNumber;
            }
            lines.addAll(printer.buildSmallLine("------------------------------------------"));
            if (item.getDescription4() != null && !item.getDescription4().isEmpty()) {
                if(item.isMelviLixItem()) {
                    lines.addAll(printer.buildTextLines("## Komentarz", false, true));
                } else {
                    lines.addAll(printer.buildTextLines("Komentarz", false, true));
                }
                // The order comment wraps to the big-line width after encodeText, which returns
                // the text unchanged in this class.
                String[] commentItem = StringUtils.wrapText(encodeText(item.getDescription4()), getDefaultWidth());
                for (String s : commentItem) {
                    lines.addAll(printer.buildSmallLine(s));
                }
            }
            printLines(lines);
        } catch (PrinterException
         ex) {
            throw new KitchenOrderException("Błąd podczas wydruku potwierdzenia", ex);
        }
    }

    @Override
    public void operatorLogOn(FiscalPrinter.Cashier cashier, String counterNumber) throws PrinterException {
        printOperatorLog(true, cashier, counterNumber);
    }


    /**
     * Prints a full VAT invoice from PrinterModel: title, dates, seller, buyer and optional
     * recipient, item table, VAT summary, packages, amount due in words, payment terms and
     * optional signature lines. It returns a new report from PrinterFactory. The saleItems
     * argument is not read.
     */
    @Override
    public FiscalPrinter.PrintResult queryStatus(PrinterModel model, FiscalPrinter.SaleItem[] saleItems, boolean printed) throws PrinterException {
        String ref = new String();
        List<JSONObject> printLines = new ArrayList<>();
        printLines.addAll(printer.buildTextLines(model.getPostCode() + " " + model.getDocumentNumber(), true, true));
        if (model.isDuplicate()) {
            printLines.addAll(printer.buildTextLines("DUPLIKAT Z DNIA " + DateUtils.now().format2("dd.MM.yyyy"), false, true));
        }
        if (model.getOperator() != null && model.getOperator().length() > 0) {
            printLines.addAll(printer.buildTextLines(model.getOperator(), false, true));
        }
        printLines.addAll(printer.buildSpacer());
        if (model.getDocumentDate() != null) {
            printLines.addAll(printer.buildTwoColumnSmallLine("Data wystawienia:", model.getDocumentDate().format2("dd-MM-yyyy")));
        }
        if (model.getDocumentDateOfSale() != null) {
            printLines.addAll(printer.buildSmallLine("Data dokonania dostawy"));
            printLines.addAll(printer.buildTwoColumnSmallLine("lub wykonania usługi:", model.getDocumentDateOfSale().format2("dd-MM-yyyy")));
        }
        printLines.addAll(printer.buildTwoColumnSmallLine("Numer kasy:", model.getPosName()));
        if (model.getFooter() != null && !model.getFooter().isEmpty()) {
            // A space is added after each comma, and the text is wrapped at 23 characters. Only
            // the first chunk carries the Numer systemowy label; the rest align under it.
            String[] footer = StringUtils.wrapText(model.getFooter().replace(",", ", "), 23);
            for (int i = 0; i < footer.length; i++) {
                printLines.addAll(i == 0 ? printer.buildTwoColumnSmallLine("Numer systemowy:", footer[i]) : printer.buildTwoColumnSmallLine("", footer[i]));
            }
        }
        // The printed flag selects KOPIA over ORYGINAŁ.
        printLines.addAll(printer.buildTextLines(printed ? "KOPIA" : "ORYGINAŁ", true, true));
        printLines.addAll(printer.buildTextLines("------------------------------------------", false, true));
        printLines.addAll(printer.buildTextLines("Sprzedawca:", false, true));
        printLines.addAll(printer.buildTextLines(model.getShopInfo().getName(), false, true));
        printLines.addAll(printer.buildTextLines(model.getShopInfo().getStreetBuildingApartment(), false, true));
        printLines.addAll(printer.buildTextLines(model.getShopInfo().getZipCode() + " " + model.getShopInfo().getCity(), false, true));
        printLines.addAll(printer.buildTextLines("NIP: " + model.getShopInfo().getNip(), false, true));
        if (model.getShopInfo().getBankAccount() != null && model.getShopInfo().getBankAccount().length() > 0) {
            printLines.addAll(printer.buildTextLines("Numer konta bankowego:", false, true));
            printLines.addAll(printer.buildTextLines(model.getShopInfo().getBankAccount(), false, true));
        }
        if (model.getShopInfo().getBdo() != null && model.getShopInfo().getBdo().length() > 0) {
            printLines.addAll(printer.buildTextLines("Numer rejestrowy BDO: " + model.getShopInfo().getBdo(), false, true));
        }
        // When tax payer info is present it becomes the buyer block. The customer is then printed
        // as Odbiorca; otherwise the customer is the buyer.
        if (model.getTaxPayerInfo() != null) {
            printLines.addAll(printer.buildTextLines("------------------------------------------", false, true));
            printLines.addAll(printer.buildTextLines("Nabywca / Płatnik:", false, true));
            printLines.addAll(printer.buildTextLines(model.getTaxPayerInfo().getName(), false, true));
            printLines.addAll(printer.buildTextLines(model.getTaxPayerInfo().getStreetBuildingApartment(), false, true));
            printLines.addAll(printer.buildTextLines(model.getTaxPayerInfo().getZipCode() + " " + model.getTaxPayerInfo().getCity(), false, true));
            printLines.addAll(printer.buildTextLines("NIP: " + model.getTaxPayerInfo().getNip(), false, true));
        }
        printLines.addAll(printer.buildTextLines("------------------------------------------", false, true));
        printLines.addAll(printer.buildTextLines(model.getTaxPayerInfo() == null ? "Nabywca / Płatnik:" : "Odbiorca:", false, true));
        printLines.addAll(printer.buildTextLines(model.getCustomerInfo().getName(), false, true));
        printLines.addAll(printer.buildTextLines(model.getCustomerInfo().getStreetBuildingApartment(), false, true));
        printLines.addAll(printer.buildTextLines(model.getCustomerInfo().getZipCode() + " " + model.getCustomerInfo().getCity(), false, true));
        printLines.addAll(printer.buildTextLines("NIP: " + model.getCustomerInfo().getNip(), false, true));
        if (model.getCustomerInfo().getDriveName() != null && !model.getCustomerInfo().getDriveName().isEmpty()) {
            printLines.addAll(printer.buildTwoColumnSmallLine("Kierowca:", model.getCustomerInfo().getDriveName()));
        }
        if (model.getCustomerInfo().getRegistrationNumber() != null && !model.getCustomerInfo().getRegistrationNumber().isEmpty()) {
            printLines.addAll(printer.buildTwoColumnSmallLine("Numer rejestracyjny:", model.getCustomerInfo().getRegistrationNumber()));
        }
        if (model.getCustomerInfo().getMeterInfo() != null && !model.getCustomerInfo().getMeterInfo().isEmpty()) {
            printLines.addAll(printer.buildTwoColumnSmallLine("Stan licznika:", model.getCustomerInfo().getMeterInfo()));
        }
        if (model.getCustomerInfo().getCarType() != null && !model.getCustomerInfo().getCarType().isEmpty()) {
            printLines.addAll(printer.buildTwoColumnSmallLine("Typ samochodu:", model.getCustomerInfo().getCarType()));
        }
        if (model.getCustomerInfo().getComment() != null && !model.getCustomerInfo().getComment().isEmpty()) {
            printLines.addAll(printer.buildTwoColumnSmallLine("Uwagi:", model.getCustomerInfo().getComment()));
        }
        printLines.addAll(printer.buildTextLines("------------------------------------------", false, true));
        printLines.addAll(printer.buildTextLines(model.isSourceRetailValueBrutto() ? "Nazwa         Ilość JM * Cena Jedn. Brutto" : "Nazwa          Ilość JM * Cena Jedn. Netto", false, true));
        printLines.addAll(printer.buildTextLines("  Wart.Netto Stawka  Podatek   Wart.Brutto", false, true));
        printLines.addAll(printer.buildTextLines("------------------------------------------", false, true));
        for (PrinterModel.Line line : model.getItems()) {
            // A non-empty dispenser number adds a suffix such as " (D3)" to the product name.
            String posType = !line.getDispenserNo().isEmpty() ? String.format(" (D%s)", line.getDispenserNo()) : "";
            ref = line.getProductName() + posType;
            // A name longer than 21 characters gets its own full row. The quantity row then starts
            // with only the part past the big-line width, or with an empty name column if the name
            // fits on that row.
            if (ref.length() > 21) {
                printLines.addAll(printer.buildSmallLine(ref));
                if (ref.length() > getDefaultWidth()) {
                    ref = ref.substring(getDefaultWidth());
                } else {
                    ref = "";
                }
            }
            // Discounted lines show the base price and a discount row. A positive discount prints
            // Rabat negated; a negative one prints Narzut only when the inherited printMarkup flag
            // is set. The columns are 21 + 6 + 4 + 3 + 8 = 42 characters.
            if (!line.getDiscountValue().isZero() && printLineDiscount) {
                ref = StringUtils.padRight(ref, 21, 21, ' ');
                ref += StringUtils.padLeft(line.getQuantity().formatWithDigits(3), 6, ' ');
                ref += StringUtils.padLeft(line.getUnitName(), 4, ' ');
                ref += " * ";
                ref += StringUtils.padRight(model.isSourceRetailValueBrutto() ? line.getPriceBaseBrutto().format("0.00") : line.getPriceBaseNetto().format("0.00"), 8, 8, ' ');
                printLines.addAll(printer.buildTextLines(ref, false, true));
                if (line.getDiscountValue().isPositive()) {
                    printLines.addAll(printer.buildTwoColumnSmallLine("Rabat:", line.getDiscountValue().negate().format("0.00")));
                } else if (printMarkup) {
                    printLines.addAll(printer.buildTwoColumnSmallLine("Narzut:", line.getDiscountValue().negate().format("0.00")));
                }
            } else {
                ref = StringUtils.padRight(ref, 21, 21, ' ');
                ref += StringUtils.padLeft(line.getQuantity().formatWithDigits(3), 6, ' ');
                ref += StringUtils.padLeft(line.getUnitName(), 4, ' ');
                ref += " * ";
                ref += StringUtils.padRight(model.isSourceRetailValueBrutto() ? line.getPriceBrutto().format("0.00") : line.getPriceNetto().format("0.00"), 8, 8, ' ');
                printLines.addAll(printer.buildTextLines(ref, false, true));
            }
            // Value row: a 2-space indent, net in 11, rate in 4 plus "%", VAT in 8 and gross in
            // 16, again 42 characters.
            ref = "  ";
            ref += StringUtils.padRight(line.getAmountNetto().format("0.00"), 11, 11, ' ');
            ref += StringUtils.padLeft(line.getVatRate(), 4, ' ');
            ref += "%";
            ref += StringUtils.padLeft(line.getVatAmount().format("0.00"), 8, ' ');
            ref += StringUtils.padLeft(line.getAmountBrutto().format("0.00"), 16, ' ');
            printLines.addAll(printer.buildTextLines(ref, false, true));
        }
        printLines.addAll(printer.buildTextLines("------------------------------------------", false, true));
        printLines.addAll(printer.buildTextLines("St.VAT  Wart.Netto   Wart.VAT  Wart.Brutto", false, true));
        printLines.addAll(printer.buildTextLines("------------------------------------------", false, true));
        // One row per VAT rate: name with "%" in 4, then net 12, VAT 13 and gross 13, matching the
        // 42-character rules.
        for (int i = 0; i < model.getVatInfo().length; i++) {
            TaxSummary lineNet = model.getVatInfo()[i];
            ref = "";
            ref += StringUtils.padRight(lineNet.getVatRate().getName() + "%", 4, 4, ' ');
            ref += StringUtils.padLeft(lineNet.getNetto().format("0.00"), 12, ' ');
            ref += StringUtils.padLeft(lineNet.getVat().format("0.00"), 13, ' ');
            ref += StringUtils.padLeft(lineNet.getBrutto().format("0.00"), 13, ' ');
            printLines.addAll(printer.buildTextLines(ref, false, true));
        }
        // The totals row uses the same widths with a blank 4-character rate column.
        ref = "    ";
        ref += StringUtils.padLeft(model.getVatTotalNetto().format("0.00"), 12, ' ');
        ref += StringUtils.padLeft(model.getVatTotalVat().format("0.00"), 13, ' ');
        ref += StringUtils.padLeft(model.getVatTotalBrutto().format("0.00"), 13, ' ');
        printLines.addAll(printer.buildTextLines(ref, false, true));
        printLines.addAll(printer.buildTextLines("------------------------------------------", false, true));
        printLines.addAll(printer.buildTwoColumnLine("Razem:", model.getTotal().format("0.00"), true));
        // The package section appears when either returned or sold amounts are non-zero. Each side
        // lists its rows only when its own amount is non-zero.
        if (!model.getPackagesReturnedAmount().isZero() || !model.getPackagesSoldAmount().isZero()) {
            printLines.addAll(printer.buildSpacer());
            printLines.addAll(printer.buildTextLines("          Opakowania zwrotne              ", false, true));
            printLines.addAll(printer.buildTextLines("------------------------------------------", false, true));
            if (!model.getPackagesReturnedAmount().isZero()) {
                for (PrinterModel.Payment payment : model.getPackagesReturned()) {
                    ref = "Zwrot ";
                    ref += StringUtils.padRight(payment.getProductName(), 16, 16, ' ');
                    // Returned quantities and amounts are negated before formatting.
                    ref += StringUtils.padLeft(payment.getQuantity().negate().format("0"), 4, ' ') + "*";
                    ref += StringUtils.padRight(payment.getPrice().format("0.00"), 7, 7, ' ');
                    ref += StringUtils.padLeft(payment.getAmount().negate().format("0.00"), 8, ' ');
                    printLines.addAll(printer.buildTextLines(ref, false, true));
                }
            }
            if (!model.getPackagesSoldAmount().isZero()) {
                for (PrinterModel.Payment payment : model.getPackagesSold()) {
                    ref = "Sprz. ";
                    ref += StringUtils.padRight(payment.getProductName(), 16, 16, ' ');
                    ref += StringUtils.padLeft(payment.getQuantity().format("0"), 4, ' ') + "*";
                    ref += StringUtils.padRight(payment.getPrice().format("0.00"), 7, 7, ' ');
                    ref += StringUtils.padLeft(payment.getAmount().format("0.00"), 8, ' ');
                    printLines.addAll(printer.buildTextLines(ref, false, true));
                }
            }
            printLines.addAll(printer.buildTwoColumnSmallLine("Razem:", model.getTotalPackages().format("0.00")));
            printLines.addAll(printer.buildTextLines("------------------------------------------", false, true));
        }
        printLines.addAll(printer.buildSpacer());
        printLines.addAll(printer.buildTwoColumnLine("Do zapłaty:", model.getMargin().format("0.00"), true));
        // The split payment note appears only when both its net and its VAT amounts are non-zero.
        if (!model.getTotalNettoSp().isZero() && !model.getTotalVatSp().isZero()) {
            printLines.addAll(printer.buildSmallLine("W tym minimum podzieloną płatnością:"));
            printLines.addAll(printer.buildTwoColumnSmallLine("Netto: " + model.getTotalNettoSp().format("0.00"), "VAT: " + model.getTotalVatSp().format("0.00")));
        }
        printLines.addAll(printer.buildSmallLine("Słownie:"));
        // The amount due is repeated in words by Amounts.toPolishWords, using the same value as
        // the Do zapłaty row.
        printLines.addAll(printer.buildSmallLine(Amounts.toPolishWords(model.getMargin())));
        printLines.addAll(printer.buildSpacer());
        if (!model.getDeposit().isZero()) {
            // A positive deposit value prints as Rabat, a negative one as Narzut, and zero prints
            // nothing.
            printLines.addAll(model.getDeposit().isPositive() ? printer.buildTwoColumnSmallLine("Rabat: ", model.getDeposit().format("0.00")) : printer.buildTwoColumnSmallLine("Narzut: ", model.getDeposit().format("0.00")));
        }
        if (model.getPaymentDate() != null) {
            // A DAY payment type reads "paid on", any other reads "payable by"; both use the same
            // date.
            printLines.addAll(model.getPaymentType().equals(PrinterModel.PeriodType.DAY) ? printer.buildTwoColumnSmallLine("Płatne w dniu:", model.getPaymentDate().format2("dd.MM.yyyy")) : printer.buildTwoColumnSmallLine("Płatne w terminie:", model.getPaymentDate().format2("dd.MM.yyyy")));
        }
        printLines.addAll(printer.buildTwoColumnSmallLine("Zapłacono:", model.getValuePaid().format("0.00")));
        printLines.addAll(printer.buildSmallLine("Forma płatności:"));
        printLines.addAll(printer.buildSmallLine(model.getPaymentMethod()));
        if (model.getCashier() != null && model.getCashier().length() > 0) {
            // The GTU groups row takes its value from model.getCashier().
            printLines.addAll(printer.buildTwoColumnSmallLine("Grupy GTU:", model.getCashier()));
        }
        if (model.getComment() != null && model.getComment().length() > 0) {
            printLines.addAll(printer.buildTwoColumnSmallLine("Komentarz:", model.getComment()));
        }
        printLines.addAll(printer.buildSpacer());
        // The inherited vatInvoiceSignature flag adds the label and two dotted signature fields,
        // one for the issuer and one for the recipient.
        if (vatInvoiceSignature) {
            printLines.addAll(printer.buildTextLines(model.getLabel(), false, true));
            printLines.addAll(printer.buildSpacer());
            printLines.addAll(printer.buildSpacer());
            printLines.addAll(printer.buildTextLines("....................................", false, true));
            printLines.addAll(printer.buildTextLines("imię, nazwisko, podpis osoby", false, true));
            printLines.addAll(printer.buildTextLines("upoważnionej do wystawienia faktury VAT", false, true));
            printLines.addAll(printer.buildSpacer());
            printLines.addAll(printer.buildSpacer());
            printLines.addAll(printer.buildTextLines("....................................", false, true));
            printLines.addAll(printer.buildTextLines("imię, nazwisko, podpis osoby", false, true));
            printLines.addAll(printer.buildTextLines("upoważnionej do odbioru faktury VAT", false, true));
        }
        printLines(printLines);
        return PrinterFactory.createReport();
    }
    /**
     * Text is passed through unchanged. handleItem's comment wrapping relies on this, so the width
     * math counts the raw characters.
     */
    @Override
    protected String encodeText(String text) {
        return text;
    }
    @Override
    public boolean isOnline() {
        return true;
    }

    /**
     * Prints a daily summary with one row per VAT rate showing gross and tax. A null payments
     * array prints nothing at all.
     */
    @Override
    public void printDailyReport(FiscalPrinter.Payment2[] payments, FiscalPrinter.Cashier cashier, String counterNumber) throws PrinterException {
        if (payments != null) {
            List<JSONObject> lines = new ArrayList<>();
            lines.addAll(printer.buildTextLines("RAPORT DOBOWY", true, true));
            lines.addAll(printer.buildSpacer());
            lines.addAll(printer.buildTwoColumnSmallLine("Data:", DateUtils.now().format2("yyyy-MM-dd HH:mm:ss")));
            lines.addAll(printer.buildTwoColumnSmallLine("Kasa:", counterNumber));
            lines.addAll(printer.buildTwoColumnSmallLine("Kasjer:", getCashierName(cashier)));
            lines.addAll(printer.buildSpacer());
            for (FiscalPrinter.Payment2 payment : payments) {
                // Exempt rates print "PTU ZW"; other rates print the value with no decimals, for
                // example "PTU 23%".
                String label = payment.getVatRate().isExempt() ? "PTU ZW" : "PTU " + payment.getVatRate().getValue().formatWithDigits(0) + "%";
                // Gross and tax are right-aligned in two 8-character fields. Example: 123.00 and
                // 23.00 give "  123.00    23.00".
                lines.addAll(printer.buildTwoColumnSmallLine(label, String.format("%8s %8s", payment.getGross().format("0.00"), payment.getTax().format("0.00"))));
            }
            printLines(lines);
        }
    }

    @Override
    public int getStatus() {
        return printer.getBigLineWidth();
    }

    @Override
    public void printTransactionReceipt(PaymentTerminal.TransactionData data, boolean ignoreFlags) {
    }


    /**
     * Ready only while a receipt or invoice is open.
     */
    @Override
    public boolean isReady() {
        return this.currentTransaction != null;
    }
    @Override
    public void printTotalCash() {
    }

    /**
     * Prints each block as one small row, then an optional bold centered signature.
     */
    @Override
    public void printPlainText(String[] blocks, String signature) throws PrinterException {
        List<JSONObject> lines = new ArrayList<>();
        for (String line : blocks) {
            lines.addAll(printer.buildSmallLine(line));
        }
        if (signature != null && !signature.isEmpty()) {
            lines.addAll(printer.buildTextLines(signature, true, true));
        }
        printLines(lines);
    }

    /**
     * Prints a deposit slip through the shared payment layout with deposit set to true.
     */
    @Override
    public void printPaymentWithMethods(FiscalPrinter.Cashier cashier, String counterNumber, String funds, String reference, FiscalPrinter.Payment[] payments) throws PrinterException {
        printPaymentReceipt(true, cashier, counterNumber, funds, reference, payments);
    }
    /**
     * Voids a line through addItemLine with no descriptions and an empty code. The receipt total,
     * per-VAT table and discount total are reduced.
     */
    @Override
    public void stornoRecItem(FiscalPrinter.Receipt rcpt, String name, String format, FiscalPrinter.VatRate vatRate, Decimal quantity, Decimal price, FiscalPrinter.Discount discount) {
        addItemLine(rcpt, name, format, vatRate, quantity, price, discount, new String[]{}, "", true, true);
    }

    @Override
    public void printSummary(PaymentTerminal.TransactionData data, boolean ignoreFlags) {
    }

    /**
     * Prints a settlement document whose layout depends on mode. Mode 0 is a full table with VAT
     * and packages. Modes 1 and 3 list name and quantity only. Any other mode prints just the
     * frame, unit text and signature dots. The errors argument is not read.
     */
    @Override
    public void print(PrinterModel model, FiscalPrinter.SaleItem[] errors, String orderNumber, int mode) throws PrinterException {
        try {
            List<JSONObject> lines = new ArrayList<>();
            lines.addAll(printer.buildTextLines(orderNumber, true, true));
            lines.addAll(printer.buildTwoColumnSmallLine("Numer dokumentu: ", model.getDocumentNumber()));
            if (model.getDocumentDate() != null) {
                lines.addAll(printer.buildTwoColumnSmallLine("Data wystawienia: ", model.getDocumentDate().format2("dd-MM-yyyy")));
            }
            lines.addAll(printer.buildTextLines("------------------------------------------", false, true));
            // Column headers follow the mode; other modes get no header rows.
            if (mode == 0) {
                lines.addAll(printer.buildTextLines("Nazwa        Ilość*Cena  Jedn.   Brutto   ", false, true));
                lines.addAll(printer.buildTextLines(" Wart.Netto  Stawka  Podatek  Wart.Brutto ", false, true));
            } else if (mode == 1 || mode == 3) {
                lines.addAll(printer.buildTextLines("Nazwa                             Ilość   ", false, true));
            }
            lines.addAll(printer.buildTextLines("------------------------------------------", false, true));
            for (PrinterModel.Line line : model.getItems()) {
                if (mode == 0) {
                    String lineTemp = "";
                    if (!line.getDiscountValue().isZero() && printLineDiscount) {
                        lineTemp += "";
                        lineTemp += " ";
                        lineTemp += line.getQuantity().format("0.000");
                        lineTemp += "*";
                        lineTemp += line.getPriceBaseBrutto().format("0.00");
                        // The product name is padded to the big-line width minus the "
                        // quantity*price" suffix, so the suffix ends at the right margin.
                        lineTemp = StringUtils.padRight(line.getProductName(),  getDefaultWidth()-lineTemp.length(),  getDefaultWidth()-lineTemp.length(), ' ') + lineTemp;
                        lines.addAll(printer.buildSmallLine(lineTemp));
                        lines.addAll(line.getDiscountValue().isPositive() ? printer.buildSmallLine(StringUtils.padRight("Rabat:", 30, 30, ' ') + StringUtils.padRight(line.getDiscountValue().negate().format("0.00"), 12, 12, ' ')) : printer.buildSmallLine(StringUtils.padRight("Narzut:", 30, 30, ' ') + StringUtils.padRight(line.getDiscountValue().negate().format("0.00"), 12, 12, ' ')));
                    } else {
                        lineTemp += "";
                        lineTemp += " ";
                        lineTemp += line.getQuantity().format("0.000");
                        lineTemp += "*";
                        lineTemp += line.getPriceBrutto().format("0.00");
                        lineTemp = StringUtils.padRight(line.getProductName(),  getDefaultWidth()-lineTemp.length(),  getDefaultWidth()-lineTemp.length(), ' ') + lineTemp;
                        lines.addAll(printer.buildSmallLine(lineTemp));
                    }
                    // Value row: 3 spaces, net 10, rate plus "%" in 5, VAT 10 and gross 14, for 42
                    // characters.
                    lineTemp = "";
                    lineTemp += "   ";
                    lineTemp += StringUtils.padRight(line.getAmountNetto().format("0.00"), 10, 10, ' ');
                    lineTemp += StringUtils.padLeft(line.getVatRate() + "%", 5, ' ');
                    lineTemp += StringUtils.padLeft(line.getVatAmount().format("0.00"), 10, ' ');
                    lineTemp += StringUtils.padLeft(line.getAmountBrutto().format("0.00"), 14, ' ');
                    lines.addAll(printer.buildSmallLine(lineTemp));
                } else if (mode == 1 || mode == 3) {
                    lines.addAll(printer.buildTwoColumnSmallLine(line.getProductName(), line.getQuantity().format("0.000")));
                }
            }
            if (mode == 0) {
                lines.addAll(printer.buildTextLines("------------------------------------------", false, true));
                lines.addAll(printer.buildSmallLine("St.VAT  Wart.Netto  Wart.VAT  Wart.Brutto "));
                lines.addAll(printer.buildTextLines("------------------------------------------", false, true));
                // VAT rows are 5 + 12 + 12 + 13 = 42 characters; the totals row below uses 4 + 13
                // + 12 + 13.
                for (int i = 0; i < model.getVatInfo().length; i++) {
                    String lineTemp = "";
                    TaxSummary lineNet = model.getVatInfo()[i];
                    lineTemp += StringUtils.padRight(lineNet.getVatRate().getName() + "%", 5, 5, ' ');
                    lineTemp += StringUtils.padLeft(lineNet.getNetto().format("0.00"), 12, ' ');
                    lineTemp += StringUtils.padLeft(lineNet.getVat().format("0.00"), 12, ' ');
                    lineTemp += StringUtils.padLeft(lineNet.getBrutto().format("0.00"), 13, ' ');
                    lines.addAll(printer.buildSmallLine(lineTemp));
                }
                lines.addAll(printer.buildTextLines("------------------------------------------", false, true));
                String lineTemp = "";
                lineTemp += "    ";
                lineTemp += StringUtils.padLeft(model.getVatTotalNetto().format("0.00"), 13, ' ');
                lineTemp += StringUtils.padLeft(model.getVatTotalVat().format("0.00"), 12, ' ');
                lineTemp += StringUtils.padLeft(model.getVatTotalBrutto().format("0.00"), 13, ' ');
                lines.addAll(printer.buildSmallLine(lineTemp));
                lines.addAll(printer.buildTextLines("------------------------------------------", false, true));
                lines.addAll(printer.buildTwoColumnLine("Suma: ", model.getTotal().format("0.00"), true));
                if (!model.getPackagesReturnedAmount().isZero() || !model.getPackagesSoldAmount().isZero()) {
                    lines.addAll(printer.buildSpacer());
                    lines.addAll(printer.buildTextLines("Opakowania zwrotne", false, true));
                    lines.addAll(printer.buildTextLines("------------------------------------------", false, true));
                    if (!model.getPackagesReturnedAmount().isZero()) {
                        for (PrinterModel.Payment payment : model.getPackagesReturned()) {
                            lineTemp = "Zwrot ";
                            lineTemp += StringUtils.padRight(payment.getProductName(), 14, 14, ' ');
                            lineTemp += StringUtils.padLeft(payment.getQuantity().negate().format("0"), 5, ' ') + "*";
                            lineTemp += StringUtils.padRight(payment.getPrice().format("0.00"), 8, 8, ' ');
                            lineTemp += StringUtils.padLeft(payment.getAmount().negate().format("0.00"), 8, ' ');
                            lines.addAll(printer.buildSmallLine(lineTemp));
                        }
                    }
                    if (!model.getPackagesSoldAmount().isZero()) {
                        for (PrinterModel.Payment payment : model.getPackagesSold()) {
                            lineTemp = "Sprz. ";
                            lineTemp += StringUtils.padRight(payment.getProductName(), 14, 14, ' ');
                            lineTemp += StringUtils.padLeft(payment.getQuantity().format("0"), 5, ' ') + "*";
                            lineTemp += StringUtils.padRight(payment.getPrice().format("0.00"), 8, 8, ' ');
                            lineTemp += StringUtils.padLeft(payment.getAmount().format("0.00"), 8, ' ');
                            lines.addAll(printer.buildSmallLine(lineTemp));
                        }
                    }
                    lines.addAll(printer.buildTwoColumnSmallLine("Suma: ", model.getTotalPackages().format("0.00")));
                    lines.addAll(printer.buildTextLines("------------------------------------------", false, true));
                }
            } else if (mode == 1 || mode == 3) {
                lines.addAll(printer.buildTextLines("------------------------------------------", false, true));
            }
            // The unit text must be non-null here, since isEmpty is called on it directly.
            if (!model.getUnit().isEmpty()) {
                lines.addAll(printer.buildSpacer());
                lines.addAll(printer.buildTextLines(model.getUnit(), false, true));
            }
            lines.addAll(printer.buildSpacer());
            lines.addAll(printer.buildSpacer());
            lines.addAll(printer.buildSpacer());
            lines.addAll(printer.buildTextLines("..................................", false, true));
            // Mode 1 is captioned for the train manager's signature, and modes 0 and 3 for the
            // employee's signature. Other modes leave the dotted line without a caption.
            if (mode == 1) {
                lines.addAll(printer.buildTextLines("Podpis Kierownika Pociągu", false, true));
            }
            if (mode == 0 || mode == 3) {
                lines.addAll(printer.buildTextLines("Podpis pracownika", false, true));
            }
            printLines(lines);
        } catch (PrinterException ex) {
            throw new PrinterException("Błąd podczas wydruku potwierdzenia", ex);
        }
    }

    /**
     * Removes a package entry from the register chosen by the quantity's sign.
     */
    @Override
    public void stornoRecPackage(FiscalPrinter.Receipt rcpt, String name, Decimal quantity, Decimal price) {
        updateCounter(rcpt, name, quantity, price, true);
    }

    @Override
    public boolean isDepositAsOnlyItemAllowed() {
        return true;
    }
    /**
     * Adds a package entry; the discount argument is not applied to packages.
     */
    @Override
    public void printRecPackage(FiscalPrinter.Receipt rcpt, String name, Decimal quantity, Decimal price, FiscalPrinter.Discount discount) {
        updateCounter(rcpt, name, quantity, price, false);
    }
    /**
     * Same as finishReceipt with the returned report discarded.
     */
    @Override
    public void endReceipt(FiscalPrinter.Receipt document, Decimal settlement, FiscalPrinter.Discount discount, FiscalPrinter.SaleItem[] payments, FiscalPrinter.AdditionalInfo[] infos) throws PrinterException {
        finishReceipt(document, settlement, discount, payments, infos);
    }
    /**
     * Completes the open document. It appends the package totals, amount due, payments, extra
     * info, granted discounts, system number and footer to the buffer, prints it all, then clears
     * the buffer and closes the state.
     */
    @Override
    public FiscalPrinter.PrintResult finishReceipt(FiscalPrinter.Receipt document, Decimal settlement, FiscalPrinter.Discount discount, FiscalPrinter.SaleItem[] payments, FiscalPrinter.AdditionalInfo[] infos) throws PrinterException {
        ReceiptState state = (ReceiptState)currentTransaction;
        lines.addAll(buildTotalsLines());
        // Amount due is the settlement plus sold packages minus returned packages. Example: 20.00
        // plus 1.50 sold minus 0.50 returned gives 21.00.
        Decimal balance = settlement.add2(state.packsSold.total()).subtract(state.packsReturned.total());
        lines.addAll(printer.buildTwoColumnLine("DO ZAPŁATY:", balance.format("0.00"), true));
        lines.addAll(buildPaymentLines(payments));
        lines.addAll(buildExtraLines(infos));
        if (!state.discountTotal.isZero()) {
            lines.addAll(printer.buildTwoColumnSmallLine("Udzielono rabatów:", state.discountTotal.format("0.00")));
        }
        // Shows the number given to beginTransaction or beginReceipt.
        lines.addAll(printer.buildTwoColumnSmallLine("Nr sys.:", state.documentNumber));
        lines.addAll(buildFooterLines());
        // If printing throws, the clear and reset below are skipped. The buffer and open state
        // then remain for a later cancelReceipt or the next begin call.
        printLines(lines);
        lines.clear();
        currentTransaction = null;
        return PrinterFactory.createReport();
    }
    /**
     * With a document open, prints everything buffered so far followed by ANULOWANO. With none
     * open, nothing is printed. After a successful call no document is open.
     */
    @Override
    public void cancelReceipt() throws PrinterException {
        if (currentTransaction != null ){
            lines.addAll(printer.buildTextLines("ANULOWANO", true, true));
            printLines(lines);
            lines.clear();
        }
        currentTransaction = null;
    }
    /**
     * Prints an order number ticket with date, cashier, optional table, the number, and the number
     * again drawn large.
     */
    @Override
    public void notifyItemChanged(int itemNumber, String counterNumber, String groupNumber) throws OrderException {
        try {
            List<JSONObject> lines = new ArrayList<>();
            lines.addAll(printer.buildTextLines("NUMER ZAMÓWIENIA", true, true));
            lines.addAll(printer.buildSpacer());
            lines.addAll(printer.buildTwoColumnSmallLine("Data:", DateUtils.now().format2("dd.MM.yyyy HH:mm")));
            // The Kasjer row is filled from counterNumber.
            lines.addAll(printer.buildTwoColumnSmallLine("Kasjer:", counterNumber));
            if (groupNumber != null && groupNumber.length() > 0) {
                lines.addAll(printer.buildTwoColumnSmallLine("Numer stolika:", groupNumber));
            }
            String index = Integer.toString(itemNumber);
            // With the inherited orderNumberLimit flag only the last two digits are shown.
            // Example: 1234 prints "34", and 7 stays "7".
            if (orderNumberLimit) {
                index = index.substring(index.length() > 2 ? index.length() - 2 : 0);
            }
            lines.addAll(printer.buildTwoColumnSmallLine("Numer zamówienia:", index));
            lines.addAll(printer.buildSpacer());
            // The big-digit rendering gets the same limit (2 digits, or -1 for no limit) and a
            // height of 7 rows; each row is printed centered.
            String[] content = StringUtils.bigNumberLines(itemNumber, orderNumberLimit ? 2 : -1, 7);
            for (int i = 0; i < content.length; i++) {
                lines.addAll(printer.buildTextLines(content[i], false, true));
            }
            printLines(lines);
        } catch (PrinterException ex) {
            throw new OrderException("Błąd podczas wydruku potwierdzenia", ex);
        }
    }

    /**
     * Running state of one open receipt or invoice. It is created by startReceipt or beginReceipt
     * and dropped by printClosingReceipt or cancelReceipt. addItemLine and updateCounter cast
     * currentTransaction to this type, so they need an open document.
     */
    // Members of the printer API this driver had no counterpart for (as FiscalPrinterEscPosPrinter):
    // the built-in printer has no drawer, no sub-total and no cash-status printout.
    @Override
    public boolean isReceiptOpen() {
        return currentTransaction != null;
    }

    @Override
    public boolean isDepositReturnedInFirstLineAllowed() {
        return true;
    }

    @Override
    public void openDrawer() {
    }

    @Override
    public void printSubTotal() {
    }

    @Override
    public void printCashStatus(FiscalPrinter.CashStatusReport report) {
    }

    /**
     * Per-document totals kept while a receipt or invoice is open. total and discountTotal are the
     * running item and discount sums, the two registers hold packages, and discountTable keeps
     * gross sums per VAT rate.
     */
    protected class ReceiptState implements FiscalPrinter.Receipt {
        protected Decimal total;
        /**
         * The chained assignment starts both sums at zero.
         */
        protected Decimal discountTotal = total = Amounts.ZERO;
        /**
         * Registers are inner-class instances bound to the enclosing printer, created fresh for
         * each document.
         */
        protected AbstractFiscalPrinter.ItemRegister packsSold = ReceiptPrinter.this.new ItemRegister();
        protected AbstractFiscalPrinter.ItemRegister packsReturned = ReceiptPrinter.this.new ItemRegister();
        protected VatTotals discountTable = new VatTotals();
        protected final FiscalPrinter.Cashier cashier;
        protected final String counterNumber;
        protected final String documentNumber;

        protected ReceiptState(FiscalPrinter.Cashier cashier, String counterNumber, String documentNumber) {
            this.cashier = cashier;
            this.counterNumber = counterNumber;
            this.documentNumber = documentNumber;
            // Both registers are switched to non-merging mode before any entry is added.
            packsSold.setMergeSame(false);
            packsReturned.setMergeSame(false);
        }
    }

    // Gross, VAT and net sums kept per VAT rate.
    private class VatTotals {
        /**
         * Unsorted list with one entry per distinct rate. Entry is Comparable, but this list is
         * not sorted anywhere in this class.
         */
        private List<Entry> entries = new ArrayList<>();

        /**
         * Finds the entry for the rate by scanning every entry, then adds to or subtracts from its
         * gross and recalculates VAT and net.
         */
        private void update(FiscalPrinter.VatRate vatRate, Decimal value, boolean add) {
            Entry found = null;
            for (Entry entry : entries) {
                // All exempt rates share one entry. Non-exempt rates match when compareTo reports
                // equality, so 23 and 23.00 fall in the same entry.
                if (vatRate.isExempt() && entry.vatRate.isExempt()) {
                    found = entry;
                }
                if (!vatRate.isExempt() && !entry.vatRate.isExempt() && vatRate.getValue().compareTo(entry.vatRate.getValue()) == 0) {
                    found = entry;
                }
            }
            // An unseen rate gets a new entry even on subtract, which leaves that entry with a
            // negative gross.
            if (found == null) {
                found = new Entry(vatRate);
                entries.add(found);
            }
            if (add) {
                found.add(value);
            } else {
                found.subtract(value);
            }
        }

        public void add(FiscalPrinter.VatRate vatRate, Decimal value) {
            update(vatRate, value, true);
        }

        public void subtract(FiscalPrinter.VatRate vatRate, Decimal value) {
            update(vatRate, value, false);
        }

        /**
         * Running gross for one rate, with VAT and net derived from it after every change.
         */
        private class Entry implements Comparable<Entry> {
            private Decimal gross;
            private Decimal vat;
            private Decimal net;
            /**
             * Rate calculator that turns a gross amount into net; it is set up from the rate's
             * value and exempt flag.
             */
            private app.catalog.VatRate calculator;
            private FiscalPrinter.VatRate vatRate;

            /**
             * Starts gross, VAT and net at zero. The calculator is set up from the rate before any
             * amount is added.
             */
            public Entry(FiscalPrinter.VatRate vatRate) {
                Decimal zero = Amounts.ZERO;
                gross = zero;
                vat = zero;
                net = zero;
                calculator = new app.catalog.VatRate(zero);
                this.vatRate = vatRate;
                calculator.setValue(vatRate.getValue());
                calculator.setExempt(this.vatRate.isExempt());
            }

            /**
             * VAT is gross minus net-from-gross, rounded half up to two places, and net is gross
             * minus that VAT, so net plus VAT always equals gross. Example: if the calculator
             * gives 100.00 for a gross of 123.00, VAT is 23.00 and net 100.00.
             */
            private void recalculate() {
                Decimal value = vat = gross.subtract(calculator.netFromGross(gross)).roundHalfUp(2);
                net = gross.subtract(value);
            }

            public void add(Decimal value) {
                gross = gross.add2(value);
                recalculate();
            }

            /**
             * Orders non-exempt rates by value in descending order and places exempt last.
             * Example: 23, 8 and exempt sort as 23, 8, exempt.
             */
            @Override
            public int compareTo(Entry other) {
                if (vatRate.isExempt() && other.vatRate.isExempt()) {
                    return 0;
                }
                if (vatRate.isExempt()) {
                    return 1;
                }
                if (other.vatRate.isExempt()) {
                    return -1;
                }
                // The operands are swapped, so a higher rate sorts before a lower one.
                return other.vatRate.getValue().compareTo(vatRate.getValue());
            }

            public void subtract(Decimal value) {
                gross = gross.subtract(value);
                recalculate();
            }
        }
    }

}

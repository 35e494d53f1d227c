package fiscal.printer2;

import app.info.CardIssueException;
import app.info.Quad;
import app.report.PrefStore;
import app.rules.OrderType;
import app.tlv.DailyReport;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import comm.CommPort;
import coupon.Coupon;
import coupon.CouponException;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import fiscal3.OperationNames;
import io.printer.connection.AppLogger;
import item.TransportOrder;
import item.ItemProcessingException;
import item.Item;
import item.KitchenOrderException;
import item.OrderException;
import tax.TaxSummary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Combo printer variant that reads two coupon-printing switches once at construction and overrides
 * the FiscalPrinter3 hooks for each printout below. Layouts use getLineWidth() or a literal 38 for
 * the width, except printReport, which works in 34 columns on form 17.
 */
class FiscalPrinterCombo extends FiscalPrinter3
{
    /**
     * When true, applyCoupon opens the coupon form through beginFormWithHeader with a fixed
     * heading and leaves out the amount block. It is read from the CouponPrintSpecialMode
     * preference and defaults to false.
     */
    protected final boolean couponSpecialMode;
    /**
     * When true, applyCoupon sends the coupon number as the bc parameter of ftrcfg before any
     * coupon content. It is read from CouponPrintBarcode and defaults to true.
     */
    protected final boolean couponBarcode;

    /**
     * Both switches are final and read from prefs only here, so a changed preference affects only
     * a newly created printer object. prefs, settings, logger and port are handed to
     * FiscalPrinter3 first.
     */
    FiscalPrinterCombo(PrefStore prefs, PrefStore settings, AppLogger logger, CommPort port)
    {
        super(prefs, settings, logger, port);
        this.couponSpecialMode = prefs.readBooleanOr("CouponPrintSpecialMode", false);
        this.couponBarcode = prefs.readBooleanOr("CouponPrintBarcode", true);
    }

    /**
     * Emits a spacing command in form 200 with place 0. formPayment, applyCoupon and handleItem
     * use it as a vertical gap between blocks.
     */
    private void emptyLine() throws PrinterException
    {
        printFormCommand(200, 0);
    }

    /**
     * Sends one formline command whose s1 text is all texts joined by newlines, with each empty
     * string replaced by one space so that it still takes up a line. For example, texts ("",
     * "12.00 %") give a single space, a newline, then 12.00 %. With no texts, only the fn and fl
     * parameters are sent.
     */
    private void formLine(int number, int width, String... texts) throws PrinterException
    {
        StringBuilder builder = new StringBuilder();
        for (String text : texts)
        {
            if (text.length() == 0)
                text = " ";
            builder.append(text);
            builder.append("\n");
        }
        // Removes the newline appended after the last text. When texts is empty the builder is
        // empty and this check is false.
        if (builder.toString().endsWith("\n"))
            builder.deleteCharAt(builder.length()-1);
        FiscalPrinter3.Param s1 = new FiscalPrinter3.Param("s1", builder.toString());
        FiscalPrinter3.Param param = new FiscalPrinter3.Param("fn", number);
        FiscalPrinter3.Param param2 = new FiscalPrinter3.Param("fl", width);
        FiscalPrinter3.Param sw = new FiscalPrinter3.Param("sw", "1");
        FiscalPrinter3.Param sh = new FiscalPrinter3.Param("sh", "1");
        // Without texts, the s1, sw and sh parameters are left out entirely rather than sent
        // empty.
        if (texts.length == 0)
            sendCommand(new FiscalPrinter3.Command("formline", param, param2));
        else
            sendCommand(new FiscalPrinter3.Command("formline", s1, param, param2, sw, sh));
    }

    /**
     * Sets (print true) or resets (print false) the header and footer image slots around a coupon,
     * using the imgHeader and imgFooter ids with 0 as the fallback from valueOrDefault. When both
     * ids are 0 nothing is sent in either mode, so the reset is skipped too.
     */
    private void printLogos(boolean print) throws PrinterException
    {
        int idTop = StringUtils.valueOrDefault(imgHeader, 0);
        int idBottom = StringUtils.valueOrDefault(imgFooter, 0);
        if (idTop == 0 && idBottom == 0) return;
        // In print mode each slot is set only when its own id is non-zero. A header id of 3 with a
        // footer id of 0 sends only imgheaderset with no=3.
        if (print)
        {
            if (idTop != 0)
            {
                FiscalPrinter3.Param param = new FiscalPrinter3.Param("no", idTop);
                sendCommand(new FiscalPrinter3.Command("imgheaderset", param));
            }
            if (idBottom == 0) return;
            FiscalPrinter3.Param param = new FiscalPrinter3.Param("no", idBottom);
            sendCommand(new FiscalPrinter3.Command("imgfooterset", param));
        }
        else
        {
            // The reset writes no=0 to both slots, whichever of them was set before.
            FiscalPrinter3.Param param = new FiscalPrinter3.Param("no", 0);
            sendCommand(new FiscalPrinter3.Command("imgheaderset", param));
            sendCommand(new FiscalPrinter3.Command("imgfooterset", param));
        }
    }

    /**
     * Shared layout for the cash movement slips. deposit true serves printPaymentWithMethods
     * (place 82, Wpłata: label) and false serves printSale (place 81, Wypłata: label). Each
     * Payment gets one line with its value and a three-character currency code, right-aligned in
     * 29 columns, followed by the wrapped comment and a closing block.
     */
    private void formPayment(boolean deposit, FiscalPrinter.Cashier cashier, String header, String description, String comment,
                             FiscalPrinter.Payment[] amounts) throws PrinterException
    {
        int place = deposit ? 82 : 81;
        try
        {
            beginForm(200, place);
            emptyLine();
            printFormText(200, 0, header);
            // The cashier name is right-aligned in 29 columns after the label, so it lines up with
            // the amount column printed below.
            printFormText(200, 709, encodeText("Kasjer:"), encodeText(StringUtils.padLeft(cashier.getName(), 29, ' ')));
            for (FiscalPrinter.Payment amount : amounts)
            {
                // fitWidth with both limits set to 3 fixes the code field at three characters. For
                // example, amount 12.5 with code PLN prints as 12.50 PLN, right-aligned in 29
                // columns.
                String currency = StringUtils.fitWidth(amount.getCode(), 3, 3, ' ');
                printFormText(200, 709, encodeText(deposit ? "Wpłata: " : "Wypłata:"), StringUtils.padLeft(amount.getValue().format("0.00") + " " + currency, 29, ' '));
            }
            // The comment is wrapped at 29 columns. Only the first wrapped line carries the
            // Komentarz: label; the rest get an empty label so they align under it. When wrapText
            // returns no lines, neither label nor text is printed.
            String[] signLines = StringUtils.wrapText(comment, 29);
            if (signLines.length > 0)
            {
                for (int i = 0; i < signLines.length; i++)
                    printFormText(200, 709, i == 0 ? encodeText("Komentarz:") : "",
                            encodeText(signLines[i]));
            }
            // The closing block calls printFormText with no text arguments for places 439, 440 and
            // 441, with two spacing lines between the first two.
            emptyLine();
            printFormText(200, 439);
            emptyLine();
            emptyLine();
            printFormText(200, 440);
            printFormText(200, 441);
        }
        finally
        {
            // endForm runs even if a line fails, and the exception still reaches the caller
            // afterwards.
            endForm(200);
        }
    }

    /**
     * Prints the shift and cash report from a ReceiptInfo in 38 columns, using MessageBundle
     * texts. The sections come in this order: title, optional shift details, cash settlement for
     * the first voided payment entry, per-payment balances, cash turnover with cash-in and
     * cash-out breakdowns, and the sales summary. A PrinterException is rewrapped with a localized
     * message, and endForm runs in all cases.
     */
    @Override
    public void printCashierReport(ReceiptInfo report) throws PrinterException
    {
        // cash stays zero unless a voided payment entry exists. It feeds both the cash-from-sales
        // line and the final balance line.
        Decimal cash = Amounts.ZERO;
        // Only an English default locale switches the operation names below to English; any other
        // language uses the Polish names.
        boolean eng = Locale.getDefault().getLanguage().equals("en");
        try
        {
            String currency;
            boolean polish = !eng;
            beginForm(200, 84);
            // isCancelled picks the title: true selects the RAPORT_KASJERA text and false the
            // STAN_KASY text. The same flag picks the closed or open shift status below.
            if (report.isCancelled())
                printFormText(200, 711, StringUtils.centerText(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.RAPORT_KASJERA")), 38, ' '));
            else
                printFormText(200, 711, StringUtils.centerText(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.STAN_KASY")), 38, ' '));
            // A discount count of -1 hides the whole shift block. Any other value, including 0,
            // prints the block with that value as the shift number.
            if (report.getDiscountCount() != -1)
            {
                printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Status_zmiany"), encodeText(
                        !report.isCancelled() ? MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.otwarta") : MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.zamknieta")), 38));
                printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiana_nr"), String.valueOf(report.getDiscountCount()), 38));
                printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kasjer"), report.getCashierName(), 38));
                printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiane_rozpoczeto"), report.getSaleDate().format2("yyyy-MM-dd HH:mm:ss"), 38));
                // The shift end line appears only when an invoice date is set, so an open shift
                // shows its start without an end.
                if (report.getInvoiceDate() != null)
                    printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiane_zakonczono"), report.getInvoiceDate().format2("yyyy-MM-dd HH:mm:ss"), 38));
                printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Czas_trwania"), report.getCustomerName(), 38));
                printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Transakcji_godz"), report.getRefundTotal().format("0.00"), 38));
                printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Utarg_godz"), report.getVatTotal().format("0.00"), 38));
                printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Pozycji_godz"), report.getSurchargeTotal().format("0.00"), 38));
                printFormText(200, 711, "");
            }
            // currency stays empty when no voided payment entry exists. The turnover heading and
            // the balance label then carry no currency code.
            currency = "";
            // Only the first voided entry is used here: its text becomes the currency, its unit
            // price becomes cash, and the loop stops after it.
            for (ReceiptInfo.ReceiptItem item : report.getPayments())
            {
                if (item.isVoided())
                {
                    Decimal declaredAmount = Amounts.ZERO;
                    currency = item.getText();
                    cash = item.getUnitPrice();
                    // Scans every group from getItems. The last one with id 2 sets the declared
                    // amount, and zero is kept when no group has that id.
                    for (FiscalPrinter.Group operation : report.getItems())
                    {
                        if (operation.getId() == 2)
                        {
                            declaredAmount = operation.getValue();
                        }
                    }
                    // Settlement lines print only for invoice reports. The expected amount is unit
                    // price plus declared: 5.00 and 100.00 give 105.00. A positive unit price is
                    // shown as its absolute value under the Manko text, and zero or negative under
                    // Superata, so -3.00 prints 3.00 under Superata.
                    if (report.isInvoice())
                    {
                        printFormText(200, 711, StringUtils.centerText(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Rozliczenie_gotowki") + item.getText()), 38, ' '));
                        printFormText(200, 711, StringUtils.centerText(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.na_zamkniecie_zmiany")), 38, ' '));
                        printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Winno_byc"), item.getUnitPrice().add(declaredAmount).format("0.00"), 38));
                        printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zadeklarowano"), declaredAmount.format("0.00"), 38));
                        if (item.getUnitPrice().isPositive())
                            printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Manko"), item.getUnitPrice().abs().format("0.00"), 38));
                        else
                            printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Superata"), item.getUnitPrice().abs().format("0.00"), 38));
                        printFormText(200, 711, "");
                    }
                    break;
                }
            }
            // The balance heading is followed by one line for the first voided entry (with the
            // saldo suffix), then one line per non-voided entry. Each line shows the entry's code
            // and unit price.
            printFormText(200, 711, StringUtils.centerText(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Stan_srodkow_w_kasie")), 38, ' '));
            for (ReceiptInfo.ReceiptItem item : report.getPayments())
            {
                if (item.isVoided())
                {
                    printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka") + item.getText() + " " +
                            MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.saldo") + ":", Integer.toString(item.getCode()), item.getUnitPrice().format("0.00"), 38));
                    break;
                }
            }
            for (ReceiptInfo.ReceiptItem item : report.getPayments())
            {
                if (!item.isVoided())
                {
                    printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka") + item.getText() + ":", Integer.toString(item.getCode()), item.getUnitPrice().format("0.00"), 38));
                }
            }
            // Payment-type totals are printed for every voided entry, not only the first. Each
            // line pairs a count getter with an amount getter of the same entry, in a fixed order.
            for (ReceiptInfo.ReceiptItem item : report.getPayments())
            {
                if (item.isVoided())
                {
                    printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Karty_platnicze"), Integer.toString(item.getItemType()), item.getGrossValue().format("0.00"), 38));
                    printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Karty_kredytowe"), Integer.toString(item.getVatRate()), item.getNetValue().format("0.00"), 38));
                    printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony"), Integer.toString(item.getLength()), item.getAmount().format("0.00"), 38));
                    printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony_drs_platnosci"), Integer.toString(item.getDiscount()), item.getDrsVoucherTotal().format("0.00"), 38));
                    printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Przelewy"), Integer.toString(item.getFlags()), item.getTaxValue().format("0.00"), 38));
                    printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Czeki"), Integer.toString(item.getSurcharge()), item.getQuantity().format("0.00"), 38));
                    printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Inne_platnosci"), Integer.toString(item.getPosition()), item.getTotal().format("0.00"), 38));
                }
            }
            printFormText(200, 711, "");
            printFormText(200, 711, StringUtils.centerText(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Obrot_gotowki") + " " + currency), 38, ' '));
            // Cash from sales is cash minus (tip total minus card total): 500.00, 100.00 and 30.00
            // give 500.00 - 70.00 = 430.00. Tip total is then printed as the cash-in figure and
            // card total as the cash-out figure.
            printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka_ze_sprzedazy"), cash.subtract(report.getTipTotal().subtract(report.getCardTotal())).format("0.00"), 38));
            printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wplaty"), report.getTipTotal().format("0.00"), 38));
            // Each service group becomes an indented cash-in breakdown line, named by
            // OperationNames in Polish or English according to the locale.
            for (FiscalPrinter.Group operation : report.getServices())
                printFormText(200, 711, padRightText(" - " + (polish ? OperationNames.getOperationNamePl(operation.getId()) : OperationNames.getOperationName(operation.getId())),
                        operation.getValue().format("0.00"), 38));
            printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wyplaty"), report.getCardTotal().format("0.00"), 38));
            // getItems supplies the cash-out breakdown. It is the same list scanned earlier for
            // the id 2 declared amount.
            for (FiscalPrinter.Group operation : report.getItems())
                printFormText(200, 711, padRightText(" - " + (polish ? OperationNames.getOperationNamePl(operation.getId()) : OperationNames.getOperationName(operation.getId())),
                        operation.getValue().format("0.00"), 38));
            // The balance label is a format string from MessageBundle that receives the currency
            // code, which may be empty.
            printFormText(200, 711, padRightText(String.format(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka_saldo"), currency), cash.format("0.00"), 38));
            printFormText(200, 711, "");
            printFormText(200, 711, StringUtils.centerText(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Podsumowanie_sprzedazy")), 38, ' '));
            // The receipts-and-invoices value is advance total - net total - tax total + paid
            // total + deposit total. With 1000, 50, 20, 30 and 10 it prints 970.00.
            printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Paragony_i_faktury"), String.valueOf(report.getReceiptNumber()),
                    report.getAdvanceTotal().subtract(report.getNetTotal()).subtract(report.getTaxTotal()).add(report.getPaidTotal()).add(report.getDepositTotal()).format("0.00"), 38));
            // The item-line count is tax rate count minus VAT rate count minus line total count,
            // printed with an empty amount column.
            printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Pozycje_towarowe"), String.valueOf(report.getTaxRateCount() - report.getVatRateCount() - report.getLineTotalCount()), "", 38));
            printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Anulowane_paragony"), String.valueOf(report.getPaymentCount()), report.getGrossTotal().format("0.00"), 38));
            printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Stornowanye_pozycje"), String.valueOf(report.getPointsCount()), report.getVoidTotal().format("0.00"), 38));
            // The bon total is built into the label through formatWithDigits(2) with a % sign, and
            // the rebate total follows as the value.
            printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Rabaty_suma") + report.getBonTotal().formatWithDigits(2) + "%:", report.getRebateTotal().format("0.00"), 38));
            printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.kwotowe"), report.getCheckTotal().format("0.00"), 38));
            printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.procentowe"), report.getDiscountTotal().format("0.00"), 38));
            printFormText(200, 711, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Transakcje_z_rabatem") + report.getCouponTotal().formatWithDigits(2) + "%:", report.getChangeTotal().format("0.00"), 38));
            // The packaging balance is the difference of the two lines below it: item count minus
            // transaction number, and net total minus paid total. Five issued for 2.50 and two
            // taken back for 1.00 print 3 and 1.50.
            printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Opakowania_saldo"), String.valueOf(report.getItemCount() - report.getTransactionNumber()), report.getNetTotal().subtract(report.getPaidTotal()).format("0.00"), 38));
            printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.wydane"), String.valueOf(report.getItemCount()), report.getNetTotal().format("0.00"), 38));
            printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.przyjete"), String.valueOf(report.getTransactionNumber()), report.getPaidTotal().format("0.00"), 38));
            // The DRS deposit balance follows the same pattern from the two lines below: copy
            // count minus line count, and tax total minus deposit total.
            printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kaucje_drs_saldo"), String.valueOf(report.getCopyCount() - report.getLineCount()), report.getTaxTotal().subtract(report.getDepositTotal()).format("0.00"), 38));
            printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.drs_sprzedane"), String.valueOf(report.getCopyCount()), report.getTaxTotal().format("0.00"), 38));
            printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.drs_zwrocone"), String.valueOf(report.getLineCount()), report.getDepositTotal().format("0.00"), 38));
            printFormText(200, 711, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony_drs_wydane"), String.valueOf(report.getPrintMode()), report.getCashTotal().format("0.00"), 38));
            printFormText(200, 711, "");
        }
        catch (PrinterException ex)
        {
            // The original PrinterException is kept as the cause. Runtime exceptions are not
            // caught here and pass through unchanged.
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Blad_podczas_wydruku_raportu"), ex);
        }
        finally
        {
            endForm(200);
        }
    }

    /**
     * Prints the Polish rejected-transaction confirmation. When both a non-zero DCC amount and a
     * non-zero amount are present, it prints the English DCC voided slip through printDccRejected
     * instead and returns. printTransactionBody and printCopy both delegate here.
     */
    @Override
    public void printTransactionReceipt(PaymentTerminal.TransactionData data, boolean copy) throws PaymentProcessException
    {
        // The null checks come first, so a missing amount falls through to the Polish layout
        // instead of failing.
        if (data.getDccAmount() != null && !data.getDccAmount().isZero() && data.getAmount() != null && !data.getAmount().isZero())
        {
            printDccRejected(data, copy);
            return;
        }
        try
        {
            beginForm(200, 84);
            // The inner finally ends the form before the outer catch converts a PrinterException
            // into a PaymentProcessException, so the form is closed in both outcomes.
            try
            {
                // voided true makes the second title line read as a voiding, unless the language
                // is R, which takes precedence in printConfirmationHeader.
                printConfirmationHeader(200, data, true);
                printFormText(200, 711, "");
                printFormLine(200, 711, false, true, StringUtils.centerText(encodeText("Transakcja odrzucona"), getLineWidth(), ' '));
                if (data.getMerchantName() != null && data.getMerchantName().length() > 0)
                    printFormText(200, 711, StringUtils.centerText(encodeText(data.getMerchantName()), getLineWidth(), ' '));
                // The copy flag selects the KOPIA or ORYGINAL marker in the footer.
                printTransactionFooter(200, data, copy);
            }
            finally
            {
                endForm(200);
            }
        }
        catch (PrinterException ex)
        {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    /**
     * Prints a non-fiscal summary of totalizer items, each with quantity × price, plus a running
     * total. For each item, disvalue is price × quantity rounded half-up to two places, and
     * dionvalue is the applyDiscount result in the current discount mode. Their difference is
     * added to sumdiscount and dionvalue to total. Any exception is rewrapped as a
     * PrinterException carrying its message.
     */
    @Override
    public void printPreliminaryBill(ReportSource summary) throws PrinterException
    {
        try
        {
            Decimal total = Amounts.ZERO;
            Decimal sumdiscount = total;
            beginForm(200, 84);
            try
            {
                printFormText(200, 711, StringUtils.centerText(encodeText("PODSUMOWANIE"), 38, ' '));
                printFormText(200, 711, "");
                for (ReportItemView summaryItem : summary.getTotalizerItems())
                {
                    printFormText(200, 711, StringUtils.fitWidth(encodeText(summaryItem.getName()), 38, 38, ' '));
                    // The item's getVatRate supplies the unit price, getAmount the quantity and
                    // getCounter the discount, as they are used below.
                    Decimal price = summaryItem.getVatRate();
                    Decimal quantity = summaryItem.getAmount();
                    FiscalPrinter.Discount dis = summaryItem.getCounter();
                    Decimal disvalue = price.multiply(quantity).roundHalfUp(2);
                    Decimal dionvalue = applyDiscount(quantity, price, dis, getDiscountMode());
                    Decimal sdis = disvalue.subtract(dionvalue);
                    sumdiscount = sumdiscount.add(sdis);
                    // Items whose discount value is zero print the undiscounted value. For all
                    // others the layout depends on printLineDiscount.
                    if (!summaryItem.getCounter().getValue().isZero())
                    {
                        // In per-line mode the gross line is followed by a discount line: a
                        // positive discount value prints RABAT with sdis negated, otherwise NARZUT
                        // with sdis as it is. For quantity 2, price 10.00 and an applyDiscount
                        // result of 18.00, sdis is 2.00 and the line shows RABAT -2.00
                        // right-aligned to 38 columns.
                        if (printLineDiscount)
                        {
                            // 6 spaces, a 9-wide quantity, " x ", a 9-wide price, two spaces and a
                            // 9-wide value add up to exactly 38 columns.
                            printFormText(200, 711, String.format("      %9s x %9s  %9s", quantity.format("0.00"), price.format("0.00"), disvalue.format("0.00")));
                            if (summaryItem.getCounter().getValue().isPositive())
                            {
                                printFormText(200, 711, String.format("RABAT%33s", sdis.negate().format("0.00")));
                            }
                            else
                            {
                                printFormText(200, 711, String.format("NARZUT%32s", sdis.format("0.00")));
                            }
                        }
                        else
                        {
                            // Outside per-line mode the discount is folded into a derived unit
                            // price: 18.00 over quantity 2 gives 9.00, rounded half-up to two
                            // places.
                            Decimal unit = dionvalue.divideHalfUp(quantity, 2);
                            printFormText(200, 711, String.format("      %9s x %9s  %9s", quantity.format("0.00"), unit.format("0.00"), dionvalue.format("0.00")));
                        }
                    }
                    else
                    {
                        printFormText(200, 711, String.format("      %9s x %9s  %9s", quantity.format("0.00"), price.format("0.00"), disvalue.format("0.00")));
                    }
                    total = total.add(dionvalue);
                }
                printFormText(200, 711, "______________________________________");
                // The total is right-aligned in a 12-column field after the fixed label.
                printFormText(200, 711, encodeText(String.format("                  Wartość:%12s", total.format("0.00"))));
                // The combined discount line prints only when discounts were folded into unit
                // prices and their sum is non-zero, since per-line mode already printed each
                // discount.
                if (!sumdiscount.isZero() && !printLineDiscount)
                {
                    printFormText(200, 711, "");
                    printFormText(200, 711, "", encodeText(String.format("Udzielono rabatów łącznie:%12s", sumdiscount.format("0.00"))));
                }
            }
            finally
            {
                endForm(200);
            }
        }
        catch (Exception ex)
        {
            throw new PrinterException(ex.getMessage(), ex);
        }
    }

    /**
     * Prints the transaction date as yyyy-MM-dd and HH:mm:ss separated by two spaces (Formatter
     * %tF and %tT), right-aligned in 29 columns after the localized label, between two spacing
     * commands. The transaction date must be a type that Formatter accepts for date/time
     * conversions.
     */
    @Override
    protected void printOperationDate(int number, PaymentTerminal.TransactionData data) throws PrinterException
    {
        printFormCommand(number, 0);
        printFormText(number, 132, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterComboHD.Data")),
                StringUtils.padLeft(String.format("%1$tF  %1$tT", data.getTransactionDate(), 29), 29, ' '));
        printFormCommand(number, 0);
    }

    /**
     * Ends an English DCC slip. Each labelled value prints only when non-empty, the date always
     * prints, then come the copy marker, a retain notice and the merchant address wrapped to the
     * line width. The boolean selects CARDHOLDER COPY when true and ORIGINAL when false;
     * printSignatureCheck passes its correct flag here.
     */
    @Override
    protected void printEmvTagsAndCopy(int number, PaymentTerminal.TransactionData data, boolean copy) throws PrinterException
    {
        if (data.getAid().length() != 0)
            printFormText(number, 711, padRightText("AID:", data.getAid(), getLineWidth()));
        if (data.getResponseCode().length() != 0)
            printFormText(number, 711, padRightText("TC:", data.getResponseCode(), getLineWidth()));
        if (data.getAtc().length() != 0)
            printFormText(number, 711, padRightText("ATC:", data.getAtc(), getLineWidth()));
        if (data.getCurrencyName().length() != 0)
            printFormText(number, 711, padRightText("AAC:", data.getCurrencyName(), getLineWidth()));
        if (data.getCardNumberMasked().length() != 0)
            printFormText(number, 711, padRightText("ARQC:", data.getCardNumberMasked(), getLineWidth()));
        if (data.getAuthorizationCode().length() > 0)
            printFormText(number, 711, padRightText("Auth. code:", data.getAuthorizationCode(), getLineWidth()));
        // This date uses a single space between %tF and %tT, unlike printOperationDate.
        printFormText(number, 711, padRightText("Date:", String.format("%1$tF %1$tT", data.getTransactionDate()), getLineWidth()));
        if (copy)
            printFormText(number, 711, StringUtils.centerText("CARDHOLDER COPY", getLineWidth(), ' '));
        else
            printFormText(number, 711, StringUtils.centerText("ORIGINAL", getLineWidth(), ' '));
        printFormText(number, 711, "");
        printFormText(number, 711, StringUtils.centerText("Please retain receipt", getLineWidth(), ' '));
        // The address block, with a blank line before it, is skipped when the address is null or
        // empty.
        if (data.getMerchantAddress() != null && data.getMerchantAddress().length() > 0)
        {
            printFormText(number, 711, "");
            String[] charLines = StringUtils.wrapText(data.getMerchantAddress(), getLineWidth());
            for (String line : charLines)
                printFormText(number, 711, encodeText(line));
        }
    }

    /**
     * Prints the card terminal's end-of-day report on form 17 in 34 columns. It covers the header
     * with clock and receipt range, terminal and merchant ids, count/amount totals, cash-back,
     * optional DCC subtotals and an optional transaction list. A PrinterException becomes a
     * PaymentProcessException, and endForm(17) runs in all cases.
     */
    @Override
    public void printReport(PaymentTerminal.ReportData data, PaymentTerminal.ReceiptFormat format) throws PaymentProcessException
    {
        try
        {
            beginForm(17, 0);
            try
            {
                printFormCommand(17, 0);
                printFormText(17, 0, encodeText("         ZAMKNIĘCIE DNIA          "));
                printFormText(17, 0, "        " + data.getClock().format2("dd.MM.yyyy HH:mm"));
                printFormCommand(17, 0);
                printFormText(17, 0, "od rach.: " + data.getBeginTime());
                printFormText(17, 0, "do rach.: " + data.getEndTime());
                printFormText(17, 0, "TID: " + data.getTerminalId());
                printFormText(17, 0, "MID: " + data.getMerchantId());
                printFormCommand(17, 0);
                printFormText(17, 0, encodeText("                ilość       kwota"));
                // Each total row is a label, a count right-aligned in 3, two spaces, and an amount
                // right-aligned in 11. For example, 7 sales for 123.40 print as "  7" followed by
                // "     123.40".
                printFormText(17, 0, encodeText("Sprzedaż         ") + StringUtils.padLeft(Integer.toString(data.getSaleCount()), 3, ' ') + "  " + StringUtils.padLeft(data.getSaleAmount().format("0.00"), 11, ' '));
                printFormText(17, 0, encodeText("Sprzedaż anul.   ") + StringUtils.padLeft(Integer.toString(data.getSaleCancelCount()), 3, ' ') + "  " + StringUtils.padLeft(data.getSaleCancelAmount().format("0.00"), 11, ' '));
                printFormText(17, 0, "Zwrot            " + StringUtils.padLeft(Integer.toString(data.getRefundCount()), 3, ' ') + "  " + StringUtils.padLeft(data.getRefundAmount().format("0.00"), 11, ' '));
                printFormText(17, 0, "Zwrot anul.      " + StringUtils.padLeft(Integer.toString(data.getRefundCancelCount()), 3, ' ') + "  " + StringUtils.padLeft(data.getRefundCancelAmount().format("0.00"), 11, ' '));
                printFormText(17, 0, "----------------------------------");
                printFormText(17, 0, "Razem            " + StringUtils.padLeft(Integer.toString(data.getTransactionCount()), 3, ' ') + "  " + StringUtils.padLeft(data.getTotalAmount().format("0.00"), 11, ' '));
                printFormCommand(17, 0);
                printFormText(17, 0, encodeText("Wypłata gotówki  ") + StringUtils.padLeft(Integer.toString(data.getCashBackCount()), 3, ' ') + "  " + StringUtils.padLeft(data.getCashBackAmount().format("0.00"), 11, ' '));
                printFormCommand(17, 0);
                // The DCC block appears when either the DCC sale count or the DCC refund count is
                // non-zero. sumlink holds only the sale count.
                final int sumlink = data.getDccSaleCount();
                if (sumlink != 0 || data.getDccRefundCount() != 0)
                {
                    printFormText(17, 0, "", "W tym DCC:");
                    printFormText(17, 0, encodeText("Sprzedaż         ") + StringUtils.padLeft(Integer.toString(data.getDccSaleCount()), 3, ' ') + "  " + StringUtils.padLeft(data.getDccSaleAmount().format("0.00"), 11, ' '));
                    printFormText(17, 0, encodeText("Zwrot            ") + StringUtils.padLeft(Integer.toString(data.getDccRefundCount()), 3, ' ') + "  " + StringUtils.padLeft(data.getDccRefundAmount().format("0.00"), 11, ' '));
                    printFormCommand(17, 0);
                }
                // The transaction list is entered when printTransactionsOnSpReport is set or the
                // format is anything but SIMPLIFIED. Inside it, EXTENDED (or UNKNOWN with the flag
                // set) prints the detailed block, and NORMAL prints one line per transaction.
                // Other combinations, such as SIMPLIFIED with the flag or UNKNOWN without it,
                // print only the heading and the closing rule.
                if (true == printTransactionsOnSpReport || format != PaymentTerminal.ReceiptFormat.SIMPLIFIED )
                {
                    printFormText(17, 0, "------------TRANSAKCJE------------");
                    for (DailyReport.Transaction transaction : data.getTransactions())
                    {
                        String type;
                        // Transaction types map to the short codes S, SC, R and RC; any other type
                        // prints UN.
                        switch (transaction.getType())
                        {
                            case SALE:
                                type = "S";
                                break;
                            case SALE_CANCEL:
                                type = "SC";
                                break;
                            case REFUND:
                                type = "R";
                                break;
                            case REFUND_CANCEL:
                                type = "RC";
                                break;
                            default:
                                type = "UN";
                        }
                        if (format == PaymentTerminal.ReceiptFormat.EXTENDED || (format == PaymentTerminal.ReceiptFormat.UNKNOWN && true == printTransactionsOnSpReport))
                        {
                            // The detailed first line is 2+1+6+1+14+1+9 = 34 columns: type, number
                            // cut to 6, date and amount. The outer truncate to 34 removes any
                            // overflow from a value longer than its field.
                            printFormText(17, 0, StringUtils.truncate(String.format("%-2s %6s %14s %9s", type, StringUtils.truncate(transaction.getTransactionNumber(), 6),
                                    transaction.getDate().format2("HH:mm dd.MM.yy"), transaction.getAmount().format("0.00")), 34));
                            // The second line holds the card number (up to 16), the card name (up
                            // to 8) and the cash-back amount: 16+1+8+1+8 = 34 columns.
                            printFormText(17, 0, StringUtils.truncate(String.format("%16s %-8s %8s", StringUtils.truncate(transaction.getCardNumber(), 16),
                                    StringUtils.truncate(transaction.getCardName(), 8), transaction.getCashBackAmount().format("0.00")), 34));
                            // The authorization line (20+1+6+1+6 = 34) prints only if at least one
                            // of the code, the method or the read method is non-empty.
                            if (transaction.getAuthorizationCode().length() > 0 || transaction.getAuthorizationMethod().length() > 0 || transaction.getCardReadMethod().length() > 0)
                            {
                                printFormText(17, 0, "", StringUtils.truncate(String.format("%-20s %-6s %6s", StringUtils.truncate(transaction.getAuthorizationCode(), 20),
                                        StringUtils.truncate(transaction.getAuthorizationMethod(), 6), StringUtils.truncate(transaction.getCardReadMethod(), 6)), 34));
                            }
                            // The DCC line (currency, rate with three decimals, DCC amount)
                            // appears only for transactions with a non-zero DCC amount.
                            if (!transaction.getDccAmount().isZero())
                                printFormText(17, 0,
                                        StringUtils.truncate(String.format("%3s           %10s%10s", transaction.getCurrencyName(),
                                                transaction.getDccConversionRate().format("0.000"), transaction.getDccAmount().format("0.00")), 34));
                            printFormText(17, 0, "");
                        }
                        else
                        {
                            if (format == PaymentTerminal.ReceiptFormat.NORMAL)
                            {
                                // The single-line NORMAL layout shows type, card name cut to 7 in
                                // an 8-wide field, number, cash-back and amount. The number is not
                                // cut, so a number longer than 7 shifts the later columns and the
                                // 34-column truncate drops the tail.
                                printFormText(17, 0, StringUtils.truncate(String.format("%-2s %8s%7s%8s%8s", type, StringUtils.truncate(transaction.getCardName(), 7),
                                        transaction.getTransactionNumber(), transaction.getCashBackAmount().format("0.00"),
                                        transaction.getAmount().format("0.00")), 34));
                            }
                        }
                    }
                    printFormText(17, 0, "----------------------------------");
                }
            }
            finally
            {
                endForm(17);
            }
        }
        catch (PrinterException ex)
        {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    /**
     * Starts the English DCC slips (signature, PIN, check and voided variants). It prints terminal
     * and card identifiers, validity, the SALE, REFUND or TRANSACTION VOIDED title, amounts in PLN
     * and in the DCC currency, the fee or mark-up, and a disclaimer. The currency code printed
     * throughout comes from getAid. Language R selects the refund wording, and voided true
     * replaces the title and leaves out the closing account sentence.
     */
    protected void printTransactionHeader(int number, PaymentTerminal.TransactionData data, boolean voided) throws PrinterException
    {
        printFormText(number, 711, padRightText("POS ID:", String.valueOf(data.getTimeoutSeconds()), getLineWidth()));
        printFormText(number, 711, padRightText("Cashier:", encodeText(data.getMessage()), getLineWidth()));
        printFormText(number, 711, padRightText("Slip number:", String.valueOf(data.getRetryCount()), getLineWidth()));
        printFormText(number, 711, padRightText("Tran. number:", String.valueOf(data.getSequenceNumber()), getLineWidth()));
        printFormText(number, 711, padRightText("TID:", data.getReferenceNumber(), getLineWidth()));
        printFormText(number, 711, padRightText("MID:", data.getCardholderName(), getLineWidth()));
        printFormText(number, 711, padRightText("Card:", data.getCardExpiry(), getLineWidth()));
        // Validity is built from getDateTime as the year modulo 100 and the zero-based Calendar
        // month plus one, both two digits. Month index 2 with a year ending in 27 gives 03/27. A
        // year ending in 00 is treated as unknown, and both parts print as **.
        String year = String.format("%02d", data.getDateTime().get(Calendar.YEAR)%100);
        String month = String.format("%02d", data.getDateTime().get(Calendar.MONTH)+1);
        if (year.equals("00"))
        {
            year = "**";
            month = "**";
        }
        printFormText(number, 711, padRightText("Valid to:", String.format("%s/%s", month, year), getLineWidth()));
        printFormText(number, 711, padRightText(data.getPaymentScheme() + " (" + data.getTerminalId() + ")", "", getLineWidth()));
        printFormText(number, 711, "");
        if (voided)
        {
            printFormLine(number, 711, false, true, StringUtils.centerText("TRANSACTION VOIDED", getLineWidth(), ' '));
        }
        else
        {
            if (data.getLanguage().compareTo("R") == 0)
                printFormLine(number, 711, false, true, StringUtils.centerText("REFUND", getLineWidth(), ' '));
            else
                printFormLine(number, 711, false, true, StringUtils.centerText("SALE", getLineWidth(), ' '));
        }
        // The PLN amount is the integer from getReceiptCopies divided by 100 and rounded half-up
        // to two places, so 12345 prints 123.45 PLN.
        printFormLine(number, 711, false, true, padRightText("Transaction Amount:", Amounts.fromInt(data.getReceiptCopies()).divideHalfUp(Amounts.fromInt(100), 2).format("0.00") + " PLN", getLineWidth()));
        if (!data.getCashback().isZero())
            printFormLine(number, 711, false, true, padRightText("Cashback:", data.getCashback().format("0.00"), getLineWidth()));
        // The exchange rate line shows getAmount with eight digits, followed by the currency code
        // from getAid.
        printFormText(number, 711, padRightText("Exchange Rate*:", "1 PLN = " + data.getAmount().formatWithDigits(8) + " " + data.getAid(), getLineWidth()));
        if (!data.getCashback().isZero())
            printFormText(number, 711, padRightText("Commision:", data.getCashback().format("0.00"), getLineWidth()));
        // The mark-up line prints only when getReceiptNumber is non-empty. A non-empty getTvr
        // becomes its label. If the label, a space, the value and % together exceed the line
        // width, the combined text is wrapped instead of padded.
        if (data.getReceiptNumber() != null && data.getReceiptNumber().length() != 0)
        {
            if (data.getTvr() != null && data.getTvr().length() != 0)
            {
                String line = data.getTvr() + " " + data.getReceiptNumber() + "%";
                if (line.length() > getLineWidth())
                {
                    String[] charLines = StringUtils.wrapText(line, getLineWidth());
                    for (String charLine : charLines)
                        printFormText(number, 711, encodeText(charLine));
                }
                else
                {
                    printFormText(number, 711, padRightText(data.getTvr(), data.getReceiptNumber() + "%", getLineWidth()));
                }
            }
            else printFormText(number, 711, padRightText("Fee/Mark-Up:", data.getReceiptNumber() + "%", getLineWidth()));
        }
        printFormText(number, 711, padRightText("Transaction currency:", data.getAid(), getLineWidth()));
        printFormText(number, 711, "");
        printFormText(number, 711, StringUtils.centerText(encodeText("Total Transaction Amount"), getLineWidth(), ' '));
        printFormText(number, 711, StringUtils.centerText(encodeText(data.getDccAmount().format("0.00") + " " + data.getAid()), getLineWidth(), ' '));
        printFormText(number, 711, "");
        // The disclaimer comes from getSignature when present, with each literal backslash-n pair
        // turned into a real newline before wrapping. Otherwise it is built from fixed text, the
        // card brand, the mark-up note (only when a mark-up value exists) and the acceptance
        // sentence naming the currency.
        String disclaimer = new String();
        if (data.getSignature() != null && data.getSignature().length() > 0)
            disclaimer = data.getSignature().replace("\\n", "\n");
        else
        {
            disclaimer += "* THIS CURRENCY CONVERSION AND EXCHANGE RATE IS PROVIDED BY " + data.getCardBrand() + "\n\n";
            if (data.getReceiptNumber() != null && data.getReceiptNumber().length() != 0)
                disclaimer += "** MARK-UP IS SHOWN AS A % AGAINST THE EXCHANGE RATE PUBLISHED BY THE EUROPEAN CENTRAL BANK FOR REFERENCE ONLY" +
                        "\n\n";
            disclaimer += "I ACCEPT THAT I HAVE BEEN GIVEN A CHOICE OF CURRENCIES FOR PAYMENT. I ACCEPT THE CONVERSION RATE, THE FINAL AMOUNT AND THAT THE SELECTED TRANSACTION CURRENCY IS \"" + data.getAid() + "\"";
        }
        String[] charLines = StringUtils.wrapText(disclaimer, getLineWidth());
        for (String charLine : charLines)
            printFormText(number, 711, encodeText(charLine));
        // Only slips that are not voided end with the request to credit the account (language R)
        // or to charge it.
        if (!voided)
        {
            printFormText(number, 711, "");
            if (data.getLanguage().compareTo("R") == 0)
                printFormText(number, 711, StringUtils.centerText("Please credit my account", getLineWidth(), ' '));
            else
                printFormText(number, 711, StringUtils.centerText("Please charge my account", getLineWidth(), ' '));
        }
    }

    /**
     * Prints a card-issue confirmation: title, the number from getFirst and the current time, then
     * up to three free-text sections from getSecond, getThird and getFourth wrapped at 38. A
     * section is followed by a blank line only when it produced at least one line. A
     * PrinterException becomes a CardIssueException, and endForm runs in all cases.
     */
    @Override
    public void apply(Quad data) throws CardIssueException
    {
        try
        {
            beginForm(200, 84);
            try
            {
                printFormText(200, 711, "");
                printFormText(200, 711, StringUtils.centerText(encodeText("POTWIERDZENIE WYDANIA KARTY"), 38, ' '));
                printFormText(200, 711, StringUtils.centerText(encodeText("NR: ") + data.getFirst(), 38, ' '));
                printFormText(200, 711, StringUtils.centerText(DateUtils.now().format2("dd.MM.yyyy HH:mm"), 38, ' '));
                printFormText(200, 711, "");
                String[] charLines = StringUtils.wrapText(data.getSecond(), 38);
                if (charLines.length > 0)
                {
                    for (String charLine : charLines)
                        printFormText(200, 711, encodeText(charLine));
                    printFormText(200, 711, "");
                }
                charLines = StringUtils.wrapText(data.getThird(), 38);
                if (charLines.length > 0)
                {
                    for (String charLine : charLines)
                        printFormText(200, 711, encodeText(charLine));
                    printFormText(200, 711, "");
                }
                charLines = StringUtils.wrapText(data.getFourth(), 38);
                if (charLines.length > 0)
                {
                    for (String charLine : charLines)
                        printFormText(200, 711, encodeText(charLine));
                    printFormText(200, 711, "");
                }
            }
            finally
            {
                endForm(200);
            }
        }
        catch (PrinterException ex)
        {
            throw new CardIssueException(ex.getMessage(), ex);
        }
    }

    /**
     * Prints a coupon. The order matters: logos are set before the form starts and reset after it
     * ends, and the barcode is configured right after the form opens, before any content. In
     * special mode the form starts with a fixed heading and the amount block is left out;
     * otherwise the form place depends on the coupon kind. A PrinterException becomes a
     * CouponException with false as its third argument.
     */
    @Override
    public void applyCoupon(final Coupon coupon, final String imgPath) throws CouponException
    {
        try
        {
            printLogos(true);
            if (this.couponSpecialMode)
            {
                beginFormWithHeader(200, 84, encodeText("KUPON LOTERYJNY"));
                this.emptyLine();
            }
            else
            {
                // The kinds bon and kuponKaucyjny use place 77; every other kind uses 16.
                if (coupon.getKind().equals(Coupon.CouponKind.bon) || coupon.getKind().equals(Coupon.CouponKind.kuponKaucyjny))
                    beginForm(200, 77);
                else
                    beginForm(200, 16);
            }
            if (this.couponBarcode)
            {
                FiscalPrinter3.Param param = new FiscalPrinter3.Param("bc", coupon.getNumber());
                this.sendCommand(new FiscalPrinter3.Command("ftrcfg", param));
            }
            if (!this.couponSpecialMode)
            {
                this.printFormText(200, 563);
                // The amount sits between two place 563 lines. A procent value prints as, for
                // example, 15.00 %; any other value prints as the amount followed by the coupon
                // currency, or PLN when the currency is null or empty.
                if (coupon.getValueType() == Coupon.ValueType.procent)
                    this.formLine(200, 706, "", coupon.getAmount().format("0.00") + " %");
                else
                    this.formLine(200, 706, "", coupon.getAmount().format("0.00") +
                            ((coupon.getCurrency() == null || coupon.getCurrency().length() <= 0) ? " PLN" : (" " + coupon.getCurrency())));
                this.printFormText(200, 563);
            }
            // The image path is passed as the second text of a place 91 line, with an empty first
            // text.
            this.printFormText(200, 91, "", imgPath);
            CalendarDate startDate = coupon.getStartDate();
            // The validity line starts with seven spaces. The start and end parts are each added
            // only when their date is set, so a coupon with neither date prints just the indent.
            String dates = "       ";
            if (startDate != null)
                dates += MessageBundle.getInstance().getText("TFiscalPrinterComboHD.od_") + coupon.getStartDate().format2("dd-MM-yyyy");
            if (coupon.getEndDate() != null)
                dates += MessageBundle.getInstance().getText("TFiscalPrinterComboHD._do_") + coupon.getEndDate().format2("dd-MM-yyyy");
            this.printFormText(200, 299, dates);
            this.emptyLine();
            // The description goes through printLabelValue with an empty label, so it wraps at 34
            // columns on place 706 and follows the $n and $l markers.
            if (coupon.getDescription() != null && coupon.getDescription().length() > 0)
                this.printLabelValue("", coupon.getDescription());
            this.emptyLine();
            this.endForm(200);
            // printLogos(false) runs only after endForm has succeeded. When both logo ids are 0 it
            // sends nothing.
            this.printLogos(false);
        }
        catch (PrinterException ex)
        {
            throw new CouponException(ex.getMessage(), ex, false);
        }
    }

    /**
     * Prints a delivery or pickup slip in 38 columns: a title chosen by order type, an optional
     * changes notice, the current time, delivery date, client, driver, phone, address, the getCity
     * text and kitchen order numbers. Every client field is guarded against a null client. A
     * PrinterException becomes an ItemProcessingException, and endForm runs in all cases.
     */
    @Override
    public void printTransportOrder(TransportOrder.CustomerAddress client, String numbersList, String driver,
                                   boolean isSelfPickup, boolean renew, CalendarDate deliveryDate, OrderType orderScenario, String phone) throws ItemProcessingException
    {
        try
        {
            beginForm(200, 84);
            try
            {
                // The title is chosen in this order: EAT_IN, then TAKEAWAY, then the self-pickup
                // flag, and only after that the transport title. A self-pickup order typed EAT_IN
                // therefore prints the EAT_IN title.
                if (orderScenario == OrderType.EAT_IN)
                    printFormText(200, 711, StringUtils.centerText(encodeText("NA MIEJSCU"), 38, ' '));
                else if (orderScenario == OrderType.TAKEAWAY)
                    printFormText(200, 711, StringUtils.centerText(encodeText("NA WYNOS"), 38, ' '));
                else if (isSelfPickup)
                    printFormText(200, 711, StringUtils.centerText(encodeText("ODBIÓR WŁASNY"), 38, ' '));
                else
                    printFormText(200, 711, StringUtils.centerText(encodeText("ZLECENIE TRANSPORTU"), 38, ' '));
                if (renew)
                    printFormText(200, 711, StringUtils.centerText(encodeText("NASTĄPIŁY ZMIANY"), 38, ' '));
                printFormText(200, 711, StringUtils.centerText(DateUtils.now().format2("dd.MM.yyyy HH:mm"), 38, ' '));
                if (deliveryDate != null)
                {
                    printFormText(200, 711, encodeText("Data dostawy:"));
                    printFormText(200, 711, encodeText(deliveryDate.format2("dd.MM.yyyy HH:mm")));
                }
                printFormText(200, 711, "");
                if (client != null && client.getCustomerName() != null)
                {
                    printFormText(200, 711, encodeText("Nazwa klienta:"));
                    printFormText(200, 711, StringUtils.truncate(encodeText(client.getCustomerName()), 38));
                }
                if (driver != null && driver.length() > 0)
                {
                    printFormText(200, 711, encodeText("Nazwa kierowcy:"));
                    printFormText(200, 711, StringUtils.truncate(encodeText(driver), 38));
                }
                // The phone argument is used only when driver is null. With a driver, even an
                // empty one, the client's phone number is printed instead, if present.
                if (driver == null && phone != null)
                {
                    printFormText(200, 711, "Numer telefonu:");
                    printFormText(200, 711, phone);
                }
                else
                {
                    if (client != null && client.getPhoneNumber() != null)
                    {
                        printFormText(200, 711, "Numer telefonu:");
                        printFormText(200, 711, client.getPhoneNumber());
                    }
                }
                if (client != null)
                {
                    // Street and city/zip are joined with a newline. If the joined text exceeds 38
                    // characters, the two parts go out as separate lines; otherwise the joined
                    // text goes out in one call. When both parts are null only the Adres: label
                    // prints.
                    String address = "";
                    if (client.getStreetBuildingApartment() != null)
                        address += client.getStreetBuildingApartment() + "\n";
                    if (client.getCityZipCode() != null)
                        address += client.getCityZipCode();
                    printFormText(200, 711, "Adres:");
                    if (address.length() > 38)
                    {
                        printFormText(200, 711, encodeText(client.getStreetBuildingApartment()));
                        printFormText(200, 711, client.getCityZipCode());
                    }
                    else if (address.length() > 0)
                        printFormText(200, 711, encodeText(address));
                }
                // getCity is printed as extra text wrapped at 38, after the address block.
                if (client != null && client.getCity() != null)
                {
                    String[] charLines = StringUtils.wrapText(client.getCity(), 38);
                    for (String charLine : charLines)
                        printFormText(200, 711, encodeText(charLine));
                }
                if (numbersList != null && numbersList.length() > 0)
                {
                    printFormText(200, 711, "");
                    // The 20-character label plus the numbers padded to at least 18 fill 38
                    // columns; a longer list makes the line longer.
                    printFormText(200, 711, encodeText(String.format("Zamówienie kuchenne:%-18s", numbersList)));
                }
            }
            finally
            {
                endForm(200);
            }
        }
        catch (PrinterException ex)
        {
            throw new ItemProcessingException(ex.getMessage(), ex);
        }
    }

    /**
     * Reports barcode support, which matches the ftrcfg bc parameter this class sends for coupons,
     * receipts and non-fiscal printouts.
     */
    @Override
    public boolean supportsBarcodes()
    {
        return true;
    }

    /**
     * Prints the Polish card-payment confirmation with a signature line. DCC data (non-zero DCC
     * amount and amount) goes to printSignatureCheck instead, with asSlip passed as its correct
     * flag. Language R asks for the account to be credited, any other language for it to be
     * charged. asSlip is also the copy flag for the footer.
     */
    public void printCardReceipt(PaymentTerminal.TransactionData data, boolean asSlip) throws PaymentProcessException
    {
        if (data.getDccAmount() != null && !data.getDccAmount().isZero() && data.getAmount() != null && !data.getAmount().isZero())
        {
            printSignatureCheck(data, asSlip);
            return;
        }
        try
        {
            beginForm(200, 84);
            try
            {
                printConfirmationHeader(200, data, false);
                printFormText(200, 711, "");
                if (data.getLanguage().compareTo("R") == 0)
                    printFormText(200, 711, StringUtils.centerText(encodeText("Proszę uznać moje konto"), getLineWidth(), ' '));
                else
                    printFormText(200, 711, StringUtils.centerText(encodeText("Proszę obciążyć moje konto"), getLineWidth(), ' '));
                printFormText(200, 711, "");
                printFormText(200, 711, "");
                printFormText(200, 711, StringUtils.centerText(encodeText("  ..................................  "), getLineWidth(), ' '));
                printFormText(200, 711, StringUtils.centerText(encodeText("podpis"), getLineWidth(), ' '));
                printTransactionFooter(200, data, asSlip);
            }
            finally
            {
                endForm(200);
            }
        }
        catch (PrinterException ex)
        {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    /**
     * Delegates to formPayment with deposit false, which uses place 81 and the Wypłata: label for
     * each amount.
     */
    @Override
    public void printSale(FiscalPrinter.Cashier cashier, String header, String description, String comment, FiscalPrinter.Payment[] amounts) throws PrinterException
    {
        this.formPayment(false, cashier, header, description, comment, amounts);
    }

    /**
     * Prints typed lines into one form. Before each line the job is asked whether to continue; if
     * not, a cancellation notice prints and the method returns, with the finally still ending the
     * form. TEXT lines are encoded, wrapped at getCharsPerLine and optionally centered or bold.
     * EMPTY lines and TEXT that wraps to nothing print one space, and barcode, QR and graphic
     * lines use their own calls.
     */
    @Override
    public void printNonFiscalItems(FiscalPrinter.Acceptable job, PrintLine[] lines) throws PrinterException
    {
        // beginForm is called outside the try, so if starting the form fails, endForm is not
        // attempted.
        beginForm(200, 84);
        try
        {
            for (PrintLine line : lines)
            {
                try
                {
                    // A null job means the printout is never cancelled part-way.
                    if (job != null && !job.canContinue())
                    {
                        printFormText(200, 711, StringUtils.centerText("WYDRUK ANULOWANY", getLineWidth(), ' '));
                        return;
                    }
                    if (line.getType() == PrintLine.PrintLineType.EMPTY)
                        printFormText(200, 711, " ");
                    else if (line.getType() == PrintLine.PrintLineType.TEXT)
                    {
                        int width = getCharsPerLine();
                        // Encoding happens before wrapping, so the width check applies to the
                        // encoded text.
                        String[] textLines = StringUtils.wrapText(encodeText(line.getText()), width);
                        if (textLines.length == 0)
                            printFormText(200, 711, " ");
                        else
                        {
                            for (String text : textLines)
                            {
                                if (line.isCentered())
                                    printFormLine(200, 711, false, line.isBold(), StringUtils.centerText(text, width, ' '));
                                else
                                    printFormLine(200, 711, false, line.isBold(), text);
                            }
                        }
                    }
                    else if (line.getType() == PrintLine.PrintLineType.BARCODE)
                        printBarcode(200, line.getText());
                    else if (line.getType() == PrintLine.PrintLineType.QR)
                        printQrCode(200, line.getText());
                    else if (line.getType() == PrintLine.PrintLineType.GRAPHIC)
                        printFormImage(200, line.getText());
                }
                catch (Exception ex)
                {
                    // a line that cannot be printed is skipped
                }
            }
        }
        finally
        {
            endForm(200);
        }
    }

    /**
     * Same as printCopy: both print the rejected-transaction confirmation through
     * printTransactionReceipt, with the given copy flag.
     */
    public void printTransactionBody(PaymentTerminal.TransactionData transaction, boolean copy) throws PaymentProcessException
    {
        printTransactionReceipt(transaction, copy);
    }

    /**
     * Delegates to formPayment with deposit true, which uses place 82 and the Wpłata: label for
     * each amount.
     */
    @Override
    public void printPaymentWithMethods(FiscalPrinter.Cashier cashier, String header, String description, String comment, FiscalPrinter.Payment[] amounts) throws PrinterException
    {
        this.formPayment(true, cashier, header, description, comment, amounts);
    }

    /**
     * English DCC signature slip, used by printSummary for DCC data. After the header (not voided)
     * it prints the terminal's signature text if any, the Signature not required note for language
     * R, a contactless note, then the EMV tags and the copy marker.
     */
    @Override
    public void printSignatureSlip(PaymentTerminal.TransactionData data, boolean copy) throws PaymentProcessException
    {
        try
        {
            beginForm(200, 84);
            try
            {
                printTransactionHeader(200, data, false);
                if (data.getSignature() != null && data.getSignature().length() > 0)
                {
                    printFormText(200, 711, "");
                    String[] charLines = StringUtils.wrapText(data.getSignature(), getLineWidth());
                    for (String charLine : charLines)
                        printFormText(200, 711, encodeText(charLine));
                    printFormText(200, 711, "");
                }
                if (data.getLanguage().compareTo("R") == 0)
                    printFormText(200, 711, StringUtils.centerText(encodeText("Signature not required"), getLineWidth(), ' '));
                if (data.getVerificationMethod() == PaymentTerminal.TransactionData.CardholderVerification.CONTACTLESS)
                    printFormText(200, 711, StringUtils.centerText(encodeText("Contactless"), getLineWidth(), ' '));
                printFormText(200, 711, "");
                printEmvTagsAndCopy(200, data, copy);
            }
            finally
            {
                endForm(200);
            }
        }
        catch (PrinterException ex)
        {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    /**
     * English DCC PIN slip, reached from printPinTransaction. It follows printSignatureSlip but
     * has no signature text and prints a fixed PIN Verified line.
     */
    @Override
    public void printPinSlip(PaymentTerminal.TransactionData data, boolean copy) throws PaymentProcessException
    {
        try
        {
            beginForm(200, 84);
            try
            {
                printTransactionHeader(200, data, false);
                if (data.getLanguage().compareTo("R") == 0)
                    printFormText(200, 711, StringUtils.centerText(encodeText("Signature not required"), getLineWidth(), ' '));
                printFormText(200, 711, StringUtils.centerText(encodeText("PIN Verified"), getLineWidth(), ' '));
                printFormText(200, 711, "");
                printEmvTagsAndCopy(200, data, copy);
            }
            finally
            {
                endForm(200);
            }
        }
        catch (PrinterException ex)
        {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    /**
     * English DCC slip with a signature verdict. correct true prints a confirmation line; false
     * prints two blank lines, a dotted line and a cardholder signature caption. The same flag is
     * passed as copy to printEmvTagsAndCopy, so true also prints CARDHOLDER COPY and false prints
     * ORIGINAL.
     */
    @Override
    public void printSignatureCheck(PaymentTerminal.TransactionData data, boolean correct) throws PaymentProcessException
    {
        try
        {
            beginForm(200, 84);
            try
            {
                printTransactionHeader(200, data, false);
                printFormText(200, 711, "");
                if (correct)
                {
                    printFormText(200, 711, StringUtils.centerText(encodeText("Signature is correct"), getLineWidth(), ' '));
                    printFormText(200, 711, "");
                }
                else
                {
                    printFormText(200, 711, "");
                    printFormText(200, 711, "");
                    printFormText(200, 711, StringUtils.centerText(encodeText("  ..................................  "), getLineWidth(), ' '));
                    printFormText(200, 711, StringUtils.centerText(encodeText("Cardholder signature"), getLineWidth(), ' '));
                    printFormText(200, 711, "");
                }
                printEmvTagsAndCopy(200, data, correct);
            }
            finally
            {
                endForm(200);
            }
        }
        catch (PrinterException ex)
        {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    /**
     * Polish confirmed-transaction summary; DCC data goes to printSignatureSlip instead. The
     * terminal's signature text is wrapped to the line width when present, and contactless
     * transactions get an extra centered line before the footer.
     */
    @Override
    public void printSummary(PaymentTerminal.TransactionData data, boolean copy) throws PaymentProcessException
    {
        if (data.getDccAmount() != null && !data.getDccAmount().isZero() && data.getAmount() != null && !data.getAmount().isZero())
        {
            printSignatureSlip(data, copy);
            return;
        }
        try
        {
            beginForm(200, 84);
            try
            {
                printConfirmationHeader(200, data, false);
                if (data.getSignature() != null && data.getSignature().length() > 0)
                {
                    printFormText(200, 711, "");
                    String[] charLines = StringUtils.wrapText(data.getSignature(), getLineWidth());
                    for (String charLine : charLines)
                        printFormText(200, 711, encodeText(charLine));
                }
                printFormText(200, 711, "");
                printFormText(200, 711, StringUtils.centerText(encodeText("Transakcja potwierdzona"), getLineWidth(), ' '));
                if (data.getVerificationMethod() == PaymentTerminal.TransactionData.CardholderVerification.CONTACTLESS)
                    printFormText(200, 711, StringUtils.centerText(encodeText("Karta bezstykowa"), getLineWidth(), ' '));
                printTransactionFooter(200, data, copy);
            }
            finally
            {
                endForm(200);
            }
        }
        catch (PrinterException ex)
        {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    /**
     * Sends one trftrln footer line per recognised marker, mapping the marker type to a footer id
     * and cutting the text to 40 characters. It then adds id 29 with the receipt's paidAmount when
     * that is non-zero. Failures are logged at SEVERE rather than thrown, so a footer problem does
     * not fail the receipt. finishReceipt calls it after sendTrend for receipts with a non-zero
     * amount.
     */
    @Override
    protected void printExtraFooter(FiscalPrinter.AdditionalInfo[] markers)
    {
        // The current transaction is cast to FiscalPrinter3.ReceiptState. This method must only run
        // while a Combo receipt is open, or the cast or the later paidAmount access fails.
        FiscalPrinter3.ReceiptState transAlias = (FiscalPrinter3.ReceiptState) currentTransaction;
        try
        {
            for (FiscalPrinter.AdditionalInfo marker : markers)
            {
                // number stays -1 for unrecognised marker types, and for BDO markers when printBdo
                // is off; -1 skips the command below.
                int number = -1;
                String text = "";
                switch (marker.getType())
                {
                    case TRANSACTION_NUMBER:
                        text = marker.getValue();
                        number = 0;
                        break;
                    case LS_POINTS:
                        text = marker.getValue();
                        number = 1;
                        break;
                    case LS_POINTS_TOTAL:
                        text = marker.getValue();
                        number = 2;
                        break;
                    case CAR_LICENSE_PLATE:
                        text = marker.getValue();
                        number = 3;
                        break;
                    case CAR_DRIVER_NAME:
                        text = marker.getValue();
                        number = 4;
                        break;
                    case CUSTOMER_CARD:
                        text = marker.getValue();
                        number = 6;
                        break;
                    case CAR_MILEAGE:
                        text = marker.getValue();
                        number = 34;
                        break;
                    case BDO_NUMBER:
                        if (printBdo)
                        {
                            // Only digits and dots are kept from the BDO value, so 12-34 5.6
                            // becomes BDO 12345.6.
                            text = "BDO " + marker.getValue().replaceAll("[^\\d.]", "");
                            number = 30;
                        }
                        break;
                    // Customer and kitchen order numbers share id 30 with BDO, so each marker
                    // present sends its own line with that id, in marker order.
                    case ORDER_FROM_CUSTOMER_NUMBER:
                        text = encodeText("zamówienia ") + marker.getValue();
                        number = 30;
                        break;
                    case ORDER_KITCHEN_NUMBER:
                        text = encodeText("zamówienia ") + marker.getValue();
                        number = 30;
                        break;
                }
                if (number != -1)
                {
                    FiscalPrinter3.Param param = new FiscalPrinter3.Param("id", number);
                    FiscalPrinter3.Param param2 = new FiscalPrinter3.Param("na", StringUtils.truncate(text, 40));
                    sendCommand(new FiscalPrinter3.Command("trftrln", param, param2));
                }
            }
            // paidAmount is the running total to which printFormLineWithFlags adds each line's
            // discountAmount (subtracting it for storno lines). This footer line therefore carries
            // the accumulated line discounts, for example 3.00 + 1.50 = 4.50.
            if (!transAlias.paidAmount.isZero())
            {
                FiscalPrinter3.Param param = new FiscalPrinter3.Param("id", 29);
                FiscalPrinter3.Param param2 = new FiscalPrinter3.Param("na", transAlias.paidAmount.format("0.00"));
                sendCommand(new FiscalPrinter3.Command("trftrln", param, param2));
            }
        }
        catch (PrinterException ex)
        {
            this.logger.logWithCause(Level.SEVERE, MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_podczas_drukowania_linii_dodatkowych_stopki"), ex);
        }
    }

    /**
     * Returns the fixed value 38 as this class's printer code.
     */
    public int getPrinterCode()
    {
        return 38;
    }

    /**
     * Prints a kitchen order. The header shows source, document, time, service type, pager, order
     * and table numbers and state notices. Then comes a 38-column product table with quantities,
     * group separators, item comments and modifiers, and finally an order comment. A
     * PrinterException becomes a KitchenOrderException with a fixed message.
     */
    @Override
    public void handleItem(Item order) throws KitchenOrderException
    {
        try
        {
            beginForm(200, 74);
            emptyLine();
            // A printer number of -1 marks an order covering all orders: the source shows Kuchnia
            // and the title reads Wszystkie zamówienia, instead of the seat and order numbers.
            boolean allOrders = (order.getPrinterNumber() == -1);
            printFormText(200, 709, "Kasa:", allOrders ? "Kuchnia" : ("" + order.getSeatNumber()));
            printFormText(200, 709, "Dokument:", order.getDescriptionText());
            printFormText(200, 709, "Czas:", order.getKitchenTime().format2("HH:mm:ss"));
            // The service type is chosen in this order: EAT_IN, TAKEAWAY, then getParentUuid. In
            // getParentUuid, customerpickup in any letter case prints the self-pickup text, and
            // any other non-empty value is printed as the driver.
            if (order.getProductInfo() == OrderType.EAT_IN)
                printFormText(200, 709, "", encodeText("Na miejscu"));
            else if (order.getProductInfo() == OrderType.TAKEAWAY)
                printFormText(200, 709, "", encodeText("Na wynos"));
            else if (order.getParentUuid() != null && order.getParentUuid().length() > 0)
            {
                if (order.getParentUuid().toLowerCase().equals("customerpickup"))
                    printFormText(200, 709, "", encodeText("Odbiór własny"));
                else
                    printFormText(200, 709, "Kierowca:", encodeText(order.getParentUuid()));
            }
            if (order.getDescription2() != null && order.getDescription2().length() > 0)
                printFormText(200, 709, "Numer pagera:", encodeText(order.getDescription2()));
            emptyLine();
            printFormText(200, 709, "", encodeText(allOrders ? "Wszystkie zamówienia" : ("Zlecenie nr " + order.getOrderNumber())));
            // The table line is skipped for a null or empty value and for the value -1.
            if (order.getComments() != null && order.getComments().length() > 0 && !order.getComments().equals("-1"))
                printFormText(200, 709, "", "Stolik nr " + order.getComments());
            // An empty line prints when there is no description5, so the header has the same
            // height either way.
            if (order.getDescription5() != null && order.getDescription5().length() > 0)
                printFormText(200, 709, "", order.getDescription5());
            else
                printFormText(200, 709, "", "");
            // A deleted order prints a cancellation notice and marks every item quantity below as
            // anul. It also suppresses the finalized and changed notices.
            boolean isCanceled = false;
            if (order.isDeleted())
            {
                printFormText(200, 709, "", encodeText("Anulowano"));
                isCanceled = true;
            }
            if (order.isFinalized() && !order.isDeleted())
                printFormText(200, 709, "", encodeText("Zaktualizowano nr stolika"));
            if (order.isChanged() && !order.isDeleted())
                printFormText(200, 709, "", encodeText("Nastąpiły zmiany"));
            if (order.isFormulaItem())
                printFormText(200, 709, "", encodeText("Przerwa w łączności"));
            emptyLine();
            printFormText(200, 711, StringUtils.fitWidth("", 38, 38, '-'));
            printFormText(200, 711, " PRODUKT                    | " + encodeText("ILOŚĆ") + "  ");
            printFormText(200, 711, StringUtils.fitWidth("", 38, 38, '-'));
            order.clearChanges();
            int groupIdLast = 0;
            // Items are read by index up to getPriority(), not over getItems(). The inner scan
            // compares item j's description1 with each entry of getItems.
            for (int j = 0; j < order.getPriority(); j++)
            {
                // isPackNotDeleted becomes true when item j has a non-null description1 equal to
                // that of any entry in getItems. Such items print wyk. as their quantity and never
                // get the ## change marker.
                boolean isPackNotDeleted = false;
                for (int pos = 0; pos < order.getItems().length; pos++)
                {
                    if (order.getItem(j).getDescription1() != null)
                    {
                        if (order.getItem(j).getDescription1().equals(order.getItems()[pos].getDescription1()))
                        {
                            isPackNotDeleted = true;
                        }
                    }
                }
                String[] modifiers = order.getItem(j).getGastroComments();
                int groupId = order.getItem(j).getItemOrder();
                String name = encodeText(order.getItem(j).getName());
                if (order.getItem(j).isChanged() && !isPackNotDeleted)
                    name = "## " + name;
                // Formula and MelviLix items get a dash in front of any ## marker, so a changed
                // formula item reads -## name.
                if (order.getItem(j).isFormulaItem())
                    name = "-" + name;
                else if (order.getItem(j).isMelviLixItem())
                    name = "-" + name;
                String quantity1 = "";
                String prefix = "";
                // The quantity text is anul. for a Normal storno item or a deleted order, wyk. as
                // described above, empty for item id -6, and otherwise the quantity with three
                // decimals. A null quantity leaves the text empty.
                if (order.getItem(j).getQuantity() != null)
                {
                    if ((order.getItem(j).isStorno() && "Normal".equals(order.getItem(j).getStornoType())) || isCanceled)
                    {
                        quantity1 = "anul.";
                    }
                    else
                    {
                        if (isPackNotDeleted == false)
                        {
                            if (order.getItem(j).getItemId() == -6)
                                quantity1 = "";
                            else
                            {
                                Decimal quantity = order.getItem(j).getQuantity();
                                // When the order is changed, the sign moves into the prefix and
                                // the value is made positive, so -2 prints - before 2.000.
                                if (order.isChanged())
                                {
                                    prefix = quantity.isPositive() ? "+" : "-";
                                    if (quantity.isNegative())
                                        quantity = quantity.negate();
                                }
                                quantity1 = quantity.format("0.000");
                            }
                        }
                        else
                            quantity1 = "wyk.";
                    }
                }
                // A separator prints when the group id changes to a non-zero value: - 3 - for
                // group 3, and for group 999 a plain dash, but only if the previous group was
                // non-zero. Switching back to group 0 prints nothing.
                if (groupId != groupIdLast && groupId != 0)
                {
                    if (groupId == 999)
                    {
                        if (groupIdLast != 0)
                            printFormText(200, 711, StringUtils.centerText("-", 38, ' '));
                    }
                    else
                        printFormText(200, 711, StringUtils.centerText("- " + groupId + " -", 38, ' '));
                }
                // Names longer than 28 are cut to 25 plus ..., and shorter ones are padded to 28.
                // Then come a space, the sign prefix and the quantity, right-aligned in the rest
                // of 38: with prefix +, 28 + 1 + 1 leaves 8 columns, so 2.000 becomes three spaces
                // plus 2.000.
                name = name.trim();
                if (name.length() > 28)
                    name = name.substring(0, 25).concat("...");
                else
                    name = StringUtils.fitWidth(name, 28, 28, ' ');
                name += " ";
                name += prefix;
                name += StringUtils.padLeft(quantity1, 38 - name.length(), ' ');
                printFormText(200, 711, name);
                String detailText = order.getItem(j).getCommentsToItem();
                if (detailText != null && detailText.length() > 0)
                {
                    // Item comments wrap at 34, so the 4-character lead (two spaces, dash, space
                    // on the first line, four spaces after) brings each line to 38. Line breaks
                    // inside a piece are removed.
                    String[] detailLines = StringUtils.wrapText(detailText, 34);
                    String startLine = "  - ";
                    for (int k = 0; k < detailLines.length; k++)
                    {
                        detailLines[k] = startLine + encodeText(detailLines[k].replaceAll("(\\r|\\n)", ""));
                        detailLines[k] = StringUtils.fitWidth(detailLines[k], 38, 38, ' ');
                        printFormText(200, 711, detailLines[k]);
                        startLine = "    ";
                    }
                }
                // Modifiers are skipped for MelviLix items. Each modifier is rewritten in place in
                // the array from getGastroComments with a two-space, asterisk, space lead and
                // padded to 38.
                if (order.getItem(j).isMelviLixItem() == false)
                {
                    if (modifiers != null)
                    {
                        for (int k = 0; k < modifiers.length; k++)
                        {
                            modifiers[k] = "  * " + encodeText(modifiers[k].replaceAll("(\\r|\\n)", ""));
                            modifiers[k] = StringUtils.fitWidth(modifiers[k], 38, 38, ' ');
                            printFormText(200, 711, modifiers[k]);
                        }
                    }
                }
                groupIdLast = groupId;
            }
            printFormText(200, 711, StringUtils.fitWidth("", 38, 38, '-'));
            // The order comment heading gets a ## marker when the order itself is a MelviLix item.
            // The comment text is encoded before being wrapped at 38.
            if (order.getDescription4() != null && order.getDescription4().length() > 0)
            {
                if (order.isMelviLixItem())
                    printFormText(200, 709, "", "## Komentarz");
                else
                    printFormText(200, 709, "", "Komentarz");
                String[] charLines = StringUtils.wrapText(encodeText(order.getDescription4()), 38);
                for (String charLine : charLines)
                    printFormText(200, 711, charLine);
            }
            emptyLine();
            endForm(200);
        }
        catch (PrinterException ex)
        {
            throw new KitchenOrderException("Błąd podczas wydruku zamówienia kuchennego", ex);
        }
    }

    /**
     * Prints an invoice document from a PrinterModel in 38 columns and returns a new result from
     * PrinterFactory.createReport. The sections are header lines, dates and identifiers, seller,
     * optional tax payer, buyer, item table, VAT summary, totals, returnable packaging, payment
     * details, optional signature fields and up to two QR codes with text fallbacks. copy chooses
     * the KOPIA or ORYGINAŁ marker.
     */
    @Override
    public FiscalPrinter.PrintResult queryStatus(PrinterModel info, FiscalPrinter.SaleItem[] payments, boolean copy) throws PrinterException
    {
        new String();
        try
        {
            beginForm(200, 84);
            // The first header line joins getPostCode and getDocumentNumber with a space, then
            // wraps and centers them at 38.
            String[] charLines = StringUtils.wrapText(info.getPostCode() + " " + info.getDocumentNumber(), 38);
            for (String charLine : charLines)
                printFormText(200, 711, StringUtils.centerText(encodeText(charLine), 38, ' '));
            if (info.isDuplicate())
                printFormText(200, 711, StringUtils.centerText(encodeText("DUPLIKAT Z DNIA " + DateUtils.now().format2("dd.MM.yyyy")), 38, ' '));
            if (info.getOperator() != null && info.getOperator().length() > 0)
            {
                charLines = StringUtils.wrapText(info.getOperator(), 38);
                for (String charLine : charLines)
                    printFormText(200, 711, StringUtils.centerText(encodeText(charLine), 38, ' '));
            }
            if (info.getAddress() != null && info.getAddress().length() > 0)
            {
                charLines = StringUtils.wrapText(info.getAddress(), 38);
                for (String charLine : charLines)
                    printFormText(200, 711, StringUtils.centerText(encodeText(charLine), 38, ' '));
            }
            // A non-empty getVatNumber prints a centered label and the number here. It is printed
            // again under the first QR code.
            if (info.getVatNumber() != null && info.getVatNumber().length() > 0)
            {
                printFormText(200, 711, StringUtils.centerText(encodeText("KSeF nr."), 38, ' '));
                charLines = StringUtils.wrapText(info.getVatNumber(), 38);
                for (String charLine : charLines)
                    printFormText(200, 711, StringUtils.centerText(encodeText(charLine), 38, ' '));
            }
            printFormText(200, 711, "");
            if (info.getKsefStatus() != null && info.getKsefStatus().length() > 0)
                printFormText(200, 711, encodeText("Status KSeF: ") + encodeText(info.getKsefStatus()));
            if (info.getKsefDate() != null && info.getKsefDate().length() > 0)
                printFormText(200, 711, encodeText("Data wyst. KSeF: ") + info.getKsefDate());
            if (info.getDocumentDate() != null)
                printFormText(200, 711, encodeText("Data wystawienia: ") + info.getDocumentDate().format2("dd-MM-yyyy"));
            if (info.getDocumentDateOfSale() != null)
            {
                printFormText(200, 711, encodeText("Data dokonania dostawy"));
                printFormText(200, 711, encodeText("lub wykonania usługi: ") + info.getDocumentDateOfSale().format2("dd-MM-yyyy"));
            }
            printFormText(200, 711, encodeText("Numer kasy: ") + info.getPosName());
            if (info.getFooter() != null && !info.getFooter().isEmpty())
            {
                // Each comma in the footer gets a space after it, and the text is wrapped at 21.
                // After the 17-character label or indent, each line is at most 38.
                String[] sysNumLines = StringUtils.wrapText(info.getFooter().replace(",", ", "), 21);
                for (int i = 0; i < sysNumLines.length; i++)
                {
                    if (i == 0)
                        printFormText(200, 711, encodeText("Numer systemowy: ") + sysNumLines[i]);
                    else
                        printFormText(200, 711, encodeText("                 ") + sysNumLines[i]);
                }
            }
            if (info.getInvoiceSaleType() != null && !info.getInvoiceSaleType().isEmpty())
            {
                // The sale type wraps at 23 so it fits after the 15-character label or indent: 15
                // + 23 = 38.
                String[] typeLines = StringUtils.wrapText(info.getInvoiceSaleType(), 23);
                for (int i = 0; i < typeLines.length; i++)
                {
                    if (i == 0)
                        printFormText(200, 711, encodeText("Typ sprzedaży: ") + typeLines[i]);
                    else
                        printFormText(200, 711, encodeText("               ") + typeLines[i]);
                }
            }
            printFormText(200, 711, "");
            if (copy)
                printFormText(200, 711, StringUtils.centerText(encodeText("KOPIA"), 38, ' '));
            else
                printFormText(200, 711, StringUtils.centerText(encodeText("ORYGINAŁ"), 38, ' '));
            printFormText(200, 711, "");
            printFormText(200, 711, encodeText("--------------------------------------"));
            printFormText(200, 711, encodeText("Sprzedawca:"));
            charLines = StringUtils.wrapText(info.getShopInfo().getName(), 38);
            for (int i=0; i < charLines.length; i++)
                printFormText(200, 711, encodeText(charLines[i]));
            printFormText(200, 711, encodeText(info.getShopInfo().getStreetBuildingApartment()));
            printFormText(200, 711, encodeText(info.getShopInfo().getMiastoPoczta()));
            printFormText(200, 711, encodeText("NIP: " + info.getShopInfo().getNip()));
            if (info.getShopInfo().getBankAccount() != null && info.getShopInfo().getBankAccount().length() > 0)
            {
                printFormText(200, 711, encodeText("Numer konta bankowego:"));
                printFormText(200, 711, encodeText(info.getShopInfo().getBankAccount()));
            }
            if (info.getShopInfo().getBdo() != null && info.getShopInfo().getBdo().length() > 0)
                printFormText(200, 711, encodeText("Numer rejestrowy BDO: ") + info.getShopInfo().getBdo());
            if (info.getTaxPayerInfo() != null)
            {
                printFormText(200, 711, encodeText("--------------------------------------"));
                printFormText(200, 711, encodeText(info.getTaxPayerInfo().getDescription() + ":"));
                charLines = StringUtils.wrapText(info.getTaxPayerInfo().getName(), 38);
                for (int i=0; i < charLines.length; i++)
                    printFormText(200, 711, encodeText(charLines[i]));
                printFormText(200, 711, encodeText(info.getTaxPayerInfo().getStreetBuildingApartment()));
                printFormText(200, 711, encodeText(info.getTaxPayerInfo().getMiastoPoczta()));
                printFormText(200, 711, encodeText("NIP: " + info.getTaxPayerInfo().getNip()));
            }
            printFormText(200, 711, encodeText("--------------------------------------"));
            printFormText(200, 711, encodeText(info.getCustomerInfo().getDescription() + ":"));
            charLines = StringUtils.wrapText(info.getCustomerInfo().getName(), 38);
            for (int i=0; i < charLines.length; i++)
                printFormText(200, 711, encodeText(charLines[i]));
            printFormText(200, 711, encodeText(info.getCustomerInfo().getStreetBuildingApartment()));
            printFormText(200, 711, encodeText(info.getCustomerInfo().getMiastoPoczta()));
            if (info.getCustomerInfo().getDriveName() != null && !info.getCustomerInfo().getDriveName().isEmpty())
                printFormText(200, 711, encodeText("Kierowca: " + info.getCustomerInfo().getDriveName()));
            if (info.getCustomerInfo().getRegistrationNumber() != null && !info.getCustomerInfo().getRegistrationNumber().isEmpty())
                printFormText(200, 711, encodeText("Numer rejestracyjny: " + info.getCustomerInfo().getRegistrationNumber()));
            if (info.getCustomerInfo().getMeterInfo() != null && !info.getCustomerInfo().getMeterInfo().isEmpty())
                printFormText(200, 711, encodeText("Stan licznika: " + info.getCustomerInfo().getMeterInfo()));
            if (info.getCustomerInfo().getCarType() != null && !info.getCustomerInfo().getCarType().isEmpty())
                printFormText(200, 711, encodeText("Typ samochodu: " + info.getCustomerInfo().getCarType()));
            if (info.getCustomerInfo().getComment() != null && !info.getCustomerInfo().getComment().isEmpty())
                printFormText(200, 711, encodeText("Uwagi: " + info.getCustomerInfo().getComment()));
            printFormText(200, 711, encodeText("NIP: " + info.getCustomerInfo().getNip()));
            printFormText(200, 711, encodeText("--------------------------------------"));
            // isSourceRetailValueBrutto picks the column header, and it also decides whether the
            // gross or the net price getters fill the item lines.
            if (info.isSourceRetailValueBrutto())
                printFormText(200, 711, encodeText("Nazwa     Ilość JM *Cena Jedn. Brutto "));
            else
                printFormText(200, 711, encodeText("Nazwa      Ilość JM *Cena Jedn. Netto "));
            printFormText(200, 711, encodeText(" Wart.Netto Stawka Podatek Wart.Brutto"));
            printFormText(200, 711, encodeText("--------------------------------------"));
            for (PrinterModel.Line row : info.getItems())
            {
                String nam = row.getProductName();
                // A name over 18 characters first gets a full line of its first 38 characters.
                // Only the part beyond 38 continues into the 18-wide field, so a 45-character name
                // carries 7 characters over and a 30-character name leaves the field blank.
                if (nam.length() > 18)
                {
                    printFormText(200, 711, encodeText(StringUtils.fitWidth(nam, 38, 38, ' ')));
                    if (nam.length() > 38)
                        nam = nam.substring(38);
                    else
                        nam = "";
                }
                // The item line is 18 + 6 + 4 + 2 + 8 = 38: name, quantity with three digits,
                // unit, " *" and price. Without a discount, or with per-line discounts off, the
                // price comes from getPriceBrutto or getPriceNetto. Otherwise getPriceBaseBrutto
                // or getPriceBaseNetto is used, followed by a Rabat line for a positive discount
                // or, when printMarkup is set, a Narzut line; both show the negated value.
                if (row.getDiscountValue().isZero() || !printLineDiscount)
                {
                    nam = StringUtils.fitWidth(nam, 18, 18, ' ');
                    nam += StringUtils.padLeft(row.getQuantity().formatWithDigits(3), 6, ' ');
                    nam += StringUtils.padLeft(row.getUnitName(), 4, ' ');
                    nam += " *";
                    if (info.isSourceRetailValueBrutto())
                        nam += StringUtils.fitWidth(row.getPriceBrutto().format("0.00"), 8, 8, ' ');
                    else
                        nam += StringUtils.fitWidth(row.getPriceNetto().format("0.00"), 8, 8, ' ');
                    printFormText(200, 711, encodeText(nam));
                }
                else
                {
                    nam = StringUtils.fitWidth(nam, 18, 18, ' ');
                    nam += StringUtils.padLeft(row.getQuantity().formatWithDigits(3), 6, ' ');
                    nam += StringUtils.padLeft(row.getUnitName(), 4, ' ');
                    nam += " *";
                    if (info.isSourceRetailValueBrutto())
                        nam += StringUtils.fitWidth(row.getPriceBaseBrutto().format("0.00"), 8, 8, ' ');
                    else
                        nam += StringUtils.fitWidth(row.getPriceBaseNetto().format("0.00"), 8, 8, ' ');
                    printFormText(200, 711, encodeText(nam));
                    if (row.getDiscountValue().isPositive() == true)
                        printFormText(200, 711, encodeText(StringUtils.fitWidth("Rabat:", 24, 24, ' ') +
                                StringUtils.fitWidth(row.getDiscountValue().negate().format("0.00"), 12, 12, ' ')));
                    else if (this.printMarkup)
                        printFormText(200, 711, encodeText(StringUtils.fitWidth("Narzut:", 24, 24, ' ') +
                                StringUtils.fitWidth(row.getDiscountValue().negate().format("0.00"), 12, 12, ' ')));
                }
                // The value line is 2 + 9 net + 3 rate + % + 8 VAT + 15 gross = 38 columns.
                String sum = "  ";
                sum += StringUtils.fitWidth(row.getAmountNetto().format("0.00"), 9, 9, ' ');
                sum += StringUtils.padLeft(row.getVatRate(), 3, ' ');
                sum += "%";
                sum += StringUtils.padLeft(row.getVatAmount().format("0.00"), 8, ' ');
                sum += StringUtils.padLeft(row.getAmountBrutto().format("0.00"), 15, ' ');
                printFormText(200, 711, encodeText(sum));
            }
            printFormText(200, 711, encodeText("--------------------------------------"));
            printFormText(200, 711, encodeText("St.VAT Wart.Netto Wart.VAT Wart.Brutto"));
            printFormText(200, 711, encodeText("--------------------------------------"));
            for (int j = 0; j < info.getVatInfo().length; j++)
            {
                TaxSummary rate = info.getVatInfo()[j];
                // A VAT summary row has the rate name plus % in 3 columns, then net in 12, VAT in
                // 11 and gross in 12, right-aligned, for 38 in total. The total row below uses
                // three spaces in place of the rate.
                String text = StringUtils.fitWidth(rate.getVatRate().getName() + "%", 3, 3, ' ');
                text += StringUtils.padLeft(rate.getNetto().format("0.00"), 12, ' ');
                text += StringUtils.padLeft(rate.getVat().format("0.00"), 11, ' ');
                text += StringUtils.padLeft(rate.getBrutto().format("0.00"), 12, ' ');
                printFormText(200, 711, encodeText(text));
            }
            String sumal = "   ";
            sumal += StringUtils.padLeft(info.getVatTotalNetto().format("0.00"), 12, ' ');
            sumal += StringUtils.padLeft(info.getVatTotalVat().format("0.00"), 11, ' ');
            sumal += StringUtils.padLeft(info.getVatTotalBrutto().format("0.00"), 12, ' ');
            printFormText(200, 711, encodeText(sumal));
            printFormText(200, 711, encodeText("--------------------------------------"));
            sumal = info.getTotal().format("0.00");
            // Totals put the label, padded to 38 minus the value length, before the value. A
            // 7-character 1234.56 gets a 31-column label, so the row is exactly 38.
            sumal = StringUtils.fitWidth("Razem: ", 38 - sumal.length(), 38 - sumal.length(), ' ') + sumal;
            printFormText(200, 711, sumal);
            // The packaging section appears when either the returned or the sold amount is
            // non-zero. Returned entries print their quantity and amount negated; sold entries
            // print them as they are.
            if (!info.getPackagesReturnedAmount().isZero() || !info.getPackagesSoldAmount().isZero())
            {
                printFormText(200, 711, "");
                printFormText(200, 711, encodeText("        Opakowania zwrotne            "));
                printFormText(200, 711, encodeText("--------------------------------------"));
                if (!info.getPackagesReturnedAmount().isZero())
                {
                    for (PrinterModel.Payment position : info.getPackagesReturned())
                    {
                        sumal = "Zwrot ";
                        sumal += StringUtils.fitWidth(position.getProductName(), 12, 12, ' ');
                        sumal += StringUtils.padLeft(position.getQuantity().negate().format("0"), 4, ' ');
                        sumal += "*";
                        sumal += StringUtils.fitWidth(position.getPrice().format("0.00"), 7, 7, ' ');
                        sumal += StringUtils.padLeft(position.getAmount().negate().format("0.00"), 8, ' ');
                        printFormText(200, 711, encodeText(sumal));
                    }
                }
                if (!info.getPackagesSoldAmount().isZero())
                {
                    for (PrinterModel.Payment dep : info.getPackagesSold())
                    {
                        sumal = "Sprz. ";
                        sumal += StringUtils.fitWidth(dep.getProductName(), 12, 12, ' ');
                        sumal += StringUtils.padLeft(dep.getQuantity().format("0"), 4, ' ');
                        sumal += "*";
                        sumal += StringUtils.fitWidth(dep.getPrice().format("0.00"), 7, 7, ' ');
                        sumal += StringUtils.padLeft(dep.getAmount().format("0.00"), 8, ' ');
                        printFormText(200, 711, encodeText(sumal));
                    }
                }
                sumal = info.getTotalPackages().format("0.00");
                sumal = StringUtils.fitWidth("Razem: ", 38 - sumal.length(), 38 - sumal.length(), ' ') + sumal;
                printFormText(200, 711, encodeText(sumal));
                printFormText(200, 711, encodeText("--------------------------------------"));
            }
            printFormText(200, 711, "");
            sumal = info.getValueToPay().format("0.00");
            sumal = StringUtils.fitWidth("Do zapłaty: ", 38 - sumal.length(), 38 - sumal.length(), ' ') + sumal;
            printFormText(200, 711, encodeText(sumal));
            // The split-payment lines need both the net and the VAT part to be non-zero.
            if (!info.getTotalNettoSp().isZero() && !info.getTotalVatSp().isZero())
            {
                printFormText(200, 711, StringUtils.fitWidth(encodeText("W tym minimum podzieloną płatnością:"),
                        38, 38, ' '));
                printFormText(200, 711, encodeText(
                        padRightText("Netto: " + info.getTotalNettoSp().format("0.00"),
                                "VAT: " + info.getTotalVatSp().format("0.00"), 38)));
            }
            printFormText(200, 711, encodeText("Słownie:"));
            // The amount to pay, in Polish words, is cut to 38 characters, so a long amount loses
            // its tail.
            printFormText(200, 711, encodeText(StringUtils.truncate(Amounts.toPolishWords(info.getValueToPay()), 38)));
            printFormText(200, 711, "");
            // A positive getDeposit is labelled Rabat and a negative one Narzut; zero prints
            // nothing.
            if (!info.getDeposit().isZero())
            {
                sumal = info.getDeposit().format("0.00");
                if (info.getDeposit().isPositive())
                    sumal = StringUtils.fitWidth("Rabat: ", 38 - sumal.length(), 38 - sumal.length(), ' ') + sumal;
                else
                    sumal = StringUtils.fitWidth("Narzut: ", 38 - sumal.length(), 38 - sumal.length(), ' ') + sumal;
                printFormText(200, 711, sumal);
            }
            if (info.getPaymentDate() != null)
            {
                // A DAY payment type labels the date as a fixed payment day; any other type labels
                // it as a due term.
                if (info.getPaymentType().equals(PrinterModel.PeriodType.DAY))
                {
                    sumal = info.getPaymentDate().format2("dd.MM.yyyy");
                    sumal = StringUtils.fitWidth("Płatne w dniu: ", 38 - sumal.length(), 38 - sumal.length(), ' ') + sumal;
                    printFormText(200, 711, encodeText(sumal));
                }
                else
                {
                    sumal = info.getPaymentDate().format2("dd.MM.yyyy");
                    sumal = StringUtils.fitWidth("Płatne w terminie: ", 38 - sumal.length(), 38 - sumal.length(), ' ') + sumal;
                    printFormText(200, 711, encodeText(sumal));
                }
            }
            sumal = info.getValuePaid().format("0.00");
            sumal = StringUtils.fitWidth("Zapłacono: ", 38 - sumal.length(), 38 - sumal.length(), ' ') + sumal;
            printFormText(200, 711, encodeText(sumal));
            if (info.getPackagesDocTotalValue() != null && !info.getPackagesDocTotalValue().isZero())
            {
                sumal = info.getPackagesDocTotalValue().format("0.00");
                sumal = StringUtils.fitWidth(info.getPackagesDocNo() + ":", 38 - sumal.length(), 38 - sumal.length(), ' ') + sumal;
                printFormText(200, 711, encodeText(sumal));
            }
            printFormText(200, 711, encodeText("Forma płatności:"));
            charLines = StringUtils.wrapText(info.getPaymentMethod(), 38);
            for (String charLine : charLines)
                printFormText(200, 711, encodeText(charLine));
            // getCashier carries the GTU groups here. Up to 28 characters fit on the labelled
            // line; longer text is split at 38 under its own label line.
            if (info.getCashier() != null && info.getCashier().length() > 0)
            {
                if (info.getCashier().length() > 28)
                {
                    printFormText(200, 711, encodeText("Grupy GTU:"));
                    charLines = StringUtils.splitByWidth(info.getCashier(), 38);
                    for (String charLine : charLines)
                        printFormText(200, 711, encodeText(charLine));
                }
                else
                {
                    sumal = info.getCashier();
                    sumal = StringUtils.fitWidth("Grupy GTU:", 38 - sumal.length(), 38 - sumal.length(), ' ') + sumal;
                    printFormText(200, 711, encodeText(sumal));
                }
            }
            // The comment uses the same 28-character threshold, but wraps at 38 instead of
            // splitting by width.
            if (info.getComment() != null && info.getComment().length() > 0)
            {
                if (info.getComment().length() > 28)
                {
                    printFormText(200, 711, encodeText("Komentarz:"));
                    charLines = StringUtils.wrapText(info.getComment(), 38);
                    for (String charLine : charLines)
                        printFormText(200, 711, encodeText(charLine));
                }
                else
                {
                    sumal = info.getComment();
                    sumal = StringUtils.fitWidth("Komentarz:", 38 - sumal.length(), 38 - sumal.length(), ' ') + sumal;
                    printFormText(200, 711, encodeText(sumal));
                }
            }
            printFormText(200, 711, "");
            if (vatInvoiceSignature)
            {
                printFormText(200, 711, encodeText(StringUtils.centerText(info.getLabel(), 38, ' ')));
                printFormText(200, 711, "");
                printFormText(200, 711, "");
                printFormText(200, 711, encodeText("  ..................................  "));
                printFormText(200, 711, encodeText("     imię, nazwisko, podpis osoby     "));
                printFormText(200, 711, encodeText(" upoważnionej do wystaw. faktury VAT  "));
                printFormText(200, 711, "");
                printFormText(200, 711, "");
                printFormText(200, 711, encodeText("  ..................................  "));
                printFormText(200, 711, encodeText("     imię, nazwisko, podpis osoby     "));
                printFormText(200, 711, encodeText(" upoważnionej do odbioru faktury VAT  "));
            }
            // A non-empty getCity is printed as a QR code. If printQrCode throws anything, the
            // same text is printed instead, split at getCharsPerLine. In both cases getVatNumber
            // follows as split text.
            if (info.getCity() != null && info.getCity().length() > 0)
            {
                printFormText(200, 711, "");
                printFormText(200, 711, encodeText("        Sprawdź fakturę w KSeF:       "));
                try
                {
                    printQrCode(200, info.getCity());
                }
                catch (Exception ex)
                {
                    charLines = StringUtils.splitByWidth(info.getCity(), getCharsPerLine());
                    for (String charLine : charLines)
                        printFormText(200, 711, encodeText(charLine));
                }
                if (info.getVatNumber() != null && info.getVatNumber().length() > 0)
                {
                    charLines = StringUtils.splitByWidth(info.getVatNumber(), getCharsPerLine());
                    for (String charLine : charLines)
                        printFormText(200, 711, encodeText(charLine));
                }
            }
            // getGroup gets the second QR code, with the same text fallback on any exception.
            if (info.getGroup() != null && info.getGroup().length() > 0)
            {
                printFormText(200, 711, "");
                printFormText(200, 711, encodeText("        Sprawdź wystawcę w KSeF:      "));
                try
                {
                    printQrCode(200, info.getGroup());
                }
                catch (Exception ex)
                {
                    charLines = StringUtils.splitByWidth(info.getGroup(), getCharsPerLine());
                    for (String charLine : charLines)
                        printFormText(200, 711, encodeText(charLine));
                }
            }
            this.endForm(200);
        }
        catch (PrinterException ex)
        {
            // Only a PrinterException is rewrapped. The result below is created only after the
            // form has ended without error.
            throw new PrinterException("Błąd podczas wydruku faktury", ex);
        }
        return PrinterFactory.createReport();
    }

    /**
     * Prints an order-number confirmation: title, current time, cashier, optional table number,
     * the number in large lines from formatOrderNumberLines, and a plain Numer line. The labelled
     * rows fill 38 columns, for example the 8-character Kasjer: label plus a 30-wide name. A
     * PrinterException becomes an OrderException with a localized message.
     */
    @Override
    public void notifyItemChanged(final int number, String cashierName, String tableNumber) throws OrderException
    {
        try
        {
            beginForm(200, 84);
            try
            {
                printFormText(200, 711, StringUtils.centerText(encodeText("NUMER ZAMÓWIENIA"), 38, ' '));
                printFormText(200, 711, "");
                printFormText(200, 711, "Data:                 " + DateUtils.now().format2("dd.MM.yyyy HH:mm"));
                printFormText(200, 711, "Kasjer: " + StringUtils.padLeft(cashierName, 30, ' '));
                if (tableNumber != null && tableNumber.length() > 0)
                    printFormText(200, 711, "Numer stolika:" + StringUtils.padLeft(tableNumber, 24, ' '));
                printFormText(200, 711, "");
                // With orderNumberLimit set, 2 is passed as the second argument of
                // formatOrderNumberLines, otherwise -1. The other arguments are fixed, and each
                // returned line is centered at 38.
                String[] aChars = StringUtils.formatOrderNumberLines(number, orderNumberLimit ? 2 : -1, 7, "\u007f");
                for (int i = 0; i < aChars.length; i++)
                    printFormText(200, 711, StringUtils.centerText(aChars[i], 38, ' '));
                printFormText(200, 711, "");
                String orderNumberStr = Integer.toString(number);
                // orderNumberLimit keeps only the last two digits, so 1234 prints 34 while 7 stays
                // 7.
                orderNumberStr = (orderNumberLimit) ?
                        orderNumberStr.substring(orderNumberStr.length() > 2 ? (orderNumberStr.length() - 2) : 0) : orderNumberStr;
                printFormText(200, 711, "Numer: " + StringUtils.padLeft(orderNumberStr, 31, ' '));
                printFormText(200, 711, "");
            }
            finally
            {
                endForm(200);
            }
        }
        catch (PrinterException ex)
        {
            throw new OrderException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), ex);
        }
    }

    /**
     * Ends the Polish card confirmations: KOPIA or ORYGINAL according to the copy flag, the
     * labelled tag values that are non-empty, and the merchant address wrapped to the line width
     * after a blank line.
     */
    protected void printTransactionFooter(int number, PaymentTerminal.TransactionData data, boolean copy) throws PrinterException
    {
        printFormText(number, 711, "");
        if (copy)
            printFormText(number, 711, StringUtils.centerText(encodeText("KOPIA"), getLineWidth(), ' '));
        else
            printFormText(number, 711, StringUtils.centerText(encodeText("ORYGINAL"), getLineWidth(), ' '));
        printFormText(number, 711, "");
        if (data.getAid().length() != 0)
            printFormText(number, 711, padRightText("AID:", data.getAid(), getLineWidth()));
        if (data.getResponseCode().length() != 0)
            printFormText(number, 711, padRightText("TC:", data.getResponseCode(), getLineWidth()));
        if (data.getAtc().length() != 0)
            printFormText(number, 711, padRightText("ATC:", data.getAtc(), getLineWidth()));
        if (data.getCurrencyName().length() != 0)
            printFormText(number, 711, padRightText("AAC:", data.getCurrencyName(), getLineWidth()));
        if (data.getCardNumberMasked().length() != 0)
            printFormText(number, 711, padRightText("ARQC:", data.getCardNumberMasked(), getLineWidth()));
        if (data.getMerchantAddress() != null && data.getMerchantAddress().length() > 0)
        {
            printFormText(number, 711, "");
            String[] charLines = StringUtils.wrapText(data.getMerchantAddress(), getLineWidth());
            for (String charLine : charLines)
                printFormText(number, 711, encodeText(charLine));
        }
    }

    /**
     * Closes the open fiscal receipt. A cancelled receipt only clears currentTransaction.
     * Otherwise the method sets the cashier field and optional barcode with ftrcfg, applies the
     * receipt discount, sends the NIP unless it goes on the cashier line, sends the paid total
     * through sendTrend, and adds the extra footer for non-zero receipts. A PrinterException sends
     * prncancel and is rethrown; on success currentTransaction is cleared and the additional texts
     * are printed.
     */
    @Override
    public FiscalPrinter.PrintResult finishReceipt(FiscalPrinter.Receipt transaction, Decimal amount, FiscalPrinter.Discount discount,
                                                   FiscalPrinter.SaleItem[] payments, FiscalPrinter.AdditionalInfo[] markers) throws PrinterException
    {
        // A cancelled receipt sends nothing to the printer: the transaction is dropped and a new
        // result is returned.
        if (transaction != null && ((FiscalPrinter3.ReceiptState) transaction).cancelled)
        {
            currentTransaction = null;
            return PrinterFactory.createReport();
        }
        checkTransaction(transaction);
        try
        {
            FiscalPrinter3.Param barcode;
            // The barcode text comes from formatDateNumber, using the receipt label, cashierId and
            // receiptShopNumber.
            if (printBarcodeSystemNo)
            {
                // The barcode is built from the receipt id of this transaction. The transaction
                // must therefore be a FiscalPrinter3.ReceiptState, or the cast throws
                // ClassCastException.
                String code = AbstractFiscalPrinter.formatDateNumber(((FiscalPrinter3.ReceiptState) transaction).label, cashierId, receiptShopNumber, null);
                barcode = new FiscalPrinter3.Param("bc", code);
            }
            else
                barcode = null;
            String cashier;
            // With printNipOnCashier, the cashier field holds the NIP line that formatNipLine
            // builds at 17 characters, when it returns one; otherwise it holds the encoded cashier
            // name cut to 17.
            if (printNipOnCashier)
            {
                if (formatNipLine(markers, 17, true) != null)
                    cashier = formatNipLine(markers, 17, true);
                else
                    cashier = StringUtils.truncate(encodeText(getCashierName(this.cashier)), 17);
            }
            else
                cashier = StringUtils.truncate(encodeText(getCashierName(this.cashier)), 17);
            FiscalPrinter3.Param cashierParam = new FiscalPrinter3.Param("cc", cashier);
            if (barcode != null)
                sendCommand(new FiscalPrinter3.Command("ftrcfg", cashierParam, barcode));
            else
                sendCommand(new FiscalPrinter3.Command("ftrcfg", cashierParam));
            applyDiscount(discount);
            // The amount sent as paid is the sum of the payments in the default currency plus the
            // foreign-currency payments converted at their rates.
            Decimal paid = sumPayments(payments).add(sumCurrencyPayments(payments));
            // When the NIP already went onto the cashier line, it is not sent again through
            // trnipset.
            if (!printNipOnCashier)
                printNipNumber(markers);
            try
            {
                sendTrend(paid, amount.isZero());
            }
            catch (PrinterException ex)
            {
                // Recovery is tried only for a non-zero amount whose cause is a ProtocolFailure
                // with error number 2005 or 2064; everything else is rethrown. The receipt then
                // counts as stored when its receiptNumber is one less than the printer's receipt
                // count: receiptNumber 41 with a count of 42 is accepted, while 40 is rethrown.
                if (amount.isZero() || ex.getCause() == null || !(ex.getCause() instanceof FiscalPrinter3.ProtocolFailure))
                    throw ex;
                FiscalPrinter3.ProtocolFailure cause = (FiscalPrinter3.ProtocolFailure) ex.getCause();
                if (cause.getInfo().getErrorNumber() != 2005 && cause.getInfo().getErrorNumber() != 2064)
                    throw ex;
                // the error is ignored when the printer's receipt counter shows the receipt was stored
                FiscalPrinter.DeviceStatus counter = getFiscalReport(1);
                if (((FiscalPrinter3.ReceiptState) currentTransaction).receiptNumber != counter.getReceiptCount() - 1)
                    throw ex;
                logFine("", "Paragon zaakceptowany po weryfikacji liczników", 0);
            }
            // The footer lines and clearTrend apply only to non-zero receipts. printExtraFooter
            // reads currentTransaction, so it must run before the transaction is cleared below.
            if (!amount.isZero())
            {
                findVatRateIndexReset();
                printExtraFooter(markers);
                clearTrend();
            }
        }
        catch (PrinterException ex)
        {
            // prncancel is sent for any PrinterException from this block, including one rethrown
            // by the recovery check.
            sendCommand(new FiscalPrinter3.Command("prncancel"));
            throw ex;
        }
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.###_Zakonczono_poprawnie"), 0);
        currentTransaction = null;
        // Additional texts print after the receipt is closed. Any exception there is dropped, and
        // the result is still returned.
        try
        {
            printAdditionalTexts(markers);
        }
        catch (Exception ex)
        {
        }
        return PrinterFactory.createReport();
    }

    /**
     * Starts the Polish card confirmations: a two-line bold title, date, POS and cashier,
     * transaction number, a combined TID/MID line, bill number, card, scheme with validity,
     * amount, cash-back and authorization code. The second title line is the credit text for
     * language R, otherwise the voiding text when voided is true, otherwise the card payment text.
     */
    protected void printConfirmationHeader(int number, PaymentTerminal.TransactionData data, boolean voided) throws PrinterException
    {
        printFormText(number, 711, "");
        printFormLine(number, 711, false, true, StringUtils.centerText(encodeText("POTWIERDZENIE"), getLineWidth(), ' '));
        if (data.getLanguage().compareTo("R") == 0)
            printFormLine(number, 711, false, true, StringUtils.centerText(encodeText("TRANSAKCJI UZNANIA"), getLineWidth(), ' '));
        else if (voided)
            printFormLine(number, 711, false, true, StringUtils.centerText(encodeText("UNIEWAŻNIENIA"), getLineWidth(), ' '));
        else
            printFormLine(number, 711, false, true, StringUtils.centerText(encodeText("ZAPŁATY KARTĄ"), getLineWidth(), ' '));
        printFormText(number, 711, "");
        if (data.getTransactionDate() != null)
            printFormText(number, 711, padRightText("Data transakcji:", String.format("%1$tF %1$tT", data.getTransactionDate()), getLineWidth()));
        printFormText(number, 711, padRightText("Kasa: " + String.valueOf(data.getTimeoutSeconds()), "Kasjer: " + data.getMessage(), getLineWidth()));
        printFormText(number, 711, padRightText("Nr transakcji:", String.valueOf(data.getSequenceNumber()), getLineWidth()));
        // TID is padded to 17 columns and MID to 21, so together they fill 38.
        printFormText(number, 711, padRightText(padRightText("TID:", data.getReferenceNumber(), 17), padRightText(" MID:", data.getCardholderName(), 21), getLineWidth()));
        printFormText(number, 711, padRightText("Nr rachunku:", String.valueOf(data.getRetryCount()), getLineWidth()));
        // The card text is cut to 26 characters so it fits after the 6-character label.
        if (data.getCardExpiry().length() > 0)
            printFormText(number, 711, padRightText("Karta:", StringUtils.truncate(data.getCardExpiry(), 26), getLineWidth()));
        // Scheme and validity share one line, which prints only when the scheme is non-empty. The
        // validity is masked the same way as in printTransactionHeader.
        if (data.getPaymentScheme().length() > 0)
        {
            String year = String.format("%02d", data.getDateTime().get(Calendar.YEAR)%100);
            String month = String.format("%02d", data.getDateTime().get(Calendar.MONTH)+1);
            if (year.equals("00"))
            {
                year = "**";
                month = "**";
            }
            printFormText(number, 711, padRightText(data.getPaymentScheme() + " (" + data.getTerminalId() + ")", "Ważna do:" + String.format("%s/%s", month, year), getLineWidth()));
        }
        printFormText(number, 711, "");
        // The amount is getReceiptCopies divided by 100 and rounded half-up, and a zero amount
        // hides the line. Language R labels it Uznanie; other languages label it Sprzedaż.
        Decimal amount = Amounts.fromInt(data.getReceiptCopies()).divideHalfUp(Amounts.fromInt(100), 2);
        if (!amount.isZero())
        {
            if (!data.getLanguage().equals("R"))
                printFormLine(number, 711, false, true, padRightText("Sprzedaż:", amount.format("0.00") + " PLN", getLineWidth()));
            else
                printFormLine(number, 711, false, true, padRightText("Uznanie:", amount.format("0.00") + " PLN", getLineWidth()));
        }
        if (!data.getCashback().isZero())
            printFormLine(number, 711, false, true, padRightText("Cashback:", data.getCashback().format("0.00") + " PLN", getLineWidth()));
        if (data.getAuthorizationCode().length() > 0)
            printFormText(number, 711, padRightText("Kod autoryzacji:", data.getAuthorizationCode(), getLineWidth()));
    }

    /**
     * Prints plain lines split at the 38-column width, each encoded and padded to the full width.
     * A non-empty barcode is configured with ftrcfg right after beginForm, before the text.
     */
    @Override
    public void printNonFiscal(String[] lines, String barcode) throws PrinterException
    {
        beginForm(200, 84);
        if (barcode != null && barcode.length() > 0)
        {
            FiscalPrinter3.Param param = new FiscalPrinter3.Param("bc", barcode);
            sendCommand(new FiscalPrinter3.Command("ftrcfg", param));
        }
        try
        {
            List<String> textLines = new ArrayList<>();
            int width = getLineWidth();
            // Splitting happens before encoding, so each piece holds at most width characters of
            // the raw text.
            for (String line : lines)
                textLines.addAll(Arrays.asList(StringUtils.splitByWidth(line, width)));
            for (String textLine : textLines)
                printFormText(200, 711, StringUtils.fitWidth(encodeText(textLine), width, width, ' '));
        }
        finally
        {
            endForm(200);
        }
    }

    /**
     * Starts a form with a formstart command carrying the number, the header and a text, in place
     * of beginForm. applyCoupon uses it in special mode.
     */
    protected void beginFormWithHeader(int number, int header, String text) throws PrinterException
    {
        FiscalPrinter3.Param param = new FiscalPrinter3.Param("fn", number);
        FiscalPrinter3.Param param2 = new FiscalPrinter3.Param("fh", header);
        FiscalPrinter3.Param param3 = new FiscalPrinter3.Param("al", text);
        sendCommand(new FiscalPrinter3.Command("formstart", param, param2, param3));
    }

    /**
     * English DCC voided slip, reached from printTransactionReceipt. The header is printed with
     * voided true, so the title is TRANSACTION VOIDED and the closing account sentence is left
     * out; the merchant name and the EMV tags follow.
     */
    public void printDccRejected(PaymentTerminal.TransactionData data, boolean copy) throws PaymentProcessException
    {
        try
        {
            beginForm(200, 84);
            try
            {
                printTransactionHeader(200, data, true);
                printFormText(200, 711, "");
                if (data.getMerchantName() != null && data.getMerchantName().length() > 0)
                    printFormText(200, 711, StringUtils.centerText(encodeText(data.getMerchantName()), getLineWidth(), ' '));
                printEmvTagsAndCopy(200, data, copy);
            }
            finally
            {
                endForm(200);
            }
        }
        catch (PrinterException ex)
        {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    /**
     * Reprints through printTransactionReceipt, so a copy uses the rejected-transaction layout,
     * with the copy flag selecting the marker.
     */
    @Override
    public void printCopy(PaymentTerminal.TransactionData transaction, boolean copy) throws PaymentProcessException
    {
        printTransactionReceipt(transaction, copy);
    }

    /**
     * Polish PIN-confirmed transaction; DCC data goes to printPinSlip instead.
     */
    public void printPinTransaction(PaymentTerminal.TransactionData data, boolean copy) throws PaymentProcessException
    {
        if (data.getDccAmount() != null && !data.getDccAmount().isZero() && data.getAmount() != null && !data.getAmount().isZero())
        {
            printPinSlip(data, copy);
            return;
        }
        try
        {
            beginForm(200, 84);
            try
            {
                printConfirmationHeader(200, data, false);
                printFormText(200, 711, "");
                printFormText(200, 711, StringUtils.centerText(encodeText("Transakcja potwierdzona"), getLineWidth(), ' '));
                printFormText(200, 711, StringUtils.centerText(encodeText("Kod PIN zgodny"), getLineWidth(), ' '));
                printTransactionFooter(200, data, copy);
            }
            finally
            {
                endForm(200);
            }
        }
        catch (PrinterException ex)
        {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    /**
     * Sends a trnipset command, cut to 20 characters, for every NIP_NUMBER marker with a non-empty
     * value; other markers are ignored. Errors are logged at SEVERE and not rethrown, so
     * finishReceipt carries on.
     */
    protected void printNipNumber(FiscalPrinter.AdditionalInfo[] markers)
    {
        try
        {
            for (FiscalPrinter.AdditionalInfo marker : markers)
            {
                String text = "";
                switch (marker.getType())
                {
                    case NIP_NUMBER:
                        text = marker.getValue();
                        break;
                    default:
                        break;
                }
                if (text.length() > 0)
                {
                    FiscalPrinter3.Param param = new FiscalPrinter3.Param("ni", StringUtils.truncate(text, 20));
                    sendCommand(new FiscalPrinter3.Command("trnipset", param));
                }
            }
        }
        catch (PrinterException ex)
        {
            this.logger.logWithCause(Level.SEVERE, MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_podczas_drukowania_linii_dodatkowych_stopki"), ex);
        }
    }

    /**
     * Prints a value under a short label across wrapped lines. A label longer than 5 characters
     * uses a 10-wide label, a 29-wide value and place 709; a label of up to 5 uses 5, 34 and 706.
     * Before wrapping, $n becomes a line break and $l is set on its own line, so a$lb yields a, $l
     * and b. Nothing prints when wrapping yields no lines, and only the first line shows the
     * label.
     */
    protected void printLabelValue(String label, String value) throws PrinterException
    {
        int labelWidth = 5;
        int valueWidth;
        int place;
        if (label.length() > 5)
        {
            labelWidth = 10;
            valueWidth = 29;
            place = 709;
        }
        else
        {
            valueWidth = 34;
            place = 706;
        }
        String labelText = StringUtils.truncate(encodeText(label), labelWidth);
        String[] valueLines = StringUtils.wrapText(encodeText(value).replace("$n", "\n").replace("$l", "\n$l\n"), valueWidth);
        if (valueLines.length == 0)
            return;
        boolean first = true;
        for (String valueLine : valueLines)
        {
            if (first)
            {
                printFormText(200, place, labelText, StringUtils.fitToWidth(valueLine, valueWidth));
                first = false;
            }
            else
                printFormText(200, place, "", StringUtils.fitToWidth(valueLine, valueWidth));
        }
    }

    /**
     * Extended cashier shift report, used when cashierShiftReportType is EXTENDED; any other value
     * falls back to the FiscalPrinter3 layout. isDetailed makes every row print even when zero;
     * otherwise most rows appear only with a non-zero value. endForm runs in all cases, and
     * exceptions pass to the caller unchanged.
     */
    @Override
    public void printCashStatus(FiscalPrinter.CashStatusReport report) throws PrinterException
    {
        if (this.cashierShiftReportType.equals("EXTENDED"))
        {
            boolean isPartial = report.isDetailed();
            try
            {
                // Operation names are in English only when the default locale language is en
                // (case-insensitive); otherwise they are Polish.
                String language = Locale.getDefault().getLanguage();
                beginForm(200, 84);
                printFormText(200, 711, StringUtils.centerText(encodeText("RAPORT KASJERA"), 38, ' '));
                if (report.getSubtitle() != null && report.getSubtitle().length() > 0)
                    printFormText(200, 711, StringUtils.centerText(encodeText(report.getSubtitle()), 38, ' '));
                printFormText(200, 711, "");
                printFormText(200, 711, padRightText("Kasjer:", getCashierName(report.getOperator()), 38));
                printFormText(200, 711, padRightText("Data:", DateUtils.now().format2("dd.MM.yyyy HH:mm"), 38));
                printFormText(200, 711, padRightText("Numer kasy:", report.getECRNumber(), 38));
                printFormText(200, 711, padRightText("Zmianę otwarto:", report.getShiftBeginTime().format2("yyyy-MM-dd HH:mm:ss"), 38));
                printFormText(200, 711, padRightText("Zmianę zamknięto:", report.getShiftEndTime().format2("yyyy-MM-dd HH:mm:ss"), 38));
                printFormText(200, 711, "");
                printFormText(200, 711, "--------------------------------------");
                printFormText(200, 711, padRightText("Czas trwania zmiany:", TimeUtils.formatDuration(report.getShiftBeginTime(), report.getShiftEndTime()), 38));
                printFormText(200, 711, padRightText("Paragonów/godz.:", TimeUtils.formatRateDuration(report.getTotalReceiptCount(), report.getShiftBeginTime(), report.getShiftEndTime()), 38));
                if (isPartial || report.getTotalReceiptCount() > 0)
                    printFormText(200, 711, padRightText("Ilość parg. wystawionych:", String.valueOf(report.getTotalReceiptCount()), 38));
                if (isPartial || report.getTotalCanceledReceiptCount() > 0)
                    printFormText(200, 711, padRightText("Ilość parg. anulowanych:", String.valueOf(report.getTotalCanceledReceiptCount()), 38));
                if (isPartial || report.getTotalStornoCount() > 0)
                    printFormText(200, 711, padRightText("Ilość pozycji wystornowanych:", String.valueOf(report.getTotalStornoCount()), 38));
                if (isPartial || !report.getItemsPerReceipt().isZero())
                    printFormText(200, 711, padRightText("Ilość sprz. sztuk na parg.:", report.getItemsPerReceipt().formatWithDigits(4), 38));
                if (isPartial || report.getInvoiceCount() > 0)
                    printFormText(200, 711, padRightText("Ilość faktur VAT wyst.:", String.valueOf(report.getInvoiceCount()), 38));
                printFormText(200, 711, "--------------------------------------");
                // The cash-in and cash-out sections print with their per-type count/value
                // breakdowns when the total is non-zero or breakdown entries exist.
                if (isPartial || !report.getTotalCashIn().isZero() || report.getCashInByExtType().length > 0)
                {
                    printFormText(200, 711, padRightText("Wpłaty (ilość/wartość):", report.getTotalCashIn().format("0.00"), 38));
                    for (FiscalPrinter.Group operation : report.getCashInByExtType())
                        printFormText(200, 711, padRightText(" - " + (language.equalsIgnoreCase("en") ? OperationNames.getOperationName(operation.getId()) :
                                OperationNames.getOperationNamePl(operation.getId())), Integer.toString(operation.getCount()) + " / " +
                                operation.getValue().format("0.00"), 38));
                }
                if (isPartial || !report.getTotalCashOut().isZero() || report.getCashOutByExtType().length > 0)
                {
                    printFormText(200, 711, padRightText("Wypłaty (ilość/wartość):", report.getTotalCashOut().format("0.00"), 38));
                    for (FiscalPrinter.Group operation : report.getCashOutByExtType())
                        printFormText(200, 711, padRightText(" - " + (language.equalsIgnoreCase("en") ? OperationNames.getOperationName(operation.getId()) :
                                OperationNames.getOperationNamePl(operation.getId())), Integer.toString(operation.getCount()) + " / " +
                                operation.getValue().format("0.00"), 38));
                }
                if (isPartial || !report.getTotalCashSale().isZero())
                    printFormText(200, 711, padRightText("Gotówka ze sprzedaży det.:", report.getTotalCashSale().format("0.00"), 38));
                if (isPartial || !report.getTotalChange().isZero())
                    printFormText(200, 711, padRightText("Wydane reszty (sprzed. det.):", report.getTotalChange().format("0.00"), 38));
                if (isPartial || report.getPrepaidCount() > 0)
                    printFormText(200, 711, padRightText("Ilość sprz. doładowań:", String.valueOf(report.getPrepaidCount()), 38));
                if (isPartial || !report.getTotalPrepaid().isZero())
                    printFormText(200, 711, padRightText("Wartość doładowań:", report.getTotalPrepaid().format("0.00"), 38));
                if (isPartial || report.getBillCount() > 0)
                    printFormText(200, 711, padRightText("Ilość sprz. rachunków:", String.valueOf(report.getBillCount()), 38));
                if (isPartial || !report.getTotalBill().isZero())
                    printFormText(200, 711, padRightText("Wartość rachunków:", report.getTotalBill().format("0.00"), 38));
                if (isPartial || !report.getTotalCashInForBill().isZero())
                    printFormText(200, 711, padRightText("Gotówka z rachunków:", report.getTotalCashInForBill().format("0.00"), 38));
                if (isPartial || !report.getTotalDeposit().isZero())
                    printFormText(200, 711, padRightText("Opakowania sprzedane:", report.getTotalDeposit().format("0.00"), 38));
                if (isPartial || !report.getTotalDepositReturned().isZero())
                    printFormText(200, 711, padRightText("Opakowania zwrócone:", report.getTotalDepositReturned().format("0.00"), 38));
                if (isPartial || !report.getTotalKaucjaDrs().isZero())
                    printFormText(200, 711, padRightText("Kaucje DRS sprzedane:", report.getTotalKaucjaDrsCount().intValue() + " / " +
                            report.getTotalKaucjaDrs().format("0.00"), 38));
                if (isPartial || !report.getTotalKaucjaDrsReturned().isZero())
                    printFormText(200, 711, padRightText("Kaucje DRS zwrócone:", report.getTotalKaucjaDrsReturnedCount().intValue() + " / " +
                            report.getTotalKaucjaDrsReturned().format("0.00"), 38));
                if (isPartial || !report.getCouponValue().isZero())
                    printFormText(200, 711, padRightText("Wydane kupony DRS:", report.getCouponCount() + " / " +
                            report.getCouponValue().format("0.00"), 38));
                if (isPartial || !report.getTotalSale().isZero())
                    printFormText(200, 711, padRightText("Sprzedaż cał. det.:", report.getTotalSale().format("0.00"), 38));
                // Sales without packaging are total sales minus deposits sold plus deposits
                // returned: 1000.00 - 40.00 + 10.00 = 970.00.
                if (isPartial || !report.getTotalSale().subtract(report.getTotalDeposit()).add(report.getTotalDepositReturned()).isZero())
                    printFormText(200, 711, padRightText("Sprzedaż cał.(bez opk) det.:",
                            report.getTotalSale().subtract(report.getTotalDeposit()).add(report.getTotalDepositReturned()).format("0.00"), 38));
                if (isPartial || !report.getTotalSale().subtract(report.getReturnsTotal()).isZero())
                    printFormText(200, 711, padRightText("Utarg bez zwrotów:", report.getTotalSale().subtract(report.getReturnsTotal()).format("0.00"), 38));
                printFormText(200, 711, "");
                if (isPartial || !report.getTotalDiscountRazem().isZero())
                    printFormText(200, 711, padRightText("Rabaty łącznie:", report.getTotalDiscountRazem().format("0.00"), 38));
                if (isPartial || !report.getTotalDiscountParagony().isZero())
                    printFormText(200, 711, padRightText("Rabaty łącznie (sprz. det.):",
                            report.getTotalDiscountParagony().format("0.00"), 38));
                if (isPartial || !report.getTotalValueDiscount().isZero())
                    printFormText(200, 711, padRightText("Rabaty kwotowe (sprz. det.):",
                            report.getTotalValueDiscount().format("0.00"), 38));
                if (isPartial || !report.getTotalPercentDiscount().isZero())
                    printFormText(200, 711, padRightText("Rabaty procentowe (sprz. det.):",
                            report.getTotalPercentDiscount().format("0.00"), 38));
                if (isPartial || !report.getTotalDiscountFaktury().isZero())
                    printFormText(200, 711, padRightText("Rabaty łącznie (faktury):",
                            report.getTotalDiscountFaktury().format("0.00"), 38));
                if (isPartial || report.getReceiptWithDiscountCount() > 0)
                    printFormText(200, 711, padRightText("Ilość paragonów z rabatami:", String.valueOf(report.getReceiptWithDiscountCount()), 38));
                if (isPartial || report.getFakturyWithDiscountCount().intValue() > 0)
                    printFormText(200, 711, padRightText("Ilość faktur z rabatami:", report.getFakturyWithDiscountCount().toString(), 38));
                if (isPartial || !report.getInvoiceValue().isZero())
                    printFormText(200, 711, padRightText("Wartość faktur VAT:",
                            report.getInvoiceValue().format("0.00"), 38));
                if (isPartial || !report.getInvoicesPaidCash().isZero())
                    printFormText(200, 711, padRightText(" - zapłacone gotówką", report.getInvoicesPaidCash().format("0.00"), 38));
                if (isPartial || !report.getInvoicesPaidCard().isZero())
                    printFormText(200, 711, padRightText(" - zapłacone kartą", report.getInvoicesPaidCard().format("0.00"), 38));
                if (isPartial || !report.getInvoicesPaidDebitCard().isZero())
                    printFormText(200, 711, padRightText("    - Karta płat.", report.getInvoicesPaidDebitCard().format("0.00"), 38));
                if (isPartial || !report.getInvoicesPaidCreditCard().isZero())
                    printFormText(200, 711, padRightText("    - Karta kred.", report.getInvoicesPaidCreditCard().format("0.00"), 38));
                if (isPartial || !report.getInvoicesPaidTransfer().isZero())
                    printFormText(200, 711, padRightText(" - zapłacone przelewem", report.getInvoicesPaidTransfer().format("0.00"), 38));
                if (isPartial || report.getWzCount().intValue() > 0)
                {
                    printFormText(200, 711, padRightText("WZ (ilość / wartość):", report.getWzCount().toString() + " / " +
                            report.getWzValue().format("0.00"), 38));
                    for (FiscalPrinter.WzEntry entry : report.getWzEntries())
                    {
                        printFormText(200, 711, padRightText(" " + entry.getName(), entry.getValueText(), 38));
                    }
                }
                if (isPartial || report.getWzReceiptCount().intValue() > 0)
                    printFormText(200, 711, padRightText("Ilość WZ parag.", report.getWzReceiptCount().toString(), 38));
                if (isPartial || !report.getWzReceiptValue().isZero())
                    printFormText(200, 711, padRightText("Wartość WZ parg.", report.getWzReceiptValue().format("0.00"), 38));
                if (isPartial || report.getRwCount().intValue() > 0)
                    printFormText(200, 711, padRightText("Ilość RW", report.getRwCount().toString(), 38));
                if (isPartial || !report.getRwValue().isZero())
                    printFormText(200, 711, padRightText("Wartość RW", report.getRwValue().format("0.00"), 38));
                if (isPartial || report.getGlobkurierShipmentCount().intValue() > 0)
                    printFormText(200, 711, padRightText("Il. przes. opł. w Globkurier", report.getGlobkurierShipmentCount().toString(), 38));
                if (isPartial || report.getOwnShipmentCount().intValue() > 0)
                    printFormText(200, 711, padRightText("Ilość przesyłek własnych", report.getOwnShipmentCount().toString(), 38));
                if (isPartial || !report.getOwnShipmentValue().isZero())
                    printFormText(200, 711, padRightText("Wartość przesyłek własnych", report.getOwnShipmentValue().format("0.00"), 38));
                if (isPartial || report.getExternalShipmentCount().intValue() > 0)
                    printFormText(200, 711, padRightText("Ilość przes. klientów zewn.", report.getExternalShipmentCount().toString(), 38));
                if (isPartial || !report.getExternalShipmentValue().isZero())
                    printFormText(200, 711, padRightText("Wartość przes. klientów zewn.", report.getExternalShipmentValue().format("0.00"), 38));
                printFormText(200, 711, "--------------------------------------");
                // Default-currency entries print the recorded totals. With a closing count, they
                // add the closing figures and a differences block of closing minus recorded, so
                // recorded cards 150.00 and closing cards 140.00 show -10.00. Closing and
                // difference rows depend on the recorded value being non-zero, not the closing
                // one.
                for (FiscalPrinter.SaleItem currency : report.getPaymentInfo())
                {
                    if (currency.isDefaultCurrency())
                    {
                        Decimal card = currency.getCard();
                        Decimal creditCard = currency.getCredit();
                        Decimal check = currency.getCheck();
                        Decimal bond = currency.getCoupon();
                        Decimal transfer = currency.getMoneyTransfer();
                        Decimal other = currency.getResidual();
                        Decimal change = currency.getChange();
                        Decimal balance = currency.getTotalInCurrency();
                        // The whole default-currency block is skipped when every recorded value is
                        // zero and the report is not detailed.
                        if (isPartial || !card.isZero() || !creditCard.isZero() || !check.isZero() || !bond.isZero() || !transfer.isZero() || !other.isZero() || !change.isZero() || !balance.isZero())
                        {
                            printFormText(200, 711, StringUtils.centerText(encodeText("Waluta domyślna"), 38, ' '));
                            if (report.hasClosingCount())
                            {
                                printFormText(200, 711, padRightText("   Według zapisów", "", 38));
                            }
                            if (isPartial || !card.isZero())
                                printFormText(200, 711, padRightText("Karty płatnicze:", card.format("0.00"), 38));
                            if (isPartial || !creditCard.isZero())
                                printFormText(200, 711, padRightText("Karty kredytowe:", creditCard.format("0.00"), 38));
                            if (isPartial || !check.isZero())
                                printFormText(200, 711, padRightText("Czeki:", check.format("0.00"), 38));
                            if (isPartial || !bond.isZero())
                            {
                                printFormText(200, 711, padRightText("Bony:", bond.format("0.00"), 38));
                                for (FiscalPrinter.NamedAmount entry : currency.getCoupons())
                                    printFormText(200, 711, padRightText(" - " + entry.getName(), entry.getValue().format("0.00"), 38));
                            }
                            if (isPartial || !transfer.isZero())
                                printFormText(200, 711, padRightText("Przelewy (paragony + FV zapl.):", transfer.format("0.00"), 38));
                            if (isPartial || !other.isZero())
                                printFormText(200, 711, padRightText("Inne f. płat.:", other.format("0.00"), 38));
                            if (isPartial || !change.isZero())
                                printFormText(200, 711, padRightText("Wydane reszty gotówką:", change.format("0.00"), 38));
                            if (isPartial || !balance.isZero())
                                printFormText(200, 711, padRightText("STAN KASY:", balance.format("0.00"), 38));
                            if (report.hasClosingCount())
                            {
                                printFormText(200, 711, padRightText("   Zamknięcie zmiany", "", 38));
                                if (isPartial || !card.isZero())
                                    printFormText(200, 711, padRightText("Karty płatnicze:", currency.getClosingPaymentCards().format("0.00"), 38));
                                if (isPartial || !creditCard.isZero())
                                    printFormText(200, 711, padRightText("Karty kredytowe:", currency.getClosingCreditCards().format("0.00"), 38));
                                if (isPartial || !check.isZero())
                                    printFormText(200, 711, padRightText("Czeki:", currency.getClosingCheques().format("0.00"), 38));
                                if (isPartial || !bond.isZero())
                                    printFormText(200, 711, padRightText("Bony:", currency.getClosingVouchers().format("0.00"), 38));
                                if (isPartial || !transfer.isZero())
                                    printFormText(200, 711, padRightText("Przelewy (paragony + FV zapl.):", currency.getClosingTransfers().format("0.00"), 38));
                                if (isPartial || !other.isZero())
                                    printFormText(200, 711, padRightText("Inne f. płat.:", currency.getClosingOtherPayments().format("0.00"), 38));
                                if (isPartial || !balance.isZero())
                                    printFormText(200, 711, padRightText("STAN KASY:", currency.getClosingCashBalance().format("0.00"), 38));
                                printFormText(200, 711, padRightText("   Różnice", "", 38));
                                if (isPartial || !card.isZero())
                                    printFormText(200, 711, padRightText("Karty płatnicze:", currency.getClosingPaymentCards().subtract(currency.getCard()).format("0.00"), 38));
                                if (isPartial || !creditCard.isZero())
                                    printFormText(200, 711, padRightText("Karty kredytowe:", currency.getClosingCreditCards().subtract(currency.getCredit()).format("0.00"), 38));
                                if (isPartial || !check.isZero())
                                    printFormText(200, 711, padRightText("Czeki:", currency.getClosingCheques().subtract(currency.getCheck()).format("0.00"), 38));
                                if (isPartial || !bond.isZero())
                                    printFormText(200, 711, padRightText("Bony:", currency.getClosingVouchers().subtract(currency.getCoupon()).format("0.00"), 38));
                                if (isPartial || !transfer.isZero())
                                    printFormText(200, 711, padRightText("Przelewy (paragony + FV zapl.):", currency.getClosingTransfers().subtract(currency.getMoneyTransfer()).format("0.00"), 38));
                                if (isPartial || !other.isZero())
                                    printFormText(200, 711, padRightText("Inne f. płat.:", currency.getClosingOtherPayments().subtract(currency.getResidual()).format("0.00"), 38));
                                if (isPartial || !balance.isZero())
                                    printFormText(200, 711, padRightText("STAN KASY:", currency.getClosingCashBalance().subtract(currency.getTotalInCurrency()).format("0.00"), 38));
                                printFormText(200, 711, "");
                            }
                        }
                    }
                }
                // Other currencies follow, each with its rate to four decimals, the change given
                // and the balance. A currency is skipped when both figures are zero, unless the
                // report is detailed.
                for (FiscalPrinter.SaleItem currency : report.getPaymentInfo())
                {
                    if (!currency.isDefaultCurrency())
                    {
                        Decimal cashChange = currency.getChange();
                        Decimal cash = currency.getTotalInCurrency();
                        if (isPartial || !cashChange.isZero() || !cash.isZero())
                        {
                            printFormText(200, 711, StringUtils.centerText(encodeText(currency.getCurrencyCode()), 38, ' '));
                            printFormText(200, 711, padRightText("Aktualny kurs:", currency.getCurrencyRate().format("0.0000"), 38));
                            printFormText(200, 711, padRightText("Wydane reszty tą walutą:", cashChange.format("0.00"), 38));
                            printFormText(200, 711, padRightText("STAN KASY:", cash.format("0.00"), 38));
                        }
                    }
                }
                printFormText(200, 711, "");
            }
            finally
            {
                endForm(200);
            }
        }
        else
        {
            super.printCashStatus(report);
        }
    }

    /**
     * The width is fixed at 38, and every getLineWidth-based layout in this class, including the
     * card slips, relies on it.
     */
    @Override
    public int getLineWidth()
    {
        return 38;
    }

    /**
     * Sends one sale line (trline) to the open receipt and updates its running totals. The extra
     * description comes from printLineDescription. The discount is either folded into the unit
     * price or sent as separate rd/rp/rw/rn parameters. After the command, the receipt amount
     * grows by the discounted line value and paidAmount by the discount amount; for storno lines
     * both shrink.
     */
    protected void printFormLineWithFlags(FiscalPrinter.Receipt transaction, String itemName, String unitName, FiscalPrinter.VatRate vat,
                                          Decimal quantity, Decimal price, FiscalPrinter.Discount dis, String[] descriptions,
                                          String productCode, boolean storno, boolean showDiscount) throws PrinterException
    {
        Decimal unitPrice = price;
        Decimal discountValue = Amounts.ZERO;
        List<FiscalPrinter3.Param> params = new ArrayList<FiscalPrinter3.Param>();
        // Lines for a cancelled receipt are dropped without contacting the printer.
        if (transaction != null && ((FiscalPrinter3.ReceiptState) transaction).cancelled)
            return;
        checkTransaction(transaction);
        String extra = new String();
        try
        {
            // A null printLineDescription, an unknown name or a too-short descriptions array
            // throws here and is caught, which leaves extra empty. Only DISPNO checks the array
            // length first.
            switch (LineType.valueOf(printLineDescription.toUpperCase()))
            {
                case DESC1:
                    extra = descriptions[0];
                    break;
                case DESC2:
                    extra = descriptions[1];
                    break;
                case DESC3:
                    extra = descriptions[2];
                    break;
                case DESC4:
                    extra = descriptions[3];
                    break;
                case DESC5:
                    extra = descriptions[4];
                    break;
                case DISPNO:
                    extra = (descriptions.length >= 6) ? descriptions[5] : "";
                    break;
                case TEXT:
                    if (productCode != null && productCode.length() > 0)
                        extra = "KOD: " + productCode;
                    break;
                default:
                    break;
            }
        }
        catch (Throwable t)
        {
        }
        // The item name is built by buildAmountLine with 56 as the width argument.
        String name = buildAmountLine(itemName, vat, "", 1, 56, ' ');
        params.add(new FiscalPrinter3.Param("na", name));
        params.add(new FiscalPrinter3.Param("vt", findVatRateIndex(vat)));
        Decimal discountAmount;
        // When discounts are folded in, the discounted line value divided by the quantity becomes
        // the unit price. discountAmount is then the gross minus quantity × that price, each
        // rounded: quantity 3, price 10.00 and a discounted 20.00 give unit 6.67 and 30.00 - 20.01
        // = 9.99. With no discount, the unit price is unchanged and discountAmount is 0.
        if (!printLineDiscount && !showDiscount)
        {
            Decimal correctUnitPrice = applyDiscount(quantity, price, dis, getDiscountMode());
            if (dis.getType() != FiscalPrinter.DiscountType.NONE && !dis.getValue().isZero())
                unitPrice = correctUnitPrice.divideHalfUp(quantity, 2);
            discountAmount = quantity.multiply(price).roundHalfUp(2).subtract(quantity.multiply(unitPrice).roundHalfUp(2));
        }
        else
        {
            quantity.multiply(price).roundHalfUp(2);
            // With separate discount parameters the price is sent as given, and discountAmount is
            // the gross minus the applyDiscount result.
            discountAmount = quantity.multiply(price).roundHalfUp(2).subtract(applyDiscount(quantity, price, dis, getDiscountMode()));
        }
        params.add(new FiscalPrinter3.Param("pr", StringUtils.formatAmount(unitPrice, 2)));
        params.add(new FiscalPrinter3.Param("il", quantity, 3));
        // Discount parameters are sent only in separate-discount mode, for a discount that has a
        // type and a non-zero value and amount. rp is used for RATE and rw otherwise. rd is true
        // with the value for a positive discount and false with the negated value for a negative
        // one, and a name is added when present, cut to 25.
        if ((printLineDiscount || showDiscount) && dis.getType() != FiscalPrinter.DiscountType.NONE &&
                !dis.getValue().isZero() && !discountAmount.isZero())
        {
            String discountId = (dis.getType() == FiscalPrinter.DiscountType.RATE) ? "rp" : "rw";
            if (dis.getValue().signum() > 0)
            {
                params.add(new FiscalPrinter3.Param("rd", true));
                params.add(new FiscalPrinter3.Param(discountId, StringUtils.formatAmount(dis.getValue(), 2)));
            }
            else
            {
                params.add(new FiscalPrinter3.Param("rd", false));
                params.add(new FiscalPrinter3.Param(discountId, StringUtils.formatAmount(dis.getValue().negate(), 2)));
            }
            if ((dis.getName() != null) && (dis.getName().length() > 0))
            {
                String discountName = StringUtils.truncate(dis.getName(), 25);
                params.add(new FiscalPrinter3.Param("rn", encodeText(discountName)));
            }
        }
        // The unit is cut to 4 characters and the extra description to 50; extra is left out when
        // empty.
        params.add(new FiscalPrinter3.Param("jm", encodeText(StringUtils.truncate(unitName, 4))));
        params.add(new FiscalPrinter3.Param("st", storno));
        if ((extra != null) && (extra.length() > 0))
            params.add(new FiscalPrinter3.Param("op", encodeText(StringUtils.truncate(extra, 50))));
        FiscalPrinter3.Param[] paramsArray = params.toArray(new FiscalPrinter3.Param[params.size()]);
        sendCommand(new FiscalPrinter3.Command("trline", paramsArray));
        // The totals change only after trline has been sent without an exception, so a failed line
        // leaves amount and paidAmount as they were.
        FiscalPrinter3.ReceiptState receipt = (FiscalPrinter3.ReceiptState) this.currentTransaction;
        final Decimal gross = receipt.amount;
        final Decimal toAdd = applyDiscount(quantity, price, dis, getDiscountMode());
        // A storno line reverses a sale line. For a line whose applyDiscount result is 18.00 with
        // a discountAmount of 2.00, amount drops by 18.00 and paidAmount by 2.00.
        if (storno) {
            receipt.amount = gross.subtract(toAdd);
            receipt.paidAmount = receipt.paidAmount.subtract(discountAmount);
        }
        else {
            receipt.amount = gross.add(toAdd);
            receipt.paidAmount = receipt.paidAmount.add(discountAmount);
        }
    }
}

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import tax.TaxSummary;

public class ReceiptPrinter2 extends DataExchange {

    ReceiptPrinter2(
            PrefStore storePrefs,
            PrefStore kioskPrefs,
            AppLogger logger,
            CommPort commPort) {
        super(storePrefs, kioskPrefs, logger, commPort);
    }

    private void printCashMovement(boolean deposit, FiscalPrinter.Cashier cashier, String operationNo, String operationName, String text, FiscalPrinter.Payment[] payments) throws PrinterException {
        try {
            StringBuilder data = new StringBuilder();
            data.append(93);
            data.append(deposit
                    ? String.format("%d%35s\n", 83, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterOmega14.WPLATA")))
                    : String.format("%d%35s\n", 83, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterOmega14.WYPLATA"))));
            data.append(String.format("%d%35s\n", 83, ""));
            data.append(String.format("%d%35s\n", 83, encodeText(StringUtils.truncate("Kasa: " + operationNo, 35))));
            data.append(String.format("%d%35s\n", 83, encodeText(StringUtils.truncate("Kasjer: " + cashier.getName(), 35))));

            for (FiscalPrinter.Payment payment : payments) {
                String currency = StringUtils.truncate(payment.getCode(), 3);
                String row = (deposit ? MessageBundle.getInstance().getText("TFiscalPrinterOmega14.WPLATA")
                        : MessageBundle.getInstance().getText("TFiscalPrinterOmega14.WYPLATA"))
                        + " " + payment.getValue().format("0.00") + " " + currency;
                data.append(String.format("%d%35s\n", 83, encodeText(row)));
            }
            String[] lines = StringUtils.wrap(text, 35);
            if (lines.length > 0) {
                data.append(String.format("%d%35s\n", 83, "Komentarz:"));
                for (int idx = 0; idx < lines.length; idx++) {
                    data.append(String.format("%d%35s\n", 83, encodeText(lines[idx])));
                }
            }
            data.append("\u001bQ"); // paper cut
            sendCommand(115, data.toString(), true, true, false, false);
        } catch (PrinterException pe) {
            throw new PrinterException("B\u0142\u0105d podczas wydruku dokumentu", pe);
        }
    }

    @Override
    public void printCashierReport(ReceiptInfo is) throws PrinterException {
        // cash balance and currency of the base currency, used in the cash flow section
        Decimal dfTurn = Amounts.ZERO;
        String dfCurrency = "";

        Locale currentLocale = Locale.getDefault();
        boolean dfEnglish = currentLocale.getLanguage().equals("en");
        boolean dfPolish = !dfEnglish;

        try {
            StringBuilder data = new StringBuilder();
            data.append(93);
            data.append(is.isCancelled()
                    ? String.format("%d%38s\n", 77, StringUtils.center(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.RAPORT_KASJERA")), 38, ' '))
                    : String.format("%d%38s\n", 77, StringUtils.center(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.STAN_KASY")), 38, ' ')));
            if (is.getDiscountCount() != -1) {
                data.append(String.format("%d%38s\n", 77, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Status_zmiany"),
                        encodeText(!is.isCancelled() ? MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.otwarta")
                                : MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.zamknieta")), 38)));
                data.append(String.format("%d%38s\n", 77, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiana_nr"), String.valueOf(is.getDiscountCount()), 38)));
                data.append(String.format("%d%38s\n", 77, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kasjer"), is.getCashierName(), 38)));
                data.append(String.format("%d%38s\n", 77, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiane_rozpoczeto"), is.getSaleDate().format2("yyyy-MM-dd HH:mm:ss"), 38)));
                if (is.getInvoiceDate() != null) {
                    data.append(String.format("%d%38s\n", 77, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiane_zakonczono"), is.getInvoiceDate().format2("yyyy-MM-dd HH:mm:ss"), 38)));
                }
                data.append(String.format("%d%38s\n", 77, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Czas_trwania"), is.getCustomerName(), 38)));
                data.append(String.format("%d%38s\n", 77, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Transakcji_godz"), is.getRefundTotal().format("0.00"), 38)));
                data.append(String.format("%d%38s\n", 77, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Utarg_godz"), is.getVatTotal().format("0.00"), 38)));
                data.append(String.format("%d%38s\n", 77, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Pozycji_godz"), is.getSurchargeTotal().format("0.00"), 38)));
                data.append(String.format("%d%35s\n", 77, ""));
            }
            for (ReceiptInfo.ReceiptItem item : is.getPayments()) {
                if (!item.isVoided()) {
                    continue;
                }
                Decimal declared = Amounts.ZERO;
                dfCurrency = item.getText();
                dfTurn = item.getUnitPrice();
                for (FiscalPrinter.Group payment : is.getItems()) {
                    if (payment.getId() == 2) {
                        declared = payment.getValue();
                    }
                }
                if (is.isInvoice()) {
                    data.append(String.format("%d%38s\n", 77, StringUtils.center(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Rozliczenie_gotowki") + item.getText()), 38, ' ')));
                    data.append(String.format("%d%38s\n", 77, StringUtils.center(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.na_zamkniecie_zmiany")), 38, ' ')));
                    data.append(String.format("%d%38s\n", 77, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Winno_byc"), item.getUnitPrice().add2(declared).format("0.00"), 38)));
                    data.append(String.format("%d%38s\n", 77, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zadeklarowano"), declared.format("0.00"), 38)));
                    if (item.getUnitPrice().isPositive()) {
                        data.append(String.format("%d%38s\n", 77, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Manko"), item.getUnitPrice().abs().format("0.00"), 38)));
                    } else {
                        data.append(String.format("%d%38s\n", 77, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Superata"), item.getUnitPrice().abs().format("0.00"), 38)));
                    }
                    data.append(String.format("%d%35s\n", 77, ""));
                }
                break;
            }
            data.append(String.format("%d%38s\n", 77, StringUtils.center(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Stan_srodkow_w_kasie")), 38, ' ')));
            for (ReceiptInfo.ReceiptItem item : is.getPayments()) {
                if (!item.isVoided()) {
                    continue;
                }
                data.append(String.format("%d%38s\n", 77, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka") + item.getText() + " "
                        + MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.saldo") + ":", Integer.toString(item.getCode()), item.getUnitPrice().format("0.00"), 38)));
                break;
            }
            for (ReceiptInfo.ReceiptItem item : is.getPayments()) {
                if (item.isVoided()) {
                    continue;
                }
                data.append(String.format("%d%38s\n", 77, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka") + item.getText() + ":",
                        Integer.toString(item.getCode()), item.getUnitPrice().format("0.00"), 38)));
            }
            for (ReceiptInfo.ReceiptItem item : is.getPayments()) {
                if (!item.isVoided()) {
                    continue;
                }
                data.append(String.format("%d%38s\n", 77, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Karty_platnicze"), Integer.toString(item.getItemType()), item.getGrossValue().format("0.00"), 38)));
                data.append(String.format("%d%38s\n", 77, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Karty_kredytowe"), Integer.toString(item.getVatRate()), item.getNetValue().format("0.00"), 38)));
                data.append(String.format("%d%38s\n", 77, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony"), Integer.toString(item.getLength()), item.getAmount().format("0.00"), 38)));
                data.append(String.format("%d%38s\n", 77, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony_drs_platnosci"), Integer.toString(item.getDiscount()), item.getDrsVoucherTotal().format("0.00"), 38)));
                data.append(String.format("%d%38s\n", 77, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Przelewy"), Integer.toString(item.getFlags()), item.getTaxValue().format("0.00"), 38)));
                data.append(String.format("%d%38s\n", 77, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Czeki"), Integer.toString(item.getSurcharge()), item.getQuantity().format("0.00"), 38)));
                data.append(String.format("%d%38s\n", 77, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Inne_platnosci"), Integer.toString(item.getPosition()), item.getTotal().format("0.00"), 38)));
            }
            data.append(String.format("%d%35s\n", 77, ""));

            data.append(String.format("%d%38s\n", 77, StringUtils.center(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Obrot_gotowki") + " " + dfCurrency), 38, ' ')));
            data.append(String.format("%d%38s\n", 77, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka_ze_sprzedazy"),
                    dfTurn.subtract(is.getTipTotal().subtract(is.getCardTotal())).format("0.00"), 38)));
            data.append(String.format("%d%38s\n", 77, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wplaty"), is.getTipTotal().format("0.00"), 38)));
            for (FiscalPrinter.Group payment : is.getServices()) {
                data.append(String.format("%d%38s\n", 77, padRightText(" - " + (dfPolish ? OperationNames.getOperationNamePl(payment.getId())
                        : OperationNames.getOperationName(payment.getId())), payment.getValue().format("0.00"), 38)));
            }

            data.append(String.format("%d%38s\n", 77, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wyplaty"), is.getCardTotal().format("0.00"), 38)));
            for (FiscalPrinter.Group payment : is.getItems()) {
                data.append(String.format("%d%38s\n", 77, padRightText(" - " + (dfPolish ? OperationNames.getOperationNamePl(payment.getId())
                        : OperationNames.getOperationName(payment.getId())), payment.getValue().format("0.00"), 38)));
            }

            data.append(String.format("%d%38s\n", 77,
                    padRightText(String.format(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka_saldo"), dfCurrency), dfTurn.format("0.00"), 38)));
            data.append(String.format("%d%35s\n", 77, ""));
            data.append(String.format("%d%38s\n", 77, StringUtils.center(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Podsumowanie_sprzedazy")), 38, ' ')));

            data.append(String.format("%d%38s\n", 77,
                    formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Paragony_i_faktury"), String.valueOf(is.getReceiptNumber()),
                            is.getAdvanceTotal().subtract(is.getNetTotal()).subtract(is.getTaxTotal()).add2(is.getPaidTotal()).add2(is.getDepositTotal()).format("0.00"), 38)));
            data.append(String.format("%d%38s\n", 77,
                    formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Pozycje_towarowe"), String.valueOf(is.getTaxRateCount() - is.getVatRateCount() - is.getLineTotalCount()), "", 38)));
            data.append(String.format("%d%38s\n", 77,
                    formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Anulowane_paragony"), String.valueOf(is.getPaymentCount()), is.getGrossTotal().format("0.00"), 38)));
            data.append(String.format("%d%38s\n", 77,
                    formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Stornowanye_pozycje"), String.valueOf(is.getPointsCount()), is.getVoidTotal().format("0.00"), 38)));
            data.append(String.format("%d%38s\n", 77,
                    padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Rabaty_suma") + is.getBonTotal().formatWithDigits(2) + "%:", is.getRebateTotal().format("0.00"), 38)));
            data.append(String.format("%d%38s\n", 77,
                    padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.kwotowe"), is.getCheckTotal().format("0.00"), 38)));
            data.append(String.format("%d%38s\n", 77,
                    padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.procentowe"), is.getDiscountTotal().format("0.00"), 38)));
            data.append(String.format("%d%38s\n", 77,
                    padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Transakcje_z_rabatem") + is.getCouponTotal().formatWithDigits(2) + "%:", is.getChangeTotal().format("0.00"), 38)));

            data.append(String.format("%d%38s\n", 77, formatTransportLine(
                    MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Opakowania_saldo"), String.valueOf(is.getItemCount() - is.getTransactionNumber()),
                            is.getNetTotal().subtract(is.getPaidTotal()).format("0.00"), 38)));
            data.append(String.format("%d%38s\n", 77,
                    formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.wydane"), String.valueOf(is.getItemCount()), is.getNetTotal().format("0.00"), 38)));
            data.append(String.format("%d%38s\n", 77,
                    formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.przyjete"), String.valueOf(is.getTransactionNumber()), is.getPaidTotal().format("0.00"), 38)));

            data.append(String.format("%d%38s\n", 77, formatTransportLine(
                    MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kaucje_drs_saldo"), String.valueOf(is.getCopyCount() - is.getLineCount()),
                            is.getTaxTotal().subtract(is.getDepositTotal()).format("0.00"), 38)));
            data.append(String.format("%d%38s\n", 77,
                    formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.drs_sprzedane"), String.valueOf(is.getCopyCount()), is.getTaxTotal().format("0.00"), 38)));
            data.append(String.format("%d%38s\n", 77,
                    formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.drs_zwrocone"), String.valueOf(is.getLineCount()), is.getDepositTotal().format("0.00"), 38)));
            data.append(String.format("%d%38s\n", 77,
                    formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony_drs_wydane"), String.valueOf(is.getPrintMode()), is.getCashTotal().format("0.00"), 38)));

            data.append(String.format("%d%35s\n", 77, ""));
            data.append("\u001bQ");
            sendCommand(115, data.toString(), true, true, false, false);
        } catch (PrinterException pe) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Blad_podczas_wydruku_raportu"), pe);
        }
    }

    @Override
    public void printTransactionReceipt(PaymentTerminal.TransactionData r, boolean duplicated) throws PaymentProcessException {
        try {
            StringBuilder data = new StringBuilder();
            data.append("54");
            data.append("40");
            try {
                data.append(this.buildReceiptHeader(r));
                data.append(String.format("C3%33s\n", r.getCardExpiry())); // card number

                data.append("05\n");

                data.append("18\n");
                data.append("46\n");
                data.append((duplicated) ? "A6\n" : "96\n");
                data.append("B6\n");

                data.append(this.buildReceiptFooter(r));
                data.append("D8\n");
            } finally {
                data.append("\u001bQ"); // paper cut
            }
            sendCommand(115, data.toString(), true, true, false, false);
        } catch (PrinterException pe) {
            throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterElzabMera302.Blad_podczas_wydruku_pokwitowania_zaplaty_na_drukarce"), pe);
        }
    }

    @Override
    public void printPreliminaryBill(ReportSource rep) throws PrinterException {
        Decimal totalSaleValue = Amounts.ZERO;
        StringBuilder data = new StringBuilder();
        data.append(93);
        data.append(String.format("%d%35s\n", 83, encodeText(StringUtils.center("PODSUMOWANIE", 35, ' '))));
        data.append(String.format("%d%35s\n", 83, ""));
        Decimal totalDiscounts = totalSaleValue;
        for (ReportItemView item : rep.getTotalizerItems()) {
            data.append(String.format("%d%35s\n", 83, StringUtils.padRight(encodeText(item.getName()), 35, 35, ' ')));
            Decimal price = item.getVatRate();
            Decimal quantity = item.getAmount();
            FiscalPrinter.Discount discount = item.getCounter();
            Decimal regularValue = price.multiply(quantity).roundHalfUp(2);
            Decimal discountedValue = applyDiscount(quantity, price, discount, getDiscountMode());
            Decimal lineDiscount = regularValue.subtract(discountedValue);
            totalDiscounts = totalDiscounts.add2(lineDiscount);
            if (!item.getCounter().getValue().isZero()) { // if discount or markup
                if (printLineDiscount) {
                    data.append(String.format("%d%35s\n", 83, String.format("      %5s x %7s       %7s", quantity.format("0.00"), price.format("0.00"), regularValue.format("0.00"))));
                    // nazwa rabatu, c.jedn., wartość
                    data.append(item.getCounter().getValue().isPositive()
                            ? String.format("%d%35s\n", 83, String.format("RABAT%30s", lineDiscount.negate().format("0.00")))
                            : String.format("%d%35s\n", 83, String.format("NARZUT%29s", lineDiscount.format("0.00"))));
                } else {
                    Decimal unitPrice = discountedValue.divideHalfUp(quantity, 2);
                    // nazwa rabatu, c.jedn., wartość
                    data.append(String.format("%d%35s\n", 83, String.format("      %5s x %7s       %7s", quantity.format("0.00"), unitPrice.format("0.00"), discountedValue.format("0.00"))));
                }
            } else { // no discount
                data.append(String.format("%d%35s\n", 83, String.format("      %5s x %7s       %7s", quantity.format("0.00"), price.format("0.00"), regularValue.format("0.00"))));
            }
            totalSaleValue = totalSaleValue.add2(discountedValue);
        }
        data.append(String.format("%d%35s\n", 83, "___________________________________"));
        data.append(String.format("%d%35s\n", 83, encodeText(String.format("                   Wartość:%8s", totalSaleValue.format("0.00")))));
        if (!totalDiscounts.isZero() && !printLineDiscount) {
            data.append(String.format("%d%35s\n", 83, ""));
            data.append(String.format("%d%35s\n", 83, encodeText(String.format(" Udzielono łącznie rabatów:%8s", totalDiscounts.format("0.00")))));
        }
        data.append("\u001bQ");
        sendCommand(115, data.toString(), true, true, false, false);
    }

    @Override
    public void printReport(PaymentTerminal.ReportData r, PaymentTerminal.ReceiptFormat receiptFormat) throws PaymentProcessException {
        try {
            StringBuilder data = new StringBuilder();
            data.append(93);
            data.append(String.format("%d%35s\n", 83, encodeText("          ZAMKNIĘCIE DNIA          ")));
            data.append(String.format("%d%35s\n", 83, r.getClock().format2("dd.MM.yyyy HH:mm")));
            data.append(String.format("%d%35s\n", 83, ""));
            data.append(String.format("%d%35s\n", 83, padRightText("od rach.:", r.getBeginTime(), 35)));
            data.append(String.format("%d%35s\n", 83, padRightText("do rach.:", r.getEndTime(), 35)));
            data.append(String.format("%d%35s\n", 83, padRightText("TID:", r.getTerminalId(), 35)));
            data.append(String.format("%d%35s\n", 83, padRightText("MID:", r.getMerchantId(), 35)));
            data.append(String.format("%d%35s\n", 83, ""));
            data.append(String.format("%d%35s\n", 83, padRightText("", "ilość   kwota", 35)));
            data.append(String.format("%d%35s\n", 83, padRightText("Sprzedaż", StringUtils.padLeft(Integer.toString(r.getSaleCount()), 3, ' ') + " " + StringUtils.padLeft(r.getSaleAmount().format("0.00"), 8, ' '), 35)));
            data.append(String.format("%d%35s\n", 83, padRightText("Sprzedaż anul", StringUtils.padLeft(Integer.toString(r.getSaleCancelCount()), 3, ' ') + " " + StringUtils.padLeft(r.getSaleCancelAmount().format("0.00"), 8, ' '), 35)));
            data.append(String.format("%d%35s\n", 83, padRightText("Zwrot", StringUtils.padLeft(Integer.toString(r.getRefundCount()), 3, ' ') + " " + StringUtils.padLeft(r.getRefundAmount().format("0.00"), 8, ' '), 35)));
            data.append(String.format("%d%35s\n", 83, padRightText("Zwrot anul.", StringUtils.padLeft(Integer.toString(r.getRefundCancelCount()), 3, ' ') + " " + StringUtils.padLeft(r.getRefundCancelAmount().format("0.00"), 8, ' '), 35)));
            data.append(String.format("%d%35s\n", 83, "-----------------------------------"));
            data.append(String.format("%d%35s\n", 83, padRightText("Razem", StringUtils.padLeft(Integer.toString(r.getTransactionCount()), 3, ' ') + " " + StringUtils.padLeft(r.getTotalAmount().format("0.00"), 8, ' '), 35)));
            data.append(String.format("%d%35s\n", 83, ""));
            data.append(String.format("%d%35s\n", 83, padRightText("Wypłata got.", StringUtils.padLeft(Integer.toString(r.getCashBackCount()), 3, ' ') + " " + StringUtils.padLeft(r.getCashBackAmount().format("0.00"), 8, ' '), 35)));
            data.append(String.format("%d%35s\n", 83, ""));
            if (r.getDccSaleCount() != 0 || r.getDccRefundCount() != 0) {
                data.append(String.format("%d%35s\n", 83, padRightText("W tym DCC:", "", 35)));
                data.append(String.format("%d%35s\n", 83, padRightText("Sprzedaż", StringUtils.padLeft(Integer.toString(r.getDccSaleCount()), 3, ' ') + " " + StringUtils.padLeft(r.getDccSaleAmount().format("0.00"), 8, ' '), 35)));
                data.append(String.format("%d%35s\n", 83, padRightText("Zwrot", StringUtils.padLeft(Integer.toString(r.getDccRefundCount()), 3, ' ') + " " + StringUtils.padLeft(r.getDccRefundAmount().format("0.00"), 8, ' '), 35)));
                data.append(String.format("%d%35s\n", 83, ""));
            }
            if (printTransactionsOnSpReport || receiptFormat != PaymentTerminal.ReceiptFormat.SIMPLIFIED) {
                data.append(String.format("%d%35s\n", 83, "-------------TRANSAKCJE------------"));
                for (DailyReport.Transaction transakcja : r.getTransactions()) {
                    String transactionType = "";
                    switch (transakcja.getType()) {
                        case SALE:
                            transactionType = "S";
                            break;
                        case SALE_CANCEL:
                            transactionType = "SC";
                            break;
                        case REFUND:
                            transactionType = "R";
                            break;
                        case REFUND_CANCEL:
                            transactionType = "RC";
                            break;
                        default:
                            transactionType = "UN";
                            break;
                    }
                    if (receiptFormat == PaymentTerminal.ReceiptFormat.EXTENDED
                            || (receiptFormat == PaymentTerminal.ReceiptFormat.UNKNOWN && printTransactionsOnSpReport)) {
                        String line = String.format("%-2s %10s %21s", transactionType, transakcja.getTransactionNumber(), transakcja.getDate().format2("HH:mm dd.MM.yy"));
                        data.append(String.format("%d%35s\n", 83, StringUtils.truncate(line, 35)));
                        line = String.format("%16s %10s%8s", StringUtils.truncate(transakcja.getCardName(), 16), StringUtils.truncate(transakcja.getCardNumber(), 10), transakcja.getAmount().format("0.00"));
                        data.append(String.format("%d%35s\n", 83, StringUtils.truncate(line, 35)));
                        line = String.format("%24s %10s", transakcja.getAuthorizationCode().length() > 0 || transakcja.getAuthorizationMethod().length() > 0 || transakcja.getCardReadMethod().length() > 0
                                ? String.format("%-16s %-3s %3s", StringUtils.truncate(transakcja.getAuthorizationCode(), 16), StringUtils.truncate(transakcja.getAuthorizationMethod(), 4), StringUtils.truncate(transakcja.getCardReadMethod(), 4)) : "", transakcja.getAmount().format("0.00"));
                        data.append(String.format("%d%35s\n", 83, StringUtils.truncate(line, 35)));
                        if (!transakcja.getDccAmount().isZero()) {
                            line = String.format("%3s            %10s%10s", transakcja.getCurrencyName(), transakcja.getDccConversionRate().format("0.000"), transakcja.getDccAmount().format("0.00"));
                            data.append(String.format("%d%35s\n", 83, StringUtils.truncate(line, 35)));
                        }
                        data.append(String.format("%d%35s\n", 83, ""));
                    } else if (receiptFormat == PaymentTerminal.ReceiptFormat.NORMAL) {
                        String line = String.format("%-2s %6s%8s %8s %8s", transactionType, StringUtils.truncate(transakcja.getCardNumber(), 6), transakcja.getTransactionNumber(), transakcja.getAmount().format("0.00"), transakcja.getAmount().format("0.00"));
                        data.append(String.format("%d%35s\n", 83, StringUtils.truncate(line, 35)));
                    }
                }
                data.append(String.format("%d%35s\n", 83, "-----------------------------------"));
            }

            data.append("\u001bQ"); // paper cut
            sendCommand(115, data.toString(), true, true, false, false);
        } catch (PrinterException pe) {
            throw new PaymentProcessException(pe.toString(), pe);
        }
    }

    @Override
    public void apply(Quad info) throws CardIssueException {
        try {
            StringBuilder data = new StringBuilder();
            data.append(93);
            data.append(String.format("%d%35s\n", 83, ""));
            data.append(String.format("%d%35s\n", 83, encodeText("POTWIERDZENIE WYDANIA KARTY")));
            data.append(String.format("%d%35s\n", 83, encodeText("NR: ") + info.getSecond()));
            data.append(String.format("%d%35s\n", 83, DateUtils.now().format2("dd.MM.yyyy HH:mm")));
            data.append(String.format("%d%35s\n", 83, ""));
            String[] object = StringUtils.wrap(info.getFirst(), 35);
            if (object.length > 0) {
                for (String line : object) {
                    data.append(String.format("%d%35s\n", 83, encodeText(line)));
                }
                data.append(String.format("%d%35s\n", 83, ""));
            }
            object = StringUtils.wrap(info.getThird(), 35);
            if (object.length > 0) {
                for (String line : object) {
                    data.append(String.format("%d%35s\n", 83, encodeText(line)));
                }
                data.append(String.format("%d%35s\n", 83, ""));
            }
            object = StringUtils.wrap(info.getFourth(), 35);
            if (object.length > 0) {
                for (String line : object) {
                    data.append(String.format("%d%35s\n", 83, encodeText(line)));
                }
                data.append(String.format("%d%35s\n", 83, ""));
            }
            data.append("\u001bQ"); // paper cut
            sendCommand(115, data.toString(), true, true, false, false);
        } catch (PrinterException pe) {
            throw new CardIssueException(pe.toString(), pe);
        }
    }

    @Override
    public void applyCoupon(Coupon coupon, String orderNo) throws CouponException {
        try {
            StringBuilder data = new StringBuilder();

            // header
            data.append("93");
            data.append("30");

            String numberLine = String.format("81%14s", "");
            data.append(numberLine).append("\n");

            String orderLine = String.format("91%13s", orderNo);
            data.append(orderLine).append("\n");

            // amount
            String amountLine;
            if (coupon.getValueType() == Coupon.ValueType.procent) {
                amountLine = String.format("52%34s", coupon.getAmount().format("0.00") + " %");
            } else {
                amountLine = String.format("52%34s", coupon.getAmount().format("0.00")
                        + (coupon.getCurrency() == null || coupon.getCurrency().length() <= 0 ? " PLN" : " " + coupon.getCurrency()));
            }
            data.append(amountLine).append("\n");

            if (coupon.getDescription() != null && coupon.getDescription().length() > 0) {
                String text = encodeText(coupon.getDescription());
                if (text.length() < 34) {
                    String descLine = String.format("56%34s", text.replaceAll("\n", " "));
                    data.append(descLine).append("\n");
                } else {
                    String descLine = String.format("56%34s", text.substring(0, 33).replaceAll("\n", " "));
                    data.append(descLine).append("\n");
                    String[] lines = StringUtils.splitChunks(text.substring(33), 40);

                    for (int size = 0; size < lines.length; ++size) {
                        switch (size) {
                            case 0:
                                descLine = String.format("66%40s", lines[size].replaceAll("\n", " "));
                                data.append(descLine).append("\n");
                                break;
                            case 1:
                                descLine = String.format("76%40s", lines[size].replaceAll("\n", " "));
                                data.append(descLine).append("\n");
                                break;
                            case 2:
                                descLine = String.format("86%40s", lines[size].replaceAll("\n", " "));
                                data.append(descLine).append("\n");
                        }
                    }
                }
            }

            orderLine = String.format("96%27s", encodeText(MessageBundle.getInstance().getText("TFiscalPrinterElzabMera302.DATA_WAZNOSCI_BONU")));
            data.append(orderLine).append("\n");
            String validFrom = (coupon.getStartDate() != null) ? coupon.getStartDate().format2("dd-MM-yyyy") : "-";
            String validTo = (coupon.getEndDate() != null) ? coupon.getEndDate().format2("dd-MM-yyyy") : "-";

            String periodLine = String.format("07%40s", MessageBundle.getInstance().getText("TFiscalPrinterElzabMera302.OD_") + validFrom
                    + MessageBundle.getInstance().getText("TFiscalPrinterElzabMera302._DO_") + validTo);
            data.append(periodLine).append("\n");

            String codeLine = String.format("09%s", StringUtils.truncate(coupon.getNumber(), 16));
            data.append(codeLine).append("\n");
            data.append("\u001bQ"); // paper cut

            sendCommand(115, data.toString(), true, true, false, false);
        } catch (PrinterException ex) {
            throw new CouponException(MessageBundle.getInstance().getText("TFiscalPrinterElzabMera302.Blad_podczas_wydruku_bonu"), ex, false);
        }
    }

    @Override
    public void printTransportOrder(TransportOrder.CustomerAddress customer, String kitchenOrderNo, String deliveryMan, boolean customerPickup, boolean change, CalendarDate deliveryPlan, OrderType orderType, String phone) throws ItemProcessingException {
        try {
            StringBuilder data = new StringBuilder();
            data.append(93);
            data.append(orderType == OrderType.EAT_IN ? String.format("%d%35s\n", 83, encodeText("NA MIEJSCU"))
                    : orderType == OrderType.TAKEAWAY ? String.format("%d%35s\n", 83, encodeText("NA WYNOS"))
                    : customerPickup ? String.format("%d%35s\n", 83, encodeText("ODBIÓR WŁASNY"))
                    : String.format("%d%35s\n", 83, encodeText("ZLECENIE TRANSPORTU")));
            if (change) {
                data.append(String.format("%d%35s\n", 83, encodeText("NASTĄPIŁY ZMIANY")));
            }
            data.append(String.format("%d%35s\n", 83, DateUtils.now().format2("dd.MM.yyyy HH:mm")));
            if (deliveryPlan != null) {
                data.append(String.format("%d%35s\n", 83, "Data dostawy:"));
                data.append(String.format("%d%35s\n", 83, deliveryPlan.format2("dd.MM.yyyy HH:mm")));
            }
            data.append(String.format("%d%35s\n", 83, ""));
            if (customer != null && customer.getCustomerName() != null) {
                data.append(String.format("%d%35s\n", 83, "Nazwa klienta:"));
                data.append(String.format("%d%35s\n", 83, StringUtils.truncate(encodeText(customer.getCustomerName()), 35)));
            }
            if (deliveryMan != null && deliveryMan.length() > 0) {
                data.append(String.format("%d%35s\n", 83, "Nazwa kierowcy:"));
                data.append(String.format("%d%35s\n", 83, StringUtils.truncate(encodeText(deliveryMan), 35)));
            }
            if (deliveryMan == null && phone != null) {
                data.append(String.format("%d%35s\n", 83, "Numer telefonu:"));
                data.append(String.format("%d%35s\n", 83, phone));
            } else if (customer != null && customer.getPhoneNumber() != null) {
                data.append(String.format("%d%35s\n", 83, "Numer telefonu:"));
                data.append(String.format("%d%35s\n", 83, customer.getPhoneNumber()));
            }
            String adres = "";
            if (customer != null && customer.getStreetBuildingApartment() != null) {
                adres = customer.getStreetBuildingApartment() + "\n";
            }
            if (customer != null && customer.getCityZipCode() != null) {
                adres += customer.getCityZipCode();
            }
            data.append(String.format("%d%35s\n", 83, "Adres:"));
            String[] lines = StringUtils.wrap(adres, 35);
            for (String line : lines) {
                data.append(String.format("%d%35s\n", 83, encodeText(line)));
            }
            if (kitchenOrderNo != null && kitchenOrderNo.length() > 0) {
                data.append(String.format("%d%35s\n", 83, ""));
                data.append(String.format("%d%35s\n", 83, String.format("Zamówienie kuchenne:%-15s", kitchenOrderNo)));
            }
            data.append("\u001bQ");
            sendCommand(115, data.toString(), true, true, false, false);
        } catch (PrinterException pe) {
            throw new ItemProcessingException(pe.toString(), pe);
        }
    }

    /**
     * Printer command: CashSale (line with price)
     */
    @Override
    protected void printItemLine(FiscalPrinter.Receipt r, String lineText, String quantityUnit, FiscalPrinter.VatRate vat, Decimal quantity, Decimal price, FiscalPrinter.Discount discount, final boolean reverse) throws PrinterException {
        if (reverse) {
            printLineWithPrice(r, lineText, quantityUnit, vat, quantity, price, discount, reverse);
            return;
        }
        checkTransaction(r);
        if ((r != null) && ((ReceiptTransaction) r).printSuppressed) {
            return;
        }
        Decimal discountedValue = applyDiscount(quantity, price, discount, getDiscountMode());
        Decimal regular = quantity.multiply(price).roundHalfUp(2);
        Decimal discountValue = (discount.getType() == FiscalPrinter.DiscountType.NONE)
                ? Amounts.ZERO
                : ((discount.getType() == FiscalPrinter.DiscountType.RATE)
                ? regular.subtract(discountedValue)
                : discount.getValue());
        String lineName = buildAmountLine(lineText, vat, "", 1, 40, '.');
        String dataVal = String.format("%c%-40s%c%s%c%-4s%s\u001b%c%s",
                Integer.valueOf(reverse ? 45 : 32),
                lineName,
                Integer.valueOf(discount.getType() != FiscalPrinter.DiscountType.NONE && !discount.getValue().isNegative() ? 49 : 48),
                encodeDecimal(quantity, 3),
                Integer.valueOf(3),
                StringUtils.truncate(encodeText(quantityUnit), 4),
                encodeDecimal(price, 2),
                Character.valueOf(this.findVatRateSymbol(vat)),
                encodeDecimal(regular, 2));
        sendRow(5, dataVal);
        if (!discountValue.isZero()) {
            String dataDisc = discountValue.isPositive()
                    ? String.format("-%s", encodeDecimal(discountValue, 2))
                    : String.format(" %s", encodeDecimal(discountValue.negate(), 2));
            this.sendCommand(24, dataDisc,
                    false, false, false, false);
        }
        FiscalPrinter.Receipt r2 = currentTransaction;
        ReceiptTransaction rt = (ReceiptTransaction) r2;
        rt.total = (reverse) ? rt.total.subtract(discountedValue) : rt.total.add2(discountedValue);
    }

    public int getMaxDataLength() {
        return 200;
    }

    public boolean supportsLogo() {
        return true;
    }

    @Override
    public void printSummary(PaymentTerminal.TransactionData t, boolean duplicate) throws PaymentProcessException {
        try {
            StringBuilder data = new StringBuilder();
            data.append("54");
            data.append(t.getLanguage().compareTo("R") != 0 ? "10" : "30");
            try {
                data.append(buildReceiptHeader(t));
                if (t.getTip().isPositive()) {
                    data.append(buildTaxLines(t));
                }
                data.append("85\n");
                data.append(t.getLanguage().compareTo("R") != 0 ? "95\n" : "A5\n");
                data.append("D5\n");
                data.append("E5\n");
                data.append("F5\n");
                data.append("46\n");
                data.append((duplicate) ? "A6\n" : "96\n");
                data.append("B6\n");
                data.append(buildReceiptFooter(t));
                data.append("D8\n");
                if (t.getTip().isPositive()) {
                    data.append(buildCardFooter(t));
                }
            } finally {
                data.append("\u001bQ");
            }
            sendCommand(115, data.toString(), true, true, false, false);
        } catch (PrinterException pe) {
            throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterElzabMera302.Blad_podczas_wydruku_pokwitowania_zaplaty_na_drukarce"), pe);
        }
    }

    @Override
    public void printSale(FiscalPrinter.Cashier clerk, String number, String name, String text, FiscalPrinter.Payment[] payments) throws PrinterException {
        this.printCashMovement(false, clerk, number, name, text, payments);
    }

    @Override
    public void printZReport(PaymentTerminal.TransactionData t, boolean duplicate) throws PaymentProcessException {
        try {
            StringBuilder data = new StringBuilder();

            data.append("54");
            data.append("40");
            String operationName = StringUtils.truncate(encodeText(t.getMerchantName()), 17);
            data.append(String.format("C0%10s\n", String.valueOf(t.getTerminalId()))); // Merchant terminal number
            data.append(String.format("D0%17s\n", operationName)); // Operation name
            data.append(String.format("B1%18s\n", String.valueOf(t.getAuthorizationCode()))); // Authorization number
            data.append("05\n");
            data.append("45\n");
            data.append("46\n");
            data.append((duplicate ? "A6\n" : "96\n"));
            data.append("B6\n");
            data.append(buildReceiptFooter(t));
            data.append("D8\n");
            data.append("\u001bQ");
            sendCommand(115, data.toString(), true, true, false, false);
        } catch (PrinterException pe) {
            throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterElzabMera302.Blad_podczas_wydruku_pokwitowania_zaplaty_na_drukarce"), pe);
        }
    }

    @Override
    public void printPaymentWithMethods(FiscalPrinter.Cashier clerk, String number, String name, String text, FiscalPrinter.Payment[] payments) throws PrinterException {
        printCashMovement(true, clerk, number, name, text, payments);
    }

    @Override
    public void printLastTransaction(PaymentTerminal.TransactionData t, boolean duplicate) throws PaymentProcessException {
        try {
            StringBuilder data = new StringBuilder();
            data.append("54");
            data.append(t.getLanguage().compareTo("R") != 0 ? "10" : "30");
            try {
                data.append(buildReceiptHeader(t));
                if (t.getTip().isPositive()) {
                    data.append(buildTaxLines(t));
                }
                data.append("05\n");
                data.append("55\n");
                data.append((duplicate ? "A6\n" : "96\n"));
                data.append("B6\n");
                data.append(buildReceiptFooter(t));
                data.append("D8\n");
                if (t.getTip().isPositive()) {
                    data.append(buildCardFooter(t));
                }
            } finally {
                data.append("\u001bQ");
            }
            sendCommand(115, data.toString(), true, true, false, false);
        } catch (PrinterException pe) {
            throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterElzabMera302.Blad_podczas_wydruku_pokwitowania_zaplaty_na_drukarce"), pe);
        }
    }

    protected void printLineWithPrice(FiscalPrinter.Receipt r, String lineText, String quantityUnit, FiscalPrinter.VatRate vat, Decimal quantity, Decimal price, FiscalPrinter.Discount discount, boolean reverse) throws PrinterException {
        checkTransaction(r);
        if ((r != null) && ((ReceiptTransaction) r).printSuppressed) {
            return;
        }
        Decimal discountedValue = applyDiscount(quantity, price, discount, getDiscountMode());
        Decimal unitPrice = discount.getType() == FiscalPrinter.DiscountType.NONE
                ? price
                : discountedValue.divideHalfUp(quantity, 2);
        String lineName = buildAmountLine(lineText, vat, "", 1, 40, '.');
        String dataVal = String.format("%c%-40s%c%s%c%-4s%s\u001b%c%s",
                Integer.valueOf(reverse ? 45 : 32),
                lineName,
                Integer.valueOf(discount.getType() == FiscalPrinter.DiscountType.NONE ? 48 : 49),
                encodeDecimal(quantity, 3),
                Integer.valueOf(3),
                StringUtils.truncate(encodeText(quantityUnit), 4),
                encodeDecimal(unitPrice, 2),
                Character.valueOf(findVatRateSymbol(vat)),
                encodeDecimal(discountedValue, 2));
        FiscalPrinter.Receipt r2 = currentTransaction;
        ReceiptTransaction rt = (ReceiptTransaction) r2;
        rt.total = reverse ? rt.total.subtract(discountedValue) : rt.total.add2(discountedValue);
        sendRow(5, dataVal);
    }

    protected String buildCardFooter(PaymentTerminal.TransactionData t) {
        StringBuilder builder = new StringBuilder();
        builder.append("E8\n");
        String line;
        if (t.getCardBrand().toUpperCase().contains("VISA")) {
            // the card processor is fixed to CARDPOINT
            if ("CARDPOINT".toUpperCase().equals("CARDPOINT")) {
                builder.append("F8\n");
                builder.append("09\n");
                builder.append(String.format("19%4s\n", ""));
                builder.append("29\n");
                builder.append("39\n");
                builder.append("49\n");
                builder.append(String.format("59%4s\n", ""));
                builder.append("79\n");
                builder.append(String.format("89%6s\n", t.getAid()));
                builder.append("99\n");
                builder.append("A9\n");
                builder.append("3A\n");
                builder.append("4A\n");
                builder.append("5A\n");
                builder.append("6A\n");
                builder.append("7A\n");
                builder.append(String.format("8A%6s\n", ""));
                builder.append("9A\n");
                builder.append("AA\n");
                builder.append("BA\n");
                builder.append("CA\n");
                line = String.format("DA%6s\n", t.getAid());
                builder.append(line);
            } else if ("CARDPOINT".toUpperCase().equals("CYVEVIA")) {
                builder.append("6B\n");
                builder.append("7B\n");
                builder.append("8B\n");
                builder.append("9B\n");
                builder.append("AB\n");
                builder.append("BB\n");
                builder.append("CB\n");
                builder.append("DB\n");
                line = String.format("EB%5s\n", "");
                builder.append(line);
            }
        } else if (t.getCardBrand().toUpperCase().contains("MASTERCARD")) {
            if ("CARDPOINT".toUpperCase().equals("CARDPOINT")) {
                builder.append("B9\n");
                builder.append(String.format("C9%4s\n", ""));
                builder.append("D9\n");
                builder.append("E9\n");
                builder.append("F9\n");
                builder.append("0A\n");
                builder.append("1A\n");
                builder.append("2A\n");
                builder.append("3A\n");
                builder.append("BA\n");
                builder.append("CA\n");
                builder.append(String.format("DA%4s\n", ""));
                builder.append("EA\n");
                builder.append("FA\n");
                builder.append("0B\n");
                builder.append("1B\n");
                builder.append("2B\n");
                builder.append("3B\n");
                builder.append("4B\n");
                line = "5B\n";
                builder.append(line);
            } else if ("CARDPOINT".toUpperCase().equals("CYVEVIA")) {
                builder.append("FB\n");
                builder.append("0C\n");
                builder.append("1C\n");
                builder.append("2C\n");
                line = "3C\n";
                builder.append(line);
            }
        }
        return builder.append("4C\n").append("5C\n").toString();
    }

    protected String buildTaxLines(PaymentTerminal.TransactionData t) {
        StringBuilder builder = new StringBuilder();
        builder.append("F3\n");
        builder.append("04\n");
        Decimal amount = Amounts.valueOf(t.getAmount()).divideHalfUp(Amounts.CENT_DIVISOR, 2);
        builder.append(String.format("%s%11s\n", t.getLanguage().equals("R") ? "24" : "34", amount.format("0.00")));
        builder.append(String.format("44%11s\n", t.getAmount().formatWithDigits(6)));
        if (!t.getCashback().isZero()) {
            builder.append(String.format("64%11s\n", t.getCashback().format("0.00")));
        }
        if (t.getReceiptNumber() != null && t.getReceiptNumber().length() != 0) {
            builder.append(String.format("74%11s\n", t.getReceiptNumber() + "%"));
        }
        return builder.append("C4\n").append("E4\n")
                .append(String.format("F4%38s\n", t.getTip().format("0.00") + " " + t.getAid()))
                .toString();
    }

    protected String buildReceiptHeader(PaymentTerminal.TransactionData t) {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("A0%22s\n", String.format("%1$ty-%1$tm-%1$td %1$tR", t.getTransactionDate())));
        builder.append("B0\n");
        String operationName = StringUtils.truncate(encodeText(t.getMerchantName()), 17);
        builder.append(String.format("C0%10s\n", String.valueOf(t.getTerminalId())));
        builder.append(String.format("D0%17s\n", operationName));
        builder.append(String.format("21%25s\n", String.valueOf(t.getCardholderName())));
        String batchNumber = StringUtils.truncate(String.valueOf(t.getStatusCode()), 8);
        String applicationId = StringUtils.truncate(t.getAtc(), 16);
        builder.append(String.format("51%11s\n", batchNumber));
        builder.append(String.format("61%18s\n", applicationId));
        builder.append(String.format("71%8s\n", String.valueOf(t.getSequenceNumber())));
        builder.append(String.format("81%20s\n", String.valueOf(t.getCardholderName())));
        builder.append(String.format("B1%18s\n", String.valueOf(t.getAuthorizationCode())));
        builder.append(String.format("F1%32s\n", StringUtils.truncate(t.getCardBrand(), 32)));
        String cardLine = t.getCardExpiry() + " (" + t.getTerminalId() + ")";
        String year = String.format("%02d", Integer.valueOf(t.getDateTime().get(Calendar.YEAR) % 100));
        String month = String.format("%02d", Integer.valueOf(t.getDateTime().get(Calendar.MONTH) + 1));
        if (year.equals("00")) {
            year = "**";
            month = "**";
        }
        builder.append(String.format("02%20s\n", StringUtils.truncate(cardLine, 20)));
        builder.append(String.format("12%8s\n", year + "/" + month));
        builder.append("22\n");
        if (t.getIssuer() != null && t.getIssuer().length() > 0) {
            builder.append(String.format("32%23s\n", StringUtils.truncate("Ref:" + t.getIssuer(), 23)));
        }
        if (t.getPaymentScheme().length() > 0) {
            builder.append(String.format("62%22s\n", StringUtils.truncate(t.getPaymentScheme(), 22)));
        }
        Decimal amount = Amounts.valueOf(t.getAmount()).divideHalfUp(Amounts.valueOf(100), 2);
        builder.append(String.format("%s%29s\n", t.getLanguage().equals("R") ? "23" : "E2", amount.format("0.00") + " PLN"));
        if (!t.getDccAmount().isZero()) {
            builder.append(String.format("A8%15s\n", t.getDccAmount().format("0.00") + " PLN"));
        }
        return builder.toString();
    }

    protected String buildReceiptFooter(PaymentTerminal.TransactionData t) {
        StringBuilder builder = new StringBuilder();
        if (t.getInvoiceNumber().length() != 0) {
            builder.append(String.format("C6%33s\n", StringUtils.truncate(t.getInvoiceNumber(), 33)));
        }
        if (t.getMerchantAddress().length() != 0) {
            builder.append(String.format("E6%33s\n", StringUtils.truncate(t.getMerchantAddress(), 33)));
        }
        if (t.getSignature().length() != 0) {
            builder.append(String.format("F6%33s\n", StringUtils.truncate(t.getSignature(), 33)));
        }
        if (t.getDescription().length() != 0) {
            builder.append(String.format("07%33s\n", StringUtils.truncate(t.getDescription(), 33)));
        }
        if (t.getProcessorName().length() != 0) {
            builder.append(String.format("27%33s\n", StringUtils.truncate(t.getProcessorName(), 33)));
        }
        if (t.getOperator() != null && t.getOperator().length() > 0) {
            builder.append(String.format("D7%22s\n", StringUtils.truncate("Operator: " + t.getOperator(), 22)));
        }
        return builder.toString();
    }

    public int getPrintWidth() {
        return 35;
    }

    @Override
    public void handleItem(Item order) throws KitchenOrderException {
        try {
            StringBuilder data = new StringBuilder();
            data.append(93);
            data.append(String.format("%d%35s\n", 83, ""));
            data.append(String.format("%d%35s\n", 83, encodeText("   ZAMÓWIENIE KUCHENNE    ")));
            data.append(String.format("%d%35s\n", 83, ""));
            int allOrders;
            if (order.getPrinterNumber() == -1) {
                allOrders = 1;
            } else {
                allOrders = 0;
            }
            data.append(String.format("%d%35s\n", 83, "Kasa: " + (allOrders == 0 ? "" + order.getSeatNumber() : "Kuchnia")));
            data.append(String.format("%d%35s\n", 83, "Dok.: " + order.getDescriptionText()));
            data.append(String.format("%d%35s\n", 83, "Czas: " + order.getKitchenTime().format2("HH:mm:ss")));
            if (order.getProductInfo() == OrderType.EAT_IN) {
                data.append(String.format("%d%35s\n", 83, encodeText("Na miejscu")));
            } else if (order.getProductInfo() == OrderType.TAKEAWAY) {
                data.append(String.format("%d%35s\n", 83, encodeText("Na wynos")));
            } else if (order.getParentUuid() != null && order.getParentUuid().length() > 0) {
                data.append(order.getParentUuid().toLowerCase().equals("customerpickup")
                        ? String.format("%d%35s\n", 83, encodeText("Odbiór własny"))
                        : String.format("%d%35s\n", 83, encodeText("Kierowca: " + order.getParentUuid())));
            }
            if (order.getDescription2() != null && order.getDescription2().length() > 0) {
                data.append(String.format("%d%35s\n", 83, encodeText("Numer pagera:" + order.getDescription2())));
            }
            data.append(String.format("%d%35s\n", 83, ""));
            data.append(String.format("%d%35s\n", 83,
                    allOrders == 0 ? encodeText("Zlecenie nr ") + order.getDescription1() : encodeText("Wszystkie zamówienia")));
            if (order.getComments() != null && order.getComments().length() > 0 && !order.getComments().equals("-1")) {
                data.append(String.format("%d%35s\n", 83, "Stolik nr " + order.getComments()));
            }
            data.append(String.format("%d%35s\n", 83,
                    order.getDescription5() != null && order.getDescription5().length() > 0 ? encodeText(order.getDescription5()) : ""));
            int cancelled;
            if (order.isDeleted()) {
                data.append(String.format("%d%35s\n", 83, "Anulowano"));
                cancelled = 1;
            } else {
                cancelled = 0;
            }
            if (order.isFinalized() && !order.isDeleted()) {
                data.append(String.format("%d%35s\n", 83, encodeText("Zaktualizowano nr stolika")));
            }
            if (order.isChanged() && !order.isDeleted()) {
                data.append(String.format("%d%35s\n", 83, encodeText("Nastąpiły zmiany")));
            }
            if (order.isFormulaItem()) {
                data.append(String.format("%d%35s\n", 83, encodeText("Przerwa w łączności")));
            }
            data.append(String.format("%d%35s\n", 83, ""));
            data.append(String.format("%d%35s\n", 83, StringUtils.padRight("", 35, 35, '-')));
            data.append(String.format("%d%35s\n", 83, encodeText(" PRODUKT                   | ILOŚĆ ")));
            data.append(String.format("%d%35s\n", 83, StringUtils.padRight("", 35, 35, '-')));
            order.clearChanges();
            int index = 0;
            int previousCourse = 0;
            while (index < order.getPriority()) {
                // items already sent to the kitchen are marked as done
                int alreadyPrinted = 0;
                for (int j = 0; j < order.getItems().length; j++) {
                    if (order.getItem(index).getDescription1() != null && order.getItem(index).getDescription1().equals(order.getItems()[j].getDescription1())) {
                        alreadyPrinted = 1;
                    }
                }
                String[] modifiers = order.getItem(index).getGastroComments();
                int course = order.getItem(index).getItemOrder();
                String name = encodeText(order.getItem(index).getName());
                if (order.getItem(index).isChanged() && alreadyPrinted == 0) {
                    name = "# " + name;
                }
                StringBuilder prefixed;
                if (order.getItem(index).isFormulaItem()) {
                    prefixed = new StringBuilder();
                    prefixed.append("-");
                    prefixed.append(name);
                    name = prefixed.toString();
                } else if (order.getItem(index).isMelviLixItem()) {
                    prefixed = new StringBuilder();
                    prefixed.append("-");
                    prefixed.append(name);
                    name = prefixed.toString();
                }
                String quantityText;
                String sign;
                if (order.getItem(index).getQuantity() != null) {
                    if (order.getItem(index).isStorno() && "Normal".equals(order.getItem(index).getStornoType()) || cancelled != 0) {
                        quantityText = "anu.";
                        sign = "";
                    } else if (alreadyPrinted == 0) {
                        if (order.getItem(index).getItemId() == -6) {
                            quantityText = "";
                            sign = "";
                        } else {
                            Decimal quantity = order.getItem(index).getQuantity();
                            if (order.isChanged()) {
                                sign = quantity.isPositive() ? "+" : "-";
                                if (quantity.isNegative()) {
                                    quantity = quantity.negate();
                                }
                            } else {
                                sign = "";
                            }
                            quantityText = quantity.format("0.00");
                        }
                    } else {
                        quantityText = "wyk.";
                        sign = "";
                    }
                } else {
                    quantityText = "";
                    sign = "";
                }
                if (course != previousCourse && course != 0) {
                    if (course == 999) {
                        if (previousCourse != 0) {
                            data.append(String.format("%d%35s\n", 83, StringUtils.center("-", 35, ' ')));
                        }
                    } else {
                        data.append(String.format("%d%35s\n", 83, StringUtils.center("- " + course + " -", 35, ' ')));
                    }
                }
                String namePart = "" + StringUtils.padRight(name.trim(), 27, 27, ' ');
                String withSpace = namePart + " ";
                String withSign = withSpace + sign;
                String fullLine = withSign + StringUtils.padLeft(quantityText, 35 - withSign.length(), ' ');
                data.append(String.format("%d%35s\n", 83, encodeText(fullLine)));
                String note = order.getItem(index).getCommentsToItem();
                if (note != null && note.length() > 0) {
                    String[] noteLines = StringUtils.wrap(note, 31);
                    String prefix = "  - ";
                    for (int j = 0; j < noteLines.length; j++) {
                        String noteLine = StringUtils.padRight(prefix + encodeText(noteLines[j].replaceAll("(\\r|\\n)", "")), 35, 35, ' ');
                        data.append(String.format("%d%35s\n", 83, noteLine));
                        prefix = "    ";
                    }
                }
                if (!order.getItem(index).isMelviLixItem() && modifiers != null) {
                    for (int j = 0; j < modifiers.length; j++) {
                        String modifierLine = StringUtils.padRight("  * " + encodeText(modifiers[j].replaceAll("(\\r|\\n)", "")), 35, 35, ' ');
                        data.append(String.format("%d%35s\n", 83, modifierLine));
                    }
                }
                index++;
                previousCourse = course;
            }
            data.append(String.format("%d%35s\n", 83, StringUtils.padRight("", 35, 35, '-')));
            if (order.getDescription4() != null && order.getDescription4().length() > 0) {
                data.append(order.isMelviLixItem() ? String.format("%d%35s\n", 83, "# Komentarz")
                        : String.format("%d%35s\n", 83, "Komentarz"));
                for (String line : StringUtils.wrap(encodeText(order.getDescription4()), 35)) {
                    data.append(String.format("%d%35s\n", 83, line));
                }
            }
            data.append(String.format("%d%35s\n", 83, ""));
            data.append("\u001bQ");
            sendCommand(115, data.toString(), true, true, false, false);
        } catch (Exception ex) {
            throw new KitchenOrderException("B\u0142\u0105d podczas wydruku zam\u00f3wienia kuchennego", ex);
        }
    }

    @Override
    public FiscalPrinter.PrintResult queryStatus(PrinterModel invoice, FiscalPrinter.SaleItem[] items, boolean copy) throws PrinterException {
        new String();
        try {
            StringBuilder data = new StringBuilder();
            data.append(93);
            for (String line : StringUtils.wrap(invoice.getPostCode() + " " + invoice.getDocumentNumber(), 38)) {
                data.append(String.format("%d%38s\n", 77, StringUtils.center(encodeText(line), 38, ' ')));
            }
            if (invoice.isDuplicate()) {
                data.append(String.format("%d%38s\n", 77,
                        StringUtils.center(encodeText("DUPLIKAT Z DNIA " + DateUtils.now().format2("dd.MM.yyyy")), 38, ' ')));
            }
            if (invoice.getOperator() != null && invoice.getOperator().length() > 0) {
                for (String line : StringUtils.wrap(invoice.getOperator(), 38)) {
                    data.append(String.format("%d%38s\n", 77, StringUtils.center(encodeText(line), 38, ' ')));
                }
            }
            if (invoice.getAddress() != null && invoice.getAddress().length() > 0) {
                for (String line : StringUtils.wrap(invoice.getAddress(), 38)) {
                    data.append(String.format("%d%38s\n", 77, StringUtils.center(encodeText(line), 38, ' ')));
                }
            }
            if (invoice.getVatNumber() != null && invoice.getVatNumber().length() > 0) {
                data.append(String.format("%d%38s\n", 77, StringUtils.center(encodeText("KSeF nr."), 38, ' ')));
                for (String line : StringUtils.wrap(invoice.getVatNumber(), 38)) {
                    data.append(String.format("%d%38s\n", 77, StringUtils.center(encodeText(line), 38, ' ')));
                }
            }
            data.append(String.format("%d%38s\n", 77, ""));
            if (invoice.getKsefStatus() != null && invoice.getKsefStatus().length() > 0) {
                data.append(String.format("%d%38s\n", 77, encodeText("Status KSeF: ") + encodeText(invoice.getKsefStatus())));
            }
            if (invoice.getKsefDate() != null && invoice.getKsefDate().length() > 0) {
                data.append(String.format("%d%38s\n", 77, encodeText("Data wyst. KSeF: ") + invoice.getKsefDate()));
            }
            if (invoice.getDocumentDate() != null) {
                data.append(String.format("%d%38s\n", 77,
                        encodeText("Data wystawienia: ") + invoice.getDocumentDate().format2("dd-MM-yyyy")));
            }
            if (invoice.getDocumentDateOfSale() != null) {
                data.append(String.format("%d%38s\n", 77, encodeText("Data dokonania dostawy")));
                data.append(String.format("%d%38s\n", 77,
                        encodeText("lub wykonania usługi: ") + invoice.getDocumentDateOfSale().format2("dd-MM-yyyy")));
            }
            data.append(String.format("%d%38s\n", 77, encodeText("Numer kasy: ") + invoice.getPosName()));
            if (invoice.getFooter() != null && !invoice.getFooter().isEmpty()) {
                String[] lines = StringUtils.wrap(invoice.getFooter().replace(",", ", "), 21);
                for (int i = 0; i < lines.length; i++) {
                    data.append(i == 0
                            ? String.format("%d%38s\n", 77, encodeText("Numer systemowy: ") + lines[i])
                            : String.format("%d%38s\n", 77, encodeText("                 ") + lines[i]));
                }
            }
            if (invoice.getInvoiceSaleType() != null && !invoice.getInvoiceSaleType().isEmpty()) {
                String[] lines = StringUtils.wrap(invoice.getInvoiceSaleType(), 23);
                for (int i = 0; i < lines.length; i++) {
                    data.append(i == 0
                            ? String.format("%d%38s\n", 77, encodeText("Typ sprzedaży: ") + lines[i])
                            : String.format("%d%38s\n", 77, encodeText("               ") + lines[i]));
                }
            }
            data.append(String.format("%d%38s\n", 77, ""));
            data.append(copy ? String.format("%d%38s\n", 77, StringUtils.center(encodeText("KOPIA"), 38, ' '))
                    : String.format("%d%38s\n", 77, StringUtils.center(encodeText("ORYGINAŁ"), 38, ' ')));
            data.append(String.format("%d%38s\n", 77, ""));
            data.append(String.format("%d%38s\n", 77, encodeText("--------------------------------------")));
            data.append(String.format("%d%38s\n", 77, encodeText("Sprzedawca:")));
            String[] sellerName = StringUtils.wrap(invoice.getShopInfo().getName(), 38);
            for (int i = 0; i < sellerName.length; i++) {
                data.append(String.format("%d%38s\n", 77, encodeText(sellerName[i])));
            }
            data.append(String.format("%d%38s\n", 77, encodeText(invoice.getShopInfo().getStreetBuildingApartment())));
            data.append(String.format("%d%38s\n", 77, encodeText(invoice.getShopInfo().getMiastoPoczta())));
            data.append(String.format("%d%38s\n", 77, encodeText("NIP: " + invoice.getShopInfo().getNip())));
            if (invoice.getShopInfo().getBankAccount() != null && invoice.getShopInfo().getBankAccount().length() > 0) {
                data.append(String.format("%d%38s\n", 77, encodeText("Numer konta bankowego:")));
                data.append(String.format("%d%38s\n", 77, encodeText(invoice.getShopInfo().getBankAccount())));
            }
            if (invoice.getShopInfo().getBdo() != null && invoice.getShopInfo().getBdo().length() > 0) {
                data.append(String.format("%d%38s\n", 77, encodeText("Numer rejestrowy BDO: " + invoice.getShopInfo().getBdo())));
            }
            if (invoice.getTaxPayerInfo() != null) {
                data.append(String.format("%d%38s\n", 77, encodeText("--------------------------------------")));
                data.append(String.format("%d%38s\n", 77, encodeText(invoice.getTaxPayerInfo().getDescription() + ":")));
                String[] recipientName = StringUtils.wrap(invoice.getTaxPayerInfo().getName(), 38);
                for (int i = 0; i < recipientName.length; i++) {
                    data.append(String.format("%d%38s\n", 77, encodeText(recipientName[i])));
                }
                data.append(String.format("%d%38s\n", 77, encodeText(StringUtils.truncate(invoice.getTaxPayerInfo().getStreetBuildingApartment(), 38))));
                data.append(String.format("%d%38s\n", 77, encodeText(StringUtils.truncate(invoice.getTaxPayerInfo().getMiastoPoczta(), 38))));
                data.append(String.format("%d%38s\n", 77, encodeText("NIP: " + invoice.getTaxPayerInfo().getNip())));
            }
            data.append(String.format("%d%38s\n", 77, encodeText("--------------------------------------")));
            data.append(String.format("%d%38s\n", 77, encodeText(invoice.getCustomerInfo().getDescription() + ":")));
            String[] buyerName = StringUtils.wrap(invoice.getCustomerInfo().getName(), 38);
            for (int i = 0; i < buyerName.length; i++) {
                data.append(String.format("%d%38s\n", 77, encodeText(buyerName[i])));
            }
            data.append(String.format("%d%38s\n", 77, encodeText(invoice.getCustomerInfo().getStreetBuildingApartment())));
            data.append(String.format("%d%38s\n", 77, encodeText(invoice.getCustomerInfo().getMiastoPoczta())));
            if (invoice.getCustomerInfo().getDriveName() != null && !invoice.getCustomerInfo().getDriveName().isEmpty()) {
                data.append(String.format("%d%38s\n", 77, encodeText("Kierowca: " + invoice.getCustomerInfo().getDriveName())));
            }
            if (invoice.getCustomerInfo().getRegistrationNumber() != null && !invoice.getCustomerInfo().getRegistrationNumber().isEmpty()) {
                data.append(String.format("%d%38s\n", 77, encodeText("Numer rejestracyjny: " + invoice.getCustomerInfo().getRegistrationNumber())));
            }
            if (invoice.getCustomerInfo().getMeterInfo() != null && !invoice.getCustomerInfo().getMeterInfo().isEmpty()) {
                data.append(String.format("%d%38s\n", 77, encodeText("Stan licznika: " + invoice.getCustomerInfo().getMeterInfo())));
            }
            if (invoice.getCustomerInfo().getCarType() != null && !invoice.getCustomerInfo().getCarType().isEmpty()) {
                data.append(String.format("%d%38s\n", 77, encodeText("Typ samochodu: " + invoice.getCustomerInfo().getCarType())));
            }
            if (invoice.getCustomerInfo().getComment() != null && !invoice.getCustomerInfo().getComment().isEmpty()) {
                data.append(String.format("%d%38s\n", 77, encodeText("Uwagi: " + invoice.getCustomerInfo().getComment())));
            }
            data.append(String.format("%d%38s\n", 77, encodeText("NIP: " + invoice.getCustomerInfo().getNip())));
            data.append(String.format("%d%38s\n", 77, encodeText("--------------------------------------")));
            data.append(invoice.isSourceRetailValueBrutto()
                    ? String.format("%d%38s\n", 77, encodeText("Nazwa     Ilość JM *Cena Jedn. Brutto "))
                    : String.format("%d%38s\n", 77, encodeText("Nazwa      Ilość JM *Cena Jedn. Netto ")));
            data.append(String.format("%d%38s\n", 77, encodeText(" Wart.Netto Stawka Podatek Wart.Brutto")));
            data.append(String.format("%d%38s\n", 77, encodeText("--------------------------------------")));
            for (PrinterModel.Line line : invoice.getItems()) {
                String name = line.getProductName();
                if (name.length() > 18) {
                    data.append(String.format("%d%38s\n", 77, encodeText(StringUtils.padRight(name, 38, 38, ' '))));
                    if (name.length() > 38) {
                        name = name.substring(38);
                    } else {
                        name = "";
                    }
                }
                String row;
                if (!line.getDiscountValue().isZero() && printLineDiscount) {
                    String namePart = StringUtils.padRight(name, 18, 18, ' ') + StringUtils.padLeft(line.getQuantity().formatWithDigits(3), 6, ' ');
                    String withUnit = namePart + StringUtils.padLeft(line.getUnitName(), 4, ' ');
                    String withStar = withUnit + " *";
                    StringBuilder priceLine;
                    if (invoice.isSourceRetailValueBrutto()) {
                        priceLine = new StringBuilder();
                        priceLine.append(withStar);
                        priceLine.append(StringUtils.padRight(line.getPriceBaseBrutto().format("0.00"), 8, 8, ' '));
                    } else {
                        priceLine = new StringBuilder();
                        priceLine.append(withStar);
                        priceLine.append(StringUtils.padRight(line.getPriceBaseNetto().format("0.00"), 8, 8, ' '));
                    }
                    String priceText = priceLine.toString();
                    data.append(String.format("%d%38s\n", 77, encodeText(priceText)));
                    if (line.getDiscountValue().isPositive()) {
                        String discountLine = StringUtils.padRight("Rabat:", 24, 24, ' ') + StringUtils.padRight(line.getDiscountValue().negate().format("0.00"), 12, 12, ' ');
                        row = String.format("%d%38s\n", 77, encodeText(discountLine));
                        data.append(row);
                    } else if (printMarkup) {
                        String markupLine = StringUtils.padRight("Narzut:", 24, 24, ' ')
                                + StringUtils.padRight(line.getDiscountValue().negate().format("0.00"), 12, 12, ' ');
                        row = String.format("%d%38s\n", 77, encodeText(markupLine));
                        data.append(row);
                    }
                } else {
                    String namePart = StringUtils.padRight(name, 18, 18, ' ') + StringUtils.padLeft(line.getQuantity().formatWithDigits(3), 6, ' ');
                    String withUnit = namePart + StringUtils.padLeft(line.getUnitName(), 4, ' ');
                    String withStar = withUnit + " *";
                    StringBuilder priceLine;
                    if (invoice.isSourceRetailValueBrutto()) {
                        priceLine = new StringBuilder();
                        priceLine.append(withStar);
                        priceLine.append(StringUtils.padRight(line.getPriceBrutto().format("0.00"), 8, 8, ' '));
                    } else {
                        priceLine = new StringBuilder();
                        priceLine.append(withStar);
                        priceLine.append(StringUtils.padRight(line.getPriceNetto().format("0.00"), 8, 8, ' '));
                    }
                    String priceText = priceLine.toString();
                    row = String.format("%d%38s\n", 77, encodeText(priceText));
                    data.append(row);
                }
                String netPart = "  " + StringUtils.padRight(line.getAmountNetto().format("0.00"), 9, 9, ' ');
                String ratePart = netPart + StringUtils.padLeft(line.getVatRate(), 3, ' ') + "%";
                String vatPart = ratePart + StringUtils.padLeft(line.getVatAmount().format("0.00"), 8, ' ');
                String grossPart = vatPart + StringUtils.padLeft(line.getAmountBrutto().format("0.00"), 15, ' ');
                data.append(String.format("%d%38s\n", 77, encodeText(grossPart)));
            }
            data.append(String.format("%d%38s\n", 77, encodeText("--------------------------------------")));
            data.append(String.format("%d%38s\n", 77, encodeText("St.VAT Wart.Netto Wart.VAT Wart.Brutto")));
            data.append(String.format("%d%38s\n", 77, encodeText("--------------------------------------")));
            for (int i = 0; i < invoice.getVatInfo().length; i++) {
                TaxSummary summary = invoice.getVatInfo()[i];
                String netPart = StringUtils.padRight(summary.getVatRate().getName() + "%", 3, 3, ' ') + StringUtils.padLeft(summary.getNetto().format("0.00"), 12, ' ');
                String vatPart = netPart + StringUtils.padLeft(summary.getVat().format("0.00"), 11, ' ');
                String grossPart = vatPart + StringUtils.padLeft(summary.getBrutto().format("0.00"), 12, ' ');
                data.append(String.format("%d%38s\n", 77, encodeText(grossPart)));
            }
            String netTotal = "   " + StringUtils.padLeft(invoice.getVatTotalNetto().format("0.00"), 12, ' ');
            String vatTotal = netTotal + StringUtils.padLeft(invoice.getVatTotalVat().format("0.00"), 11, ' ');
            String grossTotal = vatTotal + StringUtils.padLeft(invoice.getVatTotalBrutto().format("0.00"), 12, ' ');
            data.append(String.format("%d%38s\n", 77, encodeText(grossTotal)));
            data.append(String.format("%d%38s\n", 77, encodeText("--------------------------------------")));
            String total = invoice.getTotal().format("0.00");
            String totalLine = StringUtils.padRight("Razem: ", 38 - total.length(), 38 - total.length(), ' ') + total;
            data.append(String.format("%d%38s\n", 77, totalLine));
            if (!invoice.getPackagesReturnedAmount().isZero() || !invoice.getPackagesSoldAmount().isZero()) {
                data.append(String.format("%d%38s\n", 77, ""));
                data.append(String.format("%d%38s\n", 77, encodeText("        Opakowania zwrotne            ")));
                data.append(String.format("%d%38s\n", 77, encodeText("--------------------------------------")));
                if (!invoice.getPackagesReturnedAmount().isZero()) {
                    for (PrinterModel.Payment packaging : invoice.getPackagesReturned()) {
                        String namePart = "Zwrot " + StringUtils.padRight(packaging.getProductName(), 12, 12, ' ');
                        String quantityPart = namePart + StringUtils.padLeft(packaging.getQuantity().negate().format("0"), 4, ' ') + "*";
                        String pricePart = quantityPart + StringUtils.padRight(packaging.getPrice().format("0.00"), 7, 7, ' ');
                        String valuePart = pricePart + StringUtils.padLeft(packaging.getAmount().negate().format("0.00"), 8, ' ');
                        data.append(String.format("%d%38s\n", 77, encodeText(valuePart)));
                    }
                }
                if (!invoice.getPackagesSoldAmount().isZero()) {
                    for (PrinterModel.Payment packaging : invoice.getPackagesSold()) {
                        String namePart = "Sprz. " + StringUtils.padRight(packaging.getProductName(), 12, 12, ' ');
                        String quantityPart = namePart + StringUtils.padLeft(packaging.getQuantity().format("0"), 4, ' ') + "*";
                        String pricePart = quantityPart + StringUtils.padRight(packaging.getPrice().format("0.00"), 7, 7, ' ');
                        String valuePart = pricePart + StringUtils.padLeft(packaging.getAmount().format("0.00"), 8, ' ');
                        data.append(String.format("%d%38s\n", 77, encodeText(valuePart)));
                    }
                }
                String packagingTotal = invoice.getTotalPackages().format("0.00");
                String packagingLine = StringUtils.padRight("Razem: ", 38 - packagingTotal.length(), 38 - packagingTotal.length(), ' ') + packagingTotal;
                data.append(String.format("%d%38s\n", 77, encodeText(packagingLine)));
                data.append(String.format("%d%38s\n", 77, encodeText("--------------------------------------")));
            }
            data.append(String.format("%d%38s\n", 77, ""));
            String amountDue = invoice.getValueToPay().format("0.00");
            String amountDueLine = StringUtils.padRight("Do zapłaty: ", 38 - amountDue.length(), 38 - amountDue.length(), ' ') + amountDue;
            data.append(String.format("%d%38s\n", 77, encodeText(amountDueLine)));
            if (!invoice.getTotalNettoSp().isZero() && !invoice.getTotalVatSp().isZero()) {
                data.append(String.format("%d%38s\n", 77,
                        StringUtils.padRight(encodeText("W tym minimum podzieloną płatnością:"), 38, 38, ' ')));
                String splitLine = padRightText("Netto: " + invoice.getTotalNettoSp().format("0.00"), "VAT: " + invoice.getTotalVatSp().format("0.00"), 38);
                data.append(String.format("%d%38s\n", 77, encodeText(splitLine)));
            }
            data.append(String.format("%d%38s\n", 77, encodeText("Słownie:")));
            data.append(String.format("%d%38s\n", 77, encodeText(StringUtils.truncate(Amounts.toWords(invoice.getValueToPay()), 38))));
            data.append(String.format("%d%38s\n", 77, ""));
            if (!invoice.getDeposit().isZero()) {
                String discount = invoice.getDeposit().format("0.00");
                StringBuilder discountLine;
                if (invoice.getDeposit().isPositive()) {
                    discountLine = new StringBuilder();
                    discountLine.append(StringUtils.padRight("Rabat: ", 38 - discount.length(), 38 - discount.length(), ' '));
                    discountLine.append(discount);
                } else {
                    discountLine = new StringBuilder();
                    discountLine.append(StringUtils.padRight("Narzut: ", 38 - discount.length(), 38 - discount.length(), ' '));
                    discountLine.append(discount);
                }
                String discountText = discountLine.toString();
                data.append(String.format("%d%38s\n", 77, discountText));
            }
            if (invoice.getPaymentDate() != null) {
                String paymentLine;
                if (invoice.getPaymentType().equals(PrinterModel.PeriodType.DAY)) {
                    String date = invoice.getPaymentDate().format2("dd.MM.yyyy");
                    String dateLine = StringUtils.padRight("Płatne w dniu: ", 38 - date.length(), 38 - date.length(), ' ') + date;
                    paymentLine = String.format("%d%38s\n", 77, encodeText(dateLine));
                } else {
                    String date = invoice.getPaymentDate().format2("dd.MM.yyyy");
                    String dateLine = StringUtils.padRight("Płatne w terminie: ", 38 - date.length(), 38 - date.length(), ' ') + date;
                    paymentLine = String.format("%d%38s\n", 77, encodeText(dateLine));
                }
                data.append(paymentLine);
            }
            String paid = invoice.getValuePaid().format("0.00");
            String paidLine = StringUtils.padRight("Zapłacono: ", 38 - paid.length(), 38 - paid.length(), ' ') + paid;
            data.append(String.format("%d%38s\n", 77, encodeText(paidLine)));
            if (invoice.getPackagesDocTotalValue() != null && !invoice.getPackagesDocTotalValue().isZero()) {
                String remaining = invoice.getPackagesDocTotalValue().format("0.00");
                String remainingLine = StringUtils.padRight(invoice.getPackagesDocNo() + ":", 38 - remaining.length(), 38 - remaining.length(), ' ') + remaining;
                data.append(String.format("%d%38s\n", 77, encodeText(remainingLine)));
            }
            data.append(String.format("%d%38s\n", 77, encodeText("Forma płatności:")));
            for (String line : StringUtils.wrap(invoice.getPaymentMethod(), 38)) {
                data.append(String.format("%d%38s\n", 77, encodeText(line)));
            }
            if (invoice.getCashier() != null && invoice.getCashier().length() > 0) {
                if (invoice.getCashier().length() > 28) {
                    data.append(String.format("%d%38s\n", 77, encodeText("Grupy GTU:")));
                    for (String line : StringUtils.splitChunks(invoice.getCashier(), 38)) {
                        data.append(String.format("%d%38s\n", 77, encodeText(line)));
                    }
                } else {
                    String groups = invoice.getCashier();
                    String groupsLine = StringUtils.padRight("Grupy GTU:", 38 - groups.length(), 38 - groups.length(), ' ') + groups;
                    data.append(String.format("%d%38s\n", 77, encodeText(groupsLine)));
                }
            }
            if (invoice.getComment() != null && invoice.getComment().length() > 0) {
                if (invoice.getComment().length() > 28) {
                    data.append(String.format("%d%38s\n", 77, encodeText("Komentarz:")));
                    for (String line : StringUtils.wrap(invoice.getComment(), 38)) {
                        data.append(String.format("%d%38s\n", 77, encodeText(line)));
                    }
                } else {
                    String comment = invoice.getComment();
                    String commentLine = StringUtils.padRight("Komentarz:", 38 - comment.length(), 38 - comment.length(), ' ') + comment;
                    data.append(String.format("%d%38s\n", 77, encodeText(commentLine)));
                }
            }
            data.append(String.format("%d%38s\n", 77, ""));
            if (vatInvoiceSignature) {
                data.append(String.format("%d%38s\n", 77, StringUtils.center(invoice.getLabel(), 38, ' ')));
                data.append(String.format("%d%38s\n", 77, ""));
                data.append(String.format("%d%38s\n", 77, ""));
                data.append(String.format("%d%38s\n", 77, encodeText("  ..................................  ")));
                data.append(String.format("%d%38s\n", 77, encodeText("     imię, nazwisko, podpis osoby     ")));
                data.append(String.format("%d%38s\n", 77, encodeText(" upoważnionej do wystaw. faktury VAT  ")));
                data.append(String.format("%d%38s\n", 77, ""));
                data.append(String.format("%d%38s\n", 77, ""));
                data.append(String.format("%d%38s\n", 77, encodeText("  ..................................  ")));
                data.append(String.format("%d%38s\n", 77, encodeText("     imię, nazwisko, podpis osoby     ")));
                data.append(String.format("%d%38s\n", 77, encodeText(" upoważnionej do odbioru faktury VAT  ")));
            }
            if (invoice.getCity() != null && invoice.getCity().length() > 0) {
                data.append(String.format("%d%38s\n", 77, ""));
                data.append(String.format("%d%38s\n", 77, encodeText("        Sprawdź fakturę w KSeF:       ")));
                for (String line : StringUtils.splitChunks(invoice.getCity(), 38)) {
                    data.append(String.format("%d%38s\n", 77, encodeText(line)));
                }
                if (invoice.getVatNumber() != null && invoice.getVatNumber().length() > 0) {
                    for (String line : StringUtils.splitChunks(invoice.getVatNumber(), 38)) {
                        data.append(String.format("%d%38s\n", 77, encodeText(line)));
                    }
                }
            }
            if (invoice.getGroup() != null && invoice.getGroup().length() > 0) {
                data.append(String.format("%d%38s\n", 77, ""));
                data.append(String.format("%d%38s\n", 77, encodeText("        Sprawdź wystawcę w KSeF:      ")));
                for (String line : StringUtils.splitChunks(invoice.getGroup(), 38)) {
                    data.append(String.format("%d%38s\n", 77, encodeText(line)));
                }
            }
            data.append("\u001bQ");
            sendCommand(115, data.toString(), true, true, false, false);
        } catch (PrinterException pe) {
            throw new PrinterException("B\u0142\u0105d podczas wydruku faktury", pe);
        }
        return PrinterFactory.createReport();
    }

    @Override
    public void notifyItemChanged(int number, String cashier, String table) throws OrderException {
        try {
            StringBuilder data = new StringBuilder();
            data.append(93);
            data.append(String.format("%d%35s\n", 83, encodeText("NUMER ZAMÓWIENIA")));
            data.append(String.format("%d%35s\n", 83, DateUtils.now().format2("dd.MM.yyyy HH:mm")));
            data.append(String.format("%d%35s\n", 83, ""));
            data.append(String.format("%d%35s\n", 83, "Data: " + DateUtils.now().format2("dd.MM.yyyy HH:mm")));
            data.append(String.format("%d%35s\n", 83, "Kasjer: " + cashier));
            if (table != null && table.length() > 0) {
                data.append(String.format("%d%35s\n", 83, "Numer stolika: " + table));
            }
            data.append(String.format("%d%35s\n", 83, ""));
            String[] bigDigits = StringUtils.toBigNumberLines(number, this.orderNumberLimit ? 2 : -1, 5);
            for (int i = 0; i < bigDigits.length; i++) {
                data.append(String.format("%d%35s\n", 83, StringUtils.center(bigDigits[i], 35, ' ')));
            }
            data.append(String.format("%d%35s\n", 83, ""));
            String numberText = Integer.toString(number);
            // only the last two digits are shown for short order numbers
            String shownNumber = this.orderNumberLimit ? numberText.substring(numberText.length() > 2 ? numberText.length() - 2 : 0) : numberText;
            data.append(String.format("%d%35s\n", 83, "Numer: " + shownNumber));
            data.append("\u001bQ");
            sendCommand(115, data.toString(), true, true, false, false);
        } catch (PrinterException pe) {
            throw new OrderException(pe.toString(), pe);
        }
    }

    @Override
    public FiscalPrinter.PrintResult finishReceipt(FiscalPrinter.Receipt receipt, Decimal bonus, FiscalPrinter.Discount clerkDiscount, FiscalPrinter.SaleItem[] items, FiscalPrinter.AdditionalInfo[] infos) throws PrinterException {
        checkTransaction(currentTransaction);
        if ((receipt != null) && ((ReceiptTransaction) receipt).printSuppressed) {
            resetState();
            return PrinterFactory.createReport();
        }
        if (clerkDiscount.getType() == FiscalPrinter.DiscountType.RATE && !clerkDiscount.getValue().isZero()) {
            this.sendCommand(25, String.format("\u001b%c", clerkDiscount.getValue().toInteger()),
                    false, false, false, false);
        }
        if (clerkDiscount.getType() == FiscalPrinter.DiscountType.VALUE && !clerkDiscount.getValue().isZero()) {
            this.sendCommand(25, String.format("%c%s", Character.valueOf(clerkDiscount.getValue().isPositive() ? '-' : ' '),
                    encodeDecimal(clerkDiscount.getValue().abs(), 2)),
                    false, false, false, false);
        }
        this.sendCommand(7, encodeDecimal(bonus, 2), false, false, false, false);
        for (FiscalPrinter.AdditionalInfo info : infos) {
            String note;
            switch (info.getType()) {
                case CUSTOMER_CARD: {
                    note = String.format(">%31s\n", StringUtils.truncate(info.getValue(), 31));
                    break;
                }
                case LS_POINTS: {
                    note = String.format(MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301._pkt._biez_tran.%8s"), StringUtils.truncate(info.getValue(), 8));
                    note = encodeText(note);
                    break;
                }
                case LS_POINTS_TOTAL: {
                    note = String.format(MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301._pkt._razem%13s"), StringUtils.truncate(info.getValue(), 13));
                    note = encodeText(note);
                    break;
                }
                case TRANSACTION_NUMBER: {
                    note = String.format(MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301._systemowy%22s"), StringUtils.truncate(info.getValue(), 22));
                    break;
                }
                case NIP_NUMBER: {
                    if (printNipOnCashier) {
                        note = String.format("< NIP%28s\n", StringUtils.truncate(info.getValue(), 28));
                        break;
                    }
                    sendCommand(75, StringUtils.padRight(info.getValue(), 42, 42, '\u0000'), false, false, false, false);
                    readStatusByte();
                    continue;
                }
                case CAR_LICENSE_PLATE: {
                    note = String.format(MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301._rejestr.%23s"), StringUtils.truncate(info.getValue(), 23));
                    break;
                }
                case CAR_MILEAGE: {
                    note = String.format("=%24s\n", StringUtils.truncate(info.getValue(), 24));
                    break;
                }
                case BDO_NUMBER: {
                    if (printBdo) {
                        note = String.format("< BDO%28s\n", StringUtils.truncate(info.getValue().replaceAll("[^\\d.]", ""), 28));
                        break;
                    }
                    continue;
                }
                case ORDER_FROM_CUSTOMER_NUMBER: {
                    note = String.format("< %10s%21s\n", encodeText("zamówienia"), StringUtils.truncate(info.getValue(), 21));
                    break;
                }
                case ORDER_KITCHEN_NUMBER: {
                    note = String.format("< %10s%21s\n", encodeText("zamówienia"), StringUtils.truncate(info.getValue(), 21));
                    break;
                }
                default: {
                    continue;
                }
            }
            sendCommand(9, note, false, false, false, false);
        }
        if (this.printBarcodeSystemNo) {
            String barcodeLine = String.format("A%15s\n", AbstractFiscalPrinter.formatDateNumber(
                    ((ReceiptTransaction) currentTransaction).getSystemNumber(),
                    ((ReceiptTransaction) currentTransaction).getLabel(),
                    this.receiptShopNumber, null));
            sendCommand(9, barcodeLine, false, false, false, false);
        }
        int offset = 1;
        for (FiscalPrinter.SaleItem item : items) {
            if (!item.isDefaultCurrency()) {
                continue;
            }
            this.printPaymentRow(offset++, MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.GOTOWKA_"), item.getCash(), false);
            if (!item.getCard().isZero()) {
                this.printPaymentRow(offset++, MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.KARTA"), item.getCard(), false);
            }
            if (!item.getCheck().isZero()) {
                this.printPaymentRow(offset++, MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.CZEKIEM"), item.getCheck(), false);
            }
            if (!item.getCoupon().isZero()) {
                this.printPaymentRow(offset++, MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.BONEM"), item.getCoupon(), false);
            }
            if (!item.getCredit().isZero()) {
                this.printPaymentRow(offset++, MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.KARTA_KRED."), item.getCredit(), false);
            }
            if (!item.getMoneyTransfer().isZero()) {
                this.printPaymentRow(offset++, MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.PRZELEWEM"), item.getMoneyTransfer(), false);
            }
            if (!item.getResidual().isZero()) {
                this.printPaymentRow(offset++, MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.INNA_FORMA"), item.getResidual(), false);
            }
            if (!item.getChange().isZero()) {
                this.printPaymentRow(1, MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.GOTOWKA"), item.getChange(), true);
            }
        }
        for (FiscalPrinter.SaleItem item : items) {
            if (item.isDefaultCurrency()) {
                continue;
            }
            if (item.getCashInCurrency().isZero()) {
                continue;
            }
            String comment = String.format("%s %s", item.getCashInCurrency().format("0.00"), item.getCurrencyCode());
            this.printPaymentRow(offset++, comment, item.getTotal(), false);
            if (!item.getChange().isZero()) {
                comment = String.format("%s %s", item.getChange().format("0.00"), item.getCurrencyCode());
                this.printPaymentRow(offset++, comment, item.getChange(), true);
            }
        }
        if (!sendCommand(36, "", true, true, false, false)) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.Blad_podczas_wydruku_paragonu"));
        }
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.###_Zakonczono_poprawnie"), 0);
        resetState();
        try {
            printAdditionalTexts(infos);
        } catch (Exception ex) {
            // ignore
        }
        return PrinterFactory.createReport();
    }

    public void printLines(String[] lines, String properties) throws PrinterException {
        try {
            StringBuilder data = new StringBuilder();
            data.append(93);
            List<String> textRows = new ArrayList<>();
            int maxCharsPerLine = this.getLineWidth();

            for (String line : lines) {
                textRows.addAll(Arrays.asList(StringUtils.splitChunks(line, maxCharsPerLine)));
            }

            for (String textRow : textRows) {
                String row = String.format("%d%35s\n", 83, StringUtils.padRight(encodeText(textRow), maxCharsPerLine, maxCharsPerLine, ' '));
                data.append(row);
            }

            data.append("\u001bQ"); // paper cut

            sendCommand(115, data.toString(), true, true, false, false);
        } catch (PrinterException printerException) {
            throw new PrinterException("B\u0142\u0105d podczas wydruku dokumentu", printerException);
        }
    }

    @Override
    public void printCopy(PaymentTerminal.TransactionData r, boolean duplicate) throws PaymentProcessException {
        printTransactionReceipt(r, duplicate);
    }

    @Override
    public void printCancellation(PaymentTerminal.TransactionData t, boolean duplicate) throws PaymentProcessException {
        try {
            StringBuilder data = new StringBuilder();
            data.append("54");
            data.append(t.getLanguage().compareTo("R") != 0 ? "10" : "30");
            try {
                data.append(buildReceiptHeader(t));
                if (t.getTip().isPositive()) {
                    data.append(buildTaxLines(t));
                }
                data.append("05\n");
                data.append("55\n");
                data.append("65\n");
                data.append("46\n");
                data.append((duplicate ? "A6\n" : "96\n"));
                data.append("B6\n");
                data.append(buildReceiptFooter(t));
                data.append("D8\n");
                if (t.getTip().isPositive()) {
                    data.append(buildCardFooter(t));
                }
            } finally {
                data.append("\u001bQ");
            }
            sendCommand(115, data.toString(), true, true, false, false);
        } catch (PrinterException pe) {
            throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterElzabMera302.Blad_podczas_wydruku_pokwitowania_zaplaty_na_drukarce"), pe);
        }
    }

    @Override
    public void printCashStatus(FiscalPrinter.CashStatusReport report) throws PrinterException {
        if (!cashierShiftReportType.equals("EXTENDED")) {
            super.printCashStatus(report);
            return;
        }
        boolean verbose = report.isDetailed();
        String language = Locale.getDefault().getLanguage();
        StringBuilder data = new StringBuilder();
        data.append(93);
        data.append(String.format("%d%38s\n", 77, StringUtils.center(encodeText("RAPORT KASJERA"), 38, ' ')));
        if (report.getSubtitle() != null && report.getSubtitle().length() > 0) {
            data.append(String.format("%d%38s\n", 77, StringUtils.center(encodeText(report.getSubtitle()), 38, ' ')));
        }
        data.append(String.format("%d%38s\n", 77, ""));
        data.append(String.format("%d%38s\n", 77, padRightText("Kasjer:", getCashierName(report.getOperator()), 38)));
        data.append(String.format("%d%38s\n", 77, padRightText("Data:", DateUtils.now().format2("dd.MM.yyyy HH:mm"), 38)));
        data.append(String.format("%d%38s\n", 77, padRightText("Numer kasy:", report.getECRNumber(), 38)));
        data.append(String.format("%d%38s\n", 77, padRightText("Zmianę otwarto:", report.getShiftBeginTime().format2("yyyy-MM-dd HH:mm:ss"), 38)));
        data.append(String.format("%d%38s\n", 77, padRightText("Zmianę zamknięto:", report.getShiftEndTime().format2("yyyy-MM-dd HH:mm:ss"), 38)));
        data.append(String.format("%d%38s\n", 77, ""));
        data.append(String.format("%d%38s\n", 77, "--------------------------------------"));
        data.append(String.format("%d%38s\n", 77, padRightText("Czas trwania zmiany:", TimeUtils.formatDuration(report.getShiftBeginTime(), report.getShiftEndTime()), 38)));
        data.append(String.format("%d%38s\n", 77, padRightText("Paragonów/godz.:", TimeUtils.formatRateDuration(report.getTotalReceiptCount(), report.getShiftBeginTime(), report.getShiftEndTime()), 38)));
        if (verbose || report.getTotalReceiptCount() > 0) {
            data.append(String.format("%d%38s\n", 77, padRightText("Ilość parg. wystawionych:", String.valueOf(report.getTotalReceiptCount()), 38)));
        }
        if (verbose || report.getTotalCanceledReceiptCount() > 0) {
            data.append(String.format("%d%38s\n", 77, padRightText("Ilość parg. anulowanych:", String.valueOf(report.getTotalCanceledReceiptCount()), 38)));
        }
        if (verbose || report.getTotalStornoCount() > 0) {
            data.append(String.format("%d%38s\n", 77, padRightText("Ilość pozycji wystornowanych:", String.valueOf(report.getTotalStornoCount()), 38)));
        }
        if (verbose || !report.getItemsPerReceipt().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Ilość sprz. sztuk na parg.:", report.getItemsPerReceipt().formatWithDigits(4), 38)));
        }
        if (verbose || report.getInvoiceCount() > 0) {
            data.append(String.format("%d%38s\n", 77, padRightText("Ilość faktur VAT wyst.:", String.valueOf(report.getInvoiceCount()), 38)));
        }
        data.append(String.format("%d%38s\n", 77, "--------------------------------------"));
        if (verbose || !report.getTotalCashIn().isZero() || report.getCashInByExtType().length > 0) {
            data.append(String.format("%d%38s\n", 77, padRightText("Wpłaty (ilość/wartość):", report.getTotalCashIn().format("0.00"), 38)));
            for (FiscalPrinter.Group payment : report.getCashInByExtType()) {
                String name = (language.equalsIgnoreCase("en"))
                        ? " - " + OperationNames.getOperationName(payment.getId())
                        : " - " + OperationNames.getOperationNamePl(payment.getId());
                String v = Integer.toString(payment.getCount()) + " / " + payment.getValue().format("0.00");
                data.append(String.format("%d%38s\n", 77, padRightText(name, v, 38)));
            }
        }
        if (verbose || !report.getTotalCashOut().isZero() || report.getCashOutByExtType().length > 0) {
            data.append(String.format("%d%38s\n", 77, padRightText("Wypłaty (ilość/wartość):", report.getTotalCashOut().format("0.00"), 38)));
            for (FiscalPrinter.Group payment : report.getCashOutByExtType()) {
                String name = (language.equalsIgnoreCase("en"))
                        ? " - " + OperationNames.getOperationName(payment.getId())
                        : " - " + OperationNames.getOperationNamePl(payment.getId());
                String v = Integer.toString(payment.getCount()) + " / " + payment.getValue().format("0.00");
                data.append(String.format("%d%38s\n", 77, padRightText(name, v, 38)));
            }
        }
        if (verbose || !report.getTotalCashSale().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Gotówka ze sprzedaży det.:", report.getTotalCashSale().format("0.00"), 38)));
        }
        if (verbose || !report.getTotalChange().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Wydane reszty (sprzed. det.):", report.getTotalChange().format("0.00"), 38)));
        }
        if (verbose || report.getPrepaidCount() > 0) {
            data.append(String.format("%d%38s\n", 77, padRightText("Ilość sprz. doładowań:", String.valueOf(report.getPrepaidCount()), 38)));
        }
        if (verbose || !report.getTotalPrepaid().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Wartość doładowań:", report.getTotalPrepaid().format("0.00"), 38)));
        }
        if (verbose || report.getBillCount() > 0) {
            data.append(String.format("%d%38s\n", 77, padRightText("Ilość sprz. rachunków:", String.valueOf(report.getBillCount()), 38)));
        }
        if (verbose || !report.getTotalBill().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Wartość rachunków:", report.getTotalBill().format("0.00"), 38)));
        }
        if (verbose || !report.getTotalCashInForBill().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Gotówka z rachunków:", report.getTotalCashInForBill().format("0.00"), 38)));
        }
        if (verbose || !report.getTotalDeposit().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Opakowania sprzedane:", report.getTotalDeposit().format("0.00"), 38)));
        }
        if (verbose || !report.getTotalDepositReturned().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Opakowania zwrócone:", report.getTotalDepositReturned().format("0.00"), 38)));
        }
        if (verbose || !report.getTotalKaucjaDrs().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Kaucje DRS sprzedane:", report.getTotalKaucjaDrsCount().intValue() + " / " + report.getTotalKaucjaDrs().format("0.00"), 38)));
        }
        if (verbose || !report.getTotalKaucjaDrsReturned().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Kaucje DRS zwrócone:", report.getTotalKaucjaDrsReturnedCount().intValue() + " / " + report.getTotalKaucjaDrsReturned().format("0.00"), 38)));
        }
        if (verbose || !report.getCouponValue().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Wydane kupony DRS:", report.getCouponCount() + " / " + report.getCouponValue().format("0.00"), 38)));
        }
        if (verbose || !report.getTotalSale().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Sprzedaż cał. det.:", report.getTotalSale().format("0.00"), 38)));
        }
        if (verbose || !report.getTotalSale().subtract(report.getTotalDeposit()).add2(report.getTotalDepositReturned()).isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Sprzedaż cał.(bez opk) det.:", report.getTotalSale().subtract(report.getTotalDeposit()).add2(report.getTotalDepositReturned()).format("0.00"), 38)));
        }
        if (verbose || !report.getTotalSale().subtract(report.getReturnsTotal()).isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Utarg bez zwrotów:", report.getTotalSale().subtract(report.getReturnsTotal()).format("0.00"), 38)));
        }
        if (verbose || !report.getTotalDiscountRazem().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Rabaty łącznie:", report.getTotalDiscountRazem().format("0.00"), 38)));
        }
        if (verbose || !report.getTotalDiscountParagony().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Rabaty łącznie (sprz. det.):", report.getTotalDiscountParagony().format("0.00"), 38)));
        }
        if (verbose || !report.getTotalValueDiscount().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Rabaty kwotowe (sprz. det.):", report.getTotalValueDiscount().format("0.00"), 38)));
        }
        if (verbose || !report.getTotalPercentDiscount().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Rabaty procentowe (sprz. det.):", report.getTotalPercentDiscount().format("0.00"), 38)));
        }
        if (verbose || !report.getTotalDiscountFaktury().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Rabaty łącznie (faktury):", report.getTotalDiscountFaktury().format("0.00"), 38)));
        }
        if (verbose || report.getReceiptWithDiscountCount() > 0) {
            data.append(String.format("%d%38s\n", 77, padRightText("Ilość paragonów z rabatami:", String.valueOf(report.getReceiptWithDiscountCount()), 38)));
        }
        if (verbose || report.getFakturyWithDiscountCount() > 0) {
            data.append(String.format("%d%38s\n", 77, padRightText("Ilość faktur z rabatami:", report.getFakturyWithDiscountCount().toString(), 38)));
        }
        if (verbose || !report.getInvoiceValue().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Wartość faktur VAT:", report.getInvoiceValue().format("0.00"), 38)));
        }
        if (verbose || !report.getInvoicesPaidCash().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText(" - zapłacone gotówką", report.getInvoicesPaidCash().format("0.00"), 38)));
        }
        if (verbose || !report.getInvoicesPaidCard().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText(" - zapłacone kartą", report.getInvoicesPaidCard().format("0.00"), 38)));
        }
        if (verbose || !report.getInvoicesPaidDebitCard().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("    - Karta płat.", report.getInvoicesPaidDebitCard().format("0.00"), 38)));
        }
        if (verbose || !report.getInvoicesPaidCreditCard().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("    - Karta kred.", report.getInvoicesPaidCreditCard().format("0.00"), 38)));
        }
        if (verbose || !report.getInvoicesPaidTransfer().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText(" - zapłacone przelewem", report.getInvoicesPaidTransfer().format("0.00"), 38)));
        }
        if (verbose || report.getWzCount() > 0) {
            data.append(String.format("%d%38s\n", 77, padRightText("WZ (ilość / wartość):", report.getWzCount().toString() + " / " + report.getWzValue().format("0.00"), 38)));
            for (FiscalPrinter.WzEntry wz : report.getWzEntries()) {
                data.append(String.format("%d%38s\n", 77, padRightText(" " + wz.getName(), wz.getValueText(), 38)));
            }
        }
        if (verbose || report.getWzReceiptCount() > 0) {
            data.append(String.format("%d%38s\n", 77, padRightText("Ilość WZ parag.", report.getWzReceiptCount().toString(), 38)));
        }
        if (verbose || !report.getWzReceiptValue().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Wartość WZ parg.", report.getWzReceiptValue().format("0.00"), 38)));
        }
        if (verbose || report.getRwCount() > 0) {
            data.append(String.format("%d%38s\n", 77, padRightText("Ilość RW", report.getRwCount().toString(), 38)));
        }
        if (verbose || !report.getRwValue().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Wartość RW", report.getRwValue().format("0.00"), 38)));
        }
        if (verbose || report.getGlobkurierShipmentCount() > 0) {
            data.append(String.format("%d%38s\n", 77, padRightText("Il. przes. opł. w Globkurier", report.getGlobkurierShipmentCount().toString(), 38)));
        }
        if (verbose || report.getOwnShipmentCount() > 0) {
            data.append(String.format("%d%38s\n", 77, padRightText("Ilość przesyłek własnych", report.getOwnShipmentCount().toString(), 38)));
        }
        if (verbose || !report.getOwnShipmentValue().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Wartość przesyłek własnych", report.getOwnShipmentValue().format("0.00"), 38)));
        }
        if (verbose || report.getExternalShipmentCount() > 0) {
            data.append(String.format("%d%38s\n", 77, padRightText("Ilość przes. klientów zewn.", report.getExternalShipmentCount().toString(), 38)));
        }
        if (verbose || !report.getExternalShipmentValue().isZero()) {
            data.append(String.format("%d%38s\n", 77, padRightText("Wartość przes. klientów zewn.", report.getExternalShipmentValue().format("0.00"), 38)));
        }
        data.append(String.format("%d%38s\n", 77, "--------------------------------------"));
        for (FiscalPrinter.SaleItem item : report.getPaymentInfo()) {
            if (!item.isDefaultCurrency()) {
                continue;
            }
            Decimal system_c = item.getCard();
            Decimal credit_c = item.getCredit();
            Decimal cheque_c = item.getCheck();
            Decimal voucher_c = item.getCoupon();
            Decimal transfer_c = item.getMoneyTransfer();
            Decimal other_c = item.getResidual();
            Decimal change_c = item.getChange();
            Decimal drawer_c = item.getTotalInCurrency();
            if (verbose || !system_c.isZero() || !credit_c.isZero() || !cheque_c.isZero() || !voucher_c.isZero() || !transfer_c.isZero() || !other_c.isZero()
                    || !change_c.isZero() || !drawer_c.isZero()) {
                data.append(String.format("%d%38s\n", 77, StringUtils.center(encodeText("Waluta domyślna"), 38, ' ')));
                if (report.hasClosingCount()) {
                    data.append(String.format("%d%38s\n", 77, "   Według zapisów"));
                }
                if (verbose || !system_c.isZero()) {
                    data.append(String.format("%d%38s\n", 77, padRightText("Karty płatnicze:", system_c.format("0.00"), 38)));
                }
                if (verbose || !credit_c.isZero()) {
                    data.append(String.format("%d%38s\n", 77, padRightText("Karty kredytowe:", credit_c.format("0.00"), 38)));
                }
                if (verbose || !cheque_c.isZero()) {
                    data.append(String.format("%d%38s\n", 77, padRightText("Czeki:", cheque_c.format("0.00"), 38)));
                }
                if (verbose || !voucher_c.isZero()) {
                    data.append(String.format("%d%38s\n", 77, padRightText("Bony:", voucher_c.format("0.00"), 38)));
                    for (FiscalPrinter.NamedAmount coupon : item.getCoupons()) {
                        data.append(String.format("%d%38s\n", 77, padRightText(" - " + coupon.getName(), coupon.getAmount().format("0.00"), 38)));
                    }
                }
                if (verbose || !transfer_c.isZero()) {
                    data.append(String.format("%d%38s\n", 77, padRightText("Przelewy (paragony + FV zapl.):", transfer_c.format("0.00"), 38)));
                }
                if (verbose || !other_c.isZero()) {
                    data.append(String.format("%d%38s\n", 77, padRightText("Inne f. płat.:", other_c.format("0.00"), 38)));
                }
                if (verbose || !change_c.isZero()) {
                    data.append(String.format("%d%38s\n", 77, padRightText("Wydane reszty gotówką:", change_c.format("0.00"), 38)));
                }
                if (verbose || !drawer_c.isZero()) {
                    data.append(String.format("%d%38s\n", 77, padRightText("STAN KASY:", drawer_c.format("0.00"), 38)));
                }
                if (report.hasClosingCount()) {
                    data.append(String.format("%d%38s\n", 77, "   Zamknięcie zmiany"));
                    if (verbose || !system_c.isZero()) {
                        data.append(String.format("%d%38s\n", 77, padRightText("Karty płatnicze:", item.getClosingPaymentCards().format("0.00"), 38)));
                    }
                    if (verbose || !credit_c.isZero()) {
                        data.append(String.format("%d%38s\n", 77, padRightText("Karty kredytowe:", item.getClosingCreditCards().format("0.00"), 38)));
                    }
                    if (verbose || !cheque_c.isZero()) {
                        data.append(String.format("%d%38s\n", 77, padRightText("Czeki:", item.getClosingCheques().format("0.00"), 38)));
                    }
                    if (verbose || !voucher_c.isZero()) {
                        data.append(String.format("%d%38s\n", 77, padRightText("Bony:", item.getClosingVouchers().format("0.00"), 38)));
                    }
                    if (verbose || !transfer_c.isZero()) {
                        data.append(String.format("%d%38s\n", 77, padRightText("Przelewy (paragony + FV zapl.):", item.getClosingTransfers().format("0.00"), 38)));
                    }
                    if (verbose || !other_c.isZero()) {
                        data.append(String.format("%d%38s\n", 77, padRightText("Inne f. płat.:", item.getClosingOtherPayments().format("0.00"), 38)));
                    }
                    if (verbose || !drawer_c.isZero()) {
                        data.append(String.format("%d%38s\n", 77, padRightText("STAN KASY:", item.getClosingCashBalance().format("0.00"), 38)));
                    }
                    data.append(String.format("%d%38s\n", 77, "   Różnice"));
                    if (verbose || !system_c.isZero()) {
                        data.append(String.format("%d%38s\n", 77,
                                padRightText("Karty płatnicze:", item.getClosingPaymentCards().subtract(item.getCard()).format("0.00"), 38)));
                    }
                    if (verbose || !credit_c.isZero()) {
                        data.append(String.format("%d%38s\n", 77,
                                padRightText("Karty kredytowe:", item.getClosingCreditCards().subtract(item.getCredit()).format("0.00"), 38)));
                    }
                    if (verbose || !cheque_c.isZero()) {
                        data.append(String.format("%d%38s\n", 77,
                                padRightText("Czeki:", item.getClosingCheques().subtract(item.getCheck()).format("0.00"), 38)));
                    }
                    if (verbose || !voucher_c.isZero()) {
                        data.append(String.format("%d%38s\n", 77,
                                padRightText("Bony:", item.getClosingVouchers().subtract(item.getCoupon()).format("0.00"), 38)));
                    }
                    if (verbose || !transfer_c.isZero()) {
                        data.append(String.format("%d%38s\n", 77,
                                padRightText("Przelewy (paragony + FV zapl.):", item.getClosingTransfers().subtract(item.getMoneyTransfer()).format("0.00"), 38)));
                    }
                    if (verbose || !other_c.isZero()) {
                        data.append(String.format("%d%38s\n", 77,
                                padRightText("Inne f. płat.:", item.getClosingOtherPayments().subtract(item.getResidual()).format("0.00"), 38)));
                    }
                    if (verbose || !drawer_c.isZero()) {
                        data.append(String.format("%d%38s\n", 77,
                                padRightText("STAN KASY:", item.getClosingCashBalance().subtract(item.getTotalInCurrency()).format("0.00"), 38)));
                    }
                    data.append(String.format("%d%38s\n", 77, ""));
                }
            }
        }
        for (FiscalPrinter.SaleItem item : report.getPaymentInfo()) {
            if (item.isDefaultCurrency()) {
                continue;
            }
            Decimal change_c = item.getChange();
            Decimal drawer_c = item.getTotalInCurrency();
            if (verbose || !change_c.isZero() || !drawer_c.isZero()) {
                data.append(String.format("%d%38s\n", 77, StringUtils.center(encodeText(item.getCurrencyCode()), 38, ' ')));
                data.append(String.format("%d%38s\n", 77, padRightText("Aktualny kurs:", item.getCurrencyRate().format("0.0000"), 38)));
                data.append(String.format("%d%38s\n", 77, padRightText("Wydane reszty tą walutą:", change_c.format("0.00"), 38)));
                data.append(String.format("%d%38s\n", 77, padRightText("STAN KASY:", drawer_c.format("0.00"), 38)));
            }
        }
        data.append("\u001bQ");
        sendCommand(115, data.toString(), true, true, false, false);
    }

    @Override
    public void displayText(String[] lines, String properties) throws PaymentProcessException {
        try {
            printLines(lines, properties);
        } catch (PrinterException pe) {
            throw new PaymentProcessException(pe.getMessage(), pe);
        }
    }

    public int getLineWidth() {
        return 35;
    }

    /** Sends one line of the receipt (command 5: item line) without the status checks. */
    private void sendRow(int command, String data) throws PrinterException {
        sendCommand(command, data, false, false, false, false);
    }
}

/*
 * Closes receipts. finishReceipt turns the discount type into a code and collects the payment
 * forms into three parallel strings. It builds a closing line from the running line total and the
 * two pending containers. It then sends the NIP line, the payment forms, the closing line and, for
 * a non-zero total, the payment lines, in that order, and waits for the printer. A cancelled sale
 * sends nothing and only drops the current transaction.
 */
package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

public class EpsonReceiptDriver extends Epson801FVPrinter {
    public EpsonReceiptDriver(PrefStore props, PrefStore userProps, AppLogger logger, CommPort cp) {
        super(props, userProps, logger, cp);
    }

    /**
     * Both branches clear currentTransaction and return a new report from PrinterFactory; a thrown
     * exception leaves the transaction set.
     */
    @Override
    public FiscalPrinter.PrintResult finishReceipt(FiscalPrinter.Receipt transactionInfo, Decimal sum, FiscalPrinter.Discount dsc, FiscalPrinter.SaleItem[] invoices, FiscalPrinter.AdditionalInfo[] fiscalFields) throws PrinterException {
        String paymentText = "";
        String paymentDesc = "";
        String paymentCmdParams = "";
        Decimal amount = Amounts.fromInt(0);
        Amounts.fromInt(0);
        Amounts.fromInt(0);
        int clearDiscount = 0;
        checkTransaction(transactionInfo);
        if (transactionInfo == null || !((FiscalPrinterBase.FiscalSale) transactionInfo).cancelled) {
            logFine("", MessageBundle.getInstance().getText("TFiscalPrinterEpson810.###_TOTAL_przyslany_z_paragonu_") + sum, 0);
            // The passed-in total and the driver's own totals are only logged, not compared; the
            // closing line uses receiptLineTotal.
            logFine("", MessageBundle.getInstance().getText("TFiscalPrinterEpson810.###_TOTAL_obliczony_przez_sterownik_") + this.receiptLineTotal, 0);
            if (!this.pendingTotals.isEmpty()) {
                logFine("", MessageBundle.getInstance().getText("TFiscalPrinterEpson810.###_OPAK_ZWR._obliczone_przez_sterownik_") + this.pendingTotals.total(), 0);
            }
            if (!this.pendingLines.isEmpty()) {
                logFine("", MessageBundle.getInstance().getText("TFiscalPrinterEpson810.###_OPAK_SPRZ._obliczone_przez_sterownik_") + this.pendingLines.total(), 0);
            }
            // Discount codes are: none 0 (a NONE discount with a non-zero value is rejected), rate
            // 1 when positive and 2 otherwise, value 3 when positive and 4 otherwise. A zero rate
            // therefore also gives 2.
            switch (dsc.getType()) {
                case NONE:
                    clearDiscount = 0;
                    if (!dsc.getValue().isZero()) {
                        throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterEpson810.Niezdefiniowany_rodzaj_rabatu"), createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
                    }
                    break;
                case RATE:
                    if (dsc.getValue().signum() > 0) {
                        clearDiscount = 1;
                        break;
                    } else {
                        clearDiscount = 2;
                        break;
                    }
                case VALUE:
                    if (dsc.getValue().signum() > 0) {
                        clearDiscount = 3;
                        break;
                    } else {
                        clearDiscount = 4;
                        break;
                    }
            }
            // only the first printable invoice supplies the payment lines
            for (FiscalPrinter.SaleItem invoice : invoices) {
                // Each non-zero form appends a form number with ';', a name, and its amount as
                // 0.00 followed by '/', and adds the amount to the paid total. Cash 20.00 and one
                // card 30.00 give "0;1;", two names and "20.00/30.00/", with 50.00 paid.
                if (invoice.isDefaultCurrency()) {
                    if (!invoice.getCash().isZero()) {
                        paymentCmdParams = paymentCmdParams + "0;";
                        paymentDesc = paymentDesc + String.format("", encodeText("GOT"));
                        paymentText = paymentText + invoice.getCash().format("0.00") + "/";
                        amount = amount.add(invoice.getCash());
                    }
                    if (!invoice.getCard().isZero()) {
                        for (FiscalPrinter.NamedAmount card : invoice.getCards()) {
                            paymentCmdParams = paymentCmdParams + "1;";
                            // Card names are lower-cased and a leading "karta " is removed, so
                            // "Karta Visa" prints as "visa", fitted to 16 characters.
                            String name = card.getName().toLowerCase();
                            if (name.startsWith("karta ")) {
                                name = name.replaceFirst("karta ", "");
                            }
                            paymentDesc = paymentDesc + String.format("", StringUtils.fit(encodeText(name), 16));
                            paymentText = paymentText + card.getValue().format("0.00") + "/";
                            amount = amount.add(card.getValue());
                        }
                    }
                    if (!invoice.getCredit().isZero()) {
                        paymentCmdParams = paymentCmdParams + "2;";
                        paymentDesc = paymentDesc + StringUtils.fit(encodeText(invoice.getCreditCardCode()), 16) + "\r";
                        paymentText = paymentText + invoice.getCredit().format("0.00") + "/";
                        amount = amount.add(invoice.getCredit());
                    }
                    if (!invoice.getCoupon().isZero()) {
                        for (FiscalPrinter.NamedAmount card2 : invoice.getCoupons()) {
                            paymentCmdParams = paymentCmdParams + "3;";
                            String name2 = card2.getName().toLowerCase();
                            if (name2.startsWith("")) {
                                name2 = name2.replaceFirst("", "");
                            }
                            paymentDesc = paymentDesc + String.format("", StringUtils.fit(encodeText(name2), 16));
                            paymentText = paymentText + card2.getValue().format("0.00") + "/";
                            amount = amount.add(card2.getValue());
                        }
                    }
                    if (!invoice.getMoneyTransfer().isZero()) {
                        paymentCmdParams = paymentCmdParams + "4;";
                        paymentDesc = paymentDesc + MessageBundle.getInstance().getText("TFiscalPrinterEpson810.przelew");
                        paymentText = paymentText + invoice.getMoneyTransfer().format("0.00") + "/";
                        amount = amount.add(invoice.getMoneyTransfer());
                    }
                    if (!invoice.getResidual().isZero()) {
                        // The residual uses the same form number 4 as the transfer, with only a
                        // carriage return as its name.
                        paymentCmdParams = paymentCmdParams + "4;";
                        paymentDesc = paymentDesc + "\r";
                        paymentText = paymentText + invoice.getResidual().format("0.00") + "/";
                        amount = amount.add(invoice.getResidual());
                    }
                    if (!invoice.getCheck().isZero()) {
                        paymentCmdParams = paymentCmdParams + "5;";
                        paymentDesc = paymentDesc + StringUtils.fit(encodeText(invoice.getCheckNumber()), 16) + "\r";
                        paymentText = paymentText + invoice.getCheck().format("0.00") + "/";
                        amount = amount.add(invoice.getCheck());
                    }
                    break;
                }
            }
            // Every invoice in another currency with non-zero cash in that currency adds its own
            // form 4 entry. Its description holds the foreign amount, currency code and rate,
            // while the amount sent and counted is the invoice total.
            for (FiscalPrinter.SaleItem invoice2 : invoices) {
                if (!invoice2.isDefaultCurrency() && !invoice2.getCashInCurrency().isZero()) {
                    paymentCmdParams = paymentCmdParams + "4;";
                    paymentDesc = paymentDesc + StringUtils.fit(String.format("", invoice2.getCashInCurrency().format("#.##"), invoice2.getCurrencyCode(), invoice2.getCurrencyRate().format("#.####")), 16) + "\r";
                    paymentText = paymentText + invoice2.getTotal().format("0.00") + "/";
                    amount = amount.add(invoice2.getTotal());
                }
            }
            Decimal transTotal = Amounts.copyOf(this.receiptLineTotal);
            String docNumber = ((FiscalPrinterBase.FiscalSale) transactionInfo).number;
            // With printBarcodeSystemNo set, the number is rebuilt by formatDateNumber from the
            // ECR and shop numbers and wrapped in '#' characters.
            if (this.printBarcodeSystemNo) {
                docNumber = "#" + AbstractFiscalPrinter.formatDateNumber(docNumber, this.receiptEcrNumber, this.receiptShopNumber, null) + "#";
            }
            String cashierName = StringUtils.fit(encodeText(getCashierName(this.receiptCashier)), 17);
            // The amount to settle is the line total plus pendingLines minus pendingTotals. 50.00
            // + 2.00 - 5.00 = 47.00 sets the positive flag, while 3.00 + 0 - 5.00 = -2.00 sets the
            // negative flag and sends 2.00 as the absolute value.
            Decimal finalSaleFlag = transTotal.add(this.pendingLines.total()).subtract(this.pendingTotals.total());
            // The closing line carries the negative flag, discount code, container-present flags
            // and positive flag. It also carries the ECR number fitted to 8, the cashier, the
            // document number, the line total, the settled amount, the discount's absolute value,
            // the paid total, and each non-empty container's total followed by '/'.
            String trailer = String.format("", 0, 3, 0, Integer.valueOf(finalSaleFlag.signum() == -1 ? 1 : 0), Integer.valueOf(clearDiscount), Integer.valueOf(this.pendingLines.size() > 0 ? 1 : 0), Integer.valueOf(this.pendingTotals.size() > 0 ? 1 : 0), 1, 0, 0, Integer.valueOf(finalSaleFlag.isPositive() ? 1 : 0), 0, StringUtils.fit(this.receiptEcrNumber, 8), cashierName, docNumber, this.pendingLines.size() > 0 ? "\r" : "", this.pendingLines.size() > 0 ? "\r" : "", this.pendingTotals.size() > 0 ? "\r" : "", this.pendingTotals.size() > 0 ? "\r" : "", transTotal.format("0.00"), finalSaleFlag.abs().format("0.00"), dsc.getValue().abs().format("0.00"), amount.format("0.00"), "0.00", this.pendingLines.size() > 0 ? this.pendingLines.total().format("0.00") + "/" : "", this.pendingTotals.size() > 0 ? this.pendingTotals.total().format("0.00") + "/" : "");
            try {
                printPaymentInfo(fiscalFields);
                printPaymentItems(paymentCmdParams, paymentDesc, paymentText);
                sendFooter(trailer);
                if (!transTotal.isZero()) {
                    printPaymentLines(fiscalFields);
                }
                waitUntilReady();
            } catch (PrinterException e) {
                sendCommand(appendChecksum(""));
                throw e;
            }
            logFine("", MessageBundle.getInstance().getText("TFiscalPrinterEpson810.###_Zakonczono_poprawnie"), 0);
            this.currentTransaction = null;
        } else {
            this.currentTransaction = null;
        }
        return PrinterFactory.createReport();
    }

    /**
     * Sends the NIP line only when formatNipLine returns text; it is called twice with the same
     * arguments, once to test and once to format.
     */
    protected void printPaymentInfo(FiscalPrinter.AdditionalInfo[] fiscalFields) throws PrinterException {
        if (formatNipLine(fiscalFields, 13, false) != null) {
            sendCommand(appendChecksum(String.format("", formatNipLine(fiscalFields, 13, false))));
        }
    }

    /**
     * Sends the receipt's payment forms collected by finishReceipt: the form numbers ("0;" cash,
     * "1;" card, ...), their names and their amounts, in that order. The command letters of this
     * frame are not in this code (like the driver's other frames, whose format strings are empty).
     */
    private void printPaymentItems(String forms, String names, String amounts) throws PrinterException {
        if (forms.length() > 0) {
            sendFrame(appendChecksum(forms + names + amounts));
        }
    }

    /** Sends the receipt's closing line (its fields formatted by finishReceipt). */
    private void sendFooter(String trailer) throws PrinterException {
        sendFrame(appendChecksum(trailer));
    }
}

package fiscal.printer2;

import app.info.CardIssueException;
import app.info.Quad;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import app.tlv.TransactionReport;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import datetime.CalendarDate;
import fiscal.text.Crc16;
import fiscal.text.StringUtils;
import java.util.Calendar;
import model.Cashier;
import model.Discount;
import model.Receipt;
import model.VatRate;

/**
 * Adapter drukarki Combo101
 */
class Combo101Printer extends AbstractFiscalPrinter {

    protected class Param {
        protected final String name;
        protected final String value;

        protected Param(String name, String value) {
            this.name = name;
            this.value = value;
        }

        protected Param(String name, int value) {
            this.name = name;
            this.value = String.valueOf(value);
        }

        protected Param(String name, Decimal value, int fractionalDigits) {
            this.name = name;
            this.value = value.formatWithDigits(fractionalDigits);
        }

        protected Param(String name, CalendarDate value, boolean dateOnly) {
            this.name = name;
            this.value = value.format2(dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd,HH:mm:ss");
        }

        protected Param(String name, boolean value) {
            this.name = name;
            this.value = value ? "1" : "0";
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }

    protected class Command {
        protected final String name;
        protected final Param params[];

        protected Command(String name, Param... params) {
            this.name = name;
            this.params = params;
        }

        /** Ramka: STX, nazwa, parametry rozdzielone TAB, suma kontrolna "#XXXX", ETX. */
        protected byte[] encode() {
            StringBuilder sb = new StringBuilder();
            sb.append('\u0002');
            sb.append(name);
            sb.append('\t');
            for (Param param : params)
                sb.append(param.name).append(param.value).append('\t');

            return StringUtils.toBytes(sb.append(String.format("#%04X", Crc16.compute(sb.substring(1)))).append('\u0003').toString());
        }

        @Override
        public String toString() {
            return new String(encode(), 0).replaceAll("\u0002", "[STX]").replaceAll("\u0003", "[ETX]").replaceAll("\t", "[TAB]").replaceAll("\n", "[LF]");
        }
    }

    @Override
    public void printSummary(ReportSource dr) throws PrinterException {
        try {
            Decimal balance = Amounts.ZERO;
            beginForm(3, 0);
            try {
                printFormText(3, 0, "", toPrinterCharset("        PODSUMOWANIE       "));
                Decimal discountAmount = balance;

                for (ReportItemView item : dr.getTotalizerItems()) {
                    printFormText(3, 0, "", StringUtils.fitToWidth(toPrinterCharset(item.getName()), 26, 26, ' '));
                    Decimal price = item.getPrice();
                    Decimal quantity = item.getQuantity();
                    Discount discount = item.getDiscount();
                    Decimal amount = price.multiply(quantity).roundHalfUp(2);
                    Decimal gross = applyDiscount(quantity, price, discount, getDiscountType());
                    Decimal diff = amount.subtract(gross);
                    discountAmount = discountAmount.add2(diff);

                    if (!item.getDiscount().getValue().isZero()) {
                        if (printLineDiscount) {
                            String quantityText = quantity.format("0.00");
                            String priceText = price.format("0.00");
                            String amountText = amount.format("0.00");
                            printFormText(3, 0, "", String.format("  %5s x %7s  %7s", quantityText, priceText, amountText));
                            if (item.getDiscount().getValue().isPositive()) {
                                diff = diff.negate();
                                String diffText = diff.format("0.00");
                                printFormText(3, 0, "", String.format("RABAT%21s", diffText));
                            } else {
                                String diffText = diff.format("0.00");
                                printFormText(3, 0, "", String.format("NARZUT%20s", diffText));
                            }
                        } else {
                            price = gross.divideHalfUp(quantity, 2);
                            String quantityText = quantity.format("0.00");
                            String priceText = price.format("0.00");
                            String amountText = gross.format("0.00");
                            printFormText(3, 0, "", String.format("  %5s x %7s  %7s", quantityText, priceText, amountText));
                        }
                    }
                    else {
                        String quantityText = quantity.format("0.00");
                        String priceText = price.format("0.00");
                        String amountText = amount.format("0.00");
                        printFormText(3, 0, "", String.format("  %5s x %7s  %7s", quantityText, priceText, amountText));
                    }
                    balance = balance.add2(gross);
                }
                printFormText(3, 0, "", "__________________________");
                String summaryText = String.format("          Warto\u015b\u0107:%8s", balance.format("0.00"));
                printFormText(3, 0, "", toPrinterCharset(summaryText));
                if (discountAmount.isZero() || printLineDiscount) {
                    // nic
                } else {
                    printFormText(3, 0, "", "");
                    printFormText(3, 0, "", "", toPrinterCharset(String.format("Udzielono rabat\u00f3w:%8s", discountAmount.format("0.00"))));
                }
            } finally {
                endForm(3);
            }
        } catch (Exception cr) {
            throw new PrinterException(cr.getMessage(), cr);
        }
    }

    protected void printOperationDate(int slipType, PaymentTerminal.TransactionData tr) throws PrinterException {
        printFormCommand(slipType, 0);
        printFormText(slipType, 37, String.format(Messages.getInstance().getString("TFiscalPrinterCombo101.Data_operacji__%1$tF_%1$tT"), tr.getTransactionDate())); //$NON-NLS-1$
        printFormCommand(slipType, 0);
    }

    @Override
    public boolean isReprintable() {
        return false;
    }

    protected void printEmvTagsAndCopy(int slipType, PaymentTerminal.TransactionData tr, boolean terminal) throws PrinterException {
        if (tr.getAid().length() != 0)
            printFormText(slipType, 0, "", padLine("AID:", tr.getAid()));
        if (tr.getResponseCode().length() != 0)
            printFormText(slipType, 0, "", padLine("TC:", tr.getResponseCode()));
        if (tr.getErrorMessage().length() != 0)
            printFormText(slipType, 0, "", padLine("ATC:", tr.getErrorMessage()));
        if (tr.getCurrencyName().length() != 0)
            printFormText(slipType, 0, "", padLine("AAC:", tr.getCurrencyName()));
        if (tr.getCardNumberMasked().length() != 0)
            printFormText(slipType, 0, "", padLine("ARQC:", tr.getCardNumberMasked()));
        if (tr.getOperator().length() > 0)
            printFormText(slipType, 0, "", padLine("Auth. code:", tr.getOperator()));
        printFormText(slipType, 0, "", padLine("Date:", String.format("%1$tF %1$tT", tr.getTransactionDate())));
        if (terminal) {
            printFormText(slipType, 0, "", "", toPrinterCharset("     CARDHOLDER COPY      "));
        }
        else {
            printFormText(slipType, 0, "", "", toPrinterCharset("         ORIGINAL         "));
        }
        printFormText(slipType, 0, "", "");
        printFormText(slipType, 0, "", toPrinterCharset("   Please retain receipt  "));
    }

    @Override
    public void printReceipt(Receipt receipt, String paymentType, String description, VatRate vatRate, Decimal amount, Decimal gross, Discount discount, String[] finalMsg, String customerCopy, boolean isOriginalRequired) throws PrinterException {
        addReceiptLine(receipt, paymentType, description, vatRate, amount, gross, discount, finalMsg, customerCopy, false, isOriginalRequired);
    }

    @Override
    public void printDailyClosure(PaymentTerminal.ReportData data, PaymentTerminal.ReceiptFormat format) throws PaymentProcessException {
        try {
            beginForm(3, 0);
            try {
                printFormCommand(3, 0);
                printFormText(3, 0, "", toPrinterCharset("     ZAMKNI\u0118CIE DNIA      "));
                printFormText(3, 0, "", "    " + data.getDate().format2("dd.MM.yyyy HH:mm"));
                printFormText(3, 0, "", "");
                printFormText(3, 0, "", "od rach.: " + data.getFirstReceiptNumber());
                printFormText(3, 0, "", "do rach.: " + data.getLastReceiptNumber());
                printFormText(3, 0, "", "TID: " + data.getTerminalId());
                printFormText(3, 0, "", "MID: " + data.getMerchantId());
                printFormText(3, 0, "", "");
                printFormText(3, 0, "", toPrinterCharset("            ilo\u015b\u0107   kwota"));
                printFormText(3, 0, "", toPrinterCharset("Sprzeda\u017c     ") + StringUtils.padLeft(Integer.toString(data.getSaleCount()), 3, ' ') + " "
                        + StringUtils.padLeft(data.getSaleAmount().format("0.00"), 8, ' '));
                printFormText(3, 0, "", toPrinterCharset("Sprzeda\u017c anul") + StringUtils.padLeft(Integer.toString(data.getSaleCancelCount()), 3, ' ') + " "
                        + StringUtils.padLeft(data.getSaleCancelAmount().format("0.00"), 8, ' '));
                printFormText(3, 0, "", "Zwrot        " + StringUtils.padLeft(Integer.toString(data.getRefundCount()), 3, ' ') + " "
                        + StringUtils.padLeft(data.getRefundAmount().format("0.00"), 8, ' '));
                printFormText(3, 0, "", "Zwrot anul.  " + StringUtils.padLeft(Integer.toString(data.getRefundCancelCount()), 3, ' ') + " "
                        + StringUtils.padLeft(data.getRefundCancelAmount().format("0.00"), 8, ' '));
                printFormText(3, 0, "", "--------------------------");
                printFormText(3, 0, "", "Razem        " + StringUtils.padLeft(Integer.toString(data.getTotalCount()), 3, ' ') + " "
                        + StringUtils.padLeft(data.getTotalAmount().format("0.00"), 8, ' '));
                printFormText(3, 0, "", "");
                printFormText(3, 0, "", toPrinterCharset("Wyp\u0142ata got. ") + StringUtils.padLeft(Integer.toString(data.getCashWithdrawalCount()), 3, ' ') + " "
                        + StringUtils.padLeft(data.getCashWithdrawalAmount().format("0.00"), 8, ' '));
                printFormText(3, 0, "", "");
                if (data.getDccSaleCount() != 0 || data.getDccRefundCount() != 0) {
                    printFormText(3, 0, "", "W tym DCC:");
                    printFormText(3, 0, "", toPrinterCharset("Sprzeda\u017c:    ") + StringUtils.padLeft(Integer.toString(data.getDccSaleCount()), 3, ' ') + " "
                            + StringUtils.padLeft(data.getDccSaleAmount().format("0.00"), 8, ' '));
                    printFormText(3, 0, "", toPrinterCharset("Zwrot:       ") + StringUtils.padLeft(Integer.toString(data.getDccRefundCount()), 3, ' ') + " "
                            + StringUtils.padLeft(data.getDccRefundAmount().format("0.00"), 8, ' '));
                    printFormText(3, 0, "", "");
                }
                if (printTransactions || format != PaymentTerminal.ReceiptFormat.SIMPLIFIED) {
                    printFormText(3, 0, "", "--------TRANSAKCJE--------");
                    for (TransactionReport.Entry entry : data.getTransactions()) {
                        String type;
                        switch (entry.getType()) {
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
                                break;
                        }
                        if (format == PaymentTerminal.ReceiptFormat.EXTENDED
                                || (format == PaymentTerminal.ReceiptFormat.UNKNOWN && printTransactions)) {
                            printFormText(3, 0, "", StringUtils.truncate(String.format("%-2s %7s  %14s", type, entry.getNumber(), entry.getDate().format2("HH:mm dd.MM.yy")), 26));
                            printFormText(3, 0, "", StringUtils.truncate(String.format("%16s %9s", StringUtils.truncate(entry.getCardNumber(), 16), entry.getTotalAmount().format("0.00")), 26));
                            printFormText(3, 0, "", StringUtils.truncate(String.format("%-15s  %9s", entry.getCardName(), entry.getAmount().format("0.00")), 26));
                            if (entry.getAuthCode().length() > 0 || entry.getResponseCode().length() > 0 || entry.getEntryMode().length() > 0) {
                                printFormText(3, 0, "", StringUtils.truncate(String.format("%-16s %-4s %4s", StringUtils.truncate(entry.getAuthCode(), 16),
                                        StringUtils.truncate(entry.getResponseCode(), 4), StringUtils.truncate(entry.getEntryMode(), 4)), 26));
                            }
                            if (!entry.getDccAmount().isZero()) {
                                printFormText(3, 0, "", StringUtils.truncate(String.format("%3s   %10s%10s", entry.getDccCurrency(), entry.getDccRate().format("0.000"),
                                        entry.getDccAmount().format("0.00")), 26));
                            }
                            printFormText(3, 0, "", "");
                        }
                        else if (format == PaymentTerminal.ReceiptFormat.NORMAL) {
                            printFormText(3, 0, "", StringUtils.truncate(String.format("%-2s %7s%8s%8s", type, entry.getNumber(), entry.getAmount().format("0.00"),
                                    entry.getTotalAmount().format("0.00")), 26));
                        }
                    }
                    printFormText(3, 0, "", "--------------------------");
                }
            } finally {
                endForm(3);
            }
        }
        catch (PrinterException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }
    
    protected void printShortReceipt(int slipType, PaymentTerminal.TransactionData tr) throws PrinterException {
        String message = StringUtils.truncate(toPrinterCharset(tr.getMessage()), 7);
        printFormText(slipType, 0, String.valueOf(tr.getTimeoutSeconds()), message);
        printFormText(slipType, 2, StringUtils.padLeft(String.valueOf(tr.getSequenceNumber()), 15, ' '));
        printFormText(slipType, 4, StringUtils.truncate(tr.getReferenceNumber(), 8), StringUtils.truncate(tr.getCustomerName(), 16));
        printFormCommand(slipType, 0);
        printFormText(slipType, 5, StringUtils.padLeft(String.valueOf(tr.getRetryCount()), 19, ' '));
        printFormText(slipType, 8, StringUtils.truncate(tr.getPaymentScheme(), 33));
        String terminalId = tr.getCardExpiry() + "(" + tr.getTerminalId() + ")";
        String year = String.format("%02d", tr.getDateTime().get(Calendar.YEAR) % 100);
        String month = String.format("%02d", tr.getDateTime().get(Calendar.MONTH) + 1);
        if (year.equals("00")) {  //$NON-NLS-1$
            year = "**";  //$NON-NLS-1$
            month = "**";  //$NON-NLS-1$
        }
        printFormText(slipType, 9, terminalId, year, month);
        printFormCommand(slipType, 0);
        Decimal receiptCopies = Amounts.fromInt(tr.getReceiptCopies());
        Decimal fixedRate = Amounts.fromInt(100);
        Decimal original = receiptCopies.divideHalfUp(fixedRate, 2);
        String orignalStr = StringUtils.padLeft(original.format("0.00") + " PLN", 22, ' ');
        int command = tr.getLanguage().equals("R") ? 11 : 10;
        printFormText(slipType, command, orignalStr);
        if (!tr.getDccAmount().isZero()) {
            String dcc = StringUtils.padLeft(tr.getDccAmount().format("0.00") + " PLN", 22, ' ');
            command = 12;
            printFormText(slipType, command, dcc);
            Decimal total = tr.getDccAmount().add2(original);
            command = 57;
            String totalStr = StringUtils.padLeft(total.format("0.00"), 22, ' ');
            printFormText(slipType, command, "PLN", totalStr);
        }
        if (tr.getIssuer() != null && tr.getIssuer().length() > 0)
            printFormText(slipType, 14,  "Kod ref.: " + tr.getIssuer());

        if (tr.getOperator().length() > 0) {
            String operatorStr = StringUtils.truncate(tr.getOperator(), 16);
            printFormText(slipType, 17, operatorStr);
        }
        printFormCommand(slipType, 0);
    }

    @Override
    public void sendLogout(Cashier loginUser, String password) throws PrinterException {
        if (!printCashierLogins)
            return;
        String name = StringUtils.truncate(toPrinterCharset(getCashierName(loginUser)), 32);
        Param p1 = new Param("na", name);
        Param p2 = new Param("nk", StringUtils.truncate(password, 8));
        Command command = new Command("logout", p1, p2);
        sendCommand(command);
    }

    @Override
    public void handleClose(boolean cutter, boolean ejectReceipt, String posId) {
        if (cutter)
            closeConnection();
    }

    protected void printFullReceipt(int slipType, PaymentTerminal.TransactionData tr, boolean voidInfo) throws PrinterException {
        printFormText(slipType, 0, "", padLine("POS ID:", String.valueOf(tr.getTimeoutSeconds())));
        printFormText(slipType, 0, "", padLine("Cashier:", toPrinterCharset(tr.getMessage())));
        printFormText(slipType, 0, "", padLine("Slip number:", String.valueOf(tr.getSequenceNumber())));
        printFormText(slipType, 0, "", padLine("Tran. number:", String.valueOf(tr.getRetryCount())));
        printFormText(slipType, 0, "", padLine("TID:", tr.getReferenceNumber()));
        printFormText(slipType, 0, "", padLine("MID:", tr.getCustomerName()));
        printFormText(slipType, 0, "", padLine("Card:", StringUtils.truncate(tr.getPaymentScheme(), 26)));
        String year = String.format("%02d", tr.getDateTime().get(Calendar.YEAR) % 100);
        String month = String.format("%02d", tr.getDateTime().get(Calendar.MONTH) + 1);
        if (year.equals("00")) {  //$NON-NLS-1$
            year = "**";  //$NON-NLS-1$
            month = "**";  //$NON-NLS-1$
        }
        printFormText(slipType, 0, "", padLine("Valid to:", String.format("%s/%s", month, year)));
        printFormText(slipType, 0, "", padLine("", tr.getCardExpiry() + " (" + tr.getTerminalId() + ")"));
        printFormText(slipType, 0, "", "");
        if (voidInfo) {
            printFormText(slipType, 0, "", toPrinterCharset("    TRANSACTION VOIDED    "));
        }
        else {
            if (tr.getLanguage().compareTo("R") == 0 ) {
                printFormText(slipType, 0, "", toPrinterCharset("          REFUND          "));
            }
            else {
                printFormText(slipType, 0, "", toPrinterCharset("           SALE           "));
            }
        }
        Decimal receiptCopies = Amounts.fromInt(tr.getReceiptCopies());
        Decimal fixedRate = Amounts.fromInt(100);
        Decimal original = receiptCopies.divideHalfUp(fixedRate, 2);
        printFormText(slipType, 0, "", padLine("Transaction Amount:", ""));
        printFormText(slipType, 0, "", padLine("", original.format("0.00") + " PLN"));
        if (!tr.getDccAmount().isZero()) {
            printFormText(slipType, 0, "", padLine("Cashback:", tr.getDccAmount().format("0.00")));
        }
        printFormText(slipType, 0, "", padLine("Exchange Rate*:", ""));
        printFormText(slipType, 0, "", padLine(" 1PLN = ", tr.getDccConversionRate().formatWithDigits(6) + " " + tr.getTransactionCurrency()));
        if (!tr.getCashback().isZero()) {
            printFormText(slipType, 0, "", padLine("Commision:", tr.getCashback().format("0.00")));
        }
        if (tr.getReceiptNumber() != null && tr.getReceiptNumber().length() != 0) {
            if (tr.getTvr() != null && tr.getTvr().length() != 0) {
                String markUp = tr.getTvr() + " " + tr.getReceiptNumber() + "%";
                if (markUp.length() > 26) {
                    String[] lines = StringUtils.wrap(markUp, 26);
                    for (int idx = 0; idx < lines.length; ++idx)
                        printFormText(slipType, 0, "", lines[idx]);
                }
                else
                    printFormText(slipType, 0, "", padLine(tr.getTvr(), tr.getReceiptNumber() + "%"));
            }
            
            else
                printFormText(slipType, 0, "", padLine("Fee/Mark-Up:", tr.getReceiptNumber() + "%"));
        }
        printFormText(slipType, 0, "", padLine("Transaction currency:", tr.getTransactionCurrency()));

        printFormText(slipType, 0, "", "");
        printFormText(slipType, 0, "", toPrinterCharset(" Total Transaction Amount "));
        String amount = StringUtils.center(tr.getCardName().format("0.00") + " " + tr.getTransactionCurrency(), 26, ' ');
        printFormText(slipType, 0, "", toPrinterCharset(amount));

        printFormText(slipType, 0, "", "");
        
        String signature = new String();
        
        if ((tr.getSignature() != null) && (tr.getSignature().length() > 0)) {
            signature = tr.getSignature().replace("\\n", "\n");
        }
        else {
            signature = "* THIS CURRENCY CONVERSION AND EXCHANGE RATE IS PROVIDED BY " + tr.getCardBrand() + "\n\n";
            if (tr.getReceiptNumber() != null && tr.getReceiptNumber().length() != 0) {
                signature += "** MARK-UP IS SHOWN AS A % AGAINST THE EXCHANGE RATE PUBLISHED BY THE EUROPEAN CENTRAL BANK FOR REFERENCE ONLY\n\n";
            }
            signature += "I ACCEPT THAT I HAVE BEEN GIVEN A CHOICE OF CURRENCIES FOR PAYMENT. I ACCEPT THE CONVERSION RATE, THE FINAL AMOUNT AND THAT THE SELECTED TRANSACTION CURRENCY IS \"" + tr.getTransactionCurrency() + "\"";
        }
        
        String signatureLines[] = StringUtils.wrap(signature, 26);
        for (int idx = 0; idx < signatureLines.length; ++idx)
            printFormText(slipType, 0, "", signatureLines[idx]);
        if (!voidInfo) {
            printFormText(slipType, 0, "", "");
            if (tr.getLanguage().compareTo("R") == 0) {
                printFormText(slipType, 0, "", "", toPrinterCharset(" Please credit my account "));
            }
            else {
                printFormText(slipType, 0, "", "", toPrinterCharset(" Please charge my account "));
            }
        }
    }

    @Override
    public void printCardIssueReceipt(Quad r) throws CardIssueException {
        try {
            beginForm(3, 0);
            try {
                printFormCommand(3, 0);
                printFormText(3, 0, "", "");
                printFormText(3, 0, "", StringUtils.center(toPrinterCharset("POTWIERDZENIE"), 26, ' '));
                printFormText(3, 0, "", StringUtils.center(toPrinterCharset("WYDANIA KARTY"), 26, ' '));
                printFormText(3, 0, "", StringUtils.center(toPrinterCharset("NR: ") + r.getSecond(), 26, ' '));
                String currentDate = DateUtils.now().format2("dd.MM.yyyy HH:mm");
                printFormText(3, 0, "", StringUtils.center(currentDate, 26, ' '));
                printFormText(3, 0, "", "");
                String[] strings = StringUtils.wrap(r.getFirst(), 26);
                if (strings.length > 0) {
                    for (String text : strings) {
                        printFormText(3, 0, "", toPrinterCharset(text));
                    }
                    printFormText(3, 0, "", "");
                }
                strings = StringUtils.wrap(r.getThird(), 26);
                if (strings.length > 0) {
                    for (String text : strings) {
                        printFormText(3, 0, "", toPrinterCharset(text));
                    }
                    printFormText(3, 0, "", "");
                }
                strings = StringUtils.wrap(r.getFourth(), 26);
                if (strings.length > 0) {
                    for (String text : strings) {
                        printFormText(3, 0, "", toPrinterCharset(text));
                    }
                    printFormText(3, 0, "", "");
                }
            } finally {
                endForm(3);
            }
        } catch (PrinterException e) {
            throw new CardIssueException(e.getMessage(), e);
        }
    }
}

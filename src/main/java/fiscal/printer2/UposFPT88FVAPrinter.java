/*
 * Drives the printer for payment-terminal slips, cash-status reports and the closing of fiscal
 * receipts. Slips and reports are printed one numbered form line at a time with printLine(form,
 * line, text). Each slip, summary and report document ends with the "N" command. Refused,
 * impossible and interrupted operations share printRefusalOrFailure and differ only in a cause
 * letter. finishReceipt prints totals, footers and payments, ends with "E", and then checks the
 * printer's closed-receipt counter.
 */
package fiscal.printer2;

import app.report.PrefStore;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal.TransactionData;
import comm.CommPort;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

public class UposFPT88FVAPrinter
        extends FiscalReceiptPrinter {

    UposFPT88FVAPrinter(PrefStore p, PrefStore scriptPrefs, AppLogger lg, CommPort comPort) {
        super(p, scriptPrefs, lg, comPort);
    }

    @Override
    public void printTransactionReceipt(TransactionData data, boolean isCopy) throws PaymentProcessException {
        // 'D' selects the refusal message with the merchant name. printCopy uses 'E' and
        // printZReport uses 'C'.
        printRefusalOrFailure(data, 'D', isCopy);
    }

    @Override
    public void printLastTransaction(TransactionData data, boolean isCopy) throws PaymentProcessException {
        try {
            printLine(45, 1, "");

            printDocumentHeader(data);

            Decimal amt = Amounts.fromInt(data.getReceiptCopies()).
                    divideHalfUp(Amounts.HUNDRED, 2);
            int n = data.getLanguage().equals("R") ? 39 : 35;
            printLine(45, n, amt.format("0.00"));

            if (data.getDccAmount().isPositive()) {
                Decimal dcc = data.getDccAmount();
                Decimal amr = amt.add2(dcc);

                printLine(45, 37, dcc.format("0.00"));
                printLine(45, 38, amr.format("0.00"));
            }

            printLine(45, 44, "");

            if (data.getTip().isPositive())
                printDiscountLines(data);

            printLine(45, 80, "");
            printLine(45, 85, "");
            printLine(45, 86, "");
            printLine(45, 87, "");
            printLine(45, 88, "");
            printLine(45, 89, "");
            printLine(45, 90, "");
            printLine(45, 91, "");
            printLine(45, 92, "");
            printLine(45, isCopy ? 98 : 97, "");

            printTrailer(data);
            printLine(45, 119, "");

            if (data.getTip().isPositive())
                printCardPayments(data);

        } catch (PrinterException pex) {
            throw new PaymentProcessException(pex.getMessage(), pex);
        } finally {
            try {
                sendCommand("N");
            } catch (PrinterException pex) {
                throw new PaymentProcessException(pex.getMessage(), pex);
            }
        }
    }

    @Override
    public void printCopy(TransactionData data, boolean isCopy) throws PaymentProcessException {
        printRefusalOrFailure(data, 'E', isCopy);
    }

    @Override
    public void printSummary(TransactionData data, boolean isCopy) throws PaymentProcessException {
        try {
            printLine(45, 1, "");

            printDocumentHeader(data);

            Decimal amt = Amounts.fromInt(data.getReceiptCopies()).
                    divideHalfUp(Amounts.HUNDRED, 2);
            int n = data.getLanguage().equals("R") ? 39 : 35;
            printLine(45, n, amt.format("0.00"));

            if (data.getDccAmount().isPositive()) {
                Decimal dcc = data.getDccAmount();
                Decimal amr = amt.add2(dcc);

                printLine(45, 37, dcc.format("0.00"));
                printLine(45, 38, amr.format("0.00"));
            }

            printLine(45, 44, "");

            if (data.getTip().isPositive())
                printDiscountLines(data);

            printLine(45, 80, "");
            printLine(45, 81, "");
            printLine(45, 85, "");
            printLine(45, 86, "");
            printLine(45, 87, "");
            printLine(45, 88, "");
            printLine(45, isCopy ? 98 : 97, "");

            printTrailer(data);
            printLine(45, 119, "");

            if (data.getTip().isPositive())
                printCardPayments(data);

        } catch (PrinterException pex) {
            throw new PaymentProcessException(pex.getMessage(), pex);
        } finally {
            try {
                sendCommand("N");
            } catch (PrinterException pex) {
                throw new PaymentProcessException(pex.getMessage(), pex);
            }
        }
    }

    public void printDailySummary(CashStatusReport data)
            throws PrinterException {
        Decimal a = data.getTotalCashIn().signum() == -1 ?
                Amounts.ZERO : data.getTotalCashIn();
        String suh = StringUtils.fitToWidth(
                encodeText(getCashierName(data.getOperator())), 32);

        printLine(61, 1, "");
        printLine(61, 2, "");

        printLine(61, 18, suh);
        printLine(61, 19, data.getTotalSale().format("0.00"));

        printLine(61, 20, data.getTotalOutcome().format("0.00"));
        printLine(61, 33, data.getTotalCash().format("0.00"));
        // Each of these lines scans the payment list again through defaultCurrencyPayments.
        // Without a default-currency entry, all four amounts print from an empty SaleSummary.
        printLine(61, 34, defaultCurrencyPayments(data).getCheck().format("0.00"));
        printLine(61, 35, defaultCurrencyPayments(data).getCard().format("0.00"));
        printLine(61, 36, defaultCurrencyPayments(data).getCoupon().format("0.00"));

        printLine(61, 37, defaultCurrencyPayments(data).getResidual().format("0.00"));

        printLine(61, 64, "");
        printLine(61, 65, a.format("0.00"));
        printLine(61, 66, Integer.toString(data.getTotalReceiptCount()));
        printLine(61, 67, Integer.toString(data.getTotalStornoCount()));
        printLine(61, 69, Integer.toString(data.getTotalReceiptItemsCount()));

        // Shift start and end are printed as "yy-MM-dd HH:mm". Unlike the slips, this "N" is not
        // in a finally block, so it is skipped after a failure.
        printLine(61, 81, data.getShiftBeginTime().format2("yy-MM-dd HH:mm"));
        printLine(61, 82, data.getShiftEndTime().format2("yy-MM-dd HH:mm"));
        sendCommand("N");
    }

    /**
     * Payments of the report in the default currency (zero amounts when there are none).
     */
    private static SaleItem defaultCurrencyPayments(CashStatusReport report) {
        // Returns the first default-currency entry; later ones are ignored.
        for (SaleItem t : report.getPaymentInfo()) {
            if (t.isDefaultCurrency()) {
                return t;
            }
        }
        return new SaleSummary();
    }

    protected void printRefusalOrFailure(TransactionData data,
            char cause, boolean isCopy)
            throws PaymentProcessException {
        try {
            printLine(45, 1, "");

            printDocumentHeader(data);

            Decimal amt = Amounts.fromInt(data.getReceiptCopies()).
                    divideHalfUp(Amounts.HUNDRED, 2);
            int n = data.getLanguage().equals("R") ? 39 : 35;
            printLine(45, n, amt.format("0.00"));

            String s;
            switch (cause) {
                case 'D':
                    s = MessageBundle.getInstance().
                            getText("TFiscalPrinterUposFPT260FV2.ODMOWA!");
                    printLine(45, 42, s);

                    s = StringUtils.fitToWidth(
                            encodeText(data.getMerchantName()), 29);
                    printLine(45, 43, s);
                    break;

                case 'E':
                    s = MessageBundle.getInstance().
                            getText("TFiscalPrinterUposFPT260FV2.OPERACJA_NIEWYKONALNA");
                    printLine(45, 42, s);

                    s = StringUtils.fitToWidth(
                            encodeText(data.getMerchantName()), 29);
                    printLine(45, 43, s);
                    break;

                case 'C': // Operacja przerwana
                    s = MessageBundle.getInstance().
                            getText("TFiscalPrinterUposFPT260FV2.OPERACJA_PRZERWANA");
                    printLine(45, 42, s);
            }

            printLine(45, 44, "");

            printLine(45, isCopy ? 98 : 97, "");

            printTrailer(data);
            printLine(45, 119, "");

        } catch (PrinterException pex) {
            throw new PaymentProcessException(pex.getMessage(), pex);
        } finally {
            try {
                sendCommand("N");
            } catch (PrinterException pex) {
                throw new PaymentProcessException(pex.getMessage(), pex);
            }
        }
    }

    protected void printPaymentLines(CashStatusReport report)
            throws PrinterException {
        printLine(22, 1, "");
        printLine(22, 2, "");
        // Payment breakdown of the first sale item only
        for (SaleItem t : report.getPaymentInfo()) if (t.isDefaultCurrency()) {
            if (!t.getCard().isZero())
            {
                printLine(22, 4, "     " + String.format("%12s", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT88FVA.k._platnicze")) + String.format("%7s", t.getCard().format("0.00")));
            }
            if (!t.getCheck().isZero()) {
                printLine(22, 4, "     " + String.format("%12s", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT88FVA.czeki")) + String.format("%7s", t.getCheck().format("0.00")));
            }
            if (!t.getCoupon().isZero()) {
                printLine(22, 4, "     " + String.format("%12s", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT88FVA.bony")) + String.format("%7s", t.getCoupon().format("0.00")));
            }
            if (!t.getMoneyTransfer().isZero()) {
                printLine(22, 4, "     " + String.format("%12s", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT88FVA.przelewy")) + String.format("%7s", t.getMoneyTransfer().format("0.00")));
            }
            if (!t.getResidual().isZero()) {
                printLine(22, 4, "     " + String.format("%12s", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT88FVA.inne")) + String.format("%7s", t.getResidual().format("0.00")));
            }
            if (!t.getCredit().isZero()) {
                printLine(22, 4, "     " + String.format("%12s", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT88FVA.k._kredytowe")) + String.format("%7s", t.getCredit().format("0.00")));
            }
            // The break stops after the first default-currency entry, so only that entry's
            // categories are printed.
            break;
        }
        // The PLN totals of all foreign-currency entries are summed here so they can be subtracted
        // from the outcome below.
        Decimal CARDS4 = Amounts.fromInt(0);
        for (SaleItem t : report.getPaymentInfo()) {
            if (!t.isDefaultCurrency()) {
                String suh = String.format("%12s", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT88FVA.w_PLN")) + String.format("%7s", t.getTotal().format("0.00"));
                CARDS4 = CARDS4.add2(t.getTotal());
                printLine(22, 4, "  " + t.getCurrencyCode() + suh);

                // The amount is padded to at least five characters.
                String sss = String.format("%5s", t.getTotalInCurrency().format("0.00"));
                printLine(22, 6, String.format("%5s", t.getCurrencyCode()) + sss);
            }
        }
        for (SaleItem t : report.getPaymentInfo()) {
            if (t.isDefaultCurrency()) {
                // With an outcome of 100.00 and one foreign entry worth 30.00, this prints 70.00.
                // One such line is printed for every default-currency entry.
                printLine(22, 4, "     " + String.format("%12s", t.getCurrencyCode()) + String.format("%7s", report.getTotalOutcome().subtract(CARDS4).format("0.00")));
            }
        }
        sendCommand("N");
    }

    @Override
    public PrintResult finishReceipt(Receipt handle, Decimal realTotal,
            Discount disc, SaleItem[] saleItems, AdditionalInfo[] addInf)
            throws PrinterException {
        // The transaction is validated before anything is printed. A cancelled receipt clears the
        // transaction and returns an empty report without talking to the printer.
        checkTransaction(handle);

        if (handle != null && ((ReceiptState) handle).cancelled) {
            currentTransaction = null;
            return PrinterFactory.createReport();
        }

        if (disc.getType() == DiscountType.VALUE)
            sendCommand("fa", "a" + disc.getValue());

        // The counter is read before the receipt is closed so it can be compared after "E".
        int nnr = readCounter("day_n.rcpt_clos");

        // quiet is decided before any printing, from pendingLines and pendingTotals. When set, the
        // pending lines are printed after the payments.
        boolean quiet = !showPackagesOnDisplay &&
                (pendingLines.size() + pendingTotals.size()) != 0;
        // realTotal is printed when given; otherwise the accumulated transactionTotal is used.
        sendCommand("T", "a" + (realTotal != null ? realTotal :
                transactionTotal).format("0.00"));

        printTextFooter('f', "");

        // Both the accumulated item discounts and the receipt discount may print, each as its own
        // 'k' footer.
        if (!discountTotal.isZero()) {
            printAmountFooter('k', discountTotal);
        }
        if (!disc.getValue().isZero()) {
            printAmountFooter('k', disc.getValue());
        }

        // Types not listed in the switch print nothing. Both order types print the same label.
        for (AdditionalInfo ai : addInf)
            switch (ai.getType()) {
                case CUSTOMER_CARD:
                    printTextFooter('o', ai.getValue());
                    break;

                case LS_POINTS:
                    printTextFooter('q', ai.getValue());
                    break;

                case LS_POINTS_TOTAL:
                    printTextFooter('n', ai.getValue());
                    break;

                case TRANSACTION_NUMBER:
                    printTextFooter('R', ai.getValue());
                    break;

                case NIP_NUMBER:
                    printTextFooter('L', "NIP " + ai.getValue());
                    break;

                case BDO_NUMBER:
                    if (printBdo)
                        printTextFooter('L', "BDO " +
                                ai.getValue().replaceAll("[^\\d.]", ""));
                    break;

                case ORDER_FROM_CUSTOMER_NUMBER:
                    printTextFooter('L', encodeText("zamówienia ") + ai.getValue());
                    break;

                case ORDER_KITCHEN_NUMBER:
                    printTextFooter('L', encodeText("zamówienia ") + ai.getValue());
                    break;
            }

        printTextFooter('f', "");

        String cur = "PLN";
        // Cash is printed for every default-currency entry, even when it is zero. The other
        // payment kinds print only when non-zero. Coupons go out as a raw "R+A" command and not as
        // an amount footer. cur ends as the code of the last default-currency entry, or "PLN" if
        // there is none.
        for (SaleItem itm : saleItems)
            if (itm.isDefaultCurrency()) {
                cur = itm.getCurrencyCode();
                printAmountFooter('E', itm.getCash());
                if (!itm.getCard().isZero())
                    printAmountFooter('t', itm.getCard());
                if (!itm.getCheck().isZero())
                    printAmountFooter('F', itm.getCheck());
                if (!itm.getCoupon().isZero())
                    sendCommand("R+A" + itm.getCoupon());
                if (!itm.getCredit().isZero())
                    printAmountFooter('G', itm.getCredit());
                if (!itm.getMoneyTransfer().isZero())
                    printAmountFooter('a', itm.getMoneyTransfer());
                if (!itm.getResidual().isZero())
                    printAmountFooter('a', itm.getResidual());

                if (!itm.getChange().isZero())
                    printAmountFooter('B', itm.getChange());
            }

        // Each foreign entry with a non-zero amount sends its rate to four places and a pair such
        // as "PLN-EUR". The pair starts with cur, so it depends on the payments loop above.
        for (SaleItem itm : saleItems)
            if (!itm.isDefaultCurrency() && !itm.getTotalInCurrency().isZero()) {
                String c = itm.getCurrencyRate().format("0.0000");
                String n = cur + "-" + itm.getCurrencyCode();
                sendCommand("c" + c + "\n" + n);
            }

        if (quiet) {
            if ((pendingLines.size() + pendingTotals.size()) != 0)
                printTextFooter('f', "");
            for (int j = 0; j < pendingLines.size(); ++j) {
                ItemRegister.RegisterItem rti = pendingLines.get(j);
                // Pending lines use "ra" and pending totals use "rc". Each sends text such as
                // "2.00 x 3.50" and the total "7.00".
                sendCommand("ra", rti.getAmount().format("0.00") +
                        " x " + rti.getPrice().format("0.00"), rti.getTotal().format("0.00"));
            }
            for (int j = 0; j < pendingTotals.size(); ++j) {
                ItemRegister.RegisterItem rti = pendingTotals.get(j);
                sendCommand("rc", rti.getAmount().format("0.00") +
                        " x " + rti.getPrice().format("0.00"), rti.getTotal().format("0.00"));
            }
        }

        // All three address lines must exist, since each is read by index. Empty lines are
        // skipped.
        if (!addressLines[0].isEmpty())
            printTextFooter('h', addressLines[0]);
        if (!addressLines[1].isEmpty())
            printTextFooter('h', addressLines[1]);
        if (!addressLines[2].isEmpty())
            printTextFooter('h', addressLines[2]);

        sendCommand("E");
        // The closed-receipt counter must have advanced by exactly one
        if (readCounter("day_n.rcpt_clos") != nnr + 1)
            throw new PrinterException(
                    MessageBundle.getInstance().getText
                            ("TFiscalPrinterUposFPT88FVA.Blad_podczas_drukowania_zakonczenia_transakcji"));

        logFine("", MessageBundle.getInstance().getText
                ("TFiscalPrinterUposFPT88FVA.###_Zakonczono_poprawnie"), 0);

        currentTransaction = null;
        return PrinterFactory.createReport();
    }

    @Override
    public void printZReport(TransactionData tdat, boolean isCopy)
            throws PaymentProcessException {
        printRefusalOrFailure(tdat, 'C', isCopy);
    }

    @Override
    public void printCancellation(TransactionData tdat, boolean isCopy)
            throws PaymentProcessException {
        try {
            printLine(45, 1, "");
            printDocumentHeader(tdat);

            Decimal amt = Amounts.fromInt(tdat.getReceiptCopies()).
                    divideHalfUp(Amounts.HUNDRED, 2);
            int n = tdat.getLanguage().equals("R") ? 39 : 35;
            printLine(45, n, amt.format("0.00"));

            if (tdat.getDccAmount().isPositive()) {
                Decimal dcc = tdat.getDccAmount();
                Decimal amr = amt.add2(dcc);

                printLine(45, 37, dcc.format("0.00"));
                printLine(45, 38, amr.format("0.00"));
            }

            printLine(45,44, "");
            if (tdat.getTip().isPositive())
                printDiscountLines(tdat);

            printLine(45, 80, "");
            printLine(45, 81, "");
            printLine(45, 82, "");
            printLine(45, 83, "");
            printLine(45, 84, "");
            printLine(45, 85, "");
            printLine(45, 86, "");
            printLine(45, 87, "");
            printLine(45, 88, "");

            printTrailer(tdat);
            printLine(45, isCopy ? 98 : 97, "");
            printLine(45, 119, "");

            if (tdat.getTip().isPositive())
                printCardPayments(tdat);

        } catch (PrinterException pex) {
            throw new PaymentProcessException(pex.getMessage(), pex);
        } finally {
            try {
                sendCommand("N");
            } catch (PrinterException pex) {
                throw new PaymentProcessException(pex.getMessage(), pex);
            }
        }
    }

    @Override
    public void printCashStatus(CashStatusReport report) throws PrinterException {
        // Prints two separate documents, the daily summary and then the payment breakdown. Each
        // ends with its own "N".
        printDailySummary(report);
        printPaymentLines(report);
    }
}

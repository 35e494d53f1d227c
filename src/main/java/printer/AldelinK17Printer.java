package printer;

import decimal.Amounts;
import decimal.Decimal;
import app.display.Display2;
import service.Bundle2;
import service.Entry;
import service.Executor;
import tax.TaxSummary;
import app.print.template.TemplateContext;
import app.print.template.TemplateException;
import fiscal.text.StringUtils;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal.TransactionData;

public class AldelinK17Printer extends BasePrinter implements Display2, Executor {
    protected PrinterHelper helper = null;

    private final int lineWidth;

    private Entry pageFooter;

    private String copyName;

    private int lastErrorCode;

    private int pageNumber;

    @Override
    public void execute(Bundle2 bundle, TemplateContext ctx, Checkable checkable) throws TemplateException {
        // Per-call state is reset so the error code and page count do not carry over from an
        // earlier document.
        lastErrorCode = 0;
        pageNumber = 1;
        try {
            openSection(200, 1, 8);
            // Every name in the bundle produces a full pass over all entries, one copy per name.
            // The current name is kept in copyName while that copy prints.
            for (int j = 0; j < bundle.getNames().length; j++) {
                copyName = bundle.getNames()[j];
                for (Entry me : bundle.getEntries()) {
                    switch (me.getType()) {
                        case Basic:
                            if (ctx.measureHeight(me.getName()) != 0)
                                printTextBlock(200, me, -1, ctx, checkable);
                            break;
                        case PageFooter:
                            // The page footer is only remembered here. It is printed once after
                            // all entries of the copy.
                            pageFooter = me;
                            break;
                        case TableHeader:
                            if (ctx.measureHeight(me.getName()) != 0)
                                printTextBlock(200, me, -1, ctx, checkable);
                            break;
                        case TableLine:
                            // Table lines are printed once per row, with the row index passed
                            // along. Headers and plain blocks use -1, and the footer uses index 0.
                            for (int i = 0; i < ctx.measureHeight(me.getName()); i++)
                                printTextBlock(200, me, i, ctx, checkable);
                            break;
                        case TableFooter:
                            if (ctx.measureHeight(me.getName()) != 0)
                                printTextBlock(200, me, 0, ctx, checkable);
                            break;
                    }
                }
                if (pageFooter != null)
                    printTextBlock(200, pageFooter, -1, ctx, checkable);
                // The cancel marker is added after each copy while the check reports ready, but
                // the remaining copies still print.
                if (checkable != null && checkable.isReady())
                    printLine(200, 0, translate("WYDRUK ANULOWANY"), true, false, 0, true, 0);
            }
            closeSection(200);
        } catch (PrinterException e) {
            // Both printer and any other failure are reported as the same template error, with the
            // cause kept.
            throw new TemplateException("Błąd wydruku dokumentu niefiskalnego", e);
        } catch (Throwable e) {
            throw new TemplateException("Błąd wydruku dokumentu niefiskalnego", e);
        }
    }

    @Override
    protected void printCardDetails2(int pos, TransactionData data, boolean duplicate) throws PrinterException {
        if (data.getAtc().length() != 0)
            printLine(pos, 0, padLabelValue(translate("AID:"), data.getAtc(), 38), false, false, 0, false, 0);
        if (data.getResponseCode().length() != 0)
            printLine(pos, 0, padLabelValue(translate("TC:"), data.getResponseCode(), 38), false, false, 0, false, 0);
        if (data.getErrorMessage().length() != 0)
            printLine(pos, 0, padLabelValue(translate("ATC:"), data.getErrorMessage(), 38), false, false, 0, false, 0);
        if (data.getCurrencyName().length() != 0)
            printLine(pos, 0, padLabelValue(translate("AAC:"), data.getCurrencyName(), 38), false, false, 0, false, 0);
        if (data.getCardNumberMasked().length() != 0)
            printLine(pos, 0, padLabelValue(translate("ARQC:"), data.getCardNumberMasked(), 38), false, false, 0, false, 0);
        if (data.getOperator().length() > 0)
            printLine(pos, 0, padLabelValue(translate("Auth. code:"), data.getOperator(), 38), false, false, 0, false, 0);
        // The transaction date prints as ISO date and time, such as "2024-03-05 14:07:09".
        printLine(pos, 0, padLabelValue(translate("Date:"), String.format("%1$tF %1$tT", new Object[] { data.getTransactionDate() }), 38), false, false, 0, false, 0);
        printLine(pos, 0, duplicate ? "CARDHOLDER COPY" : "ORIGINAL", true, false, 0, true, 0);
        emptyLine(pos);
        printLine(pos, 0, "Please retain receipt", false, false, 0, true, 0);
        // The merchant address is optional. When it is present, it is wrapped to the printer line
        // width after a blank line.
        if (data.getMerchantAddress() != null && data.getMerchantAddress().length() > 0) {
            emptyLine(pos);
            String[] sa = StringUtils.wrapText(data.getMerchantAddress(), lineWidth());
            for (String line : sa)
                printLine(pos, 0, translate(line), false, false, 0, false, 0);
        }
    }

    @Override
    public void closePort() throws PrinterException {
        // Clearing the helper makes a second close do nothing.
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    @Override
    public void setVatRates(FiscalPrinter.Vat[] vatRates) throws PrinterException {
        // Exactly seven rates are required, because the command always carries seven
        // slash-separated slots in array order.
        if (vatRates.length != 7)
            throw new PrinterException("Błąd programisty: dostarczona tablica stawek VAT do sterownika musi zawierać 7 elementów.");
        // The checksum is appended to the fully formatted frame, so any change to the frame text
        // must stay inside this format call.
        sendCommand(appendChecksum(String.format("\033P7$p1\rkasjer\r%s/%s/%s/%s/%s/%s/%s/", new Object[] {
                        formatAmountOrMarker(vatRates[0]), formatAmountOrMarker(vatRates[1]),
                        formatAmountOrMarker(vatRates[2]), formatAmountOrMarker(vatRates[3]),
                        formatAmountOrMarker(vatRates[4]), formatAmountOrMarker(vatRates[5]),
                        formatAmountOrMarker(vatRates[6]) })));
    }

    @Override
    protected void printTerminalReceipt(int pos, TransactionData data, boolean duplicate) throws PrinterException {
        printLine(pos, 0, padLabelValue(translate("POS ID:"), String.valueOf(data.getTimeoutSeconds()), 38), false, false, 0, false, 0);
        printLine(pos, 0, padLabelValue(translate("Cashier:"), translate(data.getMessage()), 38), false, false, 0, false, 0);
        printLine(pos, 0, padLabelValue(translate("Slip number:"), String.valueOf(data.getSequenceNumber()), 38), false, false, 0, false, 0);
        printLine(pos, 0, padLabelValue(translate("Tran. number:"), String.valueOf(data.getRetryCount()), 38), false, false, 0, false, 0);
        printLine(pos, 0, padLabelValue(translate("TID:"), data.getReferenceNumber(), 38), false, false, 0, false, 0);
        printLine(pos, 0, padLabelValue(translate("MID:"), data.getCustomerName(), 38), false, false, 0, false, 0);
        printLine(pos, 0, padLabelValue(translate("Card:"), data.getPaymentScheme(), 38), false, false, 0, false, 0);
        // Field 1 is taken as a year reduced to two digits, and field 2 as a zero-based month,
        // hence the +1. For example, year 2027 with month index 4 prints as "05/27".
        String year = String.format("%02d", new Object[] { Integer.valueOf(data.getDateTime().get(1) % 100) });
        String month = String.format("%02d", new Object[] { Integer.valueOf(data.getDateTime().get(2) + 1) });
        if (year.equals("00")) {
            year = "**";
            month = "**";
        }
        printLine(pos, 0, padLabelValue(translate("Valid to:"), String.format("%s/%s", new Object[] { month, year }), 38), false, false, 0, false, 0);
        printLine(pos, 0, padLabelValue(data.getCardExpiry() + " (" + data.getTerminalId() + ")", "", 38), false, false, 0, false, 0);
        emptyLine(pos);
        // A voided duplicate always reads "TRANSACTION VOIDED", whatever the language code.
        // Otherwise the code "R" selects the refund wording and anything else selects sale.
        String saleText = translate(duplicate ? "TRANSACTION VOIDED" : ((data.getLanguage().compareTo("R") == 0) ? "REFUND" : "SALE"));
        printLine(pos, 0, padLabelValue(saleText, "", 38), false, false, 0, true, 0);
        // The amount is held as an integer in hundredths and scaled to two decimals, rounding half
        // up. For example, 12345 prints as "123.45 PLN".
        Decimal amount = Amounts.fromInt(data.getReceiptCopies()).divideHalfUp(Amounts.fromInt(100), 2);
        printLine(pos, 0, padLabelValue(translate("Transaction Amount:"), amount.format("0.00") + " PLN", 38), false, false, 0, false, 0);
        if (!data.getDccAmount().isZero())
            printLine(pos, 0, padLabelValue(translate("Cashback:"), data.getDccAmount().format("0.00"), 38), false, false, 0, false, 0);
        printLine(pos, 0, padLabelValue(translate("Exchange Rate*:"), "", 38), false, false, 0, false, 0);
        printLine(pos, 0, padLabelValue(translate("1 PLN ="), data.getAmount().format("0.0000") + " " + data.getAid(), 38), false, false, 0, false, 0);
        if (!data.getCashback().isZero())
            printLine(pos, 0, padLabelValue(translate("Commision:"), data.getCashback().format("0.00"), 38), false, false, 0, false, 0);
        if (data.getReceiptNumber() != null && data.getReceiptNumber().length() != 0) {
            if (data.getTvr() != null && data.getTvr().length() != 0) {
                String tvrRow = data.getTvr() + " " + data.getReceiptNumber() + "%";
                // If the combined row would exceed 38 characters, it is wrapped as plain text.
                // Otherwise the label sits on the left and the percentage on the right.
                if (tvrRow.length() > 38) {
                    String[] lines = StringUtils.wrapText(translate(tvrRow), 38);
                    for (String line : lines)
                        printLine(pos, 0, translate(line), false, false, 0, false, 0);
                } else {
                    printLine(pos, 0, padLabelValue(translate(data.getTvr()), data.getReceiptNumber() + "%", 38), false, false, 0, false, 0);
                }
            } else {
                printLine(pos, 0, padLabelValue(translate("Fee/Mark-Up:"), data.getReceiptNumber() + "%", 38), false, false, 0, false, 0);
            }
        }
        printLine(pos, 0, padLabelValue(translate("Transaction currency:"), data.getAid(), 38), false, false, 0, false, 0);
        emptyLine(pos);
        printLine(pos, 0, translate("Total Transaction Amount"), false, false, 0, true, 0);
        printLine(pos, 0, translate(data.getTip().format("0.00") + " " + data.getAid()), true, false, 0, true, 0);
        emptyLine(pos);
        String text = new String();
        if (data.getSignature() != null && data.getSignature().length() > 0) {
            // Literal backslash-n sequences in the supplied text become real line breaks before
            // wrapping.
            text = data.getSignature().replace("\\n", "\n");
        } else {
            text = text + "* THIS CURRENCY CONVERSION AND EXCHANGE RATE IS PROVIDED BY " + data.getCardName() + "\n\n";
            // The mark-up note is added only when a mark-up figure was printed above.
            if (data.getReceiptNumber() != null && data.getReceiptNumber().length() != 0)
                text = text + "** MARK-UP IS SHOWN AS A % AGAINST THE EXCHANGE RATE PUBLISHED BY THE EUROPEAN CENTRAL BANK FOR REFERENCE ONLY\n\n";
            text = text + "I ACCEPT THAT I HAVE BEEN GIVEN A CHOICE OF CURRENCIES FOR PAYMENT. I ACCEPT THE CONVERSION RATE, THE FINAL AMOUNT AND THAT THE SELECTED TRANSACTION CURRENCY IS \"" + data.getAid() + "\"";
        }
        String[] result = StringUtils.wrapText(translate(text), 38);
        for (String line : result) {
            // The "\n\n" separators produce empty wrapped lines, which are fed as blank lines
            // rather than printed as empty text.
            if (line.length() == 0) {
                emptyLine(pos);
            } else {
                printLine(pos, 0, translate(line), false, false, 0, true, 0);
            }
        }
        // The charge or credit request line appears only on the original, never on the duplicate.
        if (!duplicate) {
            emptyLine(pos);
            String textRow = (data.getLanguage().compareTo("R") == 0) ? "Please credit my account" : "Please charge my account";
            printLine(pos, 0, textRow, false, false, 0, true, 0);
        }
    }

    @Override
    public int getMaxTextLength() {
        return 255;
    }

    @Override
    public void printSlip(TransactionData data, boolean duplicate) throws PaymentProcessException {
        // When both the tip and the amount are present and non-zero, the signature-check layout is
        // printed instead of this slip, and nothing else here runs.
        if (data.getTip() != null && !data.getTip().isZero() && data.getAmount() != null && !data.getAmount().isZero()) {
            printSignatureCheck(data, duplicate);
            return;
        }
        try {
            openSection(200, 0, 12);
            // The section is closed in finally, so the printer leaves slip mode even when a line
            // fails. The failure is then rethrown as a payment error.
            try {
                printTransactionSlip(200, data, false);
                emptyLine(200);
                // The code "R" again selects the credit wording, and any other value selects the
                // charge wording.
                String s = translate((data.getLanguage().compareTo("R") == 0) ? MessageBundle.getInstance().getString("TFiscalPrinterAldelinK17.Prosze_uznac_moje_konto") : MessageBundle.getInstance().getString("TFiscalPrinterAldelinK17.Prosze_obciazyc_moje_konto"));
                printLine(200, 0, s, false, false, 0, true, 0);
                emptyLine(200);
                emptyLine(200);
                printLine(200, 0, translate("  ..................................  "), false, false, 0, false, 0);
                printLine(200, 0, translate(MessageBundle.getInstance().getString("TFiscalPrinterAldelinK17.podpis")), false, false, 0, true, 0);
                printCardDetails(200, data, duplicate);
            } finally {
                closeSection(200);
            }
        } catch (PrinterException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }

    @Override
    public void printLines(FiscalPrinter.Acceptable acceptable, PrintLine[] list) throws PrinterException {
        int length = 0;
        int section = 1;
        openSection(200, 1, 12);
        for (PrintLine printLine : list) {
            // Cancellation is polled before every entry. The cancel marker is printed inside the
            // open section and the loop stops, but the section is still closed below.
            if (acceptable != null && acceptable.isReady()) {
                this.printLine(200, 1, this.translate("WYDRUK ANULOWANY"), true, false, 0, true, 0);
                break;
            }
            // The break check runs before each entry, so a section closes only once more than 950
            // lines are counted. A text entry that splits into many lines can push one section
            // past that before the check runs again.
            if (length > 950) {
                // Sections are numbered from 1 in the "KONIEC n WYDRUKU" footer. The next section
                // opens with a continuation header so the split printout reads as one.
                this.printLine(200, 1, this.translate("KONIEC " + section + " WYDRUKU"), true, false, 0, true, 0);
                this.closeSection(200);
                this.openSection(200, 1, 12);
                this.printLine(200, 1, this.translate("KONTYNUACJA WYDRUKU"), true, false, 0, true, 0);
                ++section;
                length = 0;
            }
            if (printLine.getType() != PrintLine.PrintLineType.EMPTY) {
                if (printLine.getType() == PrintLine.PrintLineType.TEXT) {
                    final boolean boldWide = printLine.isBold() && printLine.isDoubleWidth();
                    final boolean centered = printLine.isCentered();
                    final boolean singleLine = printLine.getLineCount() == 1;
                    final int fontSize = printLine.getFontSize();
                    final int alignment = printLine.getAlignment();
                    // Text is split to the 38-character line width. Each resulting line counts as
                    // one line toward the 950 limit.
                    final String[] lines = StringUtils.splitText(printLine.getText(), 38);
                    // A text entry that splits into no lines still takes one blank line and counts
                    // toward the section length.
                    if (lines.length == 0) {
                        ++length;
                        this.emptyLine(200);
                    } else {
                        for (final String s : lines) {
                            this.printLine(200, 0, this.translate(s), boldWide, singleLine, fontSize, centered, alignment);
                            ++length;
                        }
                    }
                }
                else if (printLine.getType() == PrintLine.PrintLineType.BARCODE) {
                    ++length;
                    this.printCode(254, 0, printLine.getText());
                }
                else if (printLine.getType() == PrintLine.PrintLineType.QR) {
                    ++length;
                    this.printCode(200, 249, printLine.getText());
                }
                else if (printLine.getType() == PrintLine.PrintLineType.GRAPHIC) {
                    ++length;
                    this.printCode(200, 250, printLine.getText());
                }
            }
            else {
                ++length;
                this.emptyLine(200);
            }
        }
        this.closeSection(200);
    }

    @Override
    public void printTransaction(TransactionData data, boolean duplicate) throws PaymentProcessException {
        cancelTransaction(data, duplicate);
    }

    @Override
    public void printInvoice(PrinterModel model, FiscalPrinter.Invoice[] streckenItems, String title, int tryb) throws PrinterException {
        String s = new String();
        try {
            openDocument(200, 1);
            emptyLine(200);
            printLine(200, 0, translate(title), true, false, 0, true, 0);
            printLine(200, 0, translate("Numer dokumentu: ") + model.getReference(), false, false, 0, false, 0);
            if (model.getPayment() != null)
                printLine(200, 0, translate("Data wystawienia: ") + model.getPayment().format("dd-MM-yyyy"), false, false, 0, false, 0);
            model.getName2();
            printLine(200, 0, translate("--------------------------------------"), false, false, 0, false, 0);
            if (tryb == 0) {
                printLine(200, 0, translate("Nazwa      Ilość*Cena  Jedn.  Brutto  "), false, false, 0, false, 0);
                s = translate(" Wart.Netto Stawka Podatek Wart.Brutto");
                printLine(200, 0, s, false, false, 0, false, 0);
            } else if (tryb == 1 || tryb == 3) {
                s = translate("Nazwa                            Ilość");
                printLine(200, 0, s, false, false, 0, false, 0);
            }
            printLine(200, 0, translate("--------------------------------------"), false, false, 0, false, 0);
            for (PrinterModel.Line line : model.getLines()) {
                if (tryb == 0) {
                    String row;
                    if (!line.getDiscount().isZero() && showDiscount) {
                        String ill = " " + line.getQuantity().format("0.000") + "*" + line.getListPrice().format("0.00");
                        String name = line.getName();
                        // The name is padded or cut to leave room for the quantity and price. For
                        // example, " 2.000*12.50" is 12 characters, so the name gets 26 and the
                        // row stays at 38.
                        name = StringUtils.padRight(name, 38 - ill.length(), 38 - ill.length(), ' ');
                        name = name + ill;
                        printLine(200, 0, translate(name), false, false, 0, false, 0);
                        // A positive discount prints as "Rabat" and a negative one as "Narzut".
                        // Both show the negated value, so a discount appears as a minus amount.
                        String ile = line.getDiscount().isPositive() ? (StringUtils.padRight("Rabat:", 26, 26, ' ') + StringUtils.padRight(line.getDiscount().negate().format("0.00"), 12, 12, ' ')) : (StringUtils.padRight("Narzut:", 26, 26, ' ') + StringUtils.padRight(line.getDiscount().negate().format("0.00"), 12, 12, ' '));
                        row = translate(ile);
                    } else {
                        String ill = " " + line.getQuantity().format("0.000") + "*" + line.getPrice().format("0.00");
                        String name = line.getName();
                        name = StringUtils.padRight(name, 38 - ill.length(), 38 - ill.length(), ' ');
                        name = name + ill;
                        row = translate(name);
                    }
                    printLine(200, 0, row, false, false, 0, false, 0);
                    // The column widths 2+8+5+10+12 add up to 37 characters, which stays within
                    // the 38-character line.
                    String ile = "  " + StringUtils.padRight(line.getNetValue().format("0.00"), 8, 8, ' ');
                    ile = ile + StringUtils.padLeft(line.getVatRate() + "%", 5, ' ');
                    ile = ile + StringUtils.padLeft(line.getTaxValue().format("0.00"), 10, ' ');
                    ile = ile + StringUtils.padLeft(line.getGrossValue().format("0.00"), 12, ' ');
                    ile = translate(ile);
                    printLine(200, 0, ile, false, false, 0, false, 0);
                } else if (tryb == 1 || tryb == 3) {
                    String ill = " " + line.getQuantity().format("0.000");
                    String row = line.getName();
                    row = StringUtils.padRight(row, 38 - ill.length(), 38 - ill.length(), ' ');
                    row = row + ill;
                    row = translate(row);
                    printLine(200, 0, row, false, false, 0, false, 0);
                } else {
                    // For any other tryb value, item rows are skipped entirely, including the
                    // pause below.
                    continue;
                }
                // A 40 ms pause after each item row paces the output to the printer.
                StringUtils.sleep(40);
            }
            if (tryb == 0) {
                printLine(200, 0, translate("--------------------------------------"), false, false, 0, false, 0);
                printLine(200, 0, translate("St.VAT Wart.Netto Wart.VAT Wart.Brutto"), false, false, 0, false, 0);
                printLine(200, 0, translate("--------------------------------------"), false, false, 0, false, 0);
                for (int i = 0; i < model.getTaxRates().length; i++) {
                    TaxSummary summary = model.getTaxRates()[i];
                    String row = StringUtils.padRight(summary.getTaxRate().getName() + "%", 5, 5, ' ');
                    row = row + StringUtils.padLeft(summary.getNetValue().format("0.00"), 11, ' ');
                    row = row + StringUtils.padLeft(summary.getTaxValue().format("0.00"), 11, ' ');
                    row = row + StringUtils.padLeft(summary.getGrossValue().format("0.00"), 11, ' ');
                    printLine(200, 0, translate(row), false, false, 0, false, 0);
                }
                printLine(200, 0, translate("------------------------------------------"), false, false, 0, false, 0);
                String ill = "     " + StringUtils.padLeft(model.getNet().format("0.00"), 11, ' ');
                ill = ill + StringUtils.padLeft(model.getBalance().format("0.00"), 11, ' ');
                ill = ill + StringUtils.padLeft(model.getSubtotal().format("0.00"), 11, ' ');
                ill = translate(ill);
                printLine(200, 0, ill, false, false, 0, false, 0);
                printLine(200, 0, translate("--------------------------------------"), false, false, 0, false, 0);
                printLine(200, 0, padLabelValue("Suma: ", model.getCashAmount().format("0.00"), 19), true, false, 0, false, 0);
                // The returnable-packaging block appears when either the returns total or the
                // sales total is non-zero. Each list prints only when its own total is non-zero.
                if (!model.getTotal().isZero() || !model.getRounding().isZero()) {
                    emptyLine(200);
                    printLine(200, 0, translate("         Opakowania zwrotne           "), false, false, 0, false, 0);
                    printLine(200, 0, translate("--------------------------------------"), false, false, 0, false, 0);
                    if (!model.getTotal().isZero())
                        for (PrinterModel.Payment pay : model.getItems()) {
                            String row = "Zwrot " + StringUtils.padRight(pay.getName(), 10, 10, ' ');
                            // Returned quantities and values are negated so they print as positive
                            // figures.
                            row = row + StringUtils.padLeft(pay.getQuantity().negate().format("0"), 5, ' ') + "*";
                            row = row + StringUtils.padRight(pay.getPrice().format("0.00"), 8, 8, ' ');
                            row = row + StringUtils.padLeft(pay.getValue().negate().format("0.00"), 8, ' ');
                            row = translate(row);
                            printLine(200, 0, row, false, false, 0, false, 0);
                        }
                    if (!model.getRounding().isZero())
                        for (PrinterModel.Payment pay : model.getPayments()) {
                            String row = "Sprz. " + StringUtils.padRight(pay.getName(), 10, 10, ' ');
                            row = row + StringUtils.padLeft(pay.getQuantity().format("0"), 5, ' ') + "*";
                            row = row + StringUtils.padRight(pay.getPrice().format("0.00"), 8, 8, ' ');
                            row = row + StringUtils.padLeft(pay.getValue().format("0.00"), 8, ' ');
                            row = translate(row);
                            printLine(200, 0, row, false, false, 0, false, 0);
                        }
                    printLine(200, 0, padLabelValue("Suma: ", model.getChange().format("0.00"), 38), false, false, 0, false, 0);
                    printCode(200, 0, translate("--------------------------------------"));
                }
            } else if (tryb == 1 || tryb == 3) {
                printLine(200, 0, translate("--------------------------------------"), false, false, 0, false, 0);
            }
            // Closing text is optional. It is wrapped to 38 characters and centered, after a blank
            // line.
            if (!model.getDate().isEmpty()) {
                emptyLine(200);
                String[] strings = StringUtils.wrapText(model.getDate(), 38);
                for (int i = 0; i < strings.length; i++)
                    printLine(200, 0, translate(strings[i]), false, false, 0, true, 0);
            }
            emptyLine(200);
            emptyLine(200);
            emptyLine(200);
            printLine(200, 0, translate("  ..................................  "), false, false, 0, false, 0);
            // Mode 1 asks for the train manager's signature, and modes 0 and 3 ask for the
            // employee's. Any other mode prints the dotted line with no caption.
            if (tryb == 1)
                printLine(200, 0, translate("       Podpis Kierownika Pociągu      "), false, false, 0, false, 0);
            if (tryb == 0 || tryb == 3)
                printLine(200, 0, translate("          Podpis pracownika           "), false, false, 0, false, 0);
            emptyLine(200);
            closeSection(200);
        } catch (PrinterException e) {
            // Printer failures are rewrapped with a document-level message, keeping the original
            // as the cause.
            throw new PrinterException("Błąd podczas wydruku dokumentu", e);
        }
    }
}

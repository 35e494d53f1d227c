/*
 * Drives a printer through text commands built from Command and Param objects, for fiscal receipts
 * (beginTransaction, then finishReceipt or cancelReceipt) and for invoices (beginReceipt, then
 * endReceipt, which calls printAdditionalLines). Opening a document stores the cashier, second
 * identifier, custom data and invoice info in fields that the closing steps read. It also puts a
 * ReceiptState into the inherited currentTransaction, which a successful close clears. Receipt
 * counters read with getFiscalReport(1) are compared with the counter saved in that ReceiptState
 * to decide whether an earlier attempt was already printed. getFiscalReport builds a status object
 * from several query commands, chosen by bit flags.
 */
package fiscal.printer2;

import java.util.logging.Level;
import comm.CommPort;
import app.report.PrefStore;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import datetime.CalendarDate;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

/**
 * Relies on inherited state and helpers: currentTransaction, vatRates, printBdo,
 * printBarcodeSystemNo, receiptShopNumber, invoiceNumber, invoiceCustomData, logger, sendCommand,
 * encodeText and logFine.
 */
class ComboPrinterDriver extends Combo102APrinter {

    /** Cashier of the open receipt (printed in the receipt's closing "cc" line). */
    protected Cashier receiptCashier;

    /** Second identifier of the open receipt (beginTransaction's printerName): part of the system-number barcode. */
    protected String receiptPrinterName;

    /** The receipt's custom data (beginTransaction's last argument). */
    protected String receiptCustomData;

    /**
     * Set by beginReceipt and read by printAdditionalLines to print the extra-amount line; it may
     * be null, in which case that line is skipped.
     */
    protected InvoiceInfo invoiceInfo;

    ComboPrinterDriver(PrefStore storageApi, PrefStore printerApi, AppLogger logger, CommPort simulator) {
        super(storageApi, printerApi, logger, simulator);
    }

    /**
     * Reuses the saved ReceiptState only when its label matches and the printer's receipt counter
     * has moved since it was saved; that state comes back marked cancelled, so finishReceipt
     * returns without printing. In every other case a new transaction is started on the printer.
     */
    @Override
    public Receipt beginTransaction(Cashier cashier, String printerName, String label, boolean refresh, Flight flight, Callback callback, String customData) throws PrinterException {
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.#############_Rozpoczecie_transakcji_nr_sys._") + label + " #################", 1);

        cancelIfOpen();

        this.receiptCashier = cashier;
        this.receiptPrinterName = printerName;
        this.receiptCustomData = customData;
        // Mode 1 sends only "scnt" (and loads VAT rates on first use); its receipt count is both
        // compared below and saved in any new ReceiptState.
        DeviceStatus report = getFiscalReport(1);
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.###_Numer_ostatniego_par._na_drukarce_") + report.getReceiptCount(), 1);

        if (this.currentTransaction != null) {
            logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.###_Istnieje_niezniszczony_obiekt_IFPTransactionId_poprzedniego_paragonu!!!"), 0);

            if (label.compareTo(((ReceiptState) currentTransaction).label) == 0) {
                logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.#_-_numer_systemowy_zgadza_sie_z_biezacym"), 0);
                // Example: the saved counter is 57 and the printer now reports 58, so the receipt
                // was printed on the last attempt and is flagged cancelled instead of being
                // printed again.
                if (report.getReceiptCount() != ((ReceiptState) currentTransaction).receiptNumber) {
                    logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.#_-_zmiana_numeru_paragonu_na_drukarce_") + ((ReceiptState) currentTransaction).receiptNumber + MessageBundle.getInstance().getText("TFiscalPrinterCombo101._na") + report.getReceiptCount(), 0);
                    logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.#_-_praca_w_trybie_symulacji_drukowania._Tego_paragonu_nie_nalezy_drukowac"), 0);
                    ((ReceiptState) currentTransaction).cancelled = true;
                } else {
                    logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.#_-_brak_zmiany_numeru_paragonu_na_drukarce._Czyli_poprzednim_razem_paragon_sie_nie_wydrukowal"), 0);
                    this.currentTransaction = null;
                }
            } else {
                logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.#_-_numer_systemowy_sie_nie_zgadza"), 0);
                this.currentTransaction = null;
            }
        }

        if (this.currentTransaction == null) {
            // refresh selects "trpackinit"; otherwise "trinit" is sent with bm set to false.
            if (refresh) {
                sendCommand(new Command("trpackinit"));
            } else {
                sendCommand(new Command("trinit", new Param("bm", false)));
            }
            // Sent after the init command, so the e-document id applies to the transaction just
            // opened.
            setTransactionId(callback);

            // Saves the label and the counter as it was before this receipt, for the checks in
            // finishReceipt and cancelReceipt.
            currentTransaction = new ReceiptState(label, report.getReceiptCount());
        }

        return currentTransaction;
    }

    /**
     * Opens an invoice: header lines carry sc=0, and the buyer block and every line after it carry
     * sc=1. The returned ReceiptState has an empty label and counter 0.
     */
    @Override
    public Receipt beginReceipt(Cashier cashier, String printerName, String label, FiscalSettings fiscalSettings, String customDate, String customData, CalendarDate sale, Address buyer, Address customer, String invoiceNumber, InvoiceInfo info, Callback callback) throws PrinterException {
        invoiceCustomData = customData;
        invoiceInfo = info;

        // The missing-NIP check runs before any command, so a rejected invoice sends nothing to
        // the printer.
        if (buyer.getNip() == null || buyer.getNip().length() == 0) {
            throw new PrinterException("Brak NIP w danych nabywcy, wydruk przerwany.");
        }


        // Nagłówek
        Param nmParam = new Param("nm", encodeText(StringUtils.truncate(customDate, 23)));
        // Takes the inherited invoiceNumber field; the parameter of the same name is printed
        // further down as comment lines.
        Param ccParam = new Param("cc", this.invoiceNumber);
        Param coParam = new Param("co", true);
        sendCommand(new Command("trfvinit", nmParam, ccParam, coParam));
        setTransactionId(callback);

        Param scParam = new Param("sc", 0);
        Param nbParam = new Param("nb", encodeText(StringUtils.truncate(customDate, 40)));
        sendCommand(new Command("trfvnumber", nbParam, scParam));

        Param txParam = new Param("tx", encodeText(MessageBundle.getInstance().getText("TFiscalPrinterComboOnline.Termin_platnosci") + sale.format2("yyyy-MM-dd")));
        sendCommand(new Command("trfvfreedata", txParam, scParam));

        txParam = new Param("tx", encodeText(MessageBundle.getInstance().getText("TFiscalPrinterComboOnline.Forma_platnosci")));
        sendCommand(new Command("trfvfreedata", txParam, scParam));

        // Custom data is split by StringUtils.splitLines at width 40, the line width used for
        // every free-data line here.
        for (String infosLine : StringUtils.splitLines(customData, 40)) {
            txParam = new Param("tx", encodeText(infosLine));
            sendCommand(new Command("trfvfreedata", txParam, scParam));
        }

        // Nabywca
        scParam = new Param("sc", 1);

        Param naParam = new Param("na", encodeText(StringUtils.truncate(buyer.getName(), 256)));
        Param niParam = new Param("ni", encodeText(StringUtils.truncate(buyer.getNip(), 20)));
        // The address is the street line, then a newline, then zip code and city, formatted to a
        // width of 40.
        Param adParam = new Param("ad", encodeText(StringUtils.formatMultiline(buyer.getStreetBuildingApartment() + "\n" + buyer.getZipCode() + " " + buyer.getCity(), 40)));
        sendCommand(new Command("trfvbuyer", naParam, niParam, adParam, scParam));

        // The recipient block is printed only when a customer is given and its name differs from
        // the buyer's.
        if (customer != null) {
            if (!buyer.getName().equals(customer.getName())) {
                txParam = new Param("tx", encodeText("Odbiorca:"));
                sendCommand(new Command("trfvfreedata", txParam, scParam));

                for (String infosLine : StringUtils.splitLines(customer.getName() + "\n" + customer.getStreetBuildingApartment() + "\n" + customer.getZipCode() + " " + customer.getCity() + "\nNIP: " + customer.getNip(), 40)) {
                    txParam = new Param("tx", encodeText(infosLine));
                    sendCommand(new Command("trfvfreedata", txParam, scParam));
                }
            }
        }

        // An empty free-data line separates the buyer block from the comment and account lines.
        txParam = new Param("tx", encodeText(""));
        sendCommand(new Command("trfvfreedata", txParam, scParam));

        // wydrukuj komentarz
        String[] infoLines = StringUtils.wrapText(invoiceNumber, 40);
        // If wrapping yields no lines, the comment heading is skipped as well.
        if (infoLines.length > 0) {
            txParam = new Param("tx", encodeText(MessageBundle.getInstance().getText("TFiscalPrinterComboOnline.Komentarz")));
            sendCommand(new Command("trfvfreedata", txParam, scParam));

            for (String infosLine : infoLines) {
                txParam = new Param("tx", encodeText(infosLine));
                sendCommand(new Command("trfvfreedata", txParam, scParam));
            }
        }

        if (fiscalSettings.getBankAccount() != null && fiscalSettings.getBankAccount().length() > 0) {
            infoLines = StringUtils.wrapText("Nr konta: " + fiscalSettings.getBankAccount(), 40);
            for (String infosLine : infoLines) {
                txParam = new Param("tx", encodeText(infosLine));
                sendCommand(new Command("trfvfreedata", txParam, scParam));
            }
        }

        if (info != null && info.getSaleType() != null && !info.getSaleType().isEmpty()) {
            infoLines = StringUtils.wrapText("Typ sprzedaży: " + info.getSaleType(), 40);
            for (String infosLine : infoLines) {
                txParam = new Param("tx", encodeText(infosLine));
                sendCommand(new Command("trfvfreedata", txParam, scParam));
            }
        }

        // Stores the new state in currentTransaction as well as returning it.
        return currentTransaction = new ReceiptState("", 0);
    }

    @Override
    public boolean isSpecialMode() throws PrinterException {
        // Returns false when the status query itself fails, throws when the printer answers with
        // st false, and returns true only when st is true.
        boolean enabled;
        try {
            Response response = sendCommand(new Command("eparagonstatusget"));
            enabled = response.findField("st").isTrue("st");
        } catch (PrinterException e) {
            return false;
        }
        if (!enabled) {
            throw new PrinterException("Funkcja eDokumentu nie jest włączona na drukarce.");
        }

        return true;
    }

    @Override
    public Callback.NamedId[] getAvailablePaymentTypes() {
        // Offers exactly one payment type, with id 1.
        return new Callback.NamedId[]{
            new LineTextStore.NamedEntry(1, "IDZ eDokumentu")
        };
    }

    @Override
    public DeviceStatus getFiscalReport(int mode) throws PrinterException {
        // Rates are loaded lazily; an empty first slot triggers loading.
        if (vatRates[0] == null) {
            loadVatRates();
        }
        // Counts the rate slots that are not 101, which equals the number of tax items set by the
        // mode 4 and 0x10 loops.
        int vatNum = 0;
        for (Decimal vatRates1 : vatRates) {
            if (vatRates1.compareTo2(Amounts.fromInt(101)) != 0) {
                vatNum++;
            }
        }

        FiscalReportImpl ret = new FiscalReportImpl(vatNum, "Posnet Combo DF 1.01");
        // Mode bits combine: for example, mode 5 sends both "scnt" and "stot". Bit 1 fills the
        // counters from fields bt, bn, fn and rd, and sets the fixed flags.
        if ((mode & 1) > 0) {
            Response response;
            response = sendCommand(new Command("scnt"));
            ret.transactionCount = response.findField("bt").asDecimal("bt").intValue();
            ret.lineCount = response.findField("bn").asDecimal("bn").intValue();
            ret.pageCount = response.findField("fn").asDecimal("fn").intValue();
            ret.recordCount = response.findField("rd").asDecimal("rd").intValue();
            ret.voidedFlag = true;
            ret.locked = true;
            ret.cancelled = true;
            ret.zeroFlag = true;
        }

        if ((mode & 2) > 0) {
            ret.totalized = false;
        }
        if ((mode & 4) > 0) {

            Response response = sendCommand(new Command("stot"));
            Decimal[] vatAmounts = new Decimal[7];
            // Each amount is divided by 100 and rounded half up to 2 places; for example, 12345
            // becomes 123.45.
            vatAmounts[0] = response.findField("pa").asDecimal("pa").divideHalfUp(Amounts.HUNDRED, 2);
            vatAmounts[1] = response.findField("pb").asDecimal("pb").divideHalfUp(Amounts.HUNDRED, 2);
            vatAmounts[2] = response.findField("pc").asDecimal("pc").divideHalfUp(Amounts.HUNDRED, 2);
            vatAmounts[3] = response.findField("pd").asDecimal("pd").divideHalfUp(Amounts.HUNDRED, 2);
            vatAmounts[4] = response.findField("pe").asDecimal("pe").divideHalfUp(Amounts.HUNDRED, 2);
            vatAmounts[5] = response.findField("pf").asDecimal("pf").divideHalfUp(Amounts.HUNDRED, 2);
            vatAmounts[6] = response.findField("pg").asDecimal("pg").divideHalfUp(Amounts.HUNDRED, 2);

            // i walks every rate slot while j counts only the kept ones, so item indexes stay
            // dense but each letter is 'A'+i. For example, with slots A=23, B=101 and C=8, item 0
            // gets A and item 1 gets C. vatAmounts[i] needs at most seven slots.
            int i, j = 0;
            for (i = 0; i < vatRates.length; i++) {
                // stawka 101 jest pomijana, 100 oznacza zwolnioną
                if (vatRates[i].compareTo2(Amounts.fromInt(101)) != 0) {
                    Decimal rate;
                    boolean exempt;
                    if (vatRates[i].compareTo2(Amounts.fromInt(100)) == 0) {
                        rate = Amounts.fromInt(0);
                        exempt = true;
                    } else {
                        rate = Amounts.copyOf(vatRates[i]);
                        exempt = false;
                    }
                    // For rate 23 the divisor is 0.23+1=1.23, so a gross of 123.00 gives a net of
                    // 100.00; exempt slots use rate 0, so net equals gross.
                    Decimal net = rate.divideHalfUp(Amounts.fromInt(100), 2).add2(Amounts.ONE); // stawka/100 + 1
                    ret.setTaxItemNet(j++, rate, exempt, (char) ('A' + i), vatAmounts[i].divideHalfUp(net, 2), vatAmounts[i]);
                }
            }
            ret.dailyFlag = true;
        }
        if ((mode & 0x10) > 0) {
            // Bit 0x10 reads the f-prefixed fields of the same "stot" reply and stores them with
            // setTaxItem instead of setTaxItemNet.
            Response response = sendCommand(new Command("stot"));
            Decimal[] vatAmounts = new Decimal[7];
            vatAmounts[0] = response.findField("fa").asDecimal("fa").divideHalfUp(Amounts.HUNDRED, 2);
            vatAmounts[1] = response.findField("fb").asDecimal("fb").divideHalfUp(Amounts.HUNDRED, 2);
            vatAmounts[2] = response.findField("fc").asDecimal("fc").divideHalfUp(Amounts.HUNDRED, 2);
            vatAmounts[3] = response.findField("fd").asDecimal("fd").divideHalfUp(Amounts.HUNDRED, 2);
            vatAmounts[4] = response.findField("fe").asDecimal("fe").divideHalfUp(Amounts.HUNDRED, 2);
            vatAmounts[5] = response.findField("ff").asDecimal("ff").divideHalfUp(Amounts.HUNDRED, 2);
            vatAmounts[6] = response.findField("fg").asDecimal("fg").divideHalfUp(Amounts.HUNDRED, 2);

            int i, j = 0;
            for (i = 0; i < vatRates.length; i++) {
                // stawka 101 jest pomijana, 100 oznacza zwolnioną
                if (vatRates[i].compareTo2(Amounts.fromInt(101)) != 0) {
                    Decimal rate;
                    boolean exempt;
                    if (vatRates[i].compareTo2(Amounts.fromInt(100)) == 0) {
                        rate = Amounts.fromInt(0);
                        exempt = true;
                    } else {
                        rate = Amounts.copyOf(vatRates[i]);
                        exempt = false;
                    }
                    Decimal net = rate.divideHalfUp(Amounts.fromInt(100), 2).add2(Amounts.ONE); // stawka/100 + 1
                    ret.setTaxItem(j++, rate, exempt, (char) ('A' + i), vatAmounts[i].divideHalfUp(net, 2), vatAmounts[i]);
                }
            }
            ret.printedFlag = true;
        }

        if ((mode & 8) > 0) {
            // Bit 8 sends "sfsk": cl becomes the sequence, nu the text, and fs selects FISCAL when
            // true, TRAINING otherwise.
            Response response = sendCommand(new Command("sfsk"));
            ret.sequence = response.findField("cl").asDecimal("cl").intValue();
            ret.text = response.findField("nu").valueAfter("nu");
            ret.reportType = response.findField("fs").isTrue("fs") ? DocumentMode.FISCAL : DocumentMode.TRAINING;
            ret.reset = true;
            ret.closed = true;
            ret.cashDrawer = true;
            ret.paperOut = false;
        }

        return ret;
    }

    @Override
    public void printAdditionalLines(SaleItem[] items, AdditionalInfo[] info, Decimal amount) {
        // Any PrinterException here is logged and not rethrown, so endReceipt still goes on to
        // send "trend". Lines are sent without an sc parameter.
        try {
            // The extra-amount line is printed only when invoice info exists and its amount is
            // non-null and non-zero.
            if (invoiceInfo != null && (invoiceInfo.getExtraAmount() != null) && !invoiceInfo.getExtraAmount().isZero()) {
                String text = encodeText(invoiceInfo.getExtraAmountLabel() + ": " + invoiceInfo.getExtraAmount().format("0.00"));
                Param txParam = new Param("tx", encodeText(text));
                sendCommand(new Command("trfvfreedata", txParam));
            }

            Decimal totalPayment = Amounts.fromInt(0);
            // The "paid" line is the sum of item totals; for example, 10.00 and 5.50 print as
            // 15.50, and no items print 0.00.
            for (SaleItem item : items) {
                totalPayment = totalPayment.add2(item.getTotal());
            }
            String text = encodeText(MessageBundle.getInstance().getText("TFiscalPrinterCombo102.Zaplacono_")) + totalPayment.format("0.00");
            Param txParam = new Param("tx", encodeText(text));
            sendCommand(new Command("trfvfreedata", txParam));

            // Types without a case print nothing, and each printed line is cut to 40 characters.
            for (AdditionalInfo ai : info) {
                switch (ai.getType()) {
                    case CAR_LICENSE_PLATE:
                        text = StringUtils.truncate(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterCombo102.Nr_rejestracyjny_pojazdu_") + ai.getValue()), 40);
                        txParam = new Param("tx", encodeText(text));
                        sendCommand(new Command("trfvfreedata", txParam));
                        break;
                    case CAR_MILEAGE:
                        text = StringUtils.truncate(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterCombo102.Stan_licznika_pojazdu_") + ai.getValue()), 40);
                        txParam = new Param("tx", encodeText(text));
                        sendCommand(new Command("trfvfreedata", txParam));
                        break;
                    case ORDER_FROM_CUSTOMER_NUMBER:
                        text = StringUtils.truncate(encodeText("Numer zamówienia " + ai.getValue()), 40);
                        txParam = new Param("tx", encodeText(text));
                        sendCommand(new Command("trfvfreedata", txParam));
                        break;
                    case ORDER_KITCHEN_NUMBER:
                        text = StringUtils.truncate(encodeText("Numer zamówienia " + ai.getValue()), 40);
                        txParam = new Param("tx", encodeText(text));
                        sendCommand(new Command("trfvfreedata", txParam));
                        break;
                    case GTU_GROUPS:
                        text = StringUtils.truncate(encodeText("GTU " + ai.getValue()), 40);
                        txParam = new Param("tx", encodeText(text));
                        sendCommand(new Command("trfvfreedata", txParam));
                        break;
                    case BDO_NUMBER:
                        if (printBdo) {
                            // Everything but digits and dots is stripped, so "12-34 5" prints as
                            // "BDO 12345"; the line is sent only when printBdo is set.
                            text = StringUtils.truncate(encodeText("BDO " + ai.getValue().replaceAll("[^\\d.]", "")), 40);
                            txParam = new Param("tx", encodeText(text));
                            sendCommand(new Command("trfvfreedata", txParam));
                        }
                        break;
                }
            }

        } catch (PrinterException ex) {
            logger.logWithCause(Level.SEVERE, MessageBundle.getInstance().getText("TFiscalPrinterCombo102.Blad_podczas_drukowania_linii_dodatkowych_faktury"), ex);
        }
    }

    @Override
    public PrintResult finishReceipt(Receipt receipt, Decimal discount, Discount al, SaleItem[] receiptItems, AdditionalInfo[] additionalInfo) throws PrinterException {
        // A receipt flagged in beginTransaction as already printed only clears the state; no
        // command is sent.
        if (receipt != null && ((ReceiptState) receipt).cancelled) {
            currentTransaction = null;
            return PrinterFactory.createReport();
        }

        checkTransaction(receipt);

        try {
            Param bcParam = null;
            String bc;
            if (printBarcodeSystemNo) {
                // The barcode is built from the label, the saved second identifier and the shop
                // number, and only when printBarcodeSystemNo is set.
                bc = formatDateNumber(((ReceiptState) receipt).label, this.receiptPrinterName, this.receiptShopNumber, null);
                bcParam = new Param("bc", bc);
            }

            Decimal total = null;
            // The cashier name is cut to 17 characters.
            Param ccParam = new Param("cc", StringUtils.truncate(encodeText(getCashierName(this.receiptCashier)), 17));
            if (bcParam != null) {
                sendCommand(new Command("ftrcfg", ccParam, bcParam));
            } else {
                sendCommand(new Command("ftrcfg", ccParam));
            }

            applyDiscount(al);

            // The total sent with "trend" is the sum of ordinary and currency payments.
            Decimal val1 = sumPayments(receiptItems);
            Decimal val2 = sumCurrencyPayments(receiptItems);
            total = val1.add2(val2);

            printNipLines(additionalInfo);

            try {
                sendTrend(total, discount.isZero());
            } catch (PrinterException pe) {
                // The error is tolerated only when discount is non-zero, the cause is an
                // ErrorReplyException with code 2005 or 2064, and the printer counter is exactly
                // one past the saved one. For example, saved 57 and printer 58 is accepted;
                // anything else is rethrown.
                if (discount.isZero() || pe.getCause() == null || !(pe.getCause() instanceof ErrorReplyException)) {
                    throw pe;
                }

                ErrorReplyException ec = (ErrorReplyException) pe.getCause();
                if (ec.getCode() != 2005 && ec.getCode() != 2064) {
                    throw pe;
                }

                DeviceStatus report = getFiscalReport(1);
                if (((ReceiptState) currentTransaction).receiptNumber != report.getReceiptCount() - 1) {
                    throw pe;
                }

                logFine("", "Paragon zaakceptowany po weryfikacji liczników", 0);
            }

            // Package ends, the extra footer and clearTrend run only when discount is non-zero.
            if (!discount.isZero()) {
                printPackageEnds();
                printExtraFooter(additionalInfo);
                clearTrend();
            }
        } catch (PrinterException pe) {
            // Any failure cancels the printout and rethrows; if "prncancel" itself fails, its
            // exception replaces the original one.
            sendCommand(new Command("prncancel"));
            throw pe;
        }

        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.###_Zakonczono_poprawnie"), 0);
        // The state is cleared only after success, so after a failure the next beginTransaction
        // can still compare counters.
        this.currentTransaction = null;

        // Additional texts are printed after the receipt is closed, and every exception is
        // swallowed, so their failure never turns a finished receipt into an error.
        try {
            // wydrukuj dodatkowe tekstowe 
            printAdditionalTexts(additionalInfo);
        } catch (Exception ex) {
        }

        return PrinterFactory.createReport();
    }

    @Override
    public void cancelReceipt() throws PrinterException {
        // If the counter shows the open receipt was already printed (saved number plus one), it
        // throws TRANSACTION_ERROR without sending "prncancel"; currentTransaction is left as it
        // is in both paths.
        if (this.currentTransaction != null) {
            DeviceStatus report = getFiscalReport(1);
            if (((ReceiptState) currentTransaction).receiptNumber == report.getReceiptCount() - 1) {
                logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.###_proba_anulacji_na_drukarce_paragonu_wczesniej_wydrukowanego"), 0);
                throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Tego_paragonu_nie_mozna_juz_anulowac._Zostal_juz_poprawnie_wydrukowany_na_drukarce._Ten_paragon_nalezy_ZAPISAC."), createPrinterError(PrinterException.ErrorCode.TRANSACTION_ERROR, 0));
            }
        }

        sendCommand(new Command("prncancel"));
    }

    protected void setTransactionId(Callback callback) throws PrinterException {
        // wyślij eTransactionId
        if (callback != null) {
            String eTransactionId = callback.getLine(1);
            if (!eTransactionId.isEmpty()) {
                try {
                    Param param = new Param("id", eTransactionId);
                    sendCommand(new Command("eparagonidznext", param));
                } catch (PrinterException pe) {
                    throw new PrinterException("Błąd podczas ustawiania identyfikatora transakcji e-Dokumentu", pe);
                }
            }
        }
    }

    @Override
    public void endReceipt(Receipt receipt, Decimal discount, Discount al, SaleItem[] receiptItems, AdditionalInfo[] additionalInfo) throws PrinterException {
        checkTransaction(receipt);

        try {
            // Footer lines go first; they never throw, because printAdditionalLines logs its own
            // errors.
            printAdditionalLines(receiptItems, additionalInfo, discount);

            // "to" carries the ReceiptState total with two decimals, and the reply wait passes
            // 20000 as the timeout.
            Param trendParam = new Param("to", StringUtils.formatNumber(((ReceiptState) receipt).total, 2));
            readReply(new Command("trend", trendParam), 20000);
        } catch (PrinterException pe) {
            sendCommand(new Command("prncancel"));
            throw pe;
        }

        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo102.###_Zakonczono_poprawnie"), 0);
        this.currentTransaction = null;
    }

    /**
     * Sends the buyer's NIP of the receipt's NIP_NUMBER fields before it is closed ("trnipset",
     * as the Combo HD driver does); empty values are skipped.
     */
    protected void printNipLines(AdditionalInfo[] fields) throws PrinterException {
        // A null array sends nothing.
        if (fields == null) {
            return;
        }
        for (AdditionalInfo field : fields) {
            if (field.getType() == AdditionalInfo.PrintLineType.NIP_NUMBER && field.getValue() != null
                    && field.getValue().length() > 0) {
                // Each non-empty NIP field sends its own "trnipset", with the value cut to 20
                // characters.
                sendCommand(new Command("trnipset", new Param("ni", StringUtils.truncate(field.getValue(), 20))));
            }
        }
    }
}

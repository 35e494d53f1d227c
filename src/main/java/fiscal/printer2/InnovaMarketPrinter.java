/*
 * Drives an Innova Market fiscal printer by building escape-sequence commands, passing each
 * through appendChecksum and sending it with the base class's sendCommand. Sale lines are sent one
 * at a time by printSaleLine, which also updates the running fields receiptLineTotal and
 * receiptDiscountTotal. Deposit packages are sent at once and also recorded in pendingLines (sold)
 * or pendingTotals (returned). finishReceipt reads those registers and totals to build one "$y"
 * closing command, then sends the lines under the logo and the "28;0$z" end. The card-slip entry
 * points all throw PaymentProcessException, while the reports each send a single command, two of
 * them under a temporarily raised timeout.
 */
package fiscal.printer2;

import app.report.PrefStore;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal.TransactionData;
import comm.CommPort;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.util.logging.Level;

/**
 * Specjalizacja dla drukarek Innova Market.
 */
class InnovaMarketPrinter extends BasePrinter2 {

    /**
     * Carries the result of getErrorInfo: the localized text and the abort flag, which
     * isKnownError returns as is.
     */
    private class MessageResult implements ErrorDescriptor {

        MessageResult(String errmsg, boolean abort) {
            text = errmsg;
            flagged = abort;
        }

        @Override
        public boolean isKnownError() {
            return flagged;
        }

        @Override
        public String getDescription() {
            return text;
        }

        final String text;
        final boolean flagged;
    }

    /**
     * Turns setMergeSame off on both package registers, whose entries finishReceipt later lists
     * one by one and findRateIndex searches by price and amount.
     */
    public InnovaMarketPrinter(PrefStore prefs, PrefStore prefs1,
            AppLogger logger, CommPort port) {
        super(prefs, prefs1, logger, port);
        pendingLines.setMergeSame(false);
        pendingTotals.setMergeSame(false);
    }

    /** Sends the receipt close with its payment forms ("$y"); the lines under the logo follow it. */
    private void sendReceiptCommand(String command) throws PrinterException {
        // Used only for the "$y" receipt close in finishReceipt; like every other command here, it
        // gets its checksum appended before sending.
        sendCommand(appendChecksum(command));
    }

    /** Lines under the fiscal logo ("20;n$z text"): the customer card and the loyalty points. */
    private void sendTransactionLines(AdditionalInfo[] fields) throws PrinterException {
        // Types other than the three handled ones are skipped by the continue in the default
        // branch. The printer line is 1 for points, 2 for the points total and 6 for the customer
        // card. The value is encoded and fitted to 25 characters, so a card value is sent as
        // "\033P20;6$z" followed by that text and "\r".
        for (AdditionalInfo field : fields) {
            int line;
            switch (field.getType()) {
                case LS_POINTS:
                    line = 1;
                    break;
                case LS_POINTS_TOTAL:
                    line = 2;
                    break;
                case CUSTOMER_CARD:
                    line = 6;
                    break;
                default:
                    continue;
            }
            sendCommand(appendChecksum(String.format("\033P20;%d$z%s\r", line,
                    StringUtils.fitToWidth(encodeText(field.getValue()), 25))));
        }
    }

    /** Ends the lines under the logo ("28;0$z"): the receipt is printed out. */
    private void finishReceipt() throws PrinterException {
        // In finishReceipt this is sent last, after the "$y" close and after sendTransactionLines.
        sendCommand(appendChecksum("\033P28;0$z"));
    }

    @Override
    public void printItem(Receipt receipt, String name, String unit, VatRate vat, Decimal quantity, Decimal price,
            Discount discount, String[] descriptions, String code, boolean sale) throws PrinterException {
        // The descriptions and code arguments are not sent. retrn is false, and the sale flag is
        // passed on as the recovery argument, which printSaleLine does not read.
        printSaleLine(receipt, name, unit, vat, quantity, price, discount, false, sale);
    }

    @Override
    public void stornoRecItem(Receipt receipt, String name, String unit, VatRate vat, Decimal quantity, Decimal price,
            Discount discount) throws PrinterException {
        // retrn is true, so printSaleLine sends line number 0 and subtracts this line from both
        // running totals.
        printSaleLine(receipt, name, unit, vat, quantity, price, discount, true, false);
    }

    /**
     * Counts the TRANSACTION_NUMBER entries first, so the copy can be sized exactly, then copies
     * the others in their original order. With no such entries, the same array is returned
     * unchanged. For example, [CARD, TXN, POINTS] becomes a new two-element array [CARD, POINTS].
     */
    private AdditionalInfo[] stripTransactionNumber(AdditionalInfo[] lines) {
        int count = 0;
        for (int i = 0, m = lines.length; i < m; ++i) {
            if (lines[i].getType() == AdditionalInfo.PrintLineType.TRANSACTION_NUMBER) {
                ++count;
            }
        }
        if (count > 0) {
            AdditionalInfo[] clean = new AdditionalInfo[lines.length - count];
            for (int i = 0, j = 0; i < lines.length; ++i) {
                if (lines[i].getType() != AdditionalInfo.PrintLineType.TRANSACTION_NUMBER) {
                    clean[j++] = lines[i];
                }
            }
            lines = clean;
        }
        return lines;
    }

    /**
     * Returns the name, parsed as an int, of the first register entry whose price and amount both
     * compare equal under compareTo2. If no entry matches, the result stays 1. A name that is not
     * numeric makes the Integer constructor throw NumberFormatException.
     */
    private int findRateIndex(Decimal amount, Decimal cost,
            ItemRegister reg) {
        int rate = 1;
        // Znajdz pozycję zgadzającą się ilością i ceną
        for (int i = 0; i < reg.size(); ++i) {
            ItemRegister.RegisterItem li = reg.get(i);
            if (li.getPrice().compareTo2(cost) == 0
                    && li.getAmount().compareTo2(amount) == 0) {
                // Entry names are the packageNumber strings that printRecPackage stores, so this
                // yields the number the package was sent with.
                rate = new Integer(li.getName());
                break;
            }
        }
        return rate;
    }

    //
    // Dekodowanie komunikatów o błędach
    // (określa które błędy są traktowane jako zgłoszenia,
    //  a które jako konieczność dalszego wykonywania poleceń)
    //
    @Override
    protected ErrorDescriptor getErrorInfo(int errorCode) {
        // Every listed code keeps abort true with its own message. Only the default branch clears
        // it and leaves the text empty.
        boolean abort = true;
        String errmsg;
        switch (errorCode) {
            case 85:
                errmsg = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Zapelnienie_bazy_towarowej.");
                break;
            case 86:
                errmsg = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Zapelnienie_Pamieci_Podrecznej_drukarki");
                break;
            case 83://Brak jakiejkolwiek stawki PTU w trybie FSK
                errmsg = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Nieokreslone_stawki_PTU._Blad_moze_wystapic_z_zasady_tylko_w_trybie_niefiskalnym_gdy_stawki_sa_ustawione_w_trybie_FSK_lub_w_przypadku_zlej_fiskalizacji_uzadzenia.");
                break;
            case 84://Przekroczenie 30 zmian stawki PTU
                errmsg = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Przekroczenie_dopuszczalnej_ilosci_zmian_stawek_PTU_(30)");
                break;
            case 90://Operacja tylko z kaucjami - nie mozna wysylac towarów
                errmsg = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Operacja_tylko_z_kaucjami_–_nie_mozna_wysylac_towarow");
                break;
            case 91://Byla wyslana forma platnosci - nie mozna wysylac towarow
                errmsg = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Byla_wyslana_forma_platnosci_–_nie_mozna_wysylac_towarow");
                break;
            case 92: //Przepelnienie bazy towarowej
                errmsg = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Przepelnienie_bazy_towarowej");
                break;
            case 93://Blad anulowania formy platnosci
                errmsg = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Blad_anulowania_formy_platnosci");
                break;
            case 94://Przekroczenie maksymalnej kwoty sprzedazy
                errmsg = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Przekroczenie_maksymalnej_kwoty_sprzedazy");
                break;
            case 95://Drukarka w trybie transakcji - operacja niedozwolona
                errmsg = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Drukarka_w_trybie_transakcji_–_operacja_niedozwolona");
                break;
            case 96:// Przekroczony limit czasu na wydruk paragonu (15 minut)
                errmsg = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Przekroczony_limit_czasu_na_wydruk_paragonu_(15_minut)");
                break;
            case 98: // Blokada sprzedaży z powodu założenia zwory serwisowej
                errmsg = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Blokada_sprzedazy_z_powodu_zalozenia_zwory_serwisowej");
                break;
            // Code 99 falls through into default, so it ends with an empty description and abort
            // false, like any code that is not listed.
            case 99:// rozkaz nierozpoznany, tryb tylko do odczytu lub powtórzona sekwencja rozpoczęcia transakcji - nie przerywa
                MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Rozkaz_nierozpoznany_lub_tryb_tylko_do_odczytu_lub_wyslano_powtornie_sekwencje_rozpoczecia_transakcji");
                // fall through
            default:
                abort = false;
                errmsg = "";
                break;
        }
        return new MessageResult(errmsg, abort);
    }

    /**
     * Returns false, in line with the slip-printing methods below, which all throw.
     */
    public boolean hasCardSlips() {
        return false;
    }

    @Override
    public void printTransactionReceipt(TransactionData tx, boolean finish)
            throws PaymentProcessException {
        // printCopy, printSummary, printCancellation, printLastTransaction and printZReport throw
        // the same message, so every card-slip entry point refuses.
        throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
    }

    /**
     * Works out two amounts. cashAmount is the line value sent to the printer, and cardAmmount is
     * the discount taken off the line. With printLineDiscount set, cashAmount is the gross
     * quantity times price rounded to 2 places, and cardAmmount is that gross minus the discounted
     * value. Without it, cashAmount is the discounted value and the price is recomputed from it.
     * For example, 3 × 1.00 where applyDiscount returns 2.00 gives priceNet 2.00/3 = 0.67, and
     * cardAmmount 3.00 − 2.01 = 0.99.
     */
    protected void printSaleLine(Receipt receipt, //
            String name, String supplement, VatRate vatrate, //
            Decimal amount, Decimal netPrice, Discount disc, //
            boolean retrn, boolean recovery) throws PrinterException {
        Decimal priceNet = netPrice;
        Decimal cashAmount;
        Decimal cardAmmount;
        // Runs before anything is built or sent; finishReceipt and the package methods also call
        // it.
        checkTransaction(receipt);
        // The item name goes through buildAmountLine with a width of 40 and space padding.
        String itemName = buildAmountLine(name, vatrate, //
                "", 1, 40, ' ');
        if (printLineDiscount) {
            cashAmount = amount.multiply(netPrice).roundHalfUp(2);
            cardAmmount = amount.multiply(netPrice).roundHalfUp(2)
                    .subtract(applyDiscount(amount, netPrice,
                            disc, getDiscountMode()));
        } else {
            cashAmount = applyDiscount(amount, netPrice, disc,
                    getDiscountMode());
            // priceNet is recomputed only for a present, nonzero discount, so an undiscounted line
            // sends the given price unchanged.
            if (disc.getType() != DiscountType.NONE
                    && !disc.getValue().isZero()) {
                priceNet = cashAmount.divideHalfUp(amount, 2);
            }
            cardAmmount = amount.multiply(netPrice).roundHalfUp(2)
                    .subtract(amount.multiply(priceNet).roundHalfUp(2));
        }
        // saleType stays 0 unless the discounted form below is chosen.
        int saleType = 0;
        String command;
        // The discounted form is chosen only if printLineDiscount is set, the discount has a type,
        // its value is nonzero and the computed cardAmmount is nonzero. Otherwise the plain form
        // is sent, without a sale type or a discount field. For this form, RATE maps to 2 when
        // positive and 4 otherwise, and VALUE maps to 1 when positive and 3 otherwise. The
        // discount value itself is always sent as an absolute number.
        if (printLineDiscount && disc.getType() != DiscountType.NONE
                && !disc.getValue().isZero() && !cardAmmount.isZero()) {
            switch (disc.getType()) {
                case RATE:
                    if (disc.getValue().signum() > 0) {
                        saleType = 2;
                    } else {
                        saleType = 4;
                    }
                    break;
                case VALUE:
                    if (disc.getValue().signum() > 0) {
                        saleType = 1;
                    } else {
                        saleType = 3;
                    }
                    break;
            }
            // Return lines are sent with action 0 instead of the running nextSaleLineNumber counter.
            command = String.format("\033P%d;%d$l%s\r%s\r"
                    + "%c/%s/%s/%s/", //
                    retrn ? 0 : nextSaleLineNumber, saleType, itemName, //
                    amount.format("0.000"), //
                    getVatLetter(vatrate), //
                    priceNet.format("0.00"), //
                    cashAmount.format("0.00"), //
                    disc.getValue().signum() < 0 ? disc.getValue().negate()
                            .format("0.00") : disc.getValue()
                            .format("0.00"));
        } else {
            // The plain form carries quantity with three decimals, the VAT letter, the unit price
            // and the line value.
            command = String.format("\033P%d$l%s\r%s\r"
                    + "%c/%s/%s/", //
                    retrn ? 0 : nextSaleLineNumber, itemName, //
                    amount.format("0.000"), //
                    getVatLetter(vatrate), //
                    priceNet.format("0.00"), //
                    cashAmount.format("0.00"));
        }
        // The counter advances on every line, including returns, which send 0 in its place.
        ++nextSaleLineNumber;
        // The extra 4000 argument is passed to sendCommand here and in printLineCommand, unlike
        // the other commands in this class.
        sendCommand(appendChecksum(command), 4000);

        // receiptLineTotal and receiptDiscountTotal are running totals across the receipt. A return subtracts
        // from both and a sale adds to both, and printReceipt later relies on receiptLineTotal as
        // the net sum.
        Decimal previousTotal = receiptLineTotal;
        // With printLineDiscount off, this recomputes the same value as cashAmount. With it on, it
        // is the discounted value rather than the gross amount that was sent.
        Decimal discAmount = applyDiscount(amount, netPrice, disc,
                getDiscountMode());
        if (retrn) {
            receiptLineTotal = previousTotal.subtract(discAmount);
            receiptDiscountTotal = receiptDiscountTotal.subtract(cardAmmount);
        } else {
            receiptLineTotal = previousTotal.add2(discAmount);
            receiptDiscountTotal = receiptDiscountTotal.add2(cardAmmount);
        }
    }

    @Override
    public boolean isPackageFractionalQuantityAllowed() {
        // Returning false makes printRecPackage and stornoRecPackage check every package quantity
        // with scale2 before sending.
        return false;
    }

    public boolean supportsVoidLines() {
        return true;
    }

    @Override
    public void printPeriodicReport(CalendarDate dateBegin,
            CalendarDate dateEnd, ReportType mode) throws PrinterException {
        // Opens the port before reading the current timeout, which is raised to 300000 for the
        // report. The old timeout is restored both after success and before a PrinterException is
        // rethrown.
        openPort();
        int lastTimeout = context.getTimeout();
        // ReportType.FULL is sent as 0 and any other mode as 1, as the last parameter of "#o".
        int partial = mode == ReportType.FULL ? 0 : 1;
        try {
            context.setTimeout(300000);
            // Years are sent as their offset from 2000 via % 2000, followed by month and day, for
            // the begin date and then the end date.
            sendCommand(appendChecksum(String.format(
                    "\033P%d;%d;%d;%d;%d;%d;%d#o",
                    dateBegin.getYear() % 2000, dateBegin.getMonth(), //
                    dateBegin.getDayOfMonth(), //
                    dateEnd.getYear() % 2000, dateEnd.getMonth(), //
                    dateEnd.getDayOfMonth(), partial)));
            context.setTimeout(lastTimeout);
        } catch (PrinterException pe) {
            context.setTimeout(lastTimeout);
            throw pe;
        }
    }

    @Override
    public void printCopy(TransactionData tx, boolean finish)
            throws PaymentProcessException {
        throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
    }

    @Override
    public void printSummary(TransactionData tx, boolean finish)
            throws PaymentProcessException {
        throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
    }

    @Override
    public void printDailyReport(Payment2[] payments, Cashier cashier,
            String password) throws PrinterException {
        // Reads the date from getClock and sends it, in the same two-digit-year form, in a
        // "1;yy;mm;dd#r" command under a 30000 timeout. The timeout is restored on both paths.
        openPort();
        int lastTimeout = context.getTimeout();
        CalendarDate date = getClock();
        try {
            context.setTimeout(30000);
            sendCommand(appendChecksum(String.format("\033P1;%d;%d;%d#r",
                    date.getYear() % 2000, date.getMonth(),
                    date.getDayOfMonth())));
            context.setTimeout(lastTimeout);
        } catch (PrinterException pe) {
            context.setTimeout(lastTimeout);
            throw pe;
        }
        // After the report, syncClock(true) runs. A failure there is only logged as a warning and
        // does not fail the daily report.
        try {
            syncClock(true);
        } catch (PrinterException p) {
            logger.log(Level.WARNING,
                    MessageBundle.getInstance().getText("TFiscalPrinterInnovaProfit451.Nie_powiodla_sie_korekta_czasu_na_drukarce._")
                        + p.getMessage());
        }
    }

    @Override
    public void printCancellation(TransactionData tx, boolean finish)
            throws PaymentProcessException {
        throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
    }

    public boolean supportsSalesDiscount() {
        return true;
    }

    /**
     * Builds and sends one "$y" command that carries the header counts and flags, the footer,
     * payment names, package numbers and amounts, and then every value. It follows with the lines
     * under the logo and the "28;0$z" end. receiptLineTotal from printSaleLine and the two package
     * registers feed the totals.
     */
    @Override
    public PrintResult finishReceipt(Receipt receipt,
            Decimal receiptTotal, Discount disc, SaleItem[] payments,
            AdditionalInfo[] trailer) throws PrinterException {
        // The string accumulators below are filled by the loops over packages and payments and
        // stay empty when their source is empty.
        int discount = 0;
        int numPayments = 0;
        int line = 0;
        Decimal cardAmount = Amounts.fromInt(0);
        Decimal cashAmount = Amounts.fromInt(0);
        Decimal otherAmount = Amounts.fromInt(0);
        Decimal change = Amounts.fromInt(0);
        String paymentChanes = "";
        String paymentAmounts = "";
        String paymentString = "";
        String returnNumbers = "";
        String returnAmounts = "";
        String returnValues = "";
        String paymentTypes = "";
        String paymentNames = "";
        String paymentValues = "";
        String footer = "";
        checkTransaction(receipt);
        // A cancelled receipt sends nothing. It clears currentTransaction and returns an empty
        // report. The cast expects a FiscalSale.
        if (receipt != null && ((FiscalSale) receipt).cancelled) {
            currentTransaction = null;
            return PrinterFactory.createReport();
        }
        // The receipt's total and the driver's running totals are only logged here; the command
        // below is built from receiptLineTotal, not from receiptTotal.
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.###_TOTAL_przyslany_z_paragonu_")//
                + receiptTotal, 0);
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.###_TOTAL_obliczony_przez_sterownik_")// 
                + receiptLineTotal, 0);
        if (!pendingTotals.isEmpty()) {
            logFine("",MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.###_OPAK_ZWR._obliczone_przez_sterownik_")// 
                    + pendingTotals.total(), 0);
        }
        if (!pendingLines.isEmpty()) {
            logFine("", MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.###_OPAK_SPRZ._obliczone_przez_sterownik_")
                    + pendingLines.total(), 0);
        }
        // if receiptTotal is zero the receipt is closed without items
        if(receiptTotal.isZero())
          {
            finishReceiptWithoutItems();
            return PrinterFactory.createReport();
          }
        // Up to three non-empty address lines are encoded, fitted to 40 characters, ended with
        // "\r" and counted in line, which becomes the first header parameter.
        if (addressLines[0].length() != 0) {
            footer += StringUtils.fitToWidth(encodeText(
                    addressLines[0]), 40) + "\r";
            ++line;
        }
        if (addressLines[1].length() != 0) {
            footer += StringUtils.fitToWidth(encodeText(
                    addressLines[1]), 40) + "\r";
            ++line;
        }
        if (addressLines[2].length() != 0) {
            footer += StringUtils.fitToWidth(encodeText(
                    addressLines[2]), 40) + "\r";
            ++line;
        }
        // Receipt-level discount codes are 1 for a positive RATE and 2 otherwise, and 3 for a
        // positive VALUE and 4 otherwise. This numbering differs from saleType in printSaleLine. A
        // NONE discount with a nonzero value throws, and a NONE with zero leaves the code at 0.
        switch (disc.getType()) {
            case RATE:
                if (disc.getValue().signum() > 0) {
                    discount = 1;
                } else {
                    discount = 2;
                }
                break;
            case VALUE:
                if (disc.getValue().signum() > 0) {
                    discount = 3;
                } else {
                    discount = 4;
                }
                break;
            case NONE:
                if (!disc.getValue().isZero()) {
                    throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Niezdefiniowany_rodzaj_rabatu"),
                            createPrinterError(
                                    PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
                }
                break;
        }
        // For each sold package, this appends its number and amount as "\r"-ended lines and its
        // rounded price × amount value with "/". For example, 0.50 × 3 adds "1.50/".
        for (int i = 0; i < pendingLines.size(); ++i) {
            Decimal val = pendingLines.get(i).getPrice().multiply(
                    pendingLines.get(i).getAmount()).roundHalfUp(2);
            paymentChanes += new Integer(pendingLines.get(i).getName())
                    + "\r";
            paymentAmounts += pendingLines.get(i).getAmount().format(
                    "0.00")
                    + "\r";
            paymentString += val.format("0.00") + "/";
        }
        // This repeats the sold-package loop for returned packages, building the separate return
        // strings that fill their own places in the command.
        for (int i = 0; i < pendingTotals.size(); ++i) {
            Decimal val = pendingTotals.get(i).getPrice().multiply(
                    pendingTotals.get(i).getAmount()).roundHalfUp(2);
            returnNumbers += new Integer(pendingTotals.get(i).getName())
                    + "\r";
            returnAmounts += pendingTotals.get(i).getAmount().format(
                    "0.00")
                    + "\r";
            returnValues += val.format("0.00") + "/";
        }
        // tylko pierwsza pozycja platnosci jest przekazywana do drukarki
        for (int si = 0, sm = payments.length; si < sm; ++si) {
            SaleItem item = payments[si];
            if (item.isDefaultCurrency()) {
                if (!item.getTotal().isZero()) {
                    cardAmount = item.getTotal();
                }
                if (!item.getCard().isZero()) {
                    NamedAmount tenders[] = item.getCards();
                    for (NamedAmount tender : tenders) {
                        numPayments++;
                        paymentTypes += "1;";
                        String pname = tender.getName().toLowerCase();
                        // Card tender names are lowercased and a leading "karta " is dropped
                        // before fitting to 16 characters, so "Karta Visa" is sent as "visa".
                        if (pname.startsWith("karta ")) {
                            pname = pname.replaceFirst("karta ", "");
                        }
                        pname = StringUtils.fitToWidth(encodeText(pname), 16);
                        paymentNames += String.format("%s\r", pname);

                        paymentValues += tender.getValue().format("0.00")
                                + "/";
                    }
                }
                if (!item.getCheck().isZero()) {
                    numPayments++;
                    paymentTypes += "2;";
                    paymentNames += StringUtils.fitToWidth(encodeText(item
                            .getCheckNumber()), 16) + "\r";

                    paymentValues += item.getCheck().format("0.00")
                            + "/";
                }
                if (!item.getCoupon().isZero()) {
                    NamedAmount bons[] = item.getCoupons();
                    for (NamedAmount bon : bons) {
                        numPayments++;
                        paymentTypes += "3;";
                        String gname = bon.getName().toLowerCase();
                        // Coupon names get the same treatment with a leading "bon ".
                        if (gname.startsWith("bon ")) {
                            gname = gname.replaceFirst("bon ", "");
                        }
                        gname = StringUtils.fitToWidth(encodeText(gname), 16);

                        paymentNames += String.format("%s\r", gname);
                        paymentValues += bon.getValue().format("0.00")
                                + "/";
                    }
                }
                if (!item.getMoneyTransfer().isZero()) {
                    numPayments++;
                    paymentTypes += "4;";

                    paymentNames += MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.przelew");

                    paymentValues += item.getMoneyTransfer().format(
                            "0.00")
                            + "/";
                }
                if (!item.getResidual().isZero()) {
                    numPayments++;
                    paymentTypes += "4;";
                    // The residual tender is sent with an empty name line.
                    paymentNames += "\r";
                    paymentValues += item.getResidual().format("0.00")
                            + "/";
                }
                if (!item.getCredit().isZero()) {
                    numPayments++;
                    paymentTypes += "5;";
                    paymentNames += StringUtils.fitToWidth(encodeText(item
                            .getCreditCardCode()), 16) + "\r";

                    paymentValues += item.getCredit().format("0.00")
                            + "/";
                }
                change = item.getChange();
                break;
            }
        }
        // Every non-default-currency item with nonzero cash adds a "4;" tender named amount,
        // currency code, "x" and rate, such as "10EURx4.5". Its value is the item's total.
        for (SaleItem item : payments) {
          if(!item.isDefaultCurrency()&&!item.getCashInCurrency().isZero()){
            numPayments++;
            paymentTypes += "4;";
            paymentNames += StringUtils.fitToWidth(String.format("%s%sx%s", item.getCashInCurrency().format("#.##"),
                             item.getCurrencyCode(), item.getCurrencyRate().format("#.####")) , 16) + "\r";
            paymentValues += item.getTotal().format("0.00")+ "/";
          } 
        }
        
        // roundTarget is the line total plus sold deposits minus returned deposits. A negative
        // result sets the fourth header flag to 1, and its absolute value is sent. For example,
        // 10.00 + 1.50 − 12.00 = −0.50 gives flag 1 and "0.50".
        Decimal cashNet = Amounts.copyOf(receiptLineTotal);
        Decimal roundTarget = cashNet.add2(pendingLines.total())
                .subtract(pendingTotals.total());
        String cashierName;

        // When printNipOnCashier is set and formatNipLine gives a non-null 17-wide line from the
        // trailer, that line replaces the cashier name. Otherwise the cashier's name is encoded
        // and fitted to 17 characters.
        if (printNipOnCashier && formatNipLine(trailer, 17, true) != null) {
            cashierName = formatNipLine(trailer, 17, true);
        } else {
            cashierName = StringUtils.fitToWidth(encodeText(getCashierName(receiptCashier)), 17);
        }
        // Header fields are sent in this order: address line count, two zeros, the negative-total
        // flag, discount code, sold and returned package counts, a 1, payment count, a change flag
        // that is 1 when change is nonzero, another 1, then the payment type codes before "0$y".
        // The text parts and the "/"-separated values follow in the order of the arguments below,
        // so any new field must keep both lists aligned.
        sendReceiptCommand(String.format("\033P%d;%d;%d;" + //
                "%d;%d;%d;%d;%d;" + //
                "%d;%d;%d;" + //
                "%s0$y%s\r%s\r" + //
                "%s" + //
                "%s" + //
                "%s" + //
                "%s" + //
                "%s" + //
                "%s" + //
                "%s" + //
                "%s" + //
                "%s" + //
                "/%s/%s/%s/" + //
                "%s%s/" + //
                "%s%s",
                line, //
                0, 0, //
                (roundTarget.signum() == -1 ? 1 : 0), //
                discount, pendingLines.size(), //
                pendingTotals.size(), 1, //
                numPayments, (change.isZero() ? 0 : 1), //
                1, //
                paymentTypes, //
                StringUtils.fitToWidth(receiptEcrNumber, 8), //
                cashierName, //
                ((FiscalSale) receipt).number + "\r", //
                footer, //
                paymentNames, //
                paymentChanes, //
                paymentAmounts, //
                returnNumbers, //
                returnAmounts, //
                "", //
                cashNet.format("0.00"), //
                roundTarget.abs().format("0.00"), //
                disc.getValue().abs().format("0.00"), //
                cardAmount.format("0.00"),
                paymentValues, //
                change.format("0.00"),
                paymentString, //
                returnValues));
        // Transaction-number entries are removed before the trailer is sent, because
        // sendTransactionLines handles only points, points total and customer card.
        sendTransactionLines(stripTransactionNumber(trailer));
        finishReceipt();
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.###_Zakonczono_poprawnie"), 0);
        // currentTransaction is cleared only after all three commands succeed; an exception from
        // any send leaves it set.
        currentTransaction = null;
        return PrinterFactory.createReport();
    }

    /**
     * A positive quantity is a sale going to pendingLines with command 6, and any other quantity
     * is a return going to pendingTotals with command 10. The entry gets the next packageNumber
     * number.
     */
    @Override
    public void printRecPackage(Receipt receipt, String name,
            Decimal quantity, Decimal price, Discount discount)
            throws PrinterException {

        // A cancelled receipt returns without calling checkTransaction or using a package number.
        if (receipt != null && ((FiscalSale) receipt).cancelled) {
            return;
        }
        checkTransaction(receipt);
        // The price is rounded to 2 places before it is stored, so the later compareTo2 matches in
        // findRateIndex see the same value stornoRecPackage rounds.
        price = price.roundHalfUp(2);
        ItemRegister reg;
        int command;
        if (!isPackageFractionalQuantityAllowed()) {
            if (quantity.scale2() < 0) {
                throw new PrinterException(
                        MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa"),
                        createPrinterError(
                        PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
            }
        }
        // packageNumber is post-incremented, so each accepted package, whether a sale or a return,
        // takes a number that is never reused within the counter's run.
        String number = new Integer(packageNumber++).toString();
        if (quantity.signum() > 0) {
            reg = pendingLines;
            command = 6;
        } else {
            reg = pendingTotals;
            command = 10;
        }
        // The register keeps the absolute quantity, so a return of −2 is stored and sent as 2
        // under command 10.
        reg.addSimple(number, quantity.abs(), price);
        printLineCommand(command, quantity.abs(), price, new Integer(
                number));
    }

    /**
     * Closes a receipt with a zero total through a "$e" command that carries an operator number
     * and two zero amounts, then clears currentTransaction.
     */
    protected void finishReceiptWithoutItems() throws PrinterException {
        int operator;
        Receipt receipt = currentTransaction;
        if (receipt != null && ((FiscalSale) receipt).cancelled) {
            return;
        }
        try {
            // The operator number comes from receiptEcrNumber, is capped at 99 and becomes 0 if
            // parsing fails. It is sent with three digits, so "123" goes out as "099" and "A1" as
            // "000".
            operator = new Integer(receiptEcrNumber);
            if (operator > 99) {
                operator = 99;
            }
        } catch (Exception e) {
            operator = 0;
        }
        Decimal zero = Amounts.ZERO;
        String end = "\033P1;0;0;0$e%03d\r"
                + "%s/%s/";
        sendCommand(appendChecksum(String.format(end, operator, zero.format("0.00"), //
                zero.format("0.00"))));
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.###_Zakonczono_poprawnie"), 0);
        currentTransaction = null;
    }

    @Override
    public void printLastTransaction(TransactionData tx, boolean finish)
            throws PaymentProcessException {
        throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
    }

    @Override
    public void printZReport(TransactionData tx,
            boolean finish) throws PaymentProcessException {
        throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
    }

    public boolean supportsDiscounts() {
        return true;
    }

    /**
     * Sends a package command: the value (price × quantity rounded to 2 places) and line number,
     * then the quantity on its own line. For example, 0.50 × 4 on package 3 with command 6 gives
     * "\033P6;1$d2.00/3\r4.00\r". Commands 6 and 10 come from printRecPackage, and 7 and 11 from
     * stornoRecPackage.
     */
    protected void printLineCommand(int command, Decimal quantity,
            Decimal price, int lineNumber)
            throws PrinterException {
        Decimal value = price.multiply(quantity).roundHalfUp(2);
        String command1 = "\033P%d;1$d%s/%d\r"
                + "%s\r";
        sendCommand(appendChecksum(String.format(command1, command, //
                value.format("0.00"), lineNumber, quantity.format("0.00"))),
                4000);
    }

    public boolean supportsCopies() {
        return true;
    }

    @Override
    public void printCashStatus(CashStatusReport report)
            throws PrinterException {
        // All four amounts start at zero. The loop overwrites them for every default-currency item
        // without breaking, so the last such item in the array is the one sent.
        Decimal cashAmount = Amounts.ZERO;
        Decimal cardAmount = cashAmount;
        Decimal bonAmount = cashAmount;
        Decimal otherAmount = cashAmount;
        SaleItem payments[] = report.getPaymentInfo();
        String format = "yy-MM-dd HH:mm";
        String startTime = report.getShiftBeginTime().format(format);
        String endTime = report.getShiftEndTime().format(format);
        for (SaleItem item : payments) {
            if (item.isDefaultCurrency()) {
                cashAmount = item.getCard().add2(item.getCredit());
                cardAmount = item.getCash();
                bonAmount = item.getCoupon();
                otherAmount = item.getResidual();
            }
        }
        // A negative total cash is sent as 0.00 in the final amount field.
        Decimal change = report.getTotalCash().signum() == -1 ? Amounts.ZERO
                : report.getTotalCash();
        String operatorName = StringUtils.fitToWidth(encodeText(getCashierName(report.getOperator())), 32);

        // The three header flags are 1 when card plus credit is nonzero, 1 when cash is nonzero,
        // and the count of nonzero coupon and residual amounts (0 to 2). Times are formatted
        // "yy-MM-dd HH:mm", and the operator name is fitted to 32 characters. Literal "0.00"
        // groups fill the amount slots not used here.
        sendCommand(appendChecksum(String.format("\033P%d;%d;%d#f" + //
                "%s\r%s\r" + //
                "%s\r" + //
                "%s\r" + //
                "%s\r" + //
                "%s\r" + //
                "%s\r" + //
                "%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/" + //
                "%s\r" + //
                "%s\r" + //
                "%s\r", (cashAmount.isZero() ? 0 : 1), (cardAmount.isZero() ? 0
                : 1), ((bonAmount.isZero() ? 0 : 1) + (otherAmount.isZero() ? 0
                : 1)), MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.kasjera"), //
                operatorName, //
                "\r\r\r" + "\r\r\r" + "\r", //
                "\r" + "\r\r", //
                MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.INNA"), startTime,
                endTime, //
                report.getTotalSale().format("0.00"), //
                report.getTotalDepositReturned().format("0.00"), //
                cashAmount.format("0.00"), //
                "0.00/0.00/0.00/0.00/0.00/0.00/0.00", //
                cardAmount.format("0.00"), //
                "0.00/0.00/0.00", //
                bonAmount.format("0.00"), otherAmount.format("0.00"),
                "0.00/0.00", //
                report.getTotalIncome().format("0.00"), report.getTotalOutcome().format(
                "0.00"), report.getTotalCashIn().format("0.00"), report
                .getTotalCashOut().format("0.00"), //
                change.format("0.00"), report.getTotalReceiptCount(), //
                report.getTotalCanceledReceiptCount(), //
                report.getTotalStornoCount())));
    }

    @Override
    public DiscountMode getDiscountMode() {
        // printSaleLine passes this mode to applyDiscount for every line.
        return DiscountMode.DISCOUNT_IN_VALUE_2;
    }

    /**
     * Reverses one package entry. A positive quantity reverses a sold package from pendingLines
     * with command 7, and any other quantity reverses a returned one from pendingTotals with
     * command 11. The number comes from findRateIndex, which matches the absolute quantity and
     * rounded price and falls back to 1. vatrate holds that number and is used both as the
     * register name and as the line number sent.
     */
    @Override
    public void stornoRecPackage(Receipt receipt, String name,
            Decimal quantity, Decimal price) throws PrinterException {
        if (receipt != null && ((FiscalSale) receipt).cancelled) {
            return;
        }
        checkTransaction(receipt);
        price = price.roundHalfUp(2);
        ItemRegister reg;
        int command, vatrate = 0;
        if (!isPackageFractionalQuantityAllowed()) {
            if (quantity.scale2() < 0) {
                throw new PrinterException(
                        MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa"),
                        createPrinterError(
                        PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
            }
        }
        String number;
        if (quantity.signum() > 0) {
            command = 7;
            vatrate = findRateIndex(quantity.abs(), price, pendingLines);
            number = new Integer(vatrate).toString();
            reg = pendingLines;
        } else {
            command = 11;
            vatrate = findRateIndex(quantity.abs(), price, pendingTotals);
            number = new Integer(vatrate).toString();
            reg = pendingTotals;
        }
        // The register entry is subtracted before the command is sent, so a send failure leaves
        // the register already reduced.
        reg.subtract(number, quantity.abs(), price);
        printLineCommand(command, quantity.abs(), price, vatrate);
    }

}

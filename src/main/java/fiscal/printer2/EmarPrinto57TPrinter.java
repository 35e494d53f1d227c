/*
 * Drives a fiscal receipt printer by adding its own status parsing, sale-line and receipt-closing
 * commands, error texts and card-payment slips to the protocol inherited from DuoPro310Printer.
 * Commands are escape-framed strings built with String.format, closed by appendChecksum and sent
 * through sendCommand or sendFrame. initialize reads the status answer into the shared
 * PrinterStatus, and taxGroupLetter later uses its VAT rates to pick the group letter that every
 * sale line carries. printFiscalLine adds to receiptLineTotal and receiptDiscountTotal, which
 * finishReceipt and buildAdditionalLines then read to build the closing command. Card slips go out
 * on form 22 as numbered lines, or as plain text when the slip has both a nonzero tip and a
 * nonzero amount.
 */
package fiscal.printer2;

import app.report.PrefStore;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import app.tlv.PaymentTerminal.TransactionData;
import comm.CommPort;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Shares protected state with the base class between calls: printFiscalLine updates
 * receiptLineTotal, receiptDiscountTotal and nextSaleLineNumber, and finishReceipt reads these
 * together with pendingLines and pendingTotals, then clears currentTransaction.
 */
class EmarPrinto57TPrinter extends DuoPro310Printer {

    public EmarPrinto57TPrinter(PrefStore numberStore, PrefStore newLineStore, AppLogger logger, CommPort commPort) {
        super(numberStore, newLineStore, logger, commPort);
    }

    /** The printer's status answer ("#s"): its counters, VAT rates (100 tax free, 101 unused) and totals. */
    private static class PrinterStatus {
        /**
         * Filled by readStatus from the leading tokens of the answer, before the VAT rates begin
         * at token 9.
         */
        int statusValue0, statusValue1, statusValue2, statusValue3, statusValue4, statusValue5, statusValue6,
                statusValue7, statusValue8;
        /**
         * Slot i becomes tax group letter 'A' + i in taxGroupLetter. reset puts 101 in every slot,
         * so a slot that a short answer leaves unfilled matches no real rate. readStatus always
         * forces slot 6 to 100.
         */
        final Decimal[] vatRates = new Decimal[7];
        int valueAfterRates;
        /**
         * readStatus fills the first ptuCount + 1 entries, read from the tokens that follow
         * valueAfterRates.
         */
        final Decimal[] rateAmounts = new Decimal[8];
        Decimal secondLastAmount;
        String lastField;

        PrinterStatus() {
            reset();
        }

        /**
         * Called before each parse, so values from an earlier, longer answer can't survive into a
         * shorter one.
         */
        void reset() {
            statusValue0 = statusValue1 = statusValue2 = statusValue3 = statusValue4 = statusValue5 = statusValue6 =
                    statusValue7 = statusValue8 = 0;
            for (int i = 0; i < vatRates.length; i++)
                vatRates[i] = Amounts.fromInt(101);
            for (int i = 0; i < rateAmounts.length; i++)
                rateAmounts[i] = Amounts.ZERO;
            valueAfterRates = 0;
            secondLastAmount = Amounts.ZERO;
            lastField = "";
        }
    }

    /** Last status read from the printer (readStatus). */
    private final PrinterStatus status = new PrinterStatus();

    /** One answer line of the printer, from P on (without ESC, checksum and terminator). */
    private String readLine() throws PrinterException {
        // The "P" is put back in front so that the first token starts with "P1#X", the prefix
        // readStatus strips before parsing the number.
        return "P" + readResponse();
    }

    /*
     * Card-slip and cash forms: numbered non-fiscal forms of the printer, through the base's
     * printout lines ("$w"): the form number is the header, the form's line number the mode, the
     * parameters the text (each closed with CR, as the caller gives it).
     */

    /** Line `line` of the form with its parameters. */
    private void sendCommandArgs(int form, int line, String[] params) throws PrinterException {
        // Each parameter ends with CR and a null parameter becomes an empty one. An empty array
        // therefore sends empty text, which prints the form line with no parameters, as the slip
        // methods do for their fixed lines.
        StringBuilder text = new StringBuilder();
        for (String param : params)
            text.append(param == null ? "" : param).append('\r');
        sendRawLine(form, line, text.toString());
    }

    /** Line `line` of the form with one parameter. */
    private void sendNumbered(int form, int line, String param) throws PrinterException {
        sendCommandArgs(form, line, new String[]{param});
    }

    /** A divider line across the form. */
    private void sendSeparator(int form) throws PrinterException {
        sendRawLine(form, 0, StringUtils.padRight("", getLineWidth(), '-'));
    }

    /** Logs the report's cashier on before the shift report unless already logged on. */
    private void printReportHeader(CashStatusReport rpt, boolean loggedOn) throws PrinterException {
        // printCashStatus passes false, so on that path the report's operator is always logged on
        // before "#f".
        if (!loggedOn)
            operatorLogOn(rpt.getOperator(), rpt.getECRNumber());
    }

    /** The shift report "#f": cashier, register, income, outcome and cash. */
    private void printReportFooter(CashStatusReport rpt) throws PrinterException {
        // The cashier name is encoded, then fitted to 32 characters, and is followed by the
        // register number and the three totals, each formatted with two decimals and separated by
        // '/'. The whole string gets its checksum before it is sent.
        sendCommand(appendChecksum(String.format("\u001bP0;0;0#f%s\r%s\r%s/%s/%s/",
                StringUtils.fit(encodeText(getCashierName(rpt.getOperator())), 32), rpt.getECRNumber(),
                rpt.getTotalIncome().format("0.00"), rpt.getTotalOutcome().format("0.00"), rpt.getTotalCash().format("0.00"))));
    }

    /*
     * A currency-conversion (DCC) slip: the tip field holds the amount in the card's currency
     * (its code in the AID field), which the printer's forms have no line for, so the slip goes
     * out as plain text.
     */
    private void printPlainSlip(TransactionData slip, boolean d, String title) throws PaymentProcessException {
        // Lines go out in a fixed order: title, merchant, terminal, card, the amount in PLN, then
        // the tip amount labelled with the AID field.
        List<String> lines = new ArrayList<>();
        lines.add(title);
        lines.add(slip.getMerchantName());
        lines.add(slip.getMerchantAddress());
        lines.add("TID: " + slip.getTerminalId());
        lines.add(slip.getCardName() + " " + slip.getCardNumberMasked());
        lines.add(slip.getAmount().format("0.00") + " PLN");
        lines.add(slip.getTip().format("0.00") + " " + slip.getAid());
        // The authorization code and signature are added only when non-null and non-empty.
        if (slip.getAuthorizationCode() != null && slip.getAuthorizationCode().length() > 0)
            lines.add("Kod aut.: " + slip.getAuthorizationCode());
        if (slip.getSignature() != null && slip.getSignature().length() > 0)
            lines.addAll(Arrays.asList(StringUtils.wrapWords(slip.getSignature().replace("\\n", "\n"), getLineWidth())));
        // A set d adds the "KOPIA" line at the end.
        if (d)
            lines.add("KOPIA");
        List<String> encoded = new ArrayList<>();
        // A null line (for example a missing merchant name) prints as an empty line instead of
        // reaching encodeText. Every line is encoded before printing.
        for (String line : lines)
            encoded.add(encodeText(line == null ? "" : line));
        try {
            printPlainText(encoded.toArray(new String[encoded.size()]), null);
        } catch (PrinterException ex) {
            throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Blad_podczas_wydruku_potwierdzenia"), ex);
        }
    }

    /**
     * The four plain-slip wrappers differ only in the title line they pass on.
     */
    private void printPlainTransaction(TransactionData slip, boolean d) throws PaymentProcessException {
        printPlainSlip(slip, d, "TRANSAKCJA");
    }

    private void printPlainCancel(TransactionData slip, boolean d) throws PaymentProcessException {
        printPlainSlip(slip, d, "ANULOWANIE");
    }

    private void printPlainSummary(TransactionData slip, boolean d) throws PaymentProcessException {
        printPlainSlip(slip, d, "POTWIERDZENIE");
    }

    private void printPlainRefund(TransactionData slip, boolean d) throws PaymentProcessException {
        printPlainSlip(slip, d, "ZWROT");
    }

    /**
     * Maps the printer's numeric error codes to localized messages.
     */
    @Override
    protected BasePrinter2.ErrorDescriptor getErrorInfo(int code) {
        boolean valid = true;
        String msg;
        switch (code) {
            case 0x52:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Rozkaz_$n_nie_moze_byc_przyjety_w_tym_stanie_drukarki");
                break;
            case 0x53:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Blad_parametru_przyslanego_w_sekwencji_$z");
                break;
            case 0xFF:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Rozkaz_nierozpoznany");
                break;

            case 0x5A:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Jest_drukowany_wydruk_rozliczaia_kaucji._Mozna_wyslac_tylko_pozycje_kaucji");
                break;
            case 0x5B:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Blad_zwiazany_z_obsluga_form_platnosci_(prawdopoodbnie_zbyt_duzo_form_platnosci)");
                break;
            case 0x5C:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Nastapilo_przepelnienie_bazy_towarowej");
                break;
            case 0x5D:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Nie_mozna_anulowac_danej_formy_platnosci");
                break;

            case 0x7F:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Aby_wydrukowac_ten_wydruk,_nalezy_wyslac_w_sekwencji_sterujacej_numer_paragonu,_z_ktorym_ten_wydruk_jest_powiazany");
                break;
            case 0x80:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Ten_kod_autoryzacyjny_byl_juz_wykorzystany._Dany_kod_moze_byc_uzyty_tylko_raz");
                break;
            case 0x81:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Korekta_zegara_nie_wiecej,_niz_o_70_minut");
                break;
            case 0x82:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Przekroczono_maksymalna_ilosc_zerowan_pamieci_RAM");
                break;
            case 0x83:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Przy_programowaniu_stawek,_nowe_stawki_sa_identyczne_z_juz_zapisanymi_w_drukarce");
                break;
            case 0x84:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Przekroczono_liczbe_pozycji_paragonu_dla_trybu_off-line");
                break;
            case 0x85:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Proba_wydryku_raportu_miesiecznego_za_miesiac,_ktory_nie_zostal_jeszcze_zakonczony");
                break;
            case 0x86:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Niezaprogramowane_stawki_PTU");
                break;
            case 0x87:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Bledny_format_daty_(np._30_luty)");
                break;
            case 0x88:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Korekta_zegara_jest_mozliwa_tylko_po_raporcie_dobowym");
                break;
            case 0x89:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Bledny_kod_autoryzacyjny");
                break;
            case 0x8A:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Przekroczono_ilosc_prob_zapisu_kodu_autoryzacyjnego._Po_raporcie_dobowym_mozliwe_sa_tylko_3_proby");
                break;
            case 0x8B:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Drukarka_byla_odblokowana_kodem_autoryzacyjnym._Nie_mozna_po_raz_drugi_jej_zablokowac");
                break;
            case 0x8C:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Operacja_niedozwolona_w_czasie_trwania_transakcji.");
                break;
            case 0x8D:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Niedozwolona_zmiana_stawki_PTU_dla_danej_nazwy_towaru._Wystapilo_zmniejszenie_stawki_a_nastepnie_jej_zwiekszenie.");
                break;
            case 0x8E:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Zapelniony_rejestr_stawek_PTU_(zapisano_30_zmian_stawek).");
                break;
            case 0x8F:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Bledny_NIP_lub_numer_unikatowy.");
                break;
            case 0x90:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Proba_zaprogramowania_NIP_lub_numeru_unikatowego_w_przypadku,_gdy_byl_juz_zaprogramowany.");
                break;
            case 0x91:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Wykonanie_operacji_niemozliwe_z_powodu_nie_zaprogramowania_numeru_unikatowego.");
                break;
            case 0x92:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Wykonanie_operacji_niemozliwe_z_powodu_niezaprogramowania_numeru_NIP.");
                break;
            case 0x93:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Wykonanie_operacji_niemozliwe_z_powodu_niezaprogramowania_naglowka_firmowego_(nazwy_i_adresu_podatnika).");
                break;
            case 0x94:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Wykonanie_operacji_niemozliwe_-_drukarka_jest_w_trybie_serwisowym.");
                break;
            case 0x95:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Wykonanie_operacji_niemozliwe_-_pamiec_fiskalna_znajduje_sie_w_stanie_tylko_do_odczytu.");
                break;
            case 0x96:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Wystapil_blad_pamieci_flash.");
                break;
            case 0x97:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Wystapil_blad_pamieci_EEPROM");
                break;
            case 0x98:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Blad_bazy_towarowej.");
                break;
            case 0x99:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Baza_towarowa_zostala_skasowana._Aby_kontynuowac_prace,_nalezy_wykonac_raport_fiskalny_dobowy.");
                break;
            case 0x9A:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Wystapilo_zerowanie_pamieci_RAM._Aby_kontynuowac_prace,_nalezy_wykonac_raport_fiskalny_dobowy.");
                break;
            case 0x9B:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Nastapila_zmiana_daty,_a_nie_wykonano_raportu_fiskalnego_dobowego_-_nalezy_wykonac_raport_dobowy.");
                break;
            case 0x9C:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Totalizer_jest_zapelniony_-_nalezy_wykonac_raport_dobowy");
                break;
            case 0x9D:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Bledny_klucz_pamieci_fiskalnej");
                break;
            case 0x9E:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Bledny_parametr_klucz");
                break;
            case 0x9F:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Wykonanie_operacji_wymaga_wlaczenia_trybu_serwisowego");
                break;
            case 0xA0:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Brak_wyswietlacza_klienta");
                break;
            case 0xA1:
                msg = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Aktualnie_w_drukarce_zapisany_jest_poprawny_klucz_i_nie_mozna_go_zmienic");
                break;

            // Any code not listed gets an empty message and valid false, so isKnownError on the
            // result reports false.
            default:
                msg = "";
                valid = false;
        }
        return new StatusResult(msg, valid);
    }

    @Override
    public void printTransactionReceipt(PaymentTerminal.TransactionData slip, boolean d) throws PaymentProcessException {
        // The plain-text path is taken only when both tip and amount are non-null and nonzero. For
        // example, amount 100.00 with tip 23.50 prints as text, while tip 0 uses form 22.
        if (slip.getTip() != null && !slip.getTip().isZero() && slip.getAmount() != null && !slip.getAmount() .isZero()) {
            printPlainTransaction(slip, d);
            return;
        }
        try {
            setTextStyle(22, 4);
            printReceiptHeader(22, slip);
            sendCommandArgs(22, 23, new String[0]);
            sendSeparator(22);
            if (d) {
                sendCommandArgs(22, 30, new String[0]);
            } else {
                sendCommandArgs(22, 29, new String[0]);
            }
            // Each form-22 slip ends here. An exception from any step skips endDocument and is
            // rethrown as a PaymentProcessException.
            endDocument(22);
        } catch (PrinterException ex) {
            throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Blad_podczas_wydruku_potwierdzenia"), ex);
        }
    }

    @Override
    protected void printFiscalLine(Receipt currentReceipt, String itemName, String costTxt, VatRate x, Decimal tax, Decimal subTotal, Discount discountValueAmount, boolean isRefund, boolean isNegative) throws PrinterException {
        // subTotalLine is the unit value printed on the line. It changes only in the
        // non-printLineDiscount branch, when a discount is present.
        Decimal subTotalLine = subTotal;
        checkTransaction(currentReceipt);
        String txt;
        Decimal discountValueLine;
        Decimal subTotalAfter;

        // Both branches leave discountValueLine as the line value that is sent and subTotalAfter
        // as the discount amount. Here the gross value tax × subTotal is printed, and the discount
        // is gross minus applyDiscount's result.
        if (printLineDiscount) {
            discountValueLine = tax.multiply(subTotal).roundHalfUp(2);
            subTotalAfter = tax.multiply(subTotal).roundHalfUp(2).subtract(applyDiscount(tax, subTotal, discountValueAmount, getDiscountMode()));
        } else {
            // Here the discounted value is printed instead. Example: tax 2.000, subTotal 10.00,
            // and applyDiscount giving 18.00 produce subTotalLine 18.00 / 2.000 = 9.00 and
            // subTotalAfter 20.00 − 18.00 = 2.00.
            discountValueLine = applyDiscount(tax, subTotal, discountValueAmount, getDiscountMode());
            if (discountValueAmount.getType() != DiscountType.NONE && !discountValueAmount.getValue().isZero()) {
                subTotalLine = discountValueLine.divideHalfUp(tax, 2);
            }
            subTotalAfter = tax.multiply(subTotal).roundHalfUp(2).subtract(tax.multiply(subTotalLine).roundHalfUp(2));
        }

        txt = buildAmountLine(itemName, x, "", 1, 40, ' ');

        String transactionCommand = null;
        // A discounted line goes out with its own parameters only when printLineDiscount is on,
        // the discount has a type and a nonzero value, and the computed discount amount is
        // nonzero. All other cases use the short form below.
        if (printLineDiscount && discountValueAmount.getType() != DiscountType.NONE && !discountValueAmount.getValue().isZero() && !subTotalAfter.isZero()) {
            int calcType = 0;
            boolean addName = false;
            // calcType is 1 or 3 for a positive or negative VALUE discount, and 2 or 4 for a
            // positive or negative RATE discount. For NONE it stays 0, although that type never
            // reaches this switch.
            switch (discountValueAmount.getType()) {
                case RATE:
                    calcType = discountValueAmount.getValue().signum() > 0 ? 2 : 4;
                    break;
                case VALUE:
                    calcType = discountValueAmount.getValue().signum() > 0 ? 1 : 3;
                    break;
            }
            // The discount name is cut to 20 characters. Flag 16 in the third header field tells
            // the printer a name follows.
            String name2 = StringUtils.truncate(discountValueAmount.getName(), 20);
            addName = !name2.isEmpty();
            // Field order: action, calcType and flag; then item text, a three-decimal quantity
            // factor, the tax group letter, unit value and line value. The discount value is
            // always sent as a positive number, with its sign carried by calcType.
            transactionCommand = String.format("\u001BP%d;%d;%d$l%s\r%s\r%c/%s/%s/%s/%s\r",
                    isRefund ? 0 : nextSaleLineNumber, calcType, addName ? 16 : 0, txt, tax.format("0.000"), taxGroupLetter(x), subTotalLine.format("0.00"),
                    discountValueLine.format("0.00"), (discountValueAmount.getValue().signum() < 0 ? discountValueAmount.getValue().negate() : discountValueAmount.getValue()).format("0.00"), encodeText(name2));
        } else {
            // Refunds always go out with action 0. Otherwise the running nextSaleLineNumber counter is
            // used, and it goes up after every line, refunds included.
            transactionCommand = String.format("\u001BP%d$l%s\r%s\r%c/%s/%s/", isRefund ? 0 : nextSaleLineNumber, txt, tax.format("0.000"),
                    taxGroupLetter(x), subTotalLine.format("0.00"), discountValueLine.format("0.00"));
        }

        nextSaleLineNumber++;
        sendCommand(appendChecksum(transactionCommand), 4000);
        // The running totals always add applyDiscount's result, whichever branch chose the printed
        // value. A refund subtracts both the line value and the discount amount.
        // receiptDiscountTotal later becomes the "^W" line in buildAdditionalLines.
        Decimal discountValueLine2 = applyDiscount(tax, subTotal, discountValueAmount, getDiscountMode());
        Decimal old = this.receiptLineTotal;
        if (isRefund) {
            this.receiptLineTotal = old.subtract(discountValueLine2);
            this.receiptDiscountTotal = this.receiptDiscountTotal.subtract(subTotalAfter);
        } else {
            this.receiptLineTotal = old.add2(discountValueLine2);
            this.receiptDiscountTotal = this.receiptDiscountTotal.add2(subTotalAfter);
        }
    }

    @Override
    public boolean hasLineDiscount() {
        return false;
    }

    @Override
    public boolean supportsCustomText() {
        return true;
    }

    protected void printReceiptHeader(int screen, TransactionData slip) throws PrinterException {
        // The reference number is encoded and then cut to 7 characters.
        sendCommandArgs(screen, 0, new String[]{Integer.valueOf(slip.getRetryCount()).toString(), StringUtils.truncate(encodeText(slip.getReferenceNumber()), 7)});
        sendNumbered(screen, 1, Integer.valueOf(slip.getSequenceNumber()).toString());
        sendNumbered(screen, 2, Integer.valueOf(slip.getTimeoutSeconds()).toString());
        sendCommandArgs(screen, 4, new String[]{slip.getCardName(), slip.getCardholderName()});
        sendSeparator(screen);

        sendNumbered(screen, 8, slip.getPaymentScheme());
        // Keeps the last two digits of the year. Calendar.MONTH counts from 0, so adding 1 turns
        // MONTH 0 into "01".
        String year = String.format("%02d", slip.getDateTime().get(Calendar.YEAR) % 100);
        String month = String.format("%02d", slip.getDateTime().get(Calendar.MONTH) + 1);
        // A year ending in 00 masks both month and year as "**".
        if (year.equals("00")) {
            year = month = "**";
        }
        sendCommandArgs(screen, 9, new String[]{slip.getCardExpiry() + "(" + slip.getTerminalId() + ")", month, year});
        sendSeparator(screen);
        // The integer from getReceiptCopies is divided by 100 with two decimals, so 12345 prints
        // as 123.45 PLN.
        Decimal amount = Amounts.fromInt(slip.getReceiptCopies()).divideHalfUp(Amounts.fromInt(100), 2);
        sendNumbered(screen, slip.getLanguage().equals("R") ? 11 : 10, amount.format("0.00") + " PLN");
        if (!slip.getDccAmount().isZero()) {
            sendNumbered(screen, 12, slip.getDccAmount().format("0.00") + " PLN");
        }
        if (slip.getIssuer() != null && slip.getIssuer().length() > 0) {
            sendNumbered(screen, 14, "Kod ref.: " + slip.getIssuer());
        }
        if (slip.getOperator().length() > 0) {
            sendNumbered(screen, 17, slip.getOperator());
        }
        sendSeparator(screen);
    }

    @Override
    public void printCancellation(TransactionData slip, boolean d) throws PaymentProcessException {
        // Same plain-text rule as printTransactionReceipt, printed with the "ANULOWANIE" title.
        if (slip.getTip() != null && !slip.getTip().isZero() && slip.getAmount() != null && !slip.getAmount() .isZero()) {
            printPlainCancel(slip, d);
            return;
        }
        try {
            // Language "R" switches both the text style (3 instead of 0) and the status line (22
            // instead of 21). The same pair of choices appears in printSummary and
            // printLastTransaction.
            if (slip.getLanguage().compareTo("R") == 0) {
                setTextStyle(22, 3);
            } else {
                setTextStyle(22, 0);
            }
            printReceiptHeader(22, slip);
            if (slip.getLanguage().compareTo("R") == 0) {
                sendCommandArgs(22, 22, new String[0]);
            } else {
                sendCommandArgs(22, 21, new String[0]);
            }
            sendSeparator(22);
            sendSeparator(22);
            sendCommandArgs(22, 25, new String[0]);
            sendCommandArgs(22, 26, new String[0]);
            sendSeparator(22);

            if (d) {
                sendCommandArgs(22, 30, new String[0]);
            } else {
                sendCommandArgs(22, 29, new String[0]);
            }
            endDocument(22);
        } catch (PrinterException ex) {
            throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Blad_podczas_wydruku_potwierdzenia"), ex);
        }
    }

    @Override
    public void printCopy(TransactionData slip, boolean d) throws PaymentProcessException {

        // The plain-text path reuses the "TRANSAKCJA" title, so a plain copy looks like a plain
        // transaction slip.
        if (slip.getTip() != null && !slip.getTip().isZero() && slip.getAmount() != null && !slip.getAmount() .isZero()) {
            printPlainTransaction(slip, d);
            return;
        }
        try {
            setTextStyle(22, 4);
            sendCommandArgs(22, 0, new String[]{Integer.valueOf(slip.getRetryCount()).toString(), StringUtils.truncate(encodeText(slip.getReferenceNumber()), 7)});
            sendSeparator(22);
            sendNumbered(22, 5, Integer.valueOf(slip.getSequenceNumber()).toString());
            sendCommandArgs(22, 23, new String[0]);
            sendSeparator(22);
            if (d) {
                sendCommandArgs(22, 30, new String[0]);
            } else {
                sendCommandArgs(22, 29, new String[0]);
            }
            endDocument(22);
        } catch (PrinterException ex) {
            throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Blad_podczas_wydruku_potwierdzenia"), ex);
        }
    }

    @Override
    public void printSummary(TransactionData slip, boolean d) throws PaymentProcessException {
        if (slip.getTip() != null && !slip.getTip().isZero() && slip.getAmount() != null && !slip.getAmount() .isZero()) {
            printPlainSummary(slip, d);
            return;
        }
        try {
            if (slip.getLanguage().compareTo("R") == 0) {
                setTextStyle(22, 3);
            } else {
                setTextStyle(22, 0);
            }
            printReceiptHeader(22, slip);
            if (slip.getLanguage().compareTo("R") == 0) {
                sendCommandArgs(22, 22, new String[0]);
            } else {
                sendCommandArgs(22, 21, new String[0]);
            }
            sendSeparator(22);
            if (d) {
                sendCommandArgs(22, 30, new String[0]);
            } else {
                sendCommandArgs(22, 29, new String[0]);
            }
            endDocument(22);
        } catch (PrinterException ex) {
            throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Blad_podczas_wydruku_potwierdzenia"), ex);
        }
    }

    @Override
    public boolean supportsZeroReceipt() {
        return true;
    }

    /**
     * Sends the "#s" request as a ready-made frame with its own ESC backslash ending and no
     * appendChecksum, then splits the answer on ';' and '/'.
     */
    protected void readStatus() throws PrinterException {
        try {
            sendFrame("\u001bP#s\u001b\\");
            String stat = readLine();
            // The reset comes after the answer has been read, so a failing read leaves the
            // previous status intact.
            status.reset();

            // The number of VAT rates comes from the count of '/'-separated tokens. For example,
            // 17 tokens give (17 − 3) / 2 − 1 = 6. Integer division gives −1 for 2 to 4 tokens,
            // the case rejected below. vatRates and rateAmounts have room for at most 7 rates.
            int ptuCount = (StringUtils.countTokens(stat, "/") - 3) / 2 - 1;
            if (ptuCount == -1) {
                throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterInnovaDF1.Przeslana_przez_drukarke_linia_statusu_ma_nieprawidlowa_ilosc_pol._Dopuszczalne,_to_parzyste_liczby_z_zakresu_12-24_lub_25."));
            }

            int zcnt = 0;
            String field = StringUtils.getToken(stat, 0, ";/");
            // Strips the "P1#X" prefix, including the "P" that readLine put back, so
            // Integer.valueOf sees only the digits.
            field = field.replace("P1#X", "");
            status.statusValue0 = Integer.valueOf(field);
            status.statusValue1 = Integer.valueOf(StringUtils.getToken(stat, 1, ";/"));
            status.statusValue2 = Integer.valueOf(StringUtils.getToken(stat, 2, ";/"));
            status.statusValue3 = Integer.valueOf(StringUtils.getToken(stat, 3, ";/"));
            status.statusValue4 = Integer.valueOf(StringUtils.getToken(stat, 4, ";/"));
            status.statusValue6 = Integer.valueOf(StringUtils.getToken(stat, 6, ";/"));
            status.statusValue7 = Integer.valueOf(StringUtils.getToken(stat, 7, ";/"));
            status.statusValue8 = Integer.valueOf(StringUtils.getToken(stat, 8, ";/"));
            // The rates start at token 9, in slot order. zcnt counts how many of them are zero.
            for (int i = 9; i < 9 + ptuCount; i++) {
                Decimal d = Amounts.parse(StringUtils.getToken(stat, i, ";/"));
                status.vatRates[i - 9] = d;
                if (status.vatRates[i - 9].compareTo2(Amounts.ZERO) == 0) {
                    ++zcnt;
                }
            }
            // When several rates are zero, a zero last rate is turned into the tax-free marker
            // 100. For example, 23, 8, 5, 0, 0 becomes 23, 8, 5, 0, 100.
            if (zcnt > 1 && status.vatRates[ptuCount - 1].compareTo2(Amounts.ZERO) == 0) {
                status.vatRates[ptuCount - 1] = Amounts.fromInt(100);
            }
            // Slot 6 is always the tax-free marker, so an exempt rate finds a slot even when the
            // answer marked none.
            status.vatRates[6] = Amounts.fromInt(100);
            // valueAfterRates is the token right after the rates. The ptuCount + 1 tokens after it
            // go into rateAmounts[0..ptuCount].
            int idx = 9 + ptuCount;
            status.valueAfterRates = Integer.valueOf(StringUtils.getToken(stat, idx, ";/"));
            for (int i = idx + 1; i < ptuCount + idx + 2; i++) {
                status.rateAmounts[i - idx - 1] = Amounts.parse(StringUtils.getToken(stat, i, ";/"));
            }
            // The last two tokens are read by position from the end, whatever the number of rates.
            int total = StringUtils.countTokens(stat, ";/");
            status.secondLastAmount = Amounts.parse(StringUtils.getToken(stat, total - 2, ";/"));
            status.lastField = StringUtils.getToken(stat, total - 1, ";/");
        } catch (NumberFormatException nfe) {
            // Number parsing errors are rethrown as a PrinterException that keeps the original as
            // its cause.
            throw new PrinterException(nfe.getMessage(), nfe);
        }
    }

    public void printCashier(Cashier cashier, String text, Decimal number, String extraText1, String extraText2) throws PrinterException {

        setTextStyle(28, 1);
        sendNumbered(28, 4, encodeText(StringUtils.truncate(getCashierName(cashier), 29)));
        sendNumbered(28, 6, number.format("0.00"));
        sendSeparator(28);
        sendNumbered(28, 8, "");
        endDocument(28);
    }

    @Override
    public void initialize() throws PrinterException {
        // Runs the base initialization first, sends the "0$r" frame, then reads the status so that
        // taxGroupLetter has the printer's rates before the first sale line.
        super.initialize();
        sendFrame(appendChecksum("\u001bP0$r"));
        readStatus();
    }

    @Override
    public PrintResult finishReceipt(Receipt receipt, Decimal totalAmount, Discount discount, SaleItem[] items, AdditionalInfo[] additionalInfos) throws PrinterException {
        int pnt1 = 0;
        String[] lines = new String[]{"", "", "", "", "", ""};
        Decimal destAmount = Amounts.fromInt(0);
        Decimal destPercent = Amounts.fromInt(0);
        Decimal dTax = Amounts.fromInt(0);
        Decimal dAmount = Amounts.fromInt(0);
        Decimal dDiscAmount = Amounts.fromInt(0);
        Amounts.fromInt(0);
        Amounts.fromInt(0);
        // A cancelled sale sends nothing to the printer. It only drops the current transaction and
        // returns a fresh report.
        if (receipt != null && ((FiscalSale) receipt).cancelled) {
            currentTransaction = null;
            return PrinterFactory.createReport();
        }

        checkTransaction(receipt);
        /*
        Check Total Amount
         */
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.###_TOTAL_przyslany_z_paragonu_") + totalAmount, 0);
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.###_TOTAL_obliczony_przez_sterownik_") + this.receiptLineTotal.add2(pendingLines.total()).subtract(pendingTotals.total()), 0);
        if (!pendingTotals.isEmpty()) {
            logFine("", MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.###_OPAK_ZWR._obliczone_przez_sterownik_") + pendingTotals.total(), 0);
        }
        if (!pendingLines.isEmpty()) {
            logFine("", MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.###_OPAK_SPRZ._obliczone_przez_sterownik_") + pendingLines.total(), 0);
        }

        // The closing total is a copy of receiptLineTotal, plus pendingLines and minus
        // pendingTotals. It is the same figure logged above as the driver's total.
        Decimal n = Amounts.copyOf(this.receiptLineTotal).add2(pendingLines.total()).subtract(pendingTotals.total());

        lines[pnt1] = "#" + ((FiscalSale) receipt).number;
        ++pnt1;
        String additionalLines = buildAdditionalLines(additionalInfos);

        if (additionalLines.length() > 0) {
            lines[pnt1] = additionalLines;
            ++pnt1;
        }
        if (addressLines[0].length() != 0) {
            lines[pnt1] = StringUtils.truncate(encodeText(addressLines[0]), 80);

            pnt1++;
        }
        if (addressLines[1].length() != 0) {
            lines[pnt1] = StringUtils.truncate(encodeText(addressLines[1]), 80);
            pnt1++;
        }
        if (addressLines[2].length() != 0) {
            lines[pnt1] = StringUtils.truncate(encodeText(addressLines[2]), 80);
            pnt1++;
        }
        // At most five header lines are announced, matching lines[0] to lines[4], the lines placed
        // in the command.
        if (pnt1 > 5) {
            pnt1 = 5;
        }

        // The receipt discount codes are numbered differently from printFiscalLine's calcType:
        // RATE gives 1 or 2 here, VALUE gives 3 or 4. A NONE type with a nonzero value is refused
        // before anything is sent.
        int discType = 0;

        switch (discount.getType()) {
            case NONE:
                if (discount.getValue().isZero()) {
                    discType = 0;
                } else {
                    throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Niezdefiniowany_rodzaj_rabatu"),
                            createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
                }
                break;
            case RATE:
                discType = discount.getValue().signum() > 0 ? 1 : 2;
                break;
            case VALUE:
                discType = discount.getValue().signum() > 0 ? 3 : 4;
                break;
        }

        String productName = "", productCode = "";
        // Only the first default-currency item supplies the payment amounts and the two texts.
        // Without one, every amount stays zero and both texts stay empty.
        for (SaleItem saleItem : items) {
            if (saleItem.isDefaultCurrency()) {
                destAmount = saleItem.getCash();
                destPercent = saleItem.getChange();
                // Card and credit are merged into one payment field, and coupon and residual into
                // another.
                dAmount = saleItem.getCard().add2(saleItem.getCredit());
                dTax = saleItem.getCheck();
                dDiscAmount = saleItem.getCoupon().add2(saleItem.getResidual());
                productName = encodeText(saleItem.getCardCode());
                productCode = encodeText(saleItem.getCheckNumber());
                break;
            }
        }

        String transactionCommand;

        // additional lines for the other payment items, converted at their exchange rate
        for (SaleItem item : items) {
            // Each foreign-currency item with a nonzero cash amount in its currency adds one "$16"
            // line while fewer than five lines are in use. Later items are left out once the limit
            // is reached.
            if (!item.isDefaultCurrency() && !item.getCashInCurrency().isZero() && pnt1 < 5) {
                Decimal amount2 = item.getCash().subtract(item.getChange());
                // Converts the receipt total at the item's rate. For example, a total of 100.00 at
                // rate 4.0000 gives 25.00.
                Decimal subTotalAfter = n.divideHalfUp(item.getCurrencyRate(), 2);

                lines[pnt1] = String.format("$16 %s %s %s 1 %s %s %s", amount2.format("0.00"),
                        item.getCashInCurrency().format("0.00"), item.getChangeInCurrency().format("0.00"),
                        StringUtils.truncate(encodeText(item.getCurrencyCode()), 3), item.getCurrencyRate().format("0.0000"),
                        subTotalAfter.format("0.00"));

                pnt1++;
            }

        }

        // The cashier name is encoded and cut to 24 characters, then put after the register number
        // cut to 2 characters.
        String operatorData = StringUtils.truncate(encodeText(getCashierName(receiptCashier)), 24);

        // Header fields: line count, two zeros, discount code, then a 1 or 0 flag for each nonzero
        // cash, card, check, coupon, pendingLines and pendingTotals value, then a final 1. The
        // text fields follow, then nine amounts: total, absolute discount, cash, card, check,
        // coupon, the two pending totals and change.
        transactionCommand = String.format("\u001BP%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d$x%s\r%s\r%s\r%s\r%s\r%s\r%s\r%s\r%s\r%s\r%s/%s/%s/%s/%s/%s/%s/%s/%s/",
                pnt1, 0, 0, discType,
                destAmount.isZero() ? 0 : 1, dAmount.isZero() ? 0 : 1, dTax.isZero() ? 0 : 1,
                dDiscAmount.isZero() ? 0 : 1, pendingLines.total().isZero() ? 0 : 1,
                pendingTotals.total().isZero() ? 0 : 1, 1, String.format("%s %s", StringUtils.truncate(receiptEcrNumber, 2), operatorData), lines[0], lines[1],
                lines[2], lines[3], lines[4],
                productName, productCode, "", "",
                n.format("0.00"),
                discount.getValue().abs().format("0.00"),
                destAmount.format("0.00"),
                dAmount.format("0.00"),
                dTax.format("0.00"),
                dDiscAmount.format("0.00"),
                pendingLines.total().format("0.00"),
                pendingTotals.total().format("0.00"),
                destPercent.format("0.00")
        );

        // If sending or waiting fails, the "0$e" frame is sent before the original exception is
        // rethrown. In that case currentTransaction is not cleared.
        try {
            sendFrame(appendChecksum(transactionCommand));
            waitUntilReady();
        } catch (PrinterException ex) {
            sendFrame(appendChecksum("\u001BP0$e"));
            throw ex;
        }

        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.###_Zakonczono_poprawnie"), 0);
        currentTransaction = null;
        return PrinterFactory.createReport();

    }

    @Override
    protected String buildAdditionalLines(AdditionalInfo[] additionalInfos) {
        StringBuilder buf = new StringBuilder();
        // A nonzero running discount total from printFiscalLine opens the text as "^W" plus the
        // amount.
        if (!receiptDiscountTotal.isZero()) {
            buf.append(String.format("^%c %s", 'W', receiptDiscountTotal.format("0.00")));
        }
        for (AdditionalInfo ai : additionalInfos) {
            String value = ai.getValue();
            int lineCode = -1;
            // Only these four info types get a line code. Any other type keeps −1 and is skipped.
            switch (ai.getType()) {
                case CUSTOMER_CARD:
                    lineCode = 0x6;
                    break;
                case NIP_NUMBER:
                    lineCode = 0x63;
                    break;
                case LS_POINTS:
                    lineCode = 0x29;
                    break;
                case LS_POINTS_TOTAL:
                    lineCode = 0x2a;
                    break;
            }
            if (lineCode >= 0) {
                String field;
                switch (lineCode) {
                    // A tax number becomes two fields: the label "^4 .NIP-klienta" and then "^26
                    // .", followed by the value cut to 25 characters. Each is checked against the
                    // 80-character limit on its own, so the label can be added even when the value
                    // no longer fits.
                    case 0x63:
                        field = "NIP-klienta";
                        field = String.format("^%d .%s", 4, field);
                        if (buf.length() + field.length() < 80) {
                            buf.append(field);
                        }
                        field = String.format("^%d .%s", 0x1a, StringUtils.truncate(value, 0x19));
                        if (buf.length() + field.length() >= 80) {
                            continue;
                        }
                        break;
                    default:
                        // %c turns lineCode + '0' into a character: 0x6 gives '6', 0x29 gives 'Y'
                        // and 0x2a gives 'Z'. The value is cut to 25 characters, and a field that
                        // would bring the text to 80 characters or more is dropped.
                        field = String.format("^%c %s", lineCode + '0', StringUtils.truncate(value, 0x19));
                        if (buf.length() + field.length() >= 80) {
                            continue;
                        }
                }
                buf.append(field);

            }
        }

        return buf.toString();
    }

    public boolean supportsFullReceiptTemplate() {
        return false;
    }

    /**
     * Prints exactly what printTransactionReceipt prints for the same slip.
     */
    @Override
    public void printZReport(TransactionData slip, boolean d) throws PaymentProcessException {
        printTransactionReceipt(slip, d);
    }

    @Override
    public void printLastTransaction(TransactionData slip, boolean d) throws PaymentProcessException {
        if (slip.getTip() != null && !slip.getTip().isZero() && slip.getAmount() != null && !slip.getAmount() .isZero()) {
            printPlainRefund(slip, d);
            return;
        }
        try {
            if (slip.getLanguage().compareTo("R") == 0) {
                setTextStyle(22, 3);
            } else {
                setTextStyle(22, 0);
            }
            printReceiptHeader(22, slip);
            if (slip.getLanguage().compareTo("R") == 0) {
                sendCommandArgs(22, 22, new String[0]);
            } else {
                sendCommandArgs(22, 21, new String[0]);
            }

            sendSeparator(22);
            sendCommandArgs(22, 24, new String[0]);
            sendSeparator(22);
            if (d) {
                sendCommandArgs(22, 30, new String[0]);
            } else {
                sendCommandArgs(22, 29, new String[0]);
            }
            endDocument(22);

        } catch (PrinterException ex) {
            throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Blad_podczas_wydruku_potwierdzenia"), ex);
        }
    }

    @Override
    protected void printItemLine(int selection, String itemName, Decimal pricePerItem, Decimal qty) throws PrinterException {
        // itemName is parsed as a number. Non-numeric text, 0, or values above 9999 print as empty
        // text, and the rest print cut to 4 characters.
        Integer itemQty = 0;
        String tmint_s;
        // The price is rounded to a whole number, while the total uses the unrounded price: 2.50 ×
        // 3 sends price "3" and total 7.50.
        Decimal i_d = pricePerItem.roundHalfUp(0);
        Decimal total = pricePerItem.multiply(qty).roundHalfUp(2);

        try {
            itemQty = Integer.valueOf(itemName);
        } catch (NumberFormatException nfex) {
            itemQty = 0;
        }
        tmint_s = (itemQty == 0 || itemQty > 9999) ? "" : itemQty.toString();
        // selection takes the action slot, and the tax group letter is always 'P'.
        String transactionCommand = String.format("\u001BP%d$l%s\r%s\rP/%s/%s/",
                selection,
                StringUtils.truncate(encodeText(tmint_s), 4),
                i_d.format("0"),
                qty.format("0.00"),
                total.format("0.00"));
        sendCommand(appendChecksum(transactionCommand), 4000);
    }

    @Override
    public boolean supportsDecimalQuantity() {
        return true;
    }

    @Override
    public boolean supportsFiscalReceipt() {
        return true;
    }

    @Override
    public void printCashStatus(CashStatusReport rpt) throws PrinterException {
        // Logs the report's operator on, sends the "#f" shift report, and only then calls
        // clearTotalizers.
        printReportHeader(rpt, false);
        printReportFooter(rpt);
        clearTotalizers();
    }

    /**
     * Returns 'A' + the index of the first matching vatRates slot. An exempt rate looks for the
     * marker 100, which exists at least in slot 6 ('G'). A non-exempt rate looks for its own
     * value, so with rates 23, 8, 5, rate 8 gives 'B'. With no match the letter stays 'A'.
     */
    protected char taxGroupLetter(VatRate x) {
        char chapter = 'A';
        if (x.isExempt()) {
            for (int i = 0; i < 7; i++) {
                if (this.status.vatRates[i].compareTo2(Amounts.parse("100")) == 0) {
                    chapter += i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < 7; i++) {
                if ((x.getValue().compareTo2(this.status.vatRates[i]) == 0)) {
                    chapter += i;
                    break;
                }
            }
        }
        return chapter;
    }

    /**
     * Returned by getErrorInfo. valid is false only for codes the switch does not list, and their
     * message is empty.
     */
    private class StatusResult implements BasePrinter2.ErrorDescriptor {

        final String message;
        final boolean valid;

        StatusResult(String message, boolean valid) {
            this.message = message;
            this.valid = valid;
        }

        @Override
        public boolean isKnownError() {
            return valid;
        }

        @Override
        public String getDescription() {
            return message;
        }
    }
}

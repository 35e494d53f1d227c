/*
 * Drives a fiscal receipt printer over a CommPort by building command frames, adding a checksum in
 * buildFrame, and sending them through helpers inherited from BasePrinter2. A sale starts with
 * beginReceipt, which sends the header, resets packageNumber and creates the current FiscalSale.
 * Item and package calls then build up receiptLineTotal, receiptDiscountTotal and the
 * pendingLines/pendingTotals lists, and finishReceipt turns these into one close frame. After that
 * come the info lines and an optional flight block. Status reads fill the shared QuartoStatus
 * config, which getFiscalReport turns into a report object; cash in/out, daily and cash-status
 * reports each send their own frames.
 */
package fiscal.printer2;

import comm.CommPort;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import java.util.logging.Level;
import io.printer.connection.AppLogger;
import app.report.PrefStore;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import datetime.DateUtils;

/**
 * Specialization of BasePrinter2 for this printer model: it overrides receipt, package, payment
 * and report calls and keeps per-receipt state in inherited fields such as currentTransaction,
 * receiptLineTotal, receiptDiscountTotal, packageNumber and nextSaleLineNumber.
 */
class AldelinQuartoPrinter extends BasePrinter2
{
    /**
     * Flight block for the current receipt. setFlightData stores it after beginLine has cleared
     * it; finishReceipt prints it only when non-null and then clears it; clearState also resets it
     * to null.
     */
    protected Flight flightData = null;

    /** Set by nothing in the code: the flight block's header line form (0 when set, 1 otherwise). */
    protected boolean headerMode = false;

    /** The printer's last status answer (readStatusLines): counters, VAT rates (100 exempt, 101 unused) and totals. */
    protected static class QuartoStatus {
        /**
         * All counters are parsed by readStatusLines from fixed positions of the first status
         * answer: fields 0 to 4 and 6 to 8, with field 5 skipped. transactionNumber follows the
         * tax-rate fields, so its position depends on how many rates were sent.
         */
        int errorState, fiscalMode, transactionState, printerState, fiscalServiceStatus, resetCount, reportCount,
                rateChangeCount, transactionNumber, collectiveCount;
        /**
         * Seven rate slots; slot i is reported under the letter 'A'+i. A slot still holding 101
         * after parsing counts as inactive in getFiscalReport, and 100 marks the exempt slot that
         * readStatusLines adds itself.
         */
        final Decimal[] taxRates = new Decimal[7];
        /**
         * Filled from index 0 with one gross total per parsed rate, plus one more when the exempt
         * slot is added; getFiscalReport reads only indexes 0 to 6 because it loops over taxRates.
         */
        final Decimal[] netTaxTotals = new Decimal[8];
        /**
         * Filled only when readStatusLines is called with read4Fields true, from fields 9 to 15 of
         * the second status answer.
         */
        final Decimal[] taxTotals = new Decimal[7];
        Decimal lastTotal;
        String lastFiscalCode;

        QuartoStatus() {
            clear();
        }

        void clear() {
            errorState = fiscalMode = transactionState = printerState = fiscalServiceStatus = resetCount = reportCount =
                    rateChangeCount = transactionNumber = 0;
            // -1 means the third status answer was not read or did not have the expected shape;
            // getFiscalReport sets lineCount and reset only when this value differs from -1.
            collectiveCount = -1;
            for (int i = 0; i < taxRates.length; i++)
                taxRates[i] = Amounts.fromInt(101);
            for (int i = 0; i < netTaxTotals.length; i++)
                netTaxTotals[i] = Amounts.ZERO;
            for (int i = 0; i < taxTotals.length; i++)
                taxTotals[i] = Amounts.ZERO;
            lastTotal = Amounts.ZERO;
            lastFiscalCode = "";
        }
    }

    /**
     * One status object per driver instance, overwritten by every readStatusLines call and read by
     * getFiscalReport straight afterwards; its values are only as fresh as the last successful
     * status read.
     */
    protected final QuartoStatus config = new QuartoStatus();

    /** The frame of a command ("ESC P ..."): the command with its checksum and terminator. */
    protected String buildFrame(String command) {
        // appendChecksum is inherited, and no other transformation happens here, so every command
        // this class sends gets its checksum at this single point.
        return appendChecksum(command);
    }

    /** Sends one frame and waits until the printer is ready. */
    protected void printLine(String frame) throws PrinterException {
        // Takes a frame that is already built; printPaymentLines uses this for each info line and
        // printFinalLine for the last one.
        sendCommand(frame);
    }

    /** Sends the last frame of a printout and waits until the printer is ready. */
    protected void printFinalLine(String frame) throws PrinterException {
        sendCommand(frame);
    }

    /** Sends a frame that the printer takes longer to answer (timeout in ms). */
    protected void sendDelayed(String frame, int timeout) throws PrinterException {
        // The timeout is passed on to sendCommand; printPackageLine uses 4000 ms because package
        // frames go through here.
        sendCommand(frame, timeout);
    }

    /** Sends the receipt close command. */
    protected void sendCloseCommand(String command) throws PrinterException {
        // Unlike printLine, this takes the raw command and frames it itself, so finishReceipt
        // passes the unframed close command.
        sendCommand(buildFrame(command));
    }

    /** The receipt's command is finished when the printer is ready again. */
    protected void closeLine() throws PrinterException {
        // beginReceipt calls this after the header frame and finishReceipt calls it after the
        // flight block, so the next command starts only once the printer has finished the
        // document.
        waitUntilReady();
    }

    /** Sends a query and returns the printer's answer. */
    protected String readLine(String command) throws PrinterException {
        // Uses sendFrame followed by readResponse instead of sendCommand, because the answer text
        // is needed; readStatusLines parses up to three such answers in a row.
        sendFrame(buildFrame(command));
        return readResponse();
    }

    /** Begins the non-fiscal block (header number, line). */
    protected void beginPrintBlock(int header, int line) throws PrinterException {
        // printFlightTicket calls this, then printFlightLine for each line, then endPrintBlock,
        // all with header 170.
        setTextStyle(header, line);
    }

    /** One line of the non-fiscal block. */
    protected void printFlightLine(int header, int line, String text) throws PrinterException {
        sendRawLine(header, line, text);
    }

    /** Ends the non-fiscal block. */
    protected void endPrintBlock(int header) throws PrinterException {
        endDocument(header);
    }

    /**
     * Payment forms of the receipt close (ids, names, amounts, cash): the frame that carries them
     * is not in the code, so they are written to the driver log.
     */
    protected void printPaymentSummary(String ids, String names, String amounts, Decimal cash) throws PrinterException {
        // Carriage returns inside the names are replaced with '|' so the log entry stays on one
        // line; for example names "visa\rcheck\r" are logged as "visa|check|". The cash amount is
        // formatted with two decimals.
        logFine("", "### Formy platnosci: " + ids + " " + names.replace('\r', '|') + " " + amounts + " gotowka " + cash.format("0.00"), 0);
    }

    /** The report's footer frame is not in the code: the report ends when the printer is ready. */
    protected void printReportFooter(CashStatusReport report) throws PrinterException {
        waitUntilReady();
    }

    /**
     * The port and both preference stores go to BasePrinter2; the constructor itself only sets up
     * the two package lists.
     */
    AldelinQuartoPrinter(PrefStore prefStore, PrefStore state, AppLogger appLogger, CommPort port)
    {
        super(prefStore, state, appLogger, port);
        // Both package lists are given setMergeSame(false). finishReceipt numbers each entry of
        // each list separately, starting at 1, in the close frame.
        this.pendingLines.setMergeSame(false);
        this.pendingTotals.setMergeSame(false);
    }

    @Override
    protected ErrorDescriptor getErrorInfo(final int errorCode) {
        // The anonymous descriptor captures errorCode; both of its methods read it, so one
        // descriptor describes exactly one code.
        return new ErrorDescriptor() {

            @Override
            public boolean isKnownError() {
                // Known codes are 52 to 58, 82 to 84, 99, 500, 502, 503, 1000 to 1076, 1083 to
                // 1120 and 1500 to 1522. For example, 1077 gives false and 1510 gives true.
                return errorCode>=52 && errorCode<=58 ||
                        errorCode>=82 && errorCode<=84 ||
                        errorCode==99 ||
                        errorCode==500 ||
                        errorCode==502 ||
                        errorCode==503 ||
                        errorCode>=1000 && errorCode<=1076 ||
                        errorCode>=1083 && errorCode<=1120 ||
                        errorCode>=1500 && errorCode<=1522;
            }

            @Override
            public String getDescription() {
                // result starts as KOD_BLEDU, so any code without a case below, including the gaps
                // inside the nested switches, returns this initial value.
                String KOD_BLEDU = "";
                String result = KOD_BLEDU;

                switch (errorCode) {
                    // Codes 52 to 84 and most of 1000 to 1058 get their text from MessageBundle by
                    // key; 99, 503 and most codes from 1059 on carry their text inline.
                    case 52:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Niepusta_tablica_wycen");
                        break;
                    case 53:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Wartosc_niezgodna_z_wycena");
                        break;
                    case 54:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Brak_wyceny_leku");
                        break;
                    case 55:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Brak_opisu_leku");
                        break;
                    case 56:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Blad_kwoty_OPLATA");
                        break;
                    case 57:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Przepelnienie_tablicy_wycen");
                        break;
                    case 58:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Paragon_offline_pelny");
                        break;
                    case 82:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Niedozwolony_rozkaz");
                        break;
                    case 83:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Zla_wartosc_kaucji");
                        break;
                    case 84:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Przekroczona_liczba_wyslanych_napisow");
                        break;
                    case 99:
                        result = "Niedozwolony rozkaz";
                        break;
                    case 500:
                        result = KOD_BLEDU;
                        break;
                    case 502:
                        result = KOD_BLEDU;
                        break;
                    case 503:
                        result = "***Rabat zabroniony";
                        break;
                    case 9999:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Blad_fatalny_drukarki");
                        break;
                    case 1000:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Blad_inicjalizacji");
                        break;
                    case 1001:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Uszkodzenie_pamieci_RAM");
                        break;
                    case 1002:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Paragon_jest_juz_rozpoczety");
                        break;
                    case 1003:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Brak_identyfikatora_stawki_PTU");
                        break;
                    case 1004:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Nieprawidlowy_rabat");
                        break;
                    case 1005:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Nieprawidlowe_dane");
                        break;
                    case 1006:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Drukarka_nie_jest_w_trybie_fiskalnym");
                        break;
                    case 1007:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Nie_zaprogramowane_stawki_PTU");
                        break;
                    case 1008:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Pamiec_fiskalna_pelna");
                        break;
                    case 1009:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Nieprawidlowa_suma_kontrolna_pamieci_RAM");
                        break;
                    case 1010:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Nieprawidlowa_suma_kontrolna_bazy_danych");
                        break;
                    case 1011:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Nieprawidlowa_suma_kontrolna_naglowka");
                        break;
                    case 1012:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Nieprawidlowa_suma_kontrolna_nazwy_kasjera");
                        break;
                    case 1013:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Nieprawidlowa_suma_kontrona_numeru_kasy");
                        break;
                    case 1014:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Nie_powiodlo_sie_uaktualnienie_danych");
                        break;
                    case 1015:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Nie_zaprogramowany_numer_unikatowy");
                        break;
                    case 1016:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Brak_pamieci_fiskalnej");
                        break;
                    case 1017:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Brak_mechanizmu_drukujacego");
                        break;
                    case 1018:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Brak_wyswietlacza");
                        break;
                    case 1019:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Pamiec_fiskalna_zostala_wymieniona");
                        break;
                    case 1020:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Identyczne_stawki_PTU_sa_juz_zaprogramowane");
                        break;
                    case 1021:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Urzadzenie_jest_w_trybie_tylko_do_odczytu");
                        break;
                    case 1022:
                        result = MessageBundle.getInstance().getText("");
                        break;
                    case 1023:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Nieprawidlowy_rozkaz");
                        break;
                    case 1024:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Nieprawidlowy_zakres_raportu");
                        break;
                    case 1025:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Brak_danych_raportu_w_podanym_zakresie");
                        break;
                    case 1026:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Przepelnienie_bufora_transmisji");
                        break;
                    case 1027:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Niezakonczony_tryb_fiskalny");
                        break;
                    case 1028:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Uszkodzenie_pamieci_fiskalnej");
                        break;
                    case 1029:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Przekroczony_limit_ograniczen_pamieci_fiskalnej");
                        break;
                    case 1030:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Uszkodzona_mapa_pamieci_fiskalnej");
                        break;
                    case 1031:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Rozkaz_wyslany_w_niewlasciwym_trybie");
                        break;
                    case 1032:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Nieprawidlowy_wskaznik_ramki");
                        break;
                    case 1033:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Pamiec_fiskalna_jest_zajeta");
                        break;
                    case 1034:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Drukarka_fiskalna_jest_zajeta");
                        break;
                    case 1035:
                        result="?";
                        break;
                    case 1036:
                        result="?";
                        break;
                    case 1037:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Brak_papieru");
                        break;
                    case 1038:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Blad_zapisu_kopii_elektronicznej");
                        break;
                    case 1039:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Blad_instalacji_karty_pamieci");
                        break;
                    case 1040:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Karta_pamieci_zostala_zamknieta");
                        break;
                    case 1041:
                        result = MessageBundle.getInstance().getText("");
                        break;
                    case 1042:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Pamiec_podreczna_pelna");
                        break;
                    case 1043:
                        result = MessageBundle.getInstance().getText("");
                        break;
                    case 1044:
                        result = MessageBundle.getInstance().getText("");
                        break;
                    case 1045:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Brak_karty");
                        break;
                    case 1046:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Brak_danych");
                        break;
                    case 1047:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Brak_gotowosci_karty");
                        break;
                    case 1048:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Blad_zamkniecia_karty");
                        break;
                    case 1049:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Blad_otwarcia_karty");
                        break;
                    case 1050:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Blad_pliku_id.txt");
                        break;
                    case 1051:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Blad_pliku_no.txt");
                        break;
                    case 1052:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Blad_odtwarzania_bazy_plikow");
                        break;
                    case 1053:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Blad_hasla_karty_pamieci");
                        break;
                    case 1054:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Brak_dostepu");
                        break;
                    case 1055:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Blad_pamieci_podrecznej");
                        break;
                    case 1056:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Blad_pamieci_podrecznej");
                        break;
                    case 1057:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Blad_bazy_kart_kopii_elektronicznej");
                        break;
                    case 1058:
                        result = MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Blad_bazy_plikow_kopii_elektronicznej");
                        break;
                    case 1059:
                        result = "";
                        break;
                    case 1060:
                        result = "";
                        break;
                    case 1061:
                        result = "Błąd formatowania karty pamięci";
                        break;
                    case 1062:
                        result = "Błąd dostępu wew. karty pamięci";
                        break;
                    case 1063:
                        result = "Błąd linii wew. kopii elektron.";
                        break;
                    case 1064:
                        result = "Błąd weryf.wew. kopii elektron.";
                        break;
                    case 1065:
                        result = "Brak bieżącej karty pamięci";
                        break;
                    case 1066:
                        result = "Błąd stanu kopii zapasowej";
                        break;
                    case 1067:
                        result = "Błąd podpisu kopii zapasowej";
                        break;
                    case 1068:
                        result = "Błąd danych weryf. zapisu";
                        break;
                    case 1069:
                        result = "";
                        break;
                    case 1070:
                        result = "";
                        break;
                    case 1071:
                        result = "";
                        break;
                    case 1072:
                        result = "";
                        break;
                    case 1073:
                        result = "";
                        break;
                    case 1074:
                        result = "Błędna grafika wydruku";
                        break;
                    case 1075:
                        result = "Błędna grafika";
                        break;
                    case 1076:
                        result = "Grafika już zaprogramowana";
                        break;
                    case 1083:
                        result = "";
                        break;
                    case 1084:
                        result = "Niedozwolona wersja programu";
                        break;
                    case 1085:
                        result = "";
                        break;
                    case 1086:
                        result = "";
                        break;
                    case 1087:
                        result = "Błąd źródła pamięci podręcznej";
                        break;
                    case 1088:
                        result = "Brak pamięci chronionej";
                        break;
                    case 1089:
                        result = "Błąd pamięci chronionej";
                        break;
                    case 1090:
                        result = "Brak miejsca w pliku wymiany";
                        break;
                    case 1091:
                        result = "Błąd bazy spisu treści";
                        break;
                    case 1092:
                        result = "";
                        break;
                    case 1093:
                        result = "Błąd stanu statusu procesów";
                        break;
                    case 1094:
                        result = "Błąd konfiguracji harmonogramów";
                        break;
                    case 1095:
                        result = "Błąd fiskalizacji";
                        break;
                    case 1096:
                        result = "Błąd połączenia z TPM";
                        break;
                    case 1097:
                        result = "Błąd serwera DNS";
                        break;
                    case 1098:
                        result = "Brak/błędny numer NIP nabywcy";
                        break;
                    case 1099:
                        result = "Błąd zapisu pamięci chronionej";
                        break;
                    case 1100:
                        result = "Blokada sprzedaży";
                        break;
                    case 1101:
                        result = "";
                        break;
                    case 1102:
                        result = "Błąd dostępu do pamięci chronionej";
                        break;
                    case 1103:
                        result = "Brak certyfikatów w MK";
                        break;
                    case 1104:
                        result = "";
                        break;
                    case 1105:
                        result = "Błędna suma kontrolna programu/programu PF";
                        break;
                    case 1106:
                        result = "";
                        break;
                    case 1107:
                        result = "Brak aktualizacji do zainstalowania";
                        break;
                    case 1108:
                        result = "Brak podłączonego zasilania";
                        break;
                    case 1109:
                        result = "Błąd numeru faktury";
                        break;
                    case 1110:
                        result = "Błąd zapisu certyfikatów";
                        break;
                    case 1111:
                        result = "Osiągnięto limit zerowań RAM";
                        break;
                    case 1112:
                        result = "Proces fiskalizacji zakończony";
                        break;
                    case 1113:
                        result = "";
                        break;
                    case 1114:
                        result = "Błąd zapisu do pamięci fiskalnej";
                        break;
                    case 1115:
                        result = "Narzut zabroniony";
                        break;
                    case 1116:
                        result = "Wykonaj zaległy raport dobowy";
                        break;
                    case 1117:
                        result = "";
                        break;
                    case 1118:
                        result = "Osiągnięto maksymalną liczbę pozycji biletowych";
                        break;
                    case 1119:
                        result = "Wydruk z pamięci chronionej jest otwarty";
                        break;
                    case 1120:
                        result = "Wydruk z pamięci chronionej nie jest otwarty";
                        break;
                    default:
                        // Codes above 1120 fall into this nested switch: 1500 to 1513 are handled
                        // here and the rest go to the inner default.
                        switch (errorCode) {
                            case 1500:
                                result = "Bazy zapasowej spisu treści";
                                break;
                            case 1501:
                                result = "Pamięć chroniona pełna";
                                break;
                            case 1502:
                                result = "Weryfikacji pamięci chronionej";
                                break;
                            case 1503:
                                result = "Zmiana adresu serwera zablokowana";
                                break;
                            case 1504:
                                result = "";
                                break;
                            case 1505:
                                result = "Błędna suma kontrolna programu PF";
                                break;
                            case 1506:
                                result = "";
                                break;
                            case 1507:
                                result = "Nieprawidłowe napięcie drukarki";
                                break;
                            case 1508:
                                result = "Nieprawidłowe podłączenie drukarki";
                                break;
                            case 1509:
                                result = "";
                                break;
                            case 1510:
                                result = "Zbyt długi tekst linii dodatkowych";
                                break;
                            case 1511:
                                result = "";
                                break;
                            case 1512:
                                result = "Refundacja zabroniona";
                                break;
                            case 1513:
                                result = "";
                                break;
                            default:
                                // Third level: 1516 to 1522 are matched here. 1514, 1515 and any
                                // other unmatched code leave result at its initial value.
                                switch (errorCode) {
                                    case 1516:
                                        result = "Funkcje apteczne zablokowane";
                                        break;
                                    case 1517:
                                        result = "Funkcje biletowe zablokowane";
                                        break;
                                    case 1518:
                                        result = "";
                                        break;
                                    case 1519:
                                        result = "Brak raportu dobowego";
                                        break;
                                    case 1520:
                                        result = "";
                                        break;
                                    case 1521:
                                        result = "";
                                        break;
                                    case 1522:
                                        result = "Błędna suma kontrolna ID transakcji";
                                        break;
                                }
                                break;
                        }
                }
                // A single return point; every branch above only assigns result.
                return result;
            }
        };
    }

    @Override
    public Receipt beginReceipt(Cashier cashier, String devID, String text,
        FiscalSettings fiscalSettings, String buyerID, String buyerName, CalendarDate calendarDate, 
        Address address, Address googleAddress, String egDateExpire, InvoiceInfo invoiceInfo, 
        final Callback callback) throws PrinterException {
        
        // When a receipt is still open, one extra frame is sent before the new document header.
        if (isReceiptOpen()) {
            printLine(buildFrame(""));
        }

        // The cashier and ECR number are kept for finishReceipt, which prints them in the close
        // frame.
        receiptCashier = cashier;
        this.receiptEcrNumber = devID;
        // formatBuyerAddress receives the name, street and "zip city" with width 44. countRow
        // counts the carriage returns in the result: it is 1 when the name and address fit on one
        // line each, and 2 when either wraps to a second line.
        String AddressData = formatBuyerAddress(address.getName(), address.getStreetBuildingApartment(), address.getZipCode() + " " + address.getCity(), 44);
        int countRow = StringUtils.countOf(AddressData, "\r");

        // Day, month and four-digit year, separated by hyphens.
        String datEx = calendarDate.format("dd-MM-yyyy");
        
        int typ_dokumentu = 0;
        int typ_poprawianego_dokumentu = 1;

        int duplikatCopy = 2;

        // An invoiceNumber of 0 becomes 255, and any other value is reduced by one, so 7 gives 6.
        int numer_faktury_do_amendowania =
            this.invoiceNumber == 0 ? 255 : this.invoiceNumber - 1;

        int rodzaj_paragonu = 0;
        // The flag is 0 when vatInvoiceSignature is set and 1 otherwise.
        int wydrukuj_eksta = this.vatInvoiceSignature ? 0 : 1;

        // Arguments are consumed by the format in this order, so it fixes the frame's field order.
        // The widths are 15 for buyerID, 13 for NIP, 20 for buyer name and 26 each for name
        // abbreviation and cashier name; only the names go through toPrinterCharset.
        String cmdLine = String.format("",
            typ_dokumentu,
            countRow,
            typ_poprawianego_dokumentu,
            duplikatCopy,
            rodzaj_paragonu,
            numer_faktury_do_amendowania,
            wydrukuj_eksta,
            StringUtils.fitToWidth(buyerID, 15),
            AddressData,
            StringUtils.fitToWidth(address.getNip(), 13),
            datEx,
            toPrinterCharset(StringUtils.fitToWidth(buyerName, 20)),
            toPrinterCharset(StringUtils.fitToWidth(address.getNameAbbrev(), 26)),
            toPrinterCharset(StringUtils.fitToWidth(getCashierName(cashier), 26)),
            ""
        );
        sendCommand(buildFrame(cmdLine));

        // Waits for the printer to finish the header before the receipt object is created, so item
        // frames are never sent while the header is still being printed.
        closeLine();
        // Package numbering restarts at 1 for each receipt; printRecPackage hands out the numbers
        // and then increments.
        this.packageNumber = 1;
        currentTransaction = new FiscalSale(text, 0);
        return currentTransaction;
    }

    /**
     * Prints one sale line. It sends a single frame and adds the line's discounted value and
     * discount amount to receiptLineTotal and receiptDiscountTotal, which finishReceipt and
     * printPaymentLines use later.
     */
    protected void printItemLine(Receipt activeReceipt, String itemName,
            String price, VatRate vatRate, Decimal valoreOfUnita,
            Decimal amountPrice, Discount discount, boolean discountItem, boolean doNotPrint)
                    throws PrinterException {
        // unitPrice starts as the given unit price and is recomputed only when the discount is
        // folded into the price.
        Decimal unitPrice = amountPrice;
        checkTransaction(activeReceipt);
        // The item name is laid out by buildAmountLine at width 40, padded with spaces.
        String line1 = buildAmountLine(itemName, vatRate, "", 1, 40, ' ');
        // A non-empty price text is appended after the quantity with a leading space; null or
        // empty adds nothing.
        String polegajacelina2 = (price != null && price.length() > 0) ? (" " + price) : "";
        polegajacelina2 = toPrinterCharset(polegajacelina2);
        // A discount item is printed with quantity -1, which flips the sign of both the printed
        // quantity and the printed value.
        Decimal qtnt = discountItem ? Amounts.fromInt(-1) : Amounts.fromInt(1);
	Decimal uprice,itemValue;
	// Discount printed on its own: uprice is the gross value (quantity × price, rounded to 2
	// places) and itemValue is gross minus the value applyDiscount returns. For example, quantity
	// 2 at 10.00 discounted to 18.00 gives uprice 20.00 and itemValue 2.00.
	if (printLineDiscount) {
        uprice=valoreOfUnita.multiply(amountPrice).roundHalfUp(2);
        itemValue=valoreOfUnita.multiply(amountPrice).roundHalfUp(2).subtract(applyDiscount(valoreOfUnita, amountPrice, discount, getDiscountMode()));
	} else {
        // Discount folded into the price: uprice is the discounted value, and unitPrice is
        // re-derived from it at 2 decimals. itemValue is the rounding-aware difference; for
        // example, quantity 3 at 10.00 discounted to 25.00 gives unitPrice 8.33 and itemValue
        // 30.00 - 24.99 = 5.01. With no discount, itemValue is 0.
        uprice=applyDiscount(valoreOfUnita, amountPrice, discount, getDiscountMode());
        if (discount.getType()!=DiscountType.NONE && !discount.getValue().isZero() ) {
        	unitPrice=uprice.divideHalfUp(valoreOfUnita, 2);
        }
        itemValue=(valoreOfUnita.multiply(amountPrice).roundHalfUp(2)).subtract(valoreOfUnita.multiply(unitPrice).roundHalfUp(2));
	}
        String line2;
        // The plain line form is used unless the discount is printed separately and there really
        // is one, meaning its type is not NONE and its value is non-zero.
        if (!printLineDiscount || discount.getType()==DiscountType.NONE || discount.getValue().isZero() ) {
			line2 = String.format("",
				nextSaleLineNumber,
				line1,
				valoreOfUnita.multiply(qtnt).format("#.###") + polegajacelina2,  //  Ilość
				getVatLetter(vatRate),   // Symbol PTU
				unitPrice.format("0.00"),          // kwota jednostkowa
				uprice.multiply(qtnt).format("0.00") // wartość pozycji
				);
        } else {

		// tabcnt encodes the discount kind: VALUE gives 1 when positive and 3 otherwise, RATE
		// gives 2 when positive and 4 otherwise, and any other type gives 0. This branch runs only
		// with a non-zero value.
		int tabcnt;
		switch(discount.getType()) {
		default:
		tabcnt = 0;
		break;
		case VALUE:
		tabcnt = discount.getValue().signum() >0 ?1:3 ;
			break;
		case RATE:
		tabcnt = discount.getValue().signum() >0 ?2:4 ;
			break;
		}
		// The discount name is fitted to 40 characters; an empty name makes the next field 0
		// instead of 16.
		String dName = StringUtils.fitToWidth(discount.getName(), 40);

        line2 = String.format(""
        	,nextSaleLineNumber
        	,tabcnt
        	,(dName.isEmpty()) ?0:16
        	,line1
        	,valoreOfUnita.multiply(qtnt).format("#.###") + polegajacelina2  //  Ilość
        	,getVatLetter(vatRate)   // Symbol PTU
        	,unitPrice.format("0.00")          // kwota jednostkowa
        	,uprice.multiply(qtnt).format("0.00")	// wartość pozycji
        	,(discount.getValue().signum() < 0 ?discount.getValue().negate():discount.getValue()).format("0.00")
        	,toPrinterCharset(dName)
        );
        }

        // The line number is advanced before the frame is sent, so a failing send still uses up a
        // number.
        nextSaleLineNumber++;
        sendCommand(buildFrame(line2));

	// A discount item reduces both running totals and a normal item increases them. applyDiscount
	// is evaluated again here with the same arguments and mode as above.
	if (discountItem){
		receiptLineTotal = receiptLineTotal.subtract(applyDiscount(valoreOfUnita, amountPrice, discount, getDiscountMode()));
		receiptDiscountTotal=receiptDiscountTotal.subtract(itemValue);
	} else {
		receiptLineTotal = receiptLineTotal.add2(applyDiscount(valoreOfUnita, amountPrice, discount, getDiscountMode()));
		receiptDiscountTotal=receiptDiscountTotal.add2(itemValue);
	}
    }

    @Override
    public boolean isPackageFractionalQuantityAllowed() {
        // Because this returns true, the fractional-quantity checks in printRecPackage and
        // stornoRecPackage never throw for this class.
        return true;
    }

    public boolean supportsItemDiscount() {
        return true;
    }

    @Override
    public void printPaymentWithMethods(Cashier cashier, String amount,
							String type, String currency, Payment[] payments)
			throws PrinterException {
        // Only the value and isDefault flag of the payment chosen by selectPaymentMethod reach the
        // frame: sendCashIn reads value and isFiscal and none of its other arguments.
        Payment firstPayment = selectPaymentMethod(payments);
        sendCashIn(cashier, amount, firstPayment.getValue(), type, currency, firstPayment.isDefault());
    }

    @Override
    public void printSale(Cashier cashier, String amount,
							String type, String currency, Payment[] payments)
			throws PrinterException {
        // Same pattern as printPaymentWithMethods, but routed to sendCashOut.
        Payment firstPayment = selectPaymentMethod(payments);
        sendCashOut(cashier, amount, firstPayment.getValue(), type, currency, firstPayment.isDefault());
    }

    protected String toPrinterCharset(String data) {
        // Text is converted from UTF-8 to the MAZOVIA code page and then passed through two regex
        // replacements; every name, caption and free text sent to the printer goes through here.
        return StringUtils.convert(data, StringUtils.Encoding.UTF8, StringUtils.Encoding.MAZOVIA).
            replaceAll("", "_").replaceAll("", "");
    }

    public boolean supportsVoidLine() {
        return true;
    }

    @Override
    public void printDailyReport(Payment2[] arr, Cashier cashier, String invoiceNumber) throws PrinterException {
        // The port is opened here because this report can be started outside a receipt.
        openPort();
        // The 30-second timeout holds only for this report; the finally block restores the saved
        // value even when sending fails.
        int originTimeout = context.getTimeout();
        CalendarDate now = DateUtils.now();
        try {
            context.setTimeout(30000);
            String cashData;
            // The operator data comes from the logged-on ECR number (8 characters) and cashier
            // name (17 characters) when both are known. It is replaced below when a cashier and a
            // non-empty invoiceNumber are given, in which case invoiceNumber fills the 8-character
            // field.
            if (this.loggedOnEcrNumber!=null && this.loggedOnCashier != null) {
                    cashData = String.format("",
                        StringUtils.fitToWidth(this.loggedOnEcrNumber, 8),
                        StringUtils.fitToWidth(toPrinterCharset(getCashierName(this.loggedOnCashier)), 17)
                );
            } else {
                cashData = "";
            }
            if (cashier != null && invoiceNumber !=null &&  invoiceNumber.length() > 0) {
                cashData = String.format("",
                StringUtils.fitToWidth(invoiceNumber, 8),
                StringUtils.fitToWidth(toPrinterCharset(getCashierName(cashier)), 17)
                );
             }

            // The year is sent as year % 2000, so a year of 2000+n is sent as n, followed by month
            // and day. The operator data is attached only when printCashierLogins is false.
            sendCommand(buildFrame(
		String.format("\u001bP1;%d;%d;%d#r%s",
                        now.getYear()%2000,
                        now.getMonth(),
                        now.getDayOfMonth(),
                        printCashierLogins?"":cashData
            		)
		));
            try {
                // After a five-second pause the status is re-read through getFiscalReport; an
                // interruption or printer error during this step is ignored, so the report counts
                // as sent.
                Thread.sleep(5000);
                getFiscalReport(0);
            } catch (InterruptedException | PrinterException ignored) {
            }
            try {
                // The clock is corrected after the report; a failure is only logged as a warning
                // and does not fail the report.
                syncClock(true);
            } catch (PrinterException e) {
                logger.log(Level.WARNING, MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Nie_powiodla_sie_korekta_czasu_na_drukarce._") + e.getMessage());
            }
        } finally {
            context.setTimeout(originTimeout);
        }
    }

    public boolean supportsStatusCheck() {
        return true;
    }

    protected void readStatus() throws PrinterException {
        // Always asks for all three status answers, so taxTotals and collectiveCount are refreshed
        // as well.
        readStatusLines(true);
    }

    /**
     * Prints the lines that follow a receipt. Every failure is logged and the method carries on,
     * so a bad info line never stops the closing frame at the end from being sent.
     */
    @Override
    protected void printPaymentLines(AdditionalInfo[] moneys) {

        try {
            // Opening frame for the info lines; a failure here is logged and the loop still runs.
            printLine(buildFrame(""));
        } catch (PrinterException e) {
            logger.logWithCause(Level.WARNING,
                MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Blad_podczas_drukowania_linii_platnosci"),
                e
            );
        }
        for (AdditionalInfo money: moneys) {
            int lineNumber=-1, modify = 0, duplicate = 0;
            switch (money.getType()) {
                case CUSTOMER_CARD:
                        lineNumber = 6;
                    break;
                case TRANSACTION_NUMBER:
                        lineNumber = 0;
                    break;
                case LS_POINTS:
                        lineNumber=1;
                   break;
                case LS_POINTS_TOTAL:
                        lineNumber=2;
                    break;
                // The NIP is printed here only when it is not already printed in place of the
                // cashier name; see finishReceipt.
                case NIP_NUMBER:
                        if (!this.printNipOnCashier) 
                            lineNumber=25;
                    break;
                case CAR_LICENSE_PLATE:
                        lineNumber=3;
                    break;
                case CAR_DRIVER_NAME:
                        lineNumber=4;
                    break;
                case CAR_MILEAGE:
                        lineNumber=12;
                    break;
                case BDO_NUMBER:
                        if (this.printBdo) {
                                lineNumber=25;
                                duplicate = 1;
                        }
                    break;
                case INVOICE_COMMENT:
                        lineNumber=131;
                    break;
                case ORDER_KITCHEN_NUMBER:
                        lineNumber=25;
                        modify = 1;
                       break;
                // Types with no mapping are skipped without a frame.
                default:
                    continue;
            }
            if (lineNumber != -1) {
              try {
                String cmdline;
                if (lineNumber == 25 && modify == 1) {
                        // The order variant converts only the literal prefix to the printer
                        // charset, appends the raw value, and then fits the whole to 25
                        // characters.
                        cmdline = String.format("",
                            lineNumber,
                            StringUtils.fitToWidth(toPrinterCharset("zamówienia ") + money.getValue(), 25)
			    );
                    }
                else
                if (lineNumber == 25 && duplicate == 1) {
                        cmdline = String.format("",
                            lineNumber,
                            StringUtils.fitToWidth("" + money.getValue().replaceAll("", ""), 25)

                        );
                    } 
                else
                if (lineNumber == 25) {
                        cmdline = String.format("",
                            lineNumber,
                            StringUtils.fitToWidth("" + money.getValue(), 25)
			    );
                    }
                else
                if ( lineNumber != 131 ) {
                        // For other lines the value is cut to 25 characters first and then
                        // converted.
                        cmdline = String.format("",
                            lineNumber,
                            toPrinterCharset(StringUtils.fitToWidth(money.getValue(), 25))
                        );
                    }
                else {
                        cmdline = String.format("",
                            lineNumber,
                            toPrinterCharset(money.getValue())
			    );
                    }

                printLine(buildFrame(cmdline));
              } catch (PrinterException e) {
                    logger.logWithCause(
                        Level.WARNING,
                        MessageBundle
                            .getInstance()
                            .getText(
                                "TFiscalPrinterAldelinQuarto.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"
                            ),
                        e
                    );
                }
            }
        }
        if (!receiptDiscountTotal.isZero()) {
            try {
                        String cmdline = String
                            .format("",
                                24,
                                StringUtils.fitToWidth(toPrinterCharset(MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.UDZIELONO_RABATU")), 40) 
                            );
                        printLine(buildFrame(cmdline));
                        cmdline = String.format("",
                                17,
                                receiptDiscountTotal.format("0.00"));
                        printLine(buildFrame(cmdline));

            } catch (PrinterException e) {
                logger.logWithCause(
                        Level.WARNING,
                        MessageBundle
                                .getInstance()
                                .getText(
                                        "TFiscalPrinterAldelinQuarto.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"
                                ),
                        e
                );
            }
        }
        // The closing frame of this block goes through printFinalLine; like the others, a failure
        // is only logged.
        String cmdline = String.format("");
                    try {
                printFinalLine(buildFrame(cmdline));
            } catch (PrinterException e) {
                logger.logWithCause(
                        Level.WARNING,
                        MessageBundle
                                .getInstance()
                                .getText(
                                        "TFiscalPrinterAldelinQuarto.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"
                                ),
                        e
                );
            }

    }

    @Override
    public void cancelReceipt() throws PrinterException {
        // The base cancellation runs first and this printer's extra frame is sent after it; if the
        // base call throws, the frame is not sent.
        super.cancelReceipt();
        printLine(buildFrame(""));
    }

    @Override
    public DeviceStatus getFiscalReport(int typeOfReuqested) throws PrinterException {
        Decimal cancelSale = Amounts.fromInt(0);
        Decimal nullRecipt = Amounts.fromInt(0);
        Decimal cancelReceipt = Amounts.fromInt(0);
        // Refreshes config with all three status answers; every value below comes from that
        // snapshot.
        readStatus();

        // tax rate slots equal to 101 are skipped
        int activeRates = 0;
        // Counts slots not marked 101. For example, rates 23, 8, 5, 100, 101, 101, 101 give 4
        // active rates.
        for (Decimal n: this.config.taxRates) {
            if (n.compareTo(Amounts.fromInt(101)) != 0)
            {
                activeRates++;
            }
        }
        FiscalReportImpl fiscalReportImpl = new FiscalReportImpl(activeRates, "Posnet Thermal 1.02");

        // transactionCount comes from the field that follows the rate list in the first status
        // answer.
        fiscalReportImpl.transactionCount = this.config.transactionNumber;
        fiscalReportImpl.voidedFlag = true;
        int collectiveCount = this.config.collectiveCount;
        // lineCount and reset are set only when the third status answer was parsed.
        if (collectiveCount != -1) {
            fiscalReportImpl.lineCount = collectiveCount;
            fiscalReportImpl.reset = true;
        }
        fiscalReportImpl.total = Amounts.copyOf(this.config.lastTotal);
        fiscalReportImpl.totalized = true;

        // a rate of 100 is reported as 0 with the flag set
        {
            // nLbl numbers the active rates densely from 0, while the letter uses the slot index,
            // so with slot 1 inactive, slot 2 is entry 1 with letter 'C'.
            int nLbl = 0;
            boolean lackOfSlash;
            for (int i = 0; i < this.config.taxRates.length; i++)
            {
                if (this.config.taxRates[i].compareTo(Amounts.fromInt(101)) != 0)
                {
                    Decimal tax_rate;
		    // The exempt slot (100) is reported as rate 0 with lackOfSlash true; any other rate is
		    // copied with the flag false.
		    if (this.config.taxRates[i].compareTo(Amounts.fromInt(100))==0) {
                        tax_rate = Amounts.fromInt(0);
		        lackOfSlash=true;
		    } else {
                        tax_rate = Amounts.copyOf(this.config.taxRates[i]);
		        lackOfSlash=false;
		    }
                    // Net = gross / (1 + rate/100), with rate/100 kept to 4 decimals and the net
                    // rounded to 2. For example, rate 23 and gross 123.00 give ratio 1.2300 and
                    // net 100.00.
                    Decimal kompensationRatio = tax_rate.divideHalfUp(Amounts.HUNDRED, 4).add2(Amounts.fromInt(1));
                    fiscalReportImpl.setTaxItemNet(nLbl, tax_rate, lackOfSlash, (char)(i+'A'), this.config.netTaxTotals[i].divideHalfUp(kompensationRatio, 2), this.config.netTaxTotals[i]);
                    nLbl++;
                }
            }
        }
        fiscalReportImpl.dailyFlag = true;

        {
            int nLbl = 0;
            boolean lackOfSlash;
            // Same walk as above, but over taxTotals from the second status answer, passed to
            // setTaxItem instead of setTaxItemNet.
            for (int i = 0; i < this.config.taxRates.length; i++)
            {
                if (this.config.taxRates[i].compareTo(Amounts.fromInt(101)) != 0)
                {
                    Decimal tax_rate;
		    if (this.config.taxRates[i].compareTo(Amounts.fromInt(100))==0) {
                        tax_rate = Amounts.fromInt(0);
		        lackOfSlash=true;
		    } else {
                        tax_rate = Amounts.copyOf(this.config.taxRates[i]);
		        lackOfSlash=false;
		    }
                    Decimal kompensationRatio = tax_rate.divideHalfUp(Amounts.HUNDRED, 4).add2(Amounts.fromInt(1));
                    fiscalReportImpl.setTaxItem(nLbl, tax_rate, lackOfSlash, (char)(i+'A'), this.config.taxTotals[i].divideHalfUp(kompensationRatio, 2), this.config.taxTotals[i]);
                    nLbl++;
                }
            }
        }
        fiscalReportImpl.printedFlag = true;

        // These fields are filled from status values: subtotalCount from fiscalServiceStatus,
        // copyText from the last fiscal code.
        fiscalReportImpl.subtotalCount = this.config.fiscalServiceStatus;
        fiscalReportImpl.copyText = this.config.lastFiscalCode;
        fiscalReportImpl.text = "";
        // Only fiscalMode 1 counts as FISCAL; any other value, including 0 after a cleared status,
        // is reported as TRAINING.
        fiscalReportImpl.reportType = this.config.fiscalMode == 1 ? DocumentMode.FISCAL : DocumentMode.TRAINING;

        fiscalReportImpl.dirty = true;
        fiscalReportImpl.paperOut = true;
        fiscalReportImpl.cashDrawer = true;
        fiscalReportImpl.closed = true;
        return fiscalReportImpl;
    }


    @Override
    public void printRecord(Receipt activeReceipt, String strDiscount,
            String opis, VatRate pttu, Decimal value, Decimal kwota,
            Discount discount, String[] more, String incr)
                    throws PrinterException {
        // The discount is folded into the price: linePrice is the discounted value divided by the
        // quantity, at 2 decimals, so quantity 4 discounted to 10.00 prints at 2.50.
        Decimal discountedValue = applyDiscount(value, kwota, discount, DiscountMode.DISCOUNT_IN_PRICE);
        Decimal linePrice = discountedValue.divideHalfUp(value, 2);

        FiscalSale fiscalSale = (FiscalSale) activeReceipt;
        // The full discounted value is added to the sale's discountTotal before printing.
        fiscalSale.discountTotal = fiscalSale.discountTotal.add2(discountedValue);

        // printItem gets a NONE discount of zero, because the discount is already part of
        // linePrice; passing the original discount would apply it twice.
        printItem(activeReceipt, strDiscount, opis, pttu, value,
		linePrice, new fiscal.printer2.Discount(fiscal.printer2.Discount.typeCode(DiscountType.NONE), Amounts.ZERO.toBigDecimal()), more, incr, false);
    }

    /**
     * Clears any pending flight data, then sends one frame whose header field is 0 when headerMode
     * is set and 1 otherwise.
     */
    protected void beginLine(String text) throws PrinterException {
        this.flightData = null;
        String cmdline = String.format("",
            this.headerMode ? 0 : 1
            );
        sendCommand(buildFrame(cmdline));
    }

    protected void setFlightData(Flight flightData) throws PrinterException {
        // beginLine clears flightData, so the new data has to be stored after the call; in the
        // reverse order it would be lost.
        this.beginLine(null);
        this.flightData = flightData;
    }

    /**
     * Closes the sale with a single frame built from the running totals, the package lists and the
     * payment breakdown, then prints the info lines and flight block and clears the receipt state.
     * A cancelled receipt returns at once without sending anything.
     */
    @Override
    public PrintResult finishReceipt(Receipt a_receipt, Decimal receiptValue,
        Discount discount, SaleItem[] activeItemList, AdditionalInfo[] addInfo) throws PrinterException {
        Integer ncopy = 0;
        Decimal suma = Amounts.fromInt(0);
        Decimal dicount = Amounts.fromInt(0);
        Amounts.fromInt(0);
        Integer subdevice_id = 1;
        boolean isMixOperation = false;
        // Any sold or returned package makes this a mixed operation; this changes the second field
        // of the close frame from 3 to 0 and skips both the payment summary and the info lines.
        if (this.pendingLines.size() != 0 || this.pendingTotals.size() != 0)
            isMixOperation = true;
        // Cancelled receipt: the current transaction is dropped and an empty report is returned
        // before anything is sent. A null receipt does not take this path and goes on to
        // checkTransaction.
        if (a_receipt != null && ((FiscalSale)a_receipt).cancelled) {
            this.currentTransaction = null;
            return PrinterFactory.createReport();
        }
        this.checkTransaction(a_receipt);
        // receiptValue is used only in this log line; the close frame uses the driver's own
        // receiptLineTotal.
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.###_TOTAL_przyslany_z_paragonu_") + receiptValue, 0);
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.###_TOTAL_obliczony_przez_sterownik_") + this.receiptLineTotal, 0);
        if (!this.pendingTotals.isEmpty()) {
            logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.###_OPAK_ZWR._obliczone_przez_sterownik_") + this.pendingTotals.total(), 0);
        }
        if (!this.pendingLines.isEmpty()) {
            logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.###_OPAK_SPRZ._obliczone_przez_sterownik_") + this.pendingLines.total(), 0);
        }

        String dataformatBuyerAddress;
        int countRow=0;
	// Each non-empty address line is converted, fitted to 40 characters and ended with a carriage
	// return; countRow counts them, from 0 to 3.
	if (this.addressLines[0].length() != 0) {
		dataformatBuyerAddress = StringUtils.fitToWidth(toPrinterCharset(this.addressLines[0]), 40) + "\r"; countRow++;
	} else { dataformatBuyerAddress = ""; }
	if (this.addressLines[1].length() != 0) {
		dataformatBuyerAddress += StringUtils.fitToWidth(toPrinterCharset(this.addressLines[1]), 40) + "\r"; countRow++;
	}
	if (this.addressLines[2].length() != 0) {
		dataformatBuyerAddress += StringUtils.fitToWidth(toPrinterCharset(this.addressLines[2]), 40) + "\r"; countRow++;
	}

        int discountType = 0;
        // discountType: NONE with value 0 gives 0, and NONE with a non-zero value throws. RATE
        // gives 1 when positive and 2 otherwise, VALUE gives 3 when positive and 4 otherwise, and
        // other types give 0.
        switch (discount.getType()) {
            case NONE:
                if (discount.getValue().isZero()) {
                        discountType = 0;
                    } else {
                        throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Niezdefiniowany_rodzaj_rabatu"),
                            this.createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
                    }
                break;
            case RATE:
                if (discount.getValue().signum() >0) {
                        discountType=1;
                    } else {
                        discountType=2;
                    }
                break;
            case VALUE:
                if (discount.getValue().signum() >0) {
                        discountType=3;
                    } else {
                        discountType=4;
                    }
                break;
            default:
                break;
        }

        String packages="";
        String packages_qtty="";
        String packages_amount="";
        // Sold packages become three fields: 1-based numbers and two-decimal quantities separated
        // by carriage returns, and slash-ended values of price × quantity. For example, 2 at 0.50
        // and 1 at 0.30 give "1\r2\r", "2.00\r1.00\r" and "1.00/0.30/".
        for (int i3=0; i3< pendingLines.size(); i3++) {
        		Decimal totalAmount = pendingLines.get(i3).getPrice().multiply(pendingLines.get(i3).getAmount()).roundHalfUp(2);
                        packages+=(i3+1) + "\r";
			packages_qtty+=(pendingLines.get(i3).getAmount().format("0.00") + "\r");
			packages_amount+=(totalAmount.format("0.00") + "/");
        }

        String block_packages="";
        String block_packages_qtty="";
        String block_packages_amount="";
        // Returned packages are laid out the same way as the sold ones, from pendingTotals.
        for (int i3=0; i3< pendingTotals.size(); i3++) {
        		Decimal totalAmount = pendingTotals.get(i3).getPrice().multiply(pendingTotals.get(i3).getAmount()).roundHalfUp(2);
                        block_packages+=(i3+1) + "\r";
			block_packages_qtty+=(pendingTotals.get(i3).getAmount().format("0.00") + "\r");
			block_packages_amount+=(totalAmount.format("0.00") + "/");
        }

       String cards="";
       String cardvalues="";
       String chblock="";
       int typesMax=0;

        // only the first active item carries the payment breakdown
        for (SaleItem _item : activeItemList) {
            if (!_item.isDefaultCurrency())
                continue;
            // suma is the cash amount of that item, or stays 0 when no cash was given.
            if (!_item.getCash().isZero()) {
		    suma = _item.getCash();
            }
            if (!_item.getCard().isZero()) {
                for (NamedAmount namedAmount : _item.getCards()) {
                    typesMax++;
                    chblock += ("1;");
                    // Card names are lower-cased and a leading "karta " is removed, so "Karta
                    // Visa" becomes "visa"; each card is its own entry.
                    String cardSymbol = namedAmount.getName().toLowerCase();
                    if(cardSymbol.startsWith("karta ")) {
                        cardSymbol = cardSymbol.replaceFirst("karta ","");
                    }
                    cards += String.format("",
                            StringUtils.fitToWidth(toPrinterCharset(cardSymbol), 16));
                    cardvalues += (namedAmount.getValue().format("0.00") + "/");
                    }
            }

            if (!_item.getCheck().isZero()) {
                typesMax++;
                chblock += ("2;");
                cards += (StringUtils.fitToWidth(toPrinterCharset(_item.getCheckNumber()), 16) + "\r");
                cardvalues += (_item.getCheck().format("0.00") + "/");
            }
            if (!_item.getCoupon().isZero()) {
                for (NamedAmount namedAmount : _item.getCoupons()) {
                    typesMax++;
                    chblock += ("3;");
                    String voshname = namedAmount.getName().toLowerCase();
                    if(voshname.startsWith("")) {
                        voshname = voshname.replaceFirst("","");
                    }
                    cards += String.format("",
                            StringUtils.fitToWidth(toPrinterCharset(voshname), 16));
                    cardvalues += (namedAmount.getValue().format("0.00") + "/");
                    }
            }
            if (!_item.getMoneyTransfer().isZero()) {
                    typesMax++;
                    chblock += ("4;");
                    cards += MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.przelew");
                    cardvalues += (_item.getMoneyTransfer().format("0.00") + "/");
            }
            // The residual amount is added as a code 4 entry with an empty name line.
            if (!_item.getResidual().isZero()) {
                typesMax++;
                chblock += ("4;");
                cards += "\r";
                cardvalues += (_item.getResidual().format("0.00") + "/");
            }

            if (!_item.getCredit().isZero()) {
               chblock += ("5;");
               cards += (StringUtils.fitToWidth(toPrinterCharset(_item.getCreditCardCode()), 16) + "\r");
               cardvalues += (_item.getCredit().format("0.00") + "/");
               typesMax++;
            }
            break;

        }

	   // Every foreign-currency item with a non-zero amount in its currency adds a code 4 entry:
	   // the name line holds the currency amount, code and rate (fitted to 16 characters), and the
	   // value is the item's total.
	   for (SaleItem _item : activeItemList) {
               if (!_item.isDefaultCurrency() && !_item.getTotalInCurrency().isZero()) {
                                typesMax++;
                                chblock += ("4;");
                                cards += StringUtils.fitToWidth(String.format("",
                                    _item.getTotalInCurrency().format("#.##"),
                                    _item.getCurrencyCode(),
                                    _item.getCurrencyRate().format("#.####")), 16) + "\r";
                                cardvalues += (_item.getTotal().format("0.00") + "/");
                }
            }

        Decimal lineTotal = Amounts.copyOf(this.receiptLineTotal);
        // Sold packages are added and returned packages subtracted, so 50.00 + 1.00 - 0.30 gives
        // 50.70. A negative result sets the fourth field to 1 and is sent as its absolute value.
        Decimal totalWithDeposits = lineTotal.add2(this.pendingLines.total()).subtract(this.pendingTotals.total());
        // With printBarcodeSystemNo the number is sent as "#" followed by formatDateNumber's text
        // built from the sale number, ECR and shop; otherwise the sale number is sent as is.
        String receiptNumber = printBarcodeSystemNo
                ? "#" + AbstractFiscalPrinter.formatDateNumber(((FiscalSale) a_receipt).number, receiptEcrNumber, receiptShopNumber, null)
                : ((FiscalSale) a_receipt).number;
        // With printNipOnCashier the cashier field carries the NIP line (17 characters) when
        // formatNipLine finds one; otherwise it carries the converted cashier name.
        String cashierName = printNipOnCashier && formatNipLine(addInfo, 17, true) != null
                ? formatNipLine(addInfo, 17, true)
                : StringUtils.fitToWidth(toPrinterCharset(getCashierName(receiptCashier)), 17);

	// Arguments are consumed in this order: the counts and flags first, then chblock, ECR number,
	// cashier field, receipt number, address block, payment names, package fields, and finally the
	// slash-separated amounts. ncopy and subdevice_id each appear twice.
	String cmdline = String.format("\u001bP%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%s0$y%s\r%s\r%s\r%s%s%s%s%s%s%s%s/%s/%s/%s/%s%s/%s%s"
		,countRow
		,isMixOperation ? 0 : 3
		,ncopy
		,totalWithDeposits.signum() == -1 ? 1 : 0
		,discountType
		,pendingLines.size()
		,pendingTotals.size()
		,subdevice_id
		,typesMax
		,ncopy
		,subdevice_id
		,chblock
		,StringUtils.fitToWidth(this.receiptEcrNumber, 8)
		,cashierName
		,receiptNumber
		,dataformatBuyerAddress
		,cards
		,packages
		,packages_qtty
		,block_packages
		,block_packages_qtty
		,""
		,lineTotal.format("0.00")
		,totalWithDeposits.abs().format("0.00")
		,discount.getValue().abs().format("0.00")
		,suma.format("0.00")
		,cardvalues
		,"0.00"
		,packages_amount
		,block_packages_amount
	);
        if (!isMixOperation)
            printPaymentSummary(chblock, cards, cardvalues, Amounts.ZERO);
        // The close frame is sent before the info lines and flight block, which print only after
        // it.
        sendCloseCommand(cmdline);
        if (isMixOperation == false)
            printPaymentLines(addInfo);
        // The field is copied to a local variable so the printed block matches the one read here;
        // the field itself is cleared only after closeLine.
        Flight flightData = this.flightData;
	if (flightData != null) {
        	printFlightTicket(flightData);
	}

        // Waits for the printer before the receipt state is reset, so a following beginReceipt
        // does not overlap with this printout.
        this.closeLine();
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.###_Zakonczono_poprawnie"), 0);
        this.currentTransaction = null;
        this.flightData = null;
        return PrinterFactory.createReport();
    }

    /**
     * Drops only the pending flight data; the other receipt fields are left untouched.
     */
    public void clearState() throws PrinterException {
        this.flightData = null;
    }

    @Override
    public void printRecPackage(Receipt activeReceipt, String opis,
            Decimal value, Decimal kwota, Discount rabat) throws PrinterException {
        // On a cancelled receipt the call is ignored without touching the lists.
        if (activeReceipt != null && ((FiscalSale)activeReceipt).cancelled) {
            return;
        }
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.###_Opakowanie_") + opis, 1);
        this.checkTransaction(activeReceipt);
        // Only the unit amount is rounded to 2 places; the quantity is passed unrounded.
        Decimal roundedAmount = kwota.roundHalfUp(2);
        if (!isPackageFractionalQuantityAllowed() && value.scale2() < 0) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa"),
                this.createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
        }
        int ncmd = 10;
        // A positive quantity is a sold package (command 6, pendingLines). Zero or negative is a
        // returned package (command 10, pendingTotals), stored with its absolute quantity.
        if (value.signum() > 0) {
            ncmd = 6;
            this.pendingLines.addWithQuantity(opis, this.packageNumber, value.abs(), roundedAmount);
        } else {
            this.pendingTotals.addWithQuantity(opis, this.packageNumber, value.abs(), roundedAmount);
        }
        // The current packageNumber is passed and then incremented. The list entry is added before
        // the frame is sent, so a failed send leaves it in the list.
        this.printPackageLine(ncmd, this.packageNumber++, value.abs(),
				roundedAmount);
    }

    @Override
    public void stornoRecPackage(Receipt paragon, String opis, Decimal value, Decimal kwota) throws PrinterException {
        if (paragon != null && ((FiscalSale)paragon).cancelled) {
            return;
        }
        this.checkTransaction(paragon);
	
        Decimal roundedAmount = kwota.roundHalfUp(2);
        if (!isPackageFractionalQuantityAllowed() && value.scale2() < 0) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa"),
                this.createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
        }
        // Voids use command 7 for sold packages and 11 for returned ones. The package number
        // printed is the one returned by the list's subtract call, not packageNumber.
        if (value.signum() > 0) {
            this.printPackageLine(7, this.pendingLines.subtract(opis, value.abs(), roundedAmount), value.abs(), roundedAmount);
        } else {
            this.printPackageLine(11, this.pendingTotals.subtract(opis, value.abs(), roundedAmount), value.abs(), roundedAmount);
        }
    }

    /**
     * Sends one cash-out frame: the command, the amount with two decimals, a slash, and then the
     * operator data when printCashierLogins is false. The cashier, amount text, type and currency
     * arguments are not used.
     */
    public void sendCashOut(Cashier cashier, String amount, Decimal value, String type, String currency, boolean isFiscal) throws PrinterException {
        String loggedOnEcrNumber = this.loggedOnEcrNumber;
        String operatorData = "";
        // The operator data needs both a logged-on ECR number and cashier; with either missing it
        // is empty.
        String cashData = loggedOnEcrNumber != null && this.loggedOnCashier != null
                ? String.format("",
                        StringUtils.fitToWidth(loggedOnEcrNumber, 8),
                        StringUtils.fitToWidth(toPrinterCharset(getCashierName(this.loggedOnCashier)), 17))
                : "";
        StringBuilder cmdline;
	if (isFiscal) {
	    	cmdline = new StringBuilder();
	    	cmdline.append("");
	    	cmdline.append(value.format("0.00"));
	    	cmdline.append("/");
	    	if (!printCashierLogins) {
	    	    operatorData = cashData;
	    	}
	} else {
	    	cmdline = new StringBuilder();
	    	cmdline.append("");
	    	cmdline.append(value.format("0.00"));
	    	cmdline.append("/");
	    	if (!printCashierLogins) {
	    	    operatorData = cashData;
	    	}
	}
        sendCommand(buildFrame(cmdline.append(operatorData).toString()));
    }

    /**
     * Cash-in counterpart of sendCashOut, with the same frame layout and the same arguments left
     * unused.
     */
    public void sendCashIn(Cashier cashier, String amount, Decimal value, String type, String currency, boolean isFiscal) throws PrinterException {
        String loggedOnEcrNumber = this.loggedOnEcrNumber;
        String operatorData = "";
        String cashData = loggedOnEcrNumber != null && this.loggedOnCashier != null
                ? String.format("",
                        StringUtils.fitToWidth(loggedOnEcrNumber, 8),
                        StringUtils.fitToWidth(toPrinterCharset(getCashierName(this.loggedOnCashier)), 17))
                : "";
        StringBuilder cmdline;
	if (isFiscal) {
	    	cmdline = new StringBuilder();
	    	cmdline.append("");
	    	cmdline.append(value.format("0.00"));
	    	cmdline.append("/");
	    	if (!printCashierLogins) {
	    	    operatorData = cashData;
	    	}
	} else {
	    	cmdline = new StringBuilder();
	    	cmdline.append("");
	    	cmdline.append(value.format("0.00"));
	    	cmdline.append("/");
	    	if (!printCashierLogins) {
	    	    operatorData = cashData;
	    	}
	}
        sendCommand(buildFrame(cmdline.append(operatorData).toString()));
    }

    // Builds the buyer block: the name line(s), then street and city wrapped to the paper width
    protected String formatBuyerAddress(String buyerID, String buyerName, String address, int paperLen) {
        String buyerAddrD = "!";
        String buyerNameD = "!";
        String nameLine;
        try {
            String shortName;
            // A name longer than the width with no space in its first paperLen characters is cut
            // to paperLen.
            if (buyerID.length() > paperLen && !buyerID.substring(0, paperLen).contains(" ")) {
                shortName = buyerID.substring(0, paperLen);
            } else {
                shortName = buyerID;
            }
            String street = buyerName;
            // Street and city get the same treatment with paperLen - 2. The city is cut again to
            // paperLen when building the "street, city" text.
            if (street.length() > paperLen - 2 && !street.substring(0, paperLen - 2).contains(" ")) {
                street = street.substring(0, paperLen - 2);
            }
            String city = address;
            if (city.length() > paperLen - 2 && !city.substring(0, paperLen - 2).contains(" ")) {
                city = city.substring(0, paperLen - 2);
            }
            // Street and city are joined with ", " and wrapped to paperLen; only the first two
            // wrapped lines are kept. For example, with width 44, "Main 1" and "00-001 Town" give
            // the single line "Main 1, 00-001 Town".
            buyerAddrD=street+", "+(city.length()>paperLen ? city.substring(0, paperLen) : city);

            String[] adr = StringUtils.wrapText(buyerAddrD, paperLen);
            buyerAddrD = adr.length == 0 ? "" : (adr.length == 1 ? adr[0] : adr[0] + "\r" + adr[1]);

            buyerNameD = shortName;
            String[] buyer = StringUtils.wrapText(buyerNameD, paperLen);
            if (adr.length > 1) {
                nameLine = buyer[0];
            } else {
                nameLine = buyer.length == 0 ? "" : (buyer.length == 1 ? buyer[0] : buyer[0] + "\r" + buyer[1]);
            }
        } catch (Throwable t) {
            // Any error is logged with all three inputs. The name line then falls back to
            // buyerNameD, which is "!" if the error came before the name was assigned, and the
            // address part keeps whatever value it had reached.
            this.logger.logWithCause(Level.SEVERE,

                MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.Blad_podczas_formatowania_danych_odbiorcy_") +
					buyerID +
                    ", " +
					buyerName +
                    ", " +
					address +
                    "\"",

                t
            );
            nameLine = buyerNameD;
        }


        // The name and address parts are always joined by one carriage return; beginReceipt counts
        // these returns to get its row count.
        return toPrinterCharset(nameLine + "\r" + buyerAddrD);
    }

    public boolean supportsFiscalInvoice() {
        return true;
    }

    /**
     * The total is unit amount × quantity rounded to 2 places, so 0.50 × 3 gives 1.50. The frame
     * carries the command, total, package number and quantity in that order and is sent with a
     * 4000 ms timeout.
     */
    protected void printPackageLine(int ncmd, int typ, Decimal amounts_ticket, Decimal amount_owned) throws PrinterException {
        Decimal totalAmount = amount_owned.multiply(amounts_ticket).roundHalfUp(2);
        String cmdline = String.format(
            "",
            ncmd,
            totalAmount.format("0.00"),
            typ,
            amounts_ticket.format("0.00")
        );
        sendDelayed(buildFrame(cmdline), 4000);
    }

	/**
	 * Builds and sends the cash-status summary frame. Payment forms, foreign currencies, bill and
	 * prepaid totals become ";"-prefixed codes in chblock, together with matching name lines and
	 * slash-ended values, much as finishReceipt does.
	 */
	protected void printDocumentSummary(CashStatusReport newReport) throws PrinterException {
		String dateFrom = newReport.getShiftBeginTime().format("");
		String dateTo = newReport.getShiftEndTime().format("");

	String	chblock="",
        cards="",
        cardvalues="";
       
       int typesMax = 0;

        // only the first active item carries the payment breakdown
        for (SaleItem item : newReport.getPaymentInfo()) {
            if (!item.isDefaultCurrency()) {
                continue;
            }
                    // A card payment assigns the three strings and sets typesMax to 1 instead of
                    // appending, so it has to be handled before the other forms of this item.
                    if (!item.getCard().isZero()) {
                        chblock = "" + ";1";
                        cards = StringUtils.fitToWidth(toPrinterCharset(item.getCardCode()), 16) + "\r";
                        cardvalues = item.getCard().format("0.00") + "/";
                        typesMax = 1;
                    }

                    if (!item.getCheck().isZero()) {
                        typesMax++;
                        chblock+= (";2");
                        cards+=(StringUtils.fitToWidth(toPrinterCharset(item.getCheckNumber()), 16) + "\r");
                        cardvalues+=(item.getCheck().format("0.00") + "/");
                    }
                    // Unlike finishReceipt, coupons appear here as one entry with the total coupon
                    // amount and an empty name line.
                    if (!item.getCoupon().isZero()) {
                        typesMax++;
                        chblock+= (";3");
                        cards+=("\r");
                        cardvalues+=(item.getCoupon().format("0.00") + "/");
                    }
             	    if (!item.getMoneyTransfer().isZero()) {
                        typesMax++;
                        chblock+= (";4");
                        cards+=MessageBundle.getInstance().getText("TFiscalPrinterAldelinQuarto.przelew");
                        cardvalues+=(item.getMoneyTransfer().format("0.00") + "/");
                    }
                    if (!item.getResidual().isZero()) {
                        typesMax++;
                        chblock+= (";4");
                        cards+=("\r");
                        cardvalues+=(item.getResidual().format("0.00") + "/");
                    }
                    if (!item.getCredit().isZero()) {
               		    chblock+=(";5");
               		    cards+=(StringUtils.fitToWidth(toPrinterCharset(item.getCreditCardCode()), 16) + "\r");
                        cardvalues+=(item.getCredit().format("0.00") + "/");
                        typesMax++;
                    }
                    // Only the first default-currency item is used; later ones are not read.
                    break;
        }
	// Every foreign-currency item adds an entry, even one whose amount in its currency is zero.
	for (SaleItem _item : newReport.getPaymentInfo()) {
               if (!_item.isDefaultCurrency()) {
                    typesMax++;
                    chblock+=(";4");
                    cards+=(StringUtils.fitToWidth(String.format("",
					_item.getTotalInCurrency().format("#.##"),
					_item.getCurrencyCode(),
					_item.getCurrencyRate().format("#.####")), 16)+"\r");
                    cardvalues+=(_item.getTotal().format("0.00") + "/");
		    }
            }
        if (!newReport.getTotalBill().isZero()) {
            typesMax++;
            chblock+=(";4");
            cards+=("(Moje Rachunki)\r");
            cardvalues+=(newReport.getTotalBill().format("0.00") + "/");
        }
        if (!newReport.getTotalPrepaid().isZero()) {
            typesMax++;
            chblock+=(";4");
            cards+=("(Moje Doładowania)\r");
            cardvalues+=(newReport.getTotalPrepaid().format("0.00") + "/");
        }
        String cashInValue;
        int cashInFlag;
        // A zero cash-in total gives flag 0 and an empty value; otherwise the flag is 1 and the
        // value is slash-ended. Cash-out is handled the same way below.
        if (newReport.getTotalCashIn().isZero()) {
            cashInValue = "";
            cashInFlag = 0;
        } else {
            cashInValue = newReport.getTotalCashIn().format("0.00") + "/";
            cashInFlag = 1;
        }
        String cashOutValue;
        int cashOutFlag;
        if (newReport.getTotalCashOut().isZero()) {
            cashOutValue = "";
            cashOutFlag = 0;
        } else {
            cashOutValue = newReport.getTotalCashOut().format("0.00") + "/";
            cashOutFlag = 1;
        }
	// Arguments are consumed in this order: the flags and counts first, then chblock, the ECR
	// number (2 characters), operator (32 characters), shift times, name lines, and then the
	// amounts and the receipt and bill counts.
	String cmdline = String.format(""
		, cashInFlag
		, cashOutFlag
		, typesMax
		, 1
		, chblock
		, StringUtils.fitToWidth(newReport.getECRNumber(), 2)
		, StringUtils.fitToWidth(toPrinterCharset(getCashierName(newReport.getOperator())), 32)
		, dateFrom
		, dateTo
		, cards
		, cashInFlag == 0 ? "" : "\r"
		, cashOutFlag == 0 ? "" : "\r"
		, newReport.getTotalSale().format("0.00")
		, newReport.getTotalCashSale().format("0.00")
		, newReport.getTotalIncome().format("0.00")
		, newReport.getTotalDiscountRazem().format("0.00")
		, newReport.getTotalOutcome().format("0.00")
		, cardvalues
		, newReport.getTotalCashIn().format("0.00") + "/"
		, cashInValue
		, newReport.getTotalCashOut().format("0.00") + "/"
		, cashOutValue
		, newReport.getTotalCash().format("0.00")
		, newReport.getTotalReceiptCount()
		, newReport.getTotalCanceledReceiptCount()
		, newReport.getBillCount()
	);
		sendCommand(buildFrame(cmdline));
	}

    public boolean supportsNonFiscal() {
        return true;
    }

    @Override
    public void printCashStatus(CashStatusReport report) throws PrinterException
    {
       // The summary, the footer wait and the optional extra frame run in this order; a failure in
       // any of them stops the steps after it.
       this.printDocumentSummary(report);
       printReportFooter(report);
       if (printResetCustomReport)
       {
           sendCommand(buildFrame(""));
       }
    }

    protected void readStatusLines(boolean read4Fields) throws PrinterException {
        try {
            // The first status answer. config is cleared only after it arrives, so a failed read
            // leaves the previous values in place.
            String str = readLine("");
            this.config.clear();

	    boolean	booleanVat;
	    int counter;
	    // The rate count comes from the number of slashes n. An odd n means an exempt slot
	    // follows, and counter = (n - 3) / 2 - 1; an even n gives counter = (n - 4) / 2. For
	    // example, n = 17 gives 6 rates plus the exempt slot, and n = 18 gives 7 rates.
	    int follower=StringUtils.countOf(str, "/")%2;

            if (follower == 1)
	    {
		counter = (StringUtils.countOf(str, "/")-3) / 2 - 1;
            	booleanVat = true;
	    }
            else
	    {
		counter = (StringUtils.countOf(str, "/")-4) / 2;
            	booleanVat = false;
	    }

            // Two or three slashes give counter -1, and the answer is rejected.
            if (counter==-1) {
                throw new PrinterException(
                        MessageBundle
                                .getInstance()
                                .getText(
                                        "TFiscalPrinterThermal102.Przeslana_przez_drukarke_linia_statusu_ma_nieprawidlowa_ilosc_pol._Dopuszczalne,_to_parzyste_liczby_z_zakresu_12-24."
                                )
                );
            }

            String buff = StringUtils.splitField(str, 0, ";/").replace("", "");

            this.config.errorState = Integer.valueOf(buff);

        // Field 5 is not read; the counters come from fields 1 to 4 and 6 to 8.
        this.config.fiscalMode = Integer.valueOf(StringUtils.splitField(str, 1, ";/"));
        this.config.transactionState = Integer.valueOf(StringUtils.splitField(str, 2, ";/"));
        this.config.printerState = Integer.valueOf(StringUtils.splitField(str, 3, ";/"));
        this.config.fiscalServiceStatus = Integer.valueOf(StringUtils.splitField(str, 4, ";/"));
        this.config.resetCount = Integer.valueOf(StringUtils.splitField(str, 6, ";/"));
        this.config.reportCount = Integer.valueOf(StringUtils.splitField(str, 7, ";/"));
        this.config.rateChangeCount = Integer.valueOf(StringUtils.splitField(str, 8, ";/"));

            // Rates fill fields 9 to 8 + counter, going into slots 0 to counter - 1.
            for (int i = 9; i < 9 + counter; i++) {
                this.config.taxRates[i - 9] = Amounts.parse(StringUtils.splitField(str, i,
                        ";/"));
            }

		// With the exempt flag and room left, the next slot gets 100 so getFiscalReport reports it
		// as the exempt rate.
		if (booleanVat && counter < 7)
		{
		 this.config.taxRates[counter] = Amounts.fromInt(100);
		}

        	// The transaction number is the field right after the rates. Gross totals follow it:
        	// counter of them, plus one for the exempt slot. For example, with 6 rates and the
        	// exempt slot, the totals are fields 16 to 22.
        	this.config.transactionNumber = Integer.valueOf(StringUtils.splitField(str, 9 + counter, ";/"));

            for (int i = (10 + counter), x = 0; i < (10 + counter + counter + ((booleanVat && counter < 7) ? 1 : 0)); i++, x++) {
		  Decimal val = Amounts.parse(StringUtils.splitField(str, i,
                            ";/"));
		 this.config.netTaxTotals[x] = val;
            }

		// the last two fields are counted from the end of the line
	int needle = StringUtils.countOf(str, ";/");
        // The total and the fiscal code are taken counting back from needle, the count of ";/"
        // that StringUtils.countOf gives for the answer.
        this.config.lastTotal = Amounts.parse(StringUtils.splitField(str, needle-2, ";/"));
        this.config.lastFiscalCode = StringUtils.splitField(str, needle-1, ";/");

            if (read4Fields) {
                // One frame is sent before each further query. The second answer's fields 9 to 15,
                // split on "/" only, fill all seven taxTotals.
                printLine(buildFrame(""));
                str = readLine("");

                for (int i = 9; i <= 15; i++) {
                    this.config.taxTotals[i - 9] = Amounts.parse(StringUtils.splitField(str, i,
                            "/"));
                }

                printLine(buildFrame(""));
                str = readLine("");
                    // The third answer is used only when it has exactly six slashes; then
                    // collectiveCount is field 1 and the method returns before the reset below.
                    if (StringUtils.countOf(str, "/")==6) {
                        this.config.collectiveCount = Integer.valueOf(StringUtils.splitField(str, 1, ";/"));
                        return;
                    }
            }
            this.config.collectiveCount = -1;

        } catch (NumberFormatException e) {
            // A non-numeric field is rethrown as PrinterException. By then config has already been
            // cleared and only partly filled.
            throw new PrinterException(e.getMessage(), e);
        }
    }

    @Override
    public DiscountMode getDiscountMode() {
        // The mode chosen here is the one printItemLine passes to applyDiscount, so it decides
        // whether the discounted value is counted per value or per price.
        return this.printLineDiscount ? DiscountMode.DISCOUNT_IN_VALUE_2 : DiscountMode.DISCOUNT_IN_PRICE;
    }

    protected void printFlightTicket(Flight flightData) {
        try {
            // An empty ticket list is an error that the catch below turns into a log entry; no
            // exception reaches finishReceipt.
            if (flightData.getTickets().length == 0) {
                throw new PrinterException(
                    MessageBundle
                        .getInstance()
                        .getText(
                            "TFiscalPrinterAldelinQuarto.Lista_elementow_podrozy_(getFlightLegs)_musi_zawierac_co_najmniej_jeden_element"
                        )
                );
            }
            int key = 170;
            int lflitno = 1;
            this.beginPrintBlock(key, lflitno);
            printFlightLine(key, 3, toPrinterCharset(StringUtils.fitToWidth(flightData.getStartingAirportCode(), 29)));
            if (flightData.getTickets()[0].getFlightNumber().length() != 0) {
                printFlightLine(key, 4, toPrinterCharset(StringUtils.fitToWidth(flightData.getTickets()[0].getFlightNumber(), 20)));
            }
            if (flightData.getTickets()[0].getBoardingPassNo().length() != 0) {
                printFlightLine(key, 5, toPrinterCharset(StringUtils.fitToWidth(flightData.getTickets()[0].getBoardingPassNo(), 20)));
            }
            if (flightData.getTickets()[0].getTicketNo().length() != 0) {
                printFlightLine(key, 6, toPrinterCharset(StringUtils.fitToWidth(flightData.getTickets()[0].getTicketNo(), 20)));
            }
            if (flightData.getTickets().length > 1) {
                printFlightLine(key, 7, toPrinterCharset(StringUtils.fitToWidth(flightData.getDestinationAirportCode(), 27)));
                if (flightData.getTickets()[1].getFlightNumber().length() != 0) {
                    printFlightLine(key, 8, toPrinterCharset(StringUtils.fitToWidth(flightData.getTickets()[1].getFlightNumber(), 20)));
                }
                if (flightData.getTickets()[1].getBoardingPassNo().length() != 0) {
                    printFlightLine(key, 9, toPrinterCharset(StringUtils.fitToWidth(flightData.getTickets()[1].getBoardingPassNo(), 20)));
                }
                if (flightData.getTickets()[1].getTicketNo().length() != 0) {
                    printFlightLine(key, 10, toPrinterCharset(StringUtils.fitToWidth(flightData.getTickets()[1].getTicketNo(), 20)));
                }
            }
            this.endPrintBlock(key);
        } catch (PrinterException e) {
            // Only the bundle text is logged, without the exception, and the receipt close goes on
            // normally.
            this.logger.log(
                Level.SEVERE,
                MessageBundle
                    .getInstance()
                    .getText(
                        "TFiscalPrinterAldelinQuarto.Blad_przy_wydruku_danych_biletu_lotniczego"
                    )
            );
        }
    }

    @Override
    public void endReceipt(Receipt _r, Decimal receiptValue,
            Discount discount, SaleItem[] items, AdditionalInfo[] money) throws PrinterException {
                 // Delegates with receiptValue set to null, which finishReceipt uses only in its
                 // log line.
                 finishReceipt(_r, null, discount, items, money);
    }

}

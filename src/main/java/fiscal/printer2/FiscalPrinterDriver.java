package fiscal.printer2;

import app.display.Display2;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import datetime.CalendarDate;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import java.util.logging.Level;
import service.Executor;

/**
 * Driver for a fiscal printer that maps its numeric error codes to messages and prints receipts
 * and rejected card-transaction slips. Printer errors in the payment path are rethrown as
 * PaymentProcessException.
 */
public class FiscalPrinterDriver extends BasePrinter implements Display2, Executor {

    protected String operatorName;
    protected String comment;
    private int lastErrorCode;

    /**
     * Builds a descriptor for one printer error code. Both methods read the captured code, so the
     * descriptor's answers never change after creation.
     */
    @Override
    protected BasePrinter2.ErrorDescriptor createErrorStatus(final int errorCode) {
        return new BasePrinter2.ErrorDescriptor() {
            @Override
            public boolean isKnownError() {
                // Codes 1-58, 82-84 and every code from 99 upward count as known. A code such as
                // 59 or 0 is unknown; a code such as 100 is known but has no text of its own.
                return errorCode >= 1 && errorCode <= 58 || errorCode >= 82 && errorCode <= 84 || errorCode >= 99 || errorCode >= 1000 && errorCode <= 1076 || errorCode >= 1084 && errorCode <= 1120 || errorCode >= 1500 && errorCode <= 1528;
            }

            @Override
            public String getDescription() {
                // Any code without its own case, including known codes inside the ranges, falls to
                // the default and yields an empty string. Callers should be ready for an empty
                // description.
                switch (errorCode) {
                    default:
                        return "";
                    case 1:
                        return "Niezaprogramowany zegar";
                    case 2:
                        return "Błąd transmisji";
                    case 3:
                        return "Błąd ilości parametrów";
                    case 4:
                        return "Błąd parametru";
                    case 5:
                        return "Błąd zegara";
                    case 6:
                        return "Błąd modułu fiskalnego";
                    case 7:
                        return "Błąd daty";
                    case 8:
                        return "Sprzedaż musi być zerowa. Wykonaj raport fiskalny dobowy.";
                    case 9:
                        return "Błąd operacji I/O";
                    case 10:
                        return "Niedozwolona zmiana czasu";
                    case 11:
                        return "Zła ilość stawek PTU";
                    case 12:
                        return "Błąd nagłówka";
                    case 13:
                        return "Refiskalizacja niedozwolona";
                    case 14:
                        return "Zmiana nagłówka niedozwolona";
                    case 15:
                        return "Błąd tekstu paragonu";
                    case 16:
                        return "Błąd nazwy towaru";
                    case 17:
                        return "Błąd ilości towaru";
                    case 18:
                        return "Błąd stawki PTU towaru";
                    case 19:
                        return "Błąd ceny towaru";
                    case 20:
                        return "Błąd wartości towaru";
                    case 21:
                        return "Wyłączony tryb transakcji";
                    case 22:
                        return "Błąd operacji STORNO";
                    case 23:
                        return "Błąd liczby linii paragonu";
                    case 24:
                        return "Przepełnienie bufora wydruku";
                    case 25:
                        return "Błąd danych kasjera lub tekstu";
                    case 26:
                        return "Błąd kwoty WPŁATA";
                    case 27:
                        return "Błąd kwoty SUMA lub RABAT";
                    case 28:
                        return "Przepełnienie totalizera";
                    case 29:
                        return "Brak paragonu do zakończenia";
                    case 30:
                        return "Błąd kwoty WPŁATA";
                    case 31:
                        return "Przepełnienie stanu gotówki";
                    case 32:
                        return "Ujemny stan kasy wyzerowany";
                    case 33:
                        return "Błąd tekstu zmiany kasjera";
                    case 34:
                        return "Błąd kwoty lub tekstu";
                    case 35:
                        return "Sprzedaż zerowa";
                    case 36:
                        return "Istnieje zapis o tej dacie";
                    case 37:
                        return "Operacja anulowana";
                    case 38:
                        return "Błąd nazwy";
                    case 39:
                        return "Błąd symbolu PTU";
                    case 40:
                        return "Błąd nagłówka";
                    case 41:
                        return "Błąd numeru kasy";
                    case 42:
                        return "Błąd numeru kasjera";
                    case 43:
                        return "Błąd numeru pararagonu";
                    case 44:
                        return "Błąd pola Kontrahent";
                    case 45:
                        return "Błąd pola Terminal";
                    case 46:
                        return "Błąd pola Nazwa Karty";
                    case 47:
                        return "Błąd pola Numer karty";
                    case 48:
                        return "Błąd pola Data miesiąc";
                    case 49:
                        return "Błąd pola Data rok";
                    case 50:
                        return "Błąd pola Kod Autoryzacji";
                    case 51:
                        return "Błąd pola Kwota";
                    case 52:
                        return "Niepusta tablica wycen";
                    case 53:
                        return "Wartość niezgodna z wyceną";
                    case 54:
                        return "Brak wyceny leku";
                    case 55:
                        return "Brak opisu leku";
                    case 56:
                        return "Błąd kwoty OPŁATA";
                    case 57:
                        return "Przepełnienie tablicy wycen";
                    case 58:
                        return "Bufor offline pełny";
                    case 82:
                        return "Niedozwolony rozkaz";
                    case 83:
                        return "Zła wartość kaucji";
                    case 84:
                        return "Przekroczona liczba wysłanych napisów";
                    case 99:
                        return "Niedozwolony rozkaz";
                    case 1000:
                        return "Błąd inicjalizacji";
                    case 1001:
                        return "Błąd pamięci RAM";
                    case 1002:
                        return "Paragon już rozpoczęty";
                    case 1003:
                        return "Brak numeru NIP";
                    case 1004:
                        return "Błąd rabatu";
                    case 1005:
                        return "Błąd danych";
                    case 1006:
                        return "Tryb niefiskalny";
                    case 1007:
                        return "Brak zaprogramowanych stawek";
                    case 1008:
                        return "Koniec pamięci fiskalnej";
                    case 1009:
                        return "Błąd pamięci RAM";
                    case 1010:
                        return "Błąd bazy PLU";
                    case 1011:
                        return "Błąd nagłówka";
                    case 1012:
                        return "Błąd danych kasjera";
                    case 1013:
                        return "Błąd stanu kasy";
                    case 1014:
                        return "Błąd aktualizacji danych";
                    case 1015:
                        return "Brak numeru unikatowego";
                    case 1016:
                        return "Brak pamięci fiskalnej";
                    case 1017:
                        return "Brak drukarki";
                    case 1018:
                        return "Brak wyświetlacza klienta";
                    case 1019:
                        return "Zmiana pamięci fiskalnej";
                    case 1020:
                        return "Stawki PTU już zaprogramowane";
                    case 1021:
                        return "Tryb TYLKO ODCZYT";
                    case 1022:
                        return "Nieznany rozkaz";
                    case 1023:
                        return "Błąd danych rozkazu";
                    case 1024:
                        return "Błąd zakresu raportu";
                    case 1025:
                        return "Brak danych w tym zakresie";
                    case 1026:
                        return "Przepełniony bufor komunikacji";
                    case 1027:
                        return "Tryb fiskalny niezakończony";
                    case 1028:
                        return "Błąd danych w pamięci fisk.";
                    case 1029:
                        return "Przekroczony limit pam. fisk.";
                    case 1030:
                        return "Błąd mapy pam. fiskalnej";
                    case 1031:
                        return "Rozkaz zakazany w tym trybie";
                    case 1032:
                        return "Błąd transmisji";
                    case 1033:
                        return "Błąd magistrali pamięci fisk.";
                    case 1034:
                        return "Drukarka jest zajęta";
                    case 1035:
                        return "Błąd loga graficznego";
                    case 1036:
                        return "Błąd nieprawidłowe logo graficzne";
                    case 1037:
                        return "Brak papieru";
                    case 1038:
                        return "Błąd zapisu kopii elektronicznej";
                    case 1039:
                        return "Błąd instalacji karty pamięci";
                    case 1040:
                        return "Karta pamięci została zamknięta";
                    case 1041:
                        return "Błąd weryfikacji kopii elektron.";
                    case 1042:
                        return "Pamięć podręczna pełna.";
                    case 1043:
                        return "Nie zapisano kopii elektronicznej";
                    case 1044:
                        return "Błąd wydruku z kopii elektronicznej";
                    case 1045:
                        return "Brak karty pam. lub nie zainicj.";
                    case 1046:
                        return "Brak danych";
                    case 1047:
                        return "Karta niegotowa";
                    case 1048:
                        return "Błąd zamykania karty";
                    case 1049:
                        return "Błąd otwierania karty";
                    case 1050:
                        return "Błąd pliku id.txt";
                    case 1051:
                        return "Błąd pliku no.txt";
                    case 1052:
                        return "Błąd odtwarzania bazy plików";
                    case 1053:
                        return "Błąd hasła karty pamięci";
                    case 1054:
                        return "Brak dostępu";
                    // Both codes share one message.
                    case 1055:
                    case 1056:
                        return "Błąd Pamięci Podręcznej!!!";
                    case 1057:
                        return "Błąd bazy kart Kopii El.";
                    case 1058:
                        return "Błąd bazy plików Kopii El.";
                    // Both codes share one message.
                    case 1059:
                    case 1060:
                        return "Błąd weryfikacji kopii elektron.";
                    case 1061:
                        return "Błąd formatowania karty pamięci";
                    case 1062:
                        return "Błąd dostępu wew. karty pamięci";
                    case 1063:
                        return "Błąd linii wew. kopii elektron.";
                    case 1064:
                        return "Błąd weryf.wew. kopii elektron.";
                    case 1065:
                        return "Brak bieżącej karty pamięci";
                    case 1066:
                        return "Błąd stanu kopii zapasowej";
                    case 1067:
                        return "Błąd podpisu kopii zapasowej";
                    case 1068:
                        return "Błąd danych weryf. zapisu";
                    case 1069:
                        return "Błąd weryfikacji zapisu";
                    case 1070:
                        return "Błąd graficznego nagłówka wydruku";
                    case 1071:
                        return "Niezakończony miesiąc";
                    case 1072:
                        return "Dane z nieobsługiwanego urządzenia";
                    case 1073:
                        return "Błąd grafik wydruku";
                    case 1074:
                        return "Błędna grafika wydruku";
                    case 1075:
                        return "Błędna grafika";
                    case 1076:
                        return "Grafika już zaprogramowana";
                    case 1084:
                        return "Niedozwolona wersja programu";
                    case 1085:
                        return "Niezgodność daty/czasu z ostatnim zapisem w p.f.";
                    case 1086:
                        return "Błąd obsługi wydruku";
                    case 1087:
                        return "Błąd źródła pamięci podręcznej";
                    case 1088:
                        return "Brak pamięci chronionej";
                    case 1089:
                        return "Błąd pamięci chronionej";
                    case 1090:
                        return "Brak miejsca w pliku wymiany";
                    case 1091:
                        return "Błąd bazy spisu treści";
                    case 1092:
                        return "Brak pozycji na paragonie";
                    case 1093:
                        return "Błąd stanu statusu procesów";
                    case 1094:
                        return "Błąd konfiguracji harmonogramów";
                    case 1095:
                        return "Błąd fiskalizacji";
                    case 1096:
                        return "Błąd połączenia z TPM";
                    case 1097:
                        return "Błąd serwera DNS";
                    case 1098:
                        return "Brak/błędny numer NIP nabywcy";
                    case 1099:
                        return "Błąd zapisu pamięci chronionej";
                    case 1100:
                        return "Blokada sprzedaży";
                    case 1101:
                        return "Brak danych nabywcy";
                    case 1102:
                        return "Błąd dostępu do pamięci chronionej";
                    case 1103:
                        return "Brak certyfikatów w MK";
                    case 1104:
                        return "Brak nazwy nabywcy";
                    case 1105:
                        return "Błędna suma kontrolna programu/programu PF";
                    case 1106:
                        return "Brak aktualizacji do pobrania";
                    case 1107:
                        return "Brak aktualizacji do zainstalowania";
                    case 1108:
                        return "Brak podłączonego zasilania";
                    case 1109:
                        return "Błąd numeru faktury";
                    case 1110:
                        return "Błąd zapisu certyfikatów";
                    case 1111:
                        return "Osiągnięto limit zerowań RAM";
                    case 1112:
                        return "Proces fiskalizacji zakończony";
                    case 1113:
                        return "Proces fiskalizacji niezakończony";
                    case 1114:
                        return "Błąd zapisu do pamięci fiskalnej";
                    case 1115:
                        return "Narzut zabroniony";
                    case 1116:
                        return "Wykonaj zaległy raport dobowy";
                    case 1117:
                        return "Obniżka/narzut zabroniony";
                    case 1118:
                        return "Osiągnięto maksymalną liczbę pozycji biletowych";
                    case 1119:
                        return "Wydruk z pamięci chronionej jest otwarty";
                    case 1120:
                        return "Wydruk z pamięci chronionej nie jest otwarty";
                    case 1500:
                        return "Bazy zapasowej spisu treści";
                    case 1501:
                        return "Pamięć chroniona pełna";
                    case 1502:
                        return "Weryfikacji pamięci chronionej";
                    case 1503:
                        return "Zmiana adresu serwera zablokowana";
                    case 1504:
                        return "Obsługa e-paragonu nie jest aktywna";
                    case 1505:
                        return "Błędna suma kontrolna programu PF";
                    case 1506:
                        return "Nieznany kurs waluty";
                    case 1507:
                        return "Brak nr rejestracyjnego auta";
                    case 1508:
                        return "Błąd nazwy przystanku";
                    case 1509:
                        return "Błąd daty czasu";
                    case 1510:
                        return "Nieprawidłowe napięcie drukarki";
                    case 1511:
                        return "Nieprawidłowe podłączenie drukarki";
                    case 1512:
                        return "Zbyt wysoka temperatura";
                    case 1513:
                        return "Zbyt długi tekst linii dodatkowych";
                    case 1514:
                        return "Błąd ulgi";
                    case 1515:
                        return "Refundacja zabroniona";
                    case 1516:
                        return "Faktura już rozpoczęta";
                    case 1517:
                        return "Funkcje apteczne zablokowane";
                    case 1518:
                        return "Funkcje biletowe zablokowane";
                    case 1519:
                        return "Urządzenie w trybie niefiskalnym";
                    case 1520:
                        return "Brak raportu dobowego";
                    case 1521:
                        return "Długość ID transakcji niepoprawna";
                    case 1522:
                        return "ID transakcji nie jest liczbą";
                    case 1523:
                        return "Błędna suma kontrolna ID transakcji";
                    case 1524:
                        return "Nie znaleziono dokumentu";
                    case 1525:
                        return "Usuwanie nie powiodło się";
                    case 1526:
                        return "Nieobsługiwany typ eDokumentu";
                    case 1527:
                        return "Transakcja EFT jest rozpoczęta";
                    case 1528:
                        return "Aktywne NoviApi, sprzedaż na porcie PC jest zablokowana";
                }
            }
        };
    }

    /**
     * Prints a slip saying the card transaction was rejected, with the card details. The full or
     * short detail level is chosen by the caller.
     */
    @Override
    public void cancelTransaction(PaymentTerminal.TransactionData transactionData, boolean fullDetails) throws PaymentProcessException {
        try {
            // Every step of this slip uses the same value 200 as its first argument, so a change
            // here must be made in all the calls below.
            beginTransaction(200, 0, 12);
            // The inner try ensures the document is closed even when printing the slip or the card
            // details fails. Without it the printer could be left with an open transaction that
            // blocks later documents.
            try {
                printTransactionSlip(200, transactionData, true);
                openTransaction(200);
                printStatusLine(200, 0, translate("Transakcja odrzucona"), false, false, 0, true, 0);
                printCardDetails(200, transactionData, fullDetails);
            } finally {
                closeTransaction(200);
            }
        } catch (PrinterException e) {
            // Callers of the payment interface only handle PaymentProcessException, so the printer
            // error is wrapped. The original is kept as the cause and its message is passed on.
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }

    /**
     * Prints a receipt header and footer for a document, then records and returns the sale. The
     * address argument must not be null because its name is always read. The second address may be
     * null.
     */
    @Override
    public Printable.Receipt printReceipt(Printable.Cashier cashier, String operators, String documentNumber, FiscalSettings fiscalSettings, String firstLine, String description, CalendarDate calendarDate, Printable.Address address, Printable.Address secondAddress, String comment, Printable.InvoiceInfo invoiceInfo, Printable.Callback callback) throws PrinterException {
        // This is sent only while connected. When it is not sent, the totalizer read below is
        // still attempted.
        if (isConnected()) {
            writeRaw(appendChecksum("\u001bP0$e"));
        }
        // A failed totalizer read is logged and retried exactly once. If the retry also fails, its
        // exception leaves the method and nothing is printed.
        try {
            readTotalizers(true);
        } catch (Exception e) {
            Log2.log(Level.WARNING, "Błąd podczas odczytu totalizerów, ponowienie próby", e);
            readTotalizers(true);
        }
        String recipientLines;
        String phone;
        // These fields are set before any printing, so later steps in the same receipt see this
        // call's cashier, operators and comment.
        this.receiptAdapter = cashier;
        this.operatorList = operators;
        this.operatorName = fiscalSettings.getCountry();
        this.comment = comment;
        // With no second address, or one whose name matches the first, a single recipient block is
        // built from the first address and its phone. Otherwise both addresses are combined and
        // the second address supplies the phone.
        if (secondAddress == null || address.getName().equals(secondAddress.getName())) {
            // Recipient lines are wrapped to 42 characters. The postcode and street share one
            // line, separated by a space.
            recipientLines = formatRecipientLines(address.getName(), address.getCity(), address.getPostCode() + " " + address.getStreet(), 42);
            phone = address.getPhone();
        } else {
            recipientLines = formatAddressBlock(address, secondAddress, 42);
            phone = secondAddress.getPhone();
        }
        // The line count sent to the printer must match the number of carriage-return separated
        // lines in the recipient block. A mismatch would misalign the fields that follow it.
        int countLines = StringUtils.countLines(recipientLines, "\r");
        // The date uses the day-month-year pattern, for example 05-03-2024. The same string is
        // reused in the second command below.
        String format = calendarDate.format2("dd-MM-yyyy");
        // The numeric fields appear in a fixed order that the printer expects. The last one is 0
        // when the receipt is cancelled and 1 otherwise. The text fields that follow are separated
        // by carriage returns and come in this order: first line, recipient block, phone padded to
        // 13, date, translated description, an empty field, cashier text padded to 26, and
        // document number.
        writeCommand(appendChecksum(String.format("\u001bP%d;%d;%d;%d;%d;;%d;;;%d;$h%s\r%s\r%s\r%s\r%s\r%s\r%s\r%s\r", 0, countLines, 1, 2, 0, 0, this.cancelled ? 0 : 1, firstLine, recipientLines, StringUtils.padLines(phone, 13), format, translate(description), "", translate(StringUtils.padLines(cashierText(cashier), 26)), documentNumber)));
        // This command carries the same formatted date followed by six empty carriage-return
        // fields. It must be sent after the header above and before the receipt is finished.
        writeRaw(appendChecksum(String.format("\u001bP0;1;1;0;0;0;0;0;128;0;0@c" + format + "\r\r\r\r\r\r")));
        // The receipt is finished before the sale is recorded. If finishing throws, no sale object
        // is created and lastSale keeps its previous value.
        finishReceipt();
        // A receipt number is taken only after printing has succeeded, so a failed print does not
        // advance the number.
        BasePrinter2.FiscalSale fiscalSale = new BasePrinter2.FiscalSale(documentNumber, 0, nextReceiptNumber(), null);
        // The same object is both stored and returned, so callers and later driver calls see one
        // shared instance.
        this.lastSale = fiscalSale;
        return fiscalSale;
    }


}

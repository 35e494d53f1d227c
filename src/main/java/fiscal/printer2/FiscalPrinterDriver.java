/*
 * Drives a fiscal receipt printer over a serial or configured port. Every command is an
 * escape-sequence frame sealed by appendChecksum and sent, with waitUntilReady polling the device
 * until it reports online and error-free. A fiscal receipt runs in two stages. beginReceipt sends
 * the header and records a FiscalSale as currentTransaction; printItem then sends each sale line,
 * directly or through the CommandQueue that initHelper may start, adding to receiptLineTotal and
 * receiptDiscountTotal. finishReceipt or endReceipt then sends the closing frame built from those
 * totals and the payments. Card slips, cashier and terminal reports, kitchen orders, VAT invoices
 * and template documents print line by line into document 200, between a style-setting opener and
 * endDocument, for a 38-column paper width. The same class feeds a four-line, 21-column customer
 * display, buffering lines and sending all four together.
 */
package fiscal.printer2;

import app.display.Display2;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import datetime.CalendarDate;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import java.util.logging.Level;
import service.Executor;
import app.print.template.TemplateContext;
import app.report.PrefStore;
import comm.CommPort;
import decimal.Amounts;
import decimal.Decimal;
import fiscal3.OperationNames;
import io.printer.connection.AppLogger;
import java.util.Iterator;
import java.util.Arrays;
import java.util.Locale;
import service.Entry;
import app.tlv.PaymentTerminal.TransactionData;
import comm.CommException;
import fiscal.printer2.FiscalPrinter.AdditionalInfo;
import fiscal.printer2.FiscalPrinter.AdditionalInfo.PrintLineType;
import fiscal.printer2.FiscalPrinter.Address;
import fiscal.printer2.FiscalPrinter.Cashier;
import fiscal.printer2.FiscalPrinter.Payment2;
import fiscal.printer2.FiscalPrinter.SaleItem;
import java.util.ArrayList;
import java.util.List;
import fiscal.printer2.FiscalPrinter.DeviceStatus;
import fiscal.printer2.FiscalPrinter.Discount;
import fiscal.printer2.FiscalPrinter.DocumentMode;
import fiscal.printer2.FiscalPrinter.Receipt;
import fiscal.printer2.FiscalPrinter.VatRate;
import fiscal.printer2.AbstractFiscalPrinter.FiscalReportImpl;
import item.Item;
import item.KitchenOrderException;
import android.annotation.SuppressLint;
import lombok.SneakyThrows;
import app.tlv.DailyReport.Transaction;
import app.tlv.PaymentTerminal.ReceiptFormat;
import app.tlv.PaymentTerminal.ReportData;
import java.util.Calendar;
import fiscal.printer2.FiscalPrinter.DiscountType;
import datetime.DateUtils;
import fiscal.printer2.FiscalPrinter.NamedAmount;
import fiscal.printer2.FiscalPrinter.PrintResult;
import tax.TaxSummary;
import android.os.Looper;
import service.Bundle2;
import app.print.template.TemplateException;

/**
 * Driver for a fiscal printer that maps its numeric error codes to messages and prints receipts
 * and rejected card-transaction slips. Printer errors in the payment path are rethrown as
 * PaymentProcessException.
 * <p>
 * Fiscal printer driver that talks to the device with escape-sequence commands.
 * <p>
 * Prints a VAT invoice as a sequence of document lines; every content line is laid out for a
 * 38-column paper width, so labels and amounts are padded to fill exactly 38 characters.
 */
public class FiscalPrinterDriver extends BasePrinter implements Display2, Executor {

    protected String operatorName;
    /**
     * Receipt comment saved by beginReceipt. printAdditionalInfo prints it under a "Komentarz:"
     * label, split into 38-column pieces, when it is non-empty.
     */
    protected String comment;
    private int lastErrorCode;

    /**
     * Answers a descriptor for one printer error code. The anonymous class captures errorCode, so
     * each call yields an independent object whose two methods only read that value and keep no
     * other state.
     */
    @Override
    protected BasePrinter2.ErrorDescriptor getErrorInfo(final int errorCode) {
        return new BasePrinter2.ErrorDescriptor() {
            @Override
            public boolean isKnownError() {
                // The ranges are joined by OR, so a code need fall in only one of them to count as
                // known. Zero and every negative code are never known.
                return errorCode >= 1 && errorCode <= 58 || errorCode >= 82 && errorCode <= 84 || errorCode >= 99 || errorCode >= 1000 && errorCode <= 1076 || errorCode >= 1084 && errorCode <= 1120 || errorCode >= 1500 && errorCode <= 1528;
            }

            @Override
            public String getDescription() {
                // Maps each listed code to its Polish message. The default branch is written first
                // but is taken only when no case matches, and it yields an empty string, so
                // callers get "" rather than null for unlisted codes such as 59 or 1080.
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
                    // Codes 1055 and 1056 fall through to one shared message, as do 1059 and 1060
                    // further down.
                    case 1055:
                    case 1056:
                        return "Błąd Pamięci Podręcznej!!!";
                    case 1057:
                        return "Błąd bazy kart Kopii El.";
                    case 1058:
                        return "Błąd bazy plików Kopii El.";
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
     * Prints the slip for a card transaction that the terminal rejected, in document 200: style
     * first, then the payment slip in its receipt form, a blank line, the rejection heading and
     * the card data. The inner finally closes the document even when a line fails, so the printer
     * is not left inside an open printout. Any PrinterException then leaves as
     * PaymentProcessException for the payment layer. printCopy and printZReport reuse this method
     * unchanged.
     */
    @Override
    public void printTransactionReceipt(PaymentTerminal.TransactionData transactionData, boolean fullDetails) throws PaymentProcessException {
        try {
            setTextStyle(200, 0, 12);
            try {
                // With isReceipt true, printTransactionSlip leaves out its amount, cashback and
                // authorization-code lines, so only the identifying data of the transaction is
                // printed.
                printTransactionSlip(200, transactionData, true);
                openTransaction(200);
                printStatusLine(200, 0, translate("Transakcja odrzucona"), false, false, 0, true, 0);
                // fullDetails is passed on as the isReceipt flag, so true marks the card block
                // KOPIA and false marks it ORYGINAL.
                printCardDetails(200, transactionData, fullDetails);
            } finally {
                closeTransaction(200);
            }
        } catch (PrinterException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }

    /**
     * Opens a fiscal receipt and returns the FiscalSale that printItem, finishReceipt and
     * endReceipt later check through checkTransaction. The status is read first, then the cashier,
     * till number and comment are stored for the closing frame. The recipient block depends on
     * whether a distinct second address exists. The header frame states the number of recipient
     * lines, so that count is taken from the very text sent in the same frame.
     */
    @Override
    public FiscalPrinter.Receipt beginReceipt(FiscalPrinter.Cashier cashier, String operators, String documentNumber, FiscalSettings fiscalSettings, String firstLine, String description, CalendarDate calendarDate, FiscalPrinter.Address address, FiscalPrinter.Address secondAddress, String comment, FiscalPrinter.InvoiceInfo invoiceInfo, FiscalPrinter.Callback callback) throws PrinterException {
        if (isConnected()) {
            // This frame goes out only when the port is already active. On a closed port the step
            // is skipped rather than opening the port here.
            sendFrame(appendChecksum("\u001bP0$e"));
        }
        // One retry covers a transient failure of the status read. The first failure is logged as
        // a warning, and the second attempt's exception, if any, reaches the caller.
        try {
            readTotalizers(true);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Błąd podczas odczytu totalizerów, ponowienie próby", e);
            readTotalizers(true);
        }
        String recipientLines;
        String phone;
        this.receiptCashier = cashier;
        this.receiptEcrNumber = operators;
        this.operatorName = fiscalSettings.getCountry();
        this.comment = comment;
        // A single address, or a second one with the same name, prints as one recipient, and its
        // own NIP fills the short field. A distinct second address prints both through
        // formatAddressBlock and uses the second address's NIP. secondAddress is checked for null
        // before its name is read, but address itself is dereferenced without a check.
        if (secondAddress == null || address.getName().equals(secondAddress.getName())) {
            // formatRecipientLines receives the city in its tax-id slot and the zip code plus
            // street as the address, everything wrapped at 42 columns.
            recipientLines = formatRecipientLines(address.getName(), address.getCity(), address.getZipCode() + " " + address.getStreetBuildingApartment(), 42);
            phone = address.getNip();
        } else {
            recipientLines = formatAddressBlock(address, secondAddress, 42);
            phone = secondAddress.getNip();
        }
        // Counts the "\r"-separated lines of the recipient block. The count goes into the second
        // numeric header field, so it must match the block sent in the same frame.
        int countLines = StringUtils.countLines(recipientLines, "\r");
        String format = calendarDate.format2("dd-MM-yyyy");
        // After the command letters come, in order: the first line, the recipient block, the NIP
        // padded to 13, the date as dd-MM-yyyy, the encoded description, an empty field, the
        // cashier name padded to 26 and the document number, each ended by "\r". The last numeric
        // flag is 1 unless cancelled is set.
        sendCommand(appendChecksum(String.format("\u001bP%d;%d;%d;%d;%d;;%d;;;%d;$h%s\r%s\r%s\r%s\r%s\r%s\r%s\r%s\r", 0, countLines, 1, 2, 0, 0, this.cancelled ? 0 : 1, firstLine, recipientLines, StringUtils.padLines(phone, 13), format, encodeText(description), "", encodeText(StringUtils.padLines(formatCashierName(cashier), 26)), documentNumber)));
        // A second frame carries the same dd-MM-yyyy date, followed by a run of empty
        // "\r"-separated fields.
        sendFrame(appendChecksum(String.format("\u001bP0;1;1;0;0;0;0;0;128;0;0@c" + format + "\r\r\r\r\r\r")));
        // The receipt object is created only after the printer reports ready. A device error here
        // therefore leaves currentTransaction as it was and returns no FiscalSale.
        waitUntilReady();
        BasePrinter2.FiscalSale fiscalSale = new BasePrinter2.FiscalSale(documentNumber, 0);
        this.currentTransaction = fiscalSale;
        return fiscalSale;
    }




    /**
     * Printed by printAdditionalInfo, label line first, when it is non-empty.
     */
    protected String sellerAccountNumber;
    /**
     * QR template read from the QRCode preference. When qrPrintEnabled is set, finishReceipt and
     * endReceipt pass it through substitutePlaceholders to build the receipt title.
     */
    protected String qrCode;


    /**
     * The constructor turns this off whenever the QR template is empty, so the QR title path only
     * runs with a template to fill.
     */
    boolean qrPrintEnabled = false;

	
	/**
	 * Set by open() after its setup frames have gone out. From then on open() does nothing for the
	 * life of this object.
	 */
	boolean dirtyFlag = false;

	/**
	 * Background command queue. When null, printItem and printPackageLine send their frames
	 * synchronously. initHelper creates and starts it, and closePort waits for it and drops it.
	 */
	protected CommandQueue helper = null;
	/**
	 * moveTo stores both values, but writeText uses displayColumn, not displayRow, as the index of
	 * the display line it fills.
	 */
	private int displayRow = 0;
	private int displayColumn = 0;			
	/**
	 * Four buffered customer-display lines. They are only ever sent together, so a change to one
	 * line resends all four.
	 */
	private String[] displayLines = new String[4];
    /**
     * Per-line attribute flags that sendAllLinesToDisplay combines into a bit mask in front of the
     * text.
     */
    private boolean[] displayLineAttributes = new boolean[4];
    /**
     * Fixed at 4 rows and 21 columns by the constructor, the same values getHeight and getWidth
     * return.
     */
    private final int displayRowCount;
    private final int displayColumnCount;
    /**
     * Page-footer entry that execute remembers while walking a bundle, then prints after the other
     * entries of each copy.
     */
    private Entry pageFooter;
    /**
     * Answered by resolveVariable for the PageNo variable. The constructor sets it to 1.
     */
    private int lineSpacing;
    /**
     * Name of the copy that execute is printing, exposed to templates as the CopyName variable.
     */
    private String copyName;
    private boolean boldEnabled;
    /**
     * Counts template lines since the last split. printTemplateLine resets it to 0 when it passes
     * 990.
     */
    private int printedLineCount;
    /**
     * Part number shown in the split markers of long template printouts. execute resets it to 1
     * for each document.
     */
    private int pageNumber;
    /**
     * Read from the UseFsThread preference, default true. It decides whether initHelper starts the
     * queue.
     */
    private final boolean useFsThread;
    /**
     * When false, open() sends the setup frame for daily-report control; when true, that frame is
     * skipped.
     */
    private final boolean dailyReportControl;

    /**
     * Sets every field explicitly, even where the declaration already initialises it, then reads
     * the preferences from prefs2 only; the second PrefStore goes just to the superclass.
     * Defaults: FiscalOnLineByPrinterK17 true, UseFsThread true, DailyReportControl false, PrintQR
     * false, QRCode empty.
     */
    FiscalPrinterDriver(PrefStore prefs2, PrefStore ps, AppLogger log2, CommPort comm) {
        super(prefs2, ps, log2, comm);
        
        this.qrPrintEnabled = false;
        this.dirtyFlag = false;
        this.helper = null;
        this.displayRow = 0;
        this.displayColumn = 0;
        this.displayLines = new String[4];
        this.displayLineAttributes = new boolean[4];
        this.displayRowCount = 4;
        this.displayColumnCount = 21;
        this.pageFooter = null;
        this.lineSpacing = 1;
        this.copyName = "";
        this.boldEnabled = false;
        this.printedLineCount = 0;
        this.pageNumber = 1;
        this.fiscalOnLineByPrinter = prefs2.readBooleanOr("FiscalOnLineByPrinterK17", true);
        this.useFsThread = prefs2.readBooleanOr("UseFsThread", true);
        this.dailyReportControl = prefs2.readBooleanOr("DailyReportControl", false);
        this.qrPrintEnabled = prefs2.readBooleanOr("PrintQR", false);
        this.qrCode = prefs2.readStringOr("QRCode", "");
        // A PrintQR setting without a QRCode template is ignored. qrPrintEnabled is forced back to
        // false, and the receipt title falls back to the barcode number or the plain number.
        if (this.qrPrintEnabled && this.qrCode.isEmpty()) {
            this.qrPrintEnabled = false;
        }
    }

    
    /**
     * Formats one VAT slot for programVatRates. A null slot is sent as the fixed string 99.99 and
     * an exempt rate as 98.99. Any other rate is sent as its value with two decimals, so 8 becomes
     * 8.00.
     */
    private String formatAmountOrMarker(FiscalPrinter.VatRate rate) {
        return rate == null ? "99.99" : (rate.isExempt() ? "98.99" : rate.getValue().format("0.00"));
    }

    // label (20 chars), count (7 chars) and amount (11 chars); too long values are shortened with "..."
    private String formatSummaryLine(String label, String count, String amount) {
        // The columns add up to the 38-column paper width: 20 for the label, 7 for the count and
        // 11 for the amount.
        String line = StringUtils.fitToWidth(label, 20, 20, ' ');
        String countColumn;
        // A count longer than 7 characters keeps its first 3 plus "...", padded to 7, so
        // "12345678" becomes " 123...".
        if (count.length() > 7) {
            countColumn = StringUtils.padLeft(count.substring(0, 3) + "...", 7, ' ');
        } else {
            countColumn = StringUtils.padLeft(count, 7, ' ');
        }
        line = line + StringUtils.truncate(countColumn, 7);
        String amountColumn;
        // An amount longer than 11 characters keeps its first 7 plus "...", right-aligned in 11.
        // So "1234567890.00" prints as " 1234567...", and the leading digits survive while the
        // decimals are dropped.
        if (amount.length() > 11) {
            amountColumn = StringUtils.padLeft(amount.substring(0, 7) + "...", 11, ' ');
        } else {
            amountColumn = StringUtils.padLeft(amount, 11, ' ');
        }
        // The whole 38-character row is encoded here, so printCashierReport passes it straight to
        // printTextLine without another encodeText.
        return encode(line + StringUtils.truncate(amountColumn, 11));
    }

    private void printTemplateLine(int block, String text, String format, int width, TemplateContext context)
            throws PrinterException {
        // Variables are expanded before the format tags are handled, so a substituted value can
        // itself carry @XB@ or @Hxx codes. The entry name and row index travel into
        // expandTagsInLine as its section and line-number arguments.
        String line = processFormatTags(expandTagsInLine(text, format, width, context));
        // very long printouts are split into several parts
        if (++printedLineCount > 990) {
            // Every 991st line ends the current printout with a KONIEC marker and opens a new one
            // with a KONTYNUACJA marker. No single printout therefore holds more than 990 template
            // lines. The counter restarts at 0, and the part number in the marker advances.
            printedLineCount = 0;
            writeRow(block, 0, encode("KONIEC " + pageNumber + " WYDRUKU"), true, false, 0, true, 0);
            endBlock(block);
            reopenBlock(block, 1, 8);
            writeRow(block, 0, encode("KONTYNUACJA WYDRUKU"), true, false, 0, true, 0);
            pageNumber++;
        }
        // Lines are cut to 38 characters after tag processing. The bold flag already reflects any
        // @XB@ or @XN@ found in this very line.
        writeRow(block, 0, encode(StringUtils.truncate(line, 38)), boldEnabled, false, 0, false, 0);
    }

    /**
     * Prints every value line of an entry, checking the cancel token before each one. Once the
     * token reports ready, the rest of the entry is skipped, but lines already sent stay on paper.
     * A null token never cancels.
     */
    private void printEntry(int block, Entry entry, int width, TemplateContext context,
            Executor.Checkable cancelToken) throws PrinterException {
        for (String line : entry.getValues()) {
            if (cancelToken != null && cancelToken.isReady()) {
                return;
            }
            // The entry's name is passed as the format argument, which becomes the section for
            // variable lookup further down.
            printTemplateLine(block, line, entry.getName(), width, context);
        }
    }

    // a command framed as ESC ... cccc ESC \ gets "xxxx" in place of invalid checksum characters
    private String normalizeChecksum(String command) {
        // Only a string longer than 6 characters that starts with ESC and ends with ESC and
        // backslash is examined. The 4 characters from length-6 up to the closing ESC are the
        // checksum, in the place appendChecksum writes it.
        int length = command.length();
        if (length > 6 && command.charAt(0) == '\u001b' && command.charAt(length - 1) == '\\') {
            int end = length - 2;
            if (command.charAt(end) == '\u001b') {
                int start = length - 6;
                // A well-formed checksum, or a string not shaped like a frame, comes back
                // unchanged.
                if (!StringUtils.consistsOf(command.substring(start, end), StringUtils.CHECKSUM_CHARS)) {
                    StringBuffer buffer = new StringBuffer(command);
                    buffer.replace(start, end, "xxxx");
                    command = buffer.toString();
                }
            }
        }
        return command;
    }

    /**
     * Prints the receipt comment and the seller account number as plain lines in document 200,
     * then sends a fixed frame. The two stages fail independently: a failure in the text lines is
     * logged and the frame still goes out, and a failed frame is logged as well, so this method
     * never throws.
     */
    private void printAdditionalInfo() {
        try {
            if (comment != null && comment.length() > 0) {
                writeRow(200, 0, encode("Komentarz:"), false, false, 0, false, 0);
                // The comment is split at 38 columns, and each piece prints as its own row.
                String[] lines = StringUtils.splitToLines(comment, 38);
                for (String line : lines) {
                    writeRow(200, 0, encode(line), false, false, 0, false, 0);
                }
            }
            if (sellerAccountNumber != null && sellerAccountNumber.length() > 0) {
                writeRow(200, 0, encode("Numer rachunku sprzedawcy:"), false, false, 0, false, 0);
                writeRow(200, 0, encode(sellerAccountNumber), false, false, 0, false, 0);
            }
        } catch (Exception e) {
            logger.logThrown(Level.WARNING,
                    MessageBundle.getInstance()
                    .getText("TFiscalPrinterAldelinDelio403.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
        }
        String command = String.format("\u001bP28;0$z");
        try {
            sendCommand(appendChecksum(command));
        } catch (PrinterException pe) {
            logger.logThrown(Level.WARNING,
                    MessageBundle.getInstance()
                    .getText("TFiscalPrinterAldelinDelio403.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), pe);
        }
    }

    /**
     * Sends all four display lines in one frame, each padded or cut to getWidth(), 21 columns, so
     * a shorter stored line also blanks the rest of its row. A PrinterException is logged at
     * SEVERE and swallowed, and callers are not told.
     */
    private void sendAllLinesToDisplay() {
        try {
            Level level = Level.FINER;
            logger.log(level, "-> sendAllLinesToDisplay()");
            // bit n set when line n has its attribute on
            int lineMask = displayLineAttributes[0] ? 1 : 0;
            if (displayLineAttributes[1]) {
                lineMask += 2;
            }
            if (displayLineAttributes[2]) {
                lineMask += 4;
            }
            if (displayLineAttributes[3]) {
                lineMask += 8;
            }
            int width = getWidth();
            String line1 = StringUtils.fitToWidth(displayLines[0], width, width, ' ');
            String line2 = StringUtils.fitToWidth(displayLines[1], width, width, ' ');
            String line3 = StringUtils.fitToWidth(displayLines[2], width, width, ' ');
            String line4 = StringUtils.fitToWidth(displayLines[3], width, width, ' ');
            sendCommand(appendChecksum(String.format("\u001bP2;%d$d%s\n%s\n%s\n%s", lineMask, line1, line2, line3, line4)));
            logger.log(level, "<- sendAllLinesToDisplay()");
        } catch (PrinterException pe) {
            logger.logThrown(Level.SEVERE, pe.getMessage(), pe);
            logger.log(Level.FINER, "<-! sendAllLinesToDisplay()");
        }
    }

    /**
     * Paper width in characters. The wrapping in the card slips and invoices relies on it through
     * getLineWidth().
     */
    @Override
    public int getLineWidth() {
        return 38;
    }
    
    /**
     * Prints the cashier shift or cash-state report as one document. The first voided payment
     * entry supplies the currency code and the cash balance. Non-voided entries print as plain
     * cash lines, and each voided entry also prints its card, credit, voucher, transfer, cheque
     * and other-payment totals. A PrinterException anywhere is wrapped with the report-error
     * message, and the document is then not ended here.
     */
    @Override
    public void printCashierReport(ReceiptInfo receiptInfo) throws PrinterException {
        Decimal cashBalance = Amounts.ZERO;
        // Only an English default locale switches operation names to getOperationName; every other
        // language uses the Polish names.
        boolean englishLocale = Locale.getDefault().getLanguage().equals("en");
        try {
            boolean nonEnglishLocale = !englishLocale;
            startBlock(200, 1);
            // A cancelled receipt info selects the cashier-report heading, otherwise the
            // cash-state heading. The same flag later shows the shift as closed or open.
            if (receiptInfo.isCancelled()) {
                writeRow(200, 0, encode(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.RAPORT_KASJERA")), true, false, 0, true, 0);
            } else {
                writeRow(200, 0, encode(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.STAN_KASY")), true, false, 0, true, 0);
            }
            // With a discount count of -1 the whole shift block, from the status line down to its
            // separator, is skipped.
            if (receiptInfo.getDiscountCount() != -1) {
                printTextLine(200, 0, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Status_zmiany"), encodeText(((!receiptInfo.isCancelled()) ? MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.otwarta") : MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.zamknieta"))), 38), false, false, 0, false, 0);
                printTextLine(200, 0, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiana_nr"), String.valueOf(receiptInfo.getDiscountCount()), 38), false, false, 0, false, 0);
                writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kasjer"), receiptInfo.getCashierName(), 38), false, false, 0, false, 0);
                printTextLine(200, 0, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiane_rozpoczeto"), receiptInfo.getSaleDate().format("yyyy-MM-dd HH:mm:ss"), 38), false, false, 0, false, 0);
                // The end time of the shift is printed only when an invoice date is present.
                if (receiptInfo.getInvoiceDate() != null) {
                    printTextLine(200, 0, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiane_zakonczono"), receiptInfo.getInvoiceDate().format("yyyy-MM-dd HH:mm:ss"), 38), false, false, 0, false, 0);
                }
                printTextLine(200, 0, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Czas_trwania"), receiptInfo.getCustomerName(), 38), false, false, 0, false, 0);
                printTextLine(200, 0, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Transakcji_godz"), receiptInfo.getRefundTotal().format("0.00"), 38), false, false, 0, false, 0);
                printTextLine(200, 0, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Utarg_godz"), receiptInfo.getVatTotal().format("0.00"), 38), false, false, 0, false, 0);
                printTextLine(200, 0, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Pozycji_godz"), receiptInfo.getSurchargeTotal().format("0.00"), 38), false, false, 0, false, 0);
                printSeparator(200);
            }
            // Looks for the first voided entry and skips the non-voided ones. When none exists the
            // loop exits with an empty currency code, and cashBalance stays zero.
            Iterator<ReceiptInfo.ReceiptItem> itemIter = receiptInfo.getPayments().iterator();
            String lastCurrencyCode;
            while (true) {
                if (!itemIter.hasNext()) {
                    lastCurrencyCode = "";
                    break;
                }
                ReceiptInfo.ReceiptItem item = itemIter.next();
                if (!item.isVoided()) {
                    continue;
                }
                Decimal declaredCash = Amounts.ZERO;
                lastCurrencyCode = item.getText();
                cashBalance = item.getUnitPrice();
                // Scans all item groups and keeps the value of the last one with id 2 as the
                // declared cash. It stays zero when no group has that id.
                Iterator<FiscalPrinter.Group> payIter = Arrays.asList(receiptInfo.getItems()).iterator();
                while (payIter.hasNext()) {
                    FiscalPrinter.Group payEntry = payIter.next();
                    if (payEntry.getId() == 2) {
                        declaredCash = payEntry.getValue();
                    }
                }
                // For invoice reports, the expected cash is the entry's unit price plus the
                // declared cash. A positive unit price prints as Manko and any other, zero
                // included, as Superata, both as absolute values. Example: unit price 15.00 and
                // declared 200.00 give 215.00 expected and Manko 15.00.
                if (receiptInfo.isInvoice()) {
                    printTextLine(200, 0, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Rozliczenie_gotowki") + item.getText()), false, false, 0, true, 0);
                    writeRow(200, 0, encode(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.na_zamkniecie_zmiany")), false, false, 0, true, 0);
                    printTextLine(200, 0, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Winno_byc"), item.getUnitPrice().add2(declaredCash).format("0.00"), 38), false, false, 0, false, 2);
                    writeRow(200, 0, padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zadeklarowano"), declaredCash.format("0.00"), 38), false, false, 0, false, 2);
                    if (item.getUnitPrice().isPositive()) {
                        printTextLine(200, 0, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Manko"), item.getUnitPrice().abs().format("0.00"), 38), false, false, 0, false, 2);
                    } else {
                        printTextLine(200, 0, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Superata"), item.getUnitPrice().abs().format("0.00"), 38), false, false, 0, false, 2);
                    }
                    printSeparator(200);
                }
                // The loop stops after the first voided entry, so only that entry sets the
                // currency and the balance used below.
                break;
            }
            writeRow(200, 0, encode(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Stan_srodkow_w_kasie")), false, false, 0, true, 0);
            // Only the first voided entry prints under the funds heading, with its code and its
            // unit price as the balance.
            Iterator<ReceiptInfo.ReceiptItem> stateItemIter = receiptInfo.getPayments().iterator();
            while (true) {
                if (!stateItemIter.hasNext()) {
                    break;
                }
                ReceiptInfo.ReceiptItem stateItem = stateItemIter.next();
                if (stateItem.isVoided()) {
                    printTextLine(200, 0, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka") + stateItem.getText() + " " + MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.saldo") + ":", Integer.toString(stateItem.getCode()), stateItem.getUnitPrice().format("0.00"), 38), false, false, 0, false, 0);
                    break;
                }
            }
            // Every non-voided entry prints one cash line with its own text, code and unit price.
            Iterator<ReceiptInfo.ReceiptItem> nonPosIter = receiptInfo.getPayments().iterator();
            while (nonPosIter.hasNext()) {
                ReceiptInfo.ReceiptItem item = nonPosIter.next();
                if (!item.isVoided()) {
                    printTextLine(200, 0, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka") + item.getText() + ":", Integer.toString(item.getCode()), item.getUnitPrice().format("0.00"), 38), false, false, 0, false, 0);
                }
            }
            // Each voided entry prints seven count-and-amount rows, with each label paired to the
            // getters exactly as written. For example, the credit-card row takes getVatRate as its
            // count and getNetValue as its amount.
            Iterator<ReceiptInfo.ReceiptItem> posIter = receiptInfo.getPayments().iterator();
            while (posIter.hasNext()) {
                ReceiptInfo.ReceiptItem item = posIter.next();
                if (item.isVoided()) {
                    printTextLine(200, 0, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Karty_platnicze"), Integer.toString(item.getItemType()), item.getGrossValue().format("0.00"), 38), false, false, 0, false, 0);
                    printTextLine(200, 0, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Karty_kredytowe"), Integer.toString(item.getVatRate()), item.getNetValue().format("0.00"), 38), false, false, 0, false, 0);
                    printTextLine(200, 0, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony"), Integer.toString(item.getLength()), item.getAmount().format("0.00"), 38), false, false, 0, false, 0);
                    printTextLine(200, 0, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony_drs_platnosci"), Integer.toString(item.getDiscount()), item.getDrsVoucherTotal().format("0.00"), 38), false, false, 0, false, 0);
                    printTextLine(200, 0, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Przelewy"), Integer.toString(item.getFlags()), item.getTaxValue().format("0.00"), 38), false, false, 0, false, 0);
                    printTextLine(200, 0, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Czeki"), Integer.toString(item.getSurcharge()), item.getQuantity().format("0.00"), 38), false, false, 0, false, 0);
                    printTextLine(200, 0, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Inne_platnosci"), Integer.toString(item.getPosition()), item.getTotal().format("0.00"), 38), false, false, 0, false, 0);
                }
            }
            printSeparator(200);
            // Cash-turnover heading for the currency found above. An empty code leaves just the
            // label.
            writeRow(200, 0, encode(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Obrot_gotowki") + " " + lastCurrencyCode), false, false, 0, true, 0);
            // Cash from sales is the balance minus (pay-ins minus pay-outs). With a balance of
            // 500.00, pay-ins of 100.00 and pay-outs of 30.00, it prints 500.00 - 70.00 = 430.00.
            printTextLine(200, 0, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka_ze_sprzedazy"), cashBalance.subtract(receiptInfo.getTipTotal().subtract(receiptInfo.getCardTotal())).format("0.00"), 38), false, false, 0, false, 0);
            printTextLine(200, 0, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wplaty"), receiptInfo.getTipTotal().format("0.00"), 38), false, false, 0, false, 0);
            // Each service group prints under the pay-ins as " - " plus its operation name looked
            // up by id, with its value.
            Iterator<FiscalPrinter.Group> payInIter = Arrays.asList(receiptInfo.getServices()).iterator();
            while (payInIter.hasNext()) {
                FiscalPrinter.Group payEntry = payInIter.next();
                printTextLine(200, 0, padRightText(" - " + ((nonEnglishLocale) ? OperationNames.getOperationNamePl(payEntry.getId()) : OperationNames.getOperationName(payEntry.getId())), payEntry.getValue().format("0.00"), 38), false, false, 0, false, 0);
            }
            printTextLine(200, 0, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wyplaty"), receiptInfo.getCardTotal().format("0.00"), 38), false, false, 0, false, 0);
            // Pay-outs list the item groups, the same array that supplied the declared cash above.
            Iterator<FiscalPrinter.Group> payOutIter = Arrays.asList(receiptInfo.getItems()).iterator();
            while (payOutIter.hasNext()) {
                FiscalPrinter.Group payEntry = payOutIter.next();
                printTextLine(200, 0, padRightText(" - " + ((nonEnglishLocale) ? OperationNames.getOperationNamePl(payEntry.getId()) : OperationNames.getOperationName(payEntry.getId())), payEntry.getValue().format("0.00"), 38), false, false, 0, false, 0);
            }
            writeRow(200, 0, padLabelValue(String.format(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka_saldo"), lastCurrencyCode), cashBalance.format("0.00"), 38), false, false, 0, false, 0);
            printSeparator(200);
            writeRow(200, 0, encode(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Podsumowanie_sprzedazy")), false, false, 0, true, 0);
            // The receipts-and-invoices amount is advance - net - tax + paid + deposit, for
            // example 1000 - 20 - 5 + 8 + 2 = 985.00.
            printTextLine(200, 0, formatSummaryLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Paragony_i_faktury"), String.valueOf(receiptInfo.getReceiptCount()), receiptInfo.getAdvanceTotal().subtract(receiptInfo.getNetTotal()).subtract(receiptInfo.getTaxTotal()).add2(receiptInfo.getPaidTotal()).add2(receiptInfo.getDepositTotal()).format("0.00")), false, false, 0, false, 0);
            // The item count is the tax-rate count minus the VAT-rate count minus the line-total
            // count, with an empty amount column.
            printTextLine(200, 0, formatSummaryLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Pozycje_towarowe"), String.valueOf((receiptInfo.getTaxRateCount() - receiptInfo.getVatRateCount()) - receiptInfo.getLineTotalCount()), ""), false, false, 0, false, 0);
            printTextLine(200, 0, formatSummaryLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Anulowane_paragony"), String.valueOf(receiptInfo.getPaymentCount()), receiptInfo.getGrossTotal().format("0.00")), false, false, 0, false, 0);
            printTextLine(200, 0, formatSummaryLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Stornowanye_pozycje"), String.valueOf(receiptInfo.getPointsCount()), receiptInfo.getVoidTotal().format("0.00")), false, false, 0, false, 0);
            // The discount rows put a figure formatted by formatWithDigits(2) into the label text
            // before the colon.
            printTextLine(200, 0, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Rabaty_suma") + receiptInfo.getBonTotal().formatWithDigits(2) + "%:", receiptInfo.getRebateTotal().format("0.00"), 38), false, false, 0, false, 0);
            printTextLine(200, 0, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.kwotowe"), receiptInfo.getCheckTotal().format("0.00"), 38), false, false, 0, false, 0);
            printTextLine(200, 0, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.procentowe"), receiptInfo.getDiscountTotal().format("0.00"), 38), false, false, 0, false, 0);
            printTextLine(200, 0, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Transakcje_z_rabatem") + receiptInfo.getCouponTotal().formatWithDigits(2) + "%:", receiptInfo.getChangeTotal().format("0.00"), 38), false, false, 0, false, 0);
            // Packaging balance: the count is issued minus accepted (itemCount -
            // transactionNumber) and the amount is net minus paid, matching the two rows below.
            // For example, 10 issued and 4 accepted give 6.
            printTextLine(200, 0, formatSummaryLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Opakowania_saldo"), String.valueOf(receiptInfo.getItemCount() - receiptInfo.getTransactionNumber()), receiptInfo.getNetTotal().subtract(receiptInfo.getPaidTotal()).format("0.00")), false, false, 0, false, 0);
            printTextLine(200, 0, formatSummaryLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.wydane"), String.valueOf(receiptInfo.getItemCount()), receiptInfo.getNetTotal().format("0.00")), false, false, 0, false, 0);
            printTextLine(200, 0, formatSummaryLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.przyjete"), String.valueOf(receiptInfo.getTransactionNumber()), receiptInfo.getPaidTotal().format("0.00")), false, false, 0, false, 0);
            // The DRS deposit balance follows the same pattern: the sold count minus the returned
            // count, and the tax total minus the deposit total.
            printTextLine(200, 0, formatSummaryLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kaucje_drs_saldo"), String.valueOf(receiptInfo.getCopyCount() - receiptInfo.getLineCount()), receiptInfo.getTaxTotal().subtract(receiptInfo.getDepositTotal()).format("0.00")), false, false, 0, false, 0);
            printTextLine(200, 0, formatSummaryLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.drs_sprzedane"), String.valueOf(receiptInfo.getCopyCount()), receiptInfo.getTaxTotal().format("0.00")), false, false, 0, false, 0);
            printTextLine(200, 0, formatSummaryLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.drs_zwrocone"), String.valueOf(receiptInfo.getLineCount()), receiptInfo.getDepositTotal().format("0.00")), false, false, 0, false, 0);
            printTextLine(200, 0, formatSummaryLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony_drs_wydane"), String.valueOf(receiptInfo.getPrintMode()), receiptInfo.getCashTotal().format("0.00")), false, false, 0, false, 0);
            printSeparator(200);
            endBlock(200);
        } catch (PrinterException pe) {
            // Wraps the failure with the report message, and the cause keeps the printer's own
            // text.
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Blad_podczas_wydruku_raportu"), pe);
        }
    }


    private int lineWidth;
	private int columnWidth;	
	
    /**
     * Builds the buyer-and-recipient block for beginReceipt as "\r"-separated lines, encoded at
     * the end. Each address normally takes three padded lines: name, street with a trailing comma,
     * and zip with city. A name longer than len, whose "street, zip city" line fits within len, is
     * instead wrapped into two lines followed by that combined line. Only the buyer gets a NIP
     * line, and a " Odbiorca:" label introduces the recipient.
     */
    protected String formatAddressBlock(Address address_, Address address1_, int len)
    {
    	String s = new String();
        List list = new ArrayList();
        String cityLine = address_.getStreetBuildingApartment() + ", " + address_.getZipCode() + " " + address_.getCity();
        // Example with len 42: a 50-character name and a 30-character street line give two name
        // lines plus the combined line, while a 40-character name gives three padded lines. Only
        // the first two wrapped pieces are used.
        if(address_.getName().length() > len && cityLine.length() <= len)
        {
            String as[] = StringUtils.wrap(address_.getName(), len);
            list.add(as[0]);
            list.add(as[1]);
        } else
        {
            list.add(StringUtils.pad(address_.getName(), len, len, ' '));
            list.add(StringUtils.pad(address_.getStreetBuildingApartment() + ",", len, len, ' '));
            cityLine = StringUtils.pad(address_.getZipCode() + " " + address_.getCity(), len, len, ' ');
        }
        // In the wrap case the combined line is added unpadded. In the three-line case cityLine
        // has already been replaced by the padded zip and city.
        list.add(cityLine);
        list.add(StringUtils.pad("" + address_.getNip(), len, len, ' '));
        list.add(StringUtils.pad(" Odbiorca:", len, len, ' '));
        cityLine = address1_.getStreetBuildingApartment() + ", " + address1_.getZipCode() + " " + address1_.getCity();
        if(address1_.getName().length() > len && cityLine.length() <= len)
        {
            String as1[] = StringUtils.wrap(address1_.getName(), len);
            list.add(as1[0]);
            list.add(as1[1]);
        } else
        {
            list.add(StringUtils.pad(address1_.getName(), len, len, ' '));
            list.add(StringUtils.pad(address1_.getStreetBuildingApartment() + ",", len, len, ' '));
            cityLine = StringUtils.pad(address1_.getZipCode() + " " + address1_.getCity(), len, len, ' ');
        }
        list.add(cityLine);
        String line;
        // Appends "\r" after every line, and the check below removes the final one.
        for(Iterator iterator = list.iterator(); iterator.hasNext(); s = s + line + "\r")
            line = (String)iterator.next();

        if(s.endsWith("\r"))
            s = s.substring(0, s.length() - 1);
        return encodeText(s);
    }
    
    /**
  	 * ustawienie wiersza i kolumny na wyświetlaczu klienta
  	 */    
    @Override
    public void moveTo(int row, int column)
    {
        displayRow = row;
        displayColumn = column;
    }    
    
    /** Zwraca tekst pierwszej pozycji typu RECEIPT_ADVANCE_ID albo pusty tekst */
    protected String findReceiptAdvanceText(AdditionalInfo[] additionalInfo_) {
    	
    	String result = "";
    	// Returns on the first RECEIPT_ADVANCE_ID entry, so later ones are ignored. An empty array
    	// yields the empty default.
    	for (AdditionalInfo info: additionalInfo_) {
    		if (info.getType() == PrintLineType.RECEIPT_ADVANCE_ID) {
    			result =  info.getValue();
    			
    			break;
    		}
    	}
		return result;
	}
    
    /**
     * Prints the signed card-payment slip in document 200. It contains the terminal data, an
     * optional footer from the invoice number, notes for an empty signature and for contactless
     * reading, then the card details. endPrintout always runs, and a PrinterException reaches the
     * caller as PaymentProcessException. printSummary comes here when tip and amount are both
     * non-zero.
     */
    public void printSignedCardPayment(TransactionData transactionData_, boolean sendPinToTlv_) throws PaymentProcessException {
        try {
            beginPrintout(200, 0, 12);

            try {
                // drukujemy dane powiazane z terminalem
            	printTerminalReceipt(200, transactionData_, false);

                // drukujemy stopke
                if (transactionData_.getInvoiceNumber() != null && transactionData_.getInvoiceNumber().length() > 0) {
                    printEmptyLine(200);
                    // The footer text is wrapped to getLineWidth(), 38 columns, each piece
                    // centred, with blank lines before and after it.
                    String[] footerLines = StringUtils.wrap(transactionData_.getInvoiceNumber(), getLineWidth());

                    for (String footerLineSplit_ : footerLines) {
                        printTextLine(200, 0, encodeText(footerLineSplit_), false, false, 0, true, 0);
                    }

                    printEmptyLine(200);
                }

                printEmptyLine(200);

                // podpis nie jest wymagany
                if (transactionData_.getSignature().compareTo("") == 0) {
                    printTextLine(200, 0, encodeText("Signature not required"), false, false, 0, true, 0);
                }

                // karta zbliżeniowa
                if (transactionData_.getVerificationMethod() == TransactionData.CardholderVerification.CONTACTLESS) {
                    printTextLine(200, 0, encodeText("Contactless"), false, false, 0, true, 0);
                }

                // drukujemy szczegoly danej transakcji
                printEmptyLine(200);
                // sendPinToTlv_ is handed on as the duplicate flag, so true prints CARDHOLDER COPY
                // under the card data and false prints ORIGINAL.
                printCardDetails2(200, transactionData_, sendPinToTlv_);
            } finally {
                endPrintout(200);
            }
        } catch (PrinterException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }    

    /**
     * Asks the printer for its daily report, dated from the printer's own clock, then
     * resynchronises the clock. When both the logged-on cashier and an explicit cashier with a
     * number are present, the explicit one wins because its text is assigned last. A failed clock
     * sync is only logged as a warning, so the method still returns normally.
     */
    @Override
    public void printDailyReport(Payment2[] payment2_, Cashier cashier_, String cashierNumber) throws PrinterException {
        this.openPort();
        CalendarDate clock = this.getClock();
        String loggedOnEcrNumber = this.loggedOnEcrNumber;
        String cashierText = "";
        if (loggedOnEcrNumber != null && this.loggedOnCashier != null) {
        	cashierText = String.format("", new Object[]{
                    StringUtils.truncate(loggedOnEcrNumber, 8), StringUtils.truncate(this.encodeText(this.getCashierName(this.loggedOnCashier)), 17)});
        }
        if (cashier_ != null && cashierNumber != null && cashierNumber.length() > 0) {
        	cashierText = String.format("", new Object[]{
                    StringUtils.truncate(cashierNumber, 8), StringUtils.truncate(this.encodeText(this.getCashierName(cashier_)), 17)});
        }
        // The year goes out through % 2000, so a year of 2000 + n is sent as n; the month and day
        // are sent as plain numbers.
        this.sendCommand(this.appendChecksum(String.format("\u001bP1;%d;%d;%d#r%s", new Object[]{clock.getYear() % 2000, clock.getMonth(), clock.getDayOfMonth(), cashierText})));

        try {
            this.syncClock(true);
        } catch (PrinterException e) {
            this.logger.log(Level.WARNING, MessageBundle.getInstance().getText("TFiscalPrinterInnovaProfit451.Nie_powiodla_sie_korekta_czasu_na_drukarce._") + e.getMessage());
        }

    }    

    /**
     * Prints a PIN-verified card slip: terminal data, a note when the signature is empty, a fixed
     * PIN Verified line, then the card details. printLastTransaction comes here when tip and
     * amount are both non-zero, and the flag reaches printCardDetails2 as its duplicate flag.
     */
    public void printPinVerified(TransactionData transactionData_, boolean sendPinToTlv_) throws PaymentProcessException {
        
        try {
            beginPrintout(200, 0, 12);

            try {
                // drukujemy dane powiazane z terminalem
            	printTerminalReceipt(200, transactionData_, false);
            	
                printEmptyLine(200);

                // podpis nie jest wymagany
                if (transactionData_.getSignature().compareTo("") == 0) {
                    printTextLine(200, 0, encodeText("Signature not required"), false, false, 0, true, 0);
                }
                
                // pin verified
                printTextLine(200, 0, encodeText("PIN Verified"), false, false, 0, true, 0);

                // drukujemy szczegoly karty uzyte w transakcji
                printEmptyLine(200);
                printCardDetails2(200, transactionData_, sendPinToTlv_);
            }         
            finally {
                endPrintout(200);
            }
        }
        catch (PrinterException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }    

	protected String substitutePlaceholders(String input, String systemNo, String accountName, String accountNo) {
		String result = "@" + input;

		if (result.contains("@systemNo")) {
			result = result.replaceAll("@systemNo", systemNo != null ? systemNo : "");
		}

		if (result.contains("@accountName")) {
			result = result.replaceAll("@accountName", accountName != null ? accountName : "");
		}
		if (result.contains("")) {
			result = result.replaceAll("", accountNo != null ? accountNo : "");
		}
		result = StringUtils.truncate(result, 120);
		return StringUtils.convert(result, StringUtils.Encoding.UTF8, StringUtils.Encoding.ASCII);

	}
        
    /**
     * Prints a slip that either confirms the signature or leaves room for it. With sendPinToTlv_
     * true it prints a Signature is correct line; otherwise two blank lines, a dotted line and the
     * cardholder caption. The same flag reaches printCardDetails2 as its duplicate flag.
     * printCancellation comes here when tip and amount are both non-zero.
     */
    public void printSignatureCheck(TransactionData transactionData_, boolean sendPinToTlv_) throws PaymentProcessException {
	    	
    	try {
	        beginPrintout(200, 0, 12);	
	
	        try {
	            // drukujemy dane powiazane z terminalem
	        	printTerminalReceipt(200, transactionData_, false);
	        	
	            printEmptyLine(200);
	
	            // podpis potwierdzony albo miejsce na podpis posiadacza karty
	            if (sendPinToTlv_) {
	                printTextLine(200, 0, encodeText("Signature is correct"), false, false, 0, true, 0);
	            } else {
	                printEmptyLine(200);
	                printEmptyLine(200);
	                printTextLine(200, 0, encodeText("  ..................................  "), false, false, 0, false, 0);
	                printTextLine(200, 0, encodeText("Cardholder signature"), false, false, 0, true, 0);
	            }
	
	            // drukujemy szczegoly karty uzyte w transakcji
	            printEmptyLine(200);
	            printCardDetails2(200, transactionData_, sendPinToTlv_);   
	        }
	        finally {
	            endPrintout(200);
	        }            	
    	}
      catch (PrinterException e) {
          throw new PaymentProcessException(e.getMessage(), e);
      }
    }      
    
    /**
     * Wydruk potwierdzenia płatności kartą
     */    
	@Override
	public void printSummary(TransactionData transactionData_, boolean sendPinToTlv_) throws PaymentProcessException {
				
		// obie kwoty podane i niezerowe: wydruk jak w printSignedCardPayment
		if (transactionData_.getTip() != null && !transactionData_.getTip().isZero() && transactionData_.getAmount() != null && !transactionData_.getAmount().isZero()) {
			// Both values must be non-null and non-zero. A null or zero tip or amount falls
			// through to the plain confirmation below.
			printSignedCardPayment(transactionData_, sendPinToTlv_);
			return;
		}
		
        // The plain confirmation uses printTransactionSlip with its amounts, then an
        // invoice-number footer without the trailing blank line that printSignedCardPayment adds.
        // The confirmed and contactless notes follow, then printCardDetails with sendPinToTlv_ as
        // its copy flag.
        try {
            beginPrintout(200, 0, 12);

            try {
                // drukujemy dane powiazane z terminalem
            	printTransactionSlip(200, transactionData_, false);
            	
               // drukujemy stopke
                if (transactionData_.getInvoiceNumber() != null && transactionData_.getInvoiceNumber().length() > 0) {
                	
                    printEmptyLine(200);     

                    String[] footerLines = StringUtils.wrap(transactionData_.getInvoiceNumber(), getLineWidth());

                    for (String footerLine : footerLines) {
                        printTextLine(200, 0, encodeText(footerLine), false, false, 0, true, 0);
                    }
                }
                
            	printEmptyLine(200);
            	printTextLine(200, 0, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Transakcja_potwierdzona")), false, false, 0, true, 0);

            	// karta zbliżeniowa
                if (transactionData_.getVerificationMethod() == TransactionData.CardholderVerification.CONTACTLESS) {
                    printTextLine(200, 0, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Karta_bezstykowa")), false, false, 0, true, 0);
                }
                
                // drukujemy szczegoly danej transakcji
                printCardDetails(200, transactionData_, sendPinToTlv_);
            }
            finally {
                endPrintout(200);
            }
        }
        catch (PrinterException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }	
		
	}
	
    /**
     * Podstawienie zmiennej specjalnej na wydruku
     * 
     * @param field zmienna do rozbicia
     * @param section sekcja wydruku
     * @return wartość albo pusty tekst przy błędzie
     */
    @Override
    protected String substituteVariable(String field, String section, int substitutedLinesNr, TemplateContext tc) {

        // Any malformed field throws into the catch below: a missing @ at either end, other than
        // three comma-separated parts, or a non-numeric length. The catch logs the field, section
        // and line number and returns an empty string, so template printing never stops on a bad
        // variable.
        try {
            if (!field.startsWith("@") || !field.endsWith("@")) {
                throw new Exception();
            }

            // Zmienna ma postać <parametr>,<długość>,<lista zmiennych i stringów>.
            // Elementy listy łączy się znakiem +, stringi muszą być ujęte w apostrofy.

            String inner = field.substring(1, field.length() - 1).replace("','", "@separator@");
            // A literal comma written as ',' was hidden behind @separator@ on the line above, so
            // this split on commas cannot cut it. It is restored before the operand list is split.
            String operators[] = StringUtils.split(inner, ",");

            if (operators.length != 3) {
                throw new Exception();
            }
            // The length must be an integer, and surrounding spaces are trimmed. Example:
            // "@X,5,'ab'+'cd'@" gives length 5 and the operands 'ab' and 'cd'.
            int length = Integer.valueOf(operators[1].trim());

            // Operands are split on plus signs.
            operators = StringUtils.split(operators[2].trim().replace("@separator@", "','"), "[+]");

            String newValue;
            if (operators.length == 1) {

                String operand = operators[0].trim();

                // A quoted operand loses its apostrophes and is used literally. Anything else is
                // looked up through resolveVariable with this section and line number.
                if (operand.startsWith("'") && operand.endsWith("'")) {
                    newValue = operand.substring(1, operand.length() - 1);
                } else {
                    newValue = resolveVariable(tc, section, operand, substitutedLinesNr);
                }

            } else {

                // Several operands are concatenated in order, so the example above yields "abcd"
                // before truncation to the length.
                StringBuilder calculateVar = new StringBuilder();

                for (String operator : operators) {

                    String operand = operator.trim();

                    if (operand.startsWith("'") && operand.endsWith("'")) {
                        calculateVar.append(operand.substring(1, operand.length() - 1));
                    } else {
                        calculateVar.append(resolveVariable(tc, section, operand, substitutedLinesNr));
                    }
                }

                newValue = calculateVar.toString();

            }

            // Przycięcie do zadanej długości
            newValue = StringUtils.truncate(newValue, length);

            // Wyrównanie
            if (field.startsWith("")) {
                newValue = StringUtils.pad(newValue, length, length, ' ');
            } else if (field.startsWith("")) {
                while (newValue.length() < length) {
                    newValue = " " + newValue;
                }
            } else if (field.startsWith("")) {
                int spaceQty = length - newValue.length();
                if (spaceQty > 0) {
                    for (int i = 0; i < spaceQty / 2; i++) {
                        newValue = newValue + " ";
                    }
                    while (newValue.length() < length) {
                        newValue = " " + newValue;
                    }
                }
            }
            return newValue;
        } catch (Throwable e) {
            String errMsg = String.format("Błąd podstawienia zmiennej na wydruku.\nField: %s, Section: %s, LineNo: %d\n%s", field, section, substitutedLinesNr, e.getMessage());
            logger.logWithCause(Level.SEVERE, errMsg, e);
            return "";
        }
    }	
	
    /**
     * Card numbers in the logged text are masked before the base logger sees them. The first
     * argument passes unchanged.
     */
    @Override
    public void logFine(String line, String newline, int txtAlign) {
        super.logFine(line, maskSensitiveData(newline), txtAlign);
    }
	
	/**
	 * Pobiera parametry konfiguracji kasy fiskalnej<br />
	 * 
	 * @throws PrinterException
	 */
	protected void readStatus() throws PrinterException {
		try {
			// Clears the previous status first, so any field this pass cannot read stays at its
			// reset value instead of an old one.
			this.status.reset();
			this.sendCommand(this.appendChecksum(""));
			String reply = this.readReply("");
			// The first reply is split on both ";" and "/". Token 0 gives the mode, tokens 1 to 4
			// and 6 to 8 fill the counters, and token 5 is skipped.
			String firstToken = StringUtils.getToken(reply, 0, ";/");
			firstToken = firstToken.replace("", "");
			this.status.mode = Integer.valueOf(firstToken);
			this.status.lastError = Integer.valueOf(StringUtils.getToken(reply, 1, ";/"));
			this.status.fiscalMode = Integer.valueOf(StringUtils.getToken(reply, 2, ";/"));
			this.status.transactionState = Integer.valueOf(StringUtils.getToken(reply, 3, ";/"));
			this.status.paperState = Integer.valueOf(StringUtils.getToken(reply, 4, ";/"));
			this.status.resetCount = Integer.valueOf(StringUtils.getToken(reply, 6, ";/"));
			this.status.vatChangeCount = Integer.valueOf(StringUtils.getToken(reply, 7, ";/"));
			this.status.reportCount = Integer.valueOf(StringUtils.getToken(reply, 8, ";/"));

			// The VAT rates are read from tokens 1 to 7 counted with "/" as the only separator, a
			// different split from the counters above.
			for (int x = 1; x <= 7; ++x) {
				this.status.vatRates[x - 1] = Amounts.parse(StringUtils.getToken(reply, x, "/"));
			}

			this.status.receiptCount = Integer.valueOf(StringUtils.getToken(reply, 16, ";/"));

			int x;
			// The daily totals per rate come from "/"-tokens 9 to 15, one per rate slot, in the
			// same slot order as the rates.
			for (x = 9; x <= 15; ++x) {
				this.status.vatTotals[x - 9] = Amounts.parse(StringUtils.getToken(reply, x, "/"));
			}

			// The cash total is the second-to-last ";/" token, and the unique number is the last
			// one without its final 4 characters. For example, a last token "ABC1234567" yields
			// "ABC123".
			x = StringUtils.countTokens(reply, ";/");
			this.status.cashTotal = Amounts.parse(StringUtils.getToken(reply, x - 2, ";/"));
			String uniqueToken = StringUtils.getToken(reply, x - 1, ";/");
			this.status.uniqueNumber = uniqueToken.substring(0, uniqueToken.length() - 4);
			this.sendCommand(this.appendChecksum(""));
			reply = this.readReply("");

			// A second reply supplies the per-rate tax amounts from the same token positions 9 to
			// 15.
			for (x = 9; x <= 15; ++x) {
				this.status.vatTaxes[x - 9] = Amounts.parse(StringUtils.getToken(reply, x, "/"));
			}

			this.sendCommand(this.appendChecksum(""));
			reply = this.readReply("");

			try {
				// With exactly 7 "/"-tokens, the report number is token 2 and the last receipt
				// number is token 0 from its sixth character on. Otherwise the report number is
				// token 1 and is added to that same parsed value. Example: a token 0 of "00000012"
				// gives 12.
				if (StringUtils.countTokens(reply, "/") == 7) {
					this.status.dailyReportNumber = Integer.valueOf(StringUtils.getToken(reply, 2, ";/\r"));
					this.status.lastReceiptNumber = Integer.valueOf(StringUtils.getTokenOrDefault(reply, 0, ";/\r", "").substring(5));
				} else {
					this.status.dailyReportNumber = Integer.valueOf(StringUtils.getToken(reply, 1, ";/\r"));
					this.status.lastReceiptNumber = this.status.dailyReportNumber +
							Integer.valueOf(StringUtils.getTokenOrDefault(reply, 0, ";/\r", "").substring(5));
				}
			} catch (Exception e) {
				// Any failure in this third reply leaves both numbers at -1 instead of aborting
				// the status read.
				this.status.dailyReportNumber = -1;
				this.status.lastReceiptNumber = -1;
			}
		} catch (NumberFormatException e) {
			// Only number-format failures are wrapped as PrinterException; other runtime errors
			// from short replies propagate as they are.
			throw new PrinterException(e.getMessage(), e);
		}
	}

	/**
	 * Prints the additional-info lines that follow a receipt, in array order: free and marketing
	 * texts, GTU groups and the train line. Any exception is logged as a warning and stops the
	 * remaining entries, but it never reaches the caller.
	 */
	public void printAdditionalTexts(AdditionalInfo[] additionalInfo_) {
        try {
            for (AdditionalInfo info : additionalInfo_) {
                if (info.getType() == PrintLineType.ADDITIONAL_TEXT || info.getType() == PrintLineType.MARKETING_TEXT) {
                    // Bold text is wrapped at 19 columns, half of the 38 used for plain text. The
                    // bold flag also sets the second style flag, and centring follows the entry's
                    // own setting.
                    String[] lines = info.isBold() ? StringUtils.wrap(info.getValue(), 19) : StringUtils.wrap(info.getValue(), 38);

                    for (String line : lines) {
                        printTextLine(200, 0, encodeText(line), info.isBold(), info.isBold(), 0, info.isCentered(), 0);
                    }
                }

                if (info.getType() == PrintLineType.GTU_GROUPS) {
                    String groups = info.getValue();
                    // The label is padded to 38 minus the value length, so the value ends at
                    // column 38; for example, groups "GTU_01" pad the label to 32.
                    printTextLine(200, 0, StringUtils.pad("Grupy GTU:", 38 - groups.length(), 38 - groups.length(), ' ') + groups, false, false, 0, false, 0);
                }

                if (info.getType() == PrintLineType.PHRASE_TRAIN) {
                    String train = info.getValue();
                    printTextLine(200, 0, StringUtils.pad("Pociąg:", 38 - train.length(), 38 - train.length(), ' ') + train, false, false, 0, false, 0);
                }
            }
        } catch (Exception e) {
            this.logger.logWithCause(Level.WARNING, MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
        }

    }
	
	/**
	 * Clears one buffered display line and resends all four. An index of 4 or more changes nothing
	 * but still triggers the resend.
	 */
	@Override
	public void clearLine2(int lineNr_) {

        if (lineNr_ < 4) {
    		displayLines[lineNr_] = "";
        }
        
        sendAllLinesToDisplay();
	}

    /**
     * Wysyła dane do drukarki operującej na komendach tekstowych.
     *
     * @param str_ dane do wysłania.
     * @throws PrinterException
     */
    protected void sendText(String str_) throws PrinterException {
        // Sends with the 4000 argument that printPackageLine also passes when it sends a line
        // directly.
        this.sendCommand(str_, 4000);
    }

    /**
     * Sends one frame and only prints a failure's stack trace, so callers cannot tell whether the
     * frame arrived.
     */
    @Override
    public void prepare() {
        try {
            sendCommand(appendChecksum(""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    /**
     * Wysyła komendę i sprawdza, czy drukarka ją przyjęła (najwyżej dwie próby).
     * Kończy się bez wyjątku tylko po potwierdzeniu przyjęcia komendy.
     *
     * @param cmd_ komenda do wysłania na drukarke
     */
    protected void waitForPrinterReady(String cmd_) {
        try {
            int ret = 0;

            // Each of the two attempts resends the command, waits for the device, then asks for
            // its status byte by writing byte 5.
            for (int attempt = 0; attempt < 2; attempt++) {
                sendCommand(cmd_);
                waitUntilReady();

                byte stat;
                try {
                    // context zgłasza CommException bez deklaracji
                    if (false) {
                        throw (CommException) null;
                    }
                    // The inner loop repeats the status query until a byte arrives, waiting for
                    // readiness between tries. XON bytes are skipped, so only a real status byte
                    // ends it.
                    while (true) {
                        logFine("", "", 0);
                        context.writeByte((byte) 5, true);
                        // pomija bajty o wartości 17 (0x11)
                        do {
                            stat = context.get();
                        } while (stat == XON);
                        if (context.getLastReadCount() != 0) {
                            break;
                        }
                        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterThermal102.(drukarka_nie_odpowiada)"), 0);
                        waitUntilReady();
                    }
                } catch (CommException e) {
                    throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                            this.createPrinterError(PrinterException.ErrorCode.IO_ERROR, 0));
                }

                // Bit 0x04 set means the command was taken. For example, a status of binary 110
                // returns at once, while binary 010 goes on to read the error code.
                boolean printerReady = (stat & 0x04) != 0;
                logFine("", String.format("%s (CMD=%b)", Integer.toString(stat, 2), printerReady), 0);
                if (printerReady) {
                    return; // printer is ready to process sent data
                }

                ret = readErrorCode();

                // Error codes other than 0, 2 and 4 abort at once: a further frame is sent, its
                // own failure ignored, and the code is reported as a transaction error. Codes 0, 2
                // and 4 lead on to the second attempt.
                if (ret != 0x02 && ret != 0x04 && ret != 0) {
                    try {
                        // sendCommand zgłasza PrinterException bez deklaracji
                        if (false) {
                            throw (PrinterException) null;
                        }
                        sendCommand(appendChecksum(""));
                    } catch (PrinterException e) {
                    }
                    throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                            this.createPrinterError(PrinterException.ErrorCode.TRANSACTION_ERROR, ret));
                }
            }

            // After both attempts fail, a remaining non-zero code is reported as a transaction
            // error and zero as an I/O error.
            if (ret != 0) {
                throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                        this.createPrinterError(PrinterException.ErrorCode.TRANSACTION_ERROR, ret));
            }
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    this.createPrinterError(PrinterException.ErrorCode.IO_ERROR, 0));
        } catch (Throwable thrown) {
            // Lets this method, declared without a throws clause, raise the checked
            // PrinterException, or anything else caught, unchanged.
            throw sneakyThrow(thrown);
        }

    }
	
    /**
     * Runs the one-time printer setup: base initialisation, then a series of setup frames, with a
     * sleep(150) after each. Each frame has its own try, so one failure is only logged and the
     * rest still go out. Once the display buffer is filled with blanks, dirtyFlag is set, and
     * later calls return at once, including the ones openPort makes every ten minutes.
     */
    @Override
    public void open() {
           if(dirtyFlag == false) {

            try {
               super.initialize();
           } catch (PrinterException e) {
               logger.logWithCause(Level.WARNING, "Błąd podczas inicjalizacji drukarki", e);
           }

            try {
                sendCommand(appendChecksum(String.format("", new Object[]{Integer.valueOf(1)})));
           } catch (Exception e) {
               logger.logWithCause(Level.WARNING, "", e);
           }

            StringUtils.sleep(150);

           try {
               // Cutter mode maps to 0 for disabled, 1 for full and 2 for partial; any other mode
               // keeps 0.
               int cutterValue = 0;

               if (cutterMode.equals(CutterMode.DISABLED)) {
                  cutterValue = 0;
               } else if (cutterMode.equals(CutterMode.FULL)) {
                  cutterValue = 1;
               } else if (cutterMode.equals(CutterMode.PARTIAL)) {
                  cutterValue = 2;
               }

               sendCommand(appendChecksum(String.format("", new Object[]{Integer.valueOf(cutterValue)})));
           } catch (Exception e) {
               logger.logWithCause(Level.WARNING, "Błąd inicjalizacji parametrów obcinacza", e);
           }

            StringUtils.sleep(150);

           try {
               sendCommand(appendChecksum(String.format("", new Object[]{Integer.valueOf(0)})));
           } catch (Exception e) {
               logger.logWithCause(Level.WARNING, "Błąd inicjalizacji numeru unikatowego", e);
           }

            StringUtils.sleep(150);

           try {
               // printerInfoOnInvoice selects a value of 1 or 0 for the invoice-option frame.
               sendCommand(printerInfoOnInvoice ? appendChecksum(String.format("", new Object[]{Integer.valueOf(1)}))
                       : appendChecksum(String.format("", new Object[]{Integer.valueOf(0)})));
           } catch (Exception e) {
               logger.logWithCause(Level.WARNING, "Błąd inicjalizacji opcji wydruku faktury", e);
           }

            StringUtils.sleep(150);

           try {
               // opcja kontroli wykonania raportu dobowego
               if(!dailyReportControl){
                   sendCommand(appendChecksum(String.format("", new Object[]{Integer.valueOf(0)})));
               }

           } catch (Exception e) {
               logger.logWithCause(Level.WARNING, "Błąd inicjalizacji opcji kontroli wykonania rap. dobowego", e);
           }


            StringUtils.sleep(150);

            // Each display line becomes a string of spaces, so the first redraw shows an empty
            // display instead of the null entries the array starts with.
            for(int i = 0; i < displayLines.length; ++i) {
                this.displayLines[i] = "                      ";
            }

           dirtyFlag = true;
        }
        
    }

	@Override
	public boolean isFullRedraw() {
		// Always true: the display is redrawn as a whole, which matches sendAllLinesToDisplay
		// always sending all four lines.
		return true;
	}

    /**
     * Sends the currency line for the EUR payment that finishReceipt keeps. A null item, the case
     * with no such payment, sends nothing. The second value is the given amount divided by the
     * foreign cash, half-up to 2 places, so 430.00 / 100 gives 4.30. It is sent next to the cash
     * amount and the rate.
     */
    protected void printItemLine(SaleItem saleItem_, Decimal amount_) throws PrinterException {
        if (saleItem_ != null) {
            String s = String.format("", new Object[]{saleItem_.getCashInCurrency().format("#.####"), amount_.divideHalfUp(saleItem_.getCashInCurrency(), 2).format("#.##"), saleItem_.getCurrencyRate().format("#.###"), "0.00"});
            sendCommand(appendChecksum(s));
        }
    }

	/**
	 * Sends one frame between FINER entry and exit log lines. A failure is logged at SEVERE and
	 * swallowed.
	 */
	@Override
	public void clear() {
        try {
            // sendCommand zgłasza PrinterException bez deklaracji
            if (false) {
                throw (PrinterException) null;
            }
            logger.log(Level.FINER, "-> clear()");
    		String stext = String.format("");
    		sendCommand(appendChecksum(stext));
    		logger.log(Level.FINER, "<- clear()");
        } catch (PrinterException e) {
        	logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            logger.log(Level.FINER, "<-! clear()");
            e.printStackTrace();
        }
	}
    
	@Override
	public void dispose() {

	}

	/**
	 * liczba wyświetlanych kolumn w linii
	 */
	@Override
	public int getWidth() {
		return 21;
	}  


	/**
	 * Reads the status once, then fills a report with the parts selected by the reps bit flags.
	 * Flag 1 gives the counts, 0x20 a record count from a further reply, and 2 the sales total.
	 * Flag 4 gives per-rate net and gross from the daily totals, 0x10 the same from the tax
	 * amounts, and 8 the document mode and status flags. The report is sized by the number of rate
	 * slots not set to 101.
	 */
	@Override
	public DeviceStatus getFiscalReport(int reps) throws PrinterException {
		DeviceStatus fs = null;
		State st = null;
		boolean zeroRate = false;
		Decimal amt = null;

		Amounts.fromInt(0);
		Amounts.fromInt(0);
		Amounts.fromInt(0);

		// read current status
		readStatus();

		// count VAT rates that are not disabled (101)
		int cnt = 0;
		// Example: slots 23, 8, 101, 5, 101, 101 and 101 give cnt 3.
		for (Decimal rate : status.vatRates) {
			if (rate.compareTo2(Amounts.fromInt(101)) != 0) {
				cnt++;
			}
		}
		// The model string passed here is a constant, not read from the device.
		fs = new FiscalReportImpl(cnt, "Posnet Thermal 1.02");

		// getting general data
		if ((reps & 1) > 0) {
			FiscalReportImpl frep = (FiscalReportImpl)fs;
			st = status;
			frep.transactionCount = st.receiptCount;
			frep.voidedFlag = true;
			if (st.pageCount != -1) {
				frep.pageCount = st.pageCount;
				frep.cancelled = true;
			}
			if (st.subtotalCount != -1) {
				frep.subtotalCount = st.subtotalCount;
				frep.dirty = true;
			}
		}

		// getting record count from the printer reply
		if ((reps & 0x20) > 0) {
			FiscalReportImpl frep = (FiscalReportImpl)fs;
			
			try {
				String s;
				
				// A failure here is only logged at fine level and leaves recordCount and zeroFlag
				// unset. The count is field 6 of the "\r"-separated reply.
				s = readReply("");
				frep.recordCount = Integer.valueOf(StringUtils.getField(s, 6, "\r"));
				frep.zeroFlag = true;
			} catch (Exception ee) {
				this.logFine("", ee.getMessage(), 0);
			}
		}
		
		// getting sales total
		if ((reps & 2) > 0) {
			FiscalReportImpl frep = (FiscalReportImpl)fs;
			frep.total = Amounts.copyOf(status.cashTotal);
			frep.totalized = true;
		}

		// tax items from the daily totals; rate 100 means zero rate
		if ((reps & 4) > 0) {
			int j = 0;
			for (int i = 0; i < status.vatRates.length; i++) {
				// Slots at 101 are skipped, and 100 is reported as a zero rate with rate 0. Net is
				// gross divided by 1 + rate/100, so rate 23 gives 1.2300 and 123.00 gross gives
				// 100.00 net. Items are packed by j, but the letter is 'A' plus the slot index, so
				// slot 3 is D even when an earlier slot was skipped.
				if (status.vatRates[i].compareTo2(Amounts.fromInt(101)) == 0) {
					continue;
				}
				if (status.vatRates[i].compareTo2(Amounts.fromInt(100)) == 0) {
					amt = Amounts.fromInt(0);
					zeroRate = true;
				} else {
					amt = Amounts.copyOf(status.vatRates[i]);
					zeroRate = false;
				}
				Decimal div = amt.divideHalfUp(Amounts.HUNDRED, 4)
						.add2(Amounts.fromInt(1));
				((FiscalReportImpl)fs).setTaxItemNet(j, amt, zeroRate, (char)('A'+i),
						status.vatTotals[i].divideHalfUp(div, 2), status.vatTotals[i]);
				j++;
			}
			((FiscalReportImpl)fs).dailyFlag = true;
		}

		// tax items from the tax totals; rate 100 means zero rate
		if ((reps & 0x10) > 0) {
			// Same walk as above, over the per-rate tax amounts, through setTaxItem.
			int j = 0;
			for (int i = 0; i < status.vatRates.length; i++) {
				if (status.vatRates[i].compareTo2(Amounts.fromInt(101)) == 0) {
					continue;
				}
				if (status.vatRates[i].compareTo2(Amounts.fromInt(100)) == 0) {
					amt = Amounts.fromInt(0);
					zeroRate = true;
				} else {
					amt = Amounts.copyOf(status.vatRates[i]);
					zeroRate = false;
				}
				Decimal div = amt.divideHalfUp(Amounts.HUNDRED, 4)
						.add2(Amounts.fromInt(1));
				((FiscalReportImpl)fs).setTaxItem(j, amt, zeroRate, (char)('A'+i),
						status.vatTaxes[i].divideHalfUp(div, 2), status.vatTaxes[i]);
				j++;
			}
			((FiscalReportImpl)fs).printedFlag = true;
		}

		// getting status data
		if ((reps & 8) > 0) {
			FiscalReportImpl frep = (FiscalReportImpl)fs;
			st = status;
			frep.sequence = st.sequence;
			frep.text = st.text;
			frep.copyText = "";
			// Mode 1 from the status reply is reported as fiscal, and any other mode as training.
			frep.reportType = st.mode == 1 ? DocumentMode.FISCAL
					: DocumentMode.TRAINING;
			frep.reset = true;
			frep.closed = true;
			frep.paperOut = true;
			frep.cashDrawer = true;
		}

		return fs;
	}

	/**
	 * Delegates to printItem as a normal sale line, never as a void.
	 */
	@Override
	public void printRecord(Receipt rcrd, String text, String cont,
			VatRate dflt, Decimal purch, Decimal sale, Discount disc,
			String[] banner, String copy) throws PrinterException {
		printItem(rcrd, text, cont, dflt, purch, sale, disc, banner, copy, false);
	}
	
	@Override
	protected void finalize() {
	}

	/**
	 * Prints a kitchen or plain order slip for an order item in document 200. It has header
	 * details, a numbered 38-column product table with quantities, item comments and gastro notes,
	 * an optional note block and, for a short numeric order id, a large order number. Any
	 * PrinterException becomes a KitchenOrderException.
	 */
	@Override
	public void handleItem(final Item inputItem)
			throws KitchenOrderException {
		boolean freePrinterNumber;
		
		try{
			Item item = inputItem;
	
			String s, s2, s3;
	
			beginPrintout(200, 1);
	
			// Non-empty comments turn the slip into a kitchen order, which also adds the document
			// line and the order and table headings.
			s = item.getComments() != null && item.getComments().length() > 0 ? "ZAMÓWIENIE KUCHENNE" : "ZAMÓWIENIE";
			printFormatted(200, 0, s, true, false, 0, true, 0);
			printEmptyLine(200);
			// A printer number of -1 blanks the till number and leaves out the order-number text.
			freePrinterNumber = item.getPrinterNumber() == -1;
			s = "Kasa: "
					+ StringUtils.padLeft(freePrinterNumber ? "" : item.getSeatNumber()
							+ "", 32, ' ');
			printFormatted(200, 0, s, false, false, 0, false, 0);
			if (item.getComments() != null && item.getComments().length() > 0) {
				s = "Dokument: "
						+ StringUtils.padLeft(item.getDescriptionText(), 30, ' ');
				printFormatted(200, 0, s, false, false, 0, false, 0);
			}
			s = "Czas: "
					+ StringUtils.padLeft(item.getKitchenTime().format(""), 32, ' ');
			printFormatted(200, 0, s, false, false, 0, false, 0);
			if (item.getDescription2() != null && item.getDescription2().length() > 0) {
				s = "Numer pagera: "
						+ StringUtils.padLeft(item.getDescription2(), 26, ' ');
				printFormatted(200, 0, s, false, false, 0, false, 0);
			}
			printEmptyLine(200);
			if (item.getComments() != null && item.getComments().length() > 0) {
				s = "" + (freePrinterNumber ? "" : "Zlecenie nr " + item.getDescription1());
				printFormatted(200, 0, s, true, false, 0, true, 0);
				s = "" + (item.getComments() != null && item.getComments().length() > 0 ? "Stolik nr " + item.getComments() : "");
				printFormatted(200, 0, s, false, false, 0, true, 0);
			}
			s = "" + (item.getDescription5()  != null && item.getDescription5().length() > 0 ? item.getDescription5() : "");
			printFormatted(200, 0, s, false, false, 0, true, 0);

			boolean sold = false;
			// A deleted order prints Anulowano and, through sold, marks every product line below
			// as cancelled.
			if (item.isDeleted()) {
				s = "Anulowano";
				printFormatted(200, 0, s, false, false, 1, true, 0);
				sold = true;
			}
			
			if (item.isChanged() && !item.isDeleted()) {
				s = "Nastąpiły zmiany";
				printFormatted(200, 0, s, false, false, 1, true, 0);
			}
			
			if (item.isFormulaItem()) {
				s = "";
				printFormatted(200, 0, s, false, false, 1, true, 0);
			}
			
			printEmptyLine(200);
			printText(200, 0,
					StringUtils.padRight("", 38, 38, '-'));
			s = "LP | PRODUKT                   | " + convertText("");
			printText(200, 0, s);
			printText(200, 0,
					StringUtils.padRight("", 38, 38, '-'));
			item.clearChanges();
			// Products are indexed from 0 up to getPriority(). f is true when the product's
			// description1 equals that of any entry in getItems(), and such products print without
			// a quantity or change marker.
			for (int i = 0; i < item.getPriority(); i++) {
				boolean f = false;
				for (int j = 0; j < item.getItems().length; j++) {
					if (item.getItem(i).getDescription1() != null) {
						if (item.getItem(i).getDescription1()
								.equals(item.getItems()[j].getDescription1())) {
							f = true;
						}
					}
				}
				String[] ss = item.getItem(i).getGastroComments();
				s = "";
				String quantityText = null;
				String sign;

				// 999 means no line number
				if (item.getItem(i).getItemOrder() == 999) {
					s3 = "";
				} else {
					s3 = Integer.toString(item.getItem(i).getItemOrder());
				}

				s2 = convertText(item.getItem(i).getName());
				// Changed products that are not matched get a "## " prefix, and formula and
				// MelviLix items are marked with "-".
				if (item.getItem(i).isChanged() == true && f == false) {
					s2 = "## " + s2;
				}
				if (item.getItem(i).isFormulaItem()) {
					s2 = "-" + s2;
				} else if (item.getItem(i).isMelviLixItem()) {
					s2 = "-" + s2;
				}

				quantityText = "";
				Decimal ileSztuk = item.getItem(i).getQuantity();
				if (ileSztuk != null) {

					// Quantity text, in order of precedence: anul. for a Normal storno or a
					// deleted order, blank for a matched product or item id -6, wazone for a dish
					// sold by weight, else the quantity with 3 decimals.
					if (item.getItem(i).isStorno() 
							&& "Normal".equals(item.getItem(i).getStornoType())
							|| sold) {
						quantityText = "anul.";
						sign = "";
					} else {
						if (f) {
							quantityText = "";
							sign = "";
						} else {
							if (item.getItem(i).getItemId() == -6) {
								sign = "";
								quantityText = "";
							} else if (item.getItem(i).isDishByWeight()) {
								quantityText = "wazone";
								sign = "";
							} else {
								ileSztuk = item.getItem(i).getQuantity();
								sign = "";
								// On a changed order the quantity carries a sign and its absolute
								// value, so -2 prints as "-" and 2.000. A product whose only
								// change is a gastro comment shows no quantity.
								if (item.isChanged()) {
									if (item.getItem(i).isChangedOnlyGastroComment()) {
										ileSztuk = null;
									} else {
										if (ileSztuk.isPositive())
											sign = "+";
										else
											sign = "-";
										if (ileSztuk.isNegative())
											ileSztuk = ileSztuk.negate();
									}
								}
								
								quantityText = ileSztuk == null ? "" : ileSztuk
										.format("0.000");
							}
						}
					}
				} else {
					quantityText = "";
					sign = "";
				}
				// Names over 27 characters are split across lines, and only the first line carries
				// the order number, the sign and the quantity.
				String[] nameLines = s2.trim().length() > 27 ? StringUtils.splitLines(s2
						.trim(), 27) : new String[]{StringUtils.padRight(s2.trim(), 27, 27,' ')};
				for (int nameLine = 0; nameLine < nameLines.length; nameLine++) {
					s2 = "";
					s = nameLine == 0 ? StringUtils.padRight(s3, 3,  3,' ')
							: StringUtils.padRight("",3,  3,' ');
	
					// Row layout: order number in 3 columns, "|", name in 27, "|", then sign and
					// quantity right-aligned to column 38. Example: order 1, name Zupa, sign + and
					// 2.000 give 3+1+27+1 = 32 characters, the sign makes 33, and 2.000 fills the
					// last 5.
					s2 = s2 + s + "|"
							+ StringUtils.padRight(nameLines[nameLine], 27,  27,' ') + "|";
					if (nameLine == 0) {
						s2 = s2 + sign;
						s2 = s2 + StringUtils.padLeft(quantityText, 38 - s2.length(), ' ');
					}
					// Negative and cancelled rows go through printFormatted with the second style
					// flag set; all other rows print plainly.
					if ("-".equals(sign) || "anul.".equals(quantityText)) {
						printFormatted(200, 0, s2, false, true, 0,
								false, 0);
					} else {
						printText(200, 0, s2);
					}
				}
				s = item.getItem(i).getCommentsToItem();
				if (s != null && s.length() > 0) {
					// Item comments are split at 20 characters. The first piece is marked with "-"
					// and the rest are indented, each row padded to 28 and closed with the
					// quantity column's border.
					String[] commentLines = StringUtils.splitLines(s, 20);
					s3 = "   |  - ";
					for (int j6 = 0; j6 < commentLines.length; j6++) {
						String up = convertText(commentLines[j6].replaceAll("", ""));
						printText(
								200,
								0,
								StringUtils.padRight(s3 + up, 28, 28, ' ')
										+ "|        ");
						s3 = "   |    ";
					}
				}
				// Gastro comments, marked with "*", are left out for MelviLix items.
				if (!item.getItem(i).isMelviLixItem() && ss != null) {
					for (int j6 = 0; j6 < ss.length; j6++) {
						String up = convertText(ss[j6].replaceAll("", ""));
						printText(200, 0,
								StringUtils.padRight("   |  * " + up, 28, 28,' ') + "|        ");
					}
					
				}
			}
			printText(200, 0,
					StringUtils.padRight("", 38, 38, '-'));
			String fff = item.getDescription4();
			String xxx = item.getDescription1();
			if (fff != null && fff.length() > 0) {
				printFormatted(200, 0, "", false, false, 0, false, 0);
				fff = convertText(fff);
				String[] sss =  StringUtils.splitLines(fff, 38);
				for (String ss1 : sss) {
					printText(200, 0, ss1);
				}
			}
	
			printEmptyLine(200);
			// An order id of up to 3 characters with no letters is parsed and, when above zero,
			// printed as big-number lines. So "42" prints, while "A1" and "1234" do not.
			if (xxx != null && xxx.length() <= 3
					&& !StringUtils.containsAny(xxx, StringUtils.ALPHABET)) {
				int csIdx = StringUtils.parseInt(xxx, 0);
				if (csIdx > 0) {
					// orderNumberLimit passes 3 as the limit; otherwise -1 is passed.
					String[] arr = StringUtils.bigNumberLines(csIdx, orderNumberLimit ? 3 : -1, 5);
					for (int k = 0; k < arr.length; k++) {
						s = arr[k];
						printFormatted(200, 0, s, true, false, 0, true, 0);
					}
				}
			}
			printEmptyLine(200);
	
			endPrintout(200);
	
		} catch (PrinterException e) {
			throw new KitchenOrderException(
					"Błąd podczas wydruku zamówienia kuchennego", e);
		}
	
	}

	/**
	 * Sends the command and returns the printer's response, resending after waiting for readiness
	 * whenever reading fails. It has no retry limit of its own. It ends only on a response, or
	 * when sendCommand or waitUntilReady throws, the latter giving up after repeated errors.
	 */
	protected String readReply(String cmd) throws PrinterException {
		for (;;) {
			sendCommand(cmd);
			try {
				return readResponse();
			} catch (PrinterException ex) {
				waitUntilReady();
			}
		}
	}
	
	/**
	 * Answers two driver variables itself: PageNo from lineSpacing and CopyName from copyName.
	 * Other names go to the template, where a negative row number asks for a section value and a
	 * non-negative one for that row's formatted value.
	 */
	@Override
	protected String resolveVariable(TemplateContext tmpl, String suff,
			String var, int num) {
		if (var.equals("PageNo")) {
			return String.valueOf(lineSpacing);
		}
		if (var.equals("CopyName")) {
			return copyName;
		}
		if (num < 0) {
			return tmpl.resolveValue(suff, var);
		} else {
			return tmpl.formatValue(suff, num, 0, var);
		}
	}

	@Override
	public void flush() {
		// Sends one frame with entry and exit logs under the name displaySleep(). A failure is
		// logged and swallowed.
		try {
			final String name = "displaySleep()";

			logger.log(Level.FINER, "-> " + name);
			sendCommand(appendChecksum(String.format("")));
			logger.log(Level.FINER, "<- " + name);
		} catch (PrinterException ex) {
			logger.logWithCause(Level.SEVERE, ex.getMessage(), ex);
			logger.log(Level.FINER, "<-! " + "displaySleep()");
			ex.printStackTrace();
		}
		
	}

	/**
	 * Starts the background queue only when UseFsThread is on. Otherwise helper is set to null, so
	 * item and package lines are sent synchronously. closePort waits for queued lines to complete.
	 */
	public void initHelper() {
		if (useFsThread) {
			helper = new CommandQueue(this);
			helper.start2();
		} else {
			helper = null;
		}
	}

    /**
     * Right-aligns the value against the label within width columns. The value is cut to width,
     * the label is fitted to what remains, and the joined text is encoded. Example: width 38 and
     * value 12.50 leave 33 columns for the label.
     */
    public String padLabelValue(String label, String value, int width) {
        String fitted = StringUtils.truncate(value, width);
        return encodeText(StringUtils.fitToWidth(label, width - fitted.length(), width - fitted.length(), ' ') + fitted);
    }

    @SneakyThrows
    protected void sendClosingCommand(String command) {
        int attempt = 0;
        boolean closed = false;
        while (attempt < 2) {
            try {
                if (!isReceiptOpen()) {
                    throw new PrinterException(MessageBundle.getInstance().getText(
                            "TFiscalPrinterThermal102.Paragon_zostal_samoczynnie_zaanulowany_przez_drukarke"),
                            createPrinterError(PrinterException.ErrorCode.TRANSACTION_ERROR, 0));
                }
                sendCommand(appendChecksum(command));
                if (!isReceiptOpen()) {
                    closed = true;
                    break;
                }
            } catch (PrinterException e) {
                // only communication errors are retried
                if (e.getInfo().getCode() != PrinterException.ErrorCode.IO_ERROR) {
                    throw e;
                }
            }
            attempt++;
        }
        if (!closed) {
            throw new PrinterException(
                    MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    createPrinterError(PrinterException.ErrorCode.IO_ERROR, 0));
        }
    }

    @Override
    public int getMaxLength() {
        return 50;
    }

    @Override
    protected String expandTagsInLine(String text, String receiptEcrNumber, int shopNumber, TemplateContext context) {
        TemplateContext templateContext = context;
        StringBuilder result = new StringBuilder(text);
        substituteTags(result, "@TL,", receiptEcrNumber, shopNumber, templateContext);
        substituteTags(result, "@TR,", receiptEcrNumber, shopNumber, templateContext);
        substituteTags(result, "@TC,", receiptEcrNumber, shopNumber, templateContext);
        return result.toString();
    }

    /**
     * Builds the recipient lines at lineWidth. The tax-id-and-address part is always kept whole,
     * and the name gets 8 minus its line count, so with 3 address lines at most 5 name lines
     * print. Lines are joined by "\r" without a trailing one, then encoded. On any error the
     * inputs are logged, and the text built so far is still returned.
     */
    protected String formatRecipientLines(String customerName, String customerTaxId, String customerAddress,
            int lineWidth) {
        String result = new String();
        try {
            String[] lines = StringUtils.wrapText(customerName, lineWidth);
            String[] taxAndAddress = StringUtils.wrapText(customerTaxId + ",\n" + customerAddress, lineWidth);
            int taxLines = 8 - taxAndAddress.length;
            for (int i = 0; i < taxLines && i < lines.length; i++) {
                result = result + lines[i] + "\r";
            }
            for (int i = 0; i < taxAndAddress.length; i++) {
                result = result + taxAndAddress[i] + "\r";
            }
            if (result.endsWith("\r")) {
                result = result.substring(0, result.length() - 1);
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE,
                    MessageBundle.getInstance().getText(
                            "TFiscalPrinterAldelinQuarto.Blad_podczas_formatowania_danych_odbiorcy_") + customerName + ", " + customerTaxId+ ", " + customerAddress + "\"", t);
        }
        return encodeText(result);
    }

    @Override
    public int getHeight() {
        return 4;
    }

    /**
     * Sends a packaging line for the given section. The total is rate times price rounded half-up
     * to 2 places, so 3 × 0.50 = 1.50, followed by the count and the unit price. Through the queue
     * the line is tagged fs_RecPackage with the packaging number as its label.
     */
    protected void printPackageLine(int section, int count, Decimal price, Decimal rate) throws PrinterException {
        Decimal total = rate.multiply(price).roundHalfUp(2);
        String command = String.format("\u001bP%d$d%s/%d\r%s\r", section, total.format("0.00"), count, price.format("0.00"));
        command = appendChecksum(command);
        if (helper == null) {
            sendCommand(command, 4000);
        } else {
            helper.enqueue(new ReceiptLine(ReceiptLine.RecordType.fs_RecPackage, command, "Opakowanie nr " + count));
        }
    }

    @Override
    public void writeText(String text, boolean visible) {
        if (displayColumn < 4) {
            displayLines[displayColumn] = encodeText(text);
            displayLineAttributes[displayColumn] = visible;
        }
        if (displayColumn >= 3) {
            sendAllLinesToDisplay();
        }
    }

    /**
     * Appends the rotating XOR checksum and the ESC \ terminator to a command.
     */
    @Override
    protected String appendChecksum(String command) {
        // The checksum starts at 0xFFFF and skips the first two characters of the frame. Each
        // later byte, taken unsigned, is shifted left by (i + 168) mod 9 and XORed in.
        byte[] bytes = StringUtils.toBytes(command);
        int crc = 65535;
        for (int i = 2; i < bytes.length; i++) {
            int rot = ((i + 170 - 2) % 9);
            crc ^= (255 & bytes[i]) << rot;
        }
        // Four upper-case hex digits follow, then ESC and backslash as the frame end;
        // normalizeChecksum looks for exactly this layout.
        return String.format("%s%04X\u001b\\", command, Integer.valueOf(65535 & crc));
    }

    /**
     * Prints a cash deposit or withdrawal slip in document 200. It has a heading, cashier, till,
     * optional client, one line per payment with amount and code, then the reason. Failures are
     * wrapped with the report-error message.
     */
    @Override
    protected void printCashMovement(boolean deposit, FiscalPrinter.Cashier cashier, String storeId, String company, String reason,
            FiscalPrinter.Payment[] payments) throws PrinterException {

        try {
            printHeaderLine(200, 1);
            printLineCentered(200, 0, deposit ? encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.WPLATA")) : encodeText(
                    MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.WYPLATA")), true, false, 0, true, 0);
            printLineCentered(200, 0,
                    padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kasjer"), encodeText(getCashierName(cashier)), 38), false, false, 0, false, 0);
            printLineCentered(200, 0,
                    padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kasa"), storeId, 38), false, false, 0, false, 0);
            if (company != null && company.length() > 0) {
                printLineCentered(200, 0,
                        padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Klient"), company, 38), false, false, 0, false, 0);
            }
            for (FiscalPrinter.Payment payment : payments) {
                printLineCentered(200, 0,
                        padLabelValue(
                                deposit ? encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wplata_srodkow")) : encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wyplata_srodkow")),
                                payment.getValue().format("0.00") + " " + payment.getCode(), 38), false, false, 0, false, 0);
            }
            if (reason != null && reason.length() > 0) {
                // A reason of up to 25 characters shares a line with its label; a longer one goes
                // under the label, split at 38 columns.
                if (reason.length() <= 25) {
                    printLineCentered(200, 0, padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Komentarz"), reason, 38),
                            false, false, 0, false, 0);
                } else {
                    printLineCentered(200, 0, MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Komentarz"), false, false, 0,
                            false, 0);
                    for (String reasonLine : StringUtils.splitToWidth(reason, 38)) {
                        printLineCentered(200, 0, encodeText(reasonLine), false, false, 0, false, 0);
                    }
                }
            }
            endBlock(200);
        } catch (PrinterException e) {
            throw new PrinterException(
                    MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Blad_podczas_wydruku_raportu"), e);
        }
    }

    @Override
    protected String processFormatTags(String line) {
        StringBuilder sb;
        String result = encodeText(line);
        if (result.contains("@XN@")) {
            this.boldEnabled = false;
            result = result.replace("@XN@", "");
        }
        if (result.contains("@XC@")) {
            result = result.replace("@XC@", "");
        }
        if (result.contains("@XD@")) {
            result = result.replace("@XD@", "");
        }
        if (result.contains("@XB@")) {
            this.boldEnabled = true;
            result = result.replace("@XB@", "");
        }
        if (result.contains("@XR@")) {
            result = result.replace("@XR@", "");
        }
        if (result.contains("@XL@")) {
            result = result.replace("@XL@", "");
        }
        if (result.contains("@XP@")) {
            result = result.replace("@XP@", "");
        }
        if (result.contains("@XW@")) {
            result = result.replace("@XW@", "");
        }
        if (result.contains("@XS@")) {
            result = result.replace("@XS@", "");
        }
        // Each @H tag is replaced by the character given by the two hex digits after it, and five
        // characters are removed, so "@H41@" becomes "A". Non-hex digits throw
        // NumberFormatException to the caller.
        while (result.contains("@H")) {
            sb = new StringBuilder(result);
            int startIndex = result.indexOf("@H");
            int charCode = Integer.valueOf(result.substring(startIndex + 2, startIndex + 4), 16).intValue();
            char replacement = (char) charCode;
            sb.delete(startIndex, startIndex + 5);
            sb.insert(startIndex, replacement);
            result = sb.toString();
        }
        return result;
    }

    @Override
    protected void substituteTags(StringBuilder line, String marker, String label, int quantity,
            TemplateContext context) {
        while (line.toString().contains(marker)) {
            String pattern = "";
            int offset = line.indexOf(marker);
            int index;
            for (index = offset + 1; index < line.length(); index++) {
                if (line.charAt(index) == '@') {
                    pattern = line.substring(offset, index + 1);
                    break;
                }
            }
            if (pattern.length() == 0) {
                pattern = marker;
            }
            String replacement = substituteVariable(pattern, label, quantity, context);
            line.delete(offset, pattern.length() + offset);
            line.insert(offset, replacement);
        }
    }

    /**
     * Closes a fiscal receipt. A receipt already completed returns a fresh report without sending
     * anything. Otherwise the totals are logged, the discount and payments are turned into fields,
     * and the closing frame is sent through printTransactionHeader, which marks the receipt
     * complete. currentTransaction is cleared on both normal paths.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public FiscalPrinter.PrintResult finishReceipt(FiscalPrinter.Receipt receiptBase, Decimal declaredSum, FiscalPrinter.Discount globalDiscount,
            FiscalPrinter.SaleItem[] items, FiscalPrinter.AdditionalInfo[] additionalInfo) throws PrinterException {
        String line;
        BasePrinter2.FiscalSale receipt = (BasePrinter2.FiscalSale) receiptBase;
        Decimal itemReturnFiscalProfit = Amounts.fromInt(0);
        Amounts.fromInt(0);
        Amounts.fromInt(0);
        Amounts.fromInt(0);
        int discountType = 0;
        // This guard makes a repeated call after a successful close harmless.
        if (receipt != null && receipt.completed) {
            this.currentTransaction = null;
            return PrinterFactory.createReport();
        }
        checkTransaction(receiptBase);
        String items_lines_ids = "";
        String items_lines_names = "";
        String items_lines_amounts = "";

        line = MessageBundle.getInstance().getText(
                "TFiscalPrinterAldelinDelio403.###_TOTAL_przyslany_z_paragonu_");
        line = line + declaredSum;
        logFine("", line, 0);
        String computedLabel = MessageBundle.getInstance().getText(
                "TFiscalPrinterAldelinDelio403.###_TOTAL_obliczony_przez_sterownik_");
        logFine("", computedLabel + this.receiptLineTotal, 0);

        if (!pendingTotals.isEmpty()) {
            String packagingLabel = MessageBundle.getInstance().getText(
                    "TFiscalPrinterAldelinDelio403.###_OPAK_ZWR._obliczone_przez_sterownik_");
            logFine("", packagingLabel + pendingTotals.total(), 0);
        }

        if (!pendingLines.isEmpty()) {
            String packagingLabel = MessageBundle.getInstance().getText(
                    "TFiscalPrinterAldelinDelio403.###_OPAK_SPRZ._obliczone_przez_sterownik_");
            logFine("", packagingLabel + pendingLines.total(), 0);
        }
        // Discount codes: 0 for none, where a non-zero value with type NONE is rejected; 1 for a
        // positive rate and 2 otherwise; 3 for a positive value and 4 otherwise.
        switch (globalDiscount.getType()) {
            case NONE:
                if (!globalDiscount.getValue().isZero()) {
                    throw new PrinterException(
                            MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.Niezdefiniowany_rodzaj_rabatu"),
                            createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
                }
                discountType = 0;
                break;
            case RATE:
                discountType = globalDiscount.getValue().signum() > 0 ? 1 : 2;
                break;
            case VALUE:
                discountType = globalDiscount.getValue().signum() > 0 ? 3 : 4;
                break;
        }
        // Payment ids on this path: 1 card, 2 credit card, 3 voucher, 4 transfer and other, 5
        // cheque. Names are encoded and cut to 16 characters, and amounts are joined by "/".
        for (FiscalPrinter.SaleItem item : items) {
            if (item.isDefaultCurrency()) {
                if (!item.getChange().isZero()) {
                    itemReturnFiscalProfit = item.getChange();
                }
                if (!item.getCard().isZero()) {
                    for (FiscalPrinter.NamedAmount namedAmount : item.getCards()) {
                        items_lines_ids = items_lines_ids + "1;";
                        String paymentName = namedAmount.getName();
                        // A leading "karta " in any case is dropped from the card name, so "Karta
                        // Debit" prints as "Debit".
                        if (namedAmount.getName().toLowerCase().startsWith("karta ")) {
                            paymentName = paymentName.substring(6);
                        }
                        items_lines_names = items_lines_names + String.format("%s\r", StringUtils.truncate(encodeText(paymentName), 16));
                        items_lines_amounts = items_lines_amounts + namedAmount.getValue().format("0.00") + "/";
                    }
                }
                if (!item.getCredit().isZero()) {
                    items_lines_ids = items_lines_ids + "2;";
                    items_lines_names = items_lines_names + StringUtils.truncate(encodeText(item.getCreditCardCode()), 16) + "\r";
                    items_lines_amounts = items_lines_amounts + item.getCredit().format("0.00") + "/";
                }
                if (!item.getCoupon().isZero()) {
                    for (FiscalPrinter.NamedAmount namedAmount2 : item.getCoupons()) {
                        items_lines_ids = items_lines_ids + "3;";
                        String name = namedAmount2.getName();
                        if (namedAmount2.getName().toLowerCase().startsWith("bon ")) {
                            name = name.substring(4);
                        }
                        items_lines_names = items_lines_names + String.format("%s\r", StringUtils.truncate(encodeText(name), 16));
                        items_lines_amounts = items_lines_amounts + namedAmount2.getValue().format("0.00") + "/";
                    }
                }
                if (!item.getMoneyTransfer().isZero()) {
                    items_lines_ids = items_lines_ids + "4;";
                    items_lines_names = items_lines_names + MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.przelew");
                    items_lines_amounts = items_lines_amounts + item.getMoneyTransfer().format("0.00") + "/";
                }
                if (!item.getResidual().isZero()) {
                    FiscalPrinter.NamedAmount[] customPayments = item.getExtraAmounts();
                    // Without named extras, the residual prints once with an empty name. With
                    // extras, each prints separately and the residual total itself is not used.
                    if (customPayments == null || customPayments.length == 0) {
                        items_lines_ids = items_lines_ids + "4;";
                        items_lines_names = items_lines_names + "\r";
                        items_lines_amounts = items_lines_amounts + item.getResidual().format("0.00") + "/";
                    } else {
                        for (FiscalPrinter.NamedAmount namedAmount3 : customPayments) {
                            items_lines_ids = items_lines_ids + "4;";
                            String name2 = namedAmount3.getName();
                            if (namedAmount3.getName().toLowerCase().startsWith("inna ")) {
                                name2 = name2.substring(5);
                            }
                            items_lines_names = items_lines_names + String.format("%s\r", StringUtils.truncate(encodeText(name2), 16));
                            items_lines_amounts = items_lines_amounts + namedAmount3.getValue().format("0.00") + "/";
                        }
                    }
                }
                if (!item.getCheck().isZero()) {
                    items_lines_ids = items_lines_ids + "5;";
                    items_lines_names = items_lines_names + StringUtils.truncate(encodeText(item.getCheckNumber()), 16) + "\r";
                    items_lines_amounts = items_lines_amounts + item.getCheck().format("0.00") + "/";
                }
                // only the first base-currency entry is used
                break;
            }
        }
        FiscalPrinter.SaleItem lastdccitem = null;
        // Foreign-currency cash: the last EUR entry is kept for printItemLine. Every other
        // currency becomes an id 4 payment named by amount, code and rate, so 20 USD at 4.0512
        // gives "20USDx4.0512", valued at its base-currency cash.
        for (FiscalPrinter.SaleItem item2 : items) {
            if (!item2.isDefaultCurrency() && !item2.getCashInCurrency().isZero()) {
                if (item2.getCurrencyCode().equalsIgnoreCase("EUR")) {
                    lastdccitem = item2;
                } else {
                    items_lines_ids = items_lines_ids + "4;";
                    String name3 = String.format("%s%sx%s", item2.getCashInCurrency().format("#.##"), item2.getCurrencyCode(), item2.getCurrencyRate().format("#.####"));
                    items_lines_names = items_lines_names + StringUtils.truncate(name3, 16) + "\r";
                    items_lines_amounts = items_lines_amounts + item2.getCash().format("0.00") + "/";
                }
            }
        }
        Decimal suma = Amounts.copyOf(receiptLineTotal);
        // The amount to settle is the line total plus sold packaging minus returned packaging:
        // 100.00 + 2.00 - 0.50 = 101.50. A negative result sets the second header flag, and its
        // absolute value is sent.
        Decimal prowizja = suma.add2(pendingLines.total()).subtract(pendingTotals.total());
        String advanceText = findReceiptAdvanceText(additionalInfo);
        String receiptTitle;
        // Title precedence: the advance text with "#", then the QR template, then "#" with the
        // formatted date number when printBarcodeSystemNo is set, else the plain receipt number.
        if (!advanceText.isEmpty()) {
            receiptTitle = "#" + advanceText;
        } else {
            receiptTitle = (this.qrPrintEnabled ? substitutePlaceholders(this.qrCode, receipt.number, this.receiptEcrNumber, this.invoiceCustomData)
                    : (this.printBarcodeSystemNo ? ("#" + AbstractFiscalPrinter.formatDateNumber(receipt.number, this.receiptEcrNumber, this.receiptShopNumber, null))
                            : receipt.number));
        }
        // The header flags carry the sign of the settle amount, the discount code, and whether
        // sold and returned packaging exist. Then come the till number cut to 8, the cashier name
        // cut to 17, the title, and the packaging separators. The "/"-joined amounts follow: line
        // total, settle amount, discount, change, a fixed 0.00, then the packaging totals.
        line = String.format("\u001bP%d;3;0;%d;%d;%d;%d;%d;0;0;1;%d$y%s\r%s\r%s\r%s%s%s%s%s/%s/%s/%s/%s/%s%s",
                Integer.valueOf(0),
                Integer.valueOf(prowizja.signum() == -1 ? 1 : 0),
                Integer.valueOf(discountType),
                Integer.valueOf(pendingLines.size() > 0 ? 1 : 0),
                Integer.valueOf(pendingTotals.size() > 0 ? 1 : 0),
                Integer.valueOf(1),
                Integer.valueOf(0),
                StringUtils.truncate(this.receiptEcrNumber, 8),
                StringUtils.truncate(encodeText(getCashierName(this.receiptCashier)), 17),
                receiptTitle,
                "",
                pendingLines.size() > 0 ? "\r\r" : "",
                pendingTotals.size() > 0 ? "\r\r" : "",
                "",
                suma.format("0.00"),
                prowizja.abs().format("0.00"),
                globalDiscount.getValue().abs().format("0.00"),
                itemReturnFiscalProfit.format("0.00"),
                "0.00",
                pendingLines.size() > 0 ? pendingLines.total().format("0.00") + "/" : "",
                pendingTotals.size() > 0 ? pendingTotals.total().format("0.00") + "/" : "");

        // Order matters: the currency line, the logged payment lines and printPaymentLines come
        // before the closing frame, and the additional texts and the flight come after it.
        printItemLine(lastdccitem, prowizja);
        printTransactionSlipLines(items_lines_ids, items_lines_names, items_lines_amounts, itemReturnFiscalProfit);
        printPaymentLines(additionalInfo);
        printTransactionHeader(line, receiptBase, itemReturnFiscalProfit, suma);
        printAdditionalTexts(additionalInfo);
        FiscalPrinter.Flight checkFlight = this.receiptFlight;
        if (checkFlight != null) {
            printFlight(checkFlight);
        }
        waitUntilReady();
        line = MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.###_Zakonczono_poprawnie");
        logFine("", line, 0);
        this.currentTransaction = null;
        return PrinterFactory.createReport();

    }

    /**
     * Reprints with the rejected-transaction layout, passing copy on as its full-details flag.
     */
    @Override
    public void printCopy(PaymentTerminal.TransactionData data, boolean copy) throws PaymentProcessException {
        printTransactionReceipt(data, copy);
    }

    /**
     * Reprints the last transaction. Tip and amount both non-zero take the PIN-verified slip;
     * otherwise it prints the payment slip with confirmation and PIN-match lines, closed in a
     * finally block.
     */
    @Override
    public void printLastTransaction(PaymentTerminal.TransactionData data, boolean copy)
            throws PaymentProcessException {
        if (data.getTip() != null && !data.getTip().isZero() && data.getAmount() != null
                && !data.getAmount().isZero()) {
            printPinVerified(data, copy);
        } else {
            try {
                printHeader(200, 0, 12);
                try {
                    printTransactionSlip(200, data, false);
                    printFooter(200);
                    printLineCentered(200, 0, encodeText(MessageBundle.getInstance().getText(
                            "TFiscalPrinterAldelinK17.Transakcja_potwierdzona")), false, false, 0, true, 0);
                    printLineCentered(200, 0, encodeText(MessageBundle.getInstance().getText(
                            "TFiscalPrinterAldelinK17.Kod_PIN_zgodny")), false, false, 0, true, 0);
                    printCardDetails(200, data, copy);
                } finally {
                    endBlock(200);
                }
            } catch (PrinterException e) {
                throw new PaymentProcessException(e.getMessage(), e);
            }
        }
    }

	/**
	 * Sends one sale line and updates the receipt totals. The configured line description picks
	 * either an extra code line from docRows or a product-code prefix. A discount printed on the
	 * line gets its own operation code and name field. Line numbers come from nextSaleLineNumber,
	 * which advances on every call, while void lines send 0. Through the queue the line is tagged
	 * fs_RecItem with the item name.
	 */
	@Override
	public void printItem(Receipt marker, String name, String codeType, VatRate vat, Decimal qty, Decimal price, Discount discount, String[] docRows, String productCode, boolean voidLine) throws PrinterException {		
		Decimal unitPrice = price;
		String prefixCode = "";
		String postfixCode;
		try {
			// BEER_CODE to DNI_APTEKI_CODE take docRows 0 to 4 and end in "\r". BOCIANIE_CODE
			// takes index 5 when present. USLUGA_CODE and EXCISE_CODE build a prefix from
			// productCode instead. An unknown description, or a docRows array too short, falls
			// back to no code.
			switch (LineType.valueOf(printLineDescription.toUpperCase())) {
				case BEER_CODE:
					postfixCode = docRows[0] + "\r";
					break;
				case VIN_CODE:
					postfixCode = docRows[1] + "\r";
					break;
				case SPIRIT_CODE:
					postfixCode = docRows[2] + "\r";
					break;
				case TABACO_CODE:
					postfixCode = docRows[3] + "\r";
					break;
				case DNI_APTEKI_CODE:
					postfixCode = docRows[4] + "\r";
					break;
				case BOCIANIE_CODE:
					postfixCode = ((docRows.length >= 6) ? docRows[5] : "") + "\r";
					break;
				case USLUGA_CODE:
					prefixCode = "#" + productCode;
					postfixCode = "";
					break;
				case EXCISE_CODE:
					prefixCode = productCode + " ";
					postfixCode = "";
					break;
				default:
					postfixCode = "";
					break;
			}
		} catch (Throwable th) {
			postfixCode = "";
		}
		checkTransaction(marker);
		String preparedName = buildAmountLine(name, vat, (docRows != null && docRows.length >= 6) ? docRows[5] : "", 1, 40, ' ');
		String displayInfo = toPrinterText(((codeType != null) && (codeType.length() > 0)) ? " " + codeType : "");
		Decimal originalSubtotal;
		Decimal calculatedSubtotal;
		// With printLineDiscount, the printer gets the undiscounted subtotal and the discount
		// separately. Qty 2 at 10.00 gives 20.00, and if applyDiscount returns 18.00 the discount
		// part is 2.00.
		if (printLineDiscount) {
			originalSubtotal = qty.multiply(price).roundHalfUp(2);
			calculatedSubtotal = qty.multiply(price).roundHalfUp(2).subtract(applyDiscount(qty, price, discount, getDiscountMode()));
		} else {
			// Without it, the discount is folded into the price: the unit price becomes the
			// discounted total over qty, half-up to 2 places. Example: qty 3 at 4.00 discounted to
			// 10.00 sends 10.00 at unit price 3.33, and the discount part is 12.00 - 9.99 = 2.01.
			originalSubtotal = applyDiscount(qty, price, discount, getDiscountMode());
			unitPrice = ((discount.getType() == DiscountType.NONE) || ((discount.getValue().isZero()))) ? unitPrice : ((originalSubtotal.divideHalfUp(qty, 2)));
			calculatedSubtotal = qty.multiply(price).roundHalfUp(2).subtract(qty.multiply(unitPrice).roundHalfUp(2));
		}
		String cmd;
		// The discount fields are sent only when line discounts are on, the discount has a type
		// and a non-zero value, and it changes the subtotal. Otherwise the plain form goes out
		// with zero codes.
		if (((printLineDiscount) && (discount.getType() != DiscountType.NONE && !discount.getValue().isZero())
				&& (!calculatedSubtotal.isZero()))) {
			int opCode;
			switch (discount.getType()) {
				case VALUE:
					// VALUE gives 1 when positive and 3 otherwise; RATE gives 2 when positive and
					// 4 otherwise. The discount value is sent as its absolute value, and a
					// non-empty name, cut to 40, sets the 16 flag.
					opCode = ((discount.getValue().signum() > 0)) ? 1 : 3;
					break;
				case RATE:
					opCode = ((discount.getValue().signum() > 0)) ? 2 : 4;
					break;
				default:
					opCode = 0;
			}
			String discountPrintout = StringUtils.truncate(discount.getName(), 40);
			// A prefix code selects the ^l form, with the prefix in a field of its own. Otherwise
			// the $l form flags whether a postfix code line follows and appends it.
			cmd = ((prefixCode.length() != 0)) ? String.format("" + ESC + "P%d;%d;%d^l%s\r%s\r%s\r%c/%s/%s/%s/%s\r", !voidLine ? nextSaleLineNumber : 0, opCode, (discountPrintout.isEmpty() ? 0 : 16), preparedName, prefixCode, (qty.formatWithDigits(3) + displayInfo), getVatLetter(vat), unitPrice.format("0.00"), originalSubtotal.format("0.00"), (discount.getValue().signum() < 0 ? discount.getValue().negate() : discount.getValue()).format("0.00"), encodeText(discountPrintout)) : String.format("" + ESC + "P%d;%d;%d;%d$l%s\r%s\r%c/%s/%s/%s/%s\r%s", !voidLine ? nextSaleLineNumber : 0, opCode, (discountPrintout.isEmpty() ? 0 : 16), (postfixCode.length() > 0 ? 1 : 0), preparedName, (qty.formatWithDigits(3) + displayInfo), getVatLetter(vat), unitPrice.format("0.00"), originalSubtotal.format("0.00"), (discount.getValue().signum() < 0 ? discount.getValue().negate() : discount.getValue()).format("0.00"), encodeText(discountPrintout), encodeText(postfixCode));
		} else {
			cmd = ((prefixCode.length() != 0)) ? String.format("" + ESC + "P%d;%d;%d^l%s\r%s\r%s\r%c/%s/%s/%s\r", !voidLine ? nextSaleLineNumber : 0, 0, 0, preparedName, prefixCode, (qty.formatWithDigits(3) + displayInfo), getVatLetter(vat), unitPrice.format("0.00"), originalSubtotal.format("0.00"), discount.getValue().format("0.00"), "") : String.format("" + ESC + "P%d;%d;%d;%d$l%s\r%s\r%c/%s/%s/%s", !voidLine ? nextSaleLineNumber : 0, 0, 0, (postfixCode.length() > 0 ? 1 : 0), preparedName, (qty.formatWithDigits(3) + displayInfo), getVatLetter(vat), unitPrice.format("0.00"), originalSubtotal.format("0.00"), encodeText(postfixCode));
		}
		nextSaleLineNumber++;
		String printedLine = appendChecksum(cmd);
		CommandQueue helper = this.helper;
		if (helper == null) {
			sendText(printedLine);
		} else {
			helper.enqueue(new ReceiptLine(ReceiptLine.RecordType.fs_RecItem, printedLine, name));
		}
		// receiptLineTotal accumulates the discounted line total computed without rounding to the
		// printer's subtotal, while receiptDiscountTotal accumulates only the discount part (list price minus
		// charged price).
		Decimal beforeLine = receiptLineTotal;
		Decimal finalSubtotal = applyDiscount(qty, price, discount, getDiscountMode());
		Decimal newDiscountTotal;
		// A void line subtracts exactly the amounts that the same sale line would add, so voiding
		// reverses its effect on both running totals.
		if (voidLine) {
			receiptLineTotal = beforeLine.subtract(finalSubtotal);
			newDiscountTotal = receiptDiscountTotal.subtract(calculatedSubtotal);
		} else {
			receiptLineTotal = beforeLine.add(finalSubtotal);
			newDiscountTotal = receiptDiscountTotal.add(calculatedSubtotal);
		}
		receiptDiscountTotal = newDiscountTotal;
	}		

	/**
	 * Prints the copy marker, then the card's fields, each only when non-empty and labelled AID,
	 * TC, AAC and ARQC from the getters as they stand, then the terminal message wrapped at 38
	 * columns. isReceipt true prints KOPIA, false prints ORYGINAL.
	 */
	protected void printCardDetails(int group, TransactionData data, boolean isReceipt) throws PrinterException {
		startSection(group);
		String text = MessageBundle.getInstance().getText(isReceipt ? "TFiscalPrinterAldelinK17.KOPIA" : "TFiscalPrinterAldelinK17.ORYGINAL");
		printLine(group, 0, toPrinterText(text), true, false, 0, true, 0);		
		startSection(group);
		if (data.getAtc().length() != 0) {
			text = padLabelValue(toPrinterText("AID:"), data.getAtc(), 38);
			printLine(group, 0, text, false, false, 0, false, 0);			
		}
		
		if (data.getResponseCode().length() != 0) {
			text = padLabelValue(toPrinterText("TC:"), data.getResponseCode(), 38);
			printLine(group, 0, text, false, false, 0, false, 0);			
		}
		
		if (data.getCurrencyName().length() != 0) {
			text = padLabelValue(toPrinterText("AAC:"), data.getCurrencyName(), 38);
			printLine(group, 0, text, false, false, 0, false, 0);			
		}
		
		if (data.getCardNumberMasked().length() != 0) {
			text = padLabelValue(toPrinterText("ARQC:"), data.getCardNumberMasked(), 38);
			printLine(group, 0, text, false, false, 0, false, 0);			
		}
		
		if (data.getMessage() != null && data.getMessage().length() > 0) {
			startSection(group);
			String[] lines = StringUtils.wrapText(data.getMessage(), getLineWidth());
			for (String line : lines)
				printLine(group, 0, toPrinterText(line), false, false, 0, false, 0);
		}
	}

	/**
	 * Opens the link only once: an already active context returns at once. A port name containing
	 * ":" is opened by configuration string. Any other is opened as a serial line at 9600 baud, 8
	 * data bits, 1 stop bit and no parity, with RTS and DTR raised and a 5000 timeout. A comm
	 * failure becomes OPERATION_NOT_POSSIBLE.
	 */
	@Override
	protected void openPort() throws PrinterException {
		if (context.isActive()) {
			return;
		}

		try {
			if (port.contains(":")) {
				context.openByConfig(port);
			} else {
				context.open2(port, CommPort.BaudRate.BR__9600, CommPort.DataBits.DATABITS_8, CommPort.StopBits.STOPBITS_1, CommPort.Parity.PARITY_NONE);
			}
			context.setRTS(true);
			context.setDTR(true);
			context.setTimeout(5000);
		} catch (CommException e) {
			throw new PrinterException(
					MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Blad_otwarcia_portu_komunikacyjnego"),
					createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
		}

		// Only before the first initialisation, and only while no receipt of this driver is in
		// progress, is this frame sent.
		if (isSetupRequired() && currentTransaction == null) {			
			sendFrame(appendChecksum("" + ESC + "P0$" + (char) 101));
		}		
		long termTS = System.currentTimeMillis();
		// Reruns open() when more than 600000 ms, ten minutes, have passed since the last run.
		// lastInitTime starts at 0, so the first open always does.
		if ((termTS - 600000) > lastInitTime) {
			lastInitTime = termTS;			
			open();			
		}
	}

	/*Wydrukowanie szczegolow karty*/
	protected void printTransactionSlip(int group, TransactionData data, boolean isReceipt) throws PrinterException {
		// Prints the confirmation heading, the transaction date as yyyy-MM-dd HH:mm:ss, till and
		// cashier, the numbers, TID and MID, card and expiry. With isReceipt false it adds the
		// amounts and the authorization code.
		startSection(group);
		String text = MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.POTWIERDZENIE");
		printLine(group, 0, toPrinterText(text), true, false, 0, true, 0);

		// Language R selects the credit-transaction title, and anything else the card-payment
		// title.
		if (data.getLanguage().compareTo("R") == 0)
			text = MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.TRANSAKCJI_UZNANIA");
		else
			text = MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.ZAPLATY_KARTA");
		printLine(group, 0, toPrinterText(text), true, false, 0, true, 0);
		
		startSection(group);		
		if (data.getTransactionDate() != null) {
			text = padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Data_transakcji"), String.format("%1$tF %1$tT", data.getTransactionDate()), 38);
			printLine(group, 0, text, false, false, 0, false, 0);
		}
		
		text = padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kasa") + " " + String.valueOf(data.getTimeoutSeconds()), MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kasjer") + " " + data.getMessage(), 38);		
		printLine(group, 0, text, false, false, 0, false, 0);
		
		text = padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Nr_transakcji"), String.valueOf(data.getSequenceNumber()), 38);
		printLine(group, 0, text, false, false, 0, false, 0);
		
		// TID and MID share one row, 17 columns for TID and 21 for MID, 38 in total.
		text = padRightText(padRightText(encodeText("TID:"), data.getReferenceNumber(), 17) , padRightText(encodeText(" MID:"), data.getCardholderName() , 21), 38);
		printLine(group, 0, text, false, false, 0, false, 0);
		
		text = padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Nr_rachunku"), String.valueOf(data.getRetryCount()), 38);		
		printLine(group, 0, text, false, false, 0, false, 0);		
		
		if (data.getPaymentScheme().length() > 0) {
			text = StringUtils.truncate(data.getPaymentScheme(), 26);
			text = padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Karta"), text, 38);
			printLine(group, 0, text, false, false, 0, false, 0);			
		}

		if (data.getCardExpiry().length() > 0) {			
			// The expiry year and month come from getDateTime: the year mod 100, and the
			// zero-based month plus 1. A year ending in 00 masks both as **.
			String endYear = String.format("%02d", data.getDateTime().get(Calendar.YEAR) % 100);
			String endMonth = String.format("%02d", data.getDateTime().get(Calendar.MONTH) + 1);			
			if (endYear.equals("00")) {
				endYear = "**";
				endMonth = "**";
			}			
			text = padLabelValue(data.getCardExpiry() + " (" + data.getTerminalId() + ")", MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wazna_do") + String.format("%s/%s", endMonth, endYear), 38);
			printLine(group, 0, text, false, false, 0, false, 0);
		}

		startSection(group);		
		if (!isReceipt) {
			// Amounts arrive in hundredths, so getReceiptCopies 1250 prints as 12.50, and zero
			// hides the line. These rows use 19 columns and bold.
			Decimal total = Amounts.fromInt(data.getReceiptCopies()).divideHalfUp(Amounts.fromInt(100), 2);
			if (!total.isZero()) {
				if (!data.getLanguage().equals("R"))
					text = MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Sprzedaz");
				else
					text = MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Uznanie");
				text = padLabelValue(text, total.format("0.00"), 19);
				printLine(group, 0, text, true, false, 0, false, 0);				
			}
			
			if (!data.getDccAmount().isZero()) {
				text = padLabelValue(toPrinterText("Cashback:"), data.getDccAmount().format("0.00"), 19);				
				printLine(group, 0, text, true, false, 0, false, 0);												
			}

			if (data.getOperator().length() > 0) {
				text = padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kod_autoryzacji"), data.getOperator(), 38);
				printLine(group, 0, text, false, false, 0, false, 0);				
			}
		}
	}

/*Wydrukowanie raportu zamknięcia*/
	@Override
	public void printReport(ReportData report, ReceiptFormat type) throws PaymentProcessException {
		// Prints the terminal's day-close report: a header with date, ranges and ids, then counts
		// and amounts per kind, cashback and DCC sums. Per-transaction rows follow unless the
		// format is SIMPLIFIED and printTransactionsOnSpReport is off. Failures become
		// PaymentProcessException with the report-error message.
		try {
			int sectionId = 200;
			setFormat(sectionId, 1, 12);
			printLine(sectionId, 0, toPrinterText("ZAMKNIĘCIE DNIA"), true, false, 0, true, 0);
			printLine(sectionId, 0, report.getClock().format("dd.MM.yyyy HH:mm"), true, false, 0, true, 0);

			String text;
			startSection(sectionId);
			text = padLabelValue("od rach.:", report.getBeginTime(), 38);			
			printLine(sectionId, 0, text, false, false, 0, false, 0);			
			text = padLabelValue("do rach.:", report.getEndTime(), 38);
			printLine(sectionId, 0, text, false, false, 0, false, 0);			
			text = padLabelValue("TID:", report.getTerminalId(), 38);
			printLine(sectionId, 0, text, false, false, 0, false, 0);			
			text = padLabelValue("MID:", report.getMerchantId(), 38);
			printLine(sectionId, 0, text, false, false, 0, false, 0);			

			startSection(sectionId);
			text = padLabelValue("", "ilość   kwota", 38);
			printLine(sectionId, 0, text, false, false, 0, false, 0);
			
			// The count is right-aligned in 3 and the amount in 8, then both are pushed to the
			// right edge by padLabelValue.
			text = padLabelValue("Sprzedaż", StringUtils.padLeft(Integer.toString(report.getSaleCount()), 3, ' ') + " " + StringUtils.padLeft(report.getSaleAmount().format("0.00"), 8, ' '), 38);
			printLine(sectionId, 0, text, false, false, 0, false, 0);			
			text = padLabelValue("Sprzedaż anul", StringUtils.padLeft(Integer.toString(report.getSaleCancelCount()), 3, ' ') + " " + StringUtils.padLeft(report.getSaleCancelAmount().format("0.00"), 8, ' '), 38);
			printLine(sectionId, 0, text, false, false, 0, false, 0);						
			text = padLabelValue("Zwrot", StringUtils.padLeft(Integer.toString(report.getRefundCount()), 3, ' ') + " " + StringUtils.padLeft(report.getRefundAmount().format("0.00"), 8, ' '), 38);
			printLine(sectionId, 0, text, false, false, 0, false, 0);						
			text = padLabelValue("Zwrot anul.", StringUtils.padLeft(Integer.toString(report.getRefundCancelCount()), 3, ' ') + " " + StringUtils.padLeft(report.getRefundCancelAmount().format("0.00"), 8, ' '), 38);			
			printLine(sectionId, 0, text, false, false, 0, false, 0);						
			text = "-------------------------------------";
			printLine(sectionId, 0, text, false, false, 0, false, 0);			
			text = padLabelValue("Razem", StringUtils.padLeft(Integer.toString(report.getTransactionCount()), 3, ' ') + " " + StringUtils.padLeft(report.getTotalAmount().format("0.00"), 8, ' '), 38);
			printLine(sectionId, 0, text, false, false, 0, false, 0);

			startSection(sectionId);
			text = padLabelValue("Wypłata got.", StringUtils.padLeft(Integer.toString(report.getCashBackCount()), 3, ' ') + " " + StringUtils.padLeft(report.getCashBackAmount().format("0.00"), 8, ' '), 38);			
			printLine(sectionId, 0, text, false, false, 0, false, 0);						
												
			startSection(sectionId);
			// The DCC block appears only when some DCC sale or refund was counted.
			if (report.getDccSaleCount() != 0 || report.getDccRefundCount() != 0) {
				text = padLabelValue("W tym DCC:", "", 38);
				printLine(sectionId, 0, text, false, false, 0, false, 0);
				text = padLabelValue("Sprzedaż:", StringUtils.padLeft(Integer.toString(report.getDccSaleCount()), 3, ' ') + " " + StringUtils.padLeft(report.getDccSaleAmount().format("0.00"), 8, ' '), 38);
				printLine(sectionId, 0, text, false, false, 0, false, 0);				
				text = padLabelValue("Zwrot:", StringUtils.padLeft(Integer.toString(report.getDccRefundCount()), 3, ' ') + " " + StringUtils.padLeft(report.getDccRefundAmount().format("0.00"), 8, ' '), 38);
				printLine(sectionId, 0, text, false, false, 0, false, 0);				
				startSection(sectionId);
			}
			
			if (printTransactionsOnSpReport || type != ReceiptFormat.SIMPLIFIED) {
				text ="--------------TRANSAKCJE-------------";
				printLine(sectionId, 0, text, false, false, 0, false, 0);				
				// The counter starts at 26 for the lines above and splits the printout once it
				// passes 950, with end and continuation markers and a fresh document.
				int counter = 26;
				int part = 1;
				for(Transaction tr : report.getTransactions()) {
					if (counter > 950) {
						printLine(sectionId, 0, toPrinterText("KONIEC " + part + " WYDRUKU"), true, false, 0, true, 0);						
						endDocument(sectionId);
						setFormat(sectionId, 1, 12);
						printLine(sectionId, 0, toPrinterText("KONTYNUACJA WYDRUKU"), true, false, 0, true, 0);						
						part++;
						counter = 1;
					}

					String trt;
					// Type codes: S sale, SC sale cancel, R refund, RC refund cancel, UN anything
					// else.
					switch (tr.getType()) {
						case SALE:
							trt = "S";
							break;
						case SALE_CANCEL:
							trt = "SC";
							break;
						case REFUND:
							trt = "R";
							break;
						case REFUND_CANCEL:
							trt = "RC";
							break;
						default:
							trt = "UN";
							break;
					}
					String rowStr;
					// EXTENDED, or UNKNOWN with printTransactionsOnSpReport, prints three rows and
					// a section break per transaction, counting four lines. NORMAL prints one row.
					// Any other format prints only the separators around the transaction section.
					if (type == ReceiptFormat.EXTENDED || (type == ReceiptFormat.UNKNOWN && printTransactionsOnSpReport)) {
						// Widths 2+1+10+1+24 = 38: type, transaction number, then date and time.
						text = StringUtils.truncate(String.format("%-2s %10s %24s",
									trt,
									tr.getTransactionNumber(),
									tr.getDate().format("HH:mm dd.MM.yy")), 38);
						printLine(sectionId, 0, text, false, false, 0, false, 0);
						counter++;
						// Card number 16, card name 11 and amount 9, with separating spaces, again
						// 38.
						rowStr = String.format("%16s %11s %9s",
									StringUtils.truncate(tr.getCardNumber(), 16),
									StringUtils.truncate(tr.getCardName(), 11),
									tr.getAmount().format("0.00"));
						text = StringUtils.truncate(rowStr, 38);
						printLine(sectionId, 0, text, false, false, 0, false, 0);											

						counter++;
						if ((tr.getAuthorizationCode().length() > 0) || (tr.getAuthorizationMethod().length() > 0) || (tr.getCardReadMethod().length() > 0)) {
							rowStr = String.format("%-16s %-4s %4s",
									StringUtils.truncate(tr.getAuthorizationCode(), 16),
									StringUtils.truncate(tr.getAuthorizationMethod(), 4),
									StringUtils.truncate(tr.getCardReadMethod(), 4));
						}
						text = StringUtils.truncate(String.format("%26s %11s", rowStr, tr.getCashBackAmount().format("0.00")), 38);						
						printLine(sectionId, 0, text, false, false, 0, false, 0);											

						counter++;
						startSection(sectionId);
						counter++;
					}
					else
					if (type == ReceiptFormat.NORMAL) {
						// NORMAL row: type 2, card name 7, number 8, cashback 9 and amount 9, with
						// separating spaces, 38 in total.
						text = StringUtils.truncate(String.format("%-2s %7s%8s %9s %9s",
								trt,
								StringUtils.truncate(tr.getCardName(), 7),
								tr.getTransactionNumber(),							
								tr.getCashBackAmount().format("0.00"),
								tr.getAmount().format("0.00")), 38);							
						printLine(sectionId, 0, text, false, false, 0, false, 0);											
						counter++;
					}
				}
				text ="-------------------------------------";
				printLine(sectionId, 0, text, false, false, 0, false, 0);				
			}
			endDocument(sectionId);
		} catch (PrinterException ex) {
			throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Blad_podczas_wydruku_raportu"), ex);
		}
	}

    /**
     * Prints a VAT invoice as a non-fiscal document from the PrinterModel. It covers header and
     * KSeF data, seller, buyer and optional recipient, item rows with tax lines, and the VAT
     * summary. Packaging, payments from the first base-currency item and foreign cash follow, then
     * the amount due in figures and words, GTU groups, comment, signatures and two optional code
     * blocks. It ends with cutPaper and returns a new report; a PrinterException is rethrown with
     * the invoice-error message.
     */
    @Override
    public PrintResult queryStatus(PrinterModel result, SaleItem[] items, boolean flip) throws PrinterException {
        new String();

        try {
            openDocument(200, 1);
            if ((result.getAddress() != null) && (result.getAddress().length() > 0)) {
                String[] address_lines = StringUtils.wrap(result.getAddress(), getLineWidth());
                for (String line : address_lines) {
                    printLine(200, 0, encode(line), false, false, 0, true, 0);
                }
            }


            if (!result.getPostCode().isEmpty()) {
                // The post code wraps at half the line width and prints bold.
                String[] address_lines = StringUtils.wrap(result.getPostCode(), getLineWidth() / 2);
                for (String line : address_lines) {
                    printLine(200, 0, encode(line), true, false, 0, true, 0);
                }
            }

            if (result.isDuplicate()) {
                // A duplicate is dated with the day of printing, not with the invoice date.
                printLine(200, 0, encode("DUPLIKAT Z DNIA " + DateUtils.now().format("dd.MM.yyyy")), true, false, 0, true, 0);
            }

            if ((result.getOperator() != null) && (result.getOperator().length() > 0)) {
                String[] lines = StringUtils.wrap(result.getOperator(), getLineWidth());
                for (String line : lines) {
                    printLine(200, 0, encode(line), false, false, 0, true, 0);
                }
            }

            if ((result.getVatNumber() != null) && (result.getVatNumber().length() > 0)) {
                printLine(200, 0, encode("KSeF nr."), false, false, 0, true, 0);
                String[] lines = StringUtils.wrap(result.getVatNumber(), getLineWidth());
                for (String line : lines) {
                    printLine(200, 0, encode(line), false, false, 0, true, 0);
                }
            }

            printLine(200, 0, encode("Numer dokumentu: ") + result.getDocumentNumber(), false, false, 0, false, 0);

            if ((result.getKsefStatus() != null) && (result.getKsefStatus().length() > 0)) {
                printLine(200, 0, encode("Status KSeF: ") + encode(result.getKsefStatus()), false, false, 0, false, 0);
            }

            if ((result.getKsefDate() != null) && (result.getKsefDate().length() > 0)) {
                printLine(200, 0, encode("Data wyst. KSeF: ") + result.getKsefDate(), false, false, 0, false, 0);
            }

            if (result.getDocumentDate() != null) {
                printLine(200, 0, encode("Data wystawienia: ") + result.getDocumentDate().format("dd-MM-yyyy"), false, false, 0, false, 0);
            }

            if (result.getDocumentDateOfSale() != null) {
                printLine(200, 0, encode("Data sprzeda\u017cy: ") + result.getDocumentDateOfSale().format("dd-MM-yyyy"), false, false, 0, false, 0);
            }

            printLine(200, 0, encode("Numer kasy: ") + result.getPosName(), false, false, 0, false, 0);

            String invoice_number = result.getName2();
            if ((invoice_number != null) && (!invoice_number.isEmpty())) {
                printLine(200, 0, encode("Do paragonu nr: ") + invoice_number, false, false, 0, false, 0);
            }

            String report_number = result.getStatus();
            if ((report_number != null) && (!report_number.isEmpty())) {
                printLine(200, 0, encode("Nr raportu dobowego: ") + report_number, false, false, 0, false, 0);
            }

            printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);
            printLine(200, 0, encode("Sprzedawca:"), false, false, 0, false, 0);
            String[] seller = StringUtils.wrap(result.getShopInfo().getName(), 38);
            for (int i = 0; i < seller.length; i++) {
                printLine(200, 0, encode(seller[i]), false, false, 0, true, 0);
            }
            printTextLine(200, 0, encodeText(result.getShopInfo().getStreetBuildingApartment()), false, false, 0, true, 0);
            printTextLine(200, 0, encodeText(result.getShopInfo().getZipCode() + " " + result.getShopInfo().getCity()), false, false, 0, true, 0);
            printLine(200, 0, encode("NIP: " + result.getShopInfo().getNip()), false, false, 0, true, 0);
            if ((result.getShopInfo().getBankAccount() != null) && (result.getShopInfo().getBankAccount().length() > 0)) {
                printLine(200, 0, encode("Numer rachunku bankowego:"), false, false, 0, true, 0);
                printLine(200, 0, encode(result.getShopInfo().getBankAccount()), false, false, 0, true, 0);
            }

            printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);
            printLine(200, 0, encode("Nabywca:"), false, false, 0, false, 0);
            String[] name = StringUtils.wrap(result.getCustomerInfo().getName(), 38);
            for (int i = 0; i < name.length; i++) {
                printLine(200, 0, encode(name[i]), false, false, 0, true, 0);
            }
            printTextLine(200, 0, encodeText(StringUtils.truncate(result.getCustomerInfo().getStreetBuildingApartment(), 38)), false, false, 0, true, 0);
            printTextLine(200, 0, encodeText(StringUtils.truncate(result.getCustomerInfo().getZipCode() + " " + result.getCustomerInfo().getCity(), 38)), false, false, 0, true, 0);
            if ((result.getCustomerInfo().getDriveName() != null) && (!result.getCustomerInfo().getDriveName().isEmpty())) {
                printTextLine(200, 0, encodeText("Kierowca: " + result.getCustomerInfo().getDriveName()), false, false, 0, true, 0);
            }

            if ((result.getCustomerInfo().getRegistrationNumber() != null) && (!result.getCustomerInfo().getRegistrationNumber().isEmpty())) {
                printLine(200, 0, encode("Numer rejestracyjny: " + result.getCustomerInfo().getRegistrationNumber()), false, false, 0, true, 0);
            }

            if ((result.getCustomerInfo().getMeterInfo() != null) && (!result.getCustomerInfo().getMeterInfo().isEmpty())) {
                printTextLine(200, 0, encodeText("Stan licznika: " + result.getCustomerInfo().getMeterInfo()), false, false, 0, true, 0);
            }

            if ((result.getCustomerInfo().getCarType() != null) && (!result.getCustomerInfo().getCarType().isEmpty())) {
                printLine(200, 0, encode("Typ samochodu: " + result.getCustomerInfo().getCarType()), false, false, 0, true, 0);
            }

            if ((result.getCustomerInfo().getComment() != null) && (!result.getCustomerInfo().getComment().isEmpty())) {
                printTextLine(200, 0, encodeText("Uwagi: " + result.getCustomerInfo().getComment()), false, false, 0, true, 0);
            }

            printLine(200, 0, encode("NIP: " + result.getCustomerInfo().getNip()), false, false, 0, true, 0);

            if (result.getTaxPayerInfo() != null) {
                printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);
                printLine(200, 0, encode("Odbiorca:"), false, false, 0, false, 0);
                String[] delivery = StringUtils.wrap(result.getTaxPayerInfo().getName(), 38);
                for (int i = 0; i < delivery.length; i++) {
                    printLine(200, 0, encode(delivery[i]), false, false, 0, true, 0);
                }
                printTextLine(200, 0, encodeText(StringUtils.truncate(result.getTaxPayerInfo().getStreetBuildingApartment(), 38)), false, false, 0, true, 0);
                printTextLine(200, 0, encodeText(StringUtils.truncate(result.getTaxPayerInfo().getZipCode() + " " + result.getTaxPayerInfo().getCity(), 38)), false, false, 0, true, 0);
                printTextLine(200, 0, encodeText("NIP: " + result.getTaxPayerInfo().getNip()), false, false, 0, true, 0);
            }

            printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);

            printLine(200, 0, encode("Nazwa       Ilo\u015b\u0107 JM*Cena Jedn. Brutto"), false, false, 0, false, 0);
            printLine(200, 0, encode(" Wart.Netto Stawka Podatek Wart.Brutto"), false, false, 0, false, 0);
            printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);

            /*
             * Pentla wyswietlajaca szczegolowo szczegoly kazdej pozycji
             */
            String description1 = "";
            String description2 = "";
            for (PrinterModel.Line it : result.getItems()) {

                // The line-description setting chooses which item field becomes the Opis line;
                // with TEXT, the barcode becomes the Kod line instead.
                LineType type = LineType.valueOf(printLineDescription.toUpperCase());
                switch (type) {
                    case DISPNO:
                        description1 = "Nr dystrybutora " + it.getDispenserNo();
                        break;

                    case DESC1:
                        description1 = it.getDescription1();
                        break;

                    case DESC2:
                        description1 = it.getDescription2();
                        break;

                    case DESC3:
                        description1 = it.getDescription3();
                        break;

                    case DESC4:
                        description1 = it.getDescription4();
                        break;

                    case DESC5:
                        description1 = it.getDescription5();
                        break;

                    case TEXT:
                        description2 = it.getBarcode();
                        break;
                }

                /*
                 * Wyświetlenie całego wiersza pozycji dokumentu
                 * z uwzględnieniem rabatów i narzutów
                 */
                if (it.getDiscountValue().isZero() || (!printLineDiscount)) {

                    /*
                     * Wyświetlenie bez rabatów i narzutów
                     */
                    String itemSuffix = " " + it.getQuantity().formatScale(3) + " " + it.getUnitName() + "*" + it.getPriceBrutto().format("0.00");
                    // The name is padded to 38 minus the suffix, so quantity, unit and price end
                    // at column 38; a 16-character suffix leaves 22 for the name.
                    printTextLine(200, 0, encodeText(StringUtils.padRight(it.getProductName(), 38 - itemSuffix.length(), 38 - itemSuffix.length(), ' ') + itemSuffix), false, false, 0, false, 0);

                } else {

                    /*
                     * Wyświetlenie z rabatami i narzutami
                     */
                    String itemSuffix = " " + it.getQuantity().formatScale(3) + " " + it.getUnitName() + "*" + it.getPriceBaseBrutto().format("0.00");
                    printTextLine(200, 0, encodeText(StringUtils.padRight(it.getProductName(), 38 - itemSuffix.length(), 38 - itemSuffix.length(), ' ') + itemSuffix), false, false, 0, false, 0);

                    // Here a negative discount value prints as Rabat and a positive one as Narzut,
                    // both with the sign flipped.
                    if (it.getDiscountValue().isNegative()) {
                        printTextLine(200, 0, encodeText(StringUtils.padRight("Rabat:", 26, 26, ' ') + StringUtils.padRight(it.getDiscountValue().negate().format("0.00"), 12, 12, ' ')), false, false, 0, false, 0);
                    } else {
                        printTextLine(200, 0, encodeText(StringUtils.padRight("Narzut:", 26, 26, ' ') + StringUtils.padRight(it.getDiscountValue().negate().format("0.00"), 12, 12, ' ')), false, false, 0, false, 0);
                    }

                }
                if (description1.length() > 0) {
                    // Descriptions of up to 32 characters fit after the 6-character "Opis: "
                    // label; longer ones go under it, wrapped to 38.
                    if (description1.length() <= 32) {
                        printLine(200, 0, encode("Opis: ") + description1, false, false, 0, false, 0);
                    } else {
                        printLine(200, 0, encode("Opis: "), false, false, 0, false, 0);
                        String[] lines = StringUtils.wrap(description1, 38);
                        for (int i = 0; i < lines.length; i++) {
                            printLine(200, 0, encode(lines[i]), false, false, 0, false, 0);
                        }
                    }
                }

                if (description2.length() > 0) {
                    printLine(200, 0, encode("Kod: ") + description2, false, false, 0, false, 0);
                }

                // Tax row: net in 9 after a space, rate with % in 5, VAT in 8 and gross in 14, 37
                // columns in all.
                String taxLine = " " + StringUtils.padRight(it.getAmountNetto().format("0.00"), 9, 9, ' ');
                taxLine += StringUtils.padLeft(it.getVatRate() + "%", 5, ' ');
                taxLine += StringUtils.padLeft(it.getVatAmount().format("0.00"), 8, ' ');
                taxLine += StringUtils.padLeft(it.getAmountBrutto().format("0.00"), 14, ' ');
                printLine(200, 0, encode(taxLine), false, false, 0, false, 0); // rozliczenie podatku od pozycji

                StringUtils.delay(40);
            }

            printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);
            printLine(200, 0, encode("St.VAT Wart.Netto Wart.VAT Wart.Brutto"), false, false, 0, false, 0);
            printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);

            for (int i = 0; i < result.getVatInfo().length; i++) {

                TaxSummary tax = result.getVatInfo()[i];
                // Summary columns: rate in 5, then net, VAT and gross in 11 each, 38 in total.
                String rateLine = StringUtils.padRight(tax.getVatRate().getName() + "%", 5, 5, ' ');
                rateLine += StringUtils.padLeft(tax.getNetto().format("0.00"), 11, ' ');
                rateLine += StringUtils.padLeft(tax.getVat().format("0.00"), 11, ' ');
                rateLine += StringUtils.padLeft(tax.getBrutto().format("0.00"), 11, ' ');
                printLine(200, 0, encode(rateLine), false, false, 0, false, 0); // Drukowanie wierszy z danymi o podatkach poszczególnych stawek
            }

            printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);
            // Totals row: 3 spaces, then net in 12, VAT in 11 and gross in 12, 38 in total.
            String totals = "   " + StringUtils.padLeft(result.getVatTotalNetto().format("0.00"), 12, ' ');
            totals += StringUtils.padLeft(result.getVatTotalVat().format("0.00"), 11, ' ');
            totals += StringUtils.padLeft(result.getVatTotalBrutto().format("0.00"), 12, ' ');
            printLine(200, 0, encode(totals), false, false, 0, false, 0); 		// Rozliczenie: suma netto, suma podatku, suma brutto

            printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);
            String total = result.getTotal().format("0.00");
            // The total ends at column 19 on a bold line, so 123.45 pads the label to 13.
            printLine(200, 0, StringUtils.padRight("Suma: ", 19 - total.length(), 19 - total.length(), ' ') + total, true, false, 0, false, 0);

            // The packaging block appears when either returned or sold packaging is non-zero.
            // Returned quantities print negated, and their amounts as absolute values.
            if ((!result.getPackagesReturnedAmount().isZero()) || (!result.getPackagesSoldAmount().isZero())) {

                feedLine(200);
                printLine(200, 0, encode("        Opakowania zwrotne            "), false, false, 0, false, 0);
                printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);

                if (!result.getPackagesReturnedAmount().isZero()) {
                    for (PrinterModel.Payment payment : result.getPackagesReturned()) {
                        String s = "Zwrot " + StringUtils.padRight(payment.getProductName(), 12, 12, ' ');
                        s += StringUtils.padLeft(payment.getQuantity().negate().format("0"), 4, ' ') + "*";
                        s += StringUtils.padRight(payment.getPrice().format("0.00"), 7, 7, ' ');
                        s += StringUtils.padLeft(((payment.getAmount().isPositive()) ? payment.getAmount() : payment.getAmount().negate()).format("0.00"), 8, ' ');
                        printLine(200, 0, encode(s), false, false, 0, false, 0);
                    }
                }

                if (!result.getPackagesSoldAmount().isZero()) {
                    for (PrinterModel.Payment payment : result.getPackagesSold()) {
                        String s = "Sprz. " + StringUtils.padRight(payment.getProductName(), 12, 12, ' ');
                        s += StringUtils.padLeft(payment.getQuantity().format("0"), 4, ' ') + "*";
                        s += StringUtils.padRight(payment.getPrice().format("0.00"), 7, 7, ' ');
                        s += StringUtils.padLeft(payment.getAmount().format("0.00"), 8, ' ');
                        printLine(200, 0, encode(s), false, false, 0, false, 0);
                    }
                }

                String returnsTotal = result.getTotalPackages().format("0.00");
                printLine(200, 0, encode(StringUtils.padRight("Suma: ", 19 - returnsTotal.length(), 19 - returnsTotal.length(), ' ') + returnsTotal), false, false, 0, false, 0);
                printLargeText(200, 0, encode("--------------------------------------"));

            }

            if (!result.getDeposit().isZero()) {
                String s = result.getDeposit().format("0.00");
                // A negative deposit prints as Rabat and any other non-zero one as Narzut,
                // right-aligned to 38.
                if (result.getDeposit().isNegative()) {
                    s = StringUtils.padRight("Rabat: ", 38 - s.length(), 38 - s.length(), ' ') + s;
                } else {
                    s = StringUtils.padRight("Narzut: ", 38 - s.length(), 38 - s.length(), ' ') + s;
                }
                printLine(200, 0, s, false, false, 0, false, 0);

            }

            String paymentForms = result.getPaymentMethod();
            printLine(200, 0, encode(StringUtils.padRight("Formy p\u0142atno\u015bci: ", 38, 38, ' ') + paymentForms), false, false, 0, false, 0);

            // Tylko pierwszy zestaw płatności w walucie podstawowej
            SaleItem change = null;
            // The change of the item used is kept for the Reszta line, which prints after the
            // foreign-currency lines.
            for (SaleItem item : items) {
                if (!item.isDefaultCurrency()) {
                    continue;
                }

                if (!item.getChange().isZero()) {
                    change = item;
                }

                if (!item.getCash().isZero()) {
                    String amount = item.getCash().format("0.00");
                    printLine(200, 0, encode(StringUtils.padRight("Got\u00f3wka ", 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);
                }

                if (!item.getCard().isZero()) {
                    for (NamedAmount x : item.getCards()) {
                        String cardName = x.getName();
                        if (x.getName().toLowerCase().startsWith("karta ")) {
                            cardName = cardName.substring(6);
                        }

                        String label = "Karta " + cardName;
                        String amount = x.getValue().format("0.00");
                        printLine(200, 0, encode(StringUtils.padRight(label, 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);
                    }
                }

                if (!item.getCheck().isZero()) {
                    String label = "Czek " + encodeText(item.getCheckNumber());
                    String amount = item.getCheck().format("0.00");
                    printLine(200, 0, encode(StringUtils.padRight(label, 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);
                }

                if (!item.getCoupon().isZero()) {
                    for (NamedAmount x : item.getCoupons()) {

                        String voucherName = x.getName();
                        if (x.getName().toLowerCase().startsWith("bon ")) {
                            voucherName = voucherName.substring(4);
                        }

                        String label = "Bon " + voucherName;
                        String amount = x.getValue().format("0.00");
                        printLine(200, 0, encode(StringUtils.padRight(label, 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);

                    }
                }

                if (!item.getMoneyTransfer().isZero()) {
                    String amount = item.getMoneyTransfer().format("0.00");
                    printLine(200, 0, encode(StringUtils.padRight("Przelew ", 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);
                }

                if (!item.getCredit().isZero()) {
                    String label = "Karta k. " + encodeText(item.getCreditCardCode());
                    String amount = item.getCredit().format("0.00");
                    printLine(200, 0, encode(StringUtils.padRight(label, 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);
                }

                if (!item.getResidual().isZero()) {
                    NamedAmount[] array = item.getExtraAmounts();
                    // With no named entries the total is printed once under "Inna"; otherwise each
                    // entry is printed with its own value.
                    if ((array == null) || (array.length == 0)) {
                        String amount = item.getResidual().format("0.00");
                        printLine(200, 0, encode(StringUtils.padRight("Inna ", 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);
                    } else {
                        for (NamedAmount x : array) {
                            String otherName = x.getName();
                            if (x.getName().toLowerCase().startsWith("inna ")) {
                                otherName = otherName.substring(5);
                            }

                            String label = "Inna " + otherName;
                            String amount = x.getValue().format("0.00");
                            printLine(200, 0, encode(StringUtils.padRight(label, 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);
                        }
                    }

                }

                break;
            }

            // Płatności w innych walutach
            for (SaleItem item : items) {
                if (item.isDefaultCurrency()) {
                    continue;
                }

                // Each foreign cash amount prints as amount, code and rate, such as 20USDx4.0512,
                // with its base-currency value at the right edge.
                if (!item.getCashInCurrency().isZero()) {
                    String amount = item.getCash().format("0.00");
                    String conversion = String.format("%s%sx%s", item.getCashInCurrency().format("#.##"), item.getCurrencyCode(), item.getCurrencyRate().format("#.####"));
                    printLine(200, 0,
                            encode(StringUtils.padRight(StringUtils.truncate(conversion, 38), 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);
                }
            }

            // Wydruk reszty
            if (change != null) {
                String amount = change.getChange().format("0.00");
                printLine(200, 0, encode(StringUtils.padRight("Reszta ", 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);
            }

            if (result.getPaymentDate() != null) {
                printLine(200, 0, padLabelValue(encode("Termin p\u0142atno\u015bci: "), result.getPaymentDate().format("dd-MM-yyyy"), 38), false, false, 0, false, 0);
            }

            // The amount due comes from getMargin. It prints bold at 19 columns, then in Polish
            // words wrapped at 38.
            String toPay = result.getMargin().format("0.00");
            printLine(200, 0, encode(StringUtils.padRight("Do zap\u0142aty: ", 19 - toPay.length(), 19 - toPay.length(), ' ') + toPay), true, false, 0, false, 0);
            printLine(200, 0, encode("S\u0142ownie:"), false, false, 0, false, 0);

            String[] winners = StringUtils.wrap(encode(Amounts.toPolishWords(result.getMargin())), 38);
            for (String word : winners) {
                printLine(200, 0, word, false, false, 0, false, 0);
            }

            feedLine(200);

            if ((result.getInvoiceSaleType() != null) && (result.getInvoiceSaleType().length() > 0)) {
                // GTU groups longer than 28 characters would not fit beside the 10-character label
                // in 38 columns, so they go on lines of their own.
                if (result.getInvoiceSaleType().length() > 28) {
                    printLine(200, 0, encode("Grupy GTU:"), false, false, 0, false, 0);
                    String[] gtu = StringUtils.splitLines(result.getInvoiceSaleType(), 38);
                    for (String line : gtu) {
                        printLine(200, 0, encode(line), false, false, 0, false, 0);
                    }

                } else {

                    String groups = result.getInvoiceSaleType();
                    printLine(200, 0, encode(StringUtils.padRight("Grupy GTU:", 38 - groups.length(), 38 - groups.length(), ' ') + groups), false, false, 0, false, 0);
                }

            }

            if ((result.getDate() != null) && (result.getDate().length() > 0)) {
                printLine(200, 0, encode("Komentarz:"), false, false, 0, false, 0);
                String[] comment = StringUtils.wrap(result.getDate(), 38);
                for (int i = 0; i < comment.length; i++) {
                    printLine(200, 0, encode(comment[i]), false, false, 0, false, 0);
                }
                feedLine(200);
            }

            // Miejsca na podpisy
            if (vatInvoiceSignature) {
                // The two signature blocks print only when vatInvoiceSignature is set.
                printLine(200, 0, encode(result.getLabel()), false, false, 0, true, 0);
                feedLine(200);
                feedLine(200);
                printLine(200, 0, encode("  ..................................  "), false, false, 0, false, 0);
                printLine(200, 0, encode("     imi\u0119, nazwisko, podpis osoby     "), false, false, 0, false, 0);
                printLine(200, 0, encode(" upowa\u017cnionej do wystawienia dokumentu"), false, false, 0, false, 0);
                feedLine(200);
                feedLine(200);
                printLine(200, 0, encode("  ..................................  "), false, false, 0, false, 0);
                printLine(200, 0, encode("     imi\u0119, nazwisko, podpis osoby     "), false, false, 0, false, 0);
                printLine(200, 0, encode("   upowa\u017cnionej do odbioru dokumentu  "), false, false, 0, false, 0);

            }

            // getCity is sent with mode 249, the value printNonFiscalItems uses for QR lines; the
            // lines printed before it come from getMemo.
            if ((result.getCity() != null) && (result.getCity().length() > 0)) {

                feedLine(200);

                String[] comments = TimeUtils.splitText(result.getMemo(), 38, true, true);

                for (String text : comments) {

                    printLine(200, 0, encode(text), false, false, 0, true, 0);
                }

                // Gdy wydruk się nie powiedzie, tekst drukowany jest zwykłymi liniami
                try {

                    sendRawLine(200, 249, result.getCity());
                } catch (Exception e) {

                    String[] comments2 = TimeUtils.splitText(result.getCity(), 38, false, true);

                    for (String text : comments2) {

                        printLine(200, 0, encode(text), false, false, 0, true, 0);
                    }
                }

                // The trailing lines after the memo come from getNote() and always print
                // whenever a memo is present.
                String[] comments2 = TimeUtils.splitText(result.getNote(), 38, true, true);

                for (String text : comments2) {

                    printLine(200, 0, encode(text), false, false, 0, true, 0);
                }
            }

            // The group block uses the same layout: prefix lines, getGroup sent in mode 249 with a
            // plain-line fallback, then the customer lines.
            if ((result.getGroup() != null) && (result.getGroup().length() > 0)) {

                feedLine(200);

                String[] credata = TimeUtils.splitText(result.getPrefix(), 38, true, true);

                for (String text : credata) {

                    printLine(200, 0, encode(text), false, false, 0, true, 0);
                }

                try {

                    sendRawLine(200, 249, result.getGroup());
                } catch (Exception e) {

                    String[] credata2 = TimeUtils.splitText(result.getGroup(), 38, false, true);

                    for (String text : credata2) {

                        printLine(200, 0, encode(text), false, false, 0, true, 0);
                    }
                }

                String[] credata2 = TimeUtils.splitText(result.getCustomer(), 38, true, true);

                for (String text : credata2) {

                    printLine(200, 0, encode(text), false, false, 0, true, 0);
                }
            }

            // cutPaper ends the document through endDocument.
            cutPaper(200);


        } catch (PrinterException e) {

            throw new PrinterException("B\u0142\u0105d podczas wydruku faktury VAT", e);
        }

        return PrinterFactory.createReport();
    }


    /**
     * Closes a fiscal receipt like finishReceipt, with these differences. A cancelled FiscalSale
     * returns without sending, and the payment ids differ: 1 card, 2 cheque, 3 voucher, 4
     * transfer, other and foreign cash, 5 credit. Names are fitted to 16 columns, the cash amount
     * fills the change slot, and every foreign currency, EUR included, becomes a payment line. The
     * closing frame goes straight through sendReceiptCommand, a line is fed, and the driver waits
     * until ready.
     */
    @Override
    public void endReceipt(FiscalPrinter.Receipt receipt, Decimal _receiptListView,
                             FiscalPrinter.Discount discount,
                             FiscalPrinter.SaleItem[] fp_opis, FiscalPrinter.AdditionalInfo[] additionalInfo)
        throws PrinterException
    {
        Integer zero = 0;
        Decimal cash = Amounts.fromInt(0);
        Amounts.fromInt(0);
        Amounts.fromInt(0);
        if ((receipt != null) && ((FiscalSale)receipt).cancelled)
            return;                       //upewnij się że paragon nie jest anulowany

        Integer xyz_stat, xyz_opak, xyz_zwrot, xyz_lista;
        String  idOperT, idOperN, idOperK;
        Decimal total, cr;
        checkTransaction(receipt);
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.###_TOTAL_przyslany_z_paragonu_") + _receiptListView, 0);
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.###_TOTAL_obliczony_przez_sterownik_") + receiptLineTotal, 0);
        if (!pendingTotals.isEmpty())
            logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.###_OPAK_ZWR._obliczone_przez_sterownik_") + pendingTotals.total(), 0);
        if (!pendingLines.isEmpty())
            logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.###_OPAK_SPRZ._obliczone_przez_sterownik_") + pendingLines.total(), 0);


        switch (discount.getType()) {
        case NONE:
            if (!discount.getValue().isZero())
              throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.Niezdefiniowany_rodzaj_rabatu"),
                  createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
            xyz_zwrot = 0;
            break;
        case RATE:
            xyz_zwrot = (discount.getValue().signum() > 0) ? 1 : 2;
            break;
        case VALUE:
            xyz_zwrot = (discount.getValue().signum() > 0) ? 3 : 4;
            break;
        default:
            xyz_zwrot = 0;
        }

        //---- liczenie: płatności ----
        idOperT = idOperN = idOperK = "";
        // Cash and payments come from the first default-currency item only; the loop breaks after
        // it, so later items add nothing.
        for (FiscalPrinter.SaleItem milk: fp_opis) {
            if (!milk.isDefaultCurrency())
                continue;

            if (!milk.getCash().isZero())
                cash = milk.getCash();

            if (!milk.getCard().isZero())
                for (FiscalPrinter.NamedAmount e1: milk.getCards())
                {
                    idOperT += "1;";
                    String bill = e1.getName();
                    if (e1.getName().toLowerCase().startsWith("karta "))
                        bill = bill.substring(6);
                    idOperN += String.format("%s\r", StringUtils.fitToWidth(encodeText(bill), 16));
                    idOperK += e1.getValue().format("0.00")+"/";
                }

            if (!milk.getCheck().isZero())
            {
                idOperT += "2;";
                idOperN += StringUtils.fitToWidth(encodeText(milk.getCheckNumber()), 16)+"\r";
                idOperK += milk.getCheck().format("0.00")+"/";
            }

            if (!milk.getCoupon().isZero())
                for (FiscalPrinter.NamedAmount e1: milk.getCoupons())
                {
                    idOperT += "3;";
                    String bill = e1.getName();
                    if (e1.getName().toLowerCase().startsWith("bon "))
                        bill = bill.substring(4);
                    idOperN += String.format("%s\r", StringUtils.fitToWidth(encodeText(bill), 16));
                    idOperK += e1.getValue().format("0.00")+"/";
                }

            if (!milk.getMoneyTransfer().isZero())
            {
                idOperT += "4;";
                idOperN += MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.przelew");
                idOperK += milk.getMoneyTransfer().format("0.00")+"/";
            }


            if (!milk.getResidual().isZero())
            {
                FiscalPrinter.NamedAmount[] others = milk.getExtraAmounts();
                if (others == null || others.length == 0)
                {
                    idOperT += "4;";
                    idOperN += "\r";
                    idOperK += milk.getResidual().format("0.00")+"/";
                }
                else
                    for (FiscalPrinter.NamedAmount e1: others)
                    {
                        idOperT += "4;";
                        String bill = e1.getName();
                        if (e1.getName().toLowerCase().startsWith("inna "))
                            bill = bill.substring(5);
                        idOperN += String.format("%s\r", StringUtils.fitToWidth(encodeText(bill), 16));
                        idOperK += e1.getValue().format("0.00")+"/";
                    }
            }

            if (!milk.getCredit().isZero())
            {
                idOperT += "5;";
                idOperN += StringUtils.fitToWidth(encodeText(milk.getCreditCardCode()), 16)+"\r";
                idOperK += milk.getCredit().format("0.00")+"/";
            }

            // only the first included item carries the payments
            break;
        }

        for (FiscalPrinter.SaleItem milk: fp_opis) {
          if (milk.isDefaultCurrency() || milk.getCashInCurrency().isZero())
            continue;
          idOperT += "4;";
          idOperN += StringUtils.fitToWidth(String.format("%s%sx%s",
                                         milk.getCashInCurrency().format("#.##"),
                                         milk.getCurrencyCode(),
                                         milk.getCurrencyRate().format("#.####")),
                                       16)+"\r";
          idOperK += milk.getCash().format("0.00")+"/";
        }

        total = Amounts.copyOf(receiptLineTotal);
        // cr is the line total plus sold packaging minus returned packaging, as in finishReceipt;
        // for example, 50.00 + 0 - 1.00 = 49.00.
        cr = total.add(pendingLines.total()).subtract(pendingTotals.total());

        xyz_stat = (cr.signum() == -1) ? 1 : 0;
        xyz_lista = (pendingLines.size() > 0) ? 1 : 0;
        xyz_opak = 1;
        String transactionId;
        // The three cases are tried in this order, so the receipt QR text wins over the barcode number.
        if(qrPrintEnabled) {
            transactionId = substitutePlaceholders(qrCode, ((FiscalSale)receipt).number, receiptEcrNumber, invoiceCustomData);
        }else if(printBarcodeSystemNo){
            transactionId = "#" +AbstractFiscalPrinter.formatDateNumber(((FiscalSale)receipt).number, receiptEcrNumber, receiptShopNumber, null);
        } else {
            transactionId = ((FiscalSale)receipt).number;
        }

        //---- drukowanie nagłówka i totalu paragonu ----
        String command = String.format("\u001bP%d;3;0;%d;%d;%d;%d;%d;0;0;1;%d$y%s\r%s\r%s\r%s%s%s%s%s/%s/%s/%s/%s/%s%s",
                            zero,
                            xyz_stat,
                            xyz_zwrot,
                            xyz_lista,
                            (pendingTotals.size() > 0) ? 1 : 0,
                            xyz_opak,
                            zero,
                            StringUtils.fitToWidth(receiptEcrNumber, 8),
                            StringUtils.fitToWidth(encodeText(getCashierName(receiptCashier)), 17),
                            transactionId,
                            "",
                            pendingLines.size() > 0 ? "\r\r" : "",
                            pendingTotals.size() > 0 ? "\r\r" : "",
                            "",
                            total.format("0.00"),
                            cr.abs().format("0.00"),
                            discount.getValue().abs().format("0.00"), //rabat
                            cash.format("0.00"),
                            "0.00",
                            pendingLines.size() > 0 ? pendingLines.total().format("0.00")+"/": "",
                            pendingTotals.size() > 0 ? pendingTotals.total().format("0.00")+"/": "");

        //---- drukowanie linii platnosci ----
        printPaymentSummary(idOperT, idOperN, idOperK, cash);

        //---- przesyłanie komendy wydruku paragonu fiskalnego ----
        sendReceiptCommand(command, receipt);

        //---- komendy dodatkowe ----
        printAdditionalTexts(additionalInfo);

        //---- drukowanie stopki ----
        feedPaper(1);
        // The wait after the feed makes the method return only once the printer is online again.
        waitUntilReady();
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio403.###_Zakonczono_poprawnie"), 0);
        currentTransaction = null;
    }

    /** Polls the printer status with DLE until it is online without errors.
        @return whether a message was shown to the user while waiting. */
    @Override
    protected boolean waitUntilReady()
        throws PrinterException
    {
        // Opens the port first, which may also run the ten-minute reinitialisation.
        openPort();
        boolean waitMessage = false;
        long t0 = System.currentTimeMillis();
        int errorCount = 0;
        try
        {
            while (true)
            {
                logFine("PC:", "<DLE>", 1);
                byte status;                        //odbierz status drukarki
                // Each round writes DLE and reads one status byte, skipping XON. No byte at all is
                // an I/O error.
                context.writeByte(DLE, true);   // DLE
                do {
                    status = context.get();
                } while (status == XON);
                if (context.getLastReadCount() == 0)
                {
                    logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterThermal102.(drukarka_nie_odpowiada)"), 0);
                    throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                        createPrinterError(PrinterException.ErrorCode.IO_ERROR, 0));
                }

                // Status bits: 1 error, 2 paper or battery, 4 online. Example: binary 100 is ready
                // and returns, 101 counts an error, and 110 shows the paper warning.
                boolean
                    ERR  = (status & 1) != 0,
                    PEAN = (status & 2) != 0,
                    ONL  = (status & 4) != 0;

                logFine("DF:", String.format("%s (ONL=%b, PE/AKK=%b, ERR=%b)", Integer.toString(status, 2), ONL, PEAN, ERR), 0);

                if (ERR)
                {
                    if (owner != null)
                        owner.open();
                    logFine("PC:", MessageBundle.getInstance().getText("TFiscalPrinterThermal102.(ponowie_odczyt_DLE_z_powodu_ERRtrue)"), 0);
                    StringUtils.sleep(300);
                    // Errors are counted over the whole call, with sleep(300) between reads, and
                    // the 11th one throws.
                    if (++errorCount > 10)
                    {
                      logFine("PC:", MessageBundle.getInstance().getText("TFiscalPrinterThermal102.(wyjatek_z_powodu_ERRtrue)"), 0);
                      throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Drukarka_od_dluzszego_czasu_zglasza_blad_(DLE/ERRtrue)"),
                        createPrinterError(PrinterException.ErrorCode.IO_ERROR, 0));
                    }
                }
                else if (PEAN)
                {
                    if (owner != null)
                        owner.open();
                    logFine("PC:", MessageBundle.getInstance().getText("TFiscalPrinterThermal102.(okienko_SPRAWDZ_PAPIER_LUB_BATERIE_AKUMULATOROW)"), 0);
                    // The warning stays up while the condition lasts. On the main thread the wait
                    // ends with an exception once 3.5 s have passed since the call began. On other
                    // threads it keeps polling with sleep(500) between reads, with no limit.
                    listener.showFlaggedMessage(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.SPRAWDZ_PAPIER_LUB_BATERIE_AKUMULATOROW"), true);
                    waitMessage = true;

                    // do not block the main thread for too long
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()
                        && System.currentTimeMillis() > t0+3500)
                        throw new PrinterException("Drukarka blokowa\u0142a w\u0105tek 'main' przez zbyt d\u0142ugi czas");
                    StringUtils.sleep(500);
                }
                else if (!ONL)
                {
                    if (owner != null)
                        owner.open();
                    // Offline for more than 3 s since the call began shows the unblock message,
                    // and the same main-thread limit applies.
                    if (System.currentTimeMillis() > t0+3000)
                    {
                        logFine("PC:", MessageBundle.getInstance().getText("TFiscalPrinterThermal102.(okienko_ODBLOKUJ_DRUKARKE)"), 0);
                        listener.showFlaggedMessage(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Odblokuj_drukarke"), true);
                        waitMessage = true;
                    }

                    // do not block the main thread for too long
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()
                        && System.currentTimeMillis() > t0+3500)
                        throw new PrinterException("Drukarka blokowa\u0142a w\u0105tek 'main' przez zbyt d\u0142ugi czas");
                    StringUtils.sleep(500);
                }

                // Only a byte with online set and both fault bits clear ends the wait. The result
                // tells whether a message was shown.
                if (ONL && !PEAN && !ERR)
                    return waitMessage;
            }
        }
        catch (Exception e)
        {
            if (e instanceof PrinterException) throw (PrinterException) e; // the port fails undeclared (CommException)
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                createPrinterError(PrinterException.ErrorCode.IO_ERROR, 0));
        }
    }

    public int getLineWidth4()
    {
      // Half the getStatus value by integer division, so 77 gives 38.
      int xy = getStatus();
      return (xy/2);
    }

    /**
     * Prints a template bundle in document 200 once per copy name, walking its entries. Basic and
     * TableHeader print once with row -1 when the section has height, TableLine once per row, and
     * TableFooter with row 0. PageFooter is kept and printed after the other entries of the copy.
     * A cancel check stops lines, and a cancellation line closes each copy; any failure becomes
     * TemplateException.
     */
    @Override
    public void execute(Bundle2 bundle, TemplateContext ctx, Checkable checkable) throws TemplateException {
        // Per-call state is reset so the error code, page count and page footer do not carry
        // over from an earlier document.
        lastErrorCode = 0;
        pageNumber = 1;
        pageFooter = null;
        try {
            openSection(200, 1, 8);
            for (int j = 0; j < bundle.getNames().length; j++) {
                copyName = bundle.getNames()[j];
                for (Entry me : bundle.getEntries()) {
                    switch (me.getType()) {
                        case Basic:
                            if (ctx.measureHeight(me.getName()) != 0)
                                printEntry(200, me, -1, ctx, checkable);
                            break;
                        case PageFooter:
                            pageFooter = me;
                            break;
                        case TableHeader:
                            if (ctx.measureHeight(me.getName()) != 0)
                                printEntry(200, me, -1, ctx, checkable);
                            break;
                        case TableLine:
                            for (int i = 0; i < ctx.measureHeight(me.getName()); i++)
                                printEntry(200, me, i, ctx, checkable);
                            break;
                        case TableFooter:
                            if (ctx.measureHeight(me.getName()) != 0)
                                printEntry(200, me, 0, ctx, checkable);
                            break;
                    }
                }
                if (pageFooter != null)
                    printEntry(200, pageFooter, -1, ctx, checkable);
                // Once cancellation is reported, this line is printed after each remaining copy as
                // well, since the loop over copy names continues.
                if (checkable != null && checkable.isReady())
                    printLine(200, 0, translate("WYDRUK ANULOWANY"), true, false, 0, true, 0);
            }
            closeSection(200);
        } catch (PrinterException e) {
            throw new TemplateException("Błąd wydruku dokumentu niefiskalnego", e);
        } catch (Throwable e) {
            throw new TemplateException("Błąd wydruku dokumentu niefiskalnego", e);
        }
    }

    /**
     * Prints the card's fields when non-empty, labelled as the getters stand: ATC from
     * getErrorMessage and Auth. code from getOperator. Then come the transaction date, the copy
     * marker from duplicate, a retain note, and the merchant address wrapped to 38.
     */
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
        printLine(pos, 0, padLabelValue(translate("Date:"), String.format("%1$tF %1$tT", new Object[] { data.getTransactionDate() }), 38), false, false, 0, false, 0);
        printLine(pos, 0, duplicate ? "CARDHOLDER COPY" : "ORIGINAL", true, false, 0, true, 0);
        emptyLine(pos);
        printLine(pos, 0, "Please retain receipt", false, false, 0, true, 0);
        if (data.getMerchantAddress() != null && data.getMerchantAddress().length() > 0) {
            emptyLine(pos);
            String[] sa = StringUtils.wrapText(data.getMerchantAddress(), getLineWidth());
            for (String line : sa)
                printLine(pos, 0, translate(line), false, false, 0, false, 0);
        }
    }

    /**
     * Only drains the queue, waiting for queued lines and then dropping the helper so a later
     * initHelper starts a fresh one. The communication port itself is not closed here.
     */
    public void closePort() throws PrinterException {
        if (helper != null) {
            helper.awaitCompletion();
            helper = null;
        }
    }

    /**
     * Programs exactly seven VAT slots and throws before sending anything if the array has another
     * length. Each slot is formatted by formatAmountOrMarker and followed by "/", giving a field
     * such as 23.00/8.00/... .
     */
    @Override
    public void programVatRates(FiscalPrinter.VatRate[] vatRates) throws PrinterException {
        if (vatRates.length != 7)
            throw new PrinterException("Błąd programisty: dostarczona tablica stawek VAT do sterownika musi zawierać 7 elementów.");
        sendCommand(appendChecksum(String.format("\033P7$p1\rkasjer\r%s/%s/%s/%s/%s/%s/%s/", new Object[] {
                        formatAmountOrMarker(vatRates[0]), formatAmountOrMarker(vatRates[1]),
                        formatAmountOrMarker(vatRates[2]), formatAmountOrMarker(vatRates[3]),
                        formatAmountOrMarker(vatRates[4]), formatAmountOrMarker(vatRates[5]),
                        formatAmountOrMarker(vatRates[6]) })));
    }

    /**
     * Prints the currency-conversion part of a card slip. It covers POS and the numbers, card and
     * validity, then the sale, refund or voided heading. The amount in PLN with cashback, the
     * rate, mark-up and commission follow, then the total in the transaction currency. Last come
     * the signature text or a built disclaimer and, for non-duplicates, the charge or credit
     * request.
     */
    protected void printTerminalReceipt(int pos, TransactionData data, boolean duplicate) throws PrinterException {
        printLine(pos, 0, padLabelValue(translate("POS ID:"), String.valueOf(data.getTimeoutSeconds()), 38), false, false, 0, false, 0);
        printLine(pos, 0, padLabelValue(translate("Cashier:"), translate(data.getMessage()), 38), false, false, 0, false, 0);
        printLine(pos, 0, padLabelValue(translate("Slip number:"), String.valueOf(data.getSequenceNumber()), 38), false, false, 0, false, 0);
        printLine(pos, 0, padLabelValue(translate("Tran. number:"), String.valueOf(data.getRetryCount()), 38), false, false, 0, false, 0);
        printLine(pos, 0, padLabelValue(translate("TID:"), data.getReferenceNumber(), 38), false, false, 0, false, 0);
        printTextLine(pos, 0, padRightText(encodeText("MID:"), data.getCardholderName(), 38), false, false, 0, false, 0);
        printLine(pos, 0, padLabelValue(translate("Card:"), data.getPaymentScheme(), 38), false, false, 0, false, 0);
        String year = String.format("%02d", new Object[] { Integer.valueOf(data.getDateTime().get(Calendar.YEAR) % 100) });
        String month = String.format("%02d", new Object[] { Integer.valueOf(data.getDateTime().get(Calendar.MONTH) + 1) });
        if (year.equals("00")) {
            year = "**";
            month = "**";
        }
        printLine(pos, 0, padLabelValue(translate("Valid to:"), String.format("%s/%s", new Object[] { month, year }), 38), false, false, 0, false, 0);
        printLine(pos, 0, padLabelValue(data.getCardExpiry() + " (" + data.getTerminalId() + ")", "", 38), false, false, 0, false, 0);
        emptyLine(pos);
        String saleText = translate(duplicate ? "TRANSACTION VOIDED" : ((data.getLanguage().compareTo("R") == 0) ? "REFUND" : "SALE"));
        printLine(pos, 0, padLabelValue(saleText, "", 38), false, false, 0, true, 0);
        // The amount is in hundredths, as in printTransactionSlip, so 1250 gives 12.50 PLN.
        Decimal amount = Amounts.fromInt(data.getReceiptCopies()).divideHalfUp(Amounts.fromInt(100), 2);
        printLine(pos, 0, padLabelValue(translate("Transaction Amount:"), amount.format("0.00") + " PLN", 38), false, false, 0, false, 0);
        if (!data.getDccAmount().isZero())
            printLine(pos, 0, padLabelValue(translate("Cashback:"), data.getDccAmount().format("0.00"), 38), false, false, 0, false, 0);
        printLine(pos, 0, padLabelValue(translate("Exchange Rate*:"), "", 38), false, false, 0, false, 0);
        // The rate prints with four decimals, followed by the currency from getAid.
        printLine(pos, 0, padLabelValue(translate("1 PLN ="), data.getAmount().format("0.0000") + " " + data.getAid(), 38), false, false, 0, false, 0);
        if (!data.getCashback().isZero())
            printLine(pos, 0, padLabelValue(translate("Commision:"), data.getCashback().format("0.00"), 38), false, false, 0, false, 0);
        if (data.getReceiptNumber() != null && data.getReceiptNumber().length() != 0) {
            if (data.getTvr() != null && data.getTvr().length() != 0) {
                String tvrRow = data.getTvr() + " " + data.getReceiptNumber() + "%";
                // A mark-up row longer than 38 is wrapped; otherwise the label and the percentage
                // share one padded row.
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
        // A supplied signature text is used with its literal \n sequences turned into line breaks.
        // Otherwise the disclaimer is built, with the mark-up sentence only when a mark-up is
        // present.
        if (data.getSignature() != null && data.getSignature().length() > 0) {
            text = data.getSignature().replace("\\n", "\n");
        } else {
            text = text + "* THIS CURRENCY CONVERSION AND EXCHANGE RATE IS PROVIDED BY " + data.getCardName() + "\n\n";
            if (data.getReceiptNumber() != null && data.getReceiptNumber().length() != 0)
                text = text + "** MARK-UP IS SHOWN AS A % AGAINST THE EXCHANGE RATE PUBLISHED BY THE EUROPEAN CENTRAL BANK FOR REFERENCE ONLY\n\n";
            text = text + "I ACCEPT THAT I HAVE BEEN GIVEN A CHOICE OF CURRENCIES FOR PAYMENT. I ACCEPT THE CONVERSION RATE, THE FINAL AMOUNT AND THAT THE SELECTED TRANSACTION CURRENCY IS \"" + data.getAid() + "\"";
        }
        String[] result = StringUtils.wrapText(translate(text), 38);
        for (String line : result) {
            // Empty pieces from the wrap become blank lines, which keeps the paragraph breaks of
            // the text.
            if (line.length() == 0) {
                emptyLine(pos);
            } else {
                printLine(pos, 0, translate(line), false, false, 0, true, 0);
            }
        }
        if (!duplicate) {
            emptyLine(pos);
            String textRow = (data.getLanguage().compareTo("R") == 0) ? "Please credit my account" : "Please charge my account";
            printLine(pos, 0, textRow, false, false, 0, true, 0);
        }
    }

    public int getMaxTextLength() {
        return 255;
    }

    /**
     * Tip and amount both non-zero go to printSignatureCheck. Otherwise it prints the slip, the
     * credit or charge request chosen by language R, a signature line and the card details, closed
     * in a finally block.
     */
    @Override
    public void printCancellation(TransactionData data, boolean duplicate) throws PaymentProcessException {
        if (data.getTip() != null && !data.getTip().isZero() && data.getAmount() != null && !data.getAmount().isZero()) {
            printSignatureCheck(data, duplicate);
            return;
        }
        try {
            openSection(200, 0, 12);
            try {
                printTransactionSlip(200, data, false);
                emptyLine(200);
                String s = translate((data.getLanguage().compareTo("R") == 0) ? MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Prosze_uznac_moje_konto") : MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Prosze_obciazyc_moje_konto"));
                printLine(200, 0, s, false, false, 0, true, 0);
                emptyLine(200);
                emptyLine(200);
                printLine(200, 0, translate("  ..................................  "), false, false, 0, false, 0);
                printLine(200, 0, translate(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.podpis")), false, false, 0, true, 0);
                printCardDetails(200, data, duplicate);
            } finally {
                closeSection(200);
            }
        } catch (PrinterException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }

    /**
     * Prints lines in document 200 until done, or until acceptable says stop, which adds a
     * cancellation line. Each printed row counts one, and past 950 the document is closed and
     * reopened with end and continuation markers. Text is split at 38, bold-and-wide only when
     * both flags are set. Barcodes, QR codes and graphics go through printCode with 254, 249 and
     * 250, and empty lines and empty texts print a blank line.
     */
    @Override
    public void printNonFiscalItems(FiscalPrinter.Acceptable acceptable, PrintLine[] list) throws PrinterException {
        int length = 0;
        int section = 1;
        openSection(200, 1, 12);
        for (PrintLine printLine : list) {
            if (acceptable != null && !acceptable.canContinue()) {
                this.printLine(200, 1, this.translate("WYDRUK ANULOWANY"), true, false, 0, true, 0);
                break;
            }
            if (length > 950) {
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
                    final String[] lines = StringUtils.splitText(printLine.getText(), 38);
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
    public void printZReport(TransactionData data, boolean duplicate) throws PaymentProcessException {
        printTransactionReceipt(data, duplicate);
    }

    /**
     * Prints a non-fiscal document whose layout follows tryb. Tryb 0 gives a full VAT table with
     * totals and packaging, 1 and 3 give names with quantities, and any other value gives only the
     * header and the signature line. The caption follows tryb too: 1 prints the train-manager
     * line, and 0 and 3 the employee line.
     */
    @Override
    public void print(PrinterModel model, FiscalPrinter.SaleItem[] streckenItems, String title, int tryb) throws PrinterException {
        String s = new String();
        try {
            openDocument(200, 1);
            emptyLine(200);
            printLine(200, 0, translate(title), true, false, 0, true, 0);
            printLine(200, 0, translate("Numer dokumentu: ") + model.getDocumentNumber(), false, false, 0, false, 0);
            if (model.getDocumentDate() != null)
                printLine(200, 0, translate("Data wystawienia: ") + model.getDocumentDate().format("dd-MM-yyyy"), false, false, 0, false, 0);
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
            for (PrinterModel.Line line : model.getItems()) {
                if (tryb == 0) {
                    String row;
                    if (!line.getDiscountValue().isZero() && printLineDiscount) {
                        String ill = " " + line.getQuantity().format("0.000") + "*" + line.getPriceBaseBrutto().format("0.00");
                        String name = line.getProductName();
                        name = StringUtils.padRight(name, 38 - ill.length(), 38 - ill.length(), ' ');
                        name = name + ill;
                        printLine(200, 0, translate(name), false, false, 0, false, 0);
                        // Here a positive discount value prints as Rabat and a negative one as
                        // Narzut, both with the sign flipped.
                        String ile = line.getDiscountValue().isPositive() ? (StringUtils.padRight("Rabat:", 26, 26, ' ') + StringUtils.padRight(line.getDiscountValue().negate().format("0.00"), 12, 12, ' ')) : (StringUtils.padRight("Narzut:", 26, 26, ' ') + StringUtils.padRight(line.getDiscountValue().negate().format("0.00"), 12, 12, ' '));
                        row = translate(ile);
                    } else {
                        String ill = " " + line.getQuantity().format("0.000") + "*" + line.getPriceBrutto().format("0.00");
                        String name = line.getProductName();
                        name = StringUtils.padRight(name, 38 - ill.length(), 38 - ill.length(), ' ');
                        name = name + ill;
                        row = translate(name);
                    }
                    printLine(200, 0, row, false, false, 0, false, 0);
                    // VAT row: 2 spaces, net in 8, rate in 5, VAT in 10 and gross in 12, 37
                    // columns in all.
                    String ile = "  " + StringUtils.padRight(line.getAmountNetto().format("0.00"), 8, 8, ' ');
                    ile = ile + StringUtils.padLeft(line.getVatRate() + "%", 5, ' ');
                    ile = ile + StringUtils.padLeft(line.getVatAmount().format("0.00"), 10, ' ');
                    ile = ile + StringUtils.padLeft(line.getAmountBrutto().format("0.00"), 12, ' ');
                    ile = translate(ile);
                    printLine(200, 0, ile, false, false, 0, false, 0);
                } else if (tryb == 1 || tryb == 3) {
                    String ill = " " + line.getQuantity().format("0.000");
                    String row = line.getProductName();
                    row = StringUtils.padRight(row, 38 - ill.length(), 38 - ill.length(), ' ');
                    row = row + ill;
                    row = translate(row);
                    printLine(200, 0, row, false, false, 0, false, 0);
                } else {
                    continue;
                }
                // A sleep(40) follows each printed item row; rows for other tryb values skip it
                // through continue.
                StringUtils.sleep(40);
            }
            if (tryb == 0) {
                printLine(200, 0, translate("--------------------------------------"), false, false, 0, false, 0);
                printLine(200, 0, translate("St.VAT Wart.Netto Wart.VAT Wart.Brutto"), false, false, 0, false, 0);
                printLine(200, 0, translate("--------------------------------------"), false, false, 0, false, 0);
                for (int i = 0; i < model.getVatInfo().length; i++) {
                    TaxSummary summary = model.getVatInfo()[i];
                    String row = StringUtils.padRight(summary.getVatRate().getName() + "%", 5, 5, ' ');
                    row = row + StringUtils.padLeft(summary.getNetto().format("0.00"), 11, ' ');
                    row = row + StringUtils.padLeft(summary.getVat().format("0.00"), 11, ' ');
                    row = row + StringUtils.padLeft(summary.getBrutto().format("0.00"), 11, ' ');
                    printLine(200, 0, translate(row), false, false, 0, false, 0);
                }
                printLine(200, 0, translate("------------------------------------------"), false, false, 0, false, 0);
                String ill = "     " + StringUtils.padLeft(model.getVatTotalNetto().format("0.00"), 11, ' ');
                ill = ill + StringUtils.padLeft(model.getVatTotalVat().format("0.00"), 11, ' ');
                ill = ill + StringUtils.padLeft(model.getVatTotalBrutto().format("0.00"), 11, ' ');
                ill = translate(ill);
                printLine(200, 0, ill, false, false, 0, false, 0);
                printLine(200, 0, translate("--------------------------------------"), false, false, 0, false, 0);
                printLine(200, 0, padLabelValue("Suma: ", model.getTotal().format("0.00"), 19), true, false, 0, false, 0);
                if (!model.getPackagesReturnedAmount().isZero() || !model.getPackagesSoldAmount().isZero()) {
                    emptyLine(200);
                    printLine(200, 0, translate("         Opakowania zwrotne           "), false, false, 0, false, 0);
                    printLine(200, 0, translate("--------------------------------------"), false, false, 0, false, 0);
                    if (!model.getPackagesReturnedAmount().isZero())
                        for (PrinterModel.Payment pay : model.getPackagesReturned()) {
                            String row = "Zwrot " + StringUtils.padRight(pay.getProductName(), 10, 10, ' ');
                            row = row + StringUtils.padLeft(pay.getQuantity().negate().format("0"), 5, ' ') + "*";
                            row = row + StringUtils.padRight(pay.getPrice().format("0.00"), 8, 8, ' ');
                            row = row + StringUtils.padLeft(pay.getAmount().negate().format("0.00"), 8, ' ');
                            row = translate(row);
                            printLine(200, 0, row, false, false, 0, false, 0);
                        }
                    if (!model.getPackagesSoldAmount().isZero())
                        for (PrinterModel.Payment pay : model.getPackagesSold()) {
                            String row = "Sprz. " + StringUtils.padRight(pay.getProductName(), 10, 10, ' ');
                            row = row + StringUtils.padLeft(pay.getQuantity().format("0"), 5, ' ') + "*";
                            row = row + StringUtils.padRight(pay.getPrice().format("0.00"), 8, 8, ' ');
                            row = row + StringUtils.padLeft(pay.getAmount().format("0.00"), 8, ' ');
                            row = translate(row);
                            printLine(200, 0, row, false, false, 0, false, 0);
                        }
                    printLine(200, 0, padLabelValue("Suma: ", model.getTotalPackages().format("0.00"), 38), false, false, 0, false, 0);
                    printCode(200, 0, translate("--------------------------------------"));
                }
            } else if (tryb == 1 || tryb == 3) {
                printLine(200, 0, translate("--------------------------------------"), false, false, 0, false, 0);
            }
            // The getDate text is printed centred after a blank line, wrapped to 38.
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
            if (tryb == 1)
                printLine(200, 0, translate("       Podpis Kierownika Pociągu      "), false, false, 0, false, 0);
            if (tryb == 0 || tryb == 3)
                printLine(200, 0, translate("          Podpis pracownika           "), false, false, 0, false, 0);
            emptyLine(200);
            closeSection(200);
        } catch (PrinterException e) {
            throw new PrinterException("Błąd podczas wydruku dokumentu", e);
        }
    }

    // --- Members the merged pieces of this driver call, declared here as their calls use them ---

    /** The printer's status as readStatus reads it: mode, counters, VAT rates and totals. */
    static class State {
        int mode;
        int lastError;
        int fiscalMode;
        int transactionState;
        int paperState;
        int resetCount;
        int vatChangeCount;
        int reportCount;
        int receiptCount;
        /**
         * -1 means unknown; readStatus falls back to it when the report numbers cannot be parsed.
         */
        int dailyReportNumber = -1;
        int lastReceiptNumber = -1;
        /** Not read from this printer: -1 (unknown). */
        int pageCount = -1;
        /** Not read from this printer: -1 (unknown). */
        int subtotalCount = -1;
        /**
         * Seven slots each, matching the seven rates that programVatRates sends. reset fills them
         * with zero, so none is ever null.
         */
        final Decimal[] vatRates = new Decimal[7];
        final Decimal[] vatTotals = new Decimal[7];
        final Decimal[] vatTaxes = new Decimal[7];
        Decimal cashTotal = Amounts.ZERO;
        String uniqueNumber = "";
        /** Not read from this printer. */
        int sequence = 0;
        /** Firmware version: not read from this printer. */
        String text = "";

        State() {
            reset();
        }

        /**
         * Clears only what readStatus fills; pageCount, subtotalCount, sequence and text keep
         * their values.
         */
        void reset() {
            mode = lastError = fiscalMode = transactionState = paperState = 0;
            resetCount = vatChangeCount = reportCount = receiptCount = 0;
            dailyReportNumber = lastReceiptNumber = -1;
            java.util.Arrays.fill(vatRates, Amounts.ZERO);
            java.util.Arrays.fill(vatTotals, Amounts.ZERO);
            java.util.Arrays.fill(vatTaxes, Amounts.ZERO);
            cashTotal = Amounts.ZERO;
            uniqueNumber = "";
        }
    }

    /** Status of the printer, read by readStatus. */
    private final State status = new State();

    /** Whether the document begun is a cancelled one (its header carries 0); the driver begins none as such. */
    private boolean cancelled = false;

    /** When the printer was last initialized (ms): it is initialized again at most every ten minutes. */
    private long lastInitTime = 0L;

    /**
     * True while the communication context is active. It does not contact the printer.
     */
    private boolean isConnected() {
        return context.isActive();
    }

    /** Until the printer has been initialized, a document left open on it is cancelled when the port opens. */
    private boolean isSetupRequired() {
        return lastInitTime == 0L;
    }

    /** Reads the totalizers with the printer's status. */
    private void readTotalizers(boolean refresh) throws PrinterException {
        readStatus();
    }

    /** The log line with card numbers (13 to 19 digits) masked but for their last four digits. */
    private String maskSensitiveData(String text) {
        // A null line passes through as null.
        if (text == null)
            return null;
        // Runs of 13 to 19 digits keep only their last four, so "1234567812345678" becomes twelve
        // stars followed by 5678. Shorter numbers, such as amounts, stay readable.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d{13,19}").matcher(text);
        StringBuffer masked = new StringBuffer();
        while (m.find()) {
            String digits = m.group();
            m.appendReplacement(masked, StringUtils.padLeft(digits.substring(digits.length() - 4), digits.length(), '*'));
        }
        m.appendTail(masked);
        return masked.toString();
    }

    /** Rethrows any throwable unchanged (a checked one undeclared). */
    private static RuntimeException sneakyThrow(Throwable thrown) {
        // The type argument is RuntimeException, but erasure turns the cast in rethrow into
        // nothing, so the original throwable, checked or not, is thrown. The return type only lets
        // callers write throw sneakyThrow(e).
        throw FiscalPrinterDriver.<RuntimeException>rethrow(thrown);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** Sends the receipt's close command and waits for the printer; the receipt is then complete. */
    private void sendReceiptCommand(String command, Receipt receipt) throws PrinterException {
        // The receipt is marked completed only after the send returns, so a failed close does not
        // trip finishReceipt's completed guard.
        sendCommand(appendChecksum(command));
        if (receipt instanceof FiscalSale)
            ((FiscalSale) receipt).completed = true;
    }

    /** The receipt's close: its command line, built by the caller. */
    private void printTransactionHeader(String command, Receipt receipt, Decimal change, Decimal total) throws PrinterException {
        sendReceiptCommand(command, receipt);
    }

    /**
     * The payment forms of the receipt (ids, names and amounts as the caller lists them). The frame
     * that carries them is not in the driver: they are logged, not sent.
     */
    private void printTransactionSlipLines(String ids, String names, String amounts, Decimal change) {
        // Carriage returns inside the names appear as commas in the log line.
        logFine("", "payments: " + ids + " | " + names.replace('\r', ',') + " | " + amounts + " change " + change.format("0.00"), 0);
    }

    /** As printTransactionSlipLines, for the second close path (cash given). */
    private void printPaymentSummary(String ids, String names, String amounts, Decimal cash) {
        printTransactionSlipLines(ids, names, amounts, cash);
    }

    /** The flight of the receipt; the frame that carries it is not in the driver: it is logged, not sent. */
    private void printFlight(FiscalPrinter.Flight flight) {
        logFine("", "flight: " + flight.getStartingAirportCode() + " - " + flight.getDestinationAirportCode(), 0);
    }

    // The names this driver's lines call for the base's printout primitives and text conversion
    // (FiscalPrinterBase: encodeText, printTextLine, printBlankLines, sendRawLine, setTextStyle,
    // endDocument); printLine, printText and printEmptyLine are BasePrinter's.
    private String encode(String text) { return encodeText(text); }
    /**
     * All four text helpers are encodeText under other names.
     */
    private String translate(String text) { return encodeText(text); }
    private String toPrinterText(String text) { return encodeText(text); }
    private String convertText(String text) { return encodeText(text); }
    /**
     * These row helpers all forward to printTextLine with the same arguments, so their names do
     * not change the output.
     */
    private void writeRow(int h, int m, String t, boolean b, boolean s, int f, boolean c, int a) throws PrinterException { printTextLine(h, m, t, b, s, f, c, a); }
    private void printFormatted(int h, int m, String t, boolean b, boolean s, int f, boolean c, int a) throws PrinterException { printTextLine(h, m, t, b, s, f, c, a); }
    private void printLineCentered(int h, int m, String t, boolean b, boolean s, int f, boolean c, int a) throws PrinterException { printTextLine(h, m, t, b, s, f, c, a); }
    private void printStatusLine(int h, int m, String t, boolean b, boolean s, int f, boolean c, int a) throws PrinterException { printTextLine(h, m, t, b, s, f, c, a); }
    /**
     * These six all print a blank line through printBlankLines, so printSeparator and startSection
     * give an empty line, not a rule.
     */
    private void emptyLine(int h) throws PrinterException { printBlankLines(h); }
    private void startSection(int h) throws PrinterException { printBlankLines(h); }
    private void feedLine(int h) throws PrinterException { printBlankLines(h); }
    private void printSeparator(int h) throws PrinterException { printBlankLines(h); }
    private void openTransaction(int h) throws PrinterException { printBlankLines(h); }
    private void printFooter(int h) throws PrinterException { printBlankLines(h); }
    /**
     * printCode and printLargeText send their text raw through sendRawLine with the given mode.
     */
    private void printCode(int h, int m, String t) throws PrinterException { sendRawLine(h, m, t); }
    private void printLargeText(int h, int m, String t) throws PrinterException { sendRawLine(h, m, t); }
    /**
     * Every opener forwards to setTextStyle, with or without a size argument.
     */
    private void beginPrintout(int h, int st, int sz) throws PrinterException { setTextStyle(h, st, sz); }
    private void beginPrintout(int h, int st) throws PrinterException { setTextStyle(h, st); }
    private void openSection(int h, int st, int sz) throws PrinterException { setTextStyle(h, st, sz); }
    private void setFormat(int h, int st, int sz) throws PrinterException { setTextStyle(h, st, sz); }
    private void reopenBlock(int h, int st, int sz) throws PrinterException { setTextStyle(h, st, sz); }
    private void printHeader(int h, int st, int sz) throws PrinterException { setTextStyle(h, st, sz); }
    private void startBlock(int h, int st) throws PrinterException { setTextStyle(h, st); }
    private void openDocument(int h, int st) throws PrinterException { setTextStyle(h, st); }
    private void printHeaderLine(int h, int st) throws PrinterException { setTextStyle(h, st); }
    /**
     * Every closer, cutPaper included, ends the document through endDocument.
     */
    private void endPrintout(int h) throws PrinterException { endDocument(h); }
    private void closeSection(int h) throws PrinterException { endDocument(h); }
    private void endBlock(int h) throws PrinterException { endDocument(h); }
    private void closeTransaction(int h) throws PrinterException { endDocument(h); }
    private void cutPaper(int h) throws PrinterException { endDocument(h); }
}

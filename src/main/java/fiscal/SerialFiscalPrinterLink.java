/*
 * Drives a fiscal module over a serial CommPort. Outgoing commands are framed as ESC P, body, four
 * hex checksum digits and ESC \, and every send first polls the DLE status byte until the device
 * reports online with no error or paper/battery flag. Replies are read back as frames ending in
 * ESC \, either byte by byte or by draining what the port has buffered. After a command, the ENQ
 * status byte tells whether it ran; if not, a "#s" command fetches an error number that is mapped
 * to a Polish message and thrown. Traffic is logged at FINEST with control bytes spelled out.
 */
package fiscal;

import comm.CommException;
import comm.CommPort;
import fiscal.printer2.PrinterControl;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.util.logging.Level;
import lombok.SneakyThrows;

/**
 * Warstwa dostępu do modułu fiskalnego. Obsluga połączenia, budowanie
 * pakietów, wysyłanie poleceń, odbieranie odpowiedzi itd.
 */
public class SerialFiscalPrinterLink implements FiscalConnection {
    /**
     * Serial port that all I/O goes through; open() configures it on demand and closeConnection()
     * closes it.
     */
    private CommPort port;
    /**
     * Configuration name passed to CommPort.openByConfig when the port is opened.
     */
    private String portName;

    /**
     * Receives every traced packet through logPacket.
     */
    private AppLogger logger;
    /**
     * Notified through its open() on each pass in which waitReady sees the paper/battery flag or
     * an offline printer; when null, nothing is notified.
     */
    private PrinterControl listener;
    /**
     * Used both as the port read timeout set in open() and as the deadline readLine allows for
     * silence after the first frame byte.
     */
    private int timeoutMillis = 4000;    // TimeOut podczas odbioru danych w ms


    /**
     * Package-private, so only code in package fiscal creates it; the port is not opened here.
     */
    SerialFiscalPrinterLink(CommPort port, String portName, AppLogger logger, PrinterControl listener) {
        this.port = port;
        this.portName = portName;
        this.logger = logger;
        this.listener = listener;
    }

    // Oblicza i dokleja sume kontrolna
    private static String withChecksum(String packet) {
        // The checksum runs over bytes from index 2 onward, so the two-byte ESC P prefix added by
        // buildPacket is left out.
        byte[] buffer = StringUtils.toBytes( packet );
        int crc = 0xFFFF;
        int currentByte = 0;
        for( int i = 2; i < buffer.length; i++ ) {
            currentByte = 0xFF & buffer[ i ];
            // Each byte is shifted left by ((i - 2) + 170) % 9 before the XOR, giving shifts 8, 0,
            // 1, ... 7, 8 for i = 2, 3, 4 ...; for ESC P # s the bytes 0x23 (shift 8) and 0x73
            // (shift 0) take 0xFFFF to 0xDCFF and then 0xDC8C.
            crc = crc ^ (currentByte << ( (i - 2) + 170) % 9);
        }
        // Four uppercase hex digits then ESC \ close the frame, so the example ends in DC8C ESC \;
        // maskSecret relies on this layout to find those four digits.
        return String.format( "%s%04X\u001b\\", packet, crc & 0xFFFF );
    }

    // Czeka na powrót do normalnego stanu pracy modułu fiskalnego.
    // Odczytuje bajt statusu przy pomocy DLE.
    // Przyczyny mogące zakończyć się wyjątkiem:
    //   - brak odpowiedzi drukarki,
    //   - błąd zgłaszany w bicie 0 mimo 10 kolejnych ponowień.
    // Brak papieru lub baterii akumulatorów (bit 1) oraz brak gotowości
    // drukarki (bit 2) powodują ponawianie odczytu co 2000ms.
    private void waitReady() throws FiscalException {

        try {
            // Counts ERR readings across passes and is never reset, so the eleventh ERR reply in
            // one call ends it even if other states came in between.
            int fail = 0;
            boolean err;
            boolean akk;
            boolean onl;
            while( true ) {
                logPacket( "PC", "<DLE>" );
                // Each pass sends a fresh DLE so the status byte reflects the printer's current
                // state.
                port.writeByte( (byte) 16, true );
                byte odp;
                // Pomija bajty DC1
                do {
                    odp = port.get();
                }
                while( odp == 17 );
                // After DC1 bytes are skipped, a zero count from the last read means no status
                // byte arrived.
                if( port.getLastReadCount() == 0 ) {
                    logPacket( "DF", "drukarka_nie_odpowiada)" );
                    // Brak komunikacji
                    throw new FiscalException("Drukarka nie odpowiada");
                }
                // Bit 0 is ERR, bit 1 paper/battery (PE/AKK), bit 2 ONL; e.g. 0b100 ends the loop,
                // 0b101 is retried after 500 ms, and 0b110 or 0b000 wait 2000 ms.
                err = ( odp & 0x1 ) != 0;
                akk = ( odp & 0x2 ) != 0;
                onl = ( odp & 0x4 ) != 0;
                logPacket( "DF", String.format( "%s (ONL=%b, PE/AKK=%b, ERR=%b)",
                        Integer.toString( odp, 2 ), onl, akk, err ) );

                if( err ) {
                    logPacket( "PC", "ponowie_odczyt_DLE_z_powodu_ERRtrue)" );

                    StringUtils.sleep( 500 );
                    // Pre-increment makes the eleventh ERR reading the one that throws, after
                    // eleven 500 ms pauses.
                    if( ++fail > 10 ) {
                        logPacket( "PC", "wyjatek_z_powodu_ERR_true" );
                        throw new FiscalException("Drukarka od dluzszego czasu zglasza blad (DLE/ERRtrue)");
                    }
                } else {
                    // Nie ma błędu i AKK, czyli baterie / papier to problem
                    if( akk ) {
                        // The paper/battery and offline waits have no retry limit: the loop keeps
                        // polling every 2000 ms until the status clears, calling the listener on
                        // each pass.
                        if( listener != null ) {
                            listener.open();
                        }
                        StringUtils.sleep( 2000 );
                        logPacket( "PC:", "SPRAWDZ PAPIER LUB BATERIE AKUMULATOROW" );
                    } // Drukarka zablokowana
                    else if( !onl ) {
                        if( listener != null ) {
                            listener.open();
                        }
                        StringUtils.sleep( 2000 );
                        logPacket( "PC:", "ODBLOKUJ DRUKARKE" );
                    } else
                    // Wszystko ok, można opuścić pętlę
                    if( onl && !akk && !err ) {
                        break;
                    }
                }
            }
        } catch( Exception ex ) { // the port throws CommException undeclared
            // Only the loop's own FiscalExceptions pass through with their message; any other
            // failure is reported as no response, and the original exception is not attached.
            if( ex instanceof FiscalException ) throw (FiscalException) ex;
            throw new FiscalException("Drukarka nie odpowiada");
        }
    }

    // Sprawdza czy ostatni rozkaz został wykonany
    // Wysyła ENQ do modułu fiskalnego i oczekuje na odpowiedź
    // Jeżeli nie zwróci wartości to wywołuje metodę {@link #waitReady waitReady}
    // robiącej 3 próby w przerwach 2500ms
    private boolean isCommandDone() throws FiscalException {

        boolean isCmd = false;
        boolean isParErr = false;
        boolean isTransmitErr = false;
        try {
            // Counts failed waitReady recoveries; a successful waitReady leaves it unchanged, so
            // the third failure in the whole call throws.
            int fail = 0;
            while( true ) {
                logPacket( "PC", "<ENQ>" );
                // Writes ENQ, whose reply byte reports how the last command ended.
                port.writeByte( (byte) 5, true );
                byte odp;
                // Pomija bajty DC1
                do {
                    odp = port.get();
                }
                while( odp == 17 );
                if( port.getLastReadCount() == 0 ) {
                    logPacket( "DF", "Brak odpowiedzi" );

                    // With no reply to ENQ, waitReady is tried; if it succeeds the loop sends ENQ
                    // again, and if it fails the method sleeps 2500 ms before the next try.
                    try {
                        waitReady();
                    } catch( FiscalException ex ) {
                        StringUtils.sleep( 2500 );
                        // With pre-increment and == 3, the third failed waitReady rethrows, after
                        // three 2500 ms sleeps.
                        if( ++fail == 3 ) {
                            // Drukarka nie zareagowała po 3 próbach
                            throw ex;
                        }
                        continue;
                    }
                } else {
                    // Bit 2 is CMD, bit 1 PAR, bit 0 TRF; only CMD decides the result and the
                    // others are just logged, so e.g. 0b110 returns true and 0b011 returns false.
                    isCmd = ( odp & 0x4 ) != 0;
                    isParErr = ( odp & 0x2 ) != 0;
                    isTransmitErr = ( odp & 0x1 ) != 0;
                    logPacket( "DF", String.format( "%s (CMD=%b, PAR=%b, TRF=%b)",
                            Integer.toString( odp, 2 ), isCmd, isParErr, isTransmitErr ) );

                    return isCmd;
                }
            }
        } catch( Exception ex ) {
            // Every failure, including the FiscalException rethrown after three attempts, is
            // wrapped once more here with that exception as cause.
            throw new FiscalException("Błąd podczas sprawdzania statusu wykonania rozkazu", ex);
        }
    }

    /**
     * Frames a command body as ESC P, body, checksum and ESC \; e.g. "#s" becomes ESC P # s DC8C
     * ESC \.
     */
    public static String buildPacket( String packet ) {
        return withChecksum( String.format( "\u001bP%s", packet ) );
    }

    /**
     * Maps the number the printer returns for a failed command to a Polish message; several codes
     * share a text, and any number without a case, such as 0, 59 or 1077, gives the generic
     * unknown-error text.
     */
    private String errorMessage( int errorCode ) {
        switch( errorCode ) {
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
                return "Sprzedaż musi być zerowa";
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
            case 1055:
                return "Błąd Pamięci Podręcznej!!!";
            case 1056:
                return "Błąd Pamięci Podręcznej!!!";
            case 1057:
                return "Błąd bazy kart Kopii El.";
            case 1058:
                return "Błąd bazy plików Kopii El.";
            case 1059:
                return "Błąd weryfikacji kopii elektron.";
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
                return "Wykonaj zaległy raport dobowy";
            case 1087:
                return "Błąd źródła pamięci podręcznej";
            default:
                return "Nieznany błąd";
        }

    }

    private void logPacket( String source, String packet ) {
        // Masking runs before the control characters are replaced, because maskSecret looks for
        // raw ESC bytes at the frame edges; ESC, DC2 and CR then appear as <ESC>, <DC2> and <CR>.
        String msg = ( source + ": " + maskSecret( packet ) ).replaceAll( "\u001b",
                "<ESC>" ).replaceAll( "\u0012",
                "<DC2>" ).replaceAll( "\r",
                "<CR>" );
        logger.log( Level.FINEST, msg );
    }

    // Maskuje cztery znaki przed końcowym ESC \ pakietu, jeśli nie przechodzą sprawdzenia
    private String maskSecret( String packet ) {
        int len = packet.length();
        // Only strings longer than six characters that start with ESC and end with ESC \ are
        // examined; status notes such as <DLE> pass unchanged.
        if( len > 6 ) {
            if( packet.charAt( 0 ) == '\u001b' && packet.charAt( len - 1 ) == '\\' && packet.charAt( len - 2 ) == '\u001b' ) {
                // These four characters are where withChecksum puts the hex checksum; for a
                // 10-character frame they are indices 4 to 7.
                String tail = packet.substring( len - 6, len - 2 );
                // If any of them falls outside StringUtils.ALLOWED_CHARS they become xxxx in the
                // logged copy only; the string written to the port is a separate value and is not
                // altered.
                if( !StringUtils.consistsOf( tail,
                        StringUtils.ALLOWED_CHARS ) ) {
                    StringBuffer sb = new StringBuffer( packet );
                    sb.replace( len - 6, len - 2, "xxxx" );
                    packet = sb.toString();
                }
            }
        }
        return packet;
    }

    // Nawiązuje połączenie, konfiguruje port, ale nie sprawdza statusu drukarki
    @Override
    public void open() throws FiscalException {
        // Reopening is skipped while the port reports itself active, so the repeated calls from
        // readLine and readResponse do no work once the port is up.
        if( port == null || !port.isActive() ) {
            try {
                port.openByConfig( portName );
                // RTS and DTR are raised and the read timeout set only when the port is actually
                // opened here, not on later calls.
                port.setRTS( true );
                port.setDTR( true );
                port.setTimeout( timeoutMillis );
            } catch( CommException ex ) {
                throw new FiscalException("Błąd otwarcia portu", ex);
            }
        }
    }

    // Sprawdza wykonanie ostatniego rozkazu; jeśli nie został wykonany,
    // odczytuje kod błędu z drukarki i zgłasza wyjątek
    @Override
    public void reset() throws FiscalException {
        // Asks by ENQ, with waitReady retries, whether the last command ran; a completed command
        // returns without further traffic.
        boolean cmd = isCommandDone();
        if( !cmd ) {
            // "#s" asks for the error state, and its reply is read as a full ESC ... ESC \ frame.
            sendCommand( buildPacket( "#s" ) );
            String response = readResponse();
            // The error number starts at index 5 of the reply and ends at the first ';'; e.g. a
            // reply whose text from index 5 is "4;..." gives 4 and the parameter-error message.
            String tErr = response.substring( 5 );
            String err = StringUtils.getToken( tErr,
                    0,
                    ";" );
            // A token that is not a number makes Integer.parseInt throw NumberFormatException
            // rather than a FiscalException.
            int error = Integer.parseInt( err );
            String errorMessage = errorMessage( error );

            throw new FiscalException(errorMessage);
        }
    }

    /**
     * Czeka na gotowość drukarki i wysyła pakiet.
     *
     * @param packet Rozkaz do wykonania
     */
    @Override
    @SneakyThrows
    public void sendCommand( String packet ) {
        // @SneakyThrows lets the FiscalException from waitReady and the wrapped CommException
        // leave without a throws clause.
        try {
            // Status is polled with DLE before every write, so a send can wait indefinitely while
            // the printer reports paper/battery trouble or is offline.
            waitReady();
            logPacket( "PC", packet );
            // Unlike the read methods, this does not call open() itself.
            port.writeString( packet, true );
        } catch( CommException ex ) {
            throw new FiscalException("Błąd wysyłania pakietu do modułu fiskalnego", ex);
        }
    }

    @Override
    public void closeConnection() {
        // Nothing happens when no port was given; the field is not cleared, so the same CommPort
        // object stays in use.
        if( port != null ) {
            port.close();
        }
    }

    // Wysyła ENQ sprawdzając czy ostatni rozkaz został wykonany.
    // Jeżeli drukarka nie odpowiada lub rozkaz nie został wykonany, zgłasza wyjątek.
    @Override
    @SneakyThrows
    public void flush() {
        try {
            // Unlike isCommandDone, a single ENQ is sent with no waitReady fallback, so one missed
            // reply fails immediately.
            logPacket( "PC", "<ENQ>" );
            port.writeByte( (byte) 5, true );
            byte odp;
            // Pomija bajty DC1
            do {
                odp = port.get();
            }
            while( odp == 17 );
            if( port.getLastReadCount() == 0 ) {
                // Thrown as a plain Exception, which @SneakyThrows lets escape undeclared; it is
                // not converted to FiscalException.
                throw new Exception("Brak odpowiedzi na ENQ");
            }
            boolean isCommandDone = ( odp & 0x4 ) != 0;
            boolean isParameterError = ( odp & 0x2 ) != 0;
            boolean isTransmitError = ( odp & 0x1 ) != 0;
            logPacket( "DF", String.format( "%s (CMD=%b, PAR=%b, TRF=%b)",
                    Integer.toString( odp, 2 ), isCommandDone, isParameterError, isTransmitError ) );
            // A command that did not run is handled as in reset: "#s" is sent, the number from
            // index 5 is parsed and its message thrown.
            if( !isCommandDone ) {
                sendCommand( buildPacket( "#s" ) );
                String response = readResponse();
                String tErr = response.substring( 5 );
                String err = StringUtils.getToken( tErr,
                        0,
                        ";" );
                int error = Integer.parseInt( err );
                String errorMessage = errorMessage( error );
                throw new FiscalException( errorMessage );
            }

        } catch( FiscalException ex ) {
            // Both catch blocks rethrow the same exception unchanged, so callers see either a
            // FiscalException or the original failure.
            throw ex;
        } catch( Exception ex ) {
            throw ex;
        }
    }

    /**
     * Odczytuje pakiet z portu
     *
     * @return Pakiet z modułu fiskalnego.
     */
    @Override
    public String readLine() throws FiscalException {
        String result = "";

        // Opens the port on demand, so reading works without an earlier open() call.
        open();

        try {
            byte currentByte;
            long time;
            do {
                // Bytes are discarded until an ESC arrives or a read returns nothing; in the
                // latter case whatever get() returned last still starts the result.
                currentByte = port.get();
            } while( port.getLastReadCount() == 1 && currentByte != 27 );
            result = result + (char) currentByte;
            // The deadline counts from the first byte and is not extended when more data arrives,
            // but it is only checked while nothing is buffered, so a steady stream keeps the loop
            // going past timeoutMillis.
            time = System.currentTimeMillis();
            // The frame ends only when the text is longer than two characters and its last two are
            // ESC \; e.g. after ESC, a chunk "0 ESC \" ends the loop, while extra bytes read past
            // ESC \ in the same chunk keep it waiting for a later ESC \.
            do {
                if( port.getAvailable() == 0 && System.currentTimeMillis() > time + timeoutMillis ) {
                    throw new FiscalException("Moduł fiskalny nie odpowiada");
                }
                // Reads everything currently buffered in one call; the loop does not sleep while
                // the port is empty.
                int read = port.getAvailable();
                if( read > 0 ) {
                    result = result + port.readString( read );
                }
            } while( result.length() <= 2 || result.charAt( result.length() - 2 ) != '\u001b' || result.charAt( result.length() - 1 ) != '\\' );
        } catch( Exception ex ) { // the port throws CommException undeclared
            if( ex instanceof FiscalException ) throw (FiscalException) ex;
            // The partial frame is logged before wrapping, so the bytes received so far show in
            // the trace.
            logPacket( "DF", "(error) " + result );
            throw new FiscalException("Błąd odczytu pakietu z modułu fiskalnego", ex);
        }
        logPacket( "DF", result );
        return result;
    }

    /**
     * Odczytuje odpowiedź rozkazu z modułu fiskalnego
     *
     * @return Zwracana odpowiedź rozkazu.
     */
    @Override
    @SneakyThrows
    public String readResponse() {
        String result;
        // Opens on demand like readLine, but fetches each byte with a separate get(), each one
        // subject to the port timeout set in open() rather than one overall deadline.
        open();
        try    {
            byte currentByte;
            do {
                currentByte = port.get();
            }
            while( port.getLastReadCount() == 1 && currentByte != 27 );
            result = "" + (char) currentByte;
            // Checked after the skip loop: a zero count here means no ESC arrived at all.
            if( port.getLastReadCount() == 0 ) {
                throw new FiscalException("Moduł fiskalny nie odpowiada");
            }
            // Everything up to the next ESC is read byte by byte. A read that times out is
            // reported as no response.
            do {
                currentByte = port.get();
                if( port.getLastReadCount() == 0 ) {
                    throw new FiscalException("Moduł fiskalny nie odpowiada");
                }
                result = result + (char) currentByte;
            } while( currentByte != 27 );
            // The byte after the closing ESC must be a backslash (92); anything else is logged
            // with the frame and rejected.
            currentByte = port.get();
            result += (char) currentByte;
            if( currentByte != 92 ) {
                logPacket( "DF", result );
                throw new FiscalException("Nieprawidłowa odpowiedź modułu fiskalnego");
            }
        } catch( Exception ex ) { // the port throws CommException undeclared
            if( ex instanceof FiscalException ) throw (FiscalException) ex;
            throw new FiscalException("Błąd odczytu pakietu z modułu fiskalnego", ex);
        }
        logPacket( "DF", result );
        // The returned string keeps the leading ESC and the trailing ESC \, so the index 5 used by
        // reset and flush counts from that leading ESC.
        return result;
    }

}

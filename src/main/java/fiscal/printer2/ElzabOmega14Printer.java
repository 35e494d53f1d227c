/*
 * Drives a fiscal receipt printer over a serial or configured communication port by sending
 * ESC-prefixed one-byte command codes, each followed by a binary or line-coded text payload, and
 * by reading single reply bytes or fixed-size answers. Most commands pass through sendCommand. It
 * opens the port and runs initialize (clock sync, then loading the VAT table) on first use, can
 * poll the two status bytes through checkPrinterStatus, and waits for ACK. A receipt runs
 * beginTransaction, then item, void and packaging calls, then finishReceipt. These calls share the
 * inherited currentTransaction and pendingLines. The VAT table read at startup maps tax rates to
 * printer symbols and drives the tax breakdown in getFiscalReport.
 */
package fiscal.printer2;

import app.report.PrefStore;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import comm.CommException;
import comm.CommPort;
import comm.ControlCode;
import fiscal.printer2.BasePrinter2.ErrorDescriptor;
import fiscal.printer2.PrinterException.ErrorCode;
import fiscal.printer2.PrinterException.ErrorInfo;
import coupon.Coupon;
import coupon.CouponException;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.NamedBitSet;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.text.ParseException;
import java.util.logging.Level;

class ElzabOmega14Printer extends AbstractFiscalPrinter {

    /**
     * Passed to context.setTimeout right after ensurePortOpen opens the port.
     */
    protected final int defaultTimeout = 10000;
    /**
     * initialize sets this before it does any work. The sendCommand calls made during
     * initialization reach ensurePortOpen, and the flag stops them from starting initialize again.
     * Only a failed VAT load resets it, so the next command retries; a failed clock sync leaves it
     * set.
     */
    private boolean initialized = false;
    /**
     * Seven raw 16-bit words from command 0xD1. Each is the rate in hundredths of a percent, so
     * 2300 means 23%. 0x4000 marks the exempt slot and 0x8000 marks an unused slot. The array
     * index is the slot that vatIndexToSymbol and getFiscalReport translate.
     */
    protected int[] vatRates = new int[7];


    /**
     * State for one open receipt. receiptNumber holds the printer's receipt count read when the
     * receipt began, and cancelReceipt compares against it later. printSuppressed makes the item,
     * package and finish calls skip printing. total holds the running sum that finishReceipt sends
     * with command 0x07.
     */
    protected class ReceiptTransaction implements Receipt
    {
        private final Cashier operator;
        private final String label;
        private final String systemNumber;
        int receiptNumber;
        private short returnedContainers = 0;
        boolean printSuppressed = false;
        Decimal total = Amounts.ZERO;

        protected ReceiptTransaction(Cashier operator, String label, String systemNumber, int transactionId)
        {
            this.operator = operator;
            this.label = label;
            this.systemNumber = systemNumber;
            this.receiptNumber = transactionId;
        }

        protected String getLabel()
        {
            return label;
        }

        /**
         * Numbers returned packages from 1 upward. The first call returns 1, and after twenty
         * calls the next one throws. The returned number becomes the package code sent to the
         * printer and the name stored in pendingLines.
         */
        protected short addReturnedContainer() throws PrinterException
        {
            if (returnedContainers == 20) throw new PrinterException(
                    MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Przekroczono_max._ilosc_opakowan_zwrotnych" ));
            return ++returnedContainers;
        }

        protected String getSystemNumber()
        {
            return systemNumber;
        }
    } // class ReceiptTransaction

    ElzabOmega14Printer(PrefStore applicationPrefs, PrefStore libraryPrefs, AppLogger logger, CommPort commPort)
    {
        super(applicationPrefs, libraryPrefs, logger, commPort);
        // Every slot starts as 0x8000 (unused). Until loadVatRates succeeds, findVatRateSymbol
        // throws for every rate and getFiscalReport counts no tax rates.
        for (int i = 0; i < vatRates.length; i++) vatRates[i] = 0x8000;
    }

    /**
     * Builds a formatted-printout payload for command 0x73. The payload is a series of two-digit
     * line codes followed by text, each line ended by a newline, and the whole block is closed
     * with ESC Q. Only isDeposit and the payment amounts go into the printed text.
     */
    private void printCashMovement(boolean isDeposit, Cashier cashier, String transId, String docNumber, String account, Payment[] amounts) throws PrinterException
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "31" );
        // %30s right-aligns the heading but does not shorten it, so a heading longer than 30
        // characters is sent in full.
        sb.append( String.format( "10%30s\n", encodeText( isDeposit
                ? MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.WPLATA" )
                : MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.WYPLATA" ) )));

        for (Payment p: amounts)
            sb.append( String.format( "40%20s\n", p.getValue().format( "0.00" ) + p.getCode() ));
        // The first true flag makes sendCommand poll status and wait for ACK on the command byte
        // before it writes this payload.
        sendCommand( 0x73, sb.append( "\u001bQ" ).toString(), true /* check before parse answer */, false, false, false );
    }

    public void onReset()
    {
    }

    /**
     * Reads the printer's one-byte reply to a command. ACK (6) returns true. NAK (21) or any other
     * byte first runs a status poll, which can throw a more specific error from the status bits,
     * and then throws. So as written this method only returns true, and a false result never
     * reaches its callers.
     */
    protected boolean checkAcknowledge() throws PrinterException
    {
        boolean result;
        final byte data = context.get();
        // Must come right after get: a read count of zero means the byte above is not a real
        // reply, and this call turns that into an IO_ERROR.
        checkPrinterResponds();
        logTraffic( "DF:", "",ControlCode.describe( data ) , 0 );
        if( data == 21 /* NAK */ ){
            result = false;
            checkPrinterStatus( false, false );
            logger.log( Level.WARNING, MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Drukarka_zwrocila_NAK,_lecz_brak_kodu_bledu" ) );
            throw new PrinterException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Rozkaz_odrzucony_Sprawdz_drukare" ) );
        } else if( data == 6 /* ACK */ ){
            result = true;
        } else {
            result = false;
            checkPrinterStatus( false, false );
            logger.log( Level.WARNING, "Drukarka nie potwierdziła rozkazu" );
            throw new PrinterException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Rozkaz_odrzucony_Sprawdz_drukare" ) );
        }
        return result;
    }

    /**
     * Formatted printout for command 0x73. The cashier name and the type are each cut to 20
     * characters and right-aligned. The amount is formatted to two decimals. It differs from
     * printPaymentPln only in the leading line codes "2020" against "3020".
     */
    @Override
    public void printPlnPayment( Cashier cashier,
                                 String transId,
                                 Decimal amount,
                                 String type,
                                 String form ) throws PrinterException
    {
        sendCommand( 0x73, String.format( "2020%20s\n40%20s\n5060%20s\n70\u001bQ",
                fixedWidth( encodeText(getCashierName(cashier)), 20 ),
                amount.format( "################0.00" ),
                fixedWidth( encodeText(type), 20 )), true, false, false, false );
    }

    /**
     * Turns the two status bytes into an error. When bit 5 of the first byte is set, it gives the
     * invalid-VAT-rate message. Otherwise it lists the names of the set bits of both bytes. The
     * numeric code is b1 + 256*b2, so toInt values 4 and 2 give 4 + 512 = 516.
     */
    protected ErrorInfo buildStatusException( final ErrorCode code, final NamedBitSet b1, final NamedBitSet b2 )
    {
        String description;
        if( b1.get( 5 ) ){
            description = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Nieprawidlowa_stawka_VAT_towaru._Zmien_stawke_lub_nazwe_temu_towarowi." );
        } else {
            description = b1.toString()+","+b2.toString();
        }
        return new ErrorDetails( code, b1.toInt() + 256*b2.toInt(), description );
    }

    /**
     * Reads the printer's receipt count before deciding on the receipt object. A leftover receipt
     * with the same system number, where the count has since moved, is reused with printing
     * suppressed, so a repeated sale is not printed twice. A leftover with an unchanged count, or
     * with another system number, is dropped. A fresh receipt is then opened with command 0x21 and
     * the count is stored in it.
     */
    @Override
    public Receipt beginTransaction( Cashier operator,
                                 String label,
                                 String systemNumber,
                                 boolean isItemVoid,
                                 Flight itemVoidTransaction,
                                 Callback itemVoidCallback,
                                 String itemVoidMessage) throws PrinterException
    {
        logFine( "", MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.###_Rozpoczecie_transakcji_nr_sys._" ) + systemNumber, 3 );
        if( !initialized ) initialize();

        // Mode bit 1 makes getFiscalReport read the two-byte receipt count with command 0x66.
        // getFiscalReport also calls initialize itself.
        DeviceStatus status = getFiscalReport( 1 );
        final int number = status.getReceiptCount();
        logFine( "", MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.###_Rozpoczecie_transakcji_nr_sys._###_Numer_ostatniego_par._na_drukarce_" ) + number, 1 );
        if( currentTransaction != null ){
            logFine( "", MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.___###_Istnieje_niezniszczony_obiekt_IFPTransactionId_poprzedniego_paragonu" ), 0 );
            if( systemNumber.compareTo( ((ReceiptTransaction)currentTransaction).systemNumber ) == 0 ){
                logFine( "", MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.___#_-_numer_systemowy_zgadza_sie_z_biezacym" ), 0 );
                // A different count means the printer completed a receipt after this object was
                // created.
                if( number != ((ReceiptTransaction)currentTransaction).receiptNumber ){
                    logFine( "", MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.___#_-_zmiana_numeru_paragonu_na_drukarce_" )  + ((ReceiptTransaction)currentTransaction).receiptNumber + MessageBundle.getInstance().getText( "TFiscalPrinterOmega14._na_" ) + number, 0 );
                    logFine( "", MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.___#_-_praca_w_trybie_symulacji_drukowania._Tego_paragonu_nie_nalezy_drukowac" ), 0 );
                    ((ReceiptTransaction)currentTransaction).printSuppressed = true;
                } else {
                    logFine( "", MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.___#_-_brak_zmiany_numeru_paragonu_na_drukarce._Czyli_poprzednim_razem_paragon_sie_nie_wydrukowal" ), 0 );
                    currentTransaction = null;
                }
            } else {
                logFine( "", MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.___#_-_numer_systemowy_sie_nie_zgadza" ), 0 );
                currentTransaction = null;
            }
        }
        if( currentTransaction == null ){
            // Passing true as the second flag keeps bit 3 of the first status byte in the error
            // check. The callers that pass false have that bit cleared before the check.
            checkPrinterStatus( false, true );
            // Both checkpoints are on: status is polled and ACK awaited before the
            // start-transaction command, and status is polled again after it.
            sendCommand( 0x21, "", true /* check before parse answer */, true /* check after */, false, false );
            currentTransaction = new ReceiptTransaction( operator, label, systemNumber, number );
        }

        return currentTransaction;
    }

    /**
     * Reads the single result byte that some commands send after their ACK. The read count is
     * checked before the value is logged as two hex digits.
     */
    protected byte readStatusByte() throws PrinterException
    {
        byte data = context.get();
        checkPrinterResponds();
        logFine( "DF:", String.format( "%02X", (int)data ), 0 );
        return data;
    }

    @Override
    public void printTransactionReceipt( PaymentTerminal.TransactionData data, boolean isWithdrawal ) throws PaymentProcessException
    {
        throw new PaymentProcessException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych" ) );
    }

    /**
     * Gives a label for the traffic log only; it has no effect on what is sent. Codes with no case
     * give "???". Several code pairs such as 0x54 and 0x94 share a label, and checkPrinterStatus
     * uses 0x94 and 0x95.
     */
    protected String describeCommand( int code )
    {
        String msg;
        switch( code ){
            case 0x05: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.sprzedaz_towaru" ); break;
            case 0x06: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.sprzedaz_towaru" ); break;
            case 0x07: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.koniec_linii_sprzedazy" ); break;

            case 0x09: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.drukuj_dodatkowe_linie" ); break;

            case 0x17: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.sprzedaz/zwrot/storno_opakowania" ); break;

            case 0x21: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.rozpoczecie_transakcji" ); break;

            case 0x23: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.anulowanie_paragonu" ); break;
            case 0x24: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.rozkaz_dokonczenia_wydruku" ); break;
            case 0x25: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.raport_fiskalny" ); break;
            case 0x2A: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.wznowienie_wydruku" ); break;
            case 0x2F: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odczyt_logo" ); break;

            case 0x35: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odczyt_daty/czasu" ); break;
            case 0x36: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.programowanie_daty/czasu" ); break;
            case 0x40: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odczyt_czasu" ); break;
            case 0x43: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.logowanie_kasjera" ); break;

            case 0x4B: msg = "NIP klienta"; break;
            case 0x4D: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.rozpoczecie_faktury_(20_znakow_numeru)" ); break;
            case 0x4E: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.dane_kontrahenta_(6x240_znakow)" ); break;
            case 0x4F: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.NIP_kontrahneta_(13_znakow)" ); break;
            case 0x50: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odczyt_przyczyny_uniewaznienia_paragonu" ); break;

            case 0x54: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odcz._bity_1" ); break;
            case 0x55: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odcz._bity_2" ); break;
            case 0x56: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odcz._bity_3" ); break;
            case 0x57: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.otwarcie_szuflady_1" ); break;
            case 0x5F: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odcz._bity_4" ); break;

            case 0x65: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odczytaj_nr_unikatowy" ); break;
            case 0x66: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odczytaj_il._paragonow" ); break;
            case 0x71: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odczytaj_nr_unikatowy" ); break;
            case 0x73: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.wydruk_formatowany" ); break;

            case 0x80: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.wywietl_sume" ); break;
            case 0x81: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.forma_platnosci" ); break;
            case 0x82: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.reszta" ); break;
            case 0x90: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odczyt_przyczyny_uniewaznienia_paragonu" ); break;

            case 0x94: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odcz._bity_1" ); break;
            case 0x95: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odcz._bity_2" ); break;
            case 0x96: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odcz._bity_3" ); break;
            case 0x9F: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odcz._bity_4" ); break;

            case 0xD1: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odczytaj_stawki_VAT" ); break;
            case 0xD9: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odczytaj_il._rap._fisk." ); break;
            case 0xDA: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odczytaj_totalizery" ); break;
            case 0xF3: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odczyt._bity_5" ); break;
            case 0xFF: msg = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.odczytaj_wer._firmware" ); break;

            default:   msg = "???";
        }
        return "("+msg+")";
    }

    /**
     * Returned package quantities must be whole numbers; sendPackagingLine checks this flag before
     * it sends anything.
     */
    @Override public boolean isPackageFractionalQuantityAllowed() { return false; }

    @Override
    public void printPreliminaryBill( ReportSource source ) throws PrinterException {} // not supported

    /**
     * This implementation reports every code as unknown, so createPrinterError falls back to its
     * own two-entry table and its generic message.
     */
    protected ErrorDescriptor errorDetails( final int errorCode )
    {
        return new ErrorDescriptor() {
            public boolean isKnownError() { return false; }
            public String getDescription() { return ""; }
        };
    }

    public boolean supportsLineVoid() { return false; }

    /**
     * An exempt rate matches the first slot that holds 0x4000. Any other rate matches the first
     * slot equal to the rate times 100, cut to an int, so 8% looks for 800. The slot index becomes
     * the printer symbol. When no slot matches, it throws, so an item with a rate the printer does
     * not hold is never sent.
     */
    protected char findVatRateSymbol( final VatRate rate ) throws PrinterException
    {
        if( rate.isExempt() ){
            for( int i=0; i<vatRates.length; i++ ){
                if( vatRates[i] == 0x4000 ) return vatIndexToSymbol( i );
            }
        } else {
            for( int i=0; i<vatRates.length; i++ ){
                if( vatRates[i] == rate.getValue().multiply( Amounts.HUNDRED ).intValue() ) return vatIndexToSymbol( i );
            }
        }
        throw new PrinterException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Na_drukarce_nie_ma_zdefiniowanej_stawki_dla_tego_towaru" ) );
    }

    @Override
    public void printItem( Receipt trx,
                                        String name,
                                        String itemId,
                                        VatRate vatRate,
                                        Decimal quantity,
                                        Decimal unitPriceBrutto,
                                        Discount discount,
                                        String[] gtuCodes,
                                        String pkwiuSymbol,
                                        boolean isService
    ) throws PrinterException
    {
        // Sells the item as a normal line. Of the arguments, only the name, id, rate, quantity,
        // price and discount reach the printer.
        printItemLine( trx, name, itemId, vatRate, quantity, unitPriceBrutto, discount, false );
    }

    @Override
    public void printReport( PaymentTerminal.ReportData data,
                             PaymentTerminal.ReceiptFormat fmt
    ) throws PaymentProcessException
    {
        // not supported
    }

    /**
     * Maps slot order to the printer's rate symbols. Slots 0 to 3 give '1' to '4', slot 4 gives
     * '6', slot 5 gives '7' and slot 6 gives '5'. getVatLetter maps these back, so slots 0 to 6
     * become letters A to G, the same letters getFiscalReport assigns by index. Any index outside
     * 0–6 gives the control character 1.
     */
    protected char vatIndexToSymbol( int i )
    {
        switch( i ){
            case 0: return '1';
            case 1: return '2';
            case 2: return '3';
            case 3: return '4';
            case 4: return '6';
            case 5: return '7';
            case 6: return '5';
            default: return (char)1;
        }
    }

    @Override
    public void operatorLogOff( Cashier cashier, String password ) // not supported
    {}

    @Override public void configure( boolean printBarcode, boolean printNip, String country ) // not supported
    {}

    /**
     * Sends one returned-package line with command 0x17. A negative amount is tagged 'Z' and a
     * non-negative one 'S'. The payload is the void marker, the type byte, a two-byte package
     * code, the quantity as a two-byte whole number, and the unit price in hundredths as four
     * bytes.
     */
    protected void sendPackagingLine( String name,
                                      Decimal amount,
                                      Decimal unitPriceBrutto,
                                      boolean isItemVoid
    ) throws PrinterException
    {
        if( !isPackageFractionalQuantityAllowed() ){
            if( amount.scale2() < 0 ){
                throw new PrinterException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa" ), createPrinterError( ErrorCode.OPERATION_NOT_POSSIBLE, 0 ) );
            }
        }

        final int sign = amount.signum();
        final int typeId = ( sign == -1 ) ? 0x5A : 0x53; /* 'Z' : 'S' */
        short code;
        // A void reuses the code of the first pending line with the same price and amount. The
        // code is parsed back from the stored name. If nothing matches, the code stays 0.
        if( isItemVoid ){
            code = 0;
            for( int i=0; i<pendingLines.size(); i++ ){
                ItemRegister.RegisterItem ri = pendingLines.get( i );
                if( ri.getPrice().compareTo2( unitPriceBrutto ) == 0 &&
                        ri.getAmount().compareTo2( amount ) == 0 ){
                    code = (short)Integer.valueOf( ri.getName() ).intValue();
                    break;
                }
            }
        } else {
            // A new package takes the next container number and is recorded so that a later void
            // with the same price and amount can find its code.
            code = ((ReceiptTransaction)currentTransaction).addReturnedContainer();
            pendingLines.addSimple( (Integer.valueOf( code ).toString()), amount, unitPriceBrutto );
        }

        sendCommand( 0x17, String.format( "%c%c%s%s%s", isItemVoid ? '-' : ' ',
                    typeId, encodeShort( code ),
                    encodeShort( (short)amount.abs().intValue() ),
                    encodeDecimal( unitPriceBrutto, 2 ) ),
                false, false, false, false );
        // Both checkpoints were off, so the ACK is read here. A non-ACK reply throws inside
        // checkAcknowledge.
        if( !checkAcknowledge() ) checkPrinterStatus( false, false );
    }

    /**
     * Returns at once when the context is already open. A port string containing ':' is handed to
     * openByConfig as a full setting; any other string is opened at 9600 baud, 8 data bits, even
     * parity and 1 stop bit. An open failure becomes an OPERATION_NOT_POSSIBLE error.
     */
    protected void ensurePortOpen() throws PrinterException
    {
        if( context.isActive() ) return;
        try {
            if( port.contains( ":" ) ){
                context.openByConfig( port );
            } else {
                context.open2( port, CommPort.BaudRate.BR__9600, CommPort.DataBits.DATABITS_8,
                        CommPort.StopBits.STOPBITS_1, CommPort.Parity.PARITY_EVEN );
            }
            context.setTimeout( defaultTimeout );
        } catch( CommException e ){
            throw new PrinterException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Blad_otwarcia_portu_komunikacyjnego" ), createPrinterError( ErrorCode.OPERATION_NOT_POSSIBLE, 0 ) );
        }
        if( currentTransaction == null && isReceiptOpen() ){
            sendCancel();
        }
        // Runs on every command, so the first command after construction triggers clock sync and
        // the VAT table load.
        if( !initialized ) initialize();
    }

    /**
     * Prints a voucher as a formatted block for command 0x73. Kinds bon and kuponKaucyjny use
     * sub-code "10" and all others "20". A percent value ends in " %". Other values end in the
     * coupon's currency, or " PLN" when that is null or empty. Newlines in the description become
     * spaces, so it stays on one 30-column line. A missing start or end date prints "-", so with
     * neither set the range reads "- / -". Any printer failure is rethrown as a CouponException.
     */
    @Override
    public void applyCoupon(Coupon coupon, String transactionNumber) throws CouponException {
        try {
            StringBuilder couponCommand = new StringBuilder(  );
            couponCommand.append( "71" );
            couponCommand.append(( ( coupon.getKind().equals( Coupon.CouponKind.bon ) || coupon.getKind().equals( Coupon.CouponKind.kuponKaucyjny ) ) ? "10" : "20" ));

            if( coupon.getValueType() == Coupon.ValueType.procent ){
                couponCommand.append(String.format( "70%30s\n", coupon.getAmount().format( "0.00" ) + " %" ));
            } else {
                couponCommand.append(String.format( "70%30s\n", coupon.getAmount().format( "0.00" ) + ( ( coupon.getCurrency() != null && coupon.getCurrency().length() > 0 ) ? " " + coupon.getCurrency() : " PLN" ) ));
            }

            if( coupon.getDescription() != null && coupon.getDescription().length() > 0 ){
                couponCommand.append( String.format( "01%30s\n", fixedWidth( encodeText( coupon.getDescription() ).replaceAll( "\n", " " ), 30 ) ) );
            }

            String r = String.format( "71%23s\n",
                    ( coupon.getStartDate() != null ? coupon.getStartDate().format2( "dd-MM-yyyy" ) : "-" ) +
                    " / " +
                    ( coupon.getEndDate() != null ? coupon.getEndDate().format2( "dd-MM-yyyy" ) : "-" ) );
            couponCommand.append(r);

            // %s does no padding here, so the number is cut to at most 16 characters and sent at
            // its own length.
            couponCommand.append( String.format( "81%s\n", fixedWidth( coupon.getNumber(), 16 ) ));
            couponCommand.append( "\u001bQ" );
            sendCommand( 0x73, couponCommand.toString(), true, true, false, false );
        } catch( PrinterException e ){
            throw new CouponException( MessageBundle.getInstance().getText( "TFiscalPrinterElzabMera302.Blad_podczas_wydruku_bonu" ), e, false );
        }
    }

    /**
     * Big-endian word from two bytes. The masks keep bytes unsigned, so 0x09 and 0x60 give 9*256 +
     * 96 = 2400, and a byte of 0x80 counts as 128.
     */
    protected int bytesToInt( byte high, byte low )  {
        return ((high & 0xFF)*256)+(low & 0xFF);
    }

    /**
     * Little-endian unsigned integer of up to five bytes. Bytes 10 27 give 16 + 39*256 = 10000.
     * The raw count is returned, and getFiscalReport divides it by 100 to get an amount.
     */
    protected Decimal bytesToDecimal( byte[] value )  {
        final int size = value.length;
        long n = 0L, mult = 0;
        for( int i=0; i<size; i++ ){
            switch( i ){
                case 0: mult = 1L; break;
                case 1: mult = 256L; break;
                case 2: mult = 65536L; break;
                case 3: mult = 16777216L; break;
                case 4: mult = 4294967296L; break;
            }
            n += (value[i] & 0xFFL)*mult;
        }
        return Amounts.fromLong( n );
    }

    protected void printItemLine( Receipt trx,
                                  String name,
                                  String itemId,
                                  VatRate vatRate,
                                  Decimal quantity,
                                  Decimal unitPriceBrutto,
                                  Discount discount,
                                  boolean isItemVoid)
            throws PrinterException
    {
        // Runs before the suppression check, so a wrong receipt object fails even when printing is
        // suppressed.
        checkTransaction( trx );

        if( trx != null && ((ReceiptTransaction)trx).printSuppressed ) return;

        // The line total after the discount, from the inherited applyDiscount in the mode that
        // getDiscountMode reports.
        final Decimal totalAmount = applyDiscount( quantity, unitPriceBrutto, discount, getDiscountMode() );
        final DiscountType dt = discount.getType();
        // With a discount, the unit price sent is the discounted total spread over the quantity,
        // rounded half up to two places. For example, a total of 9.00 over quantity 4 gives 2.25.
        final Decimal resultUnitPriceBrutto = ( dt == DiscountType.NONE ) ? unitPriceBrutto : totalAmount.divideHalfUp( quantity, 2 );

        String string = buildAmountLine( name, vatRate, "", 10, 28, '.' );

        // The payload is the void marker, the name line padded to 28 columns, and a discount flag
        // that is '1' only for a present, non-negative discount. Then come the quantity in
        // thousandths (4 bytes), a literal byte 3, the item id in 4 columns, the unit price in
        // hundredths, ESC, the VAT symbol, and the line total in hundredths.
        string = String.format( "%c%-28s%c%s%c%-4s%s\u001b%c%s", isItemVoid ? '-' : ' ', string,
                ( discount.getType() != DiscountType.NONE && !discount.getValue().isNegative() ) ? '1' : '0',
                encodeDecimal( quantity, 3 ), 3,
                fixedWidth( encodeText(itemId), 4 ),
                encodeDecimal( resultUnitPriceBrutto, 2 ),
                findVatRateSymbol( vatRate ),
                encodeDecimal( totalAmount, 2 ) );

        ((ReceiptTransaction)currentTransaction).total = isItemVoid ? ((ReceiptTransaction)currentTransaction).total.subtract( totalAmount )
                : ((ReceiptTransaction)currentTransaction).total.add2( totalAmount );

        // Command 6 is sent without waiting for ACK. The status poll after it passes
        // ignoreQueueLimit as true.
        sendCommand( 6, string, false, true, true, false );
    }

    public int getMaxItemCount()
    {
        return 100;
    }

    @Override
    public void printPeriodicReport( CalendarDate start,
                                          CalendarDate end,
                                          FiscalPrinter.ReportType mode ) throws PrinterException
    {
        // A full report uses mode byte 0; every other type uses 3.
        int m2d = (mode == FiscalPrinter.ReportType.FULL) ? 0 : 3;
        // The mode byte is followed by start and end dates as twelve single-digit bytes, YYMMDD
        // each. These are digit values, not ASCII, so month 7 is sent as bytes 0 and 7.
        sendCommand( 0x31, String.format( "%c%c%c%c%c%c%c%c%c%c%c%c%c", m2d,
                start.getYear()%100 / 10, start.getYear() % 10,
                start.getMonth() / 10, start.getMonth() % 10,
                start.getDayOfMonth() / 10, start.getDayOfMonth() % 10,
                end.getYear()%100 / 10, end.getYear() % 10,
                end.getMonth() / 10, end.getMonth() % 10,
                end.getDayOfMonth() / 10, end.getDayOfMonth() % 10 ), true, false, false, false );
        // After the ACK that sendCommand consumed, the printer sends one more byte. 0 means
        // success; 1, 2 and 4 have their own messages; any other value is reported with its
        // number.
        final byte result = readStatusByte();
        if( result != 0x00 ){
            switch( result ){
                case 0x01:
                    throw new PrinterException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Blednie_podane_daty" ) );
                case 0x02:
                    throw new PrinterException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Brak_raportow_w_podanym_okresie" ) );
                case 0x04:
                    throw new PrinterException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Dany_miesiac_nie_jest_zakonczony" ) );
                default:
                    throw new PrinterException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Nieznany_blad_odeslany_przez_drukarke_" )+ result );
            }
        }
    }

    protected void loadVatRates() throws PrinterException
    {
        // 14 bytes is seven big-endian words, one per VAT slot in slot order.
        final byte[] data = sendCommandAndRead( 0xD1, "", 14 );
        for( int i=0; i<vatRates.length; i++ ){
            vatRates[i] = bytesToInt( data[ i*2 ], data[ i*2+1 ] );
        }
    }

    @Override
    public void printCancellation(PaymentTerminal.TransactionData data, boolean isWithdrawal) throws PaymentProcessException
    {
        throw new PaymentProcessException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych" ) );
    }

    /**
     * Drops the open receipt and its pending lines and totals. It runs after a finished or
     * suppressed receipt and after a cancel the printer acknowledged.
     */
    protected void resetState()
    {
        currentTransaction = null;
        pendingLines.clear();
        pendingTotals.clear();
    }

    @Override
    public void printSale(
            Cashier cashier,
            String transId,
            String paymentInfo,
            String currency,
            Payment[] amounts
    ) throws PrinterException
    {
        printCashMovement( false, cashier, transId, paymentInfo, currency, amounts );
    }

    /**
     * The order is fixed: open and initialize the port; optionally poll status; write ESC plus the
     * code byte; wait for ACK only when checkpointBefore is set; write the payload; optionally
     * poll status again, passing ignoreQueueLimit as the first flag. A CommException anywhere
     * becomes an IO_ERROR. The false return can come only from checkAcknowledge.
     */
    protected boolean sendCommand( final int command,
                                   final String dataPayload,
                                   final boolean checkpointBefore,
                                   final boolean checkpointAfter,
                                   final boolean ignoreQueueLimit,
                                   final boolean ignoreCoverOpen )
            throws PrinterException
    {
        ensurePortOpen();
        try {
            if( checkpointBefore ){
                checkPrinterStatus( false, false );
            }
            final String commandPayload = String.format( "\u001b%c", (char)command );
            logTraffic( "PC:", commandPayload, describeCommand( command ), 1 );
            context.writeString( commandPayload, true );
            if( checkpointBefore && !checkAcknowledge() ) return false;
            if( dataPayload.length() != 0 ){
                logTraffic( "PC:", dataPayload, "", 0 );
                // A payload of 120 characters or more is written in 120-character slices with
                // sleep(120) after each. A 250-character payload goes out as 0–120, 120–240 and
                // 240–250.
                if( dataPayload.length() < 120 ){
                    context.writeString( dataPayload, true );
                } else {
                    for( int i = 0; i < dataPayload.length(); i += 120 ){
                        int end = (i + 120);
                        if( end > dataPayload.length() ) end = dataPayload.length();
                        context.writeString( dataPayload.substring( i, end ), true );
                        StringUtils.sleep( 120 );
                    }
                }
            }
            if( checkpointAfter ) checkPrinterStatus( ignoreQueueLimit, false );
            return true;
        } catch( CommException e ){
            throw new PrinterException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Blad_komunikcji_z_drukarka" ), createPrinterError( ErrorCode.IO_ERROR, 0 ), e );
        }
    }

    @Override
    public void printCopy( PaymentTerminal.TransactionData data, boolean isWithdrawal ) throws PaymentProcessException
    {
        throw new PaymentProcessException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych" ) );
    }

    @Override
    public void printPaymentWithMethods(
            Cashier cashier,
            String transId,
            String withdrawal,
            String currency,
            Payment[] amounts
    ) throws PrinterException
    {
        printCashMovement( true, cashier, transId, withdrawal, currency, amounts );
    }

    /**
     * Makes at most two attempts. Each attempt resends the command, with a status poll and ACK
     * wait, and then reads the answer. The answer is accepted only when the context reports
     * exactly outputSize bytes read. Two short reads throw IO_ERROR.
     */
    protected byte[] sendCommandAndRead( final int command,
                                         final String paramData,
                                         final int outputSize)
            throws PrinterException
    {
        ensurePortOpen();
        for( int i=0; i<2; i++ ){ // read retry counter
            sendCommand( command, paramData, true, false, false, false );
            final byte[] data = context.read( outputSize );
            logTraffic( "DF:", new String( data, 0 ), "", 0 );
            if( context.getLastReadCount() == outputSize ) return data;
        }
        throw new PrinterException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Bledne_odpowiedzi_drukarki" ), createPrinterError( ErrorCode.IO_ERROR, 0 ) );
    }

    protected void printPaymentRow( int id, String description, Decimal amount, boolean isReturn )
            throws PrinterException
    {
        // Payment rows numbered above 4 are not sent at all. This caps finishReceipt at four
        // numbered rows per receipt.
        if( id > 4) return;
        // The payload is the row number as decimal digits, the description cut and left-aligned to
        // 13 columns, and the amount in hundredths as four bytes.
        String payload = String.format( "%d%-13s%s", id, fixedWidth( encodeText( description ), 13 /* str len */ ), encodeDecimal( amount, 2 ) );
        // 0x81 sends a payment row and 0x82 sends a change row.
        sendCommand( isReturn ? 0x82 : 0x81, payload, false, false, false, false );
    }

    @Override
    protected String encodeText( String s )
    {
        // After conversion from UTF-8 to Latin-2, every character outside 0x20–0xFF except line
        // feed and carriage return becomes '_'. A tab, for example, is sent as '_'.
        return StringUtils.convert(s, StringUtils.Encoding.UTF8, StringUtils.Encoding.LATINII)
                .replaceAll("[^\\x20-\\xFF^\\x0A^\\x0D]", "_"); // LATINII & filter
    }

    /**
     * Relies on the last read count of the context, so it must be called right after the read it
     * checks. Zero bytes means the printer did not answer, and that is raised as an IO_ERROR.
     */
    protected void checkPrinterResponds() throws PrinterException
    {
        final int count = context.getLastReadCount();
        if( count == 0 ){
            logFine( "DF:", MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.drukarka_nie_odpowiada" ), 0);
            throw new PrinterException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Drukarka_nie_odpowiada" ), createPrinterError( ErrorCode.IO_ERROR, 0 ) );
        }
    }

    /**
     * Four characters, least significant byte first. 1234 (0x04D2) gives D2 04 00 00.
     */
    protected String encodeInt( final int value )
    {
        final char[] data = new char[] {
                (char)( value & 0xff ),
                (char)( (value & 0xff00)>>8 ),
                (char)( (value & 0xff0000)>>16 ),
                (char)( (value & 0xff000000)>>24 ),
        };
        return new String( data );
    }

    @Override
    public void printDailyReport( Payment2[] amounts, Cashier cashier, String password ) throws PrinterException
    {
        // Only the daily-report command is sent, after a status poll and ACK wait. The payments
        // and credentials passed in are not sent to the printer.
        sendCommand( 0x25, "", true, false, false, false );
    }

    /**
     * Rounds half up to three places, scales by 10 to the power of precision, converts to int and
     * encodes as four bytes. For example, quantity 1.5 at precision 3 gives 1500, sent as DC 05 00
     * 00, and price 2.50 at precision 2 gives 250, sent as FA 00 00 00.
     */
    protected String encodeDecimal( final Decimal value, final int precision )
    {
        final Decimal multiplier;
        switch( precision ) {
            case 0: multiplier = Amounts.fromInt( 1 );
                break;
            case 1: multiplier = Amounts.fromInt( 10 );
                break;
            case 2: multiplier = Amounts.fromInt( 100 );
                break;
            case 3: multiplier = Amounts.fromInt( 1000 );
                break;
            default: multiplier = Amounts.fromInt( 0 );
        }
        return encodeInt( value.roundHalfUp( 3 ).multiply( multiplier ).intValue() );
    }

    /**
     * Two characters, low byte first, so 3 gives 03 00.
     */
    protected String encodeShort( final short value )
    {
        final char[] data = new char[] {
                (char)( value & 0xff ),
                (char)( (value & 0xff00)>>8 )
        };
        return new String( data );
    }

    @Override
    public void printSummary( PaymentTerminal.TransactionData data, boolean isWithdrawal ) throws PaymentProcessException
    {
        throw new PaymentProcessException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych" ) );
    }

    public boolean supportsBarcodes() { return true; }

    @Override
    public void openDrawer()
    {
        try {
            // Errors are swallowed, so a failure to open the drawer never stops the caller.
            sendCommand( 0x57, "", true, false, false, false );
        } catch( PrinterException e ){
            // ignore exceptions
        }
    }

    @Override
    public void printPaymentPln(
            Cashier cashier,
            String transId,
            Decimal amount,
            String type,
            String form) throws PrinterException
    {
        // The same layout as printPlnPayment except for the leading line code "3020".
        sendCommand( 0x73, String.format( "3020%20s\n40%20s\n5060%20s\n70\u001bQ",
                fixedWidth( encodeText(getCashierName(cashier)), 20 ),
                amount.format( "################0.00" ),
                fixedWidth( encodeText(type), 20 )
                ),
                true, false, false, false );
    }

    @Override
    public void initialize() throws PrinterException
    {
        // Setting the flag first keeps the nested sendCommand calls from re-entering here. A clock
        // sync failure is only logged, and initialization continues. A VAT load failure clears the
        // flag and rethrows, so the next command tries the whole sequence again.
        if( initialized ) return;
        initialized = true;
        try {
            syncClock( false );
        } catch( PrinterException e ){
            ErrorInfo info = e.getInfo();
            logger.logWithCause( Level.WARNING, ( info != null ) ? e.getInfo().getDescription() : e.getMessage(), e );
        }
        try {
            loadVatRates();
        } catch( PrinterException e ){
            initialized = false;
            throw e;
        }
    }


    @Override
    public void closeConnection()
    {
        if( context != null ) context.close();
    }

    /**
     * mode is a bitmask, and each set bit adds one query. Bit 1 reads the receipt count with 0x66.
     * Bit 0x20 reads the report count with 0xD9. Bit 8 reads the 11-byte unique number with 0x71
     * and the one-byte firmware id with 0xFF. Bit 4 reads the 35-byte totals with 0xDA. The counts
     * arrive low byte first, so the bytes are swapped into bytesToInt. taxCount counts the slots
     * that are not marked 0x8000.
     */
    @Override
    public DeviceStatus getFiscalReport( final int mode )
            throws PrinterException
    {
        initialize();
        int taxCount = 0;
        for( int rate: vatRates ){
            if( rate != 0x8000 ) taxCount++;
        }
        FiscalReportImpl report = new FiscalReportImpl( taxCount, "Elzab Omega 1.4" );

        if( (mode & 1) != 0 ){
            final byte[] data = sendCommandAndRead( 0x66, "", 2 );
            report.transactionCount = bytesToInt( data[1], data[0] );
            report.voidedFlag = true;
        }

        if( (mode & 0x20) != 0 ) {
            byte[] data = sendCommandAndRead( 0xD9, "", 2 );
            report.recordCount = bytesToInt( data[1], data[0] );
            report.zeroFlag = true;
        }

        if( (mode & 8) != 0 ){
            byte[] data = sendCommandAndRead( 0x71, "", 11 );
            report.text = new String( data, 0 );
            report.closed = true;

            data = sendCommandAndRead( 0xFF, "", 1 );
            // The firmware byte is kept as two hex digits.
            report.copyText = String.format( "%02X", data[0] );
            report.paperOut = true;
        }

        if( ( mode & 4 ) != 0 ){
            final byte[] data = new byte[5];
            final byte[] in_data = sendCommandAndRead( 0xDA, "", 35 );

            int series = 0;
            // Each of the seven slots owns five consecutive bytes of the answer, read as a
            // little-endian count in hundredths.
            for( int ti = 0; ti<7; ti++ ){
                for( int i = 0; i < 5; i++ ){
                    data[i] = in_data[ti*5+i];
                }

                final Decimal taxPercent;
                final Decimal sellAmount = bytesToDecimal( data ).divideHalfUp( Amounts.HUNDRED, 2 );
                final boolean exempt;
                if( vatRates[ti] == 0x4000 ){
                    taxPercent = Amounts.ZERO;
                    exempt = true;
                } else if( vatRates[ti] != 0x8000 ){
                    taxPercent = Amounts.fromInt( vatRates[ti] ).divideHalfUp( Amounts.HUNDRED, 2 );
                    exempt = false;
                } else {
                    // Unused slots are skipped. series numbers only the rates actually written,
                    // while the letter still comes from the slot index.
                    continue; // vat rate not set
                }
                // The stored total is treated as gross, and net is gross minus
                // gross*rate/(100+rate). A gross of 123.00 at 23% gives a tax of 23.00 and a net
                // of 100.00.
                final Decimal taxNetAmount = sellAmount.subtract( sellAmount.multiply( taxPercent ).divideHalfUp( Amounts.HUNDRED.add2( taxPercent ), 2 ));

                report.setTaxItemNet( series++, taxPercent, exempt, (char)('A' + ti), taxNetAmount, sellAmount );
            }
            report.dailyFlag = true;
        }
        return report;
    }

    /**
     * Builds the error detail attached to exceptions. errorDetails reports nothing as known here,
     * so errno 0 and 1 take the two table messages and any higher value keeps the generic
     * unknown-error text. The errno is logged padded to three digits, for example "000".
     */
    @Override
    protected ErrorInfo createPrinterError(final ErrorCode code, final int errno )
    {
        String message;
        final String [] errorMessages = {
                MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.(brak_szczegolow)" ),
                MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Wydruk_paraognu_zostal_anulowany_na_drukarce_fiskalnej" )
        };
        message = MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.nieznany_blad_przeslany_przez_drukarke" );
        if( errorDetails( errno ).isKnownError() ){
            message = errorDetails( errno ).getDescription();
        } else {
            if( errno < 2 ) message = errorMessages[ errno ];
        }
        logFine( "DF:", "### errno: "+String.format( "%03d ",errno )+"(" +message+ ")", 0 );
        return new ErrorDetails( code, errno, message );
    }

    @Override
    public void operatorLogOn( Cashier cashier, String password ) throws PrinterException
    {
        // The name and password are each cut to two characters; %2s then right-aligns them, so "7"
        // is sent as " 7". The password comes first in the payload.
        final String cashierName = fixedWidth( encodeText( getCashierName( cashier ) ), 2 );
        password = fixedWidth( password, 2 );
        sendCommand( 0x43, String.format("%2s%2s", password, cashierName), true, false, false, false );
    }

    @Override
    public PrintResult finishReceipt(
            final Receipt trx,
            final Decimal originalAmount,
            final Discount basicDiscount,
            final SaleItem[] saleItems,
            final AdditionalInfo[] info
    ) throws PrinterException
    {
        // Checks the shared currentTransaction rather than trx. A suppressed receipt only clears
        // state and returns a report, so nothing is printed.
        checkTransaction( currentTransaction );
        if( trx != null && ((ReceiptTransaction)trx).printSuppressed ){
            resetState();
            return PrinterFactory.createReport();
        }

        // Command 0x07 carries the accumulated total in hundredths as four bytes.
        sendCommand( 0x07, encodeDecimal( ((ReceiptTransaction)currentTransaction).total, 2 ), false, false, false, false );

        // Each known info type becomes one extra printed line sent with 0x09. Types without a
        // case, and BDO numbers when printBdo is off, are skipped.
        for( AdditionalInfo ai: info ){
            String s;
            switch( ai.getType() ){
                case NIP_NUMBER:          s = String.format( "< NIP%28s\n", fixedWidth(ai.getValue(), 22) ); break;
                case CUSTOMER_CARD:       s = String.format( ">%31s\n", fixedWidth(ai.getValue(), 31) ); break;
                case CAR_LICENSE_PLATE:   s = String.format( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14._REJESTR.%23" ), fixedWidth(ai.getValue(), 23) ); break;
                case CAR_MILEAGE:         s = String.format( "=%24s\n", fixedWidth(ai.getValue(), 24) ); break;
                case TRANSACTION_NUMBER:  s = String.format( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14._SYSTEMOWY%22s" ), fixedWidth(ai.getValue(), 22) ); break;
                case BDO_NUMBER:          if( printBdo ){
                    // Only digits and dots of the BDO value are kept before it is cut to 28
                    // columns.
                    s = String.format( "< BDO%28s\n", fixedWidth(ai.getValue().replaceAll( "[^\\d.]", "" ), 28) );
                }else {
                    continue;
                }   break;
                case LS_POINTS:           s = encodeText( String.format( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14._PKT._BIEZ_TRAN.%8s" ), fixedWidth(ai.getValue(), 8) ) ); break;
                case LS_POINTS_TOTAL:     s = encodeText( String.format( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14._PKT._RAZEM%13s" ), fixedWidth(ai.getValue(), 13) ) ); break;
                case ORDER_KITCHEN_NUMBER:s = String.format( "< %10s%21s\n", encodeText( "zamówienia" ), fixedWidth(ai.getValue(), 21) ); break;
                case ORDER_FROM_CUSTOMER_NUMBER: s = String.format( "< %10s%21s\n", encodeText( "zamówienia" ), fixedWidth(ai.getValue(), 21) ); break;
                default: continue;
            }
            sendCommand( 0x9, s, false, false, false, false );
        }

        // Payment rows are numbered in order across all default-currency items. Cash always takes
        // a row, even when zero; the other forms take a row only when non-zero. With cash 50, card
        // 20 and change 5, cash is row 1 and card row 2, and the change goes out as a 0x82 row
        // with id 1.
        int k = 1;
        for( SaleItem si: saleItems ){
            if( si.isDefaultCurrency() ){
                printPaymentRow( k++, MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.GOTOWKA_" ), si.getCash(), false );
                if( !si.getCard().isZero() ) printPaymentRow( k++, MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.KARTA" ), si.getCard(), false );
                if( !si.getCheck().isZero() ) printPaymentRow( k++, MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.CZEKIEM" ), si.getCheck(), false );
                if( !si.getCoupon().isZero() ) printPaymentRow( k++, MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.BONEM" ), si.getCoupon(), false );
                if( !si.getCredit().isZero() ) printPaymentRow( k++, MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.KARTA_KRED." ), si.getCredit(), false );
                if( !si.getMoneyTransfer().isZero() ) printPaymentRow( k++, MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.PRZELEWEM" ), si.getMoneyTransfer(), false );
                if( !si.getResidual().isZero() ) printPaymentRow( k++, MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.INNA_FORMA" ), si.getResidual(), false );
                // Change always uses row id 1 and does not advance the counter.
                if( !si.getChange().isZero() ) printPaymentRow( 1, MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.GOTOWKA" ), si.getChange(), true );
            }
        }

        for( SaleItem si: saleItems ){
            if( !si.isDefaultCurrency() && !si.getCashInCurrency().isZero() ){
                // Foreign cash continues the numbering. The description shows the foreign amount
                // and code, while the amount sent is the item's total in the default currency.
                printPaymentRow( k++, String.format( "%s %s", si.getCashInCurrency().format( "0.00" ), si.getCurrencyCode() ), si.getTotal(), false );
                if( !si.getChangeInCurrency().isZero() ) printPaymentRow( k++, String.format( "%s %s", si.getChangeInCurrency().format( "0.00" ), si.getCurrencyCode() ), si.getChange(), true );
            }
        }

        // 0x24 closes the receipt with status checks before and after; the state is reset only
        // when this completes.
        if( !sendCommand( 0x24, "", true, true, false, false ) ){
            throw new PrinterException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Blad_podczas_wydruku_paragonu" ) );
        } else {
            logFine( "", MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.###_Zakonczono_poprawnie" ), 0 );
        }
        resetState();
        return PrinterFactory.createReport();
    }

    @Override
    public void cancelReceipt() throws PrinterException
    {
        // Refuses to cancel a receipt that the printer already completed. If the receipt began at
        // count 41 and the printer now reports 42, it throws TRANSACTION_ERROR. A failed count
        // read gives -1, which blocks the cancel only for a stored number of -2.
        if( currentTransaction != null ){
            int receiptNumber1, receiptNumber2;

            try {
                receiptNumber1 = getFiscalReport( 1 ).getReceiptCount();
            } catch( Exception e ){
                logFine( "", MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Blad_podczas_proby_odczytu_numeru_paragonu" ), 0 );
                receiptNumber1 = -1;
            }

            receiptNumber2 = ((ReceiptTransaction)currentTransaction).receiptNumber;

            if( receiptNumber2 == receiptNumber1 - 1 ) {
                logFine( "", MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.###_proba_anulacji_na_drukarce_paragonu_wczesniej_wydrukowanego" ), 0 );
                throw new PrinterException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Tego_paragonu_nie_mozna_juz_anulowac._Zostal_juz_poprawnie_wydrukowany_na_drukarce._Ten_paragon_nalezy_ZAPISAC." ), createPrinterError( ErrorCode.TRANSACTION_ERROR, 0 ) );
            }
        }
        // The cancel is sent even when no receipt object exists. The status check afterwards only
        // clears waiting states, and any error it raises is ignored.
        sendCancel();
        try {
            checkPrinterStatus( false, false );
        } catch( PrinterException e ){
            // do nothing
        }
    }

    @Override
    public boolean isReceiptOpen()
    {
        // Reflects only the local receipt object; the printer is not queried.
        return currentTransaction != null;
    }

    @Override
    public void printSubTotal() throws PrinterException
    {
        sendCommand( 0x80, "", false, false, false, false );
    }

    @Override
    public void stornoRecItem(
            Receipt trx,
            String name,
            String itemId,
            VatRate vatRate,
            Decimal quantity,
            Decimal unitPriceBrutto,
            Discount discount )
            throws PrinterException
    {
        // Runs the normal item path as a void line. It is marked with '-', and its total is taken
        // off the running receipt total.
        printItemLine( trx, name, itemId, vatRate, quantity, unitPriceBrutto, discount, true );
    }

    @Override
    public void printRecPackage( Receipt trx,
                                String name,
                                Decimal amount,
                                Decimal unitPriceBrutto,
                                Discount discount
    )
            throws PrinterException
    {
        // A wrong receipt object fails before the suppression check; a suppressed receipt sends no
        // package line.
        checkTransaction( trx );
        if( trx != null && ((ReceiptTransaction)trx).printSuppressed ) return;

        sendPackagingLine( name, amount, unitPriceBrutto, false );
    }

    public void setCopies( int copies ) {}

    @Override
    public void printZReport(PaymentTerminal.TransactionData data, boolean isWithdrawal) throws PaymentProcessException
    {
        throw new PaymentProcessException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych" ) );
    }

    @Override
    public void printLastTransaction(PaymentTerminal.TransactionData data, boolean isWithdrawal) throws PaymentProcessException
    {
        throw new PaymentProcessException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych" ) );
    }

    public boolean supportsRefund()
    {
        return true;
    }

    public boolean isPrintingEnabled() { return true; }

    @Override
    public void printCashStatus(CashStatusReport report) throws PrinterException
    {
	// Argument 2 is the shift end and argument 1 the shift begin. This gives the end date as
	// yy-mm-dd followed by begin and end times, such as "yy-mm-dd 08:00-16:30".
	String period = String.format(
		"%2$ty-%2$tm-%2$td %1$tR-%2$tR", 
		report.getShiftBeginTime().toCalendar(), 
		report.getShiftEndTime().toCalendar() 
	    );
	SaleItem[] dataImpl = report.getPaymentInfo();
	String desc = "";
	// Builds the payment breakdown from the non-zero default-currency forms. Coupons also get one
	// sub-row per named coupon, with an empty first description.
	for( SaleItem i: dataImpl ) {
	    if( i.isDefaultCurrency() ) {
		if( !i.getCash().isZero() )
		    desc += formatPaymentRow(
			MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.GOTOWKA__" ),
			i.getCurrencyCode(),
			i.getCash()
		    );
		if( !i.getCheck().isZero() )
		    desc += formatPaymentRow(
			MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.CZEKI" ),
			i.getCurrencyCode(),
			i.getCheck()
		    );
		if( !i.getCoupon().isZero() ) { 
		    desc += formatPaymentRow(
			MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.BONY" ),
			i.getCurrencyCode(),
			i.getCoupon()
		    );
		    for( NamedAmount v : i.getCoupons() )
			desc += formatPaymentRow(
			    "",
			    " - "+v.getName(),
			    v.getValue()
			);
		}
		if( !i.getCard().isZero() )
		    desc += formatPaymentRow(
			MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.KARTY_PLATNICZE" ),
			i.getCurrencyCode(),
			i.getCard()
		    );
		if( !i.getCredit().isZero() )
		    desc += formatPaymentRow(
			MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.KARTY_KREDYTOWE" ),
			i.getCurrencyCode(),
			i.getCredit()
		    );
		if( !i.getMoneyTransfer().isZero() )
		    desc += formatPaymentRow(
			MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.PRZELEWY" ),
			i.getCurrencyCode(),
			i.getMoneyTransfer()
		    );
		if( !i.getResidual().isZero() )
		    desc += formatPaymentRow(
			MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.INNE" ),
			i.getCurrencyCode(),
			i.getResidual()
		    );
	    }
	    }
	    
	// Foreign currencies add only their cash, in the foreign amount.
	for( SaleItem i : report.getPaymentInfo() ) {
	    if( !i.isDefaultCurrency() ) {
		if( !i.getCashInCurrency().isZero() )
		    desc += formatPaymentRow(
			MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.GOTÓWKA" ),
			i.getCurrencyCode(),
			i.getCashInCurrency()
		    );
	    }
	    }
	
	// the shift's card, cheque and credit totals are the sums of its payments in the default currency
	Decimal cardsTotal = Amounts.ZERO, chequesTotal = Amounts.ZERO, creditTotal = Amounts.ZERO;
	for( SaleItem i : dataImpl ) {
	    if( i.isDefaultCurrency() ) {
		cardsTotal = cardsTotal.add( i.getCard() );
		chequesTotal = chequesTotal.add( i.getCheck() );
		creditTotal = creditTotal.add( i.getCredit() );
	    }
	}
	// One formatted printout for command 0x73. The totals are placed in 20 columns each. desc is
	// inserted after line code 52, and the closing "\n" of that slot ends the last row's trailing
	// "23" code. The cashier name is cut to 20 characters.
	sendCommand( 0x73, 
	    String.format(
		"01"
		+"203060%20s\n"
		+"80%20s\n"
		+"2131%20s\n"
		+"5181%20s\n"
		+"2232%20s\n"
		+"52%s\n"       // payment rows
		+"53%20s\n"     // report period
		+"63%20s\n"     // cashier
		+"\u001bQ",
	    report.getTotalSale().format( "################0.00" ),
	    report.getTotalCash().format( "################0.00" ),
	    cardsTotal.format( "################0.00" ),
	    chequesTotal.format( "################0.00" ),
	    creditTotal.format( "################0.00" ),
	    desc,
	    period,
	    fixedWidth( encodeText( getCashierName(report.getOperator()) ), 20 )
	), true, true, false, false );
    }

    @Override protected char getVatLetter( final VatRate vatRate ) throws PrinterException
    {
        // Maps the symbol of the matching slot back to a letter, so slot order 0–6 gives A–G. An
        // unknown rate throws inside findVatRateSymbol rather than returning '?'.
        switch( findVatRateSymbol( vatRate ) ){
            case '1': return 'A';
            case '2': return 'B';
            case '3': return 'C';
            case '4': return 'D';
            case '5': return 'G';
            case '6': return 'E';
            case '7': return 'F';
            default: return '?';
        }
    }

    @Override
    public DiscountMode getDiscountMode()
    {
        // printItemLine passes this mode to applyDiscount, and it sends discounted lines with a
        // recomputed unit price.
        return DiscountMode.DISCOUNT_IN_PRICE;
    }

    @Override public void displayMessage( String text, final boolean wait ) {}

    /** Text cut to width characters (the formats pad it). */
    protected String fixedWidth( String text, int width )
    {
        return StringUtils.truncate( text, width );
    }

    @Override public boolean isDepositInFirstLineAllowed() { return true; }

    @Override public boolean isDepositAsOnlyItemAllowed() { return true; }

    @Override public boolean isDepositReturnedInFirstLineAllowed() { return true; }

    @Override public boolean isZeroTotalizersAllowed() { return false; }

    @Override public void startFiscalThread() {}

    @Override public void printTotalCash() throws PrinterException {}

    /**
     * Matches the 28-column name field that printItemLine builds and pads.
     */
    @Override public int getMaxLength() { return 28; }

    @Override public void feedPaper( int lineCount ) throws PrinterException {}

    /**
     * Sends cancel without any status checks, so it can be used inside checkPrinterStatus
     * recovery. Only an ACK reply clears the local receipt state; any other byte leaves it in
     * place.
     */
    public void sendCancel() throws PrinterException
    {
        sendCommand( 0x23, "", false, false, false, false );
        final byte data = context.get();
        checkPrinterResponds();
        logTraffic( "DF:", "", ControlCode.describe( data ), 0 );
        if( data == 6 /* ACK */ ) resetState();
    }

    @Override
    public void setClock(final CalendarDate date) throws PrinterException
    {
        final byte sign;
        // The difference is the requested time minus the printer's own clock. A negative
        // difference sets sign to 1 and is made positive.
        long dif = date.toCalendar().getTimeInMillis() - getClock().toCalendar().getTimeInMillis();
        if( dif < 0 ){
            sign = 1;
            dif *= -1;
        } else sign = 0;
        dif = dif / (60*1000); // zamiana milisekund na minuty
        // Shifts larger than an hour are capped at 60 minutes, so one call moves the clock by at
        // most an hour. Partial minutes were already dropped by the division.
        if( dif > 60 ) dif = 60L;
        final int deci = (int)( dif / 10 );
        final int unit = (int)dif % 10;

        // The direction byte is 1 when the requested time is ahead and 0 when it is behind. Moving
        // 17 minutes forward sends bytes 1, 1, 7; moving 90 minutes back is capped and sends 0, 6,
        // 0.
        if( !sendCommand( 0x36, String.format( "%c%c%c", (sign ^ 1) /* inverted! */, deci, unit ), true, true, false, false ) )
            throw new PrinterException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Drukarka_nie_zezwala_na_zmiane_czasu._Sprawdz,_czy_wykonano_raport_dobowy_itp." ) );

        logger.log( Level.INFO, MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Skorygowano_czas_na_drukarce_fiskalnej" ) );
    }

    /**
     * Polls the two status bytes until the printer is idle, or throws. Each pass writes ESC 0x94
     * and ESC 0x95 directly and reads one byte after each. It pauses 200 between passes, but not
     * before the first. The loop has no pass limit; it ends by break or by an exception.
     */
    protected void checkPrinterStatus( final boolean ignoreLowPaper, final boolean ignoreCoverOpen ) throws PrinterException
    {
        NamedBitSet status1 = new NamedBitSet(new String[] {
            MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.BRAK_PAM" ),
            MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.DOK" ),
            MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.FISKALNE<30" ),
            MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.WYKONAJ_FISKALNY" ),
            MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.BLAD_CMOS" ),
            MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.BLAD_PTU" ),
            MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.BRAK_WYSWIETLACZA" ),
            MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.BRAK_DRUKARKI" ) }, 0);
        NamedBitSet status2 = new NamedBitSet(new String[] {
            MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.BUF" ),
            MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.BRAK_PAPIERU" ),
            MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.AWARIA_DRUKARKI" ),
            MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.ZA_NISKIE_NAP_AKKU" ),
            MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.PARAGON_ANULOWANY" ),
            MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.<1kB_PAM_PARAGONU" ),
            MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.WYDRUK_ZATRZYMANY_BRAK_PAPIERU" ),
            MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.BRAK_KOM_Z_KONTR_DRUKARKI" ) }, 0);

        ensurePortOpen();
        try {
            for( int i=0; ; i++ ){
                if( i!=0 ) StringUtils.sleep( 200 );

                {
                    final int cmd = 0x94;

                    String msg = String.format( "%c%c", (char)0x1B, (char)cmd );
                    logTraffic( "PC:", msg, describeCommand( cmd ), 0 );
                    context.writeString( msg, true );

                    status1.setFromInt( context.get() );
                    checkPrinterResponds();
                    logTraffic( "DF:", "", status1.toString(), 0 );
                }

                {
                    final int cmd = 0x95;
                    String msg = String.format( "%c" + "%c", (char)0x1B, (char)cmd );
                    logTraffic( "PC:", msg, describeCommand( cmd ), 0 );
                    context.writeString( msg, true );

                    status2.setFromInt( context.get() );
                    checkPrinterResponds();
                    logTraffic( "DF:", "", status2.toString(), 0 );
                }

                // When the paper bit is set, the user is shown a message and polling resumes after
                // sleep(1000). In scoMode it throws instead, so the caller is not held waiting.
                if( status2.get( 1 ) ){
                    logFine( "PC:", MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.(okienko_SPRAWDZ_PAPIER)" ), 0 );
                    listener.showMessage( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.SPRAWDZ_PAPIEROdblokuj_papier_i_nacisnij_ENTER_na_drukarce." ) );
                    StringUtils.sleep( 1000 );
                    if( !scoMode ) continue;
                    throw new PrinterException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.SPRAWDZ_PAPIEROdblokuj_papier_i_nacisnij_ENTER_na_drukarce." ) );
                }

                int def = 0;

                // The pattern string reads bit 1 of the first byte, then bits 0 and 6 of the
                // second. For example, bit 1 clear with bits 0 and 6 set gives "011".
                final String p = String.format( "%c%c%c", status1.get( 1 ) ? '1' : '0', status2.get( 0 ) ? '1' : '0', status2.get( 6 ) ? '1' : '0' );
                if( p.equals( "011" ) || p.equals( "100" ) || p.equals( "111" ) ){ // 3 - (011b), 4 (100b), 7 (111b)
                    // In the recovery patterns the open receipt is cancelled and printing is
                    // resumed with 0x2A. The reply byte is read and logged but not tested.
                    sendCancel();

                    sendCommand( 0x2A, "", false, false, false, false ); // wznowienie
                    final byte m = context.get();
                    checkPrinterResponds();
                    logTraffic( "DF:", "", ControlCode.describe( m ), 0 );
                }

                try {
                    // A false flag clears the bit before the mask, so that condition cannot cause
                    // an error; a true flag leaves it in the check.
                    if( !ignoreLowPaper ) status1.clear( 5 );
                    if( !ignoreCoverOpen ) status1.clear( 3 );
                    def = status1.toInt() & new NamedBitSet( "11111001" ).toInt();
                    def += status2.toInt() & new NamedBitSet( "10101100" ).toInt();
                } catch( ParseException e ){ /* 'never occured' */ }
                // Any masked bit left set aborts with the status description built from both
                // bytes.
                if( def != 0 ) throw new PrinterException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Drukarka_zwrocila_bledy" ), buildStatusException( ErrorCode.TRANSACTION_ERROR, status1, status2 ) );

                // Busy, paper or stopped-print bits without an error keep polling until they
                // clear.
                if( status2.get( 1 ) || status2.get( 6 ) || status2.get( 0 ) ) continue;
                break;
            }
        } catch( CommException e ){
            throw new PrinterException( MessageBundle.getInstance().getText( "TFiscalPrinterOmega14.Blad_komunikcji_z_drukarka" ), createPrinterError( ErrorCode.IO_ERROR, 0 ) );
        }
    }

    @Override
    public CalendarDate getClock() throws PrinterException
    {
        // Twelve single-digit bytes, tens digit then units digit, for year, month, day, hour,
        // minute and second. Minute bytes 3 and 7 give 37.
        byte[] data = sendCommandAndRead( 0x40, "", 12 );
        final int sec = data[11] + 10*data[10];
        final int min = data[9] + 10*data[8];
        final int chr = data[7] + 10*data[6];
        final int day = data[5] + 10*data[4];
        final int mon = data[3] + 10*data[2];
        // The year is sent as two digits and placed in the 2000s.
        final int yr  = data[1] + 2000 + 10*data[0];
        try {
            return DateUtils.ofDateTimeSeconds( yr, mon, day, chr, min, sec );
        } catch( DateException e ){
            throw new PrinterException( e.getMessage(), e );
        }
    }

    /**
     * Logs every character as two hex digits followed by the label, so ESC and 0x21 are logged as
     * "1B 21 " plus the command name.
     */
    protected void logTraffic( final String prefix, final String data, final String name, final int serviceMode )
    {
        String hexData = "";
        byte[] binData = StringUtils.toBytes( data );
        for( int i=0; i<data.length(); i++ )
            hexData += String.format( "%02X ", binData[i] );
        super.logFine( prefix, hexData + name, serviceMode );
    }

    @Override
    public void stornoRecPackage(
            Receipt trx,
            String name,
            Decimal amount,
            Decimal unitPriceBrutto
    ) throws PrinterException
    {
        checkTransaction( trx );
        if( trx != null && ((ReceiptTransaction)trx).printSuppressed ) return;

        // Sends the package line as a void, which looks up its code among the pending lines.
        sendPackagingLine( name, amount, unitPriceBrutto, true );
    }

    /**
     * One payment block of three line codes, with descriptions in 30 columns and the amount in 20.
     * The block ends with "23" and no newline. The next block's "62", or the "\n" after the desc
     * slot in printCashStatus, follows it directly.
     */
    protected String formatPaymentRow( final String desc1, final String desc2, final Decimal amount )
    {
        return String.format( "62%30s\n72%30s\n82%20s\n23",
            fixedWidth( encodeText( desc1 ), 30 ),
            fixedWidth( encodeText( desc2 ), 30 ),
            amount.format( "################0.00" )
        );
    }
}

/*
 * Implements the payment device for the ElbeVik service. The constructor reads connection and
 * printing settings from the preference store, falling back to built-in defaults for absent keys.
 * It then builds one ElbeVikConnection over either a serial port or TCP. The status methods return
 * fixed values. createSession hands this object to a TerminalTransactionRunner, and dispose closes
 * the single connection held here.
 */
package app.terminal.response;

import app.report.PrefStore;
import app.tlv.CardPaymentUi;
import app.tlv.EventHandler;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;
import app.tlv.PaymentTerminal.ReceiptCopyMode;
import app.tlv.PaymentTerminal.ReceiptFormat;
import app.tlv.ReceiptTerminal;
import xml.PayloadCodec;
import comm.CommPort;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

final class ElbeVikTerminal implements PaymentDevice {

    public ElbeVikTerminal( CommPort _commPort, PrefStore _prefStore, PaymentTerminal _settings, ReceiptTerminal _receiptPrint, AppLogger _logSink,
                    boolean _active, String _devName, PayloadCodec _page, boolean _enabled ){

        settings = _settings;
        receiptPrint = _receiptPrint;
        devName = _devName;
        IPNetwork = _active;
        transactionPage = _page;

        // Any stored value other than exactly "RS232", including an absent key, selects the
        // Ethernet branch below.
        boolean terminalConnectViaRS232 =
                _prefStore.readStringOr( "GarbeLio_TypeConnection", "Ethernet" )
                        .equals( "RS232" );

        // The serial connect string is read even when Ethernet is chosen. It falls back to
        // defaultConnectString.
        String connectString =
                _prefStore.readStringOr( "GarbeLio_RS232ConnectString", defaultConnectString );

        String hostIP = _prefStore.readStringOr( "GarbeLio_HostIP", "192.168.5.103" );
        int portIP = _prefStore.readIntOr( "GarbeLio_PortIP", 3000 );

        int printTypeIndex = _prefStore.readIntOr( "GarbeLio_DailyReportPrintType", 1 );

        // An out-of-range stored index is not rejected here. For example, 7 or -1 is treated the
        // same as 1 and gives NORMAL.
        switch( printTypeIndex ){
            case 0:
                printType = ReceiptFormat.SIMPLIFIED;
                break;
            case 2:
                printType = ReceiptFormat.EXTENDED;
                break;
            default:
                printType = ReceiptFormat.NORMAL;
                break;
        }

        enabled = _enabled;

        // valueOf throws when the stored text names no ReceiptCopyMode constant. The catch then
        // uses ORIGINAL_AND_COPY, so a bad stored value does not stop construction.
        try {
            printMode = ReceiptCopyMode.valueOf(
                    _prefStore.readStringOr( "GarbeLio_PrintMode", ReceiptCopyMode.ORIGINAL_AND_COPY.toString() )
            );
        } catch( Exception e ){
            printMode = ReceiptCopyMode.ORIGINAL_AND_COPY;
        }

        // The wrapped logger is built before the connection because the connection receives this
        // same logger.
        logSink = Loggers.createPrefixed( "PT2", _logSink );

        // The serial variant takes the comm port and connect string. The Ethernet variant takes
        // host and port plus two fixed numeric arguments.
        if( terminalConnectViaRS232 )
            connection = new ElbeVikConnection(
                    _commPort,
                    connectString,
                    logSink
            );
        else
            connection = new ElbeVikConnection(
                    hostIP,
                    portIP,
                    3,
                    15,
                    logSink
            );
    }

    @Override
    public boolean isInitialized(){
        return true;
    }

    @Override
    public String getStatus( ){
        return "ElbeVik (soft-terminal Ingenico iPP3xx)";
    }

    @Override
    public boolean isBusy(){
        return true;
    }

    @Override
    public boolean isEnabled(){
        return false;
    }

    /**
     * Each call makes a new runner holding this terminal, so sessions reach the single connection
     * created in the constructor through this object.
     */
    @Override
    public EventHandler createSession( CardPaymentUi _uiManager ){
        return new TerminalTransactionRunner( _uiManager, this );
    }

    /**
     * Closes the connection opened in the constructor.
     */
    @Override
    public void dispose(){
        connection.close();
    }

    @Override
    public boolean isOpen(){
        return true;
    }

    @Override
    public boolean isReadyToUse(){
        return true;
    }

    @Override
    public boolean isInError(){
        return false;
    }

    @Override
    public boolean isActive(){
        return true;
    }

    @Override
    public String getName(){
        return "GarbeLio";
    }

    final PaymentTerminal settings;
    final ReceiptTerminal receiptPrint;
    final String devName;
    final boolean IPNetwork;
    final PayloadCodec transactionPage;
    final ReceiptFormat printType;
    final boolean enabled;
    /**
     * Not final because the constructor assigns it in both the try and the catch, which Java does
     * not allow for a final field.
     */
    ReceiptCopyMode printMode;
    final AppLogger logSink;

    final ElbeVikConnection connection;

    /**
     * Used only when GarbeLio_RS232ConnectString is absent from the preference store.
     */
    private static String defaultConnectString = "Port:COM4|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";
}

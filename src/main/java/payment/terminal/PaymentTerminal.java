/*
 * Implements PaymentDevice for two card terminal kinds, eService and pep, chosen by TerminalKind.
 * The constructor reads its settings once from PrefStore under a key prefix picked by the kind
 * (ESV or PEP) and stores the results in final fields. Status queries return fixed answers.
 * createSession builds the dialog for the kind and hands this terminal to it, and dispose closes
 * the CommPort.
 */
package payment.terminal;

import app.report.PrefStore;
import app.tlv.CardPaymentUi;
import app.tlv.EventHandler;
import app.tlv.PaymentDevice;
import comm.CommPort;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

class PaymentTerminal implements PaymentDevice {

    enum TerminalKind {
        eService,
        pep
    }

    /**
     * Used when no _RS232ConnectString key is stored: COM4 at 9600 baud, no parity, one stop bit
     * and eight data bits.
     */
    private static String defaultConnectString =
        "Port:COM4|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";

    /**
     * 0 for RS232 and 1 for any other stored connection type. It is always 0 for eService.
     */
    final int connectionMode;

    final String terminalId;

    final PrefStore settings;

    final AppLogger logger;

    final String connectString;

    final int timeoutSec;

    final boolean useContactless;

    final TerminalKind kind;

    final CommPort connection;

    final boolean autoStart;

    /**
     * Only the pep branch fills the Ethernet fields; for eService they stay empty strings.
     */
    String ethIp = "";

    String ethBroadcast = "";

    // ================================================================================================================

    PaymentTerminal(CommPort connection, PrefStore settings, AppLogger logger, TerminalKind kind, boolean autoStart)
    {
        String keyPrefix;
        switch (kind) {
            case eService:
                keyPrefix = "ESV";
                this.connectionMode = 0;
                this.terminalId = "";
                break;
            case pep:
                keyPrefix = "PEP";
                // Only an exact "RS232" gives mode 0. A stored "ETH" or "rs232" gives 1, and a
                // missing key defaults to RS232.
                this.connectionMode = ((settings.readStringOr(keyPrefix + "_TypeConnection", "RS232").equals("RS232")) ? 0 : 1 );
                this.terminalId = settings.readStringOr(keyPrefix + "_TID", "00000001");
                this.ethIp = settings.readStringOr(keyPrefix + "_EthIP", "");
                this.ethBroadcast = settings.readStringOr(keyPrefix + "_EthBroadcast", "");
                break;
            // Both enum constants are handled above. This branch keeps every final field
            // definitely assigned, which Java requires after a switch on an enum.
            default:
                keyPrefix = "???";
                this.connectionMode = 0;
                this.terminalId = "";
        }

        this.settings = settings;
        this.logger = Loggers.createPrefixed(keyPrefix, logger);
        this.connectString = settings.readStringOr(keyPrefix + "_RS232ConnectString", defaultConnectString);
        this.timeoutSec = settings.readIntOr(keyPrefix + "_TimeoutSec", 60);
        if (kind == TerminalKind.pep) {
            // Contactless is read only for pep, as text converted by StringUtils.toBoolean, with
            // "F" as the default.
            this.useContactless = StringUtils.toBoolean(settings.readStringOr(keyPrefix + "_UseContactless", "F"));
        } else {
            this.useContactless = false;
        }
        this.connection = connection;
        this.kind = kind;
        this.autoStart = autoStart;
    }

    // ================================================================================================================

    @Override
    public boolean isInitialized()
    {
        return false;
    }

    @Override
    public String getStatus()
    {
        switch (kind) {
            case eService: return "Terminal eService";
            case pep: return "Terminal Polskie ePłatności";
            default: return kind.toString() + "?";
        }
    }

    @Override
    public boolean isBusy()
    {
        return false;
    }

    @Override
    public boolean isEnabled()
    {
        return false;
    }

    @Override
    public void dispose()
    {
        // Closes only a present and active port, so dispose tolerates a null connection.
        if (connection != null && connection.isActive()) {
            connection.close();
        }
    }

    @Override
    public boolean isOpen()
    {
        return false;
    }

    @Override
    public boolean isReadyToUse()
    {
        return true;
    }

    @Override
    public boolean isInError()
    {
        return false;
    }

    @Override
    public String getName()
    {
        switch (kind) {
            case eService: return "eService";
            case pep: return "pep";
            default: return kind.toString() + "?";
        }
    }

    @Override
    public EventHandler createSession(CardPaymentUi ui)
    {
        switch (kind) {
            // An unknown kind yields null, so the caller gets no session.
            case eService: return new BaseTransactionDialog(ui, this);
            case pep: return new CashierTransactionDialog(ui, this);
            default: return null;
        }
    }

    @Override
    public boolean isActive()
    {
        return true;
    }

}

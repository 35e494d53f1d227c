/*
 * Builds a PeP payment device from its configuration. The constructor reads the connection,
 * timeout, logging and print-mode settings once into fields, and createSession hands this object
 * to a new TerminalPaymentHandler for each payment. The state-reporting methods return constants,
 * and dispose closes the communication port only when it is present and active.
 */
package app.terminal2;

import app.report.PrefStore;
import app.tlv.CardPaymentUi;
import app.tlv.EventHandler;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;
import app.tlv.ReceiptTerminal;
import xml.PayloadCodec;
import comm.CommPort;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

class PepTerminal implements PaymentDevice {

    /**
     * Fallback RS232 port string, used when SPeP_RS232ConnectString is not set.
     */
    static private String defaultPortConfig = "Port:COM4|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";

    final PrefStore config;
    final PaymentTerminal receiptConfig;
    final ReceiptTerminal connector;
    final AppLogger sepPort;
    final AppLogger auxLogger;
    final String paymentLabel;
    final PayloadCodec printConfig;
    final String deviceLabel;
    final String sessionTag;

    final int connectionType;
    final String rs232Port;
    final int timeoutMs;
    final String tid;
    final boolean rejectTransactions;
    final String ethIp;
    final String ethBroadcast;
    final CommPort terminalLink;

    final boolean printOnSuccess;
    PaymentTerminal.ReceiptCopyMode printMode;

    PepTerminal(CommPort communicationPort, PrefStore configParams, PaymentTerminal checkCallback,
                ReceiptTerminal writeCallback, AppLogger logger, AppLogger auxLogger, boolean printerReceipt, String label,
                PayloadCodec printer, String origin, String pepService) {

        config = configParams;
        receiptConfig = checkCallback;
        connector = writeCallback;
        // Wraps the exchange logger so that its entries carry the SEP prefix.
        sepPort = Loggers.createPrefixed("SEP", logger);
        this.auxLogger = auxLogger;
        paymentLabel = label;
        printConfig = printer;
        deviceLabel = origin;
        sessionTag = pepService;

        // Only the exact string RS232 selects type 0; any other value, such as Ethernet, gives 1.
        connectionType = configParams.readStringOr("SPeP_TypeConnection", "RS232").equals("RS232") ? 0 : 1;
        rs232Port = configParams.readStringOr("SPeP_RS232ConnectString", defaultPortConfig);
        // Converts the configured seconds to milliseconds; for example, the default of 60 gives
        // 60000.
        timeoutMs = configParams.readIntOr("SPeP_WaitTimeoutSec", 60) * 1000;
        tid = configParams.readStringOr("SPeP_TID", "00000001");
        rejectTransactions = StringUtils.isTrue(configParams.readStringOr("SPeP_RejectedTrans", "F"));
        ethIp = configParams.readStringOr("SPeP_EthIP", "");
        ethBroadcast = configParams.readStringOr("SPeP_EthBroadcast", "");
        terminalLink = communicationPort;
        printOnSuccess = printerReceipt;

        try {
            boolean sCoPrintPause = StringUtils.isTrue(configParams.readStringOr("SPeP_ReceiptPrintPause", "F"));
            boolean sCoPrintFirstPinTrans = StringUtils.isTrue(configParams.readStringOr("SPeP_PrintFirstPINReceipt", "Y"));

            // The default print mode comes from two flags. The pause flag selects
            // ORIGINAL_AND_ASK_FOR_COPY, otherwise ORIGINAL_AND_COPY is used, and a false
            // first-PIN flag overrides either with SCO. With pause true and first-PIN false, the
            // default is SCO. An explicit SPeP_PrintMode value takes precedence over this default.
            String defaultCopyMode = sCoPrintPause ? PaymentTerminal.ReceiptCopyMode.ORIGINAL_AND_ASK_FOR_COPY.toString() : PaymentTerminal.ReceiptCopyMode.ORIGINAL_AND_COPY.toString();
            defaultCopyMode = sCoPrintFirstPinTrans ? defaultCopyMode : PaymentTerminal.ReceiptCopyMode.SCO.toString();
            printMode = PaymentTerminal.ReceiptCopyMode.valueOf(configParams.readStringOr("SPeP_PrintMode", defaultCopyMode));
        } catch(Exception e)
        {
            // Any failure, such as a stored mode name that valueOf rejects, falls back to
            // ORIGINAL_AND_COPY. printMode is not final because both the try and the catch branch
            // assign it.
            printMode = PaymentTerminal.ReceiptCopyMode.ORIGINAL_AND_COPY;
        }
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public String getStatus() {
        return "SoftTerminal PeP Ingenico iPP320";
    }

    @Override
    public boolean isBusy() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void dispose() {
        // Closes only a link that is present and active, so a terminal created with no port skips
        // the close.
        if(terminalLink != null && terminalLink.isActive())
            terminalLink.close();
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public boolean isReadyToUse() {
        return true;
    }

    @Override
    public boolean isInError() {
        return false;
    }

    @Override
    public String getName() {
        return "SPeP";
    }

    @Override
    public EventHandler createSession(CardPaymentUi host) {
        // Each call creates a new handler bound to this terminal and its configuration.
        return new TerminalPaymentHandler(host, this);
    }

    @Override
    public boolean isActive() {
        return true;
    }
}

/*
 * Holds one terminal's connection and print settings, read once from config when it is
 * constructed, and gives itself to every Fenterio2Transaction that createSession builds. The
 * status methods return constants whatever the state: initialized, busy, ready and active are
 * true, while enabled, open and in error are false, and dispose does nothing.
 */
package fenterio.terminal;

import java.net.ServerSocket;

import app.report.PrefStore;
import app.tlv.CardPaymentUi;
import app.tlv.EventHandler;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;
import app.tlv.ReceiptTerminal;
import xml.PayloadCodec;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

class Fenterio2TerminalDevice implements PaymentDevice {
    final PrefStore config;
    final PaymentTerminal printer;
    final ReceiptTerminal transactionFactory;
    final AppLogger listener;
    final AppLogger errorListener;
    final String host;
    final ServerSocket serverSocket;
    final String sessionId;
    final boolean secure;
    final PayloadCodec logSink;
    final String ipAddress;
    final int timeoutMs;
    final boolean sslConnection;
    final boolean initPrintSend;
    PaymentTerminal.ReceiptCopyMode printMode;

    Fenterio2TerminalDevice(final PrefStore config, final PaymentTerminal printer, final ReceiptTerminal transactionFactory, final AppLogger appLogger, final AppLogger errorLogger, final String host, final ServerSocket serverSocket, final String sessionId, final boolean secure, final PayloadCodec logSink) {
        this.config = config;
        this.printer = printer;
        this.transactionFactory = transactionFactory;
        // Info messages go through a logger with the prefix "EL2"; the error logger is kept as
        // passed.
        this.listener = Loggers.createPrefixed("EL2", appLogger);
        this.errorListener = errorLogger;
        this.host = host;
        this.serverSocket = serverSocket;
        this.sessionId = sessionId;
        this.secure = secure;
        this.logSink = logSink;
        this.ipAddress = config.readStringOr("EL2_IP", "192.168.0.100");
        // Seconds become milliseconds: the fallback of 10 gives 10000, and a stored 60 gives
        // 60000.
        this.timeoutMs = config.readIntOr("EL2_TimeoutSec", 10) * 1000;
        this.sslConnection = StringUtils.isTrue(config.readStringOr("EL2_SSLConnection", "F"));
        try {
            // When EL2_PrintMode is not stored, EL2_PrintReceipt picks the fallback: true gives
            // ORIGINAL_AND_COPY, false gives NONE. A name that matches no enum constant makes
            // valueOf throw, and the catch then uses ORIGINAL_AND_COPY.
            this.printMode = PaymentTerminal.ReceiptCopyMode.valueOf(config.readStringOr("EL2_PrintMode", (StringUtils.isTrue(config.readStringOr("EL2_PrintReceipt", "T")) ? PaymentTerminal.ReceiptCopyMode.ORIGINAL_AND_COPY : PaymentTerminal.ReceiptCopyMode.NONE).toString()));
        } catch (Exception e) {
            this.printMode = PaymentTerminal.ReceiptCopyMode.ORIGINAL_AND_COPY;
        }
        // With no stored value the default "Y" passes to StringUtils.isTrue.
        this.initPrintSend = StringUtils.isTrue(config.readStringOr("EL2_TerminalInitPrintSend", "Y"));
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public String getStatus() {
        return "Terminal Fenterio Ingenico iPPXXX / iCTXXX";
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

    }

    @Override
    public boolean isOpen() {
        return false;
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
    public EventHandler createSession(final CardPaymentUi cardPaymentUi) {
        // Each call builds a new transaction that reads its settings from this device.
        return new Fenterio2Transaction(cardPaymentUi, this);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public String getName() {
        return "Fenterio2";
    }
}

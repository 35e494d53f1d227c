/*
 * Builds the payment device the terminal uses for this service. It reads the service address from
 * the settings store under Hoppay_Address, creates a HoppayApiClient that logs with the HPY
 * prefix, and loads the stored auth token from the given directory into that client. The status
 * queries return fixed answers and never consult the client or the token. createSession hands each
 * UI request to a new TerminalTransaction, which gets this service and through it the client,
 * logger and settings.
 */
package app.cardpayment;

import java.io.File;

import app.report.PrefStore;
import app.tlv.CardPaymentUi;
import app.tlv.EventHandler;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

public class HoppayPaymentService implements PaymentDevice {

    final String directory;
    final String deviceName;
    final String terminalId;
    final String deviceVendor;
    final boolean simulated;
    final PrefStore config;
    final PaymentTerminal context;
    final AppLogger logger;

    final String address;
    final HoppayApiClient client;

    HoppayPaymentService(
            PrefStore config, PaymentTerminal context,
            AppLogger logger, boolean simulated,
            String directory, String deviceName, String terminalId,
            String deviceVendor) {

        // Appends the platform separator when it is missing, so the directory passed to
        // PaymentUtils.readToken and kept in the field always ends with one.
        if (!directory.endsWith(File.separator)) {
            this.directory = directory+File.separator;
        }
        else
            this.directory = directory;
        this.deviceName = deviceName;
        this.terminalId = terminalId;
        this.deviceVendor = deviceVendor;
        this.simulated = false;
        this.config = config;
        this.context = context;
        this.logger = Loggers.createPrefixed("HPY", logger);

        // Uses the same key and default as the parameter declared in HoppayServiceDescriptor, so
        // an unset address falls back to the same URL in both places.
        address = config.readStringOr("Hoppay_Address","https://payments.example");
        client = new HoppayApiClient(this.logger,address);
        client.setAuthToken(PaymentUtils.readToken(this.directory));
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public boolean isInError() {
        return true;
    }

    @Override
    public String getStatus() {
        return "Hoppay";
    }

    @Override
    public String getName() {
        return "Hoppay";
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isReadyToUse() {
        return true;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void dispose() {}

    @Override
    public EventHandler createSession(CardPaymentUi args) {
        return new TerminalTransaction(args, this);
    }
}

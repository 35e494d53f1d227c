package garbelio;

import app.tlv.PaymentTerminal;
import io.printer.connection.AppLogger;

/**
 * What a SoftPOS payment session works with: the service connection, the printer of the card
 * slips, the slip copy mode and the log.
 */
class ElbeVikContext {
    final ElbeVikApiClient connection;
    final PaymentTerminal terminal;
    final PaymentTerminal.ReceiptCopyMode copyMode;
    final AppLogger logger;

    ElbeVikContext(ElbeVikApiClient connection, PaymentTerminal terminal,
                   PaymentTerminal.ReceiptCopyMode copyMode, AppLogger logger) {
        this.connection = connection;
        this.terminal = terminal;
        this.copyMode = copyMode;
        this.logger = logger;
    }
}

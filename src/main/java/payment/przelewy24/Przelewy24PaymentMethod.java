/*
 * Reads the settings once at construction and acts as the payment device the terminal sees.
 * createSession hands each payment to a new Przelewy24Transaction, which reads these
 * package-visible fields directly. The status methods return constants and keep no state.
 */
package payment.przelewy24;

import app.report.PrefStore;
import app.tlv.CardPaymentUi;
import app.tlv.EventHandler;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

class Przelewy24PaymentMethod implements PaymentDevice {

    final PrefStore settings;
    final PaymentTerminal cashRegister;
    final AppLogger logger;

    final String serviceAddress;
    final int merchantId;
    final int posId;
    final String email;
    final boolean skipEmailQuestion;
    final String crc;
    final String secretId;
    /**
     * Not final because it is assigned in both the try and the catch below, which Java does not
     * allow for a final field.
     */
    PaymentTerminal.ReceiptCopyMode printMode;
    
    Przelewy24PaymentMethod(
            PrefStore settings, 
            PaymentTerminal cashRegister,
            AppLogger inLogger) {
        
        this.settings = settings;
        this.cashRegister = cashRegister;
        // Log lines from this device and its sessions carry the P24 prefix.
        this.logger = Loggers.createPrefixed("P24", inLogger);
        
        // These keys must match those declared in Przelewy24ServiceInfo. An absent key yields zero
        // ids and empty strings, and an empty email leaves the client without a fallback address.
        this.serviceAddress = this.settings.readStringOr("Przelewy24_Address", "https://secure.przelewy24.pl");
        this.merchantId = this.settings.readIntOr("Przelewy24_MerchantId", 0);
        this.posId = this.settings.readIntOr("Przelewy24_PosId", 0);
        this.email = this.settings.readStringOr("Przelewy24_Email", "");
        this.skipEmailQuestion = this.settings.readBooleanOr("Przelewy24_SkipQuestionEmail", false);
        this.crc = this.settings.readStringOr("Przelewy24_CRC", "");
        this.secretId = this.settings.readStringOr("Przelewy24_SecretId", "");
        
        try {
            // A stored name that is not a ReceiptCopyMode constant makes valueOf throw. The catch
            // then falls back to NONE, so a bad value changes the print mode instead of failing
            // construction.
            this.printMode = PaymentTerminal.ReceiptCopyMode.valueOf(this.settings.readStringOr("P24_PrintMode", PaymentTerminal.ReceiptCopyMode.NONE.toString()));
        }
        catch (Exception ex) {
            this.printMode = PaymentTerminal.ReceiptCopyMode.NONE;
        }
    }

    @Override
    public boolean isInitialized() {
        return false;
    }

    @Override
    public String getStatus() {
        return "Przelewy24";
    }

    @Override
    public boolean isBusy() {
        return false;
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
        return false;
    }

    @Override
    public boolean isInError() {
        return false;
    }

    @Override
    public EventHandler createSession(CardPaymentUi uiHandler) {
        return new Przelewy24Transaction(uiHandler, this);
    }

    @Override
    public String getName() {
        return "Przelewy24";
    }

    @Override
    public boolean isActive() {
        return true;
    }
}

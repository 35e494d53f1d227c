/*
 * Demo card-payment device that needs no hardware. It reports itself always open, active, ready
 * and initialized, and it gives the fixed capability answers PaymentFlow reads. Every
 * createSession call builds a new PaymentFlow from the collaborators given to the constructor plus
 * the caller's UI.
 */
package app.device;

import xml.PayloadCodec;
import app.report.PrefStore;
import app.tlv.CardPaymentUi;
import app.tlv.EventHandler;
import app.tlv.PaymentDevice;
import app.tlv.PaymentTerminal;
import app.tlv.ReceiptTerminal;

/**
 * Usługa kart płatniczych DEMO: bez połączenia z urządzeniem, każda operacja przechodzi przez
 * PaymentFlow i demonstracyjny terminal (CardPaymentHandler).
 */
class DemoDevice implements PaymentDevice {

    private final DeviceFactory handler;
    private final PaymentTerminal paymentTerminal;
    private final ReceiptTerminal receiptTerminal;
    private final PrefStore preferences;
    private final PayloadCodec codec;
    /**
     * Passed unchanged into every PaymentFlow this device creates.
     */
    private final boolean failFast;

    DemoDevice(DeviceFactory handler, PaymentTerminal paymentTerminal, ReceiptTerminal receiptTerminal,
               PrefStore preferences, PayloadCodec codec, boolean failFast) {
        this.handler = handler;
        this.paymentTerminal = paymentTerminal;
        this.receiptTerminal = receiptTerminal;
        this.preferences = preferences;
        this.codec = codec;
        this.failFast = failFast;
    }

    @Override
    public boolean isOpen() {
        // Constant true, like isActive, isReadyToUse and isInitialized, because there is no
        // connection whose state could change.
        return true;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    // the operations PaymentFlow runs (TDialogMem_CardPayment's capability flags): last transaction
    // (isBusy), no terminal menu (isEnabled), day report (isInitialized), reversal (isOpen), no pairing (isInError)
    @Override
    public boolean isBusy() {
        return true;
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
    public boolean isInError() {
        return false;
    }

    /**
     * Empty because this class opens nothing of its own that would need releasing.
     */
    @Override
    public void dispose() {
    }

    @Override
    public String getName() {
        return "Demo";
    }

    @Override
    public String getStatus() {
        // A fixed text, so the status never reflects the state of a transaction.
        return "Serwis kart płatniczych DEMO";
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public EventHandler createSession(CardPaymentUi ui) {
        // Each call gets its own PaymentFlow. Only the ui argument differs between them; the
        // handler, terminals, preferences, codec and failFast are the same fields every time.
        return new PaymentFlow(handler, paymentTerminal, receiptTerminal, ui, preferences, codec, failFast);
    }
}

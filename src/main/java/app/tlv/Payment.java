package app.tlv;

/**
 * The offline card service ("Spoof", settings: OfflineCardService): no terminal is attached, so a
 * card payment is only recorded by the cashier and every operation ends at once without error.
 */
class Payment implements PaymentDevice {

    @Override
    public boolean isOpen() {
        return true;
    }

    /** No terminal is driven by the program: the payment dialog records the card payment itself. */
    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean isEnabled() {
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
    public void dispose() {
    }

    @Override
    public String getName() {
        return "Spoof";
    }

    @Override
    public String getStatus() {
        return "";
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public EventHandler createSession(CardPaymentUi ui) {
        return context -> { };
    }
}

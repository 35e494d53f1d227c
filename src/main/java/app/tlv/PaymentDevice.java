/*
 * State queries and lifecycle for one payment device; createSession returns the handler that
 * drives a transaction through the given UI.
 */
package app.tlv;

public interface PaymentDevice {

    boolean isOpen();

    boolean isActive();

    boolean isBusy();

    boolean isEnabled();

    boolean isReadyToUse();

    boolean isInError();

    void dispose();

    String getName();

    String getStatus();

    boolean isInitialized();

    EventHandler createSession(CardPaymentUi ui);
}

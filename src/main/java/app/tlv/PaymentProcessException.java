/*
 * Checked exception for payment processing failures, with an optional cause; PaymentTerminal's
 * print, configure and display methods declare it.
 */
package app.tlv;

public class PaymentProcessException extends Exception {

    public PaymentProcessException(String message) {
        super(message);
    }

    public PaymentProcessException(String message, Throwable throwable) {
        super(message, throwable);
    }
}

/*
 * Carries a service error message and an integer code, which is -1 when none is given.
 * hasSpecialCode is true only when the code equals 0x300017.
 */
package app.cardpayment;

public class PaymentException extends Exception {
    private int code;

    public PaymentException(String msg) {
        super(msg);
        this.code = -1;
    }
    public PaymentException(String msg, int code) {
        super(msg);
        this.code = code;
    }

    public boolean hasSpecialCode() {
        return (code == 0x300017);
    }
}

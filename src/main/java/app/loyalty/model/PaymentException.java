/*
 * Checked exception that carries a ResultCode alongside the message, so callers can branch on the
 * failure code.
 */
package app.loyalty.model;

public class PaymentException extends Exception{
    private ResultCode result;

    public PaymentException(ResultCode result, String msg){
        super(msg);
        this.result = result;
    }

    public ResultCode getResult() {
        return result;
    }
}

/*
 * Checked exception for payment failures that carries an ErrorType. The constructors without a
 * type default to e00_Common, and the third constructor also keeps the underlying cause.
 */
package app.terminal.response;

class PaymentException extends Exception {

    PaymentException( String _msg ){
        super( _msg );
        type = ErrorType.e00_Common;
    }

    PaymentException( String _msg, ErrorType _type ){
        super( _msg );
        type = _type;
    }

    PaymentException( String _msg, Throwable _e ){
        super( _msg, _e );
        type = ErrorType.e00_Common;
    }

    public ErrorType getType(){
        return type;
    }

    private final ErrorType type;

    enum ErrorType {
        e00_Common,
        e01_EOT,
        e02_BadPacket,
    }
}

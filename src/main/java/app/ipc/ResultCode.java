package app.ipc;

/** Result of a card operation as the payment app reports it in a sale or refund response. */
public enum ResultCode {
    SUCCESS,
    USER_CANCELLED,
    TIMEOUT,
    HOST_DECLINED,
    DECLINED,
    WRONG_DATA
}

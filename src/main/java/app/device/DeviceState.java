package app.device;

import app.tlv.PaymentTerminal.TransactionData;

/**
 * Stan zakończonej operacji terminala DEMO.
 */
interface DeviceState {

    /** Metoda weryfikacji posiadacza karty. */
    CardholderVerification getState();

    /** Opis przerwania operacji. */
    String getSerialNumber();

    int getErrorCode();

    TransactionData getStatus();

    String getMessage();

    NonRepudiationReason getReceipt();

    /** Transakcja zaakceptowana. */
    boolean isReady();

    /** Numer autoryzacji. */
    String getVersion();

    ResultCode getCapabilities();
}

/*
 * Distinguishes sale from refund; CardPaymentHandler sets it before each authorization.
 */
package app.device;

/**
 * Typ transakcji
 */
public enum TransactionType {
    eEFTClientAPI_TT_Sale,
    eEFTClientAPI_TT_Refund;
}

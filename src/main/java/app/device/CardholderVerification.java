/*
 * Enumerates cardholder verification methods; CardPaymentHandler picks among signature, PIN and
 * none.
 */
package app.device;

/**
 * Metoda weryfikacji posiadacza karty
 */
public enum CardholderVerification {
    eEFTClientAPI_CHV_None,
    /**
     * Only this value makes CardPaymentHandler ask the listener's isConnected for approval.
     */
    eEFTClientAPI_CHV_Signature,
    eEFTClientAPI_CHV_PIN,
    eEFTClientAPI_CHV_PIN_Signature,
    eEFTClientAPI_CHV_Identity,
    eEFTClientAPI_CHV_Signature_Identity,
    eEFTClientAPI_CHV_PIN_Identity,
    eEFTClientAPI_CHV_PIN_Signature_Identity;
}

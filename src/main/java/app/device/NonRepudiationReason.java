/*
 * Lists reversal and decline reasons; CardPaymentHandler reports None on approval and
 * ClientCancellation otherwise.
 */
package app.device;

/**
 * Powód wycofania lub odrzucenia transakcji
 */
public enum NonRepudiationReason {
    eEFTClientAPI_NRR_None,
    eEFTClientAPI_NRR_Rev_DoNotHonour,
    eEFTClientAPI_NRR_Rev_ClientNotSupported,
    eEFTClientAPI_NRR_Rev_ClientCancellation,
    eEFTClientAPI_NRR_Decline,
    eEFTClientAPI_NRR_PrintApprovalFailed;
}

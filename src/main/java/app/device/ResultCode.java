/*
 * Enumerates communication and operation result codes; CardPaymentHandler's returned state reports
 * eEFTClientAPI_RC_Success for every authorization, whether it was approved or cancelled.
 */
package app.device;

/**
 * Kody wyniku komunikacji i operacji
 */
public enum ResultCode {
    eEFTClientAPI_RC_Success,
    eEFTClientAPI_RC_Timeout,
    eEFTClientAPI_RC_ResourceDown,
    eEFTClientAPI_RC_UnexpectedMsg,
    eEFTClientAPI_RC_CommunicationError,
    eEFTClientAPI_RC_OpenConnectionError,
    eEFTClientAPI_RC_BadParam,
    eEFTClientAPI_RC_BadServerParam,
    eEFTClientAPI_RC_NotImplemented,
    eEFTClientAPI_RC_CallbackError,
    eEFTClientAPI_RC_InvalidFunPtr,
    eEFTClientAPI_RC_NotInitialized,
    eEFTClientAPI_RC_InitializationError,
    eEFTClientAPI_RC_DeinitializationError,
    eEFTClientAPI_RC_Exception,
    eEFTClientAPI_RC_InvalidAddress;
}

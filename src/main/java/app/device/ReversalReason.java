/*
 * Lists authorization refusal reasons, with ok meaning no refusal.
 */
package app.device;

/**
 * Powód odmowy autoryzacji
 */
public enum ReversalReason {
    ok,
    eEFTClientAPI_RR_DoNotHonour,
    eEFTClientAPI_RR_ClientNotSupported,
    eEFTClientAPI_RR_ClientCancellation;
}

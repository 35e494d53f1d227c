package pl.com.galnolix.pcksef.shared.server.model.response;

/**
 * Marker of the typed KSeF part of a reply (ResponseMessageContent.ksefContent); InterfaceKsefContentAdapter
 * picks the implementation from the keys present in the JSON.
 */
public interface IKsefContent {
}

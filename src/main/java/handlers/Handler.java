package handlers;

/**
 * Listener of the KSeF session state (KsefService.sessionListener): KsefService only checks
 * whether one is set.
 */
public interface Handler {
}

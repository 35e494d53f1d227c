/*
 * Callback invoked with the current transaction context when a session event occurs.
 */
package app.tlv;

public interface EventHandler {

    void onEvent(TransactionContext context);
}

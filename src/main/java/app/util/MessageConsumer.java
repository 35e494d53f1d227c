/*
 * Callback taking a MessageSink in process; what it writes is up to implementers.
 */
package app.util;

public interface MessageConsumer {

    void process(MessageSink sink);
}

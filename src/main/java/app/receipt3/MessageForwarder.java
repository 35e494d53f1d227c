package app.receipt3;

import app.journal.ReceiptListenerSet;
import app.util.MessageConsumer;
import app.util.MessageSink;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Registers itself as a message sink on the consumer and
 * relays each message to the application's receipt listener set.
 */
public class MessageForwarder implements MessageSink {

    private final ReceiptListenerSet logger;

    public MessageForwarder(MessageConsumer consumer) {
        // Registers after logger is assigned, so a message written during process reaches it.
        logger = TAppAndroPos.getReceiptListeners();
        consumer.process(this);
    }

    @Override
    public void write(String message) {
        logger.onDisplayMessage(message);
    }
}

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
        // Registers before logger is assigned. A message written during process would see a null
        // logger.
        consumer.process(this);
        logger = TAppAndroPos.getReceiptListeners();
    }

    @Override
    public void write(String message) {
        logger.onDisplayMessage(message);
    }
}

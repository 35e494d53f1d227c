/*
 * Base for per-type encoders; encode casts to M unchecked, so each registry slot must hold the
 * matching type's encoder.
 */
package mqtt.codec;

import io.netty.buffer.ByteBuf;

import message.Message;

public abstract class MessageEncoder<M extends Message> {

    ByteBuf encode(Message message, EncodeBuffer encodeBuffer) {
        @SuppressWarnings("unchecked") M mqttMessage = (M) message;
        return encodeMessage(mqttMessage, encodeBuffer);
    }

    protected abstract ByteBuf encodeMessage(M message, EncodeBuffer encodeBuffer);

}

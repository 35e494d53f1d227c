/*
 * Netty handler that converts outgoing Message objects to bytes with the encoder registered for
 * the message type's code, and passes any other object through unchanged. It also coalesces
 * flushes: a flush requested while an inbound read batch is being processed only sets a flag, and
 * a single flush follows once the batch completes.
 */
package mqtt.codec;

import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import config.ReportWriter;
import message.Message;

public class EncoderHandler extends ChannelDuplexHandler {

    private final EncoderRegistry encoderRegistry;
    private final EncodeBuffer encodeBuffer;

    private boolean reading = false;
    private boolean flushDeferred = false;

    EncoderHandler(EncoderRegistry encoderRegistry) {
        this.encoderRegistry = encoderRegistry;
        this.encodeBuffer = new EncodeBuffer(ByteBufAllocator.DEFAULT);
    }

    public void updateMaxSize(ReportWriter settings) {
        encodeBuffer.setMaxLength(settings.getMaxPacketSize());
    }

    @Override
    public boolean isSharable() {
        // Not shareable because the reading and flushDeferred flags belong to one channel.
        return false;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        reading = true;
        ctx.fireChannelRead(msg);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // Read-complete is passed on before the flag is cleared, so flushes that later handlers
        // request during it are also folded into the one flush below.
        ctx.fireChannelReadComplete();
        reading = false;
        if (flushDeferred) {
            flushDeferred = false;
            ctx.flush();
        }
    }

    @Override
    public void flush(ChannelHandlerContext ctx) {
        if (reading) {
            flushDeferred = true;
        } else {
            ctx.flush();
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        if (msg instanceof Message) {
            Message mqttMessage = (Message) msg;
            MessageEncoder messageEncoder = encoderRegistry.getEncoder(mqttMessage.getType().getCode());
            if (messageEncoder == null) {
                // An unknown type code, or one outside 0 to 15, gets null from the registry and
                // fails the write here.
                throw new UnsupportedOperationException();
            }
            msg = messageEncoder.encode(mqttMessage, encodeBuffer);
        }
        ctx.write(msg, promise);
    }
}

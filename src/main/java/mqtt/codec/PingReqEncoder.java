/*
 * Encodes ping requests as one shared, prebuilt two-byte packet: the type code in the high four
 * bits, then a zero remaining length. A retained duplicate has its own indexes and holds an extra
 * reference, so writing one out neither consumes nor frees the shared buffer.
 */
package mqtt.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;

import ping.PingRequest;
import types.MessageType;

public class PingReqEncoder extends MessageEncoder<PingRequest> {

    private static final ByteBuf PING_REQUEST = UnpooledByteBufAllocator.DEFAULT.ioBuffer(2)
            .writeByte(MessageType.PINGREQ.getCode() << 4)
            .writeByte(0);

    PingReqEncoder() {
    }

    @Override
    protected ByteBuf encodeMessage(PingRequest mqttPingReqMessage, EncodeBuffer encodeBuffer) {
        // the shared prebuilt packet is handed out as a retained duplicate
        return PING_REQUEST.retainedDuplicate();
    }
}

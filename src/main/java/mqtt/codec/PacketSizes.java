/*
 * Size helpers for packet encoding: a body length plus its variable-length prefix, that plus one
 * fixed-header byte for a whole packet, and the exception raised when a message exceeds the
 * maximum.
 */
package mqtt.codec;

import encoding.VariableLength;
import exceptions.PacketSizeException;
import message.Message;

public final class PacketSizes {

    public static int withLengthPrefix(int localLength) {
        return VariableLength.encodedLength(localLength) + localLength;
    }

    public static int withHeaderLength(int localLength) {
        return withLengthPrefix(localLength) + 1;
    }

    public static PacketSizeException sizeExceeded(Message mqttMessage, int localLength, int maxLength) {
        return new PacketSizeException(mqttMessage.getType() + " exceeded maximum packet size, minimal possible encoded length: " + localLength + ", maximum: " + maxLength + ".");
    }
}

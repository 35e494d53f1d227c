/*
 * Bundles the allocator and the maximum packet length that message encoders receive; encoders can
 * read both, but only code in this package can change the limit.
 */
package mqtt.codec;

import io.netty.buffer.ByteBufAllocator;

public class EncodeBuffer {

    /**
     * Allocator used for encoding messages.
     */
    private final ByteBufAllocator allocator;

    /**
     * Maximum packet size in bytes.
     */
    private int maxLength = 268435460;

    EncodeBuffer(ByteBufAllocator allocator) {
        this.allocator = allocator;
    }

    public ByteBufAllocator getAllocator() {
        return allocator;
    }

    public int getMaxLength() {
        return maxLength;
    }

    void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}

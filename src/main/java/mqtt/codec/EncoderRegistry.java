/*
 * Maps message type codes 0 to 15 to encoders filled in by subclasses; other codes give null.
 */
package mqtt.codec;

public abstract class EncoderRegistry {

    protected final MessageEncoder<?>[] encoders = new MessageEncoder[16];

    public final MessageEncoder<?> getEncoder(int encoderIndex) {
        if (encoderIndex < 0 || encoderIndex >= encoders.length) {
            return null;
        }
        return encoders[encoderIndex];
    }
}

package app.loyalty.model;

/**
 * Interface for decoding bytes.
 */
public interface ByteDecoder {
    /**
     * Turns raw bytes into text.
     */
    String decode(byte[] bytes);
}

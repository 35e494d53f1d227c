package app.barcode;

/**
 * Callbacks run on the reader's own worker thread while the reader's monitor is held, so an
 * implementation should return quickly.
 */
public interface BarcodeListener {

    /**
     * @param code zeskanowany kod
     *
     * @return {@code true} jeżeli kod został przyjęty; odrzucony kod zostanie przekazany ponownie
     */
    boolean accept(String code);

}

package app.barcode;

import comm.CommPort;

/**
 * Interfejs opisujący parametry pracy czytnika kodów kreskowych podłączonego przez RS-232.
 */
public interface SerialReaderConfig {

    /**
     * Określa, czy i jakie znaki są wysyłane do czytnika, kiedy nie są zdefiniowani słuchacze skanów.
     *
     * @return tablica bajtów do wysłania; pusta, jeżeli nic nie jest wysyłane
     */
    byte[] getIdleBytes();

    /**
     * Komendy do czytnika podane w postaci bajtów, wysyłane przy inicjalizacji skanera
     *
     * @return tablica bajtów do wysłania; pusta, jeżeli nic nie jest wysyłane
     */
    byte[] getInitBytes();

    /**
     * @return nazwa portu komunikacyjnego, przez który skaner jest podłączony
     */
    String getPortName();

    /**
     * Określa, czy i jakie znaki są wysyłane do czytnika, kiedy zdefiniowano słuchacza skanów.
     *
     * @return tablica bajtów do wysłania; pusta, jeżeli nic nie jest wysyłane
     */
    byte[] getListeningBytes();

    /**
     * @return ilość milisekund oczekiwania na pierwszy znak przy kolejnych próbach czytania skanera
     */
    int getPollDelay();

    /**
     * @return czy sterować linią RTS (włączona przy zdefiniowanych słuchaczach, wyłączona w przeciwnym przypadku)
     */
    boolean isRtsEnabled();

    /**
     * Every port operation in the serial reader goes through the object returned here, so it
     * should return the same instance each time.
     */
    CommPort getPort();

    /**
     * Not read by the serial reader itself.
     */
    String getProtocol();
}

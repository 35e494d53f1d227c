package app.barcode;

/**
 * Common contract for the serial and camera readers: listeners receive codes asynchronously after
 * connect, and disconnect stops the worker threads.
 */
public interface BarcodeReader {

    void addListener(BarcodeListener barcodeListener);

    void connect() throws ReaderException;

    void removeAllListeners();

    /**
     * Ustawia opóźnienie między kolejnymi zeskanowaniami tego samego kodu.
     *
     * @param timeout opóźnienie podane w milisekundach. Jeżeli wartość parametru wynosi:
     * <li>0 - dowolna ilość z rzędu tych samych kodów będzie przekazana</li>
     * <li>>0 - próba wielokrotnego zeskanowania tego samego kodu po czasie krótszym niż podane opóźnienie będzie ignorowana</li>
     * <li>-1 - kolejne próby zeskanowania tego samego kodu będą ignorowane</li>
     */
    void setDuplicateDelay(int timeout);

    /**
     * Blocks until the worker threads have finished.
     */
    void disconnect() throws ReaderException;

    void removeListener(BarcodeListener barcodeListener);

}
